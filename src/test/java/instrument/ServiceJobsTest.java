package instrument;

import static gui.RunningProgram.cancel;
import static gui.RunningProgram.choose;
import static gui.RunningProgram.click;
import static gui.RunningProgram.find;
import static gui.RunningProgram.press;
import static gui.RunningProgram.showing;
import static gui.RunningProgram.window;
import static instrument.Instrument.heard;
import static instrument.Instrument.heardSince;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.structure.CrashRecoverySettingsData;

import enums.WorkflowStatus;

import gui.CrashRecoveryFileManager;
import gui.HardwareConnectionController;
import gui.NanoGUI;
import gui.RunningProgram;

import java.nio.file.Path;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import tcp.packets.GetCellsCmd.SingleCellDirectionQuery;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * Service jobs from the main window with the program connected to the sorter stand-in: the
 * new-cartridge crash-recovery restore, re-prime, the Settings and Test menus' dialogs,
 * moving the instrument and the clog scan. Java preferences the dialogs
 * save go to a temporary folder.
 */
@TestMethodOrder(OrderAnnotation.class)
class ServiceJobsTest
{
	@TempDir
	static Path prefs;

	@BeforeAll
	static void start() throws Exception
	{
		// Set before the program starts, so the preferences the dialogs save are rooted in the
		// temporary folder.
		System.setProperty("java.util.prefs.userRoot", prefs.toString());
		Instrument.startWithProgram("--cartridge", CartridgeAndFluidicsTest.UDI);
	}

	@AfterAll
	static void stop() throws Exception
	{
		Instrument.stop();
	}

	/**
	 * Looked up again on every call, from the GUI singleton.
	 */
	static HardwareConnectionController hardware()
	{
		return NanoGUI.returnGUI().getHardwareConnectionController();
	}

	/** The window showing this text, its first node of the type that passes the test. */
	static <T> T in(String text, Class<T> type, java.util.function.Predicate<T> test) throws Exception
	{
		// Waits up to 10 s for the window. The search runs on the FX thread because the window's
		// scene graph belongs to that thread.
		Window w = window(showing(text), 10_000);
		return RunningProgram.onFx(() -> find(w.getScene().getRoot(), type, test));
	}

	/** Sample flowing with detection on, as a run starts it. */
	static void flowing(boolean on)
	{
		// Detection is changed and the settings re-sent while holding the controller's monitor, so
		// code that also synchronizes on the controller cannot interleave with this
		// read-modify-send.
		synchronized (hardware()) {
			hardware().getSettings().setRunDetectionEnabled(on);
			hardware().setNewSettings(hardware().getSettings());
		}
		// Rates of 0 and 0 stop both pumps. With flow on, the first rate (24) is the one the
		// tachometer test waits to see as "24 uL/min".
		hardware().setPumpRates(on ? 24 : 0, on ? 160 : 0);
	}

	@Test
	@Order(1)
	void newCartridgeRestoresTheCrashRecoveryData() throws Exception
	{
		// the homing that follows the connect has read the alignment settings file
		assertNotNull(heardSince(0, l -> l.startsWith("servo 1 home"), 30_000), heard::toString);
		CrashRecoverySettingsData saved = CrashRecoveryFileManager.getInstance().getCrashRecoverySettingsData();
		saved.setCartridgeId("24123456");
		saved.setAlignmentDataValid(true);
		saved.setChipAlignmentModelCenterChannel(new float[] {11.5f, 12.25f, 4.5f});
		saved.setCalibrationDataValid(true);
		saved.setDelayA(48);
		saved.setDelayC(52);
		int from = heard.size();
		click("New Cartridge");
		press(showing("Ensure there is no cartridge"), "OK", 10_000);
		press(showing("Insert Cartridge Now"), "OK", 10_000);
		press(showing("Serial number scanned: 24123456."), "Continue", 10_000);
		press(showing("The following settings were recovered"), "Yes", 10_000);
		press(showing("What type of cartridge is used?"), "Bulk Sorting", 10_000);
		assertNotNull(heardSince(from, l -> l.startsWith("settings") && l.contains("delays 48.0,52.0"), 10_000), heard::toString);
		assertTrue(CrashRecoveryFileManager.getInstance().useRecoveryData());
		// the new cartridge record counts the recovered alignment
		assertEquals(java.util.List.of(true), NanoGUI.returnGUI().getModel().getCartridgeTrackingInformationModel().getAllAlignments());
		// and keeps the recovered calibration and centre channel
		assertTrue(controller.wolf.CalibrationThread.mCalibrationSuccessful);
		// The first value of the recovered centre channel (11.5) is kept by the alignment model.
		assertEquals(11.5f, ChipAlignmentGUI.getController().getModel().getCenterChannel()[0]);
	}

