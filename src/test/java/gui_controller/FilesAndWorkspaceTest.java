/*
 * Drives file handling through the running main window in a fixed order: numbered Order values
 * make later tests depend on files, templates and loaded jobs left by earlier ones. Menu items are
 * fired with Dialogs choosers mocked to return prepared files, and modal dialogs are answered by
 * pressLater watchers registered before the action that opens them. The loaded set grows to jobA
 * and jobB, is saved and exported, then emptied through the file tree's context menu before the
 * crash cache and crash handler tests load jobCacheA. removeRecoveryFiles cleans the Recovery
 * Files folder in the working directory afterwards.
 */
package gui_controller;

import static gui.RunningProgram.menuItem;
import static gui.RunningProgram.onFx;
import static gui.RunningProgram.pressLater;
import static gui.RunningProgram.saying;
import static gui.RunningProgram.waitFor;
import static gui_controller.MainWindow.fcsFile;
import static gui_controller.MainWindow.fireWithChoosers;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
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
import dialogs.DialogsFacade;
import file.FCSFileLoader;
import gui.NanoGUI;
import gui.RunningProgram;
import java.util.function.Predicate;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.stage.Window;
import model.NanoFileSelectorModel;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;
import model.data.AutoCacher;
import model.data.DataAwareIteratorInterface;
import model.data.IFCSFacade;
import model.data.NanoGate;
import system.SystemWrapper;

