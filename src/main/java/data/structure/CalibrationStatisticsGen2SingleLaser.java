package data.structure;

import model.data.IFCSFacade;

/**
 * Calibration statistics for the FL1-FL3, FSC and BSC channels of a single laser.
 *
 */
public class CalibrationStatisticsGen2SingleLaser extends CalibrationStatisticsBase
{
	public CalibrationStatisticsGen2SingleLaser(IFCSFacade CalibrationFCS, String IP, VersionHousing versionHousing)
	{
		super(CalibrationFCS, IP, versionHousing);

		// Order matches the base calculateStats: laser 1's FL1, FL2, FL3, FSC and BSC heights,
		// each as mean then CV.
		mCSVHeader.add("FL1-Mean");
		mCSVHeader.add("FL1-CV");
		mCSVHeader.add("FL2-Mean");
		mCSVHeader.add("FL2-CV");
		mCSVHeader.add("FL3-Mean");
		mCSVHeader.add("FL3-CV");
		mCSVHeader.add("FSC-Mean");
		mCSVHeader.add("FSC-CV");
		mCSVHeader.add("BSC-Mean");
		mCSVHeader.add("BSC-CV");
	}
}
