/*
 * Starts the program through RunningProgram without a sorter and checks that the stage is showing,
 * that it holds the main window as its root, and that the menu bar and the left, center and right
 * panels are present.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import javafx.scene.control.MenuBar;

class WolfLauncherTest
{
	@Test
	void theMainWindowOpensOfflineWithItsPanels() throws Exception
	{
		NanoGUI gui = RunningProgram.start();

		// Stage state is read on the FX thread through onFx.
		assertTrue(RunningProgram.onFx(() -> RunningProgram.stage().isShowing()));
		assertEquals(gui, RunningProgram.stage().getScene().getRoot());
		// Node lookups also go through onFx; the menu bar is found by its id.
		assertTrue(RunningProgram.onFx(() -> gui.lookup("#topMenuBar")) instanceof MenuBar);
		assertNotNull(gui.getLeft(), "left button panel, criteria, sorting controls, file tree");
		assertNotNull(gui.getCenter(), "plot gallery");
		assertNotNull(gui.getRight(), "connection, light source, detection, clogs, CS1 panels");
		assertNotNull(RunningProgram.onFx(() -> gui.lookup("#mConnectToDevice")), "connection status panel");
		assertNotNull(RunningProgram.onFx(() -> gui.lookup("#mAnalyzeButtonFX")), "left button panel");
	}
}
