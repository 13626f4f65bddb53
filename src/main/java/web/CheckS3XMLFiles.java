package web;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the plate specification XML files the web service keeps for this sorter
 * (GET /xml/<serial>/ answers {"message": "okay", "files": [names]}; GET /xml/<serial>/<name>
 * gives one file) and saves those missing from files/PlateSpecs/, where the plate setup reads
 * them. Existing local files are left as they are. Runs on the caller's thread.
 */
public class CheckS3XMLFiles extends WebInterface {

	private static final Logger log = LogManager.getLogger(CheckS3XMLFiles.class);

	static final String PLATE_SPECS_FOLDER = "files/PlateSpecs/";

	public CheckS3XMLFiles(String deviceSerial) {
		WebInterface.deviceSerial = deviceSerial;
		endpoint = "/xml/" + deviceSerial + "/";
	}

	@Override
	public void execute() {
		if (deviceSerial == null || WebBaseURL.getBaseURL().isEmpty())
			return;
		String url = WebBaseURL.getBaseURL() + endpoint;
		headerMap.put("Authorization", "AUTH_TOKEN_PLACEHOLDER");
		headerMap.put("User-Agent", mWolfVersionName);
		try {
			JSONObject answer;
			try (Response response = getClient().newCall(getJSON(url, headerMap)).execute()) {
				answer = new JSONObject(response.body().string());
			}
			if (!answer.optString("message").equals("okay"))
				return;
			JSONArray names = answer.optJSONArray("files");
			File folder = new File(PLATE_SPECS_FOLDER);
			for (int i = 0; names != null && i < names.length(); i++) {
				String name = new File(names.getString(i)).getName();
				File file = new File(folder, name);
				if (!name.toLowerCase().endsWith(".xml") || file.exists())
					continue;
				Request request = getJSON(url + name, headerMap);
				try (Response response = getClient().newCall(request).execute()) {
					if (!response.isSuccessful())
						continue;
					folder.mkdirs();
					File part = new File(folder, name + ".part");
					try (InputStream in = response.body().byteStream()) {
						Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					Files.move(part.toPath(), file.toPath());
					log.info("Plate specification " + name + " fetched from the web service");
				}
			}
		} catch (IOException | JSONException | IllegalArgumentException e) {
			log.error("Checking the plate specification files of " + deviceSerial + " failed: " + e.getMessage());
		}
	}
}
