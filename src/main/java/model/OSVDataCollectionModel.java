package model;

import gui.NanoGUI;

import java.util.ArrayList;
import java.util.List;

/**
 * This model stores OSV events counted in the background while the instrument is scanning,
 * and clog/settling information augmenting the OSV events.
 * 
 */
public class OSVDataCollectionModel {
	/**
	 * Stays 0 until setBSCmedian is called; no sentinel marks an unset median.
	 */
	private int bscMedian;
	private int fscMedian;
	/**
	 * Both detections are off until enabled through the setters.
	 */
	private boolean optIntoClogDetection;
	private boolean optIntoSettlingDetection;
	private List<NanoGUI.OSVCountTracker> osvCounts = new ArrayList<NanoGUI.OSVCountTracker>();

	/** Constructor - Initialize*/
	public OSVDataCollectionModel() {
		this.optIntoClogDetection = false;
		this.optIntoSettlingDetection = false;
	}
	
	/** Set backscatter median */
	public void setBSCmedian(int median) {
		this.bscMedian = median;
	}
	
	/** Set forward scatter median */
	public void setFSCmedian(int median) {
		this.fscMedian = median;
	}
	
	/** Whether or not to opt into clog detection */
	public void setClogDetectionOn(boolean on) {
		this.optIntoClogDetection = on;
	}
	
	/** Whether or not to opt into the settling detection  */
	public void setSettlingDetectionOn(boolean on) {
		this.optIntoSettlingDetection = on;
	}
	
	/** Add an OSV count tracker to the model */
	public void addOSVCounts(NanoGUI.OSVCountTracker counts) {
		this.osvCounts.add(counts);
	}
	
	/** Get backscatter median */
	public int getBSCmedian() {
		return bscMedian;
	}
	
	/** Get forward scatter median */
	public int getFSCmedian() {
		return fscMedian;
	}
	
	/** Whether or not will we opt into clog detection */
	public boolean getClogDetectionOn() {
		return optIntoClogDetection;
	}
	
	/** Whether or not will we opt into sample settling */
	public boolean getSettlingDetectionOn() {
		return optIntoSettlingDetection;
	}
	
	/** Get all the OSV tracking counts */
	public List<NanoGUI.OSVCountTracker> getOSVCounts() {
		return osvCounts;
	}
}