	@Test
	@Order(2)
	void rePrimeRunsTheSheathAtTheRePrimeRate() throws Exception
	{
		// the button shows once a first prime has finished (its end shows this panel)
		RunningProgram.onFx(() -> { NanoGUI.returnGUI().createDegasLeftButtonPanel(); return null; });
		int from = heard.size();
		click("Re-Prime");
		press(showing("Make sure 5mL is PBS tube placed"), "OK", 10_000);
		float rate = NanoGUI.returnGUI().getLatestCartridgeReaderData().getSheathReprimeFlowRate();
		// The expected step value is the re-prime rate times the sheath pump's steps per µL,
		// formatted as a float string.
		String steps = "pump 0 steps " + rate * NanoGUI.returnGUI().getLatestCartridgeReaderData().getConfigurationDto().getSheathPump().getStepsPerUL();
		// The last two characters are cut off so that small float rounding still matches; for
		// example "pump 0 steps 1973.44" is matched by its prefix "pump 0 steps 1973.".
		assertNotNull(heardSince(from, l -> l.startsWith(steps.substring(0, steps.length() - 2)) && l.endsWith("run"), 10_000), steps + " " + heard);
		assertEquals(WorkflowStatus.PRIMING, data.structure.NanoGUIModel.getWolfStatus());
		// Stops the re-prime so later tests find the sheath pump stopped.
		cancel("Re-Prime");
	}

	@Test
	@Order(3)
	void pumpSettingsChangeTheStepsSent() throws Exception
	{
		choose("Pump Settings");
		// The predicates accept any node, so these are the first checkbox and the first text field
		// in the dialog; the test relies on that layout.
		CheckBox override = in("Override Factory Defaults", CheckBox.class, c -> true);
		TextField sheath = in("Override Factory Defaults", TextField.class, f -> true);
		RunningProgram.onFx(() -> {
			override.setSelected(true);
			sheath.setText("10");
			return null;
		});
		press(showing("Override Factory Defaults"), "Apply", 10_000);
		// Taken after Apply, so that only the rate change below can match.
		int from = heard.size();
		RunningProgram.onFx(() -> { hardware().setPumpRate(2, 160); return null; });
		// 160 uL/min at 12.334 steps/uL, 10 % faster
		assertNotNull(heardSince(from, l -> l.startsWith("pump 0 steps 2170.7") && l.endsWith("run"), 10_000), heard::toString);
		// The override is undone, because the pump cycle test expects the factory value 160 ×
		// 12.334 = 1973.44, not the 2170.7 sent here.
		RunningProgram.onFx(() -> { override.setSelected(false); return null; });
		press(showing("Override Factory Defaults"), "Apply", 10_000);
	}

	@Test
	@Order(4)
	void pumpCycleTestRunsAndStopsBothPumps() throws Exception
	{
		int from = heard.size();
		choose("Pump Cycle Testing");
		press(showing("Pump Cycle Test"), "Run", 10_000);
		assertNotNull(heardSince(from, l -> l.startsWith("pump 1 steps") && l.endsWith("run"), 10_000), heard::toString);
		// 160 µL/min at 12.334 steps/µL gives 1973.44 steps, which shows the override was cleared.
		assertNotNull(heardSince(from, l -> l.startsWith("pump 0 steps 1973.44 run"), 10_000));
		from = heard.size();
		press(showing("Pump Cycle Test"), "Stop", 10_000);
		// Stopping sends 0.0 steps with "stop" to both pumps.
		assertNotNull(heardSince(from, l -> l.startsWith("pump 1 steps 0.0 stop"), 10_000));
		assertNotNull(heardSince(from, l -> l.startsWith("pump 0 steps 0.0 stop"), 10_000));
	}

