package offlinejobs;

import java.io.File;
import java.util.Random;

import enums.FileLoadOutcome;
import file.FCSFileLoadResult;
import file.FCSFileLoader;
import file.FCSFileManager;
import graphing.FCSSetting;
import graphing.ModifiedPointGen1;
import gui.FCSFileSaver;
import gui.NanoGUI;
import data.structure.MeasurementsDistributeThread;
import model.data.FCSFacade;
import model.data.IFCSFacade;
import model.data.NanoFCS;
import utilities.Constants;

/**
 * FCS files for the offline job tests: written with the program's FCSFileSaver from a Gen1
 * (488 nm) NanoFCS as acquisition builds it, and loaded the way the "Load FCS" menu item loads
 * the files its chooser returns.
 */
final class TestFcs
{
	private TestFcs()
	{
	}

	/** Writes a file of events whose heights scatter around means[] (FL1, FL2, FL3, FSC, BSC). */
	static File write(File dir, String name, int events, int... means) throws Exception
	{
		return write(dir, name, events, fcs -> { }, means);
	}

	/** The same, with the NanoFCS set up further (single-cell keywords, event values) before it is saved. */
	static File write(File dir, String name, int events, java.util.function.Consumer<NanoFCS> setUp, int... means) throws Exception
	{
		NanoGUI gui = NanoGUI.returnGUI();
		NanoFCS fcs = new NanoFCS(name, Constants.EVENT_PARAMETERS_GEN_1, new FCSSetting(),
				gui.getHardwareConnectionController().getRunDataHousing(), 488, 0);
		Random random = new Random(name.hashCode());
		for (int e = 0; e < events; e++)
		{
			int[] ps = new int[Constants.EVENT_PARAMETERS_GEN_1];
			for (int p = 0; p < 5; p++)
			{
				ps[p] = (int) Math.max(1, means[p] * (1 + 0.1 * random.nextGaussian()));
				ps[p + 5] = ps[p] * 2;
			}
			ps[10] = e;
			ps[13] = e;
			fcs.addPoint(new ModifiedPointGen1(ps));
		}
		setUp.accept(fcs);
		File file = new File(dir, name + ".fcs");
		FCSFileSaver.getInstance().save(FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(fcs), file);
		return file;
	}

	/** Loads the files as onLoadFCSFileMenuItemClick does with the chosen files (on the FX thread). */
	static void load(File... files)
	{
		NanoGUI gui = NanoGUI.returnGUI();
		FCSFileManager manager = new FCSFileManager(new FCSFileLoader(gui.getHardwareConnectionController().getRunDataHousing()));
		for (int i = 0; i < files.length; i++)
		{
			FCSFileLoadResult result = manager.validateFCS(files[i], NanoGUI.getFCSFiles());
			if (result.getOutcome() != FileLoadOutcome.Success)
			{
				throw new IllegalStateException(files[i] + ": " + result.getOutcome());
			}
			IFCSFacade facade = result.getFCSFacade();
			gui.duplicateNameUpdate(facade);
			facade.getNanoFCS().setLoadedFile(true);
			gui.getFilePaneFX().getFilePane().addFCS(facade, i == files.length - 1);
			gui.createDefaultPlot();
		}
		gui.updateSelector();
		MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
		gui.getGalleryUsed().completeUpdate();
	}
}
