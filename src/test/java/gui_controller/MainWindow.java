package gui_controller;

import java.io.File;
import java.util.Random;

import java.util.function.Consumer;

import org.mockito.MockedStatic;
import org.mockito.Mockito;

import dialogs.Dialogs;
import javafx.scene.control.MenuItem;

import graphing.FCSSetting;
import graphing.ModifiedPointGen2;
import gui.FCSFileSaver;
import gui.NanoGUI;
import gui.RunningProgram;
import model.data.FCSFacade;
import model.data.IFCSFacade;
import model.data.NanoFCS;
import utilities.Constants;

/** What the file and help job tests share: FCS files, menu items fired with the file choosers answered. */
final class MainWindow
{
	private MainWindow()
	{
	}

	/** A Gen2 488/laser2 facade with the given events, each value drawn around mean. */
	static IFCSFacade facade(String name, int laser2, int events, int mean)
	{
		NanoFCS fcs = new NanoFCS(name, Constants.INDEX_NAMES_GEN2.length, new FCSSetting(),
				NanoGUI.returnGUI().getHardwareConnectionController().getRunDataHousing(), 488, laser2);
		Random random = new Random(events);
		for (int e = 0; e < events; e++)
		{
			int[] ps = new int[Constants.INDEX_NAMES_GEN2.length];
			for (int p = 0; p < ps.length; p++)
			{
				ps[p] = mean + (int) (random.nextGaussian() * mean / 10);
			}
			fcs.addPoint(new ModifiedPointGen2(ps));
		}
		return FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(fcs);
	}

	/** Writes such a facade with the program's own saver. */
	static File fcsFile(File dir, String name, int laser2, int events) throws Exception
	{
		File file = new File(dir, name + ".fcs");
		RunningProgram.onFx(() -> {
			FCSFileSaver.getInstance().save(facade(name, laser2, events, 50000), file);
			return null;
		});
		return file;
	}

	/**
	 * Fires the menu item on the JavaFX thread with the file choosers of dialogs.Dialogs answered
	 * by the stubbing (a native chooser can't be driven here); gives back the stand-in to verify.
	 */
	static void fireWithChoosers(MenuItem item, Consumer<MockedStatic<Dialogs>> stubbing) throws Exception
	{
		RunningProgram.onFx(() -> {
			try (MockedStatic<Dialogs> dialogs = Mockito.mockStatic(Dialogs.class))
			{
				stubbing.accept(dialogs);
				item.fire();
			}
			return null;
		});
	}
}
