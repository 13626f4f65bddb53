/*
 * Holds the shared state of the chip alignment stage and camera: motor ports and positions,
 * calibrated marker coordinates, exposure and algorithm tuning values, and busy flags. Setters
 * that views must react to call setChanged and then notifyObservers with a tag string, an enum, an
 * image, a boxed number or a chart series list, so observers tell events apart by the argument's
 * type and value; plain setters change state silently. In COC and BUBBLE modes the left/right Z
 * and right XY getters are derived from the left XY marker, and setCenterChannel seeds the Z
 * markers once per first alignment. Motor limits, homing, aligning and motion flags are static, so
 * every instance shares them, and the homing switch persists in user Preferences.
 */
package model.chipAlignment;

import enums.AlignmentMode;

import gui.LaserBurnInMonitor;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Observable;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.chart.XYChart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * Model class for the chip alignment state.
 * Observers are notified whenever positions, modes or alignment status change.
 */
public class ChipAlignmentModel extends Observable {
	private static final Logger log = LogManager.getLogger(ChipAlignmentModel.class);
	/**
	 * Preferences key read by isEnabledAllHomingOperations and written by
	 * setEnabledAllHomingOperations.
	 */
	private static final String IS_HOMING_ENABLED = "is_homing_enabled";
	/**
	 * Static and changed only through setEnableMotorLimits; the limit values themselves stay 0
	 * until setEnableMotorLimits or a set*Limit call assigns them.
	 */
	private static boolean isMotorLimitsEnabled = true;
	/**
	 * Tag strings passed as the notifyObservers argument; observers compare the argument against
	 * these constants to tell which event fired.
	 */
	public static final String ALIGNING_TRUE = "aligningTrue";
	public static final String ALIGNING_FALSE = "aligningFalse";
	public static final String FINISHED_ALIGNMENT = "alignFinished";
	public static final String ABORTED_ALIGNMENT = "alignAborted";
	public static final String OPTIMIZE_FINISHED = "optimizeFinished";
	public static final String OPTIMIZE_SUCCESSFUL = "optimizeWasSuccessful";
	public static final String BUBBLE_SCAN_STARTED = "startedBubbleScan";
	public static final String BUBBLE_SCAN_PAUSED = "pausedBubbleScan";
	public static final String BUBBLE_SCAN_STOPPED = "stoppedBubbleScan";
	public static final String SET_Z_LEFT = "setZLeft";
	public static final String SET_Z_RIGHT = "setZRight";
	/**
	 * Prefixed to the value by setXPos, setYPos and setZPos, giving arguments such as "X,1.5".
	 */
	public static final String X_POSITION_MESSAGE = "X";
	public static final String Y_POSITION_MESSAGE = "Y";
	public static final String Z_POSITION_MESSAGE = "Z";
	public static final String INIT_ALIGN_MODE = "initAlignMode";
	public static final int MAXIMUM_FRAME_RATE = 5;
	public static final float DEFAULT_X_AVERAGE = 2.0f;
	public static final float DEFAULT_Y_AVERAGE = 1.9f;
	public static final float DEFAULT_Z_AVERAGE = 2.0f;
	public static final float X_DISTANCE_CENTER_TO_CHAMBERS = 0.28f;
	public static final float Y_DISTANCE_SORTING_TO_CHAMBERS = -0.08f;
	/**
	 * Used here by getSortingJunction as the Y distance from the center channel to the sorting
	 * junction.
	 */
	public static final float Y_DISTANCE_CENTER_TO_SORTING = 0.2f;
	public static final float OFFSET_CHAMBER_TO_CHAMBER2 = .25f;
	public static final float X_OFFSET_SORTING_JUNCTION_TO_RIGHT_CHAMBER = 0.68f;
	public static final float Y_OFFSET_SORTING_JUNCTION_TO_RIGHT_TOP = -0.3f;
	public static final float Y_OFFSET_SORTING_JUNCTION_TO_RIGHT_BOTTOM = 0.15f;
	public static final float X_DISTANCE_BETWEN_XYMARKERS = 0.35f;
	public static final float X_DISTANCE_BETWEN_TRIANGLE_TIPS = 0.5f;
	/**
	 * Tags sent by setIsHoming, chosen by the new flag value.
	 */
	public static final String HOMING_MESSAGE_TRUE = "isHoming";
	public static final String HOMING_MESSAGE_FALSE = "notHoming";
	// COM port used for connecting to the motors
	private String usbPortX;
	private String usbPortY;
	private String usbPortZ;
	// Alignment distance constants that have been set via calibrate calibration process
	private float xStep1;
	private float yStep1;
	private float zStep1;
	private float xStep2;
	private float yStep2;
	private float zStep2;
	private float xStep3;
	private float yStep3;
	private float zStep3;
	private float distanceSortingJunctionToTriangleY;
	private float distanceTriangleToXY;
	private boolean useInsideTriangleTip;
	private boolean useXYMarker;
	private float xLeftTipToCenter;
	private float xRightTipToCenter;
	private float yTipToCenter;
	private float zTipToCenter;
	private float[] triangleToCenter;
	private AlignmentMode alignMode = AlignmentMode.EPI;
	private boolean pdmsMode;                            // using pdms pip?
	private boolean saturationMode;
	private boolean singleCell;
	/**
	 * Static so setEnableMotorLimits can assign them from a static context; every instance reads
	 * the same values through the instance getters.
	 */
	private static float xLimit;
	private static float yLimit;
	private static float zLimit;
	private float xBacklash;
	private float yBacklash;
	private float zBacklash;
	private BufferedImage cameraImage;
	private int numThreads;
	private double cameraExposure; // In ms
	private double storedCameraExposure; // In ms
	private boolean autoExposure;
	/**
	 * Stage position, read and written only through synchronized accessors so a position and its
	 * notification are set under one lock.
	 */
	private float xPos;
	private float yPos;
	private float zPos;
	/**
	 * Axis end flags set by callers; changing them sends no notification.
	 */
	private boolean isXMin;
	private boolean isXMax;
	private boolean isYMin;
	private boolean isYMax;
	private boolean isZMin;
	private boolean isZMax;
	/**
	 * Stored already scaled by 0.001 by setFinalXOffset and setFinalYOffset.
	 */
	private float finalXOffset = 0.0f;
	private float finalYOffset = 0.0f;
	private boolean polygonsLoadedFromFile = false;
	private int profileGraphSmoothingFactorCOC = 7;
	private int otherGraphSmoothingFactorCOC = 3;
	// for COC calibration:
	private double exposureBeforeSortingJunction = 275;
	private double exposureAfterSortingJunction = 180;
	private int bottomOfCenterChannelPixelLength = 5;
	private int pixelPercentileAfterXY = 25;
	private float moveBeforeStartingCOCAlignment = 80;
	private int innerMarkerPeakOffset = 90;
	private int allowedDistanceFromOffset = 10;
	private boolean alignmentDebug = false;
	private String mWolfSerial;
	private ServoStatus xStatus;
	private ServoStatus yStatus;
	private ServoStatus zStatus;
	/**
	 * Per-axis home counts; hasCompletedHoming requires each to be above zero.
	 */
	private short xHomeCnt;
	private short yHomeCnt;
	private short zHomeCnt;
	private ProgramStatus status;
	/**
	 * Static volatile flags shared by all instances; volatile makes a write on one thread visible
	 * to readers on others.
	 */
	private static volatile boolean isAligning;
	private static volatile boolean isHoming;
	private static volatile boolean isXMoving;
	private static volatile boolean isYMoving;
	private static volatile boolean isZMoving;
	private static volatile boolean stopAlign;
	private boolean firstAlignment;
	private static boolean isGen2 = false;
	private boolean requestChipName;
	private float stepSize;
	private float zLeft;
	private float zRight;
	private int bubbleScanDelay;
	private float bubbleScanLeftXRange;
	private float bubbleScanRightXRange;
	/**
	 * Weight of the running averages: each new marker reading counts for 1/10 and the previous
	 * average for 9/10.
	 */
	private static final int UPDATE_RATIO = 10;

