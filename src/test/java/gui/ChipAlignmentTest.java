package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import controller.chipAlignment.ChipAlignmentController;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import data.structure.CVOptimizationSettings;
import data.structure.NanoGUIModel;

import enums.WorkflowStatus;

import gui_controller.ApplicationMenuBarController;

import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import model.chipAlignment.ChipAlignmentModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import rfid.UdiLabel;

import view.chipAlignment.ChipAlignmentGUI;
import view.chipAlignment.ChipMapView;

/**
 * Chip alignment in the running program against stubs/SorterStandIn.java (servos and a
 * camera whose chip image is drawn from the servo positions) and stubs/WebServiceStandIn.java.
 */
@TestMethodOrder(OrderAnnotation.class)
class ChipAlignmentTest
{
	/** Where the stand-in's chip lies: its XY marker (x, y) and focus z, mm. */
	private static final double[] CHIP = {12.9, 12.1, 4.6};
	private static final double MM_PER_PX_X = 0.00071875;
	private static final String CARTRIDGE = "01000000000001924123456";

	private static Process sorter;
	private static Process web;
	private static int webPort;
	private static ChipAlignmentController controller;
	/** The alignment settings the program writes for EPI alignment, unless a run left them. */
	private static final java.io.File EPI_SETTINGS = new java.io.File("files/chip-alignment-EPI-Gen2.ini");
	private static boolean epiSettingsBefore = EPI_SETTINGS.exists();

	@BeforeAll
	static void start() throws Exception
	{
		int tcpPort, cs1Port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				ServerSocket w = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				DatagramSocket d = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			tcpPort = s.getLocalPort();
			webPort = w.getLocalPort();
			cs1Port = d.getLocalPort();
		}
		String java = ProcessHandle.current().info().command().orElse("java");
		web = new ProcessBuilder(java, "stubs/WebServiceStandIn.java", "--port", "" + webPort)
				.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		// servos with the play (backlash) the program corrects for
		sorter = new ProcessBuilder(java, "stubs/SorterStandIn.java", "--tcp-port", "" + tcpPort, "--cs1-port", "" + cs1Port,
				"--chip", CHIP[0] + "," + CHIP[1] + "," + CHIP[2], "--servo-speed", "100", "--backlash", "0.008", "--camera-fps", "15", "--rate", "2000", "--cartridge", CARTRIDGE,
				"--population", "1:60000,120000,30000,20000,15000,10000,8000") // calibration beads: one population
				.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		waitFor(() -> listening(tcpPort) && listening(webPort), 60000);
		System.setProperty("wolf.web.url", "http://127.0.0.1:" + webPort);

