package web;

import gui_controller.ApplicationMenuBarController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Asks the web service whether a newer release of this program exists (WebRequestVersionCheck)
 * and offers to download it. The answer "okay" carries the download address in "url"; "No new
 * release" and "Warranty Expired" offer nothing. The user can ignore updates (kept between runs);
 * the update stays reachable through the menu.
 */
public class WolfIVersionUpdater {

	private static final Logger log = LogManager.getLogger(WolfIVersionUpdater.class);

	private static final Preferences PREFERENCES = Preferences.userRoot().node(WolfIVersionUpdater.class.getName());
	private static final String IGNORE_UPDATES = "ignoreUpdates";

	/** Folder a downloaded release is saved in. */
	static final String DOWNLOAD_FOLDER = "files/update";

	public static volatile boolean isNewVersionAvailable = false;

	private final String mSerial;
	private final String mVersion;
	private volatile String mDownloadURL;

	public WolfIVersionUpdater(String serial, String version) {
		mSerial = serial;
		mVersion = version;
	}

	public static boolean getCheckboxValue() {
		return PREFERENCES.getBoolean(IGNORE_UPDATES, false);
	}

	public static void setCheckboxValue(boolean ignoreUpdates) {
		PREFERENCES.putBoolean(IGNORE_UPDATES, ignoreUpdates);
	}

	/**
	 * Runs the version check; when a new release exists, shows the update button and, unless
	 * updates are ignored, asks whether to download it.
	 */
	public void newWolfVersionDownloadProcess() {
		WebRequestVersionCheck versionCheck = new WebRequestVersionCheck(mSerial, mVersion,
				InternetConnectivity.getFirmwareVersion(), WebBaseURL.getBaseURL(), true);
		versionCheck.execute();
		readVersionCheckAnswer(versionCheck);

		ApplicationMenuBarController menuBar = ApplicationMenuBarController.getInstance();
		boolean offer = isNewVersionAvailable && !getCheckboxValue();
		Platform.runLater(() -> {
			if (menuBar != null)
				menuBar.setShowUpdateAvailableButton(offer);
			if (offer)
				initQuestionComponentOnMenu();
		});
	}

	/** Takes the answer of a finished version check; no answer leaves everything as it was. */
	void readVersionCheckAnswer(WebRequestVersionCheck versionCheck) {
		if (versionCheck.getRequestResponse() == null)
			return;
		JSONObject answer;
		try {
			answer = versionCheck.getJSONObject();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		if (answer == null)
			return;
		String message = answer.optString("message");
		isNewVersionAvailable = message.equals("okay") && !answer.optString("url").isEmpty();
		mDownloadURL = isNewVersionAvailable ? answer.getString("url") : null;
		if (message.equals("Warranty Expired"))
			log.warn("Version check: the warranty of " + mSerial + " has expired, no update is offered");
	}

	/** Asks whether to download the new release (JavaFX thread). */
	public void initQuestionComponentOnMenu() {
		if (mDownloadURL == null)
			return;
		CheckBox ignoreUpdates = new CheckBox("Ignore updates");
		ignoreUpdates.setSelected(getCheckboxValue());
		Alert question = new Alert(Alert.AlertType.CONFIRMATION,
				"A new version of this program is available. Download it now?", ButtonType.YES, ButtonType.NO);
		question.setHeaderText("Software update");
		question.getDialogPane().setExpandableContent(ignoreUpdates);
		question.getDialogPane().setExpanded(true);
		boolean download = question.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;

		setCheckboxValue(ignoreUpdates.isSelected());
		ApplicationMenuBarController menuBar = ApplicationMenuBarController.getInstance();
		if (menuBar != null) {
			menuBar.setIgnoreUpdatesCheckMenuItem(ignoreUpdates.isSelected());
			menuBar.setShowUpdateAvailableButton(!ignoreUpdates.isSelected());
		}
		if (download) {
			String url = mDownloadURL;
			new Thread(() -> download(url), "Version Download").start();
		}
	}

	private void download(String url) {
		HttpUrl httpUrl = HttpUrl.parse(url);
		String name = httpUrl == null ? "" : new File(httpUrl.encodedPath()).getName();
		File target = new File(DOWNLOAD_FOLDER, name.isEmpty() ? "update" : name);
		String result;
		try (Response response = WebInterface.CLIENT.newCall(new Request.Builder().url(url).header("Authorization", "AUTH_TOKEN_PLACEHOLDER").build()).execute()) {
			if (!response.isSuccessful())
				throw new IOException("HTTP " + response.code());
			target.getParentFile().mkdirs();
			try (InputStream in = response.body().byteStream()) {
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			result = "The new version was saved to " + target.getAbsolutePath()
					+ ". Close the program and run it to update.";
		} catch (IOException | IllegalArgumentException e) {
			log.error("Downloading the new version from " + url + " failed", e);
			result = "The new version could not be downloaded: " + e.getMessage();
		}
		String message = result;
		Platform.runLater(() -> new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK).show());
	}
}