	public static boolean isMotorLimitsEnabled() {
		return isMotorLimitsEnabled;
	}
	/**
	 * Per-axis servo status values stored by setXStatus, setYStatus and setZStatus and printed by
	 * toString.
	 */
	public enum ServoStatus {
		Normal, MoveEnd, HomeEnd, Error
	}
	public enum ProgramStatus {
		PROCESSING, DONE, CLOSED
	}
	/**
	 * Running averages start at zero; setCenterChannel seeds them on the first alignment so they
	 * do not start near zero.
	 */
	private float[] runningAvgLeftZ = new float[3];
	private float[] leftZ = new float[3];
	private boolean leftZFromINI;
	private float[] runningAvgRightZ = new float[3];
	private float[] rightZ = new float[3];
	private boolean rightZFromINI;
	private float[] leftXY = new float[3];
	private float[] rightXY = new float[3];
	private float[] centerChannel = new float[3];
	/**
	 * Y offset added to the center channel in getCalibratedCenterChannel; zero means no
	 * calibration is applied.
	 */
	private Float calibratedChannelYMovement = new Float(0);
	private float[] latestZ = new float[3];
	private float[] latestXY = new float[3];
	private float[] latestCC = new float[3];
	
	/**
	 * Chart series lists replaced whole by the setDataset_* methods and passed to observers as the
	 * notify argument.
	 */
	private ArrayList<XYChart.Series<Number, Number>> dataset_score;
	private ArrayList<XYChart.Series<Number, Number>> dataset_sobel;
		
	/**
	 * Invoked when vertical and horizontal sobel algorithm has completed
	 * @param rows vertical sobel
	 * @param cols horizontal sobel
	 */
	public void setDataset_sobel(int[] rows, int[] cols) {
		// Each array becomes one series with the index as X and the value as Y, e.g. rows {3, 7}
		// gives points (0,3) and (1,7). Observers are notified on the caller's thread, unlike the
		// float[][] overload.
		ArrayList<XYChart.Series<Number, Number>> collection = new ArrayList<XYChart.Series<Number, Number>>();
		XYChart.Series<Number, Number> series1 = new XYChart.Series<>();
		series1.setName("vertical scanning");
		XYChart.Series<Number, Number> series2 = new XYChart.Series<>();
		series2.setName("horizontal scanning");
		
		for (int i = 0; i < rows.length; i++) {
			series1.getData().add(new XYChart.Data<Number, Number>(i, rows[i]));
		}
		for (int i = 0; i < cols.length; i++) {
			series2.getData().add(new XYChart.Data<Number, Number>(i, cols[i]));
		}
		collection.add(series1);
		collection.add(series2);
		this.dataset_sobel = collection;
		setChanged();
		// Observers receive the same list object that is stored in dataset_sobel.
		notifyObservers(dataset_sobel);
	}
	/**
	 * 2D float array
	 * @param data
	 * @param dataLabels
	 */
	public void setDataset_score(float[][] data, String[] dataLabels) {
		// Builds and publishes the series on the JavaFX application thread, so observers of this
		// overload run there and the caller returns before dataset_score changes.
		Platform.runLater(() -> {
			
			// A label count that differs from the series count logs and returns without replacing
			// dataset_score or notifying observers.
			if(data.length != dataLabels.length) {
				log.debug("not enough data labels or too many.");
				return;
			}
			
			ArrayList<XYChart.Series<Number, Number>> collection = new ArrayList<XYChart.Series<Number, Number>>();
			for (int i = 0; i < data.length; i++) {
				XYChart.Series<Number, Number> s1 = new XYChart.Series<>();
				s1.setName(dataLabels[i]);
				// Inner arrays may differ in length; each point's X is its index j within its own
				// array.
				for (int j = 0; j < data[i].length; j++) {
					s1.getData().add(new XYChart.Data<Number, Number>(j, data[i][j]));
				}
				collection.add(s1);
			}
		
			this.dataset_score = collection;

			setChanged();
			notifyObservers(dataset_score);
		});
		
	}
	
