package view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import data.structure.CVOptimizationSettings;
import gui.NanoGUI.OptimizationPosition;
import javafx.application.Platform;
import javafx.util.Pair;

class OptimizationSettingsDlgFXTest {

	@Test
	void picksThePositionWithTheLowestCVOfTheChosenChannel() throws Exception {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// another test started the toolkit
		}
		// one row per X position, one CV per channel FL1, FL2, FL3, FSC, BSC
		ArrayList<ArrayList<Double>> cvs = new ArrayList<>();
		for (List<Double> row : Arrays.asList(
				Arrays.asList(0.03, 0.09, 0.20, 0.10, 0.10),
				Arrays.asList(0.08, 0.06, 0.20, 0.10, 0.10),
				Arrays.asList(0.05, 0.04, 0.20, 0.10, 0.10),
				Arrays.asList(0.07, 0.07, 0.20, 0.10, 0.10))) {
			cvs.add(new ArrayList<>(row));
		}
		CVOptimizationSettings settings = new CVOptimizationSettings();
		settings.setXStartingPosition(-20);
		settings.setXStepSize(2);

		CompletableFuture<OptimizationSettingsDlgFX> dialog = new CompletableFuture<>();
		Platform.runLater(() -> dialog.complete(new OptimizationSettingsDlgFX(OptimizationPosition.FL1, cvs, settings)));
		OptimizationSettingsDlgFX dlg = dialog.get(10, TimeUnit.SECONDS);

		// FL2's lowest CV is at the third position: -20 + 2 * 2 um
		Pair<Double, Double> best = dlg.calculateOptimizedPosition(OptimizationPosition.FL2);
		assertEquals(-16.0, best.getKey(), 1e-9);
		assertEquals(0.04, best.getValue(), 1e-9);
		// no optimization leaves the chip where it is
		assertEquals(0.0, dlg.calculateOptimizedPosition(OptimizationPosition.NO_OPTIMIZATION).getKey(), 1e-9);
		dlg.closeDialog();
	}
}
