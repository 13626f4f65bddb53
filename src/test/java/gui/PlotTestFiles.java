package gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import graphing.FCSSetting;
import model.data.FCSFacade;
import model.data.NanoFCS;

/**
 * FCS files for the plot and gate tests, written by the program's FCSFileSaver (RunningProgram.load
 * loads them), and mouse events on a plot.
 */
final class PlotTestFiles
{
	private PlotTestFiles()
	{
	}

	/** A Gen1 (488 nm) file; each event is {FL1-H, FSC-H}, the other heights/areas follow FL1-H. */
	static File write(File dir, String name, int[][] fl1Fsc) throws Exception
	{
		NanoGUI gui = NanoGUI.returnGUI();
		return RunningProgram.onFx(() -> {
			NanoFCS fcs = new NanoFCS(name, utilities.Constants.EVENT_PARAMETERS_GEN_1, new FCSSetting(),
					gui.getHardwareConnectionController().getRunDataHousing(), 488, 0);
			fcs.initializeMaxesToDefault();
			List<int[]> rows = new ArrayList<>();
			for (int[] e : fl1Fsc)
			{
				int[] row = new int[utilities.Constants.EVENT_PARAMETERS_GEN_1];
				row[0] = row[1] = row[2] = row[4] = e[0];
				row[3] = e[1];
				for (int i = 5; i < 10; i++)
				{
					row[i] = row[i - 5] * 2;
				}
				row[12] = 10;
				rows.add(row);
			}
			fcs.appendDataPoint(rows, false);
			File f = new File(dir, name + ".fcs");
			FCSFileSaver.getInstance().save(FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(fcs), f);
			return f;
		});
	}

	/**
	 * A mouse event of the program's plot canvas at the pixel (x, y) of the canvas, fired on the FX
	 * thread without waiting (a release may open a dialog).
	 */
	static void mouse(javafx.scene.Node canvas, javafx.event.EventType<javafx.scene.input.MouseEvent> type,
			javafx.scene.input.MouseButton button, double x, double y)
	{
		RunningProgram.later(() -> {
			javafx.geometry.Point2D scene = canvas.localToScene(x, y);
			boolean down = type != javafx.scene.input.MouseEvent.MOUSE_RELEASED;
			javafx.event.Event.fireEvent(canvas, new javafx.scene.input.MouseEvent(type, scene.getX(), scene.getY(),
					scene.getX(), scene.getY(), button, 1, false, false, false, false,
					down && button == javafx.scene.input.MouseButton.PRIMARY, false,
					down && button == javafx.scene.input.MouseButton.SECONDARY, false,
					type == javafx.scene.input.MouseEvent.MOUSE_PRESSED && button == javafx.scene.input.MouseButton.SECONDARY,
					true, null));
		});
	}

	/** Pixel of the data point (x, y) in the plot. */
	static javafx.geometry.Point2D pixel(NanoGraph graph, double x, double y)
	{
		graphing.DoubleDouble p = graph.getNanoFilter().getClickPoint(x, y);
		return new javafx.geometry.Point2D(p.x, p.y);
	}
}
