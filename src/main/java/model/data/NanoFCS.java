package model.data;

import com.sun.javafx.application.PlatformImpl;

import compensation.alg.Compensation;
import compensation.alg.CompensationMatrixInfo;

import controller.wolf.SingleCellCSVWell;

import data.structure.CollectionStatsModel;
import data.structure.FilterUpdater;
import data.structure.MeasurementsDistributeThread;
import data.structure.RunDataHousing;

import graphing.FCSSetting;
import graphing.FCSSettings;
import graphing.ModifiedPoint;
import graphing.ModifiedPointGen1;
import graphing.ModifiedPointGen2;

import gui.HardwareConnectionController;
import gui.HelperMethods;
import gui.NanoGUI;
import gui.PowerUserSettingsFX;

import gui_controller.AdvancedSettingsController;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import model.CompensationParameterType;
import model.WolfGeneration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.Constants;

/**
 * Holds the events of one FCS file and gives access to its data points by reference or by copy.
 */
public class NanoFCS implements Serializable{
	// Constant Fields
	private static final Logger log = LogManager.getLogger(NanoFCS.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Thread count and queue capacity of the filter-update executor.
	 */
	private static final int MAX_EXECUTOR_SERVICE_SIZE = 1;

	// Mutable Fields
	private File sourceFile;
	private String[] names = null;
	/**
	 * @see FCSSetting#originalName
	 */
	private String[] analyteNames = null;
	/**
	 * @see FCSSetting#originalName
	 */
	private String[] tagNames = null;
	/**
	 * The total number of events observed within the FCS file
	 */
	private int total = 0;
	private double volume = 0.0;
	private int mLaser1, mLaser2; // TODO rename
	private ArrayList<ModifiedPoint> dataPoints;
	private int mStartTimeFirmware;
	private boolean mStartTimeSetFirmware;
	private boolean isRealTimeCompensation = false;
	private long mStartTimeSoftware;
	private boolean mStartTimeSetSoftware;
	private String fileName = "Unnamed_experiment";
	protected int[] maxes = null;
	/** FCS file settings stored in {@link FCSSettings} object */
	private FCSSettings settings;
	private double time = 0.0;
	private String mSingleCellPlateSize;
	private String mSingleCellMode = "None";
	private String mG1GatesUsed;
	private String mG2GatesUsed;
	private String mG3GatesUsed;
	private String mG4GatesUsed;
	private String mG5GatesUsed;
	private String mComments;
	private String focusingWellsStatus = "Off";
	private String mSelection = "";
	private boolean generatedFromCSV;
	private int mTriggerThreshold;
	private String mTriggerChannelName = "";
	private String mLaserTriggerChannelUsed = AbstractLaserComboTypeParameters.LASER1_DEFAULT.frequencyName();
	private CompensationMatrixInfo mMatrix;
	private transient ExecutorService mExecutorService;
	private transient CollectionStatsModel mCollectionStats;

	/**
	 * The number of event parameters based on the wolf {@linkplain WolfGeneration generation}
	 *
	 * @see Constants#EVENT_PARAMETERS_GEN_1
	 */
	private int numberOfEventParameters;

	private boolean isSlugSW;
	private String sortedWellData;
	/** Maxes to be calculated for each event parameter */
	private int[] tempMaxes;
	/** Mins to be calculated for each event parameter */
	private int[] tempMins;

	/**
	 * Constructor for realtime compensated file
	 *
	 * @param fileName                     user defined name for the FCS file
	 * @param EVENT_PARAMETERS             the number of event parameters
	 * @param inputParams                  see {@link FCSSetting}
	 * @param housing                      {@link RunDataHousing}
	 * @param laser1                       see {@link #mLaser1}
	 * @param laser2                       see {@link #mLaser2}
	 * @param isRealTimeCompensation       see {@link #isRealTimeCompensation}
	 */
	public NanoFCS(String fileName, int EVENT_PARAMETERS, FCSSetting inputParams, RunDataHousing housing, int laser1, int laser2,
			boolean isRealTimeCompensation) {
		this(fileName, EVENT_PARAMETERS, inputParams, housing, laser1, laser2);
		// Set after the delegated constructor, so it is still false while that constructor runs.
		this.isRealTimeCompensation = isRealTimeCompensation;
	}

	/**
	 * Initialize a new ExecutorService with custom thread factory
	 */
	private void initExecutorService() {
		// One thread with a queue of one: at most one filter update runs and one waits. Any
		// further submission is dropped without an exception, and so is a submission after
		// shutdown, since the discard handler handles both.
		mExecutorService = new ThreadPoolExecutor(MAX_EXECUTOR_SERVICE_SIZE, MAX_EXECUTOR_SERVICE_SIZE, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(MAX_EXECUTOR_SERVICE_SIZE), threadFactory, new ThreadPoolExecutor.DiscardPolicy());
	}

	/**
	 * @param fileName				user defined name for the FCS file
	 * @param EVENT_PARAMETERS		the number of event parameters
	 * @param inputParams			see {@link FCSSetting}
	 * @param housing				{@link RunDataHousing}
	 * @param laser1				see {@link #mLaser1}
	 * @param laser2				see {@link #mLaser2}
	 */
	public NanoFCS(String fileName, int EVENT_PARAMETERS, FCSSetting inputParams, RunDataHousing housing, int laser1, int laser2) {
		// set laser code, used for graphs and plate labels
		numberOfEventParameters = EVENT_PARAMETERS;
		mLaser1 = laser1;
		setLaser2(laser2);
		// Set name for file
		this.fileName = fileName;
		origName = fileName;
		maxes = new int[numberOfEventParameters];
		names = new String[numberOfEventParameters];
		analyteNames = new String[numberOfEventParameters];
		tagNames = new String[numberOfEventParameters];
		initExecutorService();

		// Initialize empty FCSSettings, populate with new data from input args, and then save as FCSSettings for this NanoFCS object.
		// this becomes our first FCS settings data for this NanoFCS object and will be saved for export
		String[] originalNames = new String[numberOfEventParameters];
		FCSSetting[] settings = new FCSSetting[numberOfEventParameters];
		for (int i = 0; i < numberOfEventParameters; i++) {
			settings[i] = new FCSSetting();
		}
		// When the combo has fewer types than event parameters, names go to the combo's valid
		// indices and all other slots stay "". Otherwise names map one to one.
		int numLaserParams = getLaserCombo().getParameterTypes().length;
		if (numLaserParams != numberOfEventParameters) {
			Arrays.fill(originalNames, "");
			for (int i = 0; i < numLaserParams; i++) {
				originalNames[getLaserCombo().getValidParameterIndices()[i]] = getLaserCombo().getParameterTypes()[i].getOriginalName();
			}
		} else {
			for (int i = 0; i < numLaserParams; i++) {
				originalNames[i] = getLaserCombo().getParameterTypes()[i].getOriginalName();
			}
		}
		for (int i = 0; i < numberOfEventParameters; i++) {
			// These maxes are replaced with the configured maximum by initializeDataSize further
			// down.
			maxes[i] = inputParams.getMax();
			settings[i].setLastByteMultiplier(inputParams.getLastByteMultiplier());
			settings[i].setOriginalName(originalNames[i]);
			settings[i].setAmpDecades(inputParams.getAmpDecades());
			settings[i].setAmpZero(inputParams.getAmpZero());
			settings[i].setBits(inputParams.getBits());
			settings[i].setMax(inputParams.getMax());
			settings[i].setMin(inputParams.getMin());
			settings[i].setUsefulBits(inputParams.getUsefulBits());
		}
		AdvancedSettingsController advancedSettingsController = AdvancedSettingsController.getInstance();
		// Voltages are written into the settings before they are stored on this file.
		advancedSettingsController.updateVoltagesFcsSettings(settings, laser1, laser2);

		// Replaces the empty names array allocated above.
		setNames(getLaserCombo().getCustomGraphAxisLabels());

		FCSSettings saveSettings = new FCSSettings();
		saveSettings.settings = settings;
		this.settings = saveSettings;

		initializeDataSize();
		// A trigger threshold of 0 leaves the trigger channel, threshold and laser at their field
		// defaults.
		setTriggerStatus(advancedSettingsController.getTriggerChannelBox(), advancedSettingsController.getTriggerThreshold(),
				advancedSettingsController.getLaserBeingUsed());

		setmCollectionStats(new CollectionStatsModel(housing, 0.0));
	}

	/**
	 * @param source 									the FCS file that needs to be parsed
	 * @param housing 									{@link RunDataHousing}				
	 */
	public NanoFCS(File source, RunDataHousing housing) {
		// This path allocates no name or max arrays, and numberOfEventParameters stays 0 until
		// set.
		sourceFile = source;
		initExecutorService();
		setmCollectionStats(new CollectionStatsModel(housing, 0.0));
	}

	/**
	 * Set's laser trigger channel calculation, (Forward, A1 or C1)
	 *
	 * @param laserUsed is a string representing a given laser. see {@link AbstractLaserComboTypeParameters#frequencyName()}
	 */
	public void setLaserTriggerChannelCode(String laserUsed) {
		mLaserTriggerChannelUsed = laserUsed;
	}

	/**
	 * Get laser trigger channel calculation, returns the mLaserTriggerChannelUsed if not null or empty, otherwise it defaults to the
	 * laser one code
	 * <p>
	 * 	@see #mLaserTriggerChannelUsed
	 * 	@return the laser trigger channel code string
	 */
	public String getTriggerLaserUsed() {
		if (mLaserTriggerChannelUsed != null && !mLaserTriggerChannelUsed.isEmpty()) {
			return mLaserTriggerChannelUsed;
		} else {
			return AbstractLaserComboTypeParameters.LASER1_DEFAULT.frequencyName();
		}
	}

	/**
	 * Set's the plate size for single cell.
	 *
	 * @param plateSize see {@link SingleCellCSVWell} for details
	 */
	public void setSingleCellPlateSize(String plateSize) {
		mSingleCellPlateSize = plateSize;
	}

	public void setSingleCellMode(String mode) {
		mSingleCellMode = mode;
	}

	public void setG1GateUsed(List<NanoGate> gates) {
		// Each name gets a leading space, so gates A and B give " A B". An empty list gives "",
		// which the getter reports as "No Gate".
		StringBuilder builder = new StringBuilder();
		for (NanoGate gate : gates) {
			builder.append(" " + gate.getSanitizedName());
		}
		setmG1GatesUsed(builder.toString());
	}

	public void setG2GateUsed(List<NanoGate> gates) {
		StringBuilder builder = new StringBuilder();
		for (NanoGate gate : gates) {
			builder.append(" " + gate.getSanitizedName());
		}
		setmG2GatesUsed(builder.toString());
	}
	
	public void setG3GateUsed(List<NanoGate> gates) {
		StringBuilder builder = new StringBuilder();
		for (NanoGate gate : gates) {
			builder.append(" " + gate.getSanitizedName());
		}
		mG3GatesUsed = builder.toString();
	}
	
	public void setG4GateUsed(List<NanoGate> gates) {
		StringBuilder builder = new StringBuilder();
		for (NanoGate gate : gates) {
			builder.append(" " + gate.getSanitizedName());
		}
		mG4GatesUsed = builder.toString();
	}
	
	public void setG5GateUsed(List<NanoGate> gates) {
		StringBuilder builder = new StringBuilder();
		for (NanoGate gate : gates) {
			builder.append(" " + gate.getSanitizedName());
		}
		mG5GatesUsed = builder.toString();
	}

	public String getG1GatesUsed() {
		if (getmG1GatesUsed() == null || getmG1GatesUsed().isEmpty()) {
			return "No Gate";
		} else {
			return getmG1GatesUsed();
		}
	}

	public String getG2GatesUsed() {
		if (getmG2GatesUsed() == null || getmG2GatesUsed().isEmpty()) {
			return "No Gate";
		} else {
			return getmG2GatesUsed();
		}
	}
	
	public String getG3GatesUsed() {
		if (mG3GatesUsed == null || mG3GatesUsed.isEmpty()) {
			return "No Gate";
		} else {
			return mG3GatesUsed;
		}
	}
	
	public String getG4GatesUsed() {
		if (mG4GatesUsed == null || mG4GatesUsed.isEmpty()) {
			return "No Gate";
		} else {
			return mG4GatesUsed;
		}
	}
	
	public String getG5GatesUsed() {
		if (mG5GatesUsed == null || mG5GatesUsed.isEmpty()) {
			return "No Gate";
		} else {
			return mG5GatesUsed;
		}
	}

	protected String getFocusingWellsStatus() {
		return focusingWellsStatus;
	}

	public void setFocusingWellsStatus(String status) {
		focusingWellsStatus = status;
	}

	protected String getSingleCellSelection() {
		return mSelection;
	}

	public void setSelection(String selection) {
		mSelection = selection;
	}

	/**
	 * @see NanoFCS#setSingleCellMode
	 */
	protected String getSingleCellMode() {
		return mSingleCellMode;
	}

	/**
	 * @see NanoFCS#setSingleCellPlateSize
	 */
	protected String getSingleCellPlateSize() {
		return mSingleCellPlateSize;
	}

	/**
	 * Pauses the counts of the collection stats.
	 */
	public void pauseCounts() {
		getCollectionStats().pauseCounts();
	}

	/**
	 * Trigger threshold assigned to this file.
	 */
	public int getTriggerThreshold() {
		return mTriggerThreshold;
	}

	/**
	 * Trigger channel name assigned to this file.
	 */
	public String getTriggerChannelName() {
		return mTriggerChannelName;
	}

	/**
	 * Assigns a specific trigger threshold & channel to this NanoFCS file, if
	 * threshold is 0, the change is ignored.
	 * 
	 * @param triggerChanName
	 * @param triggerThreshold
	 * @param laserUsed
	 */
	public void setTriggerStatus(String triggerChanName, int triggerThreshold, String laserUsed) {
		// With threshold 0 the channel name and laser are left unchanged too, not only the
		// threshold.
		if (triggerThreshold == 0) {
			log.error("NanoFCS file received BSC-0 Trigger Chan/Thresholds, change ignored.");
			return;
		}
		mLaserTriggerChannelUsed = laserUsed;
		mTriggerThreshold = triggerThreshold;
		mTriggerChannelName = triggerChanName;

	}

	/**
	 * terminate current executor service instance and initialize a new one.
	 */
	public void restartExecutor() {
		// shutdownNow interrupts a running update and drops the queued one before a fresh executor
		// replaces it.
		if (!mExecutorService.isShutdown()) {
			mExecutorService.shutdownNow();
		}
		initExecutorService();
	}

	public CompensationMatrixInfo getMatrixUsed() {
		return mMatrix;
	}

	public void setMatrixUsedForComp(CompensationMatrixInfo matrix) {
		mMatrix = matrix;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName, boolean isDuplicate) {
		if (!isDuplicate) {
			// A duplicate keeps the original name of the file it came from.
			this.origName = fileName;
		}
		this.fileName = fileName;
	}

	private String origName;

	public String getOrigName() {
		return origName == null ? "" : origName;
	}

	public void setOrigName(String origName) {
		this.origName = origName;
	}

	public synchronized void initializeDataSize() {
		// Drops all points and resets maxes. The temp min/max arrays, cell count and start times
		// are kept.
		dataPoints = new ArrayList<>();
		initializeMaxesToDefault();
	}

	public String[] getNames() {
		return names;
	}

	public void setNames(String[] names) {
		this.names = names;
	}

	public void setAnalyteNames(String[] analyteNames) {
		this.analyteNames = analyteNames;
	}

	public String[] getAnalyteNames() {
		return analyteNames;
	}

	public void setTagNames(String[] tagNames) {
		this.tagNames = tagNames;
	}

	public String[] getTagNames() {
		return tagNames;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setVolume(double volume) {
		this.volume = volume;
	}

	/**
	 * Set the time ran.
	 * 
	 * @param time
	 */
	public void setTimeRan(double time) {
		this.time = time;
	}

	/**
	 * Returns time ran.
	 */
	public double getTimeRan() {
		return time;
	}

	/**
	 * Sets the number of parameters and gives each a default name "Par n".
	 */
	public void setNumPar(int num_par) {
		numberOfEventParameters = num_par;
		// analyteNames and tagNames keep their old length. names become "Par 1" to "Par n".
		maxes = new int[num_par];
		names = new String[num_par];
		for (int i = 0; i < num_par; i++) {
			names[i] = "Par " + (i + 1);
		}
	}

	/** counter to keep track of events per collection */
	private int currentCellCount = 0;
	/**
	 * Set once per instance on the first parameter-count mismatch and never cleared in this class.
	 */
	public boolean wrongFileWarning = false;

	/**
	 * Builds a point from raw data, tracking min and max values of each parameter.
	 * TODO consolidate calculateDataTotals method and modify {@link ModifiedPoint} to adapt to the
	 * changes.
	 * 
	 * @param pointData
	 * @return point, or null if the data doesn't fit this file or is below the secondary trigger threshold
	 * @see ModifiedPointGen1
	 */
	public ModifiedPoint calculateDataTotals(int[] pointData) {
		// The temp arrays are sized from maxes on first use only. A later change to maxes' length
		// does not resize them.
		if (tempMaxes == null || tempMins == null) {
			this.tempMaxes = new int[this.maxes.length];
			this.tempMins = new int[this.maxes.length];
			Arrays.fill(tempMaxes, 0);
			Arrays.fill(tempMins, Integer.MAX_VALUE);
		}
		// The warning is shown at most once per instance. The flag is checked again inside
		// runLater, so several queued runnables still open one dialog.
		if (pointData.length != maxes.length) {
			if (PlatformImpl.isFxApplicationThread()) {
				if (!wrongFileWarning) {
					wrongFileWarning = true;
					NanoGUI.returnGUI().resetSorter_UIThread();
					HelperMethods.getInstance()
							.JFXInformationDialogModal("You attempted to load "
									+ "data into a file which has different data parameters than the current Wolf Software");
				}
			} else {
				Platform.runLater(() -> {
					if (!wrongFileWarning) {
						wrongFileWarning = true;
						NanoGUI.returnGUI().resetSorter_UIThread();
						HelperMethods.getInstance()
								.JFXInformationDialogModal("You attempted to load "
										+ "data into a file which has different data parameters than the current Wolf Software");
					}
				});
			}
			return null;

		}
		long firmwareTimestamp = 0;
		for (int i = 0; i < pointData.length; i++) {
			if (pointData[i] > tempMaxes[i]) {
				// The stored max is 1.5 times the value that raised it, so 1000 stores 1500, and
				// only values above 1500 raise it again. The double-to-int cast clamps at
				// Integer.MAX_VALUE.
				tempMaxes[i] = (int) (pointData[i] * 1.5);
			}
			if (pointData[i] < tempMins[i]) {
				// The stored min is half the value that lowered it, so 1000 stores 500. tempMins
				// starts at Integer.MAX_VALUE, so the first value always lowers it.
				tempMins[i] = (int) (pointData[i] * .5);
			}
			// pointData[10] is read on the first pass, whatever i is, so Gen1 rows need at least
			// 14 values (indexes 10, 11 and 13 are used). The firmware start is taken once and
			// stays until clearData.
			if (dataPoints.size() == 0 && !mStartTimeSetFirmware) {
				mStartTimeSetFirmware = true;
				mStartTimeFirmware = pointData[10];
			}
			// The software start is taken once, on the first point converted while it is unset,
			// and stays until clearData.
			if (!mStartTimeSetSoftware) {
				mStartTimeSetSoftware = true;
				mStartTimeSoftware = System.currentTimeMillis();
			}
			if (i == 10) { // software time stamp
				firmwareTimestamp = (int) ((pointData[i] - mStartTimeFirmware) / PowerUserSettingsFX.TIME_SCALE_FACTOR);
				// Index 10 is overwritten with the elapsed software time in tenths of a second.
				// For example, 2350 ms gives round(23.5) = 24. The firmware-relative time goes to
				// the point separately.
				pointData[i] = (int) Math.round(((double) (System.currentTimeMillis() - mStartTimeSoftware)) / 100);
			}
			// Values of 2 or less are raised to 2, except time (10) and index 11. This runs after
			// the min/max tracking, so those arrays see the unclamped value.
			if (pointData[i] <= 2 && i != 10 && i != 11) {
				pointData[i] = 2;
			}
		}
		// Index 13 is replaced by a running count. The count advances even when the secondary
		// trigger then rejects the point. reset() sets it back to 0.
		pointData[13] = currentCellCount++;
		if (AdvancedSettingsController.getInstance().isCheckBoxSelected() == true) {
			int index = getSecondaryTriggerIndex();
			// The caller's array has already been changed in place when this returns null. The
			// compared value is the clamped one.
			if (pointData[index] < AdvancedSettingsController.getInstance().getSecTriggerThreshold()) {
				return null;
			}
		}
		ModifiedPoint point = new ModifiedPointGen1(pointData);
		point.setFirmwareTimeStamp(firmwareTimestamp);
		return point;
	}

	/**
	 * Builds a Gen2 point from raw data, tracking min and max values of each parameter.
	 * 
	 * @param pointData
	 * @return ModifiedPointGen2, or null if the data doesn't fit this file or is below the secondary trigger threshold
	 * @see ModifiedPointGen2
	 */
	public ModifiedPoint calculateDataTotalsGen2(int[] pointData) {
		if (this.tempMaxes == null || this.tempMins == null) {
			this.tempMaxes = new int[this.maxes.length];
			this.tempMins = new int[this.maxes.length];
			Arrays.fill(this.tempMaxes, 0);
			Arrays.fill(this.tempMins, Integer.MAX_VALUE);
		}
		if (pointData.length != maxes.length) {
			if (PlatformImpl.isFxApplicationThread()) {
				if (!wrongFileWarning) {
					wrongFileWarning = true;
					NanoGUI.returnGUI().resetSorter_UIThread();
					HelperMethods.getInstance()
							.JFXInformationDialogModal("You attempted to load "
									+ "data into a file which has different data parameters than the current Wolf Software");
				}
			} else {
				Platform.runLater(() -> {
					if (!wrongFileWarning) {
						wrongFileWarning = true;
						NanoGUI.returnGUI().resetSorter_UIThread();
						HelperMethods.getInstance()
								.JFXInformationDialogModal("You attempted to load "
										+ "data into a file which has different data parameters than the current Wolf Software");
					}
				});
			}
			return null;

		}
		long firmwareTimestamp = 0;
		for (int i = 0; i < pointData.length; i++) {
			if (pointData[i] > tempMaxes[i]) {
				tempMaxes[i] = (int) (pointData[i] * 1.5);
			}
			if (pointData[i] < tempMins[i]) {
				tempMins[i] = (int) (pointData[i] * .5);
			}
			if (dataPoints.size() == 0 && !mStartTimeSetFirmware) {
				mStartTimeSetFirmware = true;
				// Gen2 takes its firmware start and time from index 1 rather than index 10.
				mStartTimeFirmware = pointData[1];
			}
			if (!mStartTimeSetSoftware) {
				mStartTimeSetSoftware = true;
				mStartTimeSoftware = System.currentTimeMillis();
			}
			if (i == 1) { // software time stamp
				firmwareTimestamp = (int) ((pointData[i] - mStartTimeFirmware) / PowerUserSettingsFX.TIME_SCALE_FACTOR);
				pointData[i] = (int) Math.round(((double) (System.currentTimeMillis() - mStartTimeSoftware)) / 100);
			}
			// Gen2 clamps only indexes 2 to 29. Indexes 0, 1 and 30 upward keep zero or low
			// values.
			if (pointData[i] <= 2 && i >= 2 && i < 30) { // time and pulses can be
															// zero
				pointData[i] = 2;
			}
		}
		if (AdvancedSettingsController.getInstance().isCheckBoxSelected() == true) {
			int index = getSecondaryTriggerIndex();
			if (pointData[index] < AdvancedSettingsController.getInstance().getSecTriggerThreshold()) {
				return null;
			}
		}
		ModifiedPoint point = new ModifiedPointGen2(pointData);
		point.setFirmwareTimeStamp(firmwareTimestamp);
		return point;
	}

	/**
	 * Index of the secondary trigger channel chosen in advanced settings
	 */
	public int getSecondaryTriggerIndex() {
		// The index is looked up in the Gen2 name table for Gen1 rows too.
		return Arrays.asList(Constants.INDEX_NAMES_GEN2).indexOf(AdvancedSettingsController.getInstance().getEnableSecondaryTriggerChannel());
	}

	/**
	 * Appends a list of raw data points. If the {@link #isRealTimeCompensation} field is true, then it will
	 * apply manual compensation prior to appending all data-points.
	 *
	 * @param rawData       the raw data points, null is ignored
	 * @param shouldRefresh if true, filters and graphs are updated asynchronously afterwards
	 * @see #isRealTimeCompensation
	 * @see #applyRealTimeManualCompensation(List)
	 * @see #updateFiltersAsynchronously()
	 */
	public List<ModifiedPoint> appendDataPoint(List<int[]> rawData, boolean shouldRefresh) {
		List<ModifiedPoint> refWrapper;
		// Conversion runs under the lock as well as the append, because it updates tempMaxes, the
		// cell count and the start times. The refresh runs outside the lock.
		synchronized (this) {
			if (rawData == null) {
				// A null list returns null, not an empty list.
				return null;
			}
			if (isRealTimeCompensation) {
				// Needs mMatrix to be set whenever real-time compensation is on.
				rawData = applyRealTimeManualCompensation(rawData);
			}
			refWrapper = convertDataToModifiedPoint(rawData);
			dataPoints.addAll(refWrapper);
			setTotal(dataPoints.size());
		}

		if (shouldRefresh) {
			// The flag is shared, not per file. updateFiltersAsynchronously consumes it right
			// away.
			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
			updateFiltersAsynchronously();
		}
		return refWrapper;
	}

	public ArrayList<ModifiedPoint> convertDataToModifiedPoint(List<int[]> rawData) {
		ArrayList<ModifiedPoint> refWrapper = new ArrayList<>();
		ModifiedPoint nextPoint;
		for (int[] nx : rawData) {
			if (nx == null) {
				continue;
			}
			// The generation is chosen only by parameter count matching the Gen2 name table.
			if (numberOfEventParameters == Constants.INDEX_NAMES_GEN2.length) {
				nextPoint = calculateDataTotalsGen2(nx);
			} else {
				nextPoint = calculateDataTotals(nx);
			}
			if (nextPoint == null) {
				continue;
			}
			refWrapper.add(nextPoint);
		}
		return refWrapper;
	}

	/**
	 * Apply real time manual compensation to a given list of int[]
	 * see {@link #isRealTimeCompensation}
	 * 
	 * @param rawData a list of int[] to compensate
	 */
	private List<int[]> applyRealTimeManualCompensation(List<int[]> rawData) {
		CompensationParameterType[] channelMatrixParameterTypes = getLaserCombo().getCompensationParameterTypes();
		return Compensation.getInstance().applyCompensation(mMatrix.getCompensationMatrixReadable(), rawData,
				channelMatrixParameterTypes, mMatrix.getOffsets());
	}
	
	/**
	 * Update filters for this file on the executor service, if an update was requested and the GUI isn't updating
	 */
	public void updateFiltersAsynchronously() {
		// getAndSet clears the shared request even when the GUI is updating and the method returns
		// early. That request is dropped, not deferred.
		if (MeasurementsDistributeThread.mShouldUpdateFilters.getAndSet(false)) {
			if (NanoGUI.returnGUI().isGUIUpdating()) {
				return;
			}
			try {
				// The facade is built on the executor thread when the task runs, so it reflects
				// the data at that time, not at submission.
				mExecutorService.submit((Runnable & Serializable)() -> FilterUpdater.getInstance().updateFiltersSynchronously(FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(this)));
			} catch (RuntimeException e) {
				log.warn("updateFilters(), executor service is shutdown or is busy updating plots", e);
			}
		}
	}

	public File getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(File sourceFile) {
		this.sourceFile = sourceFile;
	}

	public double getVolume() {
		return volume;
	}

	public synchronized void addPoint(ModifiedPoint point) {
		dataPoints.add(point);
	}

	/**
	 * Returns a shallow copy of the data points.
	 */
	@Deprecated
	public synchronized ArrayList<ModifiedPoint> getData() {
		// Shallow copy: the list is new, but the points are shared with this file.
		return (ArrayList) dataPoints.clone();
	}

	public synchronized ArrayList<ModifiedPoint> getDataByReference() {
		// The live list: iterating it without holding this instance's lock can meet concurrent
		// appends.
		return dataPoints;
	}

	/**
	 * Returns maxes array for the FCS file.
	 */
	public int[] getMaxes() {
		return maxes;
	}

	public FCSSettings getSettings() {
		return settings;
	}

	/**
	 * @param fcsSettings
	 */
	public void setSettings(FCSSettings fcsSettings) {
		settings = fcsSettings;
	}

	/**
	 * <p>
	 * Clear the data from the data array.
	 * </p>
	 * <b>Attention</b>: also resets the firmware start time
	 */
	public synchronized void clearData() {
		// The cell count and total are not reset here.
		dataPoints.clear();
		mStartTimeSetSoftware = false;
		mStartTimeSetFirmware = false;
		mStartTimeFirmware = 0;
	}

	public void setMaxes(int[] newmaxes) {
		maxes = newmaxes;
	}

	/**
	 * Initialize the maxes array for an FCSFile <br>
	 * used by {@link #initializeDataSize()}
	 */
	public void initializeMaxesToDefault() {
		maxes = new int[numberOfEventParameters];
		// Throws NumberFormatException if the "maximum" setting is not an integer.
		Arrays.fill(maxes, Integer.parseInt(HelperMethods.getConfigSetting("maximum")));
	}

	public boolean isLoadedFile = false;
	/**
	 * Pad the numbers with leading spaces up to 8 characters length. Any number above
	 * this will not be padded with spaces.
	 */
	public static String toString(int value) {
		if (value == 0) {
			return "       0";
		} else {
			// Pads to 8 characters: 42 becomes six spaces then "42". Numbers of 8 or more digits
			// get no padding. Negative values count 0 digits and get 8 spaces.
			int count = 0;
			int temp = value;
			while (temp > 0) {
				temp = temp / 10;
				count++;
			}
			String s = "";
			for (int i = 7 - count; i >= 0; i--) {
				s += " ";
			}
			return s += value;
		}
	}
	/**
	 * Pad the numbers with leading spaces up to 16 characters length. Any number above
	 * this will not be padded with spaces. Zero is padded to 8 characters.
	 */
	public static String toStringDataFields(int value) {
		if (value == 0) {
			return "       0";
		} else {
			// Pads to 16 characters: 42 gets 14 spaces. Zero takes the early branch and is only 8
			// wide.
			int count = 0;
			int temp = value;
			while (temp > 0) {
				temp = temp / 10;
				count++;
			}
			String s = "";
			for (int i = 15 - count; i >= 0; i--) {
				s += " ";
			}
			return s += value;
		}

	}

	public boolean isLoadedFile() {
		return isLoadedFile;
	}

	public void setLoadedFile(boolean isLoadedFile) {
		this.isLoadedFile = isLoadedFile;
	}

	public void reset() {
		currentCellCount = 0;
		getCollectionStats().reset();
		setTotal(0);
	}

	public int getPZTBusyCounts() {
		int count = 0;
		for (ModifiedPoint point : dataPoints) {
			// Counts points whose index 11 is 3. Points with 11 or fewer values are skipped.
			if (point.ps.length > 11 && point.ps[11] == 3) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Get collectionStats object
	 */
	public CollectionStatsModel getCollectionStats() {
		return mCollectionStats;
	}

	/**
	 * Set collection stats for CollectionStats Model, created a new instance
	 */
	public CollectionStatsModel setCollectionStats(RunDataHousing rdh, double time) {
		if (rdh == null) {
			// A null housing is replaced with a fresh one rather than rejected.
			rdh = new RunDataHousing();
		}
		return setmCollectionStats(new CollectionStatsModel(rdh, time));
	}

	/**
	 * Checks if executor service is shutdown
	 *
	 * @return true if shutdown
	 */
	public boolean isExecutorServiceShutdown() {
		return mExecutorService.isShutdown();
	}

	/**
	 * Terminate executor service's threads
	 */
	public void requestExecutorServiceShutdown() {
		if (!mExecutorService.isShutdown()) {
			mExecutorService.shutdown();
		}
	}

	protected boolean wasGeneratedFromSingleCellCSV() {
		return generatedFromCSV;
	}

	public void setGeneratedFromSingleCellCSV(boolean status) {
		generatedFromCSV = status;
	}

	/**
	 * Appends plate analysis points directly to the {@code #dataPoints}
	 *
	 * @param expectedPoints container of the plate data
	 */
	public void appendPlateAnalysisPoints(List<ModifiedPoint> expectedPoints) {
		synchronized (this) {
			dataPoints.addAll(expectedPoints);
			setTotal(dataPoints.size());
		}
		updateFiltersAsynchronously();
	}

	/**
	 * @param tuples tuples to set to this file
	 * @see #mPlateValues
	 */
	public void setTuples(List<SingleCellCSVWell> tuples) {
		mPlateValues = tuples;
	}

	/**
	 * Get list of {@link SingleCellCSVWell} which contains various data used for plate information.
	 */
	protected List<SingleCellCSVWell> getTuples() {
		return mPlateValues;
	}

	private List<SingleCellCSVWell> mPlateValues;

	public void setNumberOfCellsPerWell(int cellsPerWell) {
		mNumCellsPerWell = cellsPerWell;
	}
	public int getNumberOfCellsPerWell() {
		return mNumCellsPerWell;
	}
	private int mNumCellsPerWell = 1;
	private int mDeadVolumesPerPlate;

	public void setDeadVolumeCalculationForPlate(int numOfDeadWasteCalculations) {
	    mDeadVolumesPerPlate = numOfDeadWasteCalculations;
	}

	public int getDeadVolumeForPlate() {
		return mDeadVolumesPerPlate;
	}

	public void setLaser1(int laser1) {
		mLaser1 = laser1;
	}

	public void setLaser2(int laser2) {
		mLaser2 = laser2;
	}

	/**
	 * convenience method to ask laserCombo for laser1 (which laser is used)
	 */
	public int getLaser1() {
		// This returns the combo's value, which can differ from what setLaser1 stored.
		return getLaserCombo().getLaser1();
	}

	/**
	 * convenience method to ask laserCombo for laser2 (which laser is used)
	 */
	public int getLaser2() {
		return getLaserCombo().getLaser2();
	}
	
	/**
	 * Get the laser combo object containing laser1 and laser2 data
	 * 
	 * @return {@link AbstractLaserComboTypeParameters}
	 */
	public AbstractLaserComboTypeParameters getLaserCombo() {
		// Gen1 is chosen by parameter count alone. Gen2 is chosen only when mLaser1 is the default
		// laser. Anything else gives the Unknown combo.
		if (getNumberOfEventParameters() == Constants.EVENT_PARAMETERS_GEN_1) {
			return AbstractLaserComboTypeParameters.getParameterObject(WolfGeneration.Gen1,
					AbstractLaserComboTypeParameters.LASER1_DEFAULT.frequency(), 0); // init by generation
		} else if (mLaser1 == AbstractLaserComboTypeParameters.LASER1_DEFAULT.frequency()) {
			return AbstractLaserComboTypeParameters.getParameterObject(WolfGeneration.Gen2,
					AbstractLaserComboTypeParameters.LASER1_DEFAULT.frequency(), mLaser2); // init by laser1
		} else {
			return AbstractLaserComboTypeParameters.getParameterObject(WolfGeneration.Unknown, 0, 0);
		}
	}

	/**
	 * Get the number of values per point, taken from the first data point if there is one
	 */
	public int eventsPerPoint() {
		int parameterSize = Constants.INDEX_NAMES.length;
		// Each getData call copies the whole list. With no points, the Gen1 name count is the
		// default.
		if (getData().size() >= 1) {
			parameterSize = getData().get(0).ps.length;
		}
		return parameterSize;
	}

	public String getmComments() {
		return mComments;
	}

	public void setmComments(String mComments) {
		this.mComments = mComments;
	}

	public String getmG1GatesUsed() {
		return mG1GatesUsed;
	}

	public void setmG1GatesUsed(String mG1GatesUsed) {
		this.mG1GatesUsed = mG1GatesUsed;
	}

	public String getmG2GatesUsed() {
		return mG2GatesUsed;
	}

	public void setmG2GatesUsed(String mG2GatesUsed) {
		this.mG2GatesUsed = mG2GatesUsed;
	}

	/**
	 * @param mCollectionStats
	 */
	public CollectionStatsModel setmCollectionStats(CollectionStatsModel mCollectionStats) {
		this.mCollectionStats = mCollectionStats;
		return mCollectionStats;
	}

	/**
	 * @return the numberOfEventParameters
	 * @see Constants#EVENT_PARAMETERS_GEN_1
	 */
	public int getNumberOfEventParameters() {
		return numberOfEventParameters;
	}

	/**
	 * Creates a new file holding the given (de)compensated data with this file's names, volume and trigger counts.
	 *
	 * @param compensatedData
	 * @param matrix
	 * @param decomp
	 * @param mHardwareController
	 */
	public NanoFCS createCompensatedFile(ArrayList<int[]> compensatedData, CompensationMatrixInfo matrix, boolean decomp,
			HardwareConnectionController mHardwareController) {

		FCSSetting s = new FCSSetting();
		int eventParameters = getNumberOfEventParameters();
		// The new file has real-time compensation off, so the data is appended as given, without
		// compensating it again.
		NanoFCS compensatedFile = new NanoFCS((decomp ? "DeCompensated Data " : "Compensated Data ") + (getFileName()),
				eventParameters, s, mHardwareController.getRunDataHousing(), getLaser1(), getLaser2());

		// The same names array is shared with this file, not copied.
		compensatedFile.setNames(getNames());
		compensatedFile.initializeMaxesToDefault();
		compensatedFile.setVolume(getVolume());
		// Appended without a refresh, so no filter update is queued for the new file.
		compensatedFile.appendDataPoint(compensatedData, false);

		// The source's latest trigger counts become the new file's previous counts.
		compensatedFile.getCollectionStats().setATriggerPreviousCount(getCollectionStats().getATriggerLatestCount());
		compensatedFile.getCollectionStats().setCTriggerPreviousCount(getCollectionStats().getCTriggerLatestCount());

		// always set compensation
		compensatedFile.setMatrixUsedForComp(matrix);
		// decompensated files carry no matrix
		if (decomp) {
			compensatedFile.setMatrixUsedForComp(null);
		}

		return compensatedFile;
	}

	public void setIsSlugSW(boolean isSlugSW) {
		this.isSlugSW = isSlugSW;
	}

	public boolean isSlugSW() {
		return isSlugSW;
	}

	public void setSortedWellData(String sortedWellData) {
		this.sortedWellData = sortedWellData;
	}

	public String getSortedWellData() {
		return sortedWellData;
	}

	/**
	 * Threads are named "NanoFCS-Executor" and inherit daemon status from the thread that creates
	 * them.
	 */
	transient ThreadFactory threadFactory = r -> new Thread(r, "NanoFCS-Executor");

	public boolean hasNegValues = false;

}
