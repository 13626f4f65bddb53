/*
 * Drives the running program, with two generated files loaded ("cells" with 2000 events, "beads"
 * with 1000), through the stats panel, the gate-stats warning, the FCS and bulk PDF reports, the
 * calibration QC graphs, reset counts, and loading a file stripped of its parameter keywords.
 * JUnit runs the tests in their @Order sequence, and they share the static gui and its loaded
 * files, so a later test sees what an earlier one did. GUI work runs on the FX thread through
 * onFx, and results that appear asynchronously are polled with short sleeps. The statsRows and
 * button helpers are static and read the gui field, so it must be assigned before they are called.
 */
package offlinejobs;

import static gui.RunningProgram.choose;
import static gui.RunningProgram.later;
import static gui.RunningProgram.load;
import static gui.RunningProgram.onFx;
import static gui.RunningProgram.press;
import static gui.RunningProgram.saying;
import static gui.RunningProgram.titled;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import compensation.alg.CompensationMatrixInfo;
import file.FCSFileLoader;
import gui.FCSReportCreator;
import gui.NanoGUI;
import gui.RunningProgram;
import gui.StatsTableViews;
import gui_controller.StatsScrollPanelController;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.stage.Window;
import model.data.IFCSFacade;
import model.StatsModel;

/** Stats panel, gate hierarchy, reset counts, FCS and bulk PDF reports, calibration QC graphs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StatsReportsJobsTest
{
	@TempDir
	static Path dir;
	/**
	 * Assigned here and also by other test classes that call statsRows, which reads its gallery.
	 */
	static NanoGUI gui;

	@BeforeAll
	static void loadTwoFiles() throws Exception
	{
		gui = RunningProgram.start();
		// The means are FL1, FL2, FL3, FSC and BSC heights; TestFcs scatters each event about them
		// with a seeded random, so the counts are fixed.
		File a = onFx(() -> TestFcs.write(dir.toFile(), "cells", 2000, 1000, 2000, 500, 30000, 20000));
		File b = onFx(() -> TestFcs.write(dir.toFile(), "beads", 1000, 3000, 500, 800, 50000, 40000));
		load(b, a);
	}

	@Test
	@Order(1)
	void plotStatsButtonShowsTheSelectedFilesCounts() throws Exception
	{
		onFx(() -> {
			gui.getFilePaneFX().getFilePane().setSelect(fileNamed("cells"));
			button("plotStatsButton").fire();
			// The stats panel's root sits two levels below the middle SplitPane, and the assertion
			// checks that the button put it there.
			SplitPane middle = (SplitPane) StatsScrollPanelController.getInstance().getRoot().getParent().getParent();
			assertTrue(middle.getItems().contains(StatsScrollPanelController.getInstance().getRoot()));
			return null;
		});
		List<String[]> rows = statsRows();
		assertEquals(1, rows.size());
		// With no gates there is one row for the whole file: 2000 events shown with a grouping
		// separator and 100% of parent.
		assertEquals("2,000", rows.get(0)[1]);
		assertEquals("100.00%", rows.get(0)[2]);
	}

	@Test
	@Order(2)
	void gateStatsButtonWantsGates() throws Exception
	{
		// Fired through later so this thread can go on to find the warning dialog and press its OK
		// button.
		later(() -> button("gateStatsButton").fire());
		press(saying("Gates Required For Operation."), "OK", 20_000);
	}

	@Test
	@Order(3)
	void fcsReportWritesPlotStatsAndGatePages() throws Exception
	{
		File pdf = dir.resolve("cells.pdf").toFile();
		// what onFcsReportMenuItemClick does with the file its save chooser returns
		onFx(() -> {
			IFCSFacade cells = fileNamed("cells");
			gui.getFilePaneFX().getFilePane().setSelect(cells);
			StatsScrollPanelController.getInstance().makeImage();
			List<IFCSFacade> one = new ArrayList<>(List.of(cells));
			FCSReportCreator.createReport(gui, one, pdf, gui.getGalleryUsed().getPlots(), false,
					CompensationMatrixInfo.getCompensationMatricesCompatibleWithFCS(cells));
			return null;
		});
		onFx(() -> null); // the report is written in a later FX turn
		try (PDDocument doc = PDDocument.load(pdf))
		{
			String text = new PDFTextStripper().getText(doc);
			// plots page, stats page, gate page, single-cell heat map page
			assertEquals(4, doc.getNumberOfPages());
			assertTrue(text.contains("Name: cells"), text);
			assertTrue(text.contains("Stats and Voltages") && text.contains("There are no gates present for this file."), text);
		}
	}

	@Test
	@Order(4)
	void bulkReportHoldsEveryLoadedFile() throws Exception
	{
		File pdf = dir.resolve("bulk.pdf").toFile();
		// what onBulkFcsReportMenuItemClick does with the file its save chooser returns
		onFx(() -> {
			Iterable<IFCSFacade> all = gui.getFilePaneFX().getFilePane().getListFCS();
			FCSReportCreator.createReport(gui, all, pdf, gui.getGalleryUsed().getPlots(), false,
					CompensationMatrixInfo.getCompensationMatricesCompatibleWithFCS(all.iterator().next()));
			return null;
		});
		// One more FX round trip so the report written in a later turn is on disk before it is
		// read.
		onFx(() -> null);
		try (PDDocument doc = PDDocument.load(pdf))
		{
			String text = new PDFTextStripper().getText(doc);
			// Four pages per file, as in the single-file report, for two files gives 8.
			assertEquals(8, doc.getNumberOfPages());
			assertTrue(text.contains("Name: cells") && text.contains("Name: beads"), text);
		}
	}

	@Test
	@Order(5)
	void calibrationQcGraphsPlotTheMeansOfTheChosenDays() throws Exception
	{
		Path csv = Path.of("files/CalibrationData.CSV");
		// Yesterday is now minus 86,400,000 ms (24 × 60 × 60 × 1000), formatted to match the date
		// column of the rows below.
		String day = new java.text.SimpleDateFormat("MM-dd-yyyy").format(new java.util.Date(System.currentTimeMillis() - 86_400_000L));
		// The file sits at a path relative to the working directory and is deleted in the finally
		// block; the second row, from 2000, lies outside the default range.
		Files.writeString(csv, "serial,cartridge,laser,user,date,m1,cv1,m2,cv2,m3,cv3,m4,cv4,m5,cv5\n"
				+ "S,C,488,u," + day + " 10:00,100,2.5,200,3.5,300,4.5,400,5.5,500,6.5\n"
				+ "S,C,488,u,01-01-2000 10:00,1,1,1,1,1,1,1,1,1,1\n");
		try
		{
			choose("Calibration QC Graphs");
			// the default range, the last seven days up to today, holds yesterday's row only
			press(titled("Select QC Calibration Range"), "Finished", 20_000);
			List<Integer> points = new ArrayList<>();
			// Polls for up to 50 × 100 ms, five seconds, until the two chart windows have built
			// their series.
			for (int tries = 0; tries < 50 && points.size() < 2; tries++)
			{
				Thread.sleep(100);
				points = onFx(() -> {
					List<Integer> found = new ArrayList<>();
					for (Window w : Window.getWindows())
					{
						Node chart = w.getScene().getRoot().lookup(".chart");
						// Only showing windows are counted, so charts from closed windows do not
						// add series.
						if (w.isShowing() && chart instanceof LineChart)
						{
							for (Object series : ((LineChart<?, ?>) chart).getData())
							{
								found.add(((javafx.scene.chart.XYChart.Series<?, ?>) series).getData().size());
							}
						}
					}
					return found;
				});
			}
			// two windows (means, CVs) of five series (FL1-3, FSC, BSC) with one point each
			assertEquals(List.of(1, 1, 1, 1, 1, 1, 1, 1, 1, 1), points);
		}
		finally
		{
			Files.delete(csv);
		}
	}

	@Test
	@Order(6)
	void resetCountsClearsTheSelectedFileAfterConfirmation() throws Exception
	{
		onFx(() -> {
			gui.getFilePaneFX().getFilePane().setSelect(fileNamed("beads"));
			return null;
		});
		// the button is enabled only while the file collects; its handler is what a click runs
		later(() -> button("mResetCountButton").getOnAction().handle(new ActionEvent()));
		// Reset runs only after this confirmation dialog is accepted.
		press(saying("Reseting counts will result in a loss of data"), "OK", 20_000);
		onFx(() -> null);
		// Only the selected file is cleared; "cells" keeps all of its 2000 events.
		assertEquals(0, (int) onFx(() -> fileNamed("beads").getNanoFCS().getData().size()));
		assertEquals(2000, (int) onFx(() -> fileNamed("cells").getNanoFCS().getData().size()));
	}

	@Test
	@Order(7)
	void calibrationQcGraphsKeepTheDaysInOrderAcrossTheNewYear() throws Exception
	{
		Path csv = Path.of("files/CalibrationData.CSV");
		// Two rows either side of the new year, so the days must order by full date rather than by
		// month and day.
		Files.writeString(csv, "serial,cartridge,laser,user,date,m1,cv1,m2,cv2,m3,cv3,m4,cv4,m5,cv5\n"
				+ "S,C,488,u,12-30-2024 10:00,100,2.5,200,3.5,300,4.5,400,5.5,500,6.5\n"
				+ "S,C,488,u,01-02-2025 10:00,110,2.6,210,3.6,310,4.6,410,5.6,510,6.6\n");
		try
		{
			choose("Calibration QC Graphs");
			Window range = RunningProgram.window(titled("Select QC Calibration Range"), 20_000);
			onFx(() -> {
				List<Node> pickers = List.copyOf(range.getScene().getRoot().lookupAll(".date-picker"));
				((DatePicker) pickers.get(0)).setValue(LocalDate.of(2024, 12, 20));
				// the range ends on the day of the last row, which is in it
				((DatePicker) pickers.get(1)).setValue(LocalDate.of(2025, 1, 2));
				return null;
			});
			press(titled("Select QC Calibration Range"), "Finished", 20_000);
			// per window (means, CVs) of this range: axis start, 30 December, 2 January, axis end
			List<List<Double>> axes = new ArrayList<>();
			for (int tries = 0; tries < 50 && axes.size() < 2; tries++)
			{
				Thread.sleep(100);
				axes = onFx(() -> {
					List<List<Double>> found = new ArrayList<>();
					for (Window w : Window.getWindows())
					{
						Node chart = w.getScene().getRoot().lookup(".chart");
						// Only charts whose first series has two points are taken, which skips
						// windows left open by the earlier QC test, whose series hold one point.
						if (w.isShowing() && chart instanceof LineChart<?, ?> line && line.getData().get(0).getData().size() == 2)
						{
							NumberAxis x = (NumberAxis) line.getXAxis();
							List<? extends XYChart.Data<?, ?>> days = line.getData().get(0).getData();
							found.add(List.of(x.getLowerBound(), ((Number) days.get(0).getXValue()).doubleValue(),
									((Number) days.get(1).getXValue()).doubleValue(), x.getUpperBound()));
						}
					}
					return found;
				});
			}
			assertEquals(2, axes.size());
			for (List<Double> axis : axes)
			{
				// Strict order means 30 December plots before 2 January, and both fall inside the
				// axis bounds.
				assertTrue(axis.get(0) < axis.get(1) && axis.get(1) < axis.get(2) && axis.get(2) < axis.get(3), axis.toString());
			}
		}
		finally
		{
			Files.delete(csv);
		}
	}

	@Test
	@Order(8)
	void aFileWithoutParameterKeywordsLoadsAllItsEventsAsGen1() throws Exception
	{
		File file = onFx(() -> TestFcs.write(dir.toFile(), "older", 300, 1000, 2000, 500, 30000, 20000));
		byte[] bytes = Files.readAllBytes(file.toPath());
		// In an FCS header, bytes 18 to 25 hold the TEXT segment's end offset as space-padded
		// ASCII.
		int endText = Integer.parseInt(new String(bytes, 18, 8, StandardCharsets.US_ASCII).trim());
		// an older file: no $PAR, $Pn or axis names keyword; same lengths, so the offsets still hold
		byte[] text = new String(bytes, 0, endText, StandardCharsets.ISO_8859_1).replace("$P", "#P")
				.replace("#Axis_Names", "#Plot_Names").getBytes(StandardCharsets.ISO_8859_1);
		// Each keyword swap keeps its length and ISO-8859-1 maps one char to one byte, so the new
		// TEXT exactly overwrites the old one and every offset in the header stays valid.
		System.arraycopy(text, 0, bytes, 0, endText);
		Files.write(file.toPath(), bytes);
		// The file is loaded directly with FCSFileLoader, bypassing the GUI, and must still give
		// all 300 events.
		assertEquals(300, new FCSFileLoader(gui.getHardwareConnectionController().getRunDataHousing()).loadFCS(file)
				.getFCSFacade().getTotalNumberOfEventsFromFCS());
	}

	/** The stats panel's rows (gate, count, % of parent) once the filters have counted the events. */
	static List<String[]> statsRows() throws Exception
	{
		List<String[]> found = new ArrayList<>();
		// Up to 100 tries of 100 ms each; if the counts never settle, the last rows read are
		// returned anyway.
		for (int tries = 0; tries < 100; tries++)
		{
			found = onFx(() -> {
				// Refreshing on each try makes the table recount what the filters have processed
				// so far.
				StatsScrollPanelController.getInstance().getmRefreshButton().fire();
				List<String[]> rows = new ArrayList<>();
				for (TableView<?> table : StatsTableViews.getTableList(gui.getGalleryUsed()))
				{
					for (Object item : table.getItems())
					{
						StatsModel m = (StatsModel) item;
						rows.add(new String[] { m.getGateName(), m.getTotalCount(), m.getOfParent() });
					}
				}
				return rows;
			});
			// Done once there is at least one row and no row still shows a count of "0".
			if (!found.isEmpty() && found.stream().noneMatch(r -> r[1].equals("0")))
			{
				break;
			}
			Thread.sleep(100);
		}
		return found;
	}

	/** A button of the main window, by its fx:id. */
	static Button button(String id)
	{
		// A lookup over the whole main scene; it gives null when no node has that id.
		return (Button) RunningProgram.stage().getScene().getRoot().lookup("#" + id);
	}

	static IFCSFacade fileNamed(String name)
	{
		// Returns the first loaded file whose name matches.
		for (IFCSFacade f : NanoGUI.getFCSFiles())
		{
			if (f.getFileName().equals(name))
			{
				return f;
			}
		}
		// Fails the calling test, naming the file that was not loaded.
		throw new AssertionError(name);
	}
}
