/*
 * Loads a three-event file and draws a rectangle gate named "Bright" with the same mouse helpers
 * as GateDrawingTest. It then opens Gate Stats and reads the dialog's tree and table on the FX
 * thread. The tree is walked recursively, so the gate is found at whatever depth it sits. The
 * table must hold exactly one row.
 */
package gui;

import static gui.RunningProgram.answer;
import static gui.RunningProgram.titled;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model.GateGraphicNode;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

/** "Gate Stats" shows the gate hierarchy and the gate table of a gate drawn with the mouse. */
class GateHierarchyTest
{
	@TempDir
	static Path dir;

	@Test
	void gateStatsShowsADrawnGateInTheTreeAndTable() throws Exception
	{
		NanoGUI gui = RunningProgram.start();
		// The rectangle drawn below, from 3e5 to 3e6, encloses only the event at 1e6.
		RunningProgram.load(PlotTestFiles.write(dir.toFile(), "tree", new int[][] {{10000, 10000}, {10000, 10000}, {1000000, 1000000}}));
		NanoPlotterPanel plot = gui.getGalleryUsed().getPlots().get(0);
		RunningProgram.assertTrueWithin(() -> plot.getNanoFilter().getPointsSize() == 3, "the default plot shows the file");
		NanoGraph graph = plot.getNanoGraph();
		RunningProgram.onFx(() -> { plot.getButton("rgate").fire(); return null; });
		GateDrawingTest.drag(graph, PlotTestFiles.pixel(graph, 300000, 300000), PlotTestFiles.pixel(graph, 3000000, 3000000));
		answer(titled("Name gate"), "Bright", "OK", 10_000);
		RunningProgram.assertTrueWithin(() -> gui.getGates().stream().anyMatch(g -> g.getName().equals("Bright")), "gate drawn");

		RunningProgram.onFx(() -> { ((Button) gui.lookup("#gateStatsButton")).fire(); return null; });
		Window dialog = RunningProgram.window(titled("Boolean Gate Graphic"), 10_000);
		@SuppressWarnings("unchecked")
		List<String> names = RunningProgram.onFx(() -> {
			List<String> found = new ArrayList<>();
			// The root item passed to collect is not recorded itself; only its descendants are.
			collect(((TreeView<GateGraphicNode>) dialog.getScene().getRoot().lookup(".tree-view")).getRoot(), found);
			return found;
		});
		assertTrue(names.contains("Bright"), names.toString());
		int rows = RunningProgram.onFx(() -> ((TableView<?>) dialog.getScene().getRoot().lookup(".table-view")).getItems().size());
		assertEquals(1, rows);
	}

	/**
	 * Depth-first: each child's name is added before its own children are visited.
	 */
	static void collect(TreeItem<GateGraphicNode> item, List<String> names)
	{
		for (TreeItem<GateGraphicNode> child : item.getChildren())
		{
			names.add(child.getValue().getName());
			collect(child, names);
		}
	}
}