	/**
	 * Invoked when algorithm has completed
	 * @param top data
	 * @param bot data
	 * @param left data
	 * @param right data
	 */
	public void setDataset_score(double[] top, double[] bot, double[] left, double[] right) {
		ArrayList<XYChart.Series<Number, Number>> collection = new ArrayList<XYChart.Series<Number, Number>>();
		XYChart.Series<Number, Number> series1 = new XYChart.Series<>();
		series1.setName("top");
		XYChart.Series<Number, Number> series2 = new XYChart.Series<>();
		series2.setName("bot");
		XYChart.Series<Number, Number> series3 = new XYChart.Series<>();
		series3.setName("left");
		XYChart.Series<Number, Number> series4 = new XYChart.Series<>();
		series4.setName("right");
		
		// The loop is bounded by top.length, so bot, left and right must each hold at least as
		// many elements as top.
		for (int i = 0; i < top.length; i++) {	
			series1.getData().add(new XYChart.Data<>(i, top[i]));
			series2.getData().add(new XYChart.Data<>(i, bot[i]));
			series3.getData().add(new XYChart.Data<>(i, left[i]));
			series4.getData().add(new XYChart.Data<>(i, right[i]));
		}
	
		collection.add(series1);
		collection.add(series2);
		collection.add(series3);
		collection.add(series4);
		this.dataset_score = collection;
		setChanged();
		notifyObservers(dataset_score);
	}
	
	public void setDataset_score(float[] top, float[] bot) {
		ArrayList<XYChart.Series<Number, Number>> collection = new ArrayList<XYChart.Series<Number, Number>>();
		XYChart.Series<Number, Number> series1 = new XYChart.Series<>();
		series1.setName("top");
		XYChart.Series<Number, Number> series2 = new XYChart.Series<>();
		series2.setName("bot");
		// Bounded by top.length, so bot must be at least as long as top.
		for (int i = 0; i < top.length; i++) {	
			series1.getData().add(new XYChart.Data<>(i, top[i]));
			series2.getData().add(new XYChart.Data<>(i, bot[i]));
		}
	
		collection.add(series1);
		collection.add(series2);
		this.dataset_score = collection;
		setChanged();
		notifyObservers(dataset_score);
	}
	
	