	@Test
	@Order(5)
	void dcOffsetsAreSentWithTheSettings() throws Exception
	{
		choose("DC Offsets");
		@SuppressWarnings("unchecked")
		Spinner<Double> bsc = in("Adjust DC Offsets", Spinner.class, s -> true);
		RunningProgram.onFx(() -> { bsc.getValueFactory().setValue(123.0); return null; });
		int from = heard.size();
		press(showing("Adjust DC Offsets"), "Apply", 10_000);
		assertNotNull(heardSince(from, l -> l.startsWith("settings") && l.endsWith("offset0 123.0"), 10_000), heard::toString);
	}

	@Test
	@Order(6)
	void osvThresholdsAreSentAndConfirmed() throws Exception
	{
		choose("OSV Thresholds");
		Window w = window(showing("Revert to Factory Defaults"), 10_000);
		// The channel A peak threshold is found by its node id.
		RunningProgram.onFx(() -> { ((TextField) w.getScene().getRoot().lookup("#peakThresholdChannelA")).setText("90"); return null; });
		// Leaves time for the typed value to be taken in before Apply is pressed.
		Thread.sleep(300);
		int from = heard.size();
		press(showing("Revert to Factory Defaults"), "Apply", 10_000);
		press(showing("New OSV values have been sent to the hardware"), "OK", 10_000);
		// The typed 90 appears in the settings line as 0.09.
		assertNotNull(heardSince(from, l -> l.startsWith("settings") && l.contains("osv peaks [0.09,"), 10_000), heard::toString);
	}

	@Test
	@Order(7)
	void powerUserSettingsApplyTheSortDelays() throws Exception
	{
		choose("Power User Settings");
		// Picks the text field whose parent row also holds the "Delay A:" label, so the field is
		// chosen by its label and not by its position.
		TextField delayA = in("Power User Settings", TextField.class, f -> {
			javafx.scene.Node row = f.getParent();
			return row != null && find(row, Label.class, l -> "Delay A:".equals(l.getText())) != null;
		});
		RunningProgram.onFx(() -> { delayA.setText("62"); return null; });
		int from = heard.size();
		press(showing("Power User Settings"), "Apply", 10_000);
		assertNotNull(heardSince(from, l -> l.startsWith("settings") && l.contains("delays 62.0,"), 10_000), heard::toString);
	}

	@Test
	@Order(8)
	void fluidicsTachometerShowsTheRates() throws Exception
	{
		choose("Fluidics Tachometer");
		window(showing("Fluidics Rates"), 10_000);
		// Flow is turned on only after the window shows; the finally block turns it off again even
		// if an assertion fails.
		flowing(true);
		try {
			window(showing("24 uL/min"), 10_000);
			eu.hansolo.medusa.Gauge perSecond = in("Fluidics Rates", eu.hansolo.medusa.Gauge.class, g -> "Events/Sec".equals(g.getTitle()));
			// Polls for up to 5 s until the gauge reaches 100 events per second.
			for (int i = 0; i < 50 && perSecond.getValue() < 100; i++) {
				Thread.sleep(100);
			}
			assertTrue(perSecond.getValue() >= 100, "events/s " + perSecond.getValue());
		} finally {
			flowing(false);
		}
	}

