package gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import file.FCSFileLoadResult;
import file.FCSFileLoader;
import file.FCSFileManager;
import graphing.FCSSetting;
import model.data.FCSFacade;
import model.data.IFCSFacade;
import model.data.NanoFCS;

/**
 * FCS files for the plot and gate tests: written by the program's FCSFileSaver, read back through
 * the steps of the File menu's load (FCSFileManager, duplicate names, file tree, default plot).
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

	/** Loads the files as the File menu's "load FCS files" does once they are chosen. */
	static List<IFCSFacade> load(File... files) throws Exception
	{
		NanoGUI gui = NanoGUI.returnGUI();
		return RunningProgram.onFx(() -> {
			FCSFileManager manager = new FCSFileManager(new FCSFileLoader(gui.getHardwareConnectionController().getRunDataHousing()));
			List<IFCSFacade> loaded = new ArrayList<>();
			for (int i = 0; i < files.length; i++)
			{
				FCSFileLoadResult result = manager.validateFCS(files[i], NanoGUI.getFCSFiles());
				IFCSFacade facade = result.getFCSFacade();
				gui.duplicateNameUpdate(facade);
				facade.getNanoFCS().setLoadedFile(true);
				gui.getFilePaneFX().getFilePane().addFCS(facade, i == files.length - 1);
				gui.createDefaultPlot();
				loaded.add(facade);
			}
			gui.updateSelector();
			data.structure.MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
			gui.getGalleryUsed().completeUpdate();
			return loaded;
		});
	}

	/** Waits (up to 10 s) until the condition, checked on the FX thread, holds: filters update in the background. */
	static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			if (RunningProgram.onFx(condition))
			{
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** Starts an action that opens a modal dialog; it runs on the FX thread while the test answers. */
	static void later(Runnable action)
	{
		javafx.application.Platform.runLater(action);
	}

	/**
	 * Waits for a dialog whose title or content text contains the text, enters the answer (when
	 * given) in its text field and presses the button with the label.
	 */
	static void answer(String text, String input, String button) throws Exception
	{
		assertTrueWithin(() -> {
			for (javafx.stage.Window w : javafx.stage.Window.getWindows())
			{
				if (w.getScene() != null && w.getScene().getRoot() instanceof javafx.scene.control.DialogPane)
				{
					javafx.scene.control.DialogPane pane = (javafx.scene.control.DialogPane) w.getScene().getRoot();
					String title = w instanceof javafx.stage.Stage ? ((javafx.stage.Stage) w).getTitle() : "";
					if (String.valueOf(title).contains(text) || String.valueOf(pane.getContentText()).contains(text))
					{
						if (input != null)
						{
							((javafx.scene.control.TextField) pane.lookup(".text-field")).setText(input);
						}
						for (javafx.scene.control.ButtonType type : pane.getButtonTypes())
						{
							if (type.getText().equals(button))
							{
								((javafx.scene.control.Button) pane.lookupButton(type)).fire();
								return true;
							}
						}
					}
				}
			}
			return false;
		}, "dialog " + text);
	}

	static void assertTrueWithin(java.util.concurrent.Callable<Boolean> condition, String what) throws Exception
	{
		org.junit.jupiter.api.Assertions.assertTrue(waitFor(condition), what);
	}

	/**
	 * A mouse event of the program's plot canvas at the pixel (x, y) of the canvas, fired on the FX
	 * thread without waiting (a release may open a dialog).
	 */
	static void mouse(javafx.scene.Node canvas, javafx.event.EventType<javafx.scene.input.MouseEvent> type,
			javafx.scene.input.MouseButton button, double x, double y)
	{
		later(() -> {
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
