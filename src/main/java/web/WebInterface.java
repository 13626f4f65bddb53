package web;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Base of the requests to the web service (WebBaseURL + endpoint). A subclass fills endpoint,
 * mMapJSON and headerMap and sends them in execute(). Requests run asynchronously; a JSON post
 * that cannot reach the service is handed to the WolfTracer, which keeps it on disk and uploads
 * it once the service answers again.
 */
public abstract class WebInterface {

	private static final Logger log = LogManager.getLogger(WebInterface.class);

	private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

	/** One client for all requests: it shares its connection pool and threads. */
	static final OkHttpClient CLIENT = new OkHttpClient();

	/** Date format of every timestamp sent to the server (Pacific time). */
	protected static final String strDateFormat = "yyyy-MM-dd HH:mm:ss";

	/** Serial of the sorter; shared by all requests, null while none is known (nothing is sent). */
	protected static String deviceSerial;

	protected String endpoint;

	protected JSONObject mMapJSON = new JSONObject();

	protected Map<String, String> headerMap = new HashMap<>();

	/** File name of this program (the User-Agent of every request). */
	protected String mWolfVersionName = new File(
			WebInterface.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getName();

	protected String mBaseURL = WebBaseURL.getBaseURL();

	public abstract void execute();

	public OkHttpClient getClient() {
		return CLIENT;
	}

	public Request postJSON(String json, String url, Map<String, String> headers) {
		return new Request.Builder().url(url).headers(Headers.of(headers))
				.post(RequestBody.create(MEDIA_TYPE_JSON, json)).build();
	}

	public Request getJSON(String url, Map<String, String> headers) {
		return new Request.Builder().url(url).headers(Headers.of(headers)).get().build();
	}

	/**
	 * Sends the request; the service answers {"message": "okay"}, a refusal is logged. When the
	 * service cannot be reached, the JSON and its endpoint go to the offline queue.
	 */
	public void handleRequest(Request request, String json, String endpoint) {
		getClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				log.warn("Web request to " + endpoint + " failed, kept for a later upload: " + e.getMessage());
				HashMap<String, String> offlineData = new HashMap<>();
				offlineData.put("endpoint", endpoint);
				offlineData.put("data", json);
				WolfTracer.getInstance().putData(offlineData);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try (Response r = response) {
					String answer = r.body().string();
					if (r.isSuccessful()) {
						log.debug("Web request to " + endpoint + ": " + answer);
					} else {
						log.error("Web request to " + endpoint + ": " + r.code() + " " + answer);
					}
				}
			}
		});
	}

	public static String getTimeStampForServer() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(strDateFormat);
		dateFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		return dateFormat.format(new Date());
	}

	/** Number of files (not folders) in the folder; 0 when it does not exist. */
	public static int getTotalNumFiles(String directoryName) {
		File[] files = new File(directoryName).listFiles(File::isFile);
		return files == null ? 0 : files.length;
	}
}
