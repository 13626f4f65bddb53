/*
 * Loads two small FCS files into the running program and exercises plot features through simulated
 * mouse events and dialog buttons: a quad gate on the 2D plot, a vertical gate on a 1D histogram,
 * the 1D plot's population, point colours, axis ranges, overlays and smoothing. The event values
 * sit at 10^4, 10^5 and 10^6, so a gate split at 10^5 separates dim from bright, and each check
 * can be an exact count. The tests run in @Order and share state through static fields: the quad
 * gate and the 1D plot from order 1 are used by orders 2 and 3. Waits go through
 * RunningProgram.assertTrueWithin, so a helper that returns null or -1 keeps it polling rather
 * than throwing.
 */
package gui;

import static gui.RunningProgram.press;
import static gui.RunningProgram.titled;
import static gui.RunningProgram.window;
import static javafx.scene.input.MouseButton.PRIMARY;
import static javafx.scene.input.MouseButton.SECONDARY;
import static javafx.scene.input.MouseEvent.MOUSE_CLICKED;
import static javafx.scene.input.MouseEvent.MOUSE_PRESSED;
import static javafx.scene.input.MouseEvent.MOUSE_RELEASED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import data.structure.NanoGUIModel;
import graphing.ModifiedPoint;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import model.GateSelectModel;
import model.data.NanoGate;
import overlay.Overlay2DDataHousing;

