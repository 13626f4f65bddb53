package gui;

import static gui.AcquisitionTest.press;
import static gui.AcquisitionTest.seen;
import static gui.AcquisitionTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import controller.chipAlignment.ChipAlignmentController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;

import model.chipAlignment.ChipAlignmentModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * Chip alignment on a Gen1 sorter (stubs/SorterStandIn.java --flavor Original): after New
 * Cartridge with a COC cartridge's ID typed in, Align opens the Gen1 aligner, whose manual
 * alignment focuses on the XY marker the user brought into view and moves to the centre channel;
 * its automatic alignment finds the XY marker from the channel walls and the sorting junction.
 */
@TestMethodOrder(OrderAnnotation.class)
class ChipAlignmentGen1Test
{
	/** Where the stand-in's chip lies (XY marker x, y and focus z, mm), inside the Gen1 stage's 6 x 5 x 4 mm. */
	private static final double[] CHIP = {3.2, 2.6, 2.1};
	/** The Gen1 alignment settings, which the alignment writes (the COC auto alignment its own, from which the next start moves to the centre channel). */
	private static final Path SETTINGS = Path.of("files/chip-alignment.ini"), COC_SETTINGS = Path.of("files/chip-alignment-CoC.ini");
	private static byte[] settingsBefore, cocSettingsBefore;

	@BeforeAll
	static void connect() throws Exception
	{
		settingsBefore = Files.readAllBytes(SETTINGS);
		cocSettingsBefore = Files.exists(COC_SETTINGS) ? Files.readAllBytes(COC_SETTINGS) : null;
		AcquisitionTest.inputs.put("Scan cartridge QR code", "123 456 782");
		AcquisitionTest.startWith("--flavor", "Original", "--chip", CHIP[0] + "," + CHIP[1] + "," + CHIP[2],
				"--servo-speed", "100", "--backlash", "0.008", "--camera-fps", "15");
		waitFor(() -> ChipAlignmentGUI.getController() != null && ChipAlignmentGUI.getController().getServoCom() != null, 60, "the alignment window");
	}

	@AfterAll
	static void stop() throws Exception
	{
		AcquisitionTest.stop();
		Files.write(SETTINGS, settingsBefore);
		if (cocSettingsBefore == null) {
			Files.deleteIfExists(COC_SETTINGS);
		} else {
			Files.write(COC_SETTINGS, cocSettingsBefore);
		}
	}

	@Test
	@Order(1)
	void manualAlignmentFocusesOnTheXyMarkerAndMovesToTheCentreChannel() throws Exception
	{
		ChipAlignmentController controller = ChipAlignmentGUI.getController();
		ChipAlignmentModel model = controller.getModel();
		waitFor(() -> model.getXHomeCnt() > 0 && !model.isAnyMoving(), 30, "homed");
		press(AcquisitionTest.gui.mAlignChipBtnFX);
		assertTrue(RunningProgram.onFx(() -> controller.getStage().isShowing()), "the Chip Alignment window");

		// the user brings the XY marker into view, out of focus, the last bit with a jog arrow
		controller.getServoCom().moveAllAbsolute((float) CHIP[0] - 0.07f, (float) CHIP[1] + 0.01f, (float) CHIP[2] + 0.01f);
		float x = model.getXPos();
		controller.changeServoStepSize(100);
		controller.moveServoPositiveAxisX();
		waitFor(() -> Math.abs(model.getXPos() - x - 0.1f) < 0.002f && !model.isXMoving(), 10, "the jog");
		RunningProgram.onFx(() -> {
			controller.getStage().getScene().getRoot().lookupAll(".button").stream()
					.filter(b -> "Manual Alignment".equals(((Button) b).getText())).findFirst().map(Button.class::cast).orElseThrow().fire();
			return null;
		});
		waitFor(() -> seen.stream().anyMatch(t -> t.contains("Alignment Complete")), 180, "the alignment ends");

		// Gen1 centres the marker's left edge, 0.055 mm left of its middle
		float[] marker = model.getLeftXY();
		assertEquals(CHIP[0] - 0.055, marker[0], 0.003, "marker edge x");
		assertEquals(CHIP[1], marker[1], 0.003, "marker y");
		// the focus scan's 1 um steps, then 6 um up
		assertEquals(CHIP[2] + 0.006, marker[2], 0.003, "focus");
		// the stand-in's centre channel: 0.306 mm right of the marker's middle, 0.05 mm either side
		assertEquals(CHIP[0] + 0.306, model.getCenterChannel()[0], 0.005, "centre channel x");
		List<Boolean> alignments = AcquisitionTest.gui.getModel().getCartridgeTrackingInformationModel().getAllAlignments();
		assertTrue(alignments.get(alignments.size() - 1), "a successful alignment");
	}

	/** Runs second: from where it ends, the manual test's start is a move down, and its jog would take up the play. */
	@Test
	@Order(2)
	void autoAlignmentFindsTheMarkerFromTheChannelWallsAndTheSortingJunction() throws Exception
	{
		ChipAlignmentController controller = ChipAlignmentGUI.getController();
		ChipAlignmentModel model = controller.getModel();
		waitFor(() -> model.getXHomeCnt() > 0 && !model.isAnyMoving(), 30, "homed");
		press(AcquisitionTest.gui.mAlignChipBtnFX);
		List<Boolean> alignments = AcquisitionTest.gui.getModel().getCartridgeTrackingInformationModel().getAllAlignments();
		int before = alignments.size();

		// the stage near the centre channel, a little out of focus; the COC search backs off 0.8 mm
		// in y, centres on the channel's walls, follows the left one to the junction, then looks
		// 0.525 mm back for the XY marker
		controller.getServoCom().moveAllAbsolute((float) CHIP[0] + 0.32f, (float) CHIP[1] + 0.42f, (float) CHIP[2] + 0.015f);
		seen.clear();
		RunningProgram.onFx(() -> {
			controller.getStage().getScene().getRoot().lookupAll(".button").stream()
					.filter(b -> "Align".equals(((Button) b).getText())).findFirst().map(Button.class::cast).orElseThrow().fire();
			return null;
		});
		waitFor(() -> seen.stream().anyMatch(t -> t.contains("Alignment Complete") || t.contains("Alignment Failed")), 300, "the alignment ends");

		float[] marker = model.getLeftXY();
		assertEquals(CHIP[0] - 0.055, marker[0], 0.003, "marker edge x");
		assertEquals(CHIP[1], marker[1], 0.003, "marker y");
		assertEquals(CHIP[2] + 0.006, marker[2], 0.003, "focus");
		assertEquals(CHIP[0] + 0.306, model.getCenterChannel()[0], 0.005, "centre channel x");
		assertEquals(before + 1, alignments.size(), "one more alignment");
		assertTrue(alignments.get(before), "a successful alignment");
	}
}
