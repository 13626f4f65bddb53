package gui_controller;

import static gui.RunningProgram.onFx;
import static gui_controller.MainWindow.dialogSaying;
import static gui_controller.MainWindow.fireWithChoosers;
import static gui_controller.MainWindow.menu;
import static gui_controller.MainWindow.menuItem;
import static gui_controller.MainWindow.pressWhenShown;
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
import javafx.stage.Window;

/** Jobs 78-80, 85, 86: rainbow-bead CVs, instrument guide, debug bundle, hidden menus, Flash-N1 password. */
class HelpAndInternalsTest
{
	@TempDir
	static File dir;
	static NanoGUI gui;

	@BeforeAll
	static void start() throws Exception
	{
		gui = RunningProgram.start();
	}

	static Stage window(String title) throws Exception
	{
		return onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
				&& title.equals(((Stage) w).getTitle())).map(w -> (Stage) w).findFirst().orElseThrow());
	}

	@Test
	void rainbowBeadCvsAreStoredWithTheCartridgeRecord() throws Exception
	{
		onFx(() -> {
			menuItem(gui, "Save Rainbow Bead CV Info").fire();
			return null;
		});
		Stage dialog = window("Rainbow Bead Data Storage");
		pressWhenShown(dialogSaying("Are you sure you would like to save this data?"), "Yes");
		onFx(() -> {
			List<Spinner<Integer>> spinners = new ArrayList<>();
			dialog.getScene().getRoot().lookupAll(".spinner").forEach(n -> spinners.add((Spinner<Integer>) n));
			for (int i = 0; i < 4; i++)
			{
				spinners.get(i).getValueFactory().setValue(10 * (i + 1));
			}
			((javafx.scene.control.Button) MainWindow.findButton(dialog.getScene().getRoot(), "Apply")).fire();
			return null;
		});

		model.CartridgeTrackingInformationModel cartridge = gui.getModel().getCartridgeTrackingInformationModel();
		assertEquals(List.of(10.0), cartridge.getMicronShiftX());
		assertEquals(List.of(20.0), cartridge.getFL1CV());
		assertEquals(List.of(40.0), cartridge.getFL3CV());
		assertFalse(dialog.isShowing());
	}

	@Test
	void theChosenInstrumentGuideOpens() throws Exception
	{
		Desktop desktop = Mockito.mock(Desktop.class);
		pressWhenShown(dialogSaying("Please choose the instrument guide"), "WOLF G2");
		onFx(() -> {
			try (MockedStatic<Desktop> desktops = Mockito.mockStatic(Desktop.class))
			{
				desktops.when(Desktop::isDesktopSupported).thenReturn(true);
				desktops.when(Desktop::getDesktop).thenReturn(desktop);
				menuItem(gui, "WOLF Instrument Guide").fire();
			}
			return null;
		});
		Mockito.verify(desktop).open(new File("files/WOLF G2 Instrument Guide.pdf"));
	}

	@Test
	void debugInformationIsBundledIntoAZip() throws Exception
	{
		File chosen = new File(dir, "debug");

		fireWithChoosers(menuItem(gui, "Bundle Debug Information"),
				d -> d.when(() -> Dialogs.getSaveFileFX(anyString(), anyString())).thenReturn(chosen));

		try (ZipFile zip = new ZipFile(new File(dir, "debug.zip")))
		{
			List<String> names = zip.stream().map(ZipEntry::getName).collect(java.util.stream.Collectors.toList());
			assertTrue(names.contains("files/config.txt"), names.toString());
			assertTrue(names.contains("logs/wolf.log"), names.toString());
		}
	}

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
		assertFalse(menu(gui, "Settings").isVisible());

		keysInFileTree(KeyCode.M);

		assertTrue(menu(gui, "Settings").isVisible());
		assertTrue(menu(gui, "Test").isVisible());
		assertFalse(menu(gui, "Flash N1").isVisible());
	}

	@Test
	void aWrongFlashN1PasswordIsRefused() throws Exception
	{
		java.util.concurrent.atomic.AtomicBoolean refused = pressWhenShown(dialogSaying("Invalid Password"), "OK");
		keysInFileTree(KeyCode.F);
		Stage prompt = window("Enter The Password");
		onFx(() -> {
			PasswordField field = (PasswordField) prompt.getScene().getRoot().lookup(".password-field");
			field.setText("not the password");
			field.fireEvent(new javafx.event.ActionEvent());
			return null;
		});

		onFx(() -> null);
		assertTrue(MainWindow.pressed(refused));
		assertFalse(prompt.isShowing());
		assertFalse(menu(gui, "Flash N1").isVisible());
	}
}
