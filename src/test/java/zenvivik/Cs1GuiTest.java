/*
 * Starts the FX toolkit, opens the CS1 program on a new stage and checks that its window is
 * showing and has a connect control.
 */
package zenvivik;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import gui.RunningProgram;
import javafx.stage.Stage;

class Cs1GuiTest
{
	@Test
	void theChillerStirrerProgramOpensItsWindow() throws Exception
	{
		RunningProgram.startToolkit();
		RunningProgram.onFx(() -> {
			new Cs1Gui().start(new Stage());
			return null;
		});

		assertTrue(RunningProgram.onFx(() -> Cs1Gui.getStage().isShowing()));
		assertNotNull(Cs1Gui.getStage().getScene().getRoot().lookup("#connectButton"));
	}
}
