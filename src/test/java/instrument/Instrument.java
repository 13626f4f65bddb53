package instrument;

import gui.RunningProgram;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The sorter stand-in (stubs/SorterStandIn.java) as a process on loopback for the program that
 * RunningProgram starts, and what it reports on stdout.
 */
final class Instrument
{
	static Process standIn;
	static final List<String> heard = new CopyOnWriteArrayList<>();
	private static Writer control;

	private Instrument()
	{
	}

	/** Starts the stand-in, then the program, which discovers and connects to it. */
	static void startWithProgram(String... options) throws Exception
	{
		startStandIn(options);
		// the chip-alignment homing question that follows the connect
		RunningProgram.pressEachTime(RunningProgram.showing("Motors will home"), "OK");
		RunningProgram.pressEachTime(RunningProgram.showing("Motors Are Homing"), "Abort");
		RunningProgram.start();
	}

	/** Starts the stand-in on free loopback ports and waits until it listens. */
	static void startStandIn(String... options) throws Exception
	{
		int tcpPort;
		int cs1Port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				DatagramSocket d = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			tcpPort = s.getLocalPort();
			cs1Port = d.getLocalPort();
		}
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
				"stubs/SorterStandIn.java", "--tcp-port", "" + tcpPort, "--cs1-port", "" + cs1Port));
		command.addAll(List.of(options));
		standIn = new ProcessBuilder(command).redirectErrorStream(true).start();
		control = new OutputStreamWriter(standIn.getOutputStream());
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(standIn.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					heard.add(line);
				}
			} catch (IOException ended) {
				// the stand-in stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
		for (int i = 0; i < 300 && !listening(tcpPort); i++) {
			Thread.sleep(100);
		}
	}

	static void stop() throws Exception
	{
		if (standIn != null) {
			standIn.destroy();
			standIn.waitFor();
		}
	}

	private static boolean listening(int port)
	{
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException notYet) {
			return false;
		}
	}

	/** A line typed on the stand-in's stdin (its options, applied at once). */
	static void tell(String line) throws IOException
	{
		control.write(line + "\n");
		control.flush();
	}

	/** Waits for a stand-in line from index `from` on that passes the test; null after the time. */
	static String heardSince(int from, Predicate<String> test, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		do {
			for (int i = from; i < heard.size(); i++) {
				if (test.test(heard.get(i))) {
					return heard.get(i);
				}
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		return null;
	}
}
