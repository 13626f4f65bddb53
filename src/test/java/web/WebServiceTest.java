/*
 * Sends each kind of web request to a WebServiceStandIn process on a free port, with
 * WebBaseURL.SETTING pointing the program at it, and reads back what arrived or which static flags
 * changed. The offline-queue test first lets a request fail while nothing listens, then starts the
 * service on that same port so the queued file can be uploaded.
 */
package web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;

import gui.HardwareConnectionController;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import model.CartridgeTrackingInformationModel;
import model.SingleCellPhoneTrackingInfo;
import model.UserInteractionTrackingModel;
import model.WolfConfiguration;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The web requests as the program sends them, against stubs/WebServiceStandIn.java. */
class WebServiceTest {

	@AfterEach
	void clearSetting() {
		// Cleared after each test, so a URL from one test never points the next test at a stopped
		// service.
		System.clearProperty(WebBaseURL.SETTING);
	}

	@Test
	void statusAndCartridgeTrackingPostsArriveWithTheirFields() throws Exception {
		try (StandIn standIn = new StandIn(StandIn.freePort())) {
			System.setProperty(WebBaseURL.SETTING, standIn.url());

			// The values come out as JSON strings: 42 becomes elapsed "42" and 0.75 becomes
			// c_efficiency "0.75". The gate maps become objects, and the tracking info's third
			// number becomes end_row 3.
			new WebRequestAppStatusUpdate("S7", "3.2.40", "CART-1", 42, 1000, 11, 12, 0.5, 21, 22, 0.75, 33, 4, 1.5,
					"ANALYZING", "RUN", true, false, new UserInteractionTrackingModel(), Map.of("g1", "FSC>10"),
					Map.of(), Map.of("pull1", "BSC<5"), Map.of(), new SingleCellPhoneTrackingInfo(1, 2, 3, 4, 5),
					10.0, 20.0, true).execute();
			JSONObject status = standIn.received("/status/S7/");
			assertEquals("42", status.getString("elapsed"));
			assertEquals("11", status.getString("a_trigger_count"));
			assertEquals("0.75", status.getString("c_efficiency"));
			assertEquals("FSC>10", status.getJSONObject("gates").getString("g1"));
			assertEquals("BSC<5", status.getJSONObject("pull_gates").getString("pull1"));
			assertEquals(3, status.getJSONObject("single_cell_tracking_info").getInt("end_row"));

			WolfConfiguration config = new WolfConfiguration();
			config.setSerialNumber("S7");
			CartridgeTrackingInformationModel tracker = new CartridgeTrackingInformationModel("CART-2");
			// Alignments keep their order, so the post lists them as [true,false].
			tracker.addAlignment(true);
			tracker.addAlignment(false);
			new WebRequestCartridgeTrackingInfo(config, tracker,
					mock(HardwareConnectionController.class, RETURNS_DEEP_STUBS), true).execute();
			JSONObject tracking = standIn.received("/cartridges/CART-2/tracking/");
			assertEquals("S7", tracking.getString("device_serial"));
			assertEquals("[true,false]", tracking.getJSONArray("alignments").toString());
			assertEquals(tracker.getType().name(), tracking.getString("cartridge_type"));
		}
	}

	@Test
	void versionCheckAnswersSetAccessAndTheUpdateOffer() throws Exception {
		try (StandIn standIn = new StandIn(StandIn.freePort())) {
			System.setProperty(WebBaseURL.SETTING, standIn.url());
			WolfIVersionUpdater updater = new WolfIVersionUpdater("S7", "3.2.40");
			for (String answer : new String[] {"okay", "No new release", "Warranty Expired"}) {
				standIn.setVersionAnswer(answer);
				// Both flags are reset before each answer, so each round proves they are set anew.
				WebRequestVersionCheck.access = false;
				InternetConnectivity.isAccessUp = false;
				WebRequestVersionCheck check = new WebRequestVersionCheck("S7", "3.2.40", "2.17.4", standIn.url(), true);
				check.execute();
				updater.readVersionCheckAnswer(check);
				assertTrue(WebRequestVersionCheck.access, answer);
				assertTrue(InternetConnectivity.isAccessUp, answer);
				// Every answer marks access and connectivity as up; only okay offers a new
				// version.
				assertEquals(answer.equals("okay"), WolfIVersionUpdater.isNewVersionAvailable, answer);
			}
		}
	}

	@Test
	void offlineQueueIsWrittenWhileTheServiceIsDownAndUploadedOnceItIsUp() throws Exception {
		File files = new File("files");
		// mkdirs returns true only if it created the folder, and only then is the folder removed
		// at the end.
		boolean madeFilesFolder = files.mkdirs();
		File queue = new File(WebInterfaceConstants.JSON_PATH_NAME);
		File archive = new File(WebInterfaceConstants.JSON_ARCHIVE_NAME);
		try {
			int port = StandIn.freePort();
			// Nothing listens on this port yet, so the request fails and the tracer queues it.
			System.setProperty(WebBaseURL.SETTING, "http://127.0.0.1:" + port);
			WolfTracer tracer = WolfTracer.getInstance();
			new WebRequestExceptionTracking("S8", "3.2.40", "IOException", "link lost").execute();
			// Waits up to 10 s for the failed request to enter the queue before dumping it to a
			// file.
			for (int i = 0; i < 100 && tracer.fileLoggerQueue.isEmpty(); i++)
				Thread.sleep(100);
			tracer.dumpJsonData();
			File[] written = queue.listFiles();
			// One queued request gives exactly one file, and it names the endpoint.
			assertEquals(1, written.length);
			assertTrue(Files.readString(written[0].toPath()).contains("/error/S8/tracking/"));

			// The service now starts on the same port the failed request used.
			try (StandIn standIn = new StandIn(port)) {
				tracer.jsonFileUploader();
				JSONObject bulk = standIn.received("/bulk/S8/");
				// The bulk body maps each file name to that file's content, which is a JSON line
				// whose data field is itself a JSON string.
				JSONObject line = new JSONObject(bulk.getJSONObject("files").getString(written[0].getName()).trim());
				assertEquals("/error/S8/tracking/", line.getString("endpoint"));
				assertEquals("link lost", new JSONObject(line.getString("data")).getString("reason"));
				// After the upload the file moves to the archive folder, possibly a little after
				// the answer, so this loop waits for it.
				for (int i = 0; i < 100 && written[0].exists(); i++)
					Thread.sleep(100);
				assertFalse(written[0].exists());
				assertTrue(new File(archive, written[0].getName()).exists());
			}
		} finally {
			FileUtils.deleteQuietly(queue);
			FileUtils.deleteQuietly(archive);
			FileUtils.deleteQuietly(new File(WebInterfaceConstants.JSON_PATH_NAME + ".zip"));
			if (madeFilesFolder)
				files.delete();
			// Drops the tracer singleton so its queued state does not carry into later tests.
			WolfTracer.deleteInstance();
		}
	}
}