/** Open, drop, save and export FCS files, templates, the file tree, crash cache and crash save. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FilesAndWorkspaceTest
{
	/**
	 * Static, so one folder is shared by every test; later tests read t.gates and notes.txt
	 * written by earlier ones.
	 */
	@TempDir
	static File dir;
	static NanoGUI gui;

	@BeforeAll
	static void start() throws Exception
	{
		gui = RunningProgram.start();
	}

	@AfterAll
	static void removeRecoveryFiles() throws Exception
	{
		// Removes only files starting with "job"; the folder itself is deleted afterwards, which
		// succeeds only if it is then empty.
		for (File f : new File("Recovery Files").listFiles((d, n) -> n.startsWith("job")))
		{
			Files.delete(f.toPath());
		}
		new File("Recovery Files").delete();
	}

	/**
	 * File names in the workspace's iteration order, which the assertions rely on being the load
	 * order.
	 */
	static List<String> loadedNames()
	{
		return StreamSupport.stream(NanoGUI.getFCSFiles().spliterator(), false).map(IFCSFacade::getFileName)
				.collect(Collectors.toList());
	}

	/**
	 * Reads the file with its own FCSFileLoader and returns its event count, to check what was
	 * written to disk.
	 */
	static int eventsIn(File file)
	{
		return new FCSFileLoader(gui.getHardwareConnectionController().getRunDataHousing()).loadFCS(file)
				.getFCSFacade().getTotalNumberOfEventsFromFCS();
	}

	@Test
	@Order(0)
	void aLoadedFileKeepsTheDotsInItsName() throws Exception
	{
		// The name contains a dot, and the name read back must still include the ".v2" part.
		File dotted = fcsFile(dir, "job.v2", 0, 50);

		assertEquals("job.v2", new FCSFileLoader(gui.getHardwareConnectionController().getRunDataHousing()).loadFCS(dotted)
				.getFCSFacade().getFileName());
	}

	@Test
	@Order(1)
	void loadFcsFilesShowsThemWithADefaultPlot() throws Exception
	{
		File a = fcsFile(dir, "jobA", 0, 500);

		fireWithChoosers(menuItem("Load FCS Files"),
				d -> d.when(() -> Dialogs.getOpenFilesFX(anyString(), anyString())).thenReturn(new File[] {a}));

		assertEquals(List.of("jobA"), loadedNames());
		assertEquals(500, NanoGUI.getFCSFiles().iterator().next().getTotalNumberOfEventsFromFCS());
		// Loading a file into an empty gallery gives two tiles: the default plot and an empty
		// selection tile.
		assertEquals(2, gui.getGalleryUsed().getPlots().size(), "the 2D plot and a new selection tile");
		assertNotNull(gui.getGalleryUsed().getPlots().get(0).getNanoGraph());
	}

	@Test
	@Order(2)
	void loadRefusesOtherParametersOtherSuffixesAndCorruptFiles() throws Exception
	{
		// Made with 405 instead of 0, giving parameters that do not match jobA's, as the mismatch
		// dialog expected below shows.
		File other = fcsFile(dir, "job405", 405, 100);
		File text = new File(dir, "notes.txt");
		File corrupt = new File(dir, "broken.fcs");
		Files.writeString(text.toPath(), "x");
		Files.writeString(corrupt.toPath(), "FCS3.1");

		// Watchers are registered before the menu is fired, because each refusal opens a dialog
		// that must be pressed for loading to go on.
		AtomicBoolean mismatch = pressLater(saying("mismatched parameters"), "OK", 20_000);
		AtomicBoolean suffix = pressLater(saying("It must be .fcs format"), "OK", 20_000);
		fireWithChoosers(menuItem("Load FCS Files"),
				d -> d.when(() -> Dialogs.getOpenFilesFX(anyString(), anyString())).thenReturn(new File[] {other, text}));
		AtomicBoolean corrupted = pressLater(saying("possibly corrupted"), "OK", 20_000);
		fireWithChoosers(menuItem("Load FCS Files"),
				d -> d.when(() -> Dialogs.getOpenFilesFX(anyString(), anyString())).thenReturn(new File[] {corrupt}));

		// jobA is still the only file loaded: none of the three was taken.
		assertEquals(List.of("jobA"), loadedNames());
		assertTrue(waitFor(mismatch::get) && waitFor(suffix::get) && waitFor(corrupted::get), "each refusal is told");
	}

	@Test
	@Order(3)
	void saveTemplateWritesTheGatesFile() throws Exception
	{
		File template = new File(dir, "t.gates");

		// Saves the current gallery, the default plot from the previous test, to t.gates for the
		// tests that follow.
		fireWithChoosers(menuItem("Save Template"),
				d -> d.when(() -> Dialogs.getSaveTemplateFileFX(anyString(), anyString(), any())).thenReturn(template));

		List<String> lines = Files.readAllLines(template.toPath());
		// The first line must match the template header exactly.
		assertEquals("ExampleCorp Template File (Do Not Manually Edit)", lines.get(0));
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("NanoFilter")), "the 2D plot");
	}

	@Test
	@Order(4)
	void loadTemplateRebuildsThePlots() throws Exception
	{
		File template = new File(dir, "t.gates");
		// The gallery is cleared first, so the two tiles counted afterwards can only come from the
		// template.
		onFx(() -> {
			gui.getGalleryUsed().clearPlots();
			return null;
		});

		fireWithChoosers(menuItem("Load Template"),
				d -> d.when(() -> Dialogs.getOpenFileFX(anyString(), anyString())).thenReturn(template));

		assertEquals(2, gui.getGalleryUsed().getPlots().size(), "the 2D plot and a new selection tile");
		assertNotNull(gui.getGalleryUsed().getPlots().get(0).getNanoGraph());
	}

	/**
	 * Shares Order 4 with the previous test but writes and reads its own singleCell.gates, so it
	 * does not depend on t.gates.
	 */
	@Test
	@Order(4)
	void aSingleCellTemplateBringsBackItsPlateSettings() throws Exception
	{
		File template = new File(dir, "singleCell.gates");
		data.structure.SingleCellSettings settings = gui.getSingleCellSettings();
		// Single-cell mode is switched on so the plate settings go into the template; the finally
		// block switches it off again for the tests that follow.
		settings.setSingleCellOn(true);
		try
		{
			settings.setSelectedWellsString("1_1_4_6");
			settings.setDeadVolume(7.5);
			fireWithChoosers(menuItem("Save Template"),
					d -> d.when(() -> Dialogs.getSaveTemplateFileFX(anyString(), anyString(), any())).thenReturn(template));
			// The values are blanked between save and load, so the final assertions only pass if
			// the load restores them.
			settings.setSelectedWellsString("");
			settings.setDeadVolume(0);
			fireWithChoosers(menuItem("Load Template"),
					d -> d.when(() -> Dialogs.getOpenFileFX(anyString(), anyString())).thenReturn(template));
		}
		finally
		{
			settings.setSingleCellOn(false);
		}
		assertEquals("1_1_4_6", settings.getSelectedWellsString());
		assertEquals(7.5, settings.getDeadVolume());
	}

	@Test
	@Order(5)
	void aTemplateOfOtherLasersIsRefused() throws Exception
	{
		File template = new File(dir, "t405.gates");
		List<String> lines = new ArrayList<>(Files.readAllLines(new File(dir, "t.gates").toPath()));
		// On the template's third line, everything from the first ", " to the end is replaced with
		// ", 488 405", so the template lists a laser the loaded data lack.
		lines.set(2, lines.get(2).replaceAll(", .*", ", 488 405"));
		Files.write(template.toPath(), lines);
		int plots = gui.getGalleryUsed().getPlots().size();
		// An extra gate is added so the test can show a refused template leaves existing gates
		// untouched.
		NanoGate kept = new NanoGate(gui.getGalleryUsed().getPlots().get(0).getNanoFilter().getXParameter(), 0.0, 1.0, "kept", null);
		gui.getGates().add(kept);

		// Fired on the FX thread inside the same block that creates the static mock, because
		// Mockito static mocks apply only on the thread that created them.
		onFx(() -> {
			try (MockedStatic<Dialogs> d = Mockito.mockStatic(Dialogs.class))
			{
				d.when(() -> Dialogs.getOpenFileFX(anyString(), anyString())).thenReturn(template);
				menuItem("Load Template").fire();
				d.verify(Dialogs::showMismatchTemplateParametersDialog);
			}
			return null;
		});
		assertEquals(plots, gui.getGalleryUsed().getPlots().size());
		// remove returns true only if the gate is still there; it also takes the test's gate back
		// out.
		assertTrue(gui.getGates().remove(kept), "the gates stay");
	}

	@Test
	@Order(6)
	void droppedFcsTemplateAndMatrixFilesAreTaken() throws Exception
	{
		File b = fcsFile(dir, "jobB", 0, 300);
		File matrix = new File(dir, "m.cmat");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(matrix)))
		{
			// A 2x2 matrix for the laser combination of the first loaded file, so it is compatible
			// with the workspace.
			out.writeObject(new CompensationMatrixInfo("droppedMatrix", new double[][] {{100, 0}, {0, 100}}, null,
					NanoGUI.getFCSFiles().iterator().next().getLaserCombo(), null));
		}
		File foreign = new File(dir, "foreign.cmat");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(foreign)))
		{
			// A serialized object of an unrelated class under a .cmat name, which must not become
			// a matrix.
			out.writeObject(new java.awt.Point(1, 2));
		}

		// One drop carries an FCS file, a template and a matrix at once; each is handled by its
		// kind.
		drop(b, new File(dir, "t.gates"), matrix);
		drop(foreign);
		AtomicBoolean badSuffix = pressLater(saying("bad file extensions"), "OK", 20_000);
		drop(new File(dir, "notes.txt"));
		assertTrue(waitFor(badSuffix::get));

		// jobB is added after jobA; the .txt and foreign files add nothing.
		assertEquals(List.of("jobA", "jobB"), loadedNames());
		assertEquals(List.of("droppedMatrix"), CompensationMatrixInfo.getCompensationMatrices().stream()
				.map(CompensationMatrixInfo::getMatrixName).collect(Collectors.toList()), "the foreign class is refused");
	}

	/**
	 * Mocks a Dragboard holding the files and fires a DRAG_DROPPED event at the main window on the
	 * FX thread.
	 */
	static void drop(File... files) throws Exception
	{
		Dragboard board = Mockito.mock(Dragboard.class);
		Mockito.when(board.hasFiles()).thenReturn(true);
		Mockito.when(board.getFiles()).thenReturn(Arrays.asList(files));
		onFx(() -> {
			gui.fireEvent(new DragEvent(gui, gui, DragEvent.DRAG_DROPPED, board, 10, 10, 10, 10, TransferMode.MOVE,
					null, gui, null));
			return null;
		});
	}

	@Test
	@Order(7)
	void saveFcsFilesWritesTheChosenOnes() throws Exception
	{
		File out = new File(dir, "saved");
		out.mkdir();
		// The predicate selects row 1, the second file (jobB), as a side effect, then returns true
		// so pressLater presses Save.
		pressLater(w -> w instanceof Stage && "Save Multiple Files".equals(((Stage) w).getTitle())
				&& selectRow((Stage) w, 1), "Save", 20_000);

		fireWithChoosers(menuItem("Save FCS Files"),
				d -> d.when(() -> Dialogs.getFolderFileFX(anyString())).thenReturn(out));

		// Only the selected file is written.
		assertEquals(List.of("jobB.fcs"), Arrays.asList(out.list()));
		assertEquals(300, eventsIn(new File(out, "jobB.fcs")));
	}

	/**
	 * Uses the first table view in the stage; it always returns true so it can sit at the end of
	 * an && predicate.
	 */
	static boolean selectRow(Stage stage, int row)
	{
		TableView<?> table = (TableView<?>) stage.getScene().getRoot().lookup(".table-view");
		table.getSelectionModel().clearAndSelect(row);
		return true;
	}

	@Test
	@Order(8)
	void exportAllWritesEveryLoadedFile() throws Exception
	{
		File out = new File(dir, "export");
		out.mkdir();

		fireWithChoosers(menuItem("Export All FCS Files"),
				d -> d.when(() -> Dialogs.getFolderFileFX(anyString())).thenReturn(out));

		// Sorted because the folder listing order is not fixed.
		assertEquals(List.of("jobA.fcs", "jobB.fcs"), Arrays.stream(out.list()).sorted().collect(Collectors.toList()));
		assertEquals(500, eventsIn(new File(out, "jobA.fcs")));
	}

	@Test
	@Order(9)
	void fileTreeRenamesRemovesAndClears() throws Exception
	{
		// The answer is registered before the rename is triggered, since the name dialog blocks
		// until answered.
		answerText("New File Name?", "jobRenamed");
		contextAction("jobB", "Rename");
		assertEquals(List.of("jobA", "jobRenamed"), loadedNames());

		pressLater(header("Are you sure you want to delete jobRenamed"), "OK", 20_000);
		contextAction("jobRenamed", "Remove File");
		assertEquals(List.of("jobA"), loadedNames());

		pressLater(header("Delete Everything?"), "OK", 20_000);
		contextAction("jobA", "Clear All");
		assertEquals(List.of(), loadedNames());
	}

	/**
	 * String.valueOf turns a missing header into the text "null", so such dialogs never match
	 * instead of throwing.
	 */
	static Predicate<Window> header(String text)
	{
		return w -> w.getScene().getRoot() instanceof DialogPane
				&& String.valueOf(((DialogPane) w.getScene().getRoot()).getHeaderText()).startsWith(text);
	}

	/**
	 * Types the text into the dialog's first text field, then returns true so pressLater presses
	 * OK; other windows are passed over.
	 */
	static void answerText(String header, String text)
	{
		pressLater(w -> {
			if (header(header).test(w))
			{
				((TextField) w.getScene().getRoot().lookup(".text-field")).setText(text);
				return true;
			}
			return false;
		}, "OK", 20_000);
	}

	/** Selects the file, right-clicks its cell the way a user does and fires the item of the menu it builds. */
	static void contextAction(String file, String text) throws Exception
	{
		// The tree item is selected first, then the rendered cell with the file's text is found;
		// only cells the tree has created can be matched.
		TreeView<NanoFileSelectorModel> tree = gui.getFilePaneFX().getFilePane().getTreeView();
		onFx(() -> {
			tree.getSelectionModel().select(tree.getRoot().getChildren().stream()
					.filter(i -> file.equals(i.getValue().getFCSname())).findFirst().orElseThrow());
			return null;
		});
		onFx(() -> {
			TreeCell<?> cell = (TreeCell<?>) tree.lookupAll(".tree-cell").stream()
					.filter(n -> file.equals(((TreeCell<?>) n).getText())).findFirst().orElseThrow();
			cell.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.SECONDARY, 1, false,
					false, false, false, false, false, true, false, false, true, null));
			cell.getContextMenu().getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow().fire();
			return null;
		});
	}

	@Test
	@Order(10)
	void theCrashCacheKeepsChangedFilesAndDropsOldOnes() throws Exception
	{
		// Loaded here because the previous test cleared all files.
		File a = fcsFile(dir, "jobCacheA", 0, 200);
		fireWithChoosers(menuItem("Load FCS Files"),
				d -> d.when(() -> Dialogs.getOpenFilesFX(anyString(), anyString())).thenReturn(new File[] {a}));
		File cache = new File("Recovery Files");
		cache.mkdirs();
		File old = new File(cache, "jobOld.fcs");
		Files.writeString(old.toPath(), "old");
		// Dated 6 days back, past the 5-day age that the cache drops.
		old.setLastModified(System.currentTimeMillis() - 6L * 24 * 3600 * 1000);

		// Run directly on the test thread, so its effects can be checked straight away.
		new AutoCacher().run();
		File cached = new File(cache, "jobCacheA.fcs");
		assertEquals(200, eventsIn(cached));
		assertFalse(old.exists(), "copies older than 5 days go");

		// After the copy is deleted, a second run must not write it again, because the loaded file
		// has not changed since the last cache.
		cached.delete();
		new AutoCacher().run();
		assertFalse(cached.exists(), "an unchanged file is not written again");
	}

	@Test
	@Order(11)
	void aCrashSavesTheFilesAndATemplateThenExits() throws Exception
	{
		File out = new File(dir, "crash");
		out.mkdir();
		// The handler the running program installed as the default is called directly, with the
		// dialogs and system singletons mocked.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		DialogsFacade dialogs = Mockito.mock(DialogsFacade.class);
		Mockito.when(dialogs.getCrashLogFile(anyString())).thenReturn(out);
		SystemWrapper system = Mockito.mock(SystemWrapper.class);

		// Static mocks are active only inside this block and on this thread, which is why the
		// handler is called here rather than from another thread.
		try (MockedStatic<DialogsFacade> d = Mockito.mockStatic(DialogsFacade.class);
				MockedStatic<SystemWrapper> s = Mockito.mockStatic(SystemWrapper.class))
		{
			d.when(DialogsFacade::getInstance).thenReturn(dialogs);
			s.when(SystemWrapper::getInstance).thenReturn(system);
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("test crash"));
		}

		// exit is on the mocked SystemWrapper, so the JVM keeps running for the remaining test.
		Mockito.verify(system).exit(-1);
		// jobCacheA is still the loaded file, so the crash save must contain its 200 events.
		assertEquals(200, eventsIn(new File(out, "jobCacheA.fcs")));
		// The template name must be Recovery_Template_ followed by exactly 14 digits and .gates.
		assertTrue(Arrays.stream(out.list()).anyMatch(n -> n.matches("Recovery_Template_\\d{14}\\.gates")));
	}
	@Test
	@Order(12)
	void aFileNamedWithAnUmlautReadsBackAsSaved() throws Exception
	{
		File file = fcsFile(dir, "jobGr\u00fcn", 0, 200);
		// Built in memory with the same name and event count as the file, as the reference for
		// what was saved.
		DataAwareIteratorInterface saved = MainWindow.facade("jobGr\u00fcn", 0, 200, 50000).getEventDataIterator();
		DataAwareIteratorInterface loaded = new FCSFileLoader(gui.getHardwareConnectionController().getRunDataHousing())
				.loadFCS(file).getFCSFacade().getEventDataIterator();
		// Each iterator is moved to its first event before the unpadded values are compared.
		saved.becomeNext();
		loaded.becomeNext();
		assertArrayEquals(saved.getUnpaddedData(), loaded.getUnpaddedData());
	}
}
