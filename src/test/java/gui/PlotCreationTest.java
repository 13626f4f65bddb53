/*
 * Loads a three-event file into the shared running program and checks that firing the empty tile's
 * 1D and 2D buttons turns tiles into plots.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.scene.control.Button;

class PlotCreationTest
{
	@TempDir
	Path dir;

	/** The empty tile's 2D and 1D buttons turn it into a plot of the loaded file. */
	@Test
	void theTileButtonsCreate2DAnd1DPlots() throws Exception
	{
		NanoGUI gui = RunningProgram.start();
		File f = PlotTestFiles.write(dir.toFile(), "cells", new int[][] {{1000, 2000}, {3000, 4000}, {500000, 600000}});
		RunningProgram.load(f);
		NanoGallery gallery = gui.getGalleryUsed();
		assertEquals(2, gallery.getPlots().size(), "the default 2D plot and an empty tile");
		assertFalse(gallery.getPlots().get(0).getNanoGraph().is1DGraph);

		RunningProgram.onFx(() -> {
			((Button) gallery.getPlots().get(1).lookup("#Btn-1D")).fire();
			return null;
		});
		RunningProgram.onFx(() -> {
			((Button) gallery.getPlots().get(2).lookup("#Btn-2D")).fire();
			return null;
		});
		// Each fire adds one entry: 2 after loading, 3 after the 1D button on index 1, and 4 after
		// the 2D button on index 2, the tile the first press left.
		assertEquals(4, gallery.getPlots().size());
		NanoGraph oneD = gallery.getPlots().get(1).getNanoGraph();
		assertTrue(oneD.is1DGraph);
		// The filter fills in the background, so its count of the file's three events is polled
		// rather than read once.
		assertTrue(RunningProgram.waitFor(() -> oneD.getNanoFilter().getPointsSize() == 3));
	}
}
