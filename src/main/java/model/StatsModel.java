/*
 * Holds the statistics for one gate on one plot as display-ready strings: the total count, the
 * share of the parent, and two parallel groups of mean, CV and median (suffixes 1 and 2). A flag
 * marks the one-dimensional case. Nothing is parsed or checked; each getter returns exactly the
 * string it was given.
 */
package model;

/**
 * 
 * This model stores statistics for scatter plots and histogram plots.
 * 
 */
public class StatsModel {

	private String gateName;
	private String plotName;
	private String totalCount;
	private String ofParent;
	private String mean1;
	private String cv1;
	private String median1;
	private String mean2;
	private String cv2;
	private String median2;
	private boolean isOneDimension;

	/**
	 * Ten String arguments come before the flag. They are the gate name, plot name, total count,
	 * share of parent, then mean, CV and median for group 1, then the same three for group 2.
	 * Swapping two of them still compiles.
	 */
	public StatsModel(String GateName, String PlotName, String TotalCount, String OfParent, String Mean1, String Cv1, String Median1, String Mean2, String Cv2, String Median2, boolean IsOneDimension)
	{
		this.gateName = GateName;
		this.plotName = PlotName;
		this.totalCount = TotalCount;
		this.ofParent = OfParent;
		this.mean1 = Mean1;
		this.cv1 = Cv1;
		this.median1 = Median1;
		this.mean2 = Mean2;
		this.cv2 = Cv2;
		this.median2 = Median2;
		this.isOneDimension = IsOneDimension;
	}

	public String getGateName() {
		return gateName;
	}

	public void setGateName(String GateName) {
		this.gateName = GateName;
	}

	public String getPlotName() {
		return plotName;
	}

	public void setPlotName(String PlotName) {
		this.plotName = PlotName;
	}

	public String getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(String TotalCount) {
		this.totalCount = TotalCount;
	}

	public String getOfParent() {
		return ofParent;
	}

	public void setOfParent(String OfParent) {
		this.ofParent = OfParent;
	}

	public String getMean1() {
		return mean1;
	}

	public void setMean1(String Mean1) {
		this.mean1 = Mean1;
	}

	public String getCv1() {
		return cv1;
	}

	public void setCv1(String Cv1) {
		this.cv1 = Cv1;
	}

	public String getMedian1() {
		return median1;
	}

	public void setMedian1(String Median1) {
		this.median1 = Median1;
	}

	public String getMean2() {
		return mean2;
	}

	public void setMean2(String Mean2) {
		this.mean2 = Mean2;
	}

	/**
	 * This flag is independent of the group-2 strings, which are kept as set even when the model
	 * is one-dimensional.
	 */
	public boolean isOneDimension() {
		return isOneDimension;
	}

	public void setOneDimension(boolean IsOneDimension) {
		this.isOneDimension = IsOneDimension;
	}

	public String getCv2() {
		return cv2;
	}

	public void setCv2(String Cv2) {
		this.cv2 = Cv2;
	}

	public String getMedian2() {
		return median2;
	}

	public void setMedian2(String Median2) {
		this.median2 = Median2;
	}

}