	public void setFirstAlignment(boolean firstAlignment) {
		this.firstAlignment = firstAlignment;
	}
	public boolean isFirstAlignment() {
		return firstAlignment;
	}
	public String getUsbPortX () { return usbPortX; }
	public void setUsbPortX (String usbPortX) { this.usbPortX = usbPortX; }
	public String getUsbPortY () { return usbPortY; }
	public void setUsbPortY (String usbPortY) { this.usbPortY = usbPortY; }
	public String getUsbPortZ () { return usbPortZ; }
	public void setUsbPortZ (String usbPortZ) { this.usbPortZ = usbPortZ; }
	public float getXStep1 () { return xStep1; }
	public void setXStep1 (float value) { this.xStep1 = value; }
	public float getYStep1 () { return yStep1; }
	public void setYStep1 (float value) { this.yStep1 = value; }
	public float getZStep1 () { return zStep1; }
	public void setZStep1 (float value) { this.zStep1 = value; }
	public float getXStep2 () { return xStep2; }
	public void setXStep2 (float value) { this.xStep2 = value; }
	public float getYStep2 () { return yStep2; }
	public void setYStep2 (float value) { this.yStep2 = value; }
	public float getZStep2 () { return zStep2; }
	public void setZStep2 (float value) { this.zStep2 = value; }
	public boolean getUseXYMarker () { return useXYMarker; }
	public void setUseXYMarker (boolean useXYMarker) { this.useXYMarker = useXYMarker; }
	public float getXLeftTipToCenter () { return xLeftTipToCenter; }
	public void setXLeftTipToCenter (float x) { this.xLeftTipToCenter = x; }
	public float getXRightTipToCenter () { return xRightTipToCenter; }
	public void setXRightTipToCenter (float x) { this.xRightTipToCenter = x; }
	public float getYTipToCenter () { return yTipToCenter; }
	public void setYTipToCenter (float y) { this.yTipToCenter = y; }
	public float getZTipToCenter () { return zTipToCenter; }
	public void setZTipToCenter (float z) { this.zTipToCenter = z; }
	public void setUseInsideTriangleTip (boolean useInsideTriangleTip) { this.useInsideTriangleTip = useInsideTriangleTip; }
	public boolean getUseInsideTriangleTip () { return useInsideTriangleTip; }
	public float getXStep3 () { return xStep3; }
	public void setXStep3 (float value) { this.xStep3 = value; }
	public float getYStep3 () { return yStep3; }
	public void setYStep3 (float value) { this.yStep3 = value; }
	public float getZStep3 () { return zStep3; }
	public void setZStep3 (float value) { this.zStep3 = value; }
	public float[] getTriangleToCenter () { return triangleToCenter; }
	public void setTriangleToCenter (float[] value) { this.triangleToCenter = value; }
	public void setPDMSMode (boolean active) { this.pdmsMode = active; }
	public boolean getPDMSMode () { return pdmsMode; }
	public boolean getSaturationMode() {return this.saturationMode;}
	public void setSaturationMode( boolean saturationMode ) {this.saturationMode = saturationMode;}
	public void setRequestChipName (boolean active) { this.requestChipName = active; }
	public boolean getRequestChipName () { return requestChipName; }
	public void setBubbleScanDelay (int delay) { this.bubbleScanDelay = delay; }
	public int getBubbleScanDelay () { return bubbleScanDelay; }
	/**
	 * Bubble scan lifecycle; each transition method below sets the state and passes the enum value
	 * to observers.
	 */
	public enum BubbleScanState {
		STARTED,
		PAUSED,
		STOPPED,
	}
	/**
	 * Starts STOPPED, so isBubbleScanStopped is true before any scan runs.
	 */
	private BubbleScanState bubbleScanState = BubbleScanState.STOPPED;
	public void bubbleScanStarted () {
		bubbleScanState = BubbleScanState.STARTED;
		setChanged();
		notifyObservers(bubbleScanState);
	}
	public void bubbleScanPaused () {
		bubbleScanState = BubbleScanState.PAUSED;
		setChanged();
		notifyObservers(bubbleScanState);
	}
	public void bubbleScanStopped () {
		bubbleScanState = BubbleScanState.STOPPED;
		setChanged();
		notifyObservers(bubbleScanState);
	}
	public boolean isBubbleScanStarted () { return bubbleScanState == BubbleScanState.STARTED; }
	public boolean isBubbleScanPaused () { return bubbleScanState == BubbleScanState.PAUSED; }
	public boolean isBubbleScanStopped () { return bubbleScanState == BubbleScanState.STOPPED; }
	public BubbleScanState getBubbleScanState () { return bubbleScanState; }
	public void setBubbleScanLeftXRange (float x) { bubbleScanLeftXRange = x; }
	public float getBubbleScanLeftXRange () { return bubbleScanLeftXRange; }
	public void setBubbleScanRightXRange (float x) { bubbleScanRightXRange = x; }
	public float getBubbleScanRightXRange () { return bubbleScanRightXRange; }
	/**
	 * Observers receive the AlignmentMode value itself; the mode also changes what getLeftZ,
	 * getRightZ, getRightXY and getSortingJunction return.
	 */
	public void setAlignMode (AlignmentMode mode) {
		alignMode = mode;
		setChanged();
		notifyObservers(alignMode);
	}
	/**
	 * Sends INIT_ALIGN_MODE without changing alignMode, so observers can refresh from the current
	 * mode.
	 */
	public void initAlignMode () {
		setChanged();
		notifyObservers(INIT_ALIGN_MODE);
	}
	public AlignmentMode getAlignMode() { return alignMode; }
	/**
	 * The image is the notify argument; getCamWidth, getCamHeight and hasCameraImage only test it
	 * for null.
	 */
	public void setCameraImage (BufferedImage cameraImage) {
		this.cameraImage = cameraImage;
		setChanged();
		notifyObservers(this.cameraImage);
	}
	/**
	 * The Double is unboxed into the field, and observers receive it boxed again as a Double
	 * argument.
	 */
	public void setCameraExposure (Double cameraExposure) {
		this.cameraExposure = cameraExposure;
		setChanged();
		notifyObservers(this.cameraExposure);
	}
	public double getCameraExposure() {
		return cameraExposure;
	}
	/**
	 * Kept apart from cameraExposure and sends no notification.
	 */
	public void setStoredCameraExposure (double exposure) {
		storedCameraExposure = exposure;
	}
	public double getStoredCameraExposure() {
		return storedCameraExposure;
	}
	public void setAutoExposure(boolean autoExposure) {
		this.autoExposure = autoExposure;
	}
	public boolean getAutoExposure() {
		return autoExposure;
	}
	public void setNumThreads (int numThreads) { this.numThreads = numThreads; }
	public int getNumThreads () { return numThreads; }
	/**
	 * Observers receive a string such as "X,1.5" for posX 1.5 and must split on the comma to read
	 * the axis and value.
	 */
	public synchronized void setXPos (float posX) {
		xPos = posX;
		String arg = X_POSITION_MESSAGE + "," + posX;
		setChanged();
		notifyObservers(arg);
	}
	public synchronized void setYPos (float posY) {
		yPos = posY;
		String arg = Y_POSITION_MESSAGE + "," + posY;
		setChanged();
		notifyObservers(arg);
	}
	public synchronized void setZPos (float posZ) {
		zPos = posZ;
		String arg = Z_POSITION_MESSAGE + "," + posZ;
		setChanged();
		notifyObservers(arg);
	}
	public synchronized float getXPos () { return xPos; }
	public synchronized float getYPos () { return yPos; }
	public synchronized float getZPos () { return zPos; }
	public void setIsXMax (boolean isXMax) { this.isXMax = isXMax; }
	public void setIsYMax (boolean isYMax) { this.isYMax = isYMax; }
	public void setIsZMax (boolean isZMax) { this.isZMax = isZMax; }
	public void setIsXMin (boolean isXMin) { this.isXMin = isXMin; }
	public void setIsYMin (boolean isYMin) { this.isYMin = isYMin; }
	public void setIsZMin (boolean isZMin) { this.isZMin = isZMin; }
	public boolean isXMax () { return isXMax; }
	public boolean isYMax () { return isYMax; }
	public boolean isZMax () { return isZMax; }
	public boolean isXMin () { return isXMin; }
	public boolean isYMin () { return isYMin; }
	public boolean isZMin () { return isZMin; }
	/**
	 * Writes the static flag, then sends isHoming or notHoming according to the new value.
	 */
	public synchronized void setIsHoming (boolean bool) { isHoming = bool;
		setChanged();
		String homingString = isHoming ? HOMING_MESSAGE_TRUE : HOMING_MESSAGE_FALSE;
		notifyObservers(homingString);
	}
	public synchronized boolean isHoming () { return isHoming; }
	public synchronized void setIsAligning (boolean bool) {
		isAligning = bool;
		setChanged();
		notifyObservers(isAligning ? ALIGNING_TRUE : ALIGNING_FALSE);
	}
	/**
	 * Sends only a tag; no field changes.
	 */
	public void setAlignFinished () {
		setChanged();
		notifyObservers(FINISHED_ALIGNMENT);
	}
	public void setAlignAborted () {
		setChanged();
		notifyObservers(ABORTED_ALIGNMENT);
	}
	public void setOptimizeFinished () {
		setChanged();
		notifyObservers(OPTIMIZE_FINISHED);
	}
	/**
	 * Sends the OPTIMIZE_SUCCESSFUL tag; no field changes.
	 */
	public void setTelteMexSuccessful () {
		setChanged();
		notifyObservers(OPTIMIZE_SUCCESSFUL);
	}
	public synchronized boolean isAligning () { return isAligning; }
	/**
	 * True while an alignment or a homing runs; the per-axis motion flags are not part of this
	 * test.
	 */
	public synchronized boolean areServosBusy () { return isAligning() || isHoming(); }
	/**
	 * Sets all three axis motion flags to one value, so isAnyMoving then returns exactly that
	 * value.
	 */
	public synchronized void setAllMoving (boolean bool) {
		isXMoving = bool;
		isYMoving = bool;
		isZMoving = bool;
	}
	public synchronized boolean isAnyMoving () { return isXMoving || isYMoving || isZMoving; }
	public synchronized void setIsXMoving (boolean bool) { isXMoving = bool; }
	public synchronized boolean isXMoving () { return isXMoving; }
	public synchronized void setIsYMoving (boolean bool) { isYMoving = bool; }
	public synchronized boolean isYMoving () { return isYMoving; }
	public synchronized void setIsZMoving (boolean bool) { isZMoving = bool; }
	public synchronized boolean isZMoving () { return isZMoving; }
	public void setProgramStatus(ProgramStatus status) { this.status = status; }
	public ProgramStatus getProgramStatus() { return status; }
	public void setXStatus(ServoStatus status) { xStatus = status; }
	public ServoStatus getXStatus() { return xStatus; }
	public void setYStatus(ServoStatus status) { yStatus = status; }
	public ServoStatus getYStatus() { return yStatus; }
	public void setZStatus(ServoStatus status) { zStatus = status; }
	public ServoStatus getZStatus() { return zStatus; }
	/**
	 * Static flag read back through getStopAlign; every instance sees the same value.
	 */
	public synchronized void setStopAlign (boolean bool) { stopAlign = bool; }
	public synchronized boolean getStopAlign() {return stopAlign;}
	/**
	 * Each static limit setter logs the new value; setEnableMotorLimits calls them.
	 */
	public static void setXLimit (float limit) {
		log.info("X motor limit set to: " + limit);
		ChipAlignmentModel.xLimit = limit;
	}
	public static void setYLimit (float limit) {
		log.info("Y motor limit set to: " + limit);
		ChipAlignmentModel.yLimit = limit;
	}
	public static void setZLimit (float limit) {
		log.info("Z motor limit set to: " + limit);
		ChipAlignmentModel.zLimit = limit;
	}
	/**
	 * Instance getters over the static limits, so all instances return the same values.
	 */
	public float getXLimit () { return xLimit; }
	public float getYLimit () { return yLimit; }
	public float getZLimit () { return zLimit; }
	public void setXHomeCnt(short cnt) { xHomeCnt = cnt; }
	public void setYHomeCnt(short cnt) { yHomeCnt = cnt; }
	public void setZHomeCnt(short cnt) { zHomeCnt = cnt; }
	public short getXHomeCnt() { return xHomeCnt; }
	public short getYHomeCnt() { return yHomeCnt; }
	public short getZHomeCnt() { return zHomeCnt; }
	/**
	 * Notifies with the literal "setStepSize", which has no named constant.
	 */
	public void setStepSize (float value) {
		stepSize = value;	setChanged(); notifyObservers("setStepSize");
	}
	public float getStepSize () { return stepSize; }
	/**
	 * Observers get only the SET_Z_LEFT tag and read the value back with getZLeft.
	 */
	public void setZLeft (float value) {
		zLeft = value;
		setChanged();
		notifyObservers(SET_Z_LEFT);
	}

