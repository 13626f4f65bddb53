/*
 * Starts the program, loads the bundled sample.fcs and draws a rectangle gate named "Middle" on
 * the first plot. It then switches Areas on Axes on and back off. After each switch it checks that
 * the gallery's flag follows, the axes stay FSC-H × BSC-H, and the gate keeps the event count it
 * had when drawn.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import javafx.scene.control.CheckMenuItem;
import model.data.NanoGate;

class AreasOnAxesTest
{
	/**
	 * Display → Areas on Axes, on and off, on a Gen2 file (its -A parameters stand between the
	 * -H ones): the plot stays on FSC-H × BSC-H and its gate on its events.
	 */
	@Test
	void theToggleKeepsThePlotsParametersAndItsGate() throws Exception
	{
		NanoGUI gui = RunningProgram.start();
		RunningProgram.load(new File(AreasOnAxesTest.class.getResource("/sample.fcs").toURI()));
		NanoPlotterPanel plot = gui.getGalleryUsed().getPlots().get(0);
		NanoGraph graph = plot.getNanoGraph();
		RunningProgram.assertTrueWithin(() -> !plot.getButton("rgate").isDisabled(), "the plot's toolbar is enabled");
		assertEquals("FSC-H × BSC-H", axes(plot));

		RunningProgram.onFx(() -> { plot.getButton("rgate").fire(); return null; });
		// Drags between data values 40000 and 60000 on both axes, converted to pixels.
		GateDrawingTest.drag(graph, PlotTestFiles.pixel(graph, 40000, 40000), PlotTestFiles.pixel(graph, 60000, 60000));
		// Types "Middle" into the dialog titled "Name gate" and presses OK.
		RunningProgram.answer(RunningProgram.titled("Name gate"), "Middle", "OK", 10_000);
		RunningProgram.assertTrueWithin(() -> gui.getGates().size() == 1 && gui.getGates().get(0).getGatedPointCount() > 0, "the gate holds events");
		NanoGate gate = gui.getGates().get(0);
		// Reference count, compared after each switch.
		int count = gate.getGatedPointCount();

		CheckMenuItem areas = (CheckMenuItem) RunningProgram.onFx(() -> RunningProgram.menuItem("Areas on Axes"));
		for (boolean on : new boolean[] {true, false})
		{
			// setSelected fixes the item's state and fire runs its action for that state, on the
			// JavaFX thread.
			RunningProgram.onFx(() -> { areas.setSelected(on); areas.fire(); return null; });
			assertEquals(on, gui.getGalleryUsed().isAreaOn);
			assertEquals("FSC-H × BSC-H", axes(plot), "areas on: " + on);
			Thread.sleep(1000);
			// After a 1 s pause, the gate's count is polled until it matches the count taken when
			// the gate was drawn.
			RunningProgram.assertTrueWithin(() -> gate.getGatedPointCount() == count, "the gate keeps its " + count + " events");
		}
	}

	static String axes(NanoPlotterPanel plot)
	{
		// The y parameter comes in a wrapper read with get(); the x parameter is used directly.
		return plot.getNanoFilter().getXParameter() + " × " + plot.getNanoFilter().getYParameter().get();
	}
}
