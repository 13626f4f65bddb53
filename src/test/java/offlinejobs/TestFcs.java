package offlinejobs;

import java.io.File;
import java.util.Random;

import graphing.FCSSetting;
import graphing.ModifiedPointGen1;
import gui.FCSFileSaver;
import gui.NanoGUI;
import model.data.FCSFacade;
import model.data.NanoFCS;
import utilities.Constants;

/**
 * FCS files for the offline job tests: written with the program's FCSFileSaver from a Gen1
 * (488 nm) NanoFCS as acquisition builds it (RunningProgram.load loads them).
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
}
