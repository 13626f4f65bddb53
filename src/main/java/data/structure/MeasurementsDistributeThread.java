/*
 * Runs a daemon loop that, each refresh interval, flushes measurements and updates the
 * controller's view, and every few intervals reapplies the controller's settings and raises the
 * app-update flag. The interval comes from uiRefreshRate when that config value exists and parses.
 * The interval and both flags are static and shared by every instance.
 */
package data.structure;

import config.ConfigSettings;

import gui.HardwareConnectionController;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MeasurementsDistributeThread extends Thread {
	
	private static final Logger log = LogManager.getLogger(MeasurementsDistributeThread.class);
	private final HardwareConnectionController mController;
	
	public static volatile AtomicBoolean mShouldUpdateFilters = new AtomicBoolean(true);
	public static volatile AtomicBoolean mShouldUpdateApp = new AtomicBoolean(true);
	public static int TIME_BETWEEN_MEASUREMENTS = 1000;
	private static String REFRESH_CONFIG = "uiRefreshRate";
	
	public MeasurementsDistributeThread(HardwareConnectionController controller) {
		mController = controller;
		mShouldUpdateFilters.set(true);
		mShouldUpdateApp.set(true);
		
		this.setDaemon(true);
		this.setName("Distribution Thread");
		
		try {
			if(ConfigSettings.doesConfigExist(REFRESH_CONFIG))
				TIME_BETWEEN_MEASUREMENTS = Integer.parseInt(ConfigSettings.get(REFRESH_CONFIG));
		} catch (Exception e) {
			log.error("Error reading uiRefreshRate Property: " + e.getMessage());
		}
	}
	
	@Override
	public void run() {
		int i = 0;
		// Number of refresh cycles in roughly five seconds; at least one
		int iterations = Math.max(1, 5000 / TIME_BETWEEN_MEASUREMENTS);
		while(true) {
			try {
				Thread.sleep(TIME_BETWEEN_MEASUREMENTS);
				GUIDataHousing.flushMeasurements();
				i++;
				mController.updateView();
				
				// At 1000 ms, iterations is 5, so settings are reapplied every fifth cycle, about
				// every 5 s. At 7000 ms, iterations is 1, so they are reapplied every cycle.
				if(i % iterations == 0) {
					synchronized(mController) {
						mController.setNewSettings(mController.getSettings());
					}
					MeasurementsDistributeThread.mShouldUpdateApp.set(true);
					i = 0;
				}
			} catch (InterruptedException e) {
				log.error("Restarting Measurements Distribution Thread, Interrupted: " + e.getMessage());
			}
		}
	}
}
