package data.structure;

import graphing.ModifiedPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import model.data.IFCSFacade;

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

		// Reads ps[0] to ps[4]: 5 channels give 10 values, matching the ten headers of the
		// single-channel subclasses.
		for (int channelLoop = 0; channelLoop < 5; channelLoop++) // TODO: magic number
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