	public float getZLeft () {
		return zLeft;
	}

	public void setZRight (float value) {
		zRight = value;
		setChanged(); notifyObservers(SET_Z_RIGHT);
	}
	public float getZRight () {
		return zRight;
	}

	/**
	 * The field comments give the units; getCalibratedCenterChannel divides the X value by 1000
	 * before adding it to the center channel X.
	 */
	private float optimizedPositionX; /* in µm */
	private float optimizedPositionZ; /* in mm */
	public void setOptimizedPositionX ( float optimizedPositionX ) { this.optimizedPositionX = optimizedPositionX; }
	public float getOptimizedPositionX () { return optimizedPositionX; }
	public void setOptimizedPositionZ ( float optimizedPositionZ ) { this.optimizedPositionZ = optimizedPositionZ; }
	public float getOptimizedPositionZ () { return optimizedPositionZ; }

	/**
	 * Copies the first three elements, so the argument needs at least three; the average is
	 * overwritten outright, not blended.
	 */
	public void setRunningAvgLeftZ (float[] leftZAvg) {
		runningAvgLeftZ[0] = leftZAvg[0];
		runningAvgLeftZ[1] = leftZAvg[1];
		runningAvgLeftZ[2] = leftZAvg[2];
	}

	public float[] getRunningAvgLeftZ () {
		return runningAvgLeftZ;
	}

	/**
	 * Stores the raw marker and blends it into the running average, e.g. average 2.0 and new 3.0
	 * give (2.0*9 + 3.0)/10 = 2.1; fromINI is kept for getLeftZ(boolean).
	 */
	public void setLeftZ (float[] leftZMarker, boolean fromINI) {
		leftZFromINI = fromINI;
		leftZ[0] = leftZMarker[0];
		leftZ[1] = leftZMarker[1];
		leftZ[2] = leftZMarker[2];
		runningAvgLeftZ[0] = (runningAvgLeftZ[0]*(UPDATE_RATIO-1) + leftZ[0]) / UPDATE_RATIO;
		runningAvgLeftZ[1] = (runningAvgLeftZ[1]*(UPDATE_RATIO-1) + leftZ[1]) / UPDATE_RATIO;
		runningAvgLeftZ[2] = (runningAvgLeftZ[2]*(UPDATE_RATIO-1) + leftZ[2]) / UPDATE_RATIO;
	}
	/**
	 * Returns null when notFromINI is true and the stored marker was set with fromINI true;
	 * otherwise returns getLeftZ().
	 */
	public   float[]   getLeftZ(boolean notFromINI) {
		if(notFromINI && leftZFromINI)
			return null;

		return getLeftZ();
	}
	/**
	 * In COC and BUBBLE modes returns a new array from the left XY marker with X plus 0.1 and Y
	 * minus 0.3, e.g. (2.0, 1.9, 2.0) gives about (2.1, 1.6, 2.0). Other modes return the internal
	 * leftZ array itself, so a caller that writes to it changes the model.
	 */
	public   float[]   getLeftZ() {
		float[] arr = new float[3];
		if( this.alignMode == AlignmentMode.COC || this.alignMode == AlignmentMode.BUBBLE ) {
			// Cloning keeps leftXY untouched by the offsets; each compound assignment narrows the
			// double sum back to float.
			arr = getLeftXY().clone();
			arr[0] += 0.1;
			arr[1] -= 0.3;
			return arr;
		}
		return leftZ;
	}

	/**
	 * Copies three elements and overwrites the right average without blending.
	 */
	public void setRunningAvgRightZ (float[] rightZAvg) {
		runningAvgRightZ[0] = rightZAvg[0];
		runningAvgRightZ[1] = rightZAvg[1];
		runningAvgRightZ[2] = rightZAvg[2];
	}

	public float[] getRunningAvgRightZ () {
		return runningAvgRightZ;
	}