		// the program opens the alignment window on connect and homes the servos once told the
		// cartridge is out; alignment ends with a notice
		RunningProgram.pressEachTime(RunningProgram.saying("Motors will home"), "OK");
		RunningProgram.pressEachTime(RunningProgram.saying("Alignment Complete"), "OK");
		NanoGUI gui = RunningProgram.start();
		// homing ends with the second home of each axis and a move to x = 1
		waitFor(() -> ChipAlignmentGUI.getController() != null && ChipAlignmentGUI.getController().getServoCom() != null, 90000);
		ChipAlignmentModel model = ChipAlignmentGUI.getController().getModel();
		waitFor(() -> model.getXHomeCnt() >= 2 && model.getYHomeCnt() >= 2 && model.getZHomeCnt() >= 2, 60000);
		waitFor(() -> !model.isAnyMoving() && Math.abs(model.getXPos() - 1) < 0.01, 10000);
		RunningProgram.onFx(() -> {
			gui.mAlignChipBtnFX.fire();
			return null;
		});
		controller = ChipAlignmentGUI.getController();
		assertTrue(RunningProgram.onFx(() -> controller.getStage().isShowing()), "the Chip Alignment window");
	}

	@AfterAll
	static void stop() throws Exception
	{
		sorter.destroy();
		web.destroy();
		sorter.waitFor();
		web.waitFor();
		if (!epiSettingsBefore) {
			EPI_SETTINGS.delete();
		}
	}

	@Test
	@Order(1)
	void aJogMovesTheServoAndTheImageFollows() throws Exception
	{
		controller.getServoCom().moveAllAbsolute((float) CHIP[0] + 0.05f, (float) CHIP[1], (float) CHIP[2]);
		double before = markerColumn(frame());
		float x = controller.getModel().getXPos();

		controller.changeServoStepSize(100);
		controller.moveServoPositiveAxisX();
		waitFor(() -> Math.abs(controller.getModel().getXPos() - x - 0.1f) < 0.002f && !controller.getModel().isXMoving(), 10000);

		assertEquals(before - 0.1 / MM_PER_PX_X, markerColumn(frame()), 4, "the marker moved left in the image");
	}

	@Test
	@Order(2)
	void autoAlignmentCentresTheMarkerAndFocuses() throws Exception
	{
		// the user brought the XY marker into view, out of focus
		controller.getServoCom().moveAllAbsolute((float) CHIP[0] + 0.06f, (float) CHIP[1] - 0.04f, (float) CHIP[2] + 0.08f);

		controller.autoAlignmentViewAlign();
		// the run ends by posting its statistics to the web service
		waitFor(() -> received().contains("/error/autoAlignmentStatistics/"), 120000);
		waitFor(() -> !controller.getModel().isAligning(), 10000);

		float[] marker = controller.getModel().getLeftXY();
		assertEquals(CHIP[0], marker[0], 0.003, "marker x");
		assertEquals(CHIP[1], marker[1], 0.003, "marker y");
		// within the focus scan's 1 um steps and the Z backlash handling of the final moves
		assertEquals(CHIP[2], marker[2], 0.006, "focus");
		float[] centre = controller.getModel().getCenterChannel();
		assertEquals(CHIP[0] + 0.306, centre[0], 0.005, "centre channel x");
		// the main window's workflow goes on: the alignment counts for the cartridge, offsets
		// (Gen2: marked done) enable Calibrate
		NanoGUI gui = NanoGUI.returnGUI();
		java.util.List<Boolean> alignments = gui.getModel().getCartridgeTrackingInformationModel().getAllAlignments();
		assertTrue(alignments.get(alignments.size() - 1), "a successful alignment");
		RunningProgram.onFx(() -> {
			gui.mCalculateOffsetBtnFX.fire();
			return null;
		});
		assertFalse(gui.mCalibrateSortDelayBtnFX.isDisabled(), "Calibrate enabled");
		assertTrue(received().contains("\"finished_alignment\":true"), received());
	}

	@Test
	@Order(3)
	void theBubbleScanToursTheChipAndReturnsToTheCentreChannel() throws Exception
	{
		float[] junction = controller.getModel().getSortingJunction();
		float[] reach = {Float.MAX_VALUE, -Float.MAX_VALUE};

		waitFor(() -> !controller.getModel().isAnyMoving() && !controller.getModel().areServosBusy(), 10000);
		controller.autoAlignmentViewStartBubbleScan();
		assertFalse(controller.getModel().isBubbleScanStopped());
		waitFor(() -> {
			reach[0] = Math.min(reach[0], controller.getModel().getXPos());
			reach[1] = Math.max(reach[1], controller.getModel().getXPos());
			return controller.getModel().isBubbleScanStopped();
		}, 90000);

		assertTrue(reach[1] > junction[0] + 1.5 && reach[0] < junction[0] - 1.0, "toured x " + reach[0] + ".." + reach[1]);
		float[] centre = controller.getModel().getCalibratedCenterChannel();
		waitFor(() -> Math.abs(controller.getModel().getXPos() - centre[0]) < 0.002f
				&& Math.abs(controller.getModel().getYPos() - centre[1]) < 0.002f, 10000);
	}

	@Test
	@Order(4)
	void theCvOptimizationSweepsXAndPicksTheSharpestPosition() throws Exception
	{
		// the cartridge read at New Cartridge (RFID of the stand-in's cartridge)
		UdiLabel cartridge = new UdiLabel(CARTRIDGE);
		assumeTrue(cartridge.getConfigurationDto() != null && cartridge.getConfigurationDto().getSamplePump() != null,
				"the cartridge configurations carry no pump parameters yet");
		Field reading = NanoGUI.class.getDeclaredField("latestCartridgeReaderData");
		reading.setAccessible(true);
		reading.set(NanoGUI.returnGUI(), cartridge);
		// Settings dialog values: three positions 10 um apart around the aligned centre channel
		CVOptimizationSettings settings = NanoGUI.returnGUI().getModel().getCVOptimizationSettings();
		settings.setXStartingPosition(-10);
		settings.setXEndingPosition(10);
		settings.setXStepSize(10);
		settings.setXIterations(3);
		// 3 s of events at each: the events the program still holds from the previous position
		// (it passes them on once a second) stay a small share
		settings.setXMaxAmountEvents(6000);
		float centre = controller.getServoCom().getXPos();
		controller.getModel().setOptimizedPositionX(Float.NaN); // no result yet
		java.util.Set<Integer> measuredAt = new java.util.TreeSet<>();
		RunningProgram.pressEachTime(RunningProgram.saying("Calibration Beads"), "OK");

		Button start = RunningProgram.onFx(() -> {
			ApplicationMenuBarController.getInstance().onOptimizeCVnMenuItemClick(null);
			Window window = Window.getWindows().stream().filter(w -> w instanceof Stage && "Optimize CV".equals(((Stage) w).getTitle()))
					.findFirst().orElseThrow();
			return (Button) window.getScene().getRoot().lookupAll(".button").stream()
					.filter(b -> "Start CV Optimization".equals(((Button) b).getText())).findFirst().orElseThrow();
		});
		Thread.sleep(500);
		RunningProgram.onFx(() -> {
			start.fire();
			return null;
		});
		// where the program puts X (its own backlash-corrected position) while it collects events
		waitFor(() -> {
			if (NanoGUIModel.getWolfStatus() == WorkflowStatus.ANALYZING) {
				measuredAt.add(Math.round((controller.getServoCom().getXPos() - centre) * 1000));
			}
			return !start.isDisabled();
		}, 120000);

		assertEquals(java.util.List.of(-10, 0, 10), new java.util.ArrayList<>(measuredAt), "X offsets measured, um");
		// the sweep ends on one of its positions (the lowest-CV rule itself: OptimizationSettingsDlgFXTest)
		assertTrue(measuredAt.contains((int) Math.round(controller.getModel().getOptimizedPositionX())),
				"optimised X " + controller.getModel().getOptimizedPositionX());
		// a CV for each channel (FL1, FL2, FL3, FSC, BSC) at each position
		Field result = NanoGUI.class.getDeclaredField("mOptimizationResult");
		result.setAccessible(true);
		java.util.List<java.util.List<Double>> cvs = (java.util.List<java.util.List<Double>>) result.get(NanoGUI.returnGUI());
		assertTrue(cvs.stream().allMatch(c -> c.size() == 5 && c.stream().allMatch(cv -> cv > 0)), "CVs " + cvs);
		// the stand-in's channel middle (least spread), within one step
		assertEquals(CHIP[0] + 0.306, centre + controller.getModel().getOptimizedPositionX() / 1000, 0.010, "optimised X");
		// the result graph's y axis spans every CV it shows
		Window graph = RunningProgram.window(RunningProgram.titled("CV Optimization Result Graph"), 10000);
		LineChart<Number, Number> chart = RunningProgram.onFx(() -> RunningProgram.find(graph.getScene().getRoot(), LineChart.class, c -> true));
		NumberAxis y = (NumberAxis) chart.getYAxis();
		RunningProgram.assertTrueWithin(() -> !chart.getData().isEmpty() && chart.getData().stream().flatMap(s -> s.getData().stream())
				.allMatch(p -> y.getLowerBound() <= p.getYValue().doubleValue() && p.getYValue().doubleValue() <= y.getUpperBound()),
				"the result graph's y axis holds its CVs");
	}

	@Test
	@Order(5)
	void aPressDraggedOffTheChipMapBeforeReleaseMovesNothing() throws Exception
	{
		ChipMapView map = NanoGUI.getChipAlignmentGUI().getAutoTabView().chipMapView;
		waitFor(() -> !controller.getModel().isAnyMoving() && !controller.getModel().areServosBusy(), 10000);
		float x = controller.getModel().getXPos();
		// press on the left chamber, drag to the top right corner, release there
		RunningProgram.onFx(() -> {
			mouse(map, MouseEvent.MOUSE_MOVED, 75, 170);
			mouse(map, MouseEvent.MOUSE_PRESSED, 75, 170);
			mouse(map, MouseEvent.MOUSE_DRAGGED, 240, 20);
			mouse(map, MouseEvent.MOUSE_RELEASED, 240, 20);
			return null;
		});
		Thread.sleep(2000);
		assertEquals(x, controller.getModel().getXPos(), 0.002, "x stays");
	}

	/** Runs last: the servos answer no more. */
	@Test
	@Order(6)
	void anAbsoluteMoveEndsWhenTheServosStopAnswering() throws Exception
	{
		sorter.getOutputStream().write("--no-answer servo\n".getBytes());
		sorter.getOutputStream().flush();
		Thread.sleep(500);
		// the last report showed X still moving
		controller.getModel().setIsXMoving(true);
		float x = controller.getModel().getXPos(), y = controller.getModel().getYPos(), z = controller.getModel().getZPos();
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> controller.getServoCom().moveAllAbsolute(x + 0.1f, y, z, 0.0005f));
	}

	private static void mouse(ChipMapView map, EventType<MouseEvent> type, double x, double y)
	{
		Point2D at = map.localToScene(x, y);
		map.fireEvent(new MouseEvent(type, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
				type != MouseEvent.MOUSE_MOVED && type != MouseEvent.MOUSE_RELEASED, false, false, false, false, false, null));
	}

	private static BufferedImage frame() throws InterruptedException
	{
		return controller.getCamThread().getCameraImage(false);
	}

	/** Middle of the widest dark run across the frame's middle row: the marker, under the pogo LED. */
	private static double markerColumn(BufferedImage image)
	{
		int y = image.getHeight() / 2, start = -1, best = 0;
		double column = -1, dark = 0.5 * (image.getRGB(0, 0) & 0xff);
		for (int x = 0; x <= image.getWidth(); x++) {
			boolean isDark = x < image.getWidth() && (image.getRGB(x, y) & 0xff) < dark;
			if (isDark && start < 0) {
				start = x;
			} else if (!isDark && start >= 0) {
				if (x - start > best) {
					best = x - start;
					column = (start + x - 1) / 2.0;
				}
				start = -1;
			}
		}
		assertTrue(best > 40, "the marker is in view");
		return column;
	}

	private static String received()
	{
		try {
			return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + webPort + "/_received")).build(),
					HttpResponse.BodyHandlers.ofString()).body();
		} catch (IOException | InterruptedException e) {
			return "";
		}
	}

	private static boolean listening(int port)
	{
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException notYet) {
			return false;
		}
	}

	private static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}
}
