/*
 * Drives the running program through its help and internal menu items and checks their effects.
 * The effects are rainbow bead CVs stored on the cartridge record, the chosen instrument guide
 * opened through Desktop, a debug zip written, hidden menus shown by a key chord in the file tree,
 * and a refused Flash N1 password. One program instance is started for the whole class and shared
 * through gui, so state left by one test carries into the next. Dialogs that appear while an
 * action runs are answered by pressLater registrations made before that action. Desktop and the
 * file choosers are replaced with Mockito static mocks only while a menu item fires.
 */
package gui_controller;

import static gui.RunningProgram.button;
import static gui.RunningProgram.menuItem;
import static gui.RunningProgram.onFx;
import static gui.RunningProgram.pressLater;
import static gui.RunningProgram.saying;
import static gui.RunningProgram.titled;
import static gui.RunningProgram.waitFor;
import static gui.RunningProgram.window;
import static gui_controller.MainWindow.fireWithChoosers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import dialogs.Dialogs;
import gui.NanoGUI;
import gui.RunningProgram;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

/** Rainbow-bead CVs, instrument guide, debug bundle, hidden menus, Flash-N1 password. */
class HelpAndInternalsTest
{
	/**
	 * Being static, the temporary directory is created once for the class; the debug bundle is
	 * written into it.
	 */
	@TempDir
	static File dir;
	static NanoGUI gui;

	@BeforeAll
	static void start() throws Exception
	{
		gui = RunningProgram.start();
	}

	@Test
	void rainbowBeadCvsAreStoredWithTheCartridgeRecord() throws Exception
	{
		onFx(() -> {
			menuItem("Save Rainbow Bead CV Info").fire();
			return null;
		});
		Stage dialog = (Stage) window(titled("Rainbow Bead Data Storage"), 0);
		// The confirmation appears while the Apply handler runs, so it must be armed before Apply
		// is fired below.
		pressLater(saying("Are you sure you would like to save this data?"), "Yes", 20_000);
		onFx(() -> {
			List<Spinner<Integer>> spinners = new ArrayList<>();
			// lookupAll yields the dialog's spinners in scene-graph order, and the first four are
			// set to 10, 20, 30 and 40.
			dialog.getScene().getRoot().lookupAll(".spinner").forEach(n -> spinners.add((Spinner<Integer>) n));
			for (int i = 0; i < 4; i++)
			{
				spinners.get(i).getValueFactory().setValue(10 * (i + 1));
			}
			button(dialog.getScene().getRoot(), "Apply").fire();
			return null;
		});

		// The expectations tie spinner order to the record: the first (10) goes to micron shift X,
		// the second (20) to FL1 CV and the fourth (40) to FL3 CV, each list holding one entry
		// after one save; the third value is not checked.
		model.CartridgeTrackingInformationModel cartridge = gui.getModel().getCartridgeTrackingInformationModel();
		assertEquals(List.of(10.0), cartridge.getMicronShiftX());
		assertEquals(List.of(20.0), cartridge.getFL1CV());
		assertEquals(List.of(40.0), cartridge.getFL3CV());
		assertFalse(dialog.isShowing());
	}

	@Test
	void theChosenInstrumentGuideOpens() throws Exception
	{
		// The static mock hands out this Desktop only while the menu item fires; the verify then
		// checks the path built from the guide picked in the prompt, "WOLF G2".
		Desktop desktop = Mockito.mock(Desktop.class);
		pressLater(saying("Please choose the instrument guide"), "WOLF G2", 20_000);
		onFx(() -> {
			try (MockedStatic<Desktop> desktops = Mockito.mockStatic(Desktop.class))
			{
				desktops.when(Desktop::isDesktopSupported).thenReturn(true);
				desktops.when(Desktop::getDesktop).thenReturn(desktop);
				menuItem("WOLF Instrument Guide").fire();
			}
			return null;
		});
		Mockito.verify(desktop).open(new File("files/WOLF G2 Instrument Guide.pdf"));
	}

	@Test
	void debugInformationIsBundledIntoAZip() throws Exception
	{
		File chosen = new File(dir, "debug");

		// The save chooser answers dir/debug with no extension, yet the zip is expected at
		// dir/debug.zip, so the job adds the suffix itself.
		fireWithChoosers(menuItem("Bundle Debug Information"),
				d -> d.when(() -> Dialogs.getSaveFileFX(anyString(), anyString())).thenReturn(chosen));

		try (ZipFile zip = new ZipFile(new File(dir, "debug.zip")))
		{
			List<String> names = zip.stream().map(ZipEntry::getName).collect(java.util.stream.Collectors.toList());
			assertTrue(names.contains("files/config.txt"), names.toString());
			assertTrue(names.contains("logs/wolf.log"), names.toString());
		}
	}

	/**
	 * Sends a key press with Shift and Control down, as the booleans are shift, control, alt and
	 * meta in that order, to the file tree on the JavaFX thread.
	 */
	static void keysInFileTree(KeyCode code) throws Exception
	{
		onFx(() -> {
			gui.getFilePaneFX().getFilePane().getTreeView().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "",
					code, true, true, false, false));
			return null;
		});
	}

	@Test
	void ctrlShiftMInTheFileTreeShowsTheHiddenMenus() throws Exception
	{
		// Holds only while no earlier test in the shared program has pressed Ctrl+Shift+M, since
		// the revealed menus stay visible.
		assertFalse(menuItem("Settings").isVisible());

		keysInFileTree(KeyCode.M);

		assertTrue(menuItem("Settings").isVisible());
		assertTrue(menuItem("Test").isVisible());
		// Flash N1 stays hidden under this chord.
		assertFalse(menuItem("Flash N1").isVisible());
	}

	@Test
	void aWrongFlashN1PasswordIsRefused() throws Exception
	{
		// The refusal dialog is armed before the password is sent, and the AtomicBoolean it
		// returns is polled below with waitFor.
		java.util.concurrent.atomic.AtomicBoolean refused = pressLater(saying("Invalid Password"), "OK", 20_000);
		keysInFileTree(KeyCode.F);
		Stage prompt = (Stage) window(titled("Enter The Password"), 0);
		onFx(() -> {
			PasswordField field = (PasswordField) prompt.getScene().getRoot().lookup(".password-field");
			field.setText("not the password");
			// Firing an ActionEvent at the field acts as pressing Enter in it, which submits the
			// typed text.
			field.fireEvent(new javafx.event.ActionEvent());
			return null;
		});

		// An empty task round-trips through the JavaFX thread so that events queued by the submit
		// have run before the checks.
		onFx(() -> null);
		assertTrue(waitFor(refused::get));
		assertFalse(prompt.isShowing());
		assertFalse(menuItem("Flash N1").isVisible());
	}
}
