package gui;

import static gui.AcquisitionTest.button;
import static gui.AcquisitionTest.press;
import static gui.AcquisitionTest.seen;
import static gui.AcquisitionTest.sorter;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * Calculate Offsets on a Gen1 sorter (stubs/SorterStandIn.java --flavor Original): the DC
 * offsets the program sends bring the stand-in's DC levels, which it computes from them, within
 * the program's bounds, and Analyze and Calibrate open.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OffsetsGen1Test
{
	@BeforeAll
	static void connect() throws Exception
	{
		AcquisitionTest.inputs.put("Scan cartridge QR code", "123 456 782");
		// the laser-power check must pass: its bypass is refused
		AcquisitionTest.answers.put("Unable to calculate offsets", "Cancel");
		AcquisitionTest.startWith("--flavor", "Original", "--rate", "2000");
		AcquisitionTest.waitFor(() -> ChipAlignmentGUI.getController() != null, 60, "the alignment window");
		sorter.alignmentSuccess(true);
	}

	@AfterAll
	static void stop() throws Exception
	{
		AcquisitionTest.stop();
	}

	@Test
	@Order(1)
	void calculateOffsetsSendsOffsetsThatCentreTheDcLevels() throws Exception
	{
		assertTrue(button("mAnalyzeButtonFX").isDisabled());
		AcquisitionTest.standInSays.clear();
		press(AcquisitionTest.gui.mCalculateOffsetBtnFX);
		AcquisitionTest.waitFor(() -> !button0("mAnalyzeButtonFX").isDisabled(), 120, "offsets calculated");
		assertFalse(AcquisitionTest.gui.mCalibrateSortDelayBtnFX.isDisabled());
		float[] offsets = sorter.getSettings().getRIOOffsets();
		assertTrue(offsets[0] != 0, "offsets sent: " + java.util.Arrays.toString(offsets) + " " + seen);
	}

	@Test
	@Order(2)
	void analyzeCollectsTheEventsOfAGen1Sorter() throws Exception
	{
		AcquisitionTest.sampleName = "gen1";
		press(button("mAnalyzeButtonFX"));
		// 48 bytes an event (ReceiveMeasurement)
		AcquisitionTest.waitFor(() -> NanoGUI.getCollectingFCS().getTotalNumberOfEventsFromFCS() > 500, 20, "events from the Gen1 stand-in");
		press(button("mStopBtnFX"));
	}

	@Test
	@Order(3)
	void closingTheWindowWhileTheLaserIsOffCancelsTheCalculation() throws Exception
	{
		sorter.setLaserOperation(true);
		float[] offsets = sorter.getSettings().getRIOOffsets().clone();
		javafx.scene.control.Button calculate = AcquisitionTest.gui.mCalculateOffsetBtnFX;
		RunningProgram.later(() -> calculate.getOnAction().handle(new javafx.event.ActionEvent(calculate, calculate)));
		// the workflow switches the laser off for its laser-off reading and waits 2.5 s
		AcquisitionTest.waitFor(() -> !sorter.getSettings().getLaserPowerEnabled(), 60, "the laser switched off");
		RunningProgram.onFx(() -> {
			Window offsetsWindow = Window.getWindows().stream()
					.filter(w -> w instanceof Stage stage && "Calculating Offsets".equals(stage.getTitle()))
					.findFirst().orElseThrow();
			offsetsWindow.fireEvent(new WindowEvent(offsetsWindow, WindowEvent.WINDOW_CLOSE_REQUEST));
			return null;
		});
		// a workflow that went on would poll five stable readings and send offsets within 30 s
		for (int i = 0; i < 400; i++) {
			assertFalse(sorter.checkOffsetCalculation(), "offsets calculated after the cancel");
			Thread.sleep(100);
		}
		assertArrayEquals(offsets, sorter.getSettings().getRIOOffsets());
	}

	@Test
	@Order(4)
	void applyInTheDcOffsetsDialogKeepsTheStoredFscOffset() throws Exception
	{
		// Gen1 slots: BSC, FL-1, FL-2, FL-3, FSC
		float[] offsets = {-1700, 250, 260, 270, 1500};
		sorter.getSettings().setRIOOffsets(offsets.clone());
		RunningProgram.onFx(() -> {
			Stage dialog = gui_controller.DCOffsetsDlgFX.getInstance(sorter).getDialog();
			RunningProgram.button(dialog.getScene().getRoot(), "Apply").fire();
			return null;
		});
		assertArrayEquals(offsets, sorter.getSettings().getRIOOffsets());
	}

	static javafx.scene.control.ButtonBase button0(String id)
	{
		try {
			return button(id);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
