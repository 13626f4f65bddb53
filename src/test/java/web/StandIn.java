/*
 * Runs stubs/WebServiceStandIn.java as a child process on a loopback port and talks to it over
 * HTTP. The constructor waits until the port accepts connections, setVersionAnswer sets the reply
 * to version checks, received polls the service's record of requests, and close stops the process.
 */
package web;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** stubs/WebServiceStandIn.java run as its own process on a loopback port. */
public final class StandIn implements AutoCloseable {

	final int port;
	private final Process process;

	/**
	 * Binding port 0 lets the system pick a free loopback port. The socket closes on return so the
	 * child process can bind that port.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	public StandIn(int port) throws Exception {
		this.port = port;
		// The JVM running the tests runs the source file directly, falling back to java on the
		// path. Discarding the child's output means no unread pipe can fill up and stall it.
		String java = ProcessHandle.current().info().command().orElse("java");
		process = new ProcessBuilder(java, "stubs/WebServiceStandIn.java", "--port", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		// Up to 300 tries 100 ms apart, about 30 s in all. The first accepted connection means the
		// service is listening; on timeout the process is stopped before the exception is thrown.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		close();
		throw new IllegalStateException("the web service stand-in did not start");
	}

	public String url() {
		return "http://127.0.0.1:" + port;
	}

	void setVersionAnswer(String answer) throws IOException {
		WebInterface.CLIENT.newCall(new Request.Builder().url(url() + "/_version")
				.post(RequestBody.create(null, answer)).build()).execute().close();
	}

	/** Body of the first request kept under this path, waiting up to 10 s for it. */
	public JSONObject received(String path) throws Exception {
		// Each poll fetches every recorded request and compares the path exactly, trailing slash
		// included, as in /status/S7/.
		for (int i = 0; i < 100; i++) {
			try (Response response = WebInterface.CLIENT.newCall(new Request.Builder().url(url() + "/_received").build()).execute()) {
				JSONArray all = new JSONArray(response.body().string());
				for (int j = 0; j < all.length(); j++) {
					if (all.getJSONObject(j).getString("path").equals(path))
						return all.getJSONObject(j).getJSONObject("body");
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nothing arrived at " + path);
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		// Waiting for the exit means the process has ended before the caller goes on.
		process.waitFor();
	}
}
