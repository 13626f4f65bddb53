package offlinejobs;

import static gui.RunningProgram.button;
import static gui.RunningProgram.choose;
import static gui.RunningProgram.load;
import static gui.RunningProgram.menuItem;
import static gui.RunningProgram.onFx;
import static gui.RunningProgram.press;
import static gui.RunningProgram.saying;
import static gui.RunningProgram.titled;
import static gui.RunningProgram.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import dialogs.Dialogs;
import graphing.ModifiedPoint;
import gui.NanoGUI;
import gui.RunningProgram;
import gui_controller.ApplicationMenuBarController;
import gui_controller.StatsScrollPanelController;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import model.data.IFCSFacade;

/**
 * Stats CSV export, export measurements, the single-cell data sheet, the plate analyzer on that
 * sheet and the plate time calculator, each from its menu item or button.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExportAndSingleCellJobsTest
{
	@TempDir
	static Path dir;
	static NanoGUI gui;

	/** "beads" and a plate sorted in single-cell mode: 200 sorted events (two per well), 96 wells. */
	@BeforeAll
	static void loadFiles() throws Exception
	{
		gui = RunningProgram.start();
		StatsReportsJobsTest.gui = gui;
		File beads = onFx(() -> TestFcs.write(dir.toFile(), "beads", 300, 3000, 500, 800, 50000, 40000));
		File plate = plateFile("plate", 200, "96", "1_1_8_12");
		load(plate, beads);
	}

	@Test
	@Order(1)
	void statsExportWritesTheTableAsCsv() throws Exception
	{
		select("beads");
		onFx(() -> {
			StatsReportsJobsTest.button("plotStatsButton").fire();
			return null;
		});
		StatsReportsJobsTest.statsRows();
		File csv = dir.resolve("stats.csv").toFile();
		onFx(() -> {
			try (MockedStatic<Dialogs> dialogs = Mockito.mockStatic(Dialogs.class))
			{
				dialogs.when(() -> Dialogs.getSaveFileFX(anyString(), anyString())).thenReturn(csv);
				((Button) StatsScrollPanelController.getInstance().getRoot().lookup("#mExport")).fire();
			}
			return null;
		});
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(2, lines.size(), lines.toString());
		String[] row = lines.get(1).split(", ");
		assertEquals(lines.get(0).split(", ").length, row.length, lines.toString());
		assertEquals("300", row[2]);
		assertEquals("100.00%", row[3]);
	}

	@Test
	@Order(2)
	void powerUserSettingsExportsEveryEventOfTheSelectedFile() throws Exception
	{
		select("beads");
		choose("Power User Settings");
		Window settings = CompensationWizardJobsTest.windowWith("Export Measurements");
		File csv = dir.resolve("measurements.CSV").toFile();
		onFx(() -> {
			try (MockedStatic<Dialogs> dialogs = Mockito.mockStatic(Dialogs.class))
			{
				dialogs.when(() -> Dialogs.getSaveFileFX(anyString(), anyString())).thenReturn(csv);
				button(settings.getScene().getRoot(), "Export Measurements").fire();
			}
			settings.hide();
			return null;
		});
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(301, lines.size());
		IFCSFacade beads = CompensationJobsTest.file("beads");
		int[] first = onFx(() -> beads.getNanoFCS().getData().get(0).ps);
		assertEquals(java.util.Arrays.toString(first), "[" + lines.get(1) + "]");
	}

	@Test
	@Order(3)
	void theDataSheetOfASingleCellPlateLoadsIntoThePlateAnalyzer() throws Exception
	{
		select("plate");
		File sheet = dir.resolve("plate.csv").toFile();
		List<String> lines = saveDataSheet(sheet);
		assertEquals("PlateSize, 96", lines.get(2));
		assertTrue(lines.stream().filter(l -> l.matches("[A-H]\\d+,.*")).count() == 96, lines.toString());

		choose("Plate Analyzer");
		Window analyzer = window(titled("Single Cell Plate Analyzer"), 20_000);
		onFx(() -> {
			try (MockedStatic<Dialogs> dialogs = Mockito.mockStatic(Dialogs.class))
			{
				dialogs.when(() -> Dialogs.getOpenFileFX(anyString(), anyString())).thenReturn(sheet);
				button(analyzer.getScene().getRoot(), "Load File").fire();
			}
			return null;
		});
		// the sheet comes back as a file of its own, named after it, with one entry per well
		IFCSFacade fromSheet = onFx(() -> java.util.stream.StreamSupport.stream(NanoGUI.getFCSFiles().spliterator(), false)
				.filter(IFCSFacade::wasGeneratedFromSingleCellCSV).findFirst().orElseThrow());
		assertEquals("plate", fromSheet.getFileName());
		assertEquals(96, (int) onFx(() -> fromSheet.getTuples().size()));
	}

	@Test
	@Order(4)
	void plateTimeCalculatorShowsTheMinutesForTheEnteredPlate() throws Exception
	{
		choose("Plate Time Calculator");
		Window calculator = window(titled("Plate Time Calculator"), 20_000);
		double delay = onFx(() -> gui.getSingleCellSettings().getDispensingDelay());
		onFx(() -> {
			List<Node> fields = List.copyOf(calculator.getScene().getRoot().lookupAll(".text-field"));
			String[] values = { "1000", "10", "1", "96" };
			for (int i = 0; i < values.length; i++)
			{
				((TextField) fields.get(i)).setText(values[i]);
			}
			return null;
		});
		press(titled("Plate Time Calculator"), "Apply", 20_000);
		// 100 target cells/uL at 0.4 uL/s: 0.05 s for each of the (8 + 96) / 2 pairs of wells, plus a delay each
		double minutes = (int) ((52 * (0.05 + delay)) / 60 * 100) / 100.0;
		press(saying("Plate Time In Minutes: " + minutes), "OK", 20_000);
	}

	/** A 384-well plate sorted into two rows of six wells: every well gets its line. */
	@Test
	@Order(5)
	void theDataSheetOfA384PlateTakesRowsOfSixWells() throws Exception
	{
		File plate = plateFile("plate384", 40, "384", "1_1_2_6");
		load(plate);
		select("plate384");
		File sheet = dir.resolve("plate384.csv").toFile();
		List<String> lines = saveDataSheet(sheet);
		assertEquals(12, lines.stream().filter(l -> l.matches("[AB][1-6],.*")).count(), lines.toString());
	}

	/** A 96-well sheet whose wells take the A and C channels in turn reads as a 96-well plate. */
	@Test
	@Order(6)
	void thePlateAnalyzerTakesASheetOfAlternatingChannelsFor96Wells() throws Exception
	{
		List<String> lines = Files.readAllLines(dir.resolve("plate.csv"));
		for (int i = 0, well = 0; i < lines.size(); i++)
		{
			if (lines.get(i).matches("[A-H]\\d+,.*") && well++ % 2 == 1)
			{
				lines.set(i, lines.get(i).substring(0, lines.get(i).lastIndexOf(',') + 1) + "C");
			}
		}
		File sheet = dir.resolve("pairs.csv").toFile();
		Files.write(sheet.toPath(), lines);
		choose("Plate Analyzer");
		Window analyzer = window(titled("Single Cell Plate Analyzer"), 20_000);
		assertTrue(onFx(() -> {
			try (MockedStatic<Dialogs> dialogs = Mockito.mockStatic(Dialogs.class))
			{
				dialogs.when(() -> Dialogs.getOpenFileFX(anyString(), anyString())).thenReturn(sheet);
				button(analyzer.getScene().getRoot(), "Load File").fire();
			}
			return ApplicationMenuBarController.getInstance().getPlateAnalyzerController().is96WellPlate();
		}));
	}

	/** Before the plate analyzer adds a third file. */
	@Test
	@Order(0)
	void automaticCompensationWantsThreeFiles() throws Exception
	{
		choose("Automatic Compensation");
		press(saying("You must load at least 3 FCS files in order to perform Auto Compensation."), "OK", 20_000);
	}

	/** Saves the selected file's single cell data sheet, the save chooser answering the file, and reads it back. */
	/** A plate sample whose every event was sorted as a single cell into the selected wells. */
	static File plateFile(String name, int events, String plateSize, String selection) throws Exception
	{
		return onFx(() -> TestFcs.write(dir.toFile(), name, events, fcs -> {
			fcs.setSingleCellMode("NORMAL");
			fcs.setSingleCellPlateSize(plateSize);
			fcs.setSelection(selection);
			for (ModifiedPoint p : fcs.getData())
			{
				p.ps[11] = 1; // sorted as a single cell
			}
		}, 2000, 1000, 2000, 500, 30000));
	}

	static List<String> saveDataSheet(File sheet) throws Exception
	{
		FileChooser chooser = Mockito.spy(new FileChooser());
		Mockito.doReturn(sheet).when(chooser).showSaveDialog(any());
		onFx(() -> {
			try (MockedStatic<Dialogs> dialogs = Mockito.mockStatic(Dialogs.class))
			{
				dialogs.when(Dialogs::createSafeFileChooser).thenReturn(chooser);
				menuItem("Save Single Cell Data Sheet").fire();
			}
			return null;
		});
		return Files.readAllLines(sheet.toPath());
	}

	static void select(String name) throws Exception
	{
		IFCSFacade file = CompensationJobsTest.file(name);
		onFx(() -> {
			gui.getFilePaneFX().getFilePane().setSelect(file);
			return gui.getSelectedFCS(); // the plots' update asks this next and switches to the file
		});
	}
}
