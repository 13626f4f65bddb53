package offlinejobs;

import static gui.RunningProgram.onFx;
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
 * Jobs #31, #33, #34, #35, #37: the automatic compensation wizard on single-stain controls,
 * manual compensation and matrix editing (each saved as .cmat), loading matrices, bulk compensation.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CompensationWizardJobsTest
{
	@TempDir
	static Path dir;
	static NanoGUI gui;

	/** An unstained control and one control per colour: FL1 spills 20 % into FL2, FL2 10 % into FL3. */
	@BeforeAll
	static void loadControls() throws Exception
	{
		gui = RunningProgram.start();
		File[] files = onFx(() -> new File[] {
				TestFcs.write(dir.toFile(), "blank", 800, 1000, 1000, 1000, 30000, 20000),
				TestFcs.write(dir.toFile(), "fl1", 800, 51000, 11000, 1000, 30000, 20000),
				TestFcs.write(dir.toFile(), "fl2", 800, 1000, 41000, 5000, 30000, 20000),
				TestFcs.write(dir.toFile(), "fl3", 800, 1000, 1000, 31000, 30000, 20000) });
		onFx(() -> {
			TestFcs.load(files);
			return null;
		});
	}

	@Test
	@Order(1)
	void theWizardComputesTheSpilloverOfTheControlsAndSavesIt() throws Exception
	{
		File cmat = dir.resolve("auto.cmat").toFile();
		Windows.start(() -> Windows.menuItem("Automatic Compensation").fire());
		Window wizard = windowWith("Load Files");
		press(wizard, "Load Files");
		Window controls = Windows.await("Select Control Files");
		onFx(() -> {
			((TableView<?>) controls.getScene().getRoot().lookup(".table-view")).getSelectionModel().selectAll();
			return null;
		});
		Windows.press("Select Control Files", "Select");
		onFx(() -> {
			CompensationParameterType[] types = NanoGUI.getFCSFiles().iterator().next().getLaserCombo().getAutoCompensationSampleTypes();
			for (Object row : ((TableView<?>) wizard.getScene().getRoot().lookup(".table-view")).getItems())
			{
				CompensationMatrixRowModel model = (CompensationMatrixRowModel) row;
				int i = List.of("blank", "fl1", "fl2", "fl3").indexOf(model.getFCSFacade().getFileName());
				model.getCheckboxFor(types[i]).setSelected(true);
			}
			return null;
		});
		press(wizard, "Create Scatter Gate");
		Windows.press("Select Gating Technique", "No Gate");
		press(wizard, "Gating Wizard");
		for (int i = 0; i < 4; i++)
		{
			Windows.press("Select Gating Technique", "No Gate");
		}
		FileChooser chooser = Mockito.spy(new FileChooser());
		Mockito.doReturn(cmat).when(chooser).showSaveDialog(any());
		java.util.concurrent.CompletableFuture<Void> created = Windows.start(() -> {
			try (MockedStatic<Dialogs> dialogs = Mockito.mockStatic(Dialogs.class))
			{
				dialogs.when(Dialogs::createSafeFileChooser).thenReturn(chooser);
				button(wizard, "Create Spillover Matrix").fire();
			}
		});
		Window name = Windows.await("Name for Comp Matrix");
		onFx(() -> {
			((TextField) name.getScene().getRoot().lookup(".text-field")).setText("auto");
			return null;
		});
		Windows.press("Name for Comp Matrix", "OK");
		created.get(20, java.util.concurrent.TimeUnit.SECONDS);
		double[][] spill = read(cmat).getSpillOverMatrixReadable();
		// k = (C - blank) / sum of the control's blank-subtracted medians: 10000 / (50000 + 10000)
		assertEquals(10000.0 / 60000, spill[0][1], 0.01);
		assertEquals(4000.0 / 44000, spill[1][2], 0.01);
		assertEquals(1 - spill[0][1] - spill[0][2], spill[0][0], 1e-9);
		assertTrue(CompensationMatrixInfo.getCompensationMatrices().stream().anyMatch(m -> m.getMatrixName().equals("auto")));
		press(wizard, "Finished");
	}


	@Test
	@Order(2)
	void manualCompensationSavesTheSpilloverTypedInPercent() throws Exception
	{
		select("fl1");
		Windows.start(() -> Windows.menuItem("Manual Compensation").fire());
		Window editor = Windows.await("Manual Compensation");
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
		Windows.start(() -> Windows.menuItem("Edit Compensation Matrix").fire());
		CompensationJobsTest.select("manual");
		Windows.press("Select Matrix", "Edit");
		Window editor = Windows.await("Currently Editing Compensation Matrix For: manual");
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
		java.nio.file.Files.copy(dir.resolve("edited.cmat"), copy.toPath());
		File broken = dir.resolve("broken.cmat").toFile();
		java.nio.file.Files.writeString(broken.toPath(), "not a matrix");
		Windows.start(() -> {
			try (MockedStatic<Dialogs> dialogs = Mockito.mockStatic(Dialogs.class))
			{
				dialogs.when(() -> Dialogs.getOpenFilesFX(anyString(), anyString())).thenReturn(new File[] { copy, broken });
				CompensationJobsTest.button("mLoadMatrixButton").fire();
			}
		});
		Windows.press("Failed To Load Matrix", "OK");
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
		Windows.start(() -> Windows.menuItem("Bulk Compensation").fire());
		CompensationJobsTest.select("auto");
		Windows.press("Select Matrix", "Select");
		Window files = Windows.await("Apply Compensation");
		onFx(() -> {
			TableView<?> table = (TableView<?>) files.getScene().getRoot().lookup(".table-view");
			for (int i = 0; i < table.getItems().size(); i++)
			{
				if (((model.MultiFileTableModel) table.getItems().get(i)).getName().startsWith("fl1"))
				{
					table.getSelectionModel().select(i);
				}
			}
			return null;
		});
		Windows.press("Apply Compensation", "Compensate");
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
		Windows.start(() -> Windows.menuItem("Manual Compensation").fire());
		Windows.press("Can't edit compensation matrix when already viewing a compensated file.", "OK");
		Windows.start(() -> Windows.menuItem("Edit Compensation Matrix").fire());
		Windows.press("Can't edit compensation matrix when already viewing a compensated file.", "OK");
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
			List<Node> boxes = List.copyOf(panel.lookupAll(".check-box"));
			((CheckBox) boxes.get(row)).setSelected(true);
			((CheckBox) boxes.get(column)).setSelected(true);
			List<Node> fields = List.copyOf(panel.lookupAll(".text-field"));
			int n = (int) Math.round(Math.sqrt(fields.size()));
			TextField cell = (TextField) fields.get(row * n + column);
			cell.setText(percent);
			cell.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
		onFx(() -> null);
	}

	/** Presses "Save Compensation Matrix" with the save chooser answering the file, then closes the editor. */
	static void save(Window editor, File cmat) throws Exception
	{
		FileChooser chooser = Mockito.spy(new FileChooser());
		Mockito.doReturn(cmat).when(chooser).showSaveDialog(any());
		onFx(() -> {
			try (MockedStatic<Dialogs> dialogs = Mockito.mockStatic(Dialogs.class))
			{
				dialogs.when(Dialogs::createSafeFileChooser).thenReturn(chooser);
				button(editor, "Save Compensation Matrix").fire();
			}
			editor.hide();
			return null;
		});
	}

	/** The showing window holding a button with this text. */
	static Window windowWith(String buttonText) throws Exception
	{
		for (int tries = 0; tries < 100; tries++)
		{
			Window found = onFx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null
					&& w.getScene().getRoot().lookupAll("*").stream().anyMatch(n -> n instanceof javafx.scene.control.ButtonBase && buttonText.equals(((javafx.scene.control.ButtonBase) n).getText()))).findFirst().orElse(null));
			if (found != null)
			{
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window with " + buttonText);
	}

	static CompensationMatrixInfo read(File cmat) throws Exception
	{
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cmat)))
		{
			return (CompensationMatrixInfo) in.readObject();
		}
	}

	static void press(Window window, String text) throws Exception
	{
		Windows.start(() -> button(window, text).fire());
		onFx(() -> null);
	}

	static javafx.scene.control.ButtonBase button(Window window, String text)
	{
		for (Node node : window.getScene().getRoot().lookupAll("*"))
		{
			if (node instanceof javafx.scene.control.ButtonBase && text.equals(((javafx.scene.control.ButtonBase) node).getText()))
			{
				return (javafx.scene.control.ButtonBase) node;
			}
		}
		throw new AssertionError("no button " + text);
	}
}
