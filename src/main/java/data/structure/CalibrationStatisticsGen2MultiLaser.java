package data.structure;

import graphing.ModifiedPoint;

import java.util.ArrayList;

import model.data.IFCSFacade;

/**
 * Calibration statistics for BSC, FSC and FL1-FL5 on two lasers.
 *
 */
public class CalibrationStatisticsGen2MultiLaser extends CalibrationStatisticsBase
{
	public CalibrationStatisticsGen2MultiLaser(IFCSFacade CalibrationFCS, String IP, VersionHousing versionHousing)
	{
		super(CalibrationFCS, IP, versionHousing);

		// The 28 headers match the 14 heights ps[2], ps[4] ... ps[28] (the areas between them are
		// left out), each written as mean then CV. So L1 and L2 of one channel are adjacent.
		mCSVHeader.add("BSC-Mean-L1");
		mCSVHeader.add("BSC-CV-L1");
		mCSVHeader.add("BSC-Mean-L2");
		mCSVHeader.add("BSC-CV-L2");

		mCSVHeader.add("FSC-Mean-L1");
		mCSVHeader.add("FSC-CV-L1");
		mCSVHeader.add("FSC-Mean-L2");
		mCSVHeader.add("FSC-CV-L2");

		mCSVHeader.add("FL1-Mean-L1");
		mCSVHeader.add("FL1-CV-L1");
		mCSVHeader.add("FL1-Mean-L2");
		mCSVHeader.add("FL1-CV-L2");

		mCSVHeader.add("FL2-Mean-L1");
		mCSVHeader.add("FL2-CV-L1");
		mCSVHeader.add("FL2-Mean-L2");
		mCSVHeader.add("FL2-CV-L2");

		mCSVHeader.add("FL3-Mean-L1");
		mCSVHeader.add("FL3-CV-L1");
		mCSVHeader.add("FL3-Mean-L2");
		mCSVHeader.add("FL3-CV-L2");

		mCSVHeader.add("FL4-Mean-L1");
		mCSVHeader.add("FL4-CV-L1");
		mCSVHeader.add("FL4-Mean-L2");
		mCSVHeader.add("FL4-CV-L2");

		mCSVHeader.add("FL5-Mean-L1");
		mCSVHeader.add("FL5-CV-L1");
		mCSVHeader.add("FL5-Mean-L2");
		mCSVHeader.add("FL5-CV-L2");
	}

	@Override
	protected void calculateStats()
	{
		ArrayList<ModifiedPoint> data = mCalibrationFCS.getNanoFCS().getData();

		// BSC FSC and FL1-5 * 2 laser
		for (int channelLoop = 2; channelLoop < 30; channelLoop += 2) // TODO: magic number
		{
			ArrayList<Integer> datum = new ArrayList<>();

			for (ModifiedPoint pt : data)
				datum.add(pt.ps[channelLoop]);

			double mean = GraphStatistics.calculateMean(datum);
			double cv = GraphStatistics.calculateCV(datum, mean);

			mToExportToCSV.add(String.format("%.2f", mean));
			mToExportToCSV.add(String.format("%.2f", cv));
		}
	}
}
