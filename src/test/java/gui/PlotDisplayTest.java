/*
 * Drives one loaded plot through its axis menu, toolbar, plot menu, header, drag-and-drop and the
 * main Display menu, as a user would. The tests share the program, the plot and the gallery, and
 * run in the order their Order annotations give, so each one starts from what the one before left.
 * The third test deletes every plot, so the later tests work on the gallery's leftover tile.
 * Context menus are found among the open windows by one item's text, and their items are fired
 * directly on the FX thread.
 */
package gui;

import static gui.RunningProgram.press;
import static gui.RunningProgram.titled;
import static javafx.scene.input.MouseButton.PRIMARY;
import static javafx.scene.input.MouseButton.SECONDARY;
import static javafx.scene.input.MouseEvent.MOUSE_DRAGGED;
import static javafx.scene.input.MouseEvent.MOUSE_PRESSED;
import static javafx.scene.input.MouseEvent.MOUSE_RELEASED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import data.structure.NanoGUIModel;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Window;
import model.data.ParameterType;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlotDisplayTest
{
	/**
	 * Static because the BeforeAll method that writes the file is static.
	 */
	@TempDir
	static Path dir;
	static NanoGUI gui;
	/**
	 * The file's default plot, set once in loadAFile and used by the first three tests.
	 */
	static NanoPlotterPanel plot;

	@BeforeAll
	static void loadAFile() throws Exception
	{
		gui = RunningProgram.start();
		RunningProgram.load(PlotTestFiles.write(dir.toFile(), "display", new int[][] {
				{10000, 20000}, {20000, 40000}, {1000000, 2000000}}));
		plot = gui.getGalleryUsed().getPlots().get(0);
		// The toolbar starts disabled, so the tests wait for the zoom button to be enabled before
		// pressing anything.
		RunningProgram.assertTrueWithin(() -> !plot.getButton("zoom").isDisabled(), "the plot's toolbar is enabled");
	}

	/**
	 * Polls up to 10 s for a showing context menu with that item, then fetches it on the FX
	 * thread; fails the test if none appears.
	 */
	static ContextMenu showingMenu(String withItem) throws Exception
	{
		RunningProgram.assertTrueWithin(() -> menu(withItem) != null, "menu with " + withItem);
		return RunningProgram.onFx(() -> menu(withItem));
	}

	/**
	 * Reads the window list, so it must run on the FX thread, as showingMenu's calls do; returns
	 * null when no showing context menu has an item with exactly that text.
	 */
	static ContextMenu menu(String withItem)
	{
		for (Window w : Window.getWindows())
		{
			if (w instanceof ContextMenu && w.isShowing()
					&& ((ContextMenu) w).getItems().stream().anyMatch(i -> withItem.equals(i.getText())))
			{
				return (ContextMenu) w;
			}
		}
		return null;
	}

	/**
	 * The item is fired directly, so this also works on a menu that an earlier call already hid;
	 * if no item has the text, get() throws and onFx passes that on to the test.
	 */
	static void fire(ContextMenu menu, String text) throws Exception
	{
		RunningProgram.onFx(() -> {
			menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().get().fire();
			menu.hide();
			return null;
		});
	}

	/** Right-click on the X axis offers the parameters; choosing one changes the plot's X axis. */
	@Test
	@Order(1)
	void theAxisMenuChoosesTheParameter() throws Exception
	{
		NanoGraph graph = plot.getNanoGraph();
		ParameterType before = graph.getNanoFilter().getXParameter();
		// A release alone is sent, without a press, and the axis menu still opens at the pixel
		// (20, 10).
		PlotTestFiles.mouse(graph.getXAxisPanel(), MOUSE_RELEASED, SECONDARY, 20, 10);
		ContextMenu axisMenu = showingMenu("FL1-H");
		fire(axisMenu, "FL1-H");
		assertNotEquals(before, graph.getNanoFilter().getXParameter());
		assertEquals("FL1-H", graph.getNanoFilter().getXParameter().toString());
	}

	/** Box zoom, undo, maximum zoom; log scale toggle; regular → density → contour. */
	@Test
	@Order(2)
	void zoomLogAndDensity() throws Exception
	{
		NanoGraph graph = plot.getNanoGraph();
		int xmax = graph.getNanoFilter().getXmax();
		// The drag from (20, 280) to (150, 150) draws a zoom box over part of the data, so Xmax
		// must shrink below its starting value.
		RunningProgram.onFx(() -> { plot.getButton("zoom").fire(); return null; });
		PlotTestFiles.mouse(graph.graphPanel, MOUSE_PRESSED, PRIMARY, 20, 280);
		PlotTestFiles.mouse(graph.graphPanel, MOUSE_DRAGGED, PRIMARY, 150, 150);
		PlotTestFiles.mouse(graph.graphPanel, MOUSE_RELEASED, PRIMARY, 150, 150);
		RunningProgram.assertTrueWithin(() -> graph.getNanoFilter().getXmax() < xmax, "zoomed in");
		RunningProgram.onFx(() -> { plot.getButton("undoZoom").fire(); return null; });
		// Undo restores exactly the Xmax read before the zoom.
		assertEquals(xmax, graph.getNanoFilter().getXmax());
		RunningProgram.onFx(() -> { plot.getButton("defaultZoomBtn").fire(); return null; });
		assertEquals(NanoPlotterPanel.MAX_BOUNDS, graph.getNanoFilter().getXmax());

		boolean log = graph.getNanoFilter().isXlog();
		RunningProgram.onFx(() -> { plot.getButton("allLog").fire(); return null; });
		assertEquals(!log, graph.getNanoFilter().isXlog());
		assertEquals(!log, graph.getNanoFilter().isYlog());
		// A second press puts both axes back, so the later steps see the starting scales.
		RunningProgram.onFx(() -> { plot.getButton("allLog").fire(); return null; });

		// The density button cycles three states: the first press turns density on, the second
		// turns density off and contour on, and the third turns contour off.
		RunningProgram.onFx(() -> { plot.getButton("densityBtn").fire(); return null; });
		assertTrue(graph.getNanoFilter().getDensity());
		RunningProgram.onFx(() -> { plot.getButton("densityBtn").fire(); return null; });
		assertFalse(graph.getNanoFilter().getDensity());
		assertTrue(graph.isContour);
		// onFx passes on any exception from repaint, so this fails if painting the contour plot
		// throws.
		RunningProgram.assertTrueWithin(() -> { graph.repaint(); return true; }, "contour plot paints");
		RunningProgram.onFx(() -> { plot.getButton("densityBtn").fire(); return null; });
		assertFalse(graph.isContour);
	}

	/** Right-click on the plot background: copy to the clipboard, gridlines, duplicate, delete all. */
	@Test
	@Order(3)
	void thePlotMenu() throws Exception
	{
		NanoGraph graph = plot.getNanoGraph();
		// Unlike the axis menu, the plot background gets both a press and a release before its
		// menu shows.
		PlotTestFiles.mouse(graph.graphPanel, MOUSE_PRESSED, SECONDARY, 30, 30);
		PlotTestFiles.mouse(graph.graphPanel, MOUSE_RELEASED, SECONDARY, 30, 30);
		ContextMenu plotMenu = showingMenu("Duplicate plot");
		fire(plotMenu, "Copy plot + gates + file name to clipboard");
		assertTrue(java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(java.awt.datatransfer.DataFlavor.imageFlavor));
		fire(plotMenu, "Toggle Gridlines");
		int plots = gui.getGalleryUsed().getPlots().size();
		fire(plotMenu, "Duplicate plot");
		assertEquals(plots + 1, gui.getGalleryUsed().getPlots().size());
		// The duplicate goes to index plots - 1, the slot just before the gallery's last entry;
		// for example, with plots = 2 the copy is at index 1.
		NanoPlotterPanel copy = gui.getGalleryUsed().getPlots().get(plots - 1);
		assertEquals(graph.getNanoFilter().getXParameter(), copy.getNanoFilter().getXParameter());

		// dropping the copy on the left half of the first plot moves it in front
		RunningProgram.onFx(() -> {
			// The drop handler is called directly, with the copy as the gesture source and the
			// first plot as the target, at x = 1, its left edge.
			plot.getOnDragDropped().handle(new DragEvent(DragEvent.DRAG_DROPPED, null, 1, 1, 1, 1, TransferMode.MOVE, copy, plot, null));
			return null;
		});
		assertEquals(copy, gui.getGalleryUsed().getPlots().get(0));

		// the plot header renames and closes the plot
		RunningProgram.onFx(() -> {
			copy.topGraphPanel.plotNameField.setText("Copy of cells");
			// The name is taken only when Enter is pressed, so setText alone would leave plotName
			// unchanged.
			copy.topGraphPanel.plotNameField.fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "",
					javafx.scene.input.KeyCode.ENTER, false, false, false, false));
			return null;
		});
		assertEquals("Copy of cells", copy.plotName);
		RunningProgram.onFx(() -> { ((javafx.scene.control.Button) copy.topGraphPanel.lookup(".exitBtn")).fire(); return null; });
		assertFalse(gui.getGalleryUsed().getPlots().contains(copy));

		// Fired without waiting, because the item opens a modal confirmation that would block onFx
		// until it is answered.
		RunningProgram.later(() -> graph.graphPanel.gmenu.getItems().stream().filter(i -> "Delete all plots".equals(i.getText())).findFirst().get().fire());
		press(titled("Potential Side Effects Continue?"), "Yes", 10_000);
		// After "Yes", the gallery keeps only the empty tile, which the later tests use as index
		// 0.
		RunningProgram.assertTrueWithin(() -> gui.getGalleryUsed().getPlots().size() == 1, "only the empty tile is left");
	}

	/** Display menu: events displayed, areas on axes, advanced colouring. */
	@Test
	@Order(4)
	void theDisplayMenu() throws Exception
	{
		// Chosen without waiting, because the menu item opens the Display Event Count window.
		RunningProgram.choose("Displayed Events");
		Window dlg = RunningProgram.window(titled("Display Event Count"), 10_000);
		RunningProgram.onFx(() -> {
			@SuppressWarnings("unchecked")
			javafx.scene.control.ComboBox<String> count = (javafx.scene.control.ComboBox<String>) dlg.getScene().getRoot().lookup(".combo-box");
			// Picks the first entry of the count list and presses the window's first button.
			count.getSelectionModel().select(0);
			((javafx.scene.control.Button) dlg.getScene().getRoot().lookup(".button")).fire();
			return null;
		});
		// The count is set after the window closes, so it is polled.
		RunningProgram.assertTrueWithin(() -> NanoGUIModel.getPointsToDisplay() > 0, "points to display set");

		javafx.scene.control.CheckMenuItem areas = (javafx.scene.control.CheckMenuItem) RunningProgram.onFx(() -> RunningProgram.menuItem("Areas on Axes"));
		RunningProgram.onFx(() -> { areas.setSelected(true); areas.fire(); return null; });
		assertTrue(gui.getGalleryUsed().isAreaOn);

		// The Advanced Coloring item toggles the model's flag, so the test compares against the
		// value read before firing.
		boolean colouring = gui.getModel().isColoringDeterminationOn();
		RunningProgram.onFx(() -> { RunningProgram.menuItem("Advanced Coloring").fire(); return null; });
		assertEquals(!colouring, gui.getModel().isColoringDeterminationOn());
	}

	/** Display → Axis Names renames the first channel; a 1D plot of it shows the new name. */
	@Test
	@Order(5)
	void axisNamesRenameTheAxis() throws Exception
	{
		// After the third test, index 0 is the empty tile; its 1D button makes a 1D plot of the
		// first channel.
		NanoPlotterPanel tile = gui.getGalleryUsed().getPlots().get(0);
		RunningProgram.onFx(() -> { ((javafx.scene.control.Button) tile.lookup("#Btn-1D")).fire(); return null; });
		RunningProgram.onFx(() -> { RunningProgram.menuItem("Axis Names").fire(); return null; });
		Window dialog = RunningProgram.window(titled("Axis Name"), 10_000);
		RunningProgram.onFx(() -> {
			javafx.scene.Parent root = dialog.getScene().getRoot();
			// each row: tag, analyte, axis name
			((javafx.scene.control.TextField) root.lookupAll(".text-field").toArray()[2]).setText("CD4");
			root.lookupAll(".button").stream().map(b -> (javafx.scene.control.Button) b).filter(b -> "Apply".equals(b.getText())).findFirst().get().fire();
			return null;
		});
		// The label is polled because the rename reaches the axis after Apply, and it is matched
		// by prefix only.
		RunningProgram.assertTrueWithin(() -> tile.getNanoGraph().getXAxisPanel().getLabel().startsWith("CD4"), "the axis shows the new name");
	}

	/** A plot dropped onto itself stays where it was. */
	@Test
	@Order(6)
	void aPlotDroppedOnItselfStaysInTheGallery() throws Exception
	{
		NanoPlotterPanel first = gui.getGalleryUsed().getPlots().get(0);
		int plots = gui.getGalleryUsed().getPlots().size();
		RunningProgram.onFx(() -> {
			// The same plot is both the gesture source and the target.
			first.getOnDragDropped().handle(new DragEvent(DragEvent.DRAG_DROPPED, null, 1, 1, 1, 1, TransferMode.MOVE, first, first, null));
			return null;
		});
		assertEquals(plots, gui.getGalleryUsed().getPlots().size());
		assertEquals(first, gui.getGalleryUsed().getPlots().get(0));
	}
}