	/**
	 * Same blend as setLeftZ, e.g. average 1.0 and new 2.0 give (1.0*9 + 2.0)/10 = 1.1.
	 */
	public void setRightZ (float[] rightZMarker, boolean fromINI) {
		rightZFromINI = fromINI;
		rightZ[0] = rightZMarker[0];
		rightZ[1] = rightZMarker[1];
		rightZ[2] = rightZMarker[2];
		runningAvgRightZ[0] = (runningAvgRightZ[0]*(UPDATE_RATIO-1) + rightZ[0]) / UPDATE_RATIO;
		runningAvgRightZ[1] = (runningAvgRightZ[1]*(UPDATE_RATIO-1) + rightZ[1]) / UPDATE_RATIO;
		runningAvgRightZ[2] = (runningAvgRightZ[2]*(UPDATE_RATIO-1) + rightZ[2]) / UPDATE_RATIO;
	}
	/**
	 * Null when a non-INI value is requested but the stored one came with fromINI true.
	 */
	public   float[]   getRightZ(boolean notFromINI) {
		if(notFromINI && rightZFromINI)
			return null;

		return getRightZ();
	}
	/**
	 * In COC and BUBBLE modes derived from the left XY marker, not rightXY: X plus 0.5 and Y minus
	 * 0.3, e.g. (2.0, 1.9, 2.0) gives about (2.5, 1.6, 2.0). Other modes return the internal
	 * rightZ array.
	 */
	public   float[]   getRightZ() {
		float[] arr = new float[3];
		if( this.alignMode == AlignmentMode.COC || this.alignMode == AlignmentMode.BUBBLE ) {
			arr = getLeftXY().clone();
			arr[0] += 0.5;
			arr[1] -= 0.3;
			return arr;
		}
		return rightZ;
	}

	/**
	 * Copies the first three elements, so the argument needs at least three.
	 */
	public void setLeftXY (float[] leftXYMarker) {
		leftXY[0] = leftXYMarker[0];
		leftXY[1] = leftXYMarker[1];
		leftXY[2] = leftXYMarker[2];
	}
	/**
	 * Returns the internal array; the derived getters clone it before applying their offsets.
	 */
	public   float[]   getLeftXY() { return leftXY; }

	/**
	 * In COC and BUBBLE modes the value stored here is not returned by getRightXY.
	 */
	public void setRightXY (float[] rightXYMarker) {
		rightXY[0] = rightXYMarker[0];
		rightXY[1] = rightXYMarker[1];
		rightXY[2] = rightXYMarker[2];
	}
	/**
	 * In COC and BUBBLE modes the right marker is the left XY marker shifted by 0.6 in X, e.g. X
	 * 2.0 becomes 2.6 with Y and Z unchanged.
	 */
	public   float[]   getRightXY() {
		float[] arr = new float[3];
		if( this.alignMode == AlignmentMode.COC || this.alignMode == AlignmentMode.BUBBLE ) {
			arr = getLeftXY().clone();
			arr[0] += 0.6;
			return arr;
		}
		return rightXY;
	}

	/**
	 * Copies the position, seeds the Z markers on a first alignment, then on every call reports
	 * the Y value to LaserBurnInMonitor as its original Y position.
	 */
	public void setCenterChannel (float[] centerChannelPos) {
		centerChannel[0] = centerChannelPos[0];
		centerChannel[1] = centerChannelPos[1];
		centerChannel[2] = centerChannelPos[2];

		// only runs for the first alignment:
		// seeds the leftZ and rightZ positions relative to the center channel
		if( isFirstAlignment() ) {
			// The seeds sit 0.3 left and right of the center and 0.5 lower in Y, e.g. center (5.0,
			// 4.0, 2.0) gives left (4.7, 3.5, 2.0) and right (5.3, 3.5, 2.0).
			float[] leftZ = { centerChannel[0] - 0.3f, 
				centerChannel[1] - 0.5f, 
				centerChannel[2] };
			// Seeding the average first makes the blend in setLeftZ (s*9 + s)/10 = s, so the
			// average starts exactly at the seed rather than at a tenth of it.
			setRunningAvgLeftZ( leftZ );
			setLeftZ( leftZ, false );

			float[] rightZ = { centerChannel[0] + 0.3f, 
				centerChannel[1] - 0.5f, 
				centerChannel[2] };
			setRunningAvgRightZ( rightZ );
			setRightZ( rightZ, false );

			// Clearing the flag limits seeding to one call until setFirstAlignment(true) is called
			// again.
			setFirstAlignment( false );
		}

		LaserBurnInMonitor.setOriginalYPos(centerChannelPos[1]);
	}

	public void setCalibratedCenterChannel (float f) {
		// Measures from the center channel Y present at call time, e.g. center Y 4.00 and f 4.05
		// store 0.05; a later setCenterChannel therefore shifts the calibrated position too.
		calibratedChannelYMovement = f - centerChannel[1];
		log.info("Calibrated Center Channel Total Movement: " + calibratedChannelYMovement + 
				"    Original Center Channel Position: " + centerChannel[1] + 
				"   Current Y Position For Calibrated Center Channel: " + f);
		// updates the original Y position for the laser burn in monitor
		LaserBurnInMonitor.setOriginalYPos(f);
	}
	
