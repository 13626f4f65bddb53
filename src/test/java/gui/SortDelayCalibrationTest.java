package gui;

import static gui.AcquisitionTest.press;
import static gui.AcquisitionTest.seen;
import static gui.AcquisitionTest.sorter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import controller.wolf.CalibrationThread;

import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import model.CalibrationResult;
import model.CalibrationResultMapping;
import model.CalibrationStatus;
import model.data.NullFCSFacade;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * Calibrate sort delay from the main window against stubs/SorterStandIn.java, whose sorted
 * beads reach their channel's OSV detector (--osv-lag-ms later) most often at its --best-delay,
 * and stubs/WebServiceStandIn.java, which receives the calibration statistics.
 */
class SortDelayCalibrationTest
{
	static final int BEST_A = 45, BEST_C = 60, STEP = 10;
	static Process web;
	static int webPort;

	@BeforeAll
	static void connect() throws Exception
	{
		try (ServerSocket w = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			webPort = w.getLocalPort();
		}
		String java = ProcessHandle.current().info().command().orElse("java");
		web = new ProcessBuilder(java, "stubs/WebServiceStandIn.java", "--port", "" + webPort)
				.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		System.setProperty("wolf.web.url", "http://127.0.0.1:" + webPort);
		// calibration beads: one population
		AcquisitionTest.startWith("--rate", "2000", "--best-delay", BEST_A + "," + BEST_C, "--osv-lag-ms", "4000,3250",
				"--population", "1:60000,120000,30000,20000,15000,10000,8000");
		// Blocks until the alignment window has a controller, with a limit of 60 passed to
		// waitFor.
		AcquisitionTest.waitFor(() -> ChipAlignmentGUI.getController() != null, 60, "the alignment window");
		// what the alignment window reports when an alignment succeeds
		sorter.alignmentSuccess(true);
	}

	@AfterAll
	static void stop() throws Exception
	{
		AcquisitionTest.stop();
		web.destroy();
		web.waitFor();
	}

	@Test
	void calibrationFindsTheBestSortDelaysAndPostsItsStatistics() throws Exception
	{
		// Gen2 offsets are marked done; Calibrate opens
		press(AcquisitionTest.gui.mCalculateOffsetBtnFX);
		// Calibrate must already be enabled after the offset press, or pressing it below would do
		// nothing.
		assertFalse(AcquisitionTest.gui.mCalibrateSortDelayBtnFX.isDisabled(), "Calibrate enabled");
		press(AcquisitionTest.gui.mCalibrateSortDelayBtnFX);
		// Success is detected only through the text collected in seen, waiting with a limit of
		// 400.
		AcquisitionTest.waitFor(() -> seen.stream().anyMatch(t -> t.contains("Calibration Successful")), 400, "calibration succeeds");

		// The delays are read back from the sorter settings, so this checks what calibration
		// stored, not only what it reported.
		assertEquals(BEST_A, sorter.getSettings().getSortingDelayA(), STEP, "sort delay A");
		assertEquals(BEST_C, sorter.getSettings().getSortingDelayC(), STEP, "sort delay C");
		JSONObject post = calibrationPost();
		assertEquals("SIM0001", post.getString("SerialNumber"));
		// These fields are only checked for presence; their values depend on the simulated run.
		for (String field : List.of("FirmwareVersion", "IP-Address", "Unique-ID", "Date", "timeStamp", "FL1-CV", "FL2-Mean", "FL2-CV",
				"FL3-Mean", "FL3-CV", "FSC-Mean", "FSC-CV", "BSC-CV")) {
			assertTrue(post.has(field), field + " in " + post);
		}
		// the beads' laser-1 heights
		assertEquals(30000, Double.parseDouble(post.getString("FL1-Mean")), 3000, "FL1 mean");
		assertEquals(60000, Double.parseDouble(post.getString("BSC-Mean")), 6000, "BSC mean");
	}

	@Test
	void theDelayChosenIsTheMiddleOfTheLongestPassingRun() throws Exception
	{
		NanoGUI gui = AcquisitionTest.gui;
		// Built by hand from the running window's model and pane so calculateSortDelay can be
		// called without running a calibration; NullFCSFacade.NULL_INSTANCE stands in for the data
		// file.
		CalibrationThread calibration = new CalibrationThread(sorter, gui.getModel().getCalibrationOptions(), gui.getFilePaneFX(),
				gui.getModel().getCustomerModuleSettings(), gui.mWolfStatusUpdaterTimeline.getTimeline(), NullFCSFacade.NULL_INSTANCE,
				CalibrationResultMapping.getCalibrationInstance(), gui);

		// 35..65 pass (80 % or more), the steps on either side fail
		CalibrationResult result = calibration.calculateSortDelay(List.of(5, 15, 25, 35, 45, 55, 65, 75, 85, 95),
				List.of(0.0, 2.0, 40.0, 85.0, 98.0, 99.0, 90.0, 45.0, 3.0, 0.0));

		assertEquals(CalibrationStatus.FINISHED, result.mCalibrationStatus);
		// The passing run covers 35, 45, 55 and 65, whose midpoint (35 + 65) / 2 is 50, even
		// though the single highest score, 99, sits at 55.
		assertEquals(50, result.mCalculatedSortDelay);
	}

	static JSONObject calibrationPost() throws Exception
	{
		String all = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + webPort + "/_received")).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		JSONArray requests = new JSONArray(all);
		for (int i = 0; i < requests.length(); i++) {
			if (requests.getJSONObject(i).getString("path").equals("/calibration/SIM0001/")) {
				return requests.getJSONObject(i).getJSONObject("body");
			}
		}
		throw new AssertionError("no calibration post: " + all);
	}
}
