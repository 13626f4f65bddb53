package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.structure.NanoGUIModel;

import enums.WorkflowStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import gui.timeline.LaserPausedTimeline;

import gui_controller.FluidicsMonitorDialogController;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import model.SortGateSelectModel;
import utilities.UtilityMethods;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The acquisition jobs from the main window's buttons against stubs/SorterStandIn.java (Gen2,
 * a bulk cartridge), run as its own process: the program is started as WolfLauncher builds it,
 * finds the stand-in by discovery, and the tests press the buttons a user presses, answering the
 * dialogs they open. What reached the stand-in is read from its own output.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AcquisitionTest
{
	static final String CARTRIDGE = "04000000000001924123456";
	static Process standIn;
	static final BlockingQueue<String> standInSays = new LinkedBlockingQueue<>();
	static NanoGUI gui;
	static HardwareConnectionController sorter;
	/** Text of every dialog seen, and the button to press for a dialog whose text contains the key. */
	static final List<String> seen = new CopyOnWriteArrayList<>();
	/**
	 * Entries stay for the rest of the run, so a later dialog whose text contains the same key
	 * gets the same answer.
	 */
	static final Map<String, String> answers = new java.util.concurrent.ConcurrentHashMap<>();
	/**
	 * Volatile because the JavaFX thread reads it when it fills the new-sample dialog, while the
	 * test thread sets it.
	 */
	static volatile String sampleName = "s1";
	/** The new-sample dialog's button: "Same-Sample" (a new file only) or "New-Sample". */
	static volatile String sampleButton = "Same-Sample";
	/**
	 * Name of the gate to tick in a Select Gates table; every other row there is unticked.
	 */
	static volatile String sortGate;
	/**
	 * Maps a text key to the value typed into the dialog's text field before that dialog is
	 * answered.
	 */
	static final Map<String, String> inputs = new java.util.concurrent.ConcurrentHashMap<>();

	@BeforeAll
	static void connect() throws Exception
	{
		startWith("--rate", "2000");
	}

	/** The stand-in (Gen2 unless the options say otherwise, this cartridge) and the program connected to it, a new bulk cartridge in. */
	static void startWith(String... options) throws Exception
	{
		// no recovery data of an earlier run for this cartridge (it would be offered and restored)
		new java.io.File("Recovery Files/CrashRecoveryCartridgeInfo").delete();
		int port;
		try (java.net.ServerSocket free = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		String java = ProcessHandle.current().info().command().orElse("java");
		List<String> command = new java.util.ArrayList<>(List.of(java, "stubs/SorterStandIn.java", "--tcp-port", "" + port,
				"--cartridge", CARTRIDGE));
		command.addAll(List.of(options));
		// Error output is merged into standard output so that one reader sees everything.
		standIn = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output must be drained all the time, or the child could block on a full pipe. The
		// thread is a daemon so it does not keep the JVM alive.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(standIn.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					standInSays.add(line);
				}
			} catch (IOException ended) {
				// the stand-in stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
		for (int i = 0; i < 300 && !listening(port); i++) {
			Thread.sleep(100);
		}
		// The toolkit must be running before answerDialogs posts runLater calls, which need it,
		// and before the program starts, so that dialogs opened at start-up are answered as well.
		RunningProgram.startToolkit();
		answerDialogs();
		gui = RunningProgram.start();
		sorter = gui.getHardwareConnectionController();
		waitFor(sorter::isSorterConnected, 30, "connected to the stand-in");
		// The answer is registered before the press, because the new-cartridge job asks for the
		// cartridge type while its handler runs.
		answers.put("What type of cartridge", "Bulk Sorting");
		press(button("mNewCartridgeBtnFX"));
		// Prints the cartridge ID and the dialogs seen so far to the test output, to help diagnose
		// later failures.
		System.out.println("CARTRIDGE ID " + gui.getModel().getCartridgeTrackingInformationModel().getCartridgeID() + " dialogs " + seen);
	}

	@AfterAll
	static void stop() throws Exception
	{
		standIn.destroy();
		// Waits for the process to end after destroy, so it is gone before the JVM exits.
		standIn.waitFor();
	}

	@Test
	@Order(1)
	void analyzeNeedsTheLastAlignmentToHaveSucceeded() throws Exception
	{
		// Cleared so that only dialogs from this press count.
		seen.clear();
		press(button("mAnalyzeButtonFX"));
		assertTrue(seen.stream().anyMatch(t -> t.contains("Alignment of cartridge required")), seen.toString());
		// the alignment window reports a failed alignment: still refused
		sorter.alignmentSuccess(false);
		seen.clear();
		press(button("mAnalyzeButtonFX"));
		assertTrue(seen.stream().anyMatch(t -> t.contains("Alignment of cartridge required")), seen.toString());
		// A refused Analyze leaves the workflow idle.
		assertEquals(WorkflowStatus.IDLE, NanoGUIModel.getWolfStatus());
	}

	@Test
	@Order(2)
	void analyzeCollectsEventsIntoANewSampleAndPauses() throws Exception
	{
		// what the alignment window reports when an alignment succeeds (ChipAlignment -> alignmentSuccess)
		sorter.alignmentSuccess(true);
		sampleName = "analysis1";
		press(button("mAnalyzeButtonFX"));
		assertEquals(WorkflowStatus.ANALYZING, NanoGUIModel.getWolfStatus(), seen.toString());
		// Waits up to 20 s for more than 500 events.
		waitFor(() -> NanoGUI.getCollectingFCS().getTotalNumberOfEventsFromFCS() > 500, 20, "events from the stand-in");
		assertEquals("analysis1", NanoGUI.getCollectingFCS().getFileName());
		// The plot's point count is read on the JavaFX thread, since the plot belongs to the
		// scene.
		assertTrue(RunningProgram.onFx(() -> gui.getGalleryUsed().getPlots().get(0).getNanoFilter().getPointsSize()) > 0,
				"the plot shows the events");

		press(button("mAnalyzeButtonFX"));
		assertEquals(WorkflowStatus.ANALYZING_PAUSED, NanoGUIModel.getWolfStatus());
		Thread.sleep(2000); // events already on their way are still added
		// Counted after the 2 s settle; the count must be unchanged 1 s later.
		int paused = NanoGUI.getCollectingFCS().getTotalNumberOfEventsFromFCS();
		Thread.sleep(1000);
		assertEquals(paused, NanoGUI.getCollectingFCS().getTotalNumberOfEventsFromFCS(), "no events while paused");
		press(button("mStopBtnFX"));
		assertEquals(WorkflowStatus.IDLE, NanoGUIModel.getWolfStatus());
	}

	@Test
	@Order(3)
	void anEventCountCriterionStopsTheRun() throws Exception
	{
		// Ticks the event-count criterion at 3000 and clears the file pane's selection, on the
		// JavaFX thread because both touch scene controls.
		RunningProgram.onFx(() -> {
			((CheckBox) lookup("countCheckBox")).setSelected(true);
			((TextField) lookup("eventsTextField")).setText("3000");
			gui.getFilePaneFX().getFilePane().setnullSelected();
			return null;
		});
		// a new sample takes 10 s of the sheath pump's flow from the sheath reservoir (the
		// reservoir's once-a-second decrement is held meanwhile)
		gui.mFluidicsTimeline.stop();
		// Sheath reading taken before the press, for comparison once the new-sample job has taken
		// its share.
		float sheath = FluidicsMonitorDialogController.getInstance().getSheathValue();
		answers.put("Add Data", "Add Data");
		sampleName = "count1";
		// New-Sample is used for this press only. It is reset right after, so later runs answer
		// with Same-Sample.
		sampleButton = "New-Sample";
		press(button("mAnalyzeButtonFX"));
		sampleButton = "Same-Sample";
		// press returns once the handler has finished, so the difference covers the whole
		// new-sample draw while the reservoir's own decrement is stopped.
		float taken = sheath - FluidicsMonitorDialogController.getInstance().getSheathValue();
		gui.mFluidicsTimeline.playFromStart();
		// The expected mL is µL per minute ÷ 60 × 10 s ÷ 1000. For example, 60 µL/min gives 0.01
		// mL.
		assertEquals(UtilityMethods.getSheathMicroliterPerMinute() / 60 * 10 / 1000, taken, 1e-4, "mL of sheath");
		assertEquals(WorkflowStatus.ANALYZING, NanoGUIModel.getWolfStatus(), seen.toString());
		waitFor(() -> NanoGUIModel.getWolfStatus() == WorkflowStatus.IDLE, 20, "the run stops at 3000 events");
		int added = events("count1");
		// The stop can land past 3000, so any count from 3000 up to 5999 passes.
		assertTrue(added >= 3000 && added < 6000, "added " + added);
		// Once the criterion has stopped a run, its checkbox is cleared.
		assertFalse(RunningProgram.onFx(() -> ((CheckBox) lookup("countCheckBox")).isSelected()), "criterion used up");
	}

	@Test
	@Order(4)
	void analyzeTurnsIntoASortIntoAByTheG1Gate() throws Exception
	{
		press(button("mAnalyzeButtonFX"));
		// The state is polled instead of asserted at once, giving the handler's change up to 5 s.
		waitFor(() -> NanoGUIModel.getWolfStatus() == WorkflowStatus.ANALYZING, 5, "analyzing");
		// a rectangle gate drawn on the plot round the bright population, chosen for channel A
		NanoPlotterPanel plot = gui.getGalleryUsed().getPlots().get(0);
		NanoGraph graph = plot.getNanoGraph();
		RunningProgram.onFx(() -> { plot.getButton("rgate").fire(); return null; });
		inputs.put("Name", "Bright");
		// Drags from data point (1, 1) to (9,000,000, 9,000,000), converted to pixels. The naming
		// dialog contains "Name", so it gets "Bright" from inputs.
		drag(graph, PlotTestFiles.pixel(graph, 1, 1), PlotTestFiles.pixel(graph, 9_000_000, 9_000_000));
		waitFor(() -> gui.getGates().stream().anyMatch(g -> g.getName().equals("Bright")), 5, "the gate is drawn");
		sortGate = "Bright";
		// Opens the G1 gate selection; answerOpenDialogs ticks only sortGate there and presses
		// Apply.
		press(button("G1GatesBtn"));
		waitFor(() -> gui.getSortingControlsController().getModel().getG1Gates().size() == 1, 5, "G1 holds the gate");

		// Cleared so that said sees only lines caused by the sort.
		standInSays.clear();
		sampleName = "sort1";
		press(button("mSortButtonFX"));
		assertEquals(WorkflowStatus.SORTING, NanoGUIModel.getWolfStatus(), seen.toString());
		assertEquals("sort1", NanoGUI.getCollectingFCS().getFileName());
		assertTrue(said("gates: 1 pull (A), 0 push (C)"), "the G1 gate reached the sorter as channel A");
		// The counter label's text is parsed on every poll; text that is not a number throws and
		// ends the wait.
		waitFor(() -> Integer.parseInt(text("G1ChannelCounter")) > 50, 20, "cells sorted into A are counted");

		// On a running sort, the Sort button pauses; pressing it again resumes.
		press(button("mSortButtonFX"));
		assertEquals(WorkflowStatus.SORTING_PAUSED, NanoGUIModel.getWolfStatus());
		press(button("mSortButtonFX"));
		assertEquals(WorkflowStatus.SORTING, NanoGUIModel.getWolfStatus());
		press(button("mStopBtnFX"));
		assertEquals(WorkflowStatus.IDLE, NanoGUIModel.getWolfStatus());
		// Stopping a sort shows a dialog about removing the collection tubes.
		assertTrue(seen.stream().anyMatch(t -> t.contains("remove collection tubes")), seen.toString());
	}

	@Test
	@Order(5)
	void detectionPresetsAndLightSourcesReachTheSorter() throws Exception
	{
		standInSays.clear();
		press(button("mRainbowLoadBtn"));
		String threshold = text("mTriggerThresholdTextField");
		assertTrue(said("above " + threshold + ","), "threshold " + threshold + " sent: " + standInSays);

		standInSays.clear();
		press(button("mLaser1EnableButton"));
		assertTrue(said("laser 2 "), "the 488 nm laser switched: " + standInSays);
		standInSays.clear();
		press(button("pogoLedEnableButton"));
		assertTrue(said("gpio 3 on"), "the pogo LED switched on: " + standInSays);
	}

	@Test
	@Order(6)
	void aSortWithTheMatrixChosenAtItsStartGatesCompensatedValues() throws Exception
	{
		// a workspace matrix for this sorter's lasers: FL1 spills 20 % into FL2
		model.data.AbstractLaserComboTypeParameters combo = NanoGUI.mWolfConfig.getWolfLaserCombo();
		// n is the number of compensation parameters. The matrix is the identity except for 0.2 at
		// row 0, column 1.
		int n = combo.getCompensationParameterTypes().length;
		double[][] spillover = new double[n][n];
		for (int i = 0; i < n; i++) {
			spillover[i][i] = 1;
		}
		spillover[0][1] = 0.2;
		// Empty offsets map, passed as is to the matrix info.
		Map<model.CompensationParameterType, Integer> offsets = new java.util.HashMap<>();
		compensation.alg.CompensationMatrixInfo.addCompensationMatrix(
				new compensation.alg.CompensationMatrixInfo("spill", spillover, null, combo, offsets));
		// Clears the selection before the sort starts, as the earlier runs that make a new sample
		// also do.
		RunningProgram.onFx(() -> { gui.getFilePaneFX().getFilePane().setnullSelected(); return null; });

		standInSays.clear();
		sampleName = "compensated1";
		press(button("mSortButtonFX"));
		assertEquals(WorkflowStatus.SORTING, NanoGUIModel.getWolfStatus(), seen.toString());
		assertEquals("spill", NanoGUI.getCollectingFCS().getMatrixUsed().getMatrixName(), "the new sample's dialog offered the matrix");
		// the firmware gates FL2 - 0.2 FL1 (first laser's heights)
		List<String> heard = new java.util.ArrayList<>();
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
				&& heard.stream().noneMatch(l -> l.startsWith("compensation:")); ) {
			String line = standInSays.poll(500, TimeUnit.MILLISECONDS);
			if (line != null) {
				heard.add(line);
			}
		}
		// The exact line expected: FL2-H-L1 corrected by -0.200 times FL1-H-L1. The three decimals
		// and the sign follow from spillover[0][1] = 0.2.
		assertTrue(heard.contains("compensation: FL2-H-L1 -0.200 x FL1-H-L1;"), "the matrix reached the sorter: " + heard);
		press(button("mStopBtnFX"));
	}

	@Test
	@Order(7)
	void theSortTimeAndVolumeCriteriaStopTheRunEachOnItsOwnCount() throws Exception
	{
		// a second gate over the whole plot (of a sample with events) for C: the sorter sorts
		// into A (G1) until A has its 200, then into C
		NanoPlotterPanel plot = gui.getGalleryUsed().getPlots().get(0);
		NanoGraph graph = plot.getNanoGraph();
		// Selecting count1 puts its events on the plot, which enables the rectangle tool; the next
		// wait checks this.
		RunningProgram.onFx(() -> { gui.getFilePaneFX().getFilePane().setSelect(file("count1")); return null; });
		waitFor(() -> !plot.getButton("rgate").isDisabled(), 10, "the plot shows the sample");
		RunningProgram.onFx(() -> { plot.getButton("rgate").fire(); return null; });
		inputs.put("Name", "Whole");
		drag(graph, PlotTestFiles.pixel(graph, 1, 1), PlotTestFiles.pixel(graph, 9_000_000, 9_000_000));
		waitFor(() -> gui.getGates().stream().anyMatch(g -> g.getName().equals("Whole")), 5, "the gate is drawn");
		sortGate = "Whole";
		press(button("G2GatesBtn"));
		waitFor(() -> gui.getSortingControlsController().getModel().getG2Gates().size() == 1, 5, "G2 holds the gate");
		// Stops at 200 sorts into each of A and C.
		criterion("ASortCheckBox", "ASortField", "200");
		criterion("CSortCheckBox", "CSortField", "200");
		RunningProgram.onFx(() -> { gui.getFilePaneFX().getFilePane().setnullSelected(); return null; });
		sampleName = "criteria1";
		press(button("mSortButtonFX"));
		// Up to 60 s for both counts to reach 200.
		waitFor(() -> NanoGUIModel.getWolfStatus() == WorkflowStatus.IDLE, 60, "the sort stops at 200 A and 200 C sorts");
		model.data.IFCSFacade sample = file("criteria1");
		// Sorts that arrive after the criterion is met can push either count past 200, so only a
		// lower bound is checked.
		assertTrue(sample.getATriggerLatestCount() >= 200 && sample.getCTriggerLatestCount() >= 200,
				"A " + sample.getATriggerLatestCount() + ", C " + sample.getCTriggerLatestCount());

		// 12 s of this run's time (its 10 s stabilising wait included) added to the sample's
		long time = sample.getNanoFCS().getCollectionStats().getTimeElapsed();
		RunningProgram.onFx(() -> {
			((CheckBox) lookup("timeCheckBox")).setSelected(true);
			// Sets the time criterion to 12 s through the controller's field setter, with the
			// checkbox ticked first.
			gui.getCollectionCriteriaPanel_fx_controller().setTimeTextField(0, 12);
			return null;
		});
		press(button("mAnalyzeButtonFX"));
		waitFor(() -> NanoGUIModel.getWolfStatus() == WorkflowStatus.IDLE, 20, "the run stops after 12 s");
		long ran = sample.getNanoFCS().getCollectionStats().getTimeElapsed() - time;
		// For example, 5 s before and 18 s after gives ran = 13, inside 12..15.
		assertTrue(ran >= 12 && ran < 16, "ran " + ran + " s");

		// 6 uL of sample drawn at the sample pump's rate in this run
		double volume = sample.getVolume();
		criterion("volumeCheckBox", "volumeTextField", "6");
		press(button("mAnalyzeButtonFX"));
		waitFor(() -> NanoGUIModel.getWolfStatus() == WorkflowStatus.IDLE, 30, "the run stops at 6 uL");
		double drawn = sample.getVolume() - volume;
		// Accepts 6 up to, but not including, 6.5 µL.
		assertTrue(drawn >= 6 && drawn < 6.5, "drew " + drawn + " uL");
	}

	@Test
	@Order(8)
	void aPauseOfOverThirtyMinutesRestartsTheWorkflowAndSaysSo() throws Exception
	{
		press(button("mAnalyzeButtonFX"));
		waitFor(() -> NanoGUIModel.getWolfStatus() == WorkflowStatus.ANALYZING, 5, "analyzing");
		press(button("mAnalyzeButtonFX"));
		assertEquals(WorkflowStatus.ANALYZING_PAUSED, NanoGUIModel.getWolfStatus());
		// Uses reflection to move the private pause start 31 minutes into the past, so the
		// timeline's next check finds a pause of over 30 minutes without the test waiting for it.
		Field start = LaserPausedTimeline.class.getDeclaredField("mLaserPauseStart");
		start.setAccessible(true);
		start.setLong(gui.mLaserPausedTimeline, System.currentTimeMillis() - 31 * 60 * 1000);
		// Up to 10 s for the timeline to notice and show its message.
		waitFor(() -> seen.stream().anyMatch(t -> t.contains("30 minutes of time passed while paused")), 10, "the timeout is shown");
	}

	/**
	 * Ticks a criterion checkbox and fills in its field, on the JavaFX thread.
	 */
	static void criterion(String checkBox, String field, String value) throws Exception
	{
		RunningProgram.onFx(() -> {
			((CheckBox) lookup(checkBox)).setSelected(true);
			((TextField) lookup(field)).setText(value);
			return null;
		});
	}

	/**
	 * Returns the first loaded FCS file with that name; if there is none, orElseThrow throws
	 * NoSuchElementException.
	 */
	static model.data.IFCSFacade file(String name)
	{
		return java.util.stream.StreamSupport.stream(NanoGUI.getFCSFiles().spliterator(), false)
				.filter(f -> f.getFileName().equals(name)).findFirst().orElseThrow();
	}

	static int events(String name)
	{
		return file(name).getTotalNumberOfEventsFromFCS();
	}

	/**
	 * Reads a label's or a text field's text on the JavaFX thread. Any failure is rethrown
	 * unchecked, so callers inside a BooleanSupplier need not declare it.
	 */
	static String text(String fxId)
	{
		try {
			return RunningProgram.onFx(() -> {
				Node n = lookup(fxId);
				return n instanceof Labeled l ? l.getText() : ((TextField) n).getText();
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Takes lines from the queue in polls of 500 ms for up to 5 s. Lines before a match are
	 * discarded, so a later call sees only lines after it.
	 */
	static boolean said(String text) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
			String line = standInSays.poll(500, TimeUnit.MILLISECONDS);
			if (line != null && line.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches the main stage's scene by fx:id; Scene.lookup returns null when nothing matches.
	 */
	static Node lookup(String fxId)
	{
		return RunningProgram.stage().getScene().lookup("#" + fxId);
	}

	/** A main-window button by fx:id or text. */
	static ButtonBase button(String idOrText) throws Exception
	{
		// A node with that fx:id wins if it is a button. Otherwise the first node with the button
		// style class and matching text is used, and orElseThrow fails if there is none.
		return RunningProgram.onFx(() -> {
			Node byId = lookup(idOrText);
			if (byId instanceof ButtonBase b) {
				return b;
			}
			return (ButtonBase) RunningProgram.stage().getScene().getRoot().lookupAll(".button").stream()
					.filter(n -> n instanceof ButtonBase b && idOrText.equals(b.getText())).findFirst().orElseThrow();
		});
	}

	static void drag(NanoGraph graph, Point2D from, Point2D to) throws Exception
	{
		// Fires a press at from, then a drag and a release at to. primaryButtonDown is true for
		// every step except the release.
		for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED)) {
			Point2D at = type == MouseEvent.MOUSE_PRESSED ? from : to;
			RunningProgram.onFx(() -> {
				// Each point is converted from the graph panel's own coordinates to the scene's,
				// and also used as the screen position.
				Point2D scene = graph.graphPanel.localToScene(at.getX(), at.getY());
				Event.fireEvent(graph.graphPanel, new MouseEvent(type, scene.getX(), scene.getY(), scene.getX(), scene.getY(),
						MouseButton.PRIMARY, 1, false, false, false, false, type != MouseEvent.MOUSE_RELEASED, false, false, false,
						false, true, null));
				return null;
			});
		}
	}

	static boolean listening(int port)
	{
		// The socket opens only if something is listening; try-with-resources closes it at once.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException notYet) {
			return false;
		}
	}

	static void waitFor(BooleanSupplier condition, int seconds, String what) throws InterruptedException
	{
		// Polls every 100 ms, up to seconds × 10 times, then asserts once more. A failure message
		// lists the dialogs seen.
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), what + "; dialogs: " + seen);
	}

	/** Presses a main-window button by its fx:id, as a click does, and waits for its handler. */
	static void press(ButtonBase button) throws Exception
	{
		// The button's text names it in the timeout message.
		String fxId = button.getText();
		try {
			RunningProgram.onFx(() -> {
				if (button.isDisabled()) {
					// Analyze and Sort open once priming and the alignment window report done,
					// which these tests do not run: their handler is called as the click calls it
					button.getOnAction().handle(new javafx.event.ActionEvent(button, button));
				} else {
					button.fire();
				}
				return null;
			});
		} catch (java.util.concurrent.TimeoutException e) {
			// onFx giving up with a TimeoutException is turned into a failure that lists the
			// dialogs seen and the open windows.
			throw new AssertionError(fxId + " still busy; dialogs: " + seen + " windows: " + Window.getWindows());
		}
	}

	/**
	 * Answers the dialogs the jobs open: a dialog whose text contains a key of {@link #answers}
	 * gets that button, any other its OK (or first) button; the new-sample dialog gets
	 * {@link #sampleName} and {@link #sampleButton} ("Same-Sample" skips the 20-60 s new-sample
	 * stabilising wait; the 10 s one stays).
	 */
	static void answerDialogs()
	{
		// Posts a dialog scan every 250 ms until interrupted. As a daemon thread it ends with the
		// JVM.
		Thread t = new Thread(() -> {
			while (true) {
				Platform.runLater(AcquisitionTest::answerOpenDialogs);
				try {
					Thread.sleep(250);
				} catch (InterruptedException stop) {
					return;
				}
			}
		}, "dialog answerer");
		t.setDaemon(true);
		t.start();
	}

	static void answerOpenDialogs()
	{
		// Works on a copy of the window list, since firing buttons can close windows during the
		// loop.
		for (Window window : Window.getWindows().toArray(new Window[0])) {
			// Skips the main stage, hidden windows and windows without a scene.
			if (!window.isShowing() || window == RunningProgram.stage() || window.getScene() == null) {
				continue;
			}
			Node root = window.getScene().getRoot();
			if (root instanceof DialogPane pane) {
				// Joins header, content and title; a null part becomes the text "null", which only
				// takes part in the contains checks.
				String text = pane.getHeaderText() + " " + pane.getContentText() + " " + ((Stage) window).getTitle();
				seen.add(text);
				// Iteration order of the concurrent map is unspecified, so if several keys match,
				// which value is typed is not fixed.
				inputs.entrySet().stream().filter(e -> text.contains(e.getKey())).findFirst()
						.ifPresent(e -> ((TextField) pane.lookup(".text-field")).setText(e.getValue()));
				String wanted = answers.entrySet().stream().filter(e -> text.contains(e.getKey())).map(Map.Entry::getValue)
						.findFirst().orElse("OK");
				// the stabilising waits (a Cancel only) are left to finish; other dialogs get OK or their first button
				ButtonType pick = pane.getButtonTypes().stream().filter(b -> b.getText().equals(wanted)).findFirst()
						.orElse(text.contains("Stabilizing") || pane.getButtonTypes().isEmpty() ? null : pane.getButtonTypes().get(0));
				// lookupButton may return null or a node that is not a Button; the instanceof
				// check covers both.
				if (pick != null && pane.lookupButton(pick) instanceof Button b) {
					b.fire();
				}
			} else if (window instanceof Stage stage && "Name for New Sample".equals(stage.getTitle())) {
				seen.add(stage.getTitle());
				((TextField) root.lookup(".text-field")).setText(sampleName);
				root.lookupAll(".button").stream().filter(n -> n instanceof Button b && sampleButton.equals(b.getText()))
						.forEach(n -> ((Button) n).fire());
			} else if (window instanceof Stage stage && String.valueOf(stage.getTitle()).startsWith("Select Gates for")) {
				seen.add(stage.getTitle());
				// In every table, only the row for sortGate ends up ticked.
				for (Node n : root.lookupAll(".table-view")) {
					((TableView<?>) n).getItems().stream().map(SortGateSelectModel.class::cast)
							.forEach(m -> m.setChecked(m.getGateName().equals(sortGate)));
				}
				root.lookupAll(".button").stream().filter(n -> n instanceof Button b && "Apply".equals(b.getText()))
						.forEach(n -> ((Button) n).fire());
			} else if (window instanceof Stage stage && stage.getModality() != javafx.stage.Modality.NONE) {
				seen.add("stage " + stage.getTitle() + " " + root.lookupAll(".button"));
			}
		}
	}
}