	/**
	 * Leaves centerChannel unchanged; only the stored offset is reset.
	 */
	public void deleteCalibratedCenterChannel () {
		calibratedChannelYMovement = 0f; //reseting this var will automatically erase the calibrated center channel for getCalibratedCenterChannel()
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public   float[]   getCenterChannel() { return centerChannel;}
	/**
	 * Builds a new array with Y = center Y + calibrated movement and X = center X +
	 * optimizedPositionX/1000; e.g. center (5.0, 4.0, 2.0), movement 0.05 and optimizedPositionX
	 * 30 give (5.03, 4.05, 2.0).
	 */
	public   float[]   getCalibratedCenterChannel() {
		float[] arr = {centerChannel[0], centerChannel[1], centerChannel[2]};
		arr[1] = centerChannel[1] + calibratedChannelYMovement;
		// center alignment
		arr[0] = centerChannel[0] + (float) (optimizedPositionX / 1000.0);
		return arr;
	}
	/**
	 * Always a new array with the center's X and Z; COC, EPI and BUBBLE add 0.06 to the 0.2 Y
	 * distance, so center Y 4.0 gives 4.26 in those modes and 4.2 otherwise.
	 */
	public   float[]   getSortingJunction() {
		if( this.alignMode == AlignmentMode.COC || this.alignMode == AlignmentMode.EPI || this.alignMode == AlignmentMode.BUBBLE ) {
			return new float[] { centerChannel[0], centerChannel[1] + Y_DISTANCE_CENTER_TO_SORTING + 0.06f, centerChannel[2] };
		} else {
			return new float[] { centerChannel[0], centerChannel[1] + Y_DISTANCE_CENTER_TO_SORTING, centerChannel[2] };
		}
	}

	/**
	 * The latest positions are written in place and returned by their getters without copying.
	 */
	public void setLatestZ (float x, float y, float z) {
		latestZ[0] = x;
		latestZ[1] = y;
		latestZ[2] = z;
	}
	public float[] getLatestZ () { return latestZ; }
	public void setLatestXY (float x, float y, float z) {
		latestXY[0] = x;
		latestXY[1] = y;
		latestXY[2] = z;
	}
	public float[] getLatestXY () { return latestXY; }
	public void setLatestCC (float x, float y, float z) {
		latestCC[0] = x;
		latestCC[1] = y;
		latestCC[2] = z;
	}
	public float[] getLatestCC () { return latestCC; }

	public void setSingleCell(boolean singleCell) {
		this.singleCell = singleCell;
	}
	public boolean getSingleCell() {
		return singleCell;
	}

	/**
	 * Returns -1 without an image; otherwise a fixed size that does not read the image's own
	 * dimensions.
	 */
	public int getCamWidth() {
		if(cameraImage == null)
			return -1;
		// 16/16 is integer division equal to 1, so the width is 1*80*16 = 1280.
		return 16/16 * 80 * 16;
	}
	public int getCamHeight() {
		if(cameraImage == null)
			return -1;
		// 12/12 is integer division equal to 1, so the height is 1*80*12 = 960.
		return 12/12 * 80 * 12;
	}
	public boolean hasCameraImage () {
		return cameraImage != null;
	}
	/**
	 * Each axis goes through its getter, so a calibrated value replaces the configured one per
	 * axis.
	 */
	public float[] getBacklash(){
		return new float[]{this.getXBacklash(), this.getYBacklash(), this.getZBacklash()};
	}
	/**
	 * A nonzero calibrated value takes precedence; zero falls back to the configured xBacklash.
	 */
	public float getXBacklash() {
		if(calibratedBacklash[0] != 0) {
			return calibratedBacklash[0];
		}
		return xBacklash;
	}
	public void setXBacklash(float xBacklash) {
		this.xBacklash = xBacklash;
	}
	public float getYBacklash() {
		if(calibratedBacklash[1] != 0) {
			return calibratedBacklash[1];
		}
		return yBacklash;
	}

	public void setYBacklash(float yBacklash) {
		this.yBacklash = yBacklash;
	}

	public float getZBacklash() {
		if(calibratedBacklash[2] != 0) {
			return calibratedBacklash[2];
		}
		return zBacklash;
	}

	public void setZBacklash(float zBacklash) {
		this.zBacklash = zBacklash;
	}

	public void setRequestBacklash (boolean requestBacklash) { this.requestBacklash = requestBacklash; }

	public boolean getRequestBacklash () { return requestBacklash; }

	/**
	 * Per-axis setters write into whichever array calibratedBacklash currently refers to.
	 */
	public void setCalibratedBacklashX(float xBacklash) {
		calibratedBacklash[0] = xBacklash;
	}
	public void setCalibratedBacklashY(float yBacklash) {
		calibratedBacklash[1] = yBacklash;
	}
	public void setCalibratedBacklashZ(float zBacklash) {
		calibratedBacklash[2] = zBacklash;
	}
	/**
	 * Replaces the array reference; the getters read indices 0 to 2, so the array needs at least
	 * three elements, and later per-axis setters write into the caller's array.
	 */
	public void setCalibratedBacklash(float[] calibratedBacklash) { this.calibratedBacklash = calibratedBacklash; }

	public float[] getCalibratedBacklash() { return this.calibratedBacklash; }

	/**
	 * Configured values only, ignoring calibration, unlike getBacklash.
	 */
	public float[] getOriginalBacklash() { return new float[]{this.xBacklash, this.yBacklash, this.zBacklash}; }

	public void setDistanceSortingJunctionToTriangleY(float d){
		this.distanceSortingJunctionToTriangleY = d;
	}
	public float getDistanceSortingJunctionToTriangle(){return this.distanceSortingJunctionToTriangleY;}
	public void setDistanceTriangleToXY(float d){
		this.distanceTriangleToXY = d;
	}
	public float getDistanceTriangleToXY(){return this.distanceTriangleToXY;}
	/**
	 * Scales by 0.001, e.g. 50 becomes 0.05; the getters return the scaled value.
	 */
	public void setFinalXOffset(float x) {finalXOffset = (float) (x * .001);}
	public void setFinalYOffset(float Y) {finalYOffset = (float) (Y * .001);}
	public float getFinalXOffset(){return this.finalXOffset;}
	public float getFinalYOffset(){return this.finalYOffset;}
	public String getCartridgeId() {
		return cartridgeId;
	}

	public void setCartridgeId(String cartridgeId) {
		this.cartridgeId = cartridgeId;
	}

	private boolean requestBacklash;
	/**
	 * Zero in an element means that axis has no calibrated value; see getXBacklash.
	 */
	private float[] calibratedBacklash = new float[3];
	private String cartridgeId;
	private boolean forceHome;
	// Graph smoothing factors
	public int getProfileGraphSmoothingFactorCOC() {
		return profileGraphSmoothingFactorCOC;
	}
	public void setProfileGraphSmoothingFactorCOC(int profileGraphSmoothingFactorCOC) {
		this.profileGraphSmoothingFactorCOC = profileGraphSmoothingFactorCOC;
	}
	public int getOtherGraphSmoothingFactorCOC() {
		return otherGraphSmoothingFactorCOC;
	}
	public void setOtherGraphSmoothingFactorCOC(int otherGraphSmoothingFactorCOC) {
		this.otherGraphSmoothingFactorCOC = otherGraphSmoothingFactorCOC;
	}
	// Exposure settings
	public double getExposureSortingJunctionCOC() {
		return exposureBeforeSortingJunction;
	}
	public void setExposureSortingJunctionCOC(double exposureSortingJunction) {
		this.exposureBeforeSortingJunction = exposureSortingJunction;
	}
	public double getExposureAfterSortingJunction() {
		return exposureAfterSortingJunction;
	}
	public void setExposureAfterSortingJunctionCOC(double exposureAfterSortingJunction) {
		this.exposureAfterSortingJunction = exposureAfterSortingJunction;
	}
	// Serial num
	public String getWolfSerial() {
		return mWolfSerial;
	}

	public void setWolfSerial(String mWolfSerial) {
		this.mWolfSerial = mWolfSerial;
	}
	// Center channel bottom y length
	public int getBottomOfCenterChannelPixelLength() {
		return bottomOfCenterChannelPixelLength;
	}
	public void setBottomOfCenterChannelPixelLength(int bottomOfCenterChannelPixelLength) {
		this.bottomOfCenterChannelPixelLength = bottomOfCenterChannelPixelLength;
	}
	// COC algorithm varaibles
	public int getPixelPercentileAfterXY() {
		return pixelPercentileAfterXY;
	}
	public void setPixelPercentileAfterXY(int pixelPercentileAfterXY) {
		this.pixelPercentileAfterXY = pixelPercentileAfterXY;
	}
	public float getMoveBeforeStartingCOCAlignment() {
		return moveBeforeStartingCOCAlignment;
	}
	public void setMoveBeforeStartingCOCAlignment(float moveBeforeStartingCOCAlignment) {
		this.moveBeforeStartingCOCAlignment = moveBeforeStartingCOCAlignment;
	}
	public int getInnerMarkerPeakOffset() {
		return innerMarkerPeakOffset;
	}
	public void setInnerMarkerPeakOffset(int innerMarkerPeakOffset) {
		this.innerMarkerPeakOffset = innerMarkerPeakOffset;
	}
	public int getAllowedDistanceFromOffset() {
		return allowedDistanceFromOffset;
	}
	public void setAllowedDistanceFromOffset(int allowedDistanceFromOffset) {
		this.allowedDistanceFromOffset = allowedDistanceFromOffset;
	}
	public boolean isAlignmentDebug() {
		return alignmentDebug;
	}
	public void setAlignmentDebug(boolean alignmentDebug) {
		this.alignmentDebug = alignmentDebug;
	}
	/**
	 * Instance setter for a static flag; it changes how setEnableMotorLimits behaves for every
	 * instance.
	 */
	public void setIsGen2(boolean gen2){
		isGen2 = gen2;
	}
	public static boolean getIsGen2(){
		return isGen2;
	}
	public double getMedianPixelIntensityEPI() {
		return medianPixelIntensity;
	}
	public void setMedianPixelIntensityEPI(double MPI) {
		medianPixelIntensity = MPI;
	}
	/**
	 * The flag is stored first in both branches. Enabling sets limits 6, 5 and 4 only when not
	 * Gen2, so on Gen2 the earlier limits stay; disabling sets every limit to 10000.
	 */
	public static void setEnableMotorLimits( boolean isEnabled ) {
		isMotorLimitsEnabled = isEnabled;
		if (isEnabled) {
			if( !getIsGen2() ) {
				setXLimit(6);
				setYLimit(5);
				setZLimit(4);
			}
		} else {
			setXLimit(10000);
			setYLimit(10000);
			setZLimit(10000);
		}
	}
	/**
	 * Defaults to true when the key is absent; if preferences is null or its node was removed, the
	 * caught exception also yields true.
	 */
	public static boolean isEnabledAllHomingOperations() {
		try {
			return preferences.getBoolean(IS_HOMING_ENABLED, true);
		} catch ( NullPointerException | IllegalStateException ex ) {
			return true;
		}
	}
	/**
	 * Flushes right after writing so the value reaches the backing store; a flush failure is only
	 * logged.
	 */
	public static void setEnabledAllHomingOperations( boolean isEnabled ) {
		preferences.putBoolean(IS_HOMING_ENABLED, isEnabled);
		try {
			preferences.flush();
		} catch (BackingStoreException e) {
			log.error("Error setting enable homing in preferences ", e);
		}
	}

	/**
	 * Default returned by getMedianPixelIntensityEPI until setMedianPixelIntensityEPI runs.
	 */
	private double medianPixelIntensity = 235;

	public boolean isForceHome() {
		return forceHome;
	}

	public void setForceHome(boolean forceHome) {
		this.forceHome = forceHome;
	}

	/**
	 * Reads the home counts from the controller's model rather than this instance's fields; true
	 * only when all three counts are above zero.
	 */
	public boolean hasCompletedHoming() {
		return ChipAlignmentGUI.getController().getModel().getXHomeCnt() > 0 && ChipAlignmentGUI.getController().getModel().getYHomeCnt() > 0 && ChipAlignmentGUI.getController().getModel().getZHomeCnt() > 0;
	}

	public boolean isPolygonsLoadedFromFile() {
		return polygonsLoadedFromFile;
	}

	public void setPolygonsLoadedFromFile(boolean loadPolygonsFromFile) {
		this.polygonsLoadedFromFile = loadPolygonsFromFile;
	}

	public Float getCalibratedChannelYMovement() {
		return calibratedChannelYMovement;
	}

	public void setCalibratedChannelYMovement(Float calibratedChannelYMovement) {
		this.calibratedChannelYMovement = calibratedChannelYMovement;
	}

	private AlignmentMode storedAlignMode;
	/**
	 * Saves the current mode so resetAlignModeBeforeManualAlignment can restore it after manual
	 * alignment.
	 */
	public void storeAlignModeBeforeManualAlignment() {
		this.storedAlignMode = alignMode;
	}
	public AlignmentMode getAlignmentModeBeforeManualAlignment() {
		return storedAlignMode;
	}
	public void resetAlignModeBeforeManualAlignment() {
		// Restores without setChanged or notifyObservers, so observers are not told; if the store
		// method was never called, alignMode becomes null.
		this.alignMode = storedAlignMode;
	}

	/**
	 * User-level preferences node named after this class and shared by all instances.
	 */
	private static Preferences preferences = Preferences.userRoot().node(ChipAlignmentModel.class.getName());

	@Override
	public String toString() {
		// Includes only the positions and servo statuses.
		return "xPos: " + xPos
				+ ", yPos: " + yPos
				+ ", zPos: " + zPos
				+ ", xStatus: " + xStatus
				+ ", yStatus: " + yStatus
				+ ", zStatus: " + zStatus;
	}
}
