/*
 * Drives gate drawing and editing in the running program. One six-event file is loaded once, and
 * ordered tests then draw rectangle, polygon and 1D gates with synthetic mouse events, edit the
 * rectangle through its right-click menu, and check gate geometry directly on NanoGate and
 * NanoEllipseGate objects. The static gui, plot2D and menu fields carry state between tests, so
 * the order annotations matter: test 2 needs the "Bright" gate from test 1 and stores the menu
 * that item() reads. PlotTestFiles.pixel turns data coordinates into panel pixels, so gates are
 * placed in FSC/BSC units rather than at fixed screen positions.
 */
package gui;

import static gui.RunningProgram.answer;
import static gui.RunningProgram.titled;
import static javafx.scene.input.MouseButton.PRIMARY;
import static javafx.scene.input.MouseButton.SECONDARY;
import static javafx.scene.input.MouseEvent.MOUSE_DRAGGED;
import static javafx.scene.input.MouseEvent.MOUSE_PRESSED;
import static javafx.scene.input.MouseEvent.MOUSE_RELEASED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import javafx.geometry.Point2D;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.stage.Window;
import model.data.NanoGate;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GateDrawingTest
{
	/**
	 * JUnit creates one directory for the whole class, because the field is static, and the file
	 * written in loadAFile lives there.
	 */
	@TempDir
	static Path dir;
	static NanoGUI gui;
	static NanoPlotterPanel plot2D;
	/**
	 * Set in the gate-menu test while the menu is showing. item() reads it, so it has to be
	 * assigned before any item lookup.
	 */
	static ContextMenu menu;

	/** Four dim events at (FSC 10^4, BSC 10^4) and two bright ones at (10^6, 10^6). */
	@BeforeAll
	static void loadAFile() throws Exception
	{
		gui = RunningProgram.start();
		// Each row is one event's (FSC, BSC) pair. The two decades between the dim and bright
		// groups let each gate below enclose exactly one group.
		RunningProgram.load(PlotTestFiles.write(dir.toFile(), "gates", new int[][] {
				{10000, 10000}, {10000, 10000}, {10000, 10000}, {10000, 10000}, {1000000, 1000000}, {1000000, 1000000}}));
		plot2D = gui.getGalleryUsed().getPlots().get(0);
		// Loading finishes asynchronously, so the count is polled until all six events reach the
		// default plot.
		RunningProgram.assertTrueWithin(() -> plot2D.getNanoFilter().getPointsSize() == 6, "the default plot shows the file");
	}

	/**
	 * Returns null when no gate has that name, so callers test for null before reading a count.
	 */
	static NanoGate gate(String name)
	{
		return gui.getGates().stream().filter(g -> g.getName().equals(name)).findFirst().orElse(null);
	}

	/**
	 * One press, one drag step and a release at the end point, all on the graph panel. This is
	 * enough for the program to see a drag from one corner to the other.
	 */
	static void drag(NanoGraph graph, Point2D from, Point2D to)
	{
		PlotTestFiles.mouse(graph.graphPanel, MOUSE_PRESSED, PRIMARY, from.getX(), from.getY());
		PlotTestFiles.mouse(graph.graphPanel, MOUSE_DRAGGED, PRIMARY, to.getX(), to.getY());
		PlotTestFiles.mouse(graph.graphPanel, MOUSE_RELEASED, PRIMARY, to.getX(), to.getY());
	}

	/**
	 * A press and release at the same point with no drag in between. In polygon mode each click
	 * adds one vertex.
	 */
	static void click(NanoGraph graph, Point2D at)
	{
		PlotTestFiles.mouse(graph.graphPanel, MOUSE_PRESSED, PRIMARY, at.getX(), at.getY());
		PlotTestFiles.mouse(graph.graphPanel, MOUSE_RELEASED, PRIMARY, at.getX(), at.getY());
	}

	/** Rectangle and polygon gates on the 2D plot, a horizontal gate on a 1D plot, each named by the user. */
	@Test
	@Order(1)
	void theToolbarButtonsAndTheMouseDrawGates() throws Exception
	{
		NanoGraph graph = plot2D.getNanoGraph();
		RunningProgram.onFx(() -> { plot2D.getButton("rgate").fire(); return null; });
		// The corners (3e5, 3e5) and (3e6, 3e6) bracket the two events at 1e6 but not the four at
		// 1e4, hence a gated count of 2.
		drag(graph, PlotTestFiles.pixel(graph, 300000, 300000), PlotTestFiles.pixel(graph, 3000000, 3000000));
		answer(titled("Name gate"), "Bright", "OK", 10_000);
		RunningProgram.assertTrueWithin(() -> gate("Bright") != null && gate("Bright").getGatedPointCount() == 2, "rectangle holds the bright events");

		RunningProgram.onFx(() -> { plot2D.getButton("gate").fire(); return null; });
		// Five clicks trace the square 3000..30000, and the last repeats the first to close it.
		// The square encloses the four events at 1e4.
		for (double[] p : new double[][] {{3000, 3000}, {30000, 3000}, {30000, 30000}, {3000, 30000}, {3000, 3000}})
		{
			click(graph, PlotTestFiles.pixel(graph, p[0], p[1]));
		}
		answer(titled("Name gate"), "Dim", "OK", 10_000);
		RunningProgram.assertTrueWithin(() -> gate("Dim") != null && gate("Dim").getGatedPointCount() == 4, "polygon holds the dim events");
		assertEquals(NanoGate.GateType.RECTANGLE, gate("Bright").getGateType());

		NanoPlotterPanel plot1D = gui.getGalleryUsed().getPlots().get(1);
		// Switches the second plot to a histogram before its 1D gate button is used.
		RunningProgram.onFx(() -> { ((javafx.scene.control.Button) plot1D.lookup("#Btn-1D")).fire(); return null; });
		NanoGraph histogram = plot1D.getNanoGraph();
		RunningProgram.assertTrueWithin(() -> !plot1D.getButton("1Dgate").isDisabled(), "the toolbar is enabled once the plot has events");
		RunningProgram.onFx(() -> { plot1D.getButton("1Dgate").fire(); return null; });
		// A 1D gate spans x only, so both ends of the drag sit at the panel's vertical middle.
		// Their x positions come from 3e5 and 3e6 on the data axis.
		double y = histogram.graphPanel.getHeight() / 2;
		drag(histogram, new Point2D(PlotTestFiles.pixel(histogram, 300000, 1).getX(), y),
				new Point2D(PlotTestFiles.pixel(histogram, 3000000, 1).getX(), y));
		answer(titled("Name gate"), "High", "OK", 10_000);
		RunningProgram.assertTrueWithin(() -> gate("High") != null && gate("High").getGatedPointCount() == 2, "1D gate holds the bright events");
	}

	/** Right-click on a gate opens its menu: rename, enlarge points, delete. */
	@Test
	@Order(2)
	void theGateMenuRenamesEnlargesAndDeletes() throws Exception
	{
		NanoGraph graph = plot2D.getNanoGraph();
		Point2D corner = PlotTestFiles.pixel(graph, 300000, 3000000);
		// The rectangle's top-left corner is at (3e5, 3e6). Ten pixels to its right lies on the
		// gate's top edge, so the secondary click selects the "Bright" gate.
		PlotTestFiles.mouse(graph.graphPanel, MOUSE_PRESSED, SECONDARY, corner.getX() + 10, corner.getY());
		PlotTestFiles.mouse(graph.graphPanel, MOUSE_RELEASED, SECONDARY, corner.getX() + 10, corner.getY());
		RunningProgram.assertTrueWithin(() -> gateMenu() != null, "right-click opens the gate menu");
		NanoGate bright = gate("Bright");
		assertEquals(bright, graph.getCurrentNanoGate());
		menu = RunningProgram.onFx(GateDrawingTest::gateMenu);

		// Queued with later rather than run with onFx, so the test thread stays free to answer the
		// Rename dialog the item opens.
		RunningProgram.later(() -> item(graph, "Rename gate").fire());
		answer(titled("Rename"), "Bright cells", "OK", 10_000);
		RunningProgram.assertTrueWithin(() -> "Bright cells".equals(bright.getName()), "renamed");

		RunningProgram.onFx(() -> { item(graph, "Enlarge Points").fire(); return null; });
		assertTrue(bright.isEnlarged());
		RunningProgram.onFx(() -> { item(graph, "Reduce Points").fire(); return null; });
		assertFalse(bright.isEnlarged());

		// Deletion is checked in two places: the program's gate list and the plot filter's own
		// gate list.
		RunningProgram.onFx(() -> { graph.setCurrentNanoGate(bright); item(graph, "Delete gate").fire(); return null; });
		assertFalse(gui.getGates().contains(bright));
		assertFalse(graph.getNanoFilter().getGates().contains(bright));
	}

	/** The showing context menu that offers "Delete gate". */
	static ContextMenu gateMenu()
	{
		for (Window w : Window.getWindows())
		{
			if (w instanceof ContextMenu && ((ContextMenu) w).getItems().stream().anyMatch(i -> "Delete gate".equals(i.getText())))
			{
				return (ContextMenu) w;
			}
		}
		return null;
	}

	static MenuItem item(NanoGraph graph, String text)
	{
		return menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().get();
	}

	/** Gate rules: an event on the right or top edge of a rectangle is out, just inside is in; fewer than three vertices gate nothing. */
	@Test
	@Order(3)
	void edgesAndTooFewVertices() throws Exception
	{
		// The square spans 100..200 on both axes. For example, (199.9, 199.9) is in, while (200,
		// 150) and (150, 200) on the right and top edges are out. (100, 150) on the left edge is
		// out as well.
		RunningProgram.onFx(() -> {
			NanoGate square = new NanoGate(plot2D.getNanoFilter().getXParameter(), plot2D.getNanoFilter().getYParameter(), "sq", 0, plot2D);
			for (double[] p : new double[][] {{100, 100}, {200, 100}, {200, 200}, {100, 200}})
			{
				square.polygon.addPoint(p[0], p[1]);
			}
			assertTrue(square.inside(150, 150, false));
			assertTrue(square.inside(199.9, 199.9, false));
			assertFalse(square.inside(200, 150, false), "right edge");
			assertFalse(square.inside(150, 200, false), "top edge");
			assertFalse(square.inside(100, 150, false), "left edge");

			NanoGate line = new NanoGate(plot2D.getNanoFilter().getXParameter(), plot2D.getNanoFilter().getYParameter(), "line", 0, plot2D);
			// With only two vertices the gate is a line. Neither getGatedPoints nor inside may
			// count anything for it.
			line.polygon.addPoint(100, 100);
			line.polygon.addPoint(200, 200);
			assertTrue(line.getGatedPoints(plot2D.getNanoFilter().getPoints()).isEmpty());
			assertFalse(line.inside(150, 150, false));
			return null;
		});
	}

	/** An ellipse whose axis is near vertical swaps its axes on loading; a click at an end of its drawn axis still hits it. */
	@Test
	@Order(4)
	void aSteepEllipseGateIsHitWhereItIsDrawn() throws Exception
	{
		RunningProgram.onFx(() -> {
			NanoGate gate = new NanoGate(plot2D.getNanoFilter().getXParameter(), plot2D.getNanoFilter().getYParameter(), "ellipse", 0, plot2D);
			// The axis runs from (100, 50) to (102, 150): 2 px across and 100 px up, so it is
			// nearly vertical.
			NanoEllipseGate ellipse = new NanoEllipseGate(gate, 100, 50, 102, 150);
			ellipse.loadInPoints();
			java.awt.geom.Point2D end = ellipse.getWidthClickPosR();
			// A click 2 px right and 3 px down of the drawn axis end must still count as a hit,
			// which is a distance of 0.
			assertEquals(0, ellipse.findClickDistance((int) end.getX() + 2, (int) end.getY() + 3));
			return null;
		});
	}

	/** A press and release on an ellipse gate without a drag leaves it following the zoom panel. */
	@Test
	@Order(5)
	void anEllipseGateClickedWithoutADragFollowsTheZoomPanel() throws Exception
	{
		RunningProgram.onFx(() -> {
			NanoGate gate = new NanoGate(plot2D.getNanoFilter().getXParameter(), plot2D.getNanoFilter().getYParameter(), "ellipse", 0, plot2D);
			// The axis runs horizontally from (100, 100) to (130, 100). The press and release at
			// its midpoint (115, 100) have no drag between them.
			NanoEllipseGate ellipse = new NanoEllipseGate(gate, 100, 100, 130, 100);
			ellipse.onMousePressedEllipse(115, 100);
			ellipse.onMouseReleaseEllipse(115, 100);
			// The first two zoom points, (50, 50) and (110, 50), lie 60 px apart. The asserted
			// major axis of 60 shows the ellipse took its size from the zoom panel.
			ellipse.updateZoomPosition(new int[] {50, 110, 80, 80, 80}, new int[] {50, 50, 60, 40, 50});
			assertEquals(60, ellipse.getMajorAxis(), 1e-9);
			return null;
		});
	}
}
