/*
 * Drives the compensation menu jobs on four loaded control files (blank, FL1, FL2, FL3), in an
 * order the tests depend on: the "auto" and "manual" matrices saved early are edited, loaded or
 * applied later, and the file compensated in the bulk step is saved, reloaded and refused by later
 * steps. Save and open choosers are replaced by routing Dialogs' static factories through Mockito.
 * Because a static mock only acts on the thread that created it, each mock is opened on the FX
 * thread inside the lambda that fires the button. Saved .cmat files are read back by Java
 * deserialization to check the spillover values.
 */
package offlinejobs;

import static gui.RunningProgram.button;
import static gui.RunningProgram.choose;
import static gui.RunningProgram.later;
import static gui.RunningProgram.load;
import static gui.RunningProgram.onFx;
import static gui.RunningProgram.press;
import static gui.RunningProgram.saying;
import static gui.RunningProgram.titled;
import static gui.RunningProgram.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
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

import compensation.alg.CompensationMatrixInfo;
import dialogs.Dialogs;
import gui.FCSFileSaver;
import gui.NanoGUI;
import gui.RunningProgram;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import model.CompensationMatrixRowModel;
import model.CompensationParameterType;
import model.data.IFCSFacade;

/**
 * The automatic compensation wizard on single-stain controls,
 * manual compensation and matrix editing (each saved as .cmat), loading matrices, bulk compensation.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CompensationWizardJobsTest
{
	@TempDir
	static Path dir;
	/**
	 * Started once in setup and shared by the ordered tests.
	 */
	static NanoGUI gui;

	/** An unstained control and one control per colour: FL1 spills 20 % into FL2, FL2 10 % into FL3. */
	@BeforeAll
	static void loadControls() throws Exception
	{
		gui = RunningProgram.start();
		// The controls are written on the FX thread and then loaded together.
		File[] files = onFx(() -> new File[] {
				TestFcs.write(dir.toFile(), "blank", 800, 1000, 1000, 1000, 30000, 20000),
				TestFcs.write(dir.toFile(), "fl1", 800, 51000, 11000, 1000, 30000, 20000),
				TestFcs.write(dir.toFile(), "fl2", 800, 1000, 41000, 5000, 30000, 20000),
				TestFcs.write(dir.toFile(), "fl3", 800, 1000, 1000, 31000, 30000, 20000) });
		load(files);
	}

	@Test
	@Order(1)
	void theWizardComputesTheSpilloverOfTheControlsAndSavesIt() throws Exception
	{
		File cmat = dir.resolve("auto.cmat").toFile();
		choose("Automatic Compensation");
		Window wizard = windowWith("Load Files");
		// The wizard is already showing, so the press does not wait.
		press(w -> w == wizard, "Load Files", 0);
		Window controls = window(titled("Select Control Files"), 20_000);
		onFx(() -> {
			((TableView<?>) controls.getScene().getRoot().lookup(".table-view")).getSelectionModel().selectAll();
			return null;
		});
		press(titled("Select Control Files"), "Select", 20_000);
		onFx(() -> {
			// The types are indexed in file order blank, fl1, fl2, fl3, so the blank gets types[0]
			// and fl3 gets types[3]; a file not in that list would give index -1 and throw.
			CompensationParameterType[] types = NanoGUI.getFCSFiles().iterator().next().getLaserCombo().getAutoCompensationSampleTypes();
			for (Object row : ((TableView<?>) wizard.getScene().getRoot().lookup(".table-view")).getItems())
			{
				CompensationMatrixRowModel model = (CompensationMatrixRowModel) row;
				int i = List.of("blank", "fl1", "fl2", "fl3").indexOf(model.getFCSFacade().getFileName());
				model.getCheckboxFor(types[i]).setSelected(true);
			}
			return null;
		});
		press(w -> w == wizard, "Create Scatter Gate", 0);
		// No gate is used for the scatter gate here, and none for the gating wizard below.
		press(saying("Select Gating Technique"), "No Gate", 20_000);
		press(w -> w == wizard, "Gating Wizard", 0);
		// Answered four times, once for each control.
		for (int i = 0; i < 4; i++)
		{
			press(saying("Select Gating Technique"), "No Gate", 20_000);
		}
		// The spied chooser returns the target file without showing a dialog.
		FileChooser chooser = Mockito.spy(new FileChooser());
		Mockito.doReturn(cmat).when(chooser).showSaveDialog(any());
		// Queued on the FX thread, where the static mock must live. The test thread meanwhile
		// answers the name dialog and then waits up to 20 s for this block to finish.
		java.util.concurrent.CompletableFuture<Void> created = later(() -> {
			try (MockedStatic<Dialogs> dialogs = Mockito.mockStatic(Dialogs.class))
			{
				dialogs.when(Dialogs::createSafeFileChooser).thenReturn(chooser);
				button(wizard.getScene().getRoot(), "Create Spillover Matrix").fire();
			}
		});
		Window name = window(titled("Name for Comp Matrix"), 20_000);
		onFx(() -> {
			((TextField) name.getScene().getRoot().lookup(".text-field")).setText("auto");
			return null;
		});
		press(titled("Name for Comp Matrix"), "OK", 20_000);
		created.get(20, java.util.concurrent.TimeUnit.SECONDS);
		double[][] spill = read(cmat).getSpillOverMatrixReadable();
		// k = (C - blank) / sum of the control's blank-subtracted medians: 10000 / (50000 + 10000)
		assertEquals(10000.0 / 60000, spill[0][1], 0.01);
		// Following the same rule for the FL2 control: 4000 / 44000 ≈ 0.091 into FL3.
		assertEquals(4000.0 / 44000, spill[1][2], 0.01);
		// The diagonal takes what the row's spillovers leave, so each row sums to 1; for example 1
		// − 0.167 − spill[0][2].
		assertEquals(1 - spill[0][1] - spill[0][2], spill[0][0], 1e-9);
		assertTrue(CompensationMatrixInfo.getCompensationMatrices().stream().anyMatch(m -> m.getMatrixName().equals("auto")));
		press(w -> w == wizard, "Finished", 0);
	}


	@Test
	@Order(2)
	void manualCompensationSavesTheSpilloverTypedInPercent() throws Exception
	{
		// Makes fl1 the current file, so that the menu acts on it.
		select("fl1");
		choose("Manual Compensation");
		Window editor = window(titled("Manual Compensation"), 20_000);
		// 15 % typed at row 0, column 1 is saved as 0.15, the diagonal becomes 0.85, and row 1
		// keeps its 1.
		type(editor, 0, 1, "15");
		save(editor, dir.resolve("manual.cmat").toFile());
		double[][] spill = read(dir.resolve("manual.cmat").toFile()).getSpillOverMatrixReadable();
		assertEquals(0.15, spill[0][1], 1e-9);
		assertEquals(0.85, spill[0][0], 1e-9);
		assertEquals(1, spill[1][1], 1e-9);
	}

	@Test
	@Order(3)
	void editingAMatrixKeepsItsValuesAndSavesTheChange() throws Exception
	{
		select("fl2");
		choose("Edit Compensation Matrix");
		// The matrix saved as manual.cmat in the previous test is listed as "manual".
		CompensationJobsTest.select("manual");
		press(titled("Select Matrix"), "Edit", 20_000);
		Window editor = window(titled("Currently Editing Compensation Matrix For: manual"), 20_000);
		// The 0.15 from the earlier edit stays, and 5 % at row 1, column 2 makes that row's
		// diagonal 0.95.
		type(editor, 1, 2, "5");
		save(editor, dir.resolve("edited.cmat").toFile());
		double[][] spill = read(dir.resolve("edited.cmat").toFile()).getSpillOverMatrixReadable();
		assertEquals(0.15, spill[0][1], 1e-9);
		assertEquals(0.05, spill[1][2], 1e-9);
		assertEquals(0.95, spill[1][1], 1e-9);
	}

	@Test
	@Order(4)
	void loadMatrixAddsReadableMatricesAndRefusesOthers() throws Exception
	{
		File copy = dir.resolve("loaded.cmat").toFile();
		// The copy gives a second readable file; the check below finds a matrix named after it,
		// "loaded".
		java.nio.file.Files.copy(dir.resolve("edited.cmat"), copy.toPath());
		File broken = dir.resolve("broken.cmat").toFile();
		// A file that is not a serialized matrix, so its load is refused.
		java.nio.file.Files.writeString(broken.toPath(), "not a matrix");
		later(() -> {
			try (MockedStatic<Dialogs> dialogs = Mockito.mockStatic(Dialogs.class))
			{
				// The open dialog answers both files; the readable one is added and the other
				// brings up the failure dialog.
				dialogs.when(() -> Dialogs.getOpenFilesFX(anyString(), anyString())).thenReturn(new File[] { copy, broken });
				CompensationJobsTest.button("mLoadMatrixButton").fire();
			}
		});
		press(saying("Failed To Load Matrix"), "OK", 20_000);
		CompensationMatrixInfo loaded = onFx(() -> CompensationMatrixInfo.getCompensationMatrices().stream()
				.filter(m -> m.getMatrixName().equals("loaded")).findFirst().orElse(null));
		assertNotNull(loaded);
		assertEquals(0.05, loaded.getSpillOverMatrixReadable()[1][2], 1e-9);
	}

	@Test
	@Order(5)
	void bulkCompensationAppliesTheChosenMatrixToTheChosenFiles() throws Exception
	{
		select("fl3");
		choose("Bulk Compensation");
		CompensationJobsTest.select("auto");
		press(titled("Select Matrix"), "Select", 20_000);
		Window files = window(titled("Apply Compensation"), 20_000);
		onFx(() -> {
			TableView<?> table = (TableView<?>) files.getScene().getRoot().lookup(".table-view");
			for (int i = 0; i < table.getItems().size(); i++)
			{
				// Selects every row whose name starts with "fl1", here only the FL1 control.
				if (((model.MultiFileTableModel) table.getItems().get(i)).getName().startsWith("fl1"))
				{
					table.getSelectionModel().select(i);
				}
			}
			return null;
		});
		press(titled("Apply Compensation"), "Compensate", 20_000);
		IFCSFacade compensated = CompensationJobsTest.awaitFile("Compensated Data fl1");
		// FL1's 10000 in FL2 is taken out again: FL2 falls back to about the blank's 1000
		assertEquals(1000, CompensationJobsTest.meanFl2(compensated), 500);
		assertEquals("auto", compensated.getMatrixUsed().getMatrixName());
	}

	@Test
	@Order(6)
	void aSavedCompensatedFileLoadsWithItsMatrixAtTheScaleCompensationUses() throws Exception
	{
		IFCSFacade compensated = CompensationJobsTest.awaitFile("Compensated Data fl1");
		File saved = dir.resolve("compensated.fcs").toFile();
		IFCSFacade back = onFx(() -> {
			// Saving and reloading run together on the FX thread; the reloaded file's matrix must
			// match the written one row by row within 1e-6.
			FCSFileSaver.getInstance().save(compensated, saved);
			return new file.FCSFileLoader(gui.getHardwareConnectionController().getRunDataHousing()).loadFCS(saved).getFCSFacade();
		});
		double[][] written = compensated.getMatrixUsed().getSpillOverMatrixReadable();
		double[][] read = back.getMatrixUsed().getSpillOverMatrixReadable();
		for (int i = 0; i < written.length; i++)
		{
			org.junit.jupiter.api.Assertions.assertArrayEquals(written[i], read[i], 1e-6);
		}
	}

	@Test
	@Order(7)
	void aCompensatedFileIsNotCompensatedAgain() throws Exception
	{
		select("Compensated Data fl1");
		choose("Manual Compensation");
		// Both matrix jobs are refused while a compensated file is the current one.
		press(saying("Can't edit compensation matrix when already viewing a compensated file."), "OK", 20_000);
		choose("Edit Compensation Matrix");
		press(saying("Can't edit compensation matrix when already viewing a compensated file."), "OK", 20_000);
	}

	@Test
	@Order(8)
	void savingOverAMatrixFileUnderATakenNameKeepsThatFile() throws Exception
	{
		// manual.cmat already holds this matrix from the earlier test.
		File cmat = dir.resolve("manual.cmat").toFile();
		select("fl1");
		choose("Manual Compensation");
		Window editor = window(titled("Manual Compensation"), 20_000);
		type(editor, 0, 1, "15");
		// saved off this thread: the refusal below waits for its OK
		java.util.concurrent.CompletableFuture<Void> saved = java.util.concurrent.CompletableFuture.runAsync(() -> {
			try
			{
				save(editor, cmat);
			}
			catch (Exception e)
			{
				throw new java.util.concurrent.CompletionException(e);
			}
		});
		// the same matrix under the same name is refused
		press(saying("Duplicate rawMatrix name"), "OK", 20_000);
		saved.get(20, java.util.concurrent.TimeUnit.SECONDS);
		// The existing file still holds the 0.15 spillover.
		assertEquals(0.15, read(cmat).getSpillOverMatrixReadable()[0][1], 1e-9);
	}

	@Test
	@Order(9)
	void editingAMatrixWithOneSpillingRowTicksItsRowAndColumn() throws Exception
	{
		select("fl2");
		// only FL1 spills, 15 % into FL2
		CompensationMatrixInfo.addCompensationMatrix(CompensationJobsTest.matrix("onerow", CompensationJobsTest.file("fl2").getLaserCombo(),
				new double[][] { { 1, 0.15, 0 }, { 0, 1, 0 }, { 0, 0, 1 } }));
		choose("Edit Compensation Matrix");
		CompensationJobsTest.select("onerow");
		press(titled("Select Matrix"), "Edit", 20_000);
		Window editor = window(titled("Currently Editing Compensation Matrix For: onerow"), 20_000);
		List<Boolean> ticked = onFx(() -> {
			Node panel = editor.getScene().getRoot().lookupAll("*").stream()
					.filter(n -> n instanceof compensation.tables.EditableCompensationMatrixPanel).findFirst().get();
			List<Boolean> boxes = panel.lookupAll(".check-box").stream().map(b -> ((CheckBox) b).isSelected()).toList();
			// The check-box states are read first, and the editor is then closed in the same FX
			// call.
			editor.hide();
			return boxes;
		});
		// A spillover at row 0, column 1 ticks the boxes of channels 0 and 1 and leaves channel 2
		// clear.
		assertEquals(List.of(true, true, false), ticked);
	}

	static void select(String name) throws Exception
	{
		IFCSFacade file = CompensationJobsTest.file(name);
		onFx(() -> {
			gui.getFilePaneFX().getFilePane().setSelect(file);
			return gui.getSelectedFCS(); // the plots' update asks this next and switches to the file
		});
	}

	/** Ticks the row's and column's axis boxes, types the percent in the cell and presses Enter. */
	static void type(Window editor, int row, int column, String percent) throws Exception
	{
		onFx(() -> {
			Node panel = editor.getScene().getRoot().lookupAll("*").stream()
					.filter(n -> n instanceof compensation.tables.EditableCompensationMatrixPanel).findFirst().get();
			// Check boxes and text fields are taken in lookup order; the cell index relies on that
			// order.
			List<Node> boxes = List.copyOf(panel.lookupAll(".check-box"));
			((CheckBox) boxes.get(row)).setSelected(true);
			((CheckBox) boxes.get(column)).setSelected(true);
			List<Node> fields = List.copyOf(panel.lookupAll(".text-field"));
			// one box per channel; the plots of the selected row hold text fields too
			int n = boxes.size();
			// The cell sits at row × n + column; with 3 channels, row 1 and column 2 is field 5.
			TextField cell = (TextField) fields.get(row * n + column);
			cell.setText(percent);
			// Enter commits the typed value into the matrix.
			cell.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
		// An empty FX round trip, so the handlers started by Enter have run before the caller
		// continues.
		onFx(() -> null);
	}

	/** Presses "Save Compensation Matrix" with the save chooser answering the file, then closes the editor. */
	static void save(Window editor, File cmat) throws Exception
	{
		FileChooser chooser = Mockito.spy(new FileChooser());
		Mockito.doReturn(cmat).when(chooser).showSaveDialog(any());
		// Runs and waits on the FX thread, where the static mock must live; the call returns only
		// after the save and the hide.
		onFx(() -> {
			try (MockedStatic<Dialogs> dialogs = Mockito.mockStatic(Dialogs.class))
			{
				dialogs.when(Dialogs::createSafeFileChooser).thenReturn(chooser);
				button(editor.getScene().getRoot(), "Save Compensation Matrix").fire();
			}
			editor.hide();
			return null;
		});
	}

	/** The showing window holding a button with this text. */
	static Window windowWith(String buttonText) throws Exception
	{
		// Waits up to 10 s for any window that holds a button with this text.
		return window(w -> button(w.getScene().getRoot(), buttonText) != null, 10_000);
	}

	static CompensationMatrixInfo read(File cmat) throws Exception
	{
		// A .cmat file is read back by Java deserialization as a CompensationMatrixInfo.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cmat)))
		{
			return (CompensationMatrixInfo) in.readObject();
		}
	}
}
