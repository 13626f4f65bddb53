package gui;

import static gui.AcquisitionTest.button;
import static gui.AcquisitionTest.press;
import static gui.AcquisitionTest.seen;
import static gui.AcquisitionTest.sorter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import web.StandIn;
import web.WebBaseURL;

/**
 * Automatic OSV clog detection while analysing, against stubs/SorterStandIn.java with a clog
 * that sends part of the unsorted stream into channel A. The program counts its windows in
 * status packets (a 2400-packet warm-up, then 1200-packet windows); the stand-in sends them every
 * 2 ms instead of 100 ms, so the windows pass in seconds. The run's telemetry goes to
 * stubs/WebServiceStandIn.java.
 */
class OsvClogDetectionTest
{
	static final File CSV = new File("files/OSVDetectionData/osv1.CSV");
	static StandIn web;

	@BeforeAll
	static void connect() throws Exception
	{
		CSV.delete();
		web = new StandIn(StandIn.freePort());
		System.setProperty(WebBaseURL.SETTING, web.url());
		AcquisitionTest.answers.put("Potential clog detected", "Continue Analysis");
		// no N1: with status packets every 2 ms its answers can lag past its moves' time limits,
		// and a failed move resets the run
		AcquisitionTest.startWith("--rate", "2000", "--status-every-ms", "2", "--clog", "A:0.05", "--n1", "false");
		sorter.alignmentSuccess(true);
	}

	@AfterAll
	static void stop() throws Exception
	{
		AcquisitionTest.stop();
		web.close();
		CSV.delete();
	}

	@Test
	void eventsReachingChannelAWhileAnalysingAreReportedAsAClog() throws Exception
	{
		AcquisitionTest.sampleName = "osv1";
		press(button("mAnalyzeButtonFX"));
		AcquisitionTest.waitFor(() -> seen.stream().anyMatch(t -> t.contains("Potential clog detected")), 90, "the clog prompt");
		press(button("mStopBtnFX"));
		// the windows' OSV counts: baseline, then the window that showed the clog
		List<String> rows = Files.readAllLines(CSV.toPath());
		assertTrue(rows.size() >= 3, CSV + " holds the windows");

		// the run's end posts its OSV windows, the FSC/BSC medians and the switches
		JSONObject osv = web.received("/osv/" + NanoGUI.mWolfConfig.getSerialNumber() + "/");
		assertEquals(AcquisitionTest.gui.getModel().getCartridgeTrackingInformationModel().getCartridgeID(), osv.getString("cartridgeId"));
		assertTrue(osv.getBoolean("clogDetectionSwitch"));
		assertTrue(osv.getInt("fscMedian") > 0 && osv.getInt("bscMedian") > 0, osv.toString());
		JSONArray windows = osv.getJSONArray("osvJsonObject");
		assertEquals(rows.size() - 1, windows.length(), osv.toString());
		for (int i = 0; i < windows.length(); i++) {
			JSONObject w = windows.getJSONObject(i);
			String[] row = rows.get(i + 1).split(", ");
			assertEquals(List.of(row[0], Double.valueOf(row[1]), Double.valueOf(row[2]), Double.valueOf(row[3])),
					List.of(w.getString("TimeStamp"), w.getDouble("AOSVCounts"), w.getDouble("BOSVCounts"), w.getDouble("COSVCounts")));
		}
	}

	@Test
	void theNewCartridgeIsTrackedAtTheService() throws Exception
	{
		String id = AcquisitionTest.gui.getModel().getCartridgeTrackingInformationModel().getCartridgeID();
		JSONObject tracking = web.received("/cartridges/" + id + "/tracking/");
		assertEquals(NanoGUI.mWolfConfig.getSerialNumber(), tracking.getString("device_serial"));
		assertEquals("SORTING", tracking.getString("cartridge_type"));
	}
}