/** Quad and vertical gates, gate colour, gate population, plot specs, overlays and smoothing. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OverlayAndGateOptionsTest
{
	/**
	 * Static so all ordered tests share one directory for the written files.
	 */
	@TempDir
	static Path dir;
	static NanoGUI gui;
	static NanoPlotterPanel plot2D;
	static NanoPlotterPanel plot1D;
	static NanoGate quad;

	/** "cells" (selected): four dim events at 10^4 and two bright ones at 10^6; "beads": three at 10^5. */
	@BeforeAll
	static void loadTwoFiles() throws Exception
	{
		gui = RunningProgram.start();
		RunningProgram.load(PlotTestFiles.write(dir.toFile(), "beads", new int[][] {{100000, 100000}, {100000, 100000}, {100000, 100000}}),
				PlotTestFiles.write(dir.toFile(), "cells", new int[][] {
						{10000, 10000}, {10000, 10000}, {10000, 10000}, {10000, 10000}, {1000000, 1000000}, {1000000, 1000000}}));
		plot2D = gui.getGalleryUsed().getPlots().get(0);
		// Six points can only be the "cells" file, which confirms it is the file the default plot
		// shows.
		RunningProgram.assertTrueWithin(() -> plot2D.getNanoFilter().getPointsSize() == 6, "the default plot shows the selected file");
	}

	static NanoGate gateOfType(NanoGate.GateType type)
	{
		// First gate of the type, or null when none exists yet, so polling callers can wait for
		// it.
		return gui.getGates().stream().filter(g -> g.getGateType() == type).findFirst().orElse(null);
	}

	static void click(Node node, javafx.scene.input.MouseButton button, Point2D at)
	{
		// Sends a press and a release at the same point, with no MOUSE_CLICKED in between.
		PlotTestFiles.mouse(node, MOUSE_PRESSED, button, at.getX(), at.getY());
		PlotTestFiles.mouse(node, MOUSE_RELEASED, button, at.getX(), at.getY());
	}

	static Stage stage(String title) throws Exception
	{
		// Waits for the titled window with the same 10_000 limit the dialog presses use, and casts
		// it to Stage.
		return (Stage) window(titled(title), 10_000);
	}

	/** Clicks the colour editor's swatch (0 blue … 9 red) once the editor shows; returns its colour. */
	static java.awt.Color pickColour(int swatch) throws Exception
	{
		Stage editor = stage("Gate Color Selector");
		// Rectangles are taken in lookup order, so the swatch index counts the editor's rectangles
		// from the first.
		Node rect = RunningProgram.onFx(() -> editor.getScene().getRoot().lookupAll("Rectangle").toArray(new Node[0])[swatch]);
		java.awt.Color[] colour = new java.awt.Color[1];
		RunningProgram.onFx(() -> {
			javafx.scene.paint.Color fx = (javafx.scene.paint.Color) ((javafx.scene.shape.Rectangle) rect).getFill();
			// The fill is read before the click and turned into an opaque AWT colour from its
			// float channels, so it can be compared with the AWT colour the gate stores.
			colour[0] = new java.awt.Color((float) fx.getRed(), (float) fx.getGreen(), (float) fx.getBlue());
			return null;
		});
		// Clicked at 5,5, inside the swatch's top-left corner.
		PlotTestFiles.mouse(rect, MOUSE_CLICKED, PRIMARY, 5, 5);
		return colour[0];
	}

	/** A quad gate from the 2D toolbar and a vertical gate on a 1D plot, each split where clicked. */
	@Test
	@Order(1)
	void quadAndVerticalGates() throws Exception
	{
		NanoGraph graph = plot2D.getNanoGraph();
		RunningProgram.onFx(() -> { plot2D.getButton("quadGate").fire(); return null; });
		// The quad is split at 10^5 on both axes: the two events at 10^6 fall upper right and the
		// four at 10^4 lower left.
		click(graph.graphPanel, PRIMARY, PlotTestFiles.pixel(graph, 100000, 100000));
		press(titled("Name Gates"), "OK", 10_000);
		RunningProgram.assertTrueWithin(() -> gateOfType(NanoGate.GateType.QUAD) != null, "quad gate made");
		// Kept in the static field for the population and colour tests.
		quad = gateOfType(NanoGate.GateType.QUAD);
		RunningProgram.assertTrueWithin(() -> quad.upperRight.getGatedPointCount() == 2 && quad.lowerLeft.getGatedPointCount() == 4,
				"upper right holds the bright events, lower left the dim ones");

		plot1D = gui.getGalleryUsed().getPlots().get(1);
		// The second tile is switched to a 1D plot before its vertical-gate button can be used.
		RunningProgram.onFx(() -> { ((Button) plot1D.lookup("#Btn-1D")).fire(); return null; });
		NanoGraph histogram = plot1D.getNanoGraph();
		RunningProgram.assertTrueWithin(() -> !plot1D.getButton("vertGate").isDisabled(), "the 1D toolbar is enabled");
		RunningProgram.onFx(() -> { plot1D.getButton("vertGate").fire(); return null; });
		// X is the pixel for 10^5; the Y of that pixel is discarded in favour of the panel's
		// mid-height, so the click lands inside the histogram area.
		click(histogram.graphPanel, PRIMARY, new Point2D(PlotTestFiles.pixel(histogram, 100000, 1).getX(), histogram.graphPanel.getHeight() / 2));
		press(titled("Name Gates"), "OK", 10_000);
		RunningProgram.assertTrueWithin(() -> gateOfType(NanoGate.GateType.VERTICAL) != null, "vertical gate made");
		NanoGate vertical = gateOfType(NanoGate.GateType.VERTICAL);
		RunningProgram.assertTrueWithin(() -> vertical.leftGate.getGatedPointCount() == 4 && vertical.rightGate.getGatedPointCount() == 2,
				"left of the line the dim events, right the bright ones");
	}

	/** The plot header's "Gate Options" chooses the population the 1D plot shows. */
	@Test
	@Order(2)
	void gateOptionsChooseThePopulation() throws Exception
	{
		RunningProgram.onFx(() -> { ((Button) plot1D.topGraphPanel.lookup(".gateSelection")).fire(); return null; });
		Stage selector = stage("Select Gates");
		RunningProgram.onFx(() -> {
			@SuppressWarnings("unchecked")
			TableView<GateSelectModel> table = (TableView<GateSelectModel>) selector.getScene().getRoot().lookup(".table-view");
			// Ticks the row named like the quad's upper-right quadrant; get() throws if the table
			// has no such row.
			table.getItems().stream().filter(m -> m.getName().equals(quad.upperRight.getName())).findFirst().get().setChecked(true);
			return null;
		});
		press(w -> w == selector, "Apply", 0);
		// The filter must include exactly that quadrant, so only its two bright events remain on
		// the plot.
		assertEquals(List.of(quad.upperRight), plot1D.getNanoFilter().getIncludeGates());
		RunningProgram.assertTrueWithin(() -> plot1D.getNanoFilter().getPointsSize() == 2, "the plot shows only the bright events");
	}

	/** Right-click on the quad gate, Color Points, a quadrant and a colour: its events take the colour. */
	@Test
	@Order(3)
	void colourPoints() throws Exception
	{
		NanoGraph graph = plot2D.getNanoGraph();
		// Right-clicking at the quad's split point selects that gate and opens its menu.
		click(graph.graphPanel, SECONDARY, PlotTestFiles.pixel(graph, 100000, 100000));
		RunningProgram.assertTrueWithin(() -> graph.getCurrentNanoGate() == quad && GateDrawingTest.gateMenu() != null, "the gate menu");
		MenuItem colour = RunningProgram.onFx(() -> GateDrawingTest.gateMenu().getItems().stream()
				.filter(i -> "Color Points".equals(i.getText())).findFirst().get());
		// Queued with later; the dialogs the item opens are then answered from this thread.
		RunningProgram.later(colour::fire);
		press(titled("Color your gates!"), "Upper Right", 10_000);
		java.awt.Color chosen = pickColour(0);
		RunningProgram.assertTrueWithin(() -> chosen.equals(quad.upperRight.getC()), "the quadrant has the colour");
		RunningProgram.assertTrueWithin(() -> {
			int coloured = 0;
			// Walks only the most recent events up to the display count and counts those whose
			// modified point carries the chosen colour; the two bright events must be the only
			// ones.
			model.data.EventDataIteratorInterface it = gui.getCurrentFCS().getDataIteratorForMostRecentEvents(NanoGUIModel.getPointsToDisplay());
			while (it.hasNext())
			{
				it.becomeNext();
				ModifiedPoint p = it.getModifiedPoint();
				coloured += chosen.equals(p.color) ? 1 : 0;
			}
			return coloured == 2;
		}, "the two bright events are drawn in the colour");
	}

	/** Plot Specs sets the plot's axis ranges. */
	@Test
	@Order(4)
	void plotSpecsSetTheRanges() throws Exception
	{
		NanoGraph graph = plot2D.getNanoGraph();
		// Opens Plot Specs from the graph panel's menu; get() throws if the menu has no such item.
		RunningProgram.later(() -> graph.graphPanel.gmenu.getItems().stream().filter(i -> "Plot Specs".equals(i.getText())).findFirst().get().fire());
		Stage specs = stage("Plot Specs");
		RunningProgram.onFx(() -> {
			// The first two text fields in lookup order are taken as X min and X max, which the
			// range check below confirms.
			Node[] fields = specs.getScene().getRoot().lookupAll(".text-field").toArray(new Node[0]);
			((TextField) fields[0]).setText("10000");
			((TextField) fields[1]).setText("100000");
			return null;
		});
		press(w -> w == specs, "OK", 0);
		RunningProgram.assertTrueWithin(() -> graph.getNanoFilter().getXmin() == 10000 && graph.getNanoFilter().getXmax() == 100000, "new X range");
	}

	/**
	 * The tile's Overlay button: the file table, the second file switched on and a colour
	 * for the first, Confirm: the plot draws both files' events; smoothing on it. In
	 * internal mode the next tile offers the 2D overlay, which draws both files too.
	 */
	@Test
	@Order(5)
	void overlays() throws Exception
	{
		List<NanoPlotterPanel> plots = gui.getGalleryUsed().getPlots();
		// The last tile in the gallery is used for the overlay.
		NanoPlotterPanel overlay = plots.get(plots.size() - 1);
		boolean internal = NanoGUIModel.isInternalVersion();
		// Internal mode is switched on only while the Overlay button fires, and the finally block
		// restores the earlier value even if firing throws.
		NanoGUIModel.setInternalVersion(true);
		try
		{
			RunningProgram.onFx(() -> { ((Button) overlay.lookup(".Btn-Overlay")).fire(); return null; });
		}
		finally
		{
			NanoGUIModel.setInternalVersion(internal);
		}
		Stage files = stage("Add FCS files to Overlay Plot");
		@SuppressWarnings("unchecked")
		TableView<Overlay2DDataHousing> table = RunningProgram.onFx(() -> (TableView<Overlay2DDataHousing>) files.getScene().getRoot().lookup(".table-view"));
		// Switches the "beads" row on, then opens the colour editor from the "cells" row's colour
		// box and picks swatch 9.
		RunningProgram.onFx(() -> { row(table, "beads").getActiveBtn().fire(); return null; });
		PlotTestFiles.mouse(row(table, "cells").getColorRec(), MOUSE_CLICKED, PRIMARY, 5, 5);
		java.awt.Color red = pickColour(9);
		press(w -> w == files, "Confirm", 0);
		NanoGraph graph = overlay.getNanoGraph();
		// Both files must be drawn: 3 beads events and 6 cells events.
		RunningProgram.assertTrueWithin(() -> pointsOf(graph, "beads") == 3 && pointsOf(graph, "cells") == 6, "both files drawn");
		assertEquals(red, filter(graph, "cells").getPointsColor());

		CheckMenuItem smooth = (CheckMenuItem) graph.graphPanel.gmenu.getItems().stream().filter(i -> "Smooth Lines".equals(i.getText())).findFirst().get();
		RunningProgram.later(() -> { smooth.setSelected(true); smooth.fire(); });
		Stage factor = stage("Modify Smoothing Factor");
		RunningProgram.onFx(() -> { ((TextField) factor.getScene().getRoot().lookup(".text-field")).setText("50"); return null; });
		press(w -> w == factor, "OK", 0);
		assertTrue(graph.graphPanel.toggleSmoothLines);
		// Factor 50 must leave a positive smoothing value with smoothing switched on.
		assertTrue(graph.graphPanel.getSmoothEpison() > 0);

		// The last tile is looked up again for the 2D overlay button.
		NanoPlotterPanel overlay2D = plots.get(plots.size() - 1);
		RunningProgram.onFx(() -> { ((Button) overlay2D.lookup(".Btn-Overlay-2D")).fire(); return null; });
		Stage files2D = stage("Add FCS files to Overlay Plot");
		@SuppressWarnings("unchecked")
		TableView<Overlay2DDataHousing> table2D = RunningProgram.onFx(() -> (TableView<Overlay2DDataHousing>) files2D.getScene().getRoot().lookup(".table-view"));
		RunningProgram.onFx(() -> { row(table2D, "beads").getActiveBtn().fire(); return null; });
		press(w -> w == files2D, "Confirm", 0);
		RunningProgram.assertTrueWithin(() -> pointsOf(overlay2D.getNanoGraph(), "beads") == 3 && pointsOf(overlay2D.getNanoGraph(), "cells") == 6,
				"both files in the 2D overlay");
		NanoGraph graph2D = overlay2D.getNanoGraph();
		// The beads events all sit at 10^5 on both axes, so this pixel is where the 2D overlay
		// must draw something.
		Point2D beads = PlotTestFiles.pixel(graph2D, 100000, 100000);
		RunningProgram.assertTrueWithin(() -> {
			graph2D.repaint();
			// Each try repaints and snapshots the panel, then checks the 5 by 5 block around the
			// beads pixel, 25 pixels, for any pixel that is not white.
			javafx.scene.image.PixelReader image = graph2D.graphPanel.snapshot(null, null).getPixelReader();
			for (int dx = -2; dx <= 2; dx++)
			{
				for (int dy = -2; dy <= 2; dy++)
				{
					if (!image.getColor((int) beads.getX() + dx, (int) beads.getY() + dy).equals(javafx.scene.paint.Color.WHITE))
					{
						return true;
					}
				}
			}
			return false;
		}, "the 2D overlay draws the events");
	}

	static Overlay2DDataHousing row(TableView<Overlay2DDataHousing> table, String file)
	{
		// get() throws if no row has that file name.
		return table.getItems().stream().filter(h -> h.getName().equals(file)).findFirst().get();
	}

	static NanoFilter filter(NanoGraph graph, String file)
	{
		// First of the graph's filters whose source file has the name, or null.
		return graph.filterList.stream().filter(f -> f.getSourceFCS().getFileName().equals(file)).findFirst().orElse(null);
	}

	static int pointsOf(NanoGraph graph, String file)
	{
		NanoFilter f = filter(graph, file);
		// -1 for a file with no filter, so a count check fails and keeps polling instead of
		// throwing.
		return f == null ? -1 : f.getPointsSize();
	}
}
