package data.structure;

import graphing.ModifiedPoint;

import gui.NanoGUI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import model.data.IFCSFacade;

import utilities.Constants;

/**
 * A class that stores all information gleamed from the Calibration optimization. This should be
 * extended for each type of Calibration Optimization.
 *
 */
public abstract class CalibrationStatisticsBase
{
	/**
	 * Values and headers must stay index-aligned: each subclass adds headers in the same order its
	 * calculateStats appends values.
	 */
	protected List<String> mToExportToCSV;//TODO: Move the CSV export into a different class
	protected List<String> mCSVHeader;//TODO: Move the CSV export into a different class

	protected IFCSFacade mCalibrationFCS;

	protected CalibrationStatisticsBase(IFCSFacade CalibrationFCS, String IP, VersionHousing versionHousing)
	{
		// A null facade is rejected here, because calculateStats reads from it later.
		mCalibrationFCS = Objects.requireNonNull(CalibrationFCS);

		mToExportToCSV = new ArrayList<>();
		mCSVHeader = new ArrayList<>();

		mCSVHeader.add("SerialNumber");
		mToExportToCSV.add(versionHousing.getSerialNumber());
		mCSVHeader.add("FirmwareVersion");
		mToExportToCSV.add(versionHousing.getVersionString());
		mCSVHeader.add("IP-Address");
		mToExportToCSV.add(IP);
		mCSVHeader.add("Unique-ID");
		// The millisecond time is cast to int, so only its low 32 bits are kept and the ID can be
		// negative.
		mToExportToCSV.add("" + (int) System.currentTimeMillis());
		mCSVHeader.add("Date");
		mToExportToCSV.add(new SimpleDateFormat("MM-dd-yyyy HH:mm").format(new Date()));
	}

	/**
	 * Each call appends another set of mean and CV values, so the row matches the header only
	 * after exactly one call.
	 */
	@Override
	public String toString()
	{
		// the stats are calculated and appended here, when the CSV row is built
		calculateStats();

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < mToExportToCSV.size() - 1; i++)
			builder.append(mToExportToCSV.get(i) + ",");

		// The constructor always adds five values, so the list is never empty here.
		builder.append(mToExportToCSV.get(mToExportToCSV.size() - 1));

		return builder.toString();
	}

	public Map<String, String> toMap()
	{
		Map<String, String> map = new HashMap<>();

		// Every value needs a header at the same index, or get throws IndexOutOfBoundsException.
		for (int i = 0; i < mToExportToCSV.size(); i++)
			map.put(mCSVHeader.get(i), mToExportToCSV.get(i));

		return map;
	}

	public String getHeader()
	{
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < mCSVHeader.size() - 1; i++)
			builder.append(mCSVHeader.get(i) + ",");

		builder.append(mCSVHeader.get(mCSVHeader.size() - 1));
		return builder.toString();
	}

	protected void calculateStats()
	{
		ArrayList<ModifiedPoint> data = mCalibrationFCS.getNanoFCS().getData();

		// Reads the FL1, FL2, FL3, FSC and BSC heights: 5 channels give 10 values, matching the
		// ten headers of the single-channel subclasses.
		for (int channelLoop = 0; channelLoop < 5; channelLoop++) // TODO: magic number
		{
			ArrayList<Integer> datum = new ArrayList<>();
			// channel i is ps[i] of a Gen1 point; a Gen2 point holds it where INDEX_NAMES_GEN2
			// names it for laser 1
			int index = NanoGUI.mWolfConfig.isGen2Config() ? Arrays.asList(Constants.INDEX_NAMES_GEN2).indexOf(Constants.INDEX_NAMES[channelLoop] + "-L1") : channelLoop;

			for (ModifiedPoint pt : data)
				datum.add(pt.ps[index]);

			double mean = GraphStatistics.calculateMean(datum);
			double cv = GraphStatistics.calculateCV(datum, mean);

			mToExportToCSV.add(String.format("%.2f", mean));
			mToExportToCSV.add(String.format("%.2f", cv));
		}
	}
}
