package gui;

import static gui.AcquisitionTest.button;
import static gui.AcquisitionTest.press;
import static gui.AcquisitionTest.seen;
import static gui.AcquisitionTest.sorter;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * #45 automatic OSV clog detection while analysing, against stubs/SorterStandIn.java with a clog
 * that sends part of the unsorted stream into channel A. The program counts its windows in
 * status packets (a 2400-packet warm-up, then 1200-packet windows); the stand-in sends them every
 * 2 ms instead of 100 ms, so the windows pass in seconds.
 */
class OsvClogDetectionTest
{
	static final File CSV = new File("files/OSVDetectionData/osv1.CSV");

	@BeforeAll
	static void connect() throws Exception
	{
		CSV.delete();
		AcquisitionTest.answers.put("Potential clog detected", "Continue Analysis");
		AcquisitionTest.startWith("--rate", "2000", "--status-every-ms", "2", "--clog", "A:0.05");
		sorter.alignmentSuccess(true);
	}

	@AfterAll
	static void stop() throws Exception
	{
		AcquisitionTest.stop();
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
		assertTrue(Files.readAllLines(CSV.toPath()).size() >= 3, CSV + " holds the windows");
	}
}