	@Test
	@Order(9)
	void pztSortingSpeedShowsTheSortRateWhileSorting() throws Exception
	{
		choose("PZT Sorting Speed");
		window(showing("PZT Sorting Speed"), 10_000);
		// The sort rate is shown only while sorting, so the status is forced to SORTING, flow is
		// started and a single-cell command is sent.
		NanoGUI.setNewWolfStatus(WorkflowStatus.SORTING);
		flowing(true);
		hardware().sendSingleCellCmd((short) 3000, SingleCellDirectionQuery.A);
		try {
			Window w = window(showing("Total rate"), 10_000);
			Label total = null;
			for (int i = 0; i < 50 && total == null; i++) {
				Thread.sleep(100);
				// Accepts a label whose text is a positive integer without a leading zero, so "0"
				// and empty labels do not count.
				total = RunningProgram.onFx(() -> find(w.getScene().getRoot(), Label.class, l -> l.getText() != null && l.getText().matches("[1-9][0-9]*")));
			}
			assertNotNull(total, "a sort rate shown");
		} finally {
			// Reverses the setup in the finally block, so later tests start idle with flow off.
			hardware().sendSingleCellCmd((short) -1, SingleCellDirectionQuery.BOTH);
			flowing(false);
			NanoGUI.setNewWolfStatus(WorkflowStatus.IDLE);
		}
	}

	@Test
	@Order(10)
	void movingWolfStopsPumpsAndHomesTheMotors() throws Exception
	{
		int from = heard.size();
		choose("Moving WOLF");
		press(showing("Do you want to prepare your WOLF for transport?"), "YES", 10_000);
		press(showing("Remove cartridge from fixture"), "OK", 10_000);
		assertNotNull(heardSince(from, l -> l.startsWith("pump 0 steps 0.0 stop"), 10_000), heard::toString);
		assertNotNull(heardSince(from, l -> l.startsWith("pump 1 steps 0.0 stop"), 10_000));
		// homing; the progress bar "Motors Are Homing" is then aborted (Instrument answers it)
		assertNotNull(heardSince(from, l -> l.startsWith("servo 1 home"), 20_000), heard::toString);
	}

	@Test
	@Order(11)
	void scanForClogsMovesTheServosWithTheLedOn() throws Exception
	{
		// Waits up to 30 s for the motion or homing started by the previous test to end before
		// scanning.
		for (int i = 0; i < 300 && (ChipAlignmentGUI.getController().getModel().isAnyMoving() || ChipAlignmentGUI.getController().getModel().isHoming()); i++) {
			Thread.sleep(100);
		}
		int from = heard.size();
		click("Scan For Clogs");
		// The scan first reports "gpio 3 on" and then relative moves of servo 2.
		assertNotNull(heardSince(from, l -> l.equals("gpio 3 on"), 10_000), heard::toString);
		assertNotNull(heardSince(from, l -> l.startsWith("servo 2 relative"), 20_000), heard::toString);
	}

	@Test
	@Order(12)
	void calculateOffsetsFailsWhenTheFirmwareReCheckFails() throws Exception
	{
		// the stand-in's DC levels stay 2700 above the offsets sent: stable, yet outside the
		// re-check's bound of 2000 for BSC
		java.util.List<String> ends = new java.util.concurrent.CopyOnWriteArrayList<>();
		// Built directly rather than through a dialog, so the workflow's outcome can be read from
		// the view callbacks below.
		algorithms.ADCCountProcessorGen2 processor = new algorithms.ADCCountProcessorGen2(hardware(), new system.ThreadHelperMethods(), NanoGUI.returnGUI(), false);
		processor.setView(new gui.ICalculateOffsetsProgressView() {
			public void userCancelled() { ends.add("cancelled"); }
			public void finishedProcessing() { ends.add("finished"); }
			public void operationTimedOut() { ends.add("timed out"); }
			// No laser-power bypass is granted.
			public boolean laserPowerFailureBypass(int laser, int powerLevel) { return false; }
			public void displayRawValues(java.util.Queue<java.util.List<model.DCOffsetMeasurements>> queue) { }
			public void osvFailureCalibration() { ends.add("osv failure"); }
		});
		// The assertions follow the call directly, so they expect the outcome callback to have
		// arrived by the time it returns.
		processor.launchCalculateOffsetsWorkflow();
		// Only the timeout is reported: no finish, cancel or OSV failure.
		assertEquals(java.util.List.of("timed out"), ends);
		assertFalse(processor.wasSuccessful());
	}
}
