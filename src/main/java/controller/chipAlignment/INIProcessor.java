package controller.chipAlignment;

import enums.AlignmentMode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.StringTokenizer;

import model.chipAlignment.ChipAlignmentModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads and updates a .ini file.
 * ChipAlignment will save settings and alignment marker data here.
 * Also handles first time setup (creating a default .ini file).
 *
 */
public class INIProcessor {
	/**
	 * Each setting is one line: a key starting with '#', a tab, then the value. Settings with
	 * several numbers separate them with commas, in x, y, z order unless noted.
	 */
	private static final Logger log = LogManager.getLogger(INIProcessor.class);

	// .ini contents
	// The text should correspond to the .ini file
	// These values get stored in the .ini file
	private static final String USB_PORT = "#USB Port";
	private static final String SOFT_LIMITS = "#Soft Limits";
	private static final String EXPOSURE = "#Exposure";
	private static final String BACKLASH = "#Backlash";
	private static final String CALIBRATED_BACKLASH = "#Calibrated Backlash";
	private static final String Z_POSITION = "#Z Position";
	private static final String XY_POSITION = "#XY Position";
	private static final String CHIP_CENTER_XY = "#Chip Center From XY";
	private static final String SORTING_JUNCTION_TRIANGLE_Y = "#Triangle From Sorting Junction Y";
	private static final String TRIANGLE_TO_XY_MARKER_Y = "#XY From Triangle Y";
	private static final String BUBBLE_SCAN_X_RANGES = "#Bubble Scan X Ranges";
	private static final String CHIP_CENTER_TRIANGLE = "#Chip Center From Triangle";
	private static final String ALIGN_MODE = "#Align Mode";

	// Z marker positions and averages
	private static final String LEFT_Z_MARKER = "#Left ZMarker";
	private static final String LEFT_Z_AVG = "#Left Z Avg";
	private static final String RIGHT_Z_MARKER = "#Right ZMarker";
	private static final String RIGHT_Z_AVG = "#Right Z Avg";
	// XY marker positions
	private static final String LEFT_XY_MARKER = "#Left XYMarker";
	private static final String RIGHT_XY_MARKER = "#Right XYMarker";
	private static final String CENTER_CHANNEL = "#Center Channel";

	// Chip Calibration Settings
	private static final String BUBBLE_SCAN_DELAY = "#Bubble Scan Delay";
	private static final String TIP_TO_CENTER = "#Tip to Center";
	private static final String USE_XY_MARKER = "#Use XY Marker";
	private static final String USE_INSIDE_TRIANGLE_TIP = "#Inside Triangle Tip";

	// User specific settings
	private static final String NUM_THREADS = "#Num Threads";

	// Path to the .ini file
	private final String filePath = "./files/chip-alignment.ini";
	// Reference to the app data
	private final ChipAlignmentModel appData;
	// Values from the .ini file get stored here
	// This is a temporary holder
	private final HashMap<String, String> data = new HashMap<>();
	// Where the config files are
	private final String chipAlignmentConfigDirectory;
	private boolean createdFile = false;
	/**
	 * Creates an INIProcessor.
	 * @param appData the controller's model
	 * @param chipAlignmentConfigDirectory path to config directory
	 */
	public INIProcessor(ChipAlignmentModel appData, String chipAlignmentConfigDirectory) {
		this.appData = appData;
		// Paths are built by plain concatenation, so the directory must end with a separator, as
		// "./files/" does.
		this.chipAlignmentConfigDirectory = chipAlignmentConfigDirectory;
	}

	/**
	 * Creates an INIProcessor using the default config directory.
	 * @param appData the controller's model
	 */
	public INIProcessor(ChipAlignmentModel appData) {
		this(appData, "./files/"); // piggyback off the other constructor
	}

	/**
	 * Stores data from the .ini file into the app data.
	 * If no .ini file exists, it creates one.
	 */
	public void initAppData() throws IllegalStateException, IOException {
		String filePath = getFilePath();
		File iniFile = new File(filePath);
		// If no file exists, make one and read the default file instead
		if (!iniFile.exists()) {
			iniFile.createNewFile();
			createdFile = true;
			filePath = getDefaultPath();
		}

		// Scans the file line by line and stores the data into data
		Scanner sc = new Scanner(new File(filePath));
		try {
			while (sc.hasNextLine()) {
				// Each line must be key, tab, value. A blank line or a line without a tab makes
				// split[1] throw ArrayIndexOutOfBoundsException and stops the whole load. Text after a
				// second tab is dropped, and a key seen twice keeps its last value.
				String[] split = sc.nextLine().split("\t");
				data.put(split[0], split[1]);
			}
		} finally {
			sc.close();
		}

		String value;
		int val;
		// usb port
		value = data.get(USB_PORT);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			// Needs three comma-separated names in X, Y, Z order. Fewer tokens make nextToken
			// throw NoSuchElementException, and the same holds for every multi-value key below.
			appData.setUsbPortX(st.nextToken());
			appData.setUsbPortY(st.nextToken());
			appData.setUsbPortZ(st.nextToken());
		}else {
			appData.setUsbPortX("COM4");
			appData.setUsbPortY("COM5");
			appData.setUsbPortZ("COM6");
		}

		// num threads
		value = data.get(NUM_THREADS);
		if (value != null) {
			val = Integer.parseInt(value);
			// Zero or negative thread counts fall back to 2. A non-numeric value throws
			// NumberFormatException.
			val = (val <= 0) ? 2 : val;
			appData.setNumThreads(val);
		} else {
			appData.setNumThreads(2);
		}

		// soft limits
		value = data.get(SOFT_LIMITS);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			// Non-Gen2 devices cap the y limit at 5
			ChipAlignmentModel.setXLimit(Float.parseFloat(st.nextToken()));
			ChipAlignmentModel.setYLimit(Float.parseFloat(st.nextToken()));
			ChipAlignmentModel.setZLimit(Float.parseFloat(st.nextToken()));
			// Example: "10,8,4" on a non-Gen2 device leaves the y limit at 5.
			if(!ChipAlignmentModel.getIsGen2() && appData.getYLimit() > 5) {
				ChipAlignmentModel.setYLimit(5);
			}
		} else { // No soft limits stored
			if (ChipAlignmentModel.getIsGen2()) {
				ChipAlignmentModel.setXLimit(12);
				ChipAlignmentModel.setYLimit(12);
				ChipAlignmentModel.setZLimit(4);
			}
			else {
				ChipAlignmentModel.setXLimit(6);
				ChipAlignmentModel.setYLimit(5);
				ChipAlignmentModel.setZLimit(4);
			}
		}
		ChipAlignmentModel.setEnableMotorLimits(ChipAlignmentModel.isMotorLimitsEnabled());

		// camera exposure
		value = data.get(EXPOSURE);
		if (value != null) {
			appData.setStoredCameraExposure(Double.parseDouble(value));
		} else {
			appData.setStoredCameraExposure(-1);
		}

		// backlash
		value = data.get(BACKLASH);
		// Only the key's presence is used here: each axis gets 0.008 whatever numbers are stored.
		// Without the key, the model is set to request backlash instead.
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			appData.setXBacklash(0.008f);
			appData.setYBacklash(0.008f);
			appData.setZBacklash(0.008f);
		} else {
			appData.setRequestBacklash(true);
		}

		// calibrated backlash
		value = data.get(CALIBRATED_BACKLASH);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			appData.setCalibratedBacklash(new float[] { Float.parseFloat(st.nextToken()),
					Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()) });
		}

		// z position
		value = data.get(Z_POSITION);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			appData.setXStep1(Float.parseFloat(st.nextToken()));
			appData.setYStep1(Float.parseFloat(st.nextToken()));
			appData.setZStep1(Float.parseFloat(st.nextToken()));
		}

		// One array is reused for every marker read below. Every setter here receives the same
		// array object, refilled before each call.
		float[] xyz = new float[3];
		// left z marker
		value = data.get(LEFT_Z_MARKER);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			xyz[0] = Float.parseFloat(st.nextToken());
			xyz[1] = Float.parseFloat(st.nextToken());
			xyz[2] = Float.parseFloat(st.nextToken());
			appData.setLeftZ(xyz, true);
			appData.setLatestZ(xyz[0], xyz[1], xyz[2]);
		}

		// left z average
		value = data.get(LEFT_Z_AVG);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			xyz[0] = Float.parseFloat(st.nextToken());
			xyz[1] = Float.parseFloat(st.nextToken());
			xyz[2] = Float.parseFloat(st.nextToken());
		} else {
			xyz[0] = 2.0f; xyz[1] = 1.900f; xyz[2] = 2.000f; // Hard Coded
		}
		appData.setRunningAvgLeftZ(xyz);

		// right z marker
		value = data.get(RIGHT_Z_MARKER);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			xyz[0] = Float.parseFloat(st.nextToken());
			xyz[1] = Float.parseFloat(st.nextToken());
			xyz[2] = Float.parseFloat(st.nextToken());
			appData.setRightZ(xyz, true);
			// Runs after the left marker, so when both keys exist the latest Z is the right
			// marker's position.
			appData.setLatestZ(xyz[0], xyz[1], xyz[2]);
		}

		// right z average
		value = data.get(RIGHT_Z_AVG);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			xyz[0] = Float.parseFloat(st.nextToken());
			xyz[1] = Float.parseFloat(st.nextToken());
			xyz[2] = Float.parseFloat(st.nextToken());
		} else {
			xyz[0] = 2.0f; xyz[1] = 1.900f; xyz[2] = 2.000f; // Hard Coded
		}
		appData.setRunningAvgRightZ(xyz);

		// left xy
		value = data.get(LEFT_XY_MARKER);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			xyz[0] = Float.parseFloat(st.nextToken());
			xyz[1] = Float.parseFloat(st.nextToken());
			xyz[2] = Float.parseFloat(st.nextToken());
			appData.setLeftXY(xyz);
			appData.setLatestXY(xyz[0], xyz[1], xyz[2]);
		}

		// right xy
		value = data.get(RIGHT_XY_MARKER);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			xyz[0] = Float.parseFloat(st.nextToken());
			xyz[1] = Float.parseFloat(st.nextToken());
			xyz[2] = Float.parseFloat(st.nextToken());
			appData.setRightXY(xyz);
			// Runs after the left marker, so when both keys exist the latest XY is the right
			// marker's position.
			appData.setLatestXY(xyz[0], xyz[1], xyz[2]);
		}

		// center channel
		value = data.get(CENTER_CHANNEL);
		// A missing center channel marks the next alignment as the first one.
		if (value == null) {
			appData.setFirstAlignment(true);
			appData.setCenterChannel(new float[]{2.000f, 2.400f, 2.000f});
			appData.setFirstAlignment(true);
		}
		else {
			StringTokenizer st = new StringTokenizer(value, ",");
			xyz[0] = Float.parseFloat(st.nextToken());
			xyz[1] = Float.parseFloat(st.nextToken());
			xyz[2] = Float.parseFloat(st.nextToken());
			appData.setCenterChannel(xyz);
		}

		// xy position
		value = data.get(XY_POSITION);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			appData.setXStep2(Float.parseFloat(st.nextToken()));
			appData.setYStep2(Float.parseFloat(st.nextToken()));
			appData.setZStep2(Float.parseFloat(st.nextToken()));
		} else {
			// Only the y step gets a default; x and z keep whatever the model already holds.
			appData.setYStep2(0.5f);
		}

		// center from xy
		value = data.get(CHIP_CENTER_XY);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			appData.setXStep3(Float.parseFloat(st.nextToken()));
			appData.setYStep3(Float.parseFloat(st.nextToken()));
			appData.setZStep3(Float.parseFloat(st.nextToken()));
		} else {
			appData.setXStep3(0.175f);
			appData.setYStep3(0.050f);
			appData.setZStep3(0.037f);
		}

		// Sorting junction to triangle y-distance
		value = data.get(SORTING_JUNCTION_TRIANGLE_Y);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			// Only the first token is used; anything after a comma is ignored.
			appData.setDistanceSortingJunctionToTriangleY(Float.parseFloat(st.nextToken()));
		} else {
			appData.setDistanceSortingJunctionToTriangleY(-0.85f);
		}

		// XY Position from Triangle in Y direction
		value = data.get(TRIANGLE_TO_XY_MARKER_Y);
		if (value != null) {
			// Parsed whole, so the value must be a single number with no comma.
			appData.setDistanceTriangleToXY(Float.parseFloat(value));
		} else {
			appData.setDistanceTriangleToXY(0.62f);
		}

		// Default ranges for the bubble scan that may change but default to these
		// Left and right
		value = data.get(BUBBLE_SCAN_X_RANGES);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			float leftX = Float.parseFloat(st.nextToken());
			float rightX = Float.parseFloat(st.nextToken());
			appData.setBubbleScanLeftXRange(leftX);
			appData.setBubbleScanRightXRange(rightX);
		} else {
			appData.setBubbleScanLeftXRange(1.5f);
			appData.setBubbleScanRightXRange(1.5f);
		}

		// Triangle to center of chip displacement parameters
		value = data.get(CHIP_CENTER_TRIANGLE);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			float[] delta = {
					Float.parseFloat(st.nextToken()),
					Float.parseFloat(st.nextToken()),
					Float.parseFloat(st.nextToken())
			};
			appData.setTriangleToCenter(delta);
		} else {
			appData.setTriangleToCenter(new float[]{0.175f, 0.300f, 0.037f});
		}

		// Delay for the bubble scan
		value = data.get(BUBBLE_SCAN_DELAY);
		if(value != null) {
			// Must be an integer. A decimal such as "1000.0" throws NumberFormatException.
			appData.setBubbleScanDelay(Integer.parseInt(value));
		}else {
			appData.setBubbleScanDelay(1000);
		}

		// Distance from tip to chip center
		value = data.get(TIP_TO_CENTER);
		if(value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			// Four values, in order: left x, right x, y, z.
			appData.setXLeftTipToCenter(Float.parseFloat(st.nextToken()));
			appData.setXRightTipToCenter(Float.parseFloat(st.nextToken()));
			appData.setYTipToCenter(Float.parseFloat(st.nextToken()));
			appData.setZTipToCenter(Float.parseFloat(st.nextToken()));
		}else {
			appData.setXLeftTipToCenter(0.200f);
			appData.setXRightTipToCenter(0.310f);
			appData.setYTipToCenter(0.050f);
			appData.setZTipToCenter(0.037f);
		}

		// Whether to use the XY Marker or not
		value = data.get(USE_XY_MARKER);
		if(value != null) {
			// Only the exact text "true" enables it; "True" or "yes" disable it. A missing key
			// enables it.
			appData.setUseXYMarker(value.equals("true"));
		}else {
			appData.setUseXYMarker(true);
		}

		// Whether to use the inside triangle tip or not
		value = data.get(USE_INSIDE_TRIANGLE_TIP);
		if(value == null) {
			appData.setUseInsideTriangleTip(true);
		}else {
			appData.setUseInsideTriangleTip(value.equals("true"));
		}

	}

	/**
	 * Pulls current values from the model and writes them to the .ini file.
	 * @param updateMotorValuesFromModel if true, populates motor values from the model. 
	 * Will get values from the .ini file if false.
	 */
	public void updateINI(boolean updateMotorValuesFromModel) throws IOException {
		// A zero limit aborts the save: nothing is written and no exception reaches the caller.
		if (appData.getXLimit() == 0 || appData.getYLimit() == 0 || appData.getZLimit() == 0) {
			log.error("Failed to updateINI, a motor limit is zero.");
			return;
		}

		String filePath = getFilePath();

		HashMap<String, String> original = new HashMap<String, String>();

		// Get old alignment values from .ini
		// Load the settings file (From before closing the view)
		if(!updateMotorValuesFromModel) {
			// original is filled only when the mode has changed since data last recorded it, and
			// it is read from the current mode's file. Otherwise original stays empty and the
			// motor values already in data are kept.
			if(!appData.getAlignMode().toString().equals(data.get(ALIGN_MODE))) {
				loadSettingsViewAlignmentDataFromPath(filePath, original);
			}
		}

		// Settings are overwritten from the model here, before the mode is recorded and the file
		// written.
		refreshTemporaryData(updateMotorValuesFromModel, original);

		if(!appData.getAlignMode().toString().equals(data.get(ALIGN_MODE))) {
			data.put(ALIGN_MODE, appData.getAlignMode().toString());
		}

		// Write to file
		writeTemporaryDataToPath();
		
		// By this point data already holds the current mode under ALIGN_MODE, so this reload runs
		// only when updateMotorValuesFromModel is false. It reads the file just written back into
		// the model.
		if(!updateMotorValuesFromModel || !appData.getAlignMode().toString().equals(data.get(ALIGN_MODE))){
			initAppData();
		}

	}
	/**
	 * Sets data to current values stored in the model
	 * @param updateMotorValuesFromModel if true, motor values come from the model, otherwise from original
	 * @param original values previously read from the .ini file
	 */
	private void refreshTemporaryData(boolean updateMotorValuesFromModel, HashMap<String, String> original) {
		// Refresh data 
		data.put(SOFT_LIMITS, appData.getXLimit() + "," + appData.getYLimit() + "," + appData.getZLimit());
		data.put(EXPOSURE, appData.getStoredCameraExposure() + "");
		data.put(NUM_THREADS, appData.getNumThreads() + "");


		// Motor values, depending on when saving
		if (updateMotorValuesFromModel) {
			populateMotorValuesFromModel();
		}
		else {
			populateMotorValuesFromFile(original);
		}

		// Backlash
		data.put(BACKLASH, appData.getOriginalBacklash()[0] + ", " + appData.getOriginalBacklash()[1] + ", "
				+ appData.getOriginalBacklash()[2]);
		// Backlash values are joined with ", ". They still parse on reading because parseFloat
		// ignores the leading space.
		data.put(CALIBRATED_BACKLASH, appData.getCalibratedBacklash()[0] + ", " + appData.getCalibratedBacklash()[1]
				+ ", " + appData.getCalibratedBacklash()[2]);
		data.put(CHIP_CENTER_XY,
				appData.getXStep3() + "," + appData.getYStep3() + "," + appData.getZStep3());

		// Bubble scan settings
		data.put(BUBBLE_SCAN_DELAY,appData.getBubbleScanDelay() + "");
		// Left and right ranges for the bubble scan
		data.put(BUBBLE_SCAN_X_RANGES,
				appData.getBubbleScanLeftXRange() + "," +
				appData.getBubbleScanRightXRange());

		data.put(TIP_TO_CENTER,
				appData.getXLeftTipToCenter() + "," + appData.getXRightTipToCenter() + "," +
				appData.getYTipToCenter() + "," + appData.getZTipToCenter());

		data.put(USE_XY_MARKER, appData.getUseXYMarker() + "");

		data.put(USE_INSIDE_TRIANGLE_TIP, appData.getUseInsideTriangleTip() + "");
	}

	/**
	 * Writes temporary data to file path
	 */
	private void writeTemporaryDataToPath() throws IOException {
		BufferedWriter out  = new BufferedWriter( new OutputStreamWriter(
				new FileOutputStream(getFilePath()), StandardCharsets.UTF_8));

		// Write USB port separately (1st line of .ini)
		if (data.get(USB_PORT) != null) {
			// USB_PORT is also an entry of data, so the loop below writes it a second time. On
			// reading, the later copy replaces the first with the same text.
			out.write(USB_PORT + "\t" + data.get(USB_PORT));
			out.newLine();
		}

		// Write all values
		for (Map.Entry<String, String> e : data.entrySet()) {
			out.write(e.getKey() + "\t" + e.getValue());
			out.newLine();
		}
		out.close();
	}
	/**
	 *  This method will retrieve from the file's stored values so we don't have to
	 *  re-generate the motor values from the motor controller.
	 *
	 * @param filePath	the path of the .ini file
	 * @param original	used to store original values (populated within this method)
	 */
	private void loadSettingsViewAlignmentDataFromPath(String filePath, HashMap<String, String> original) throws IOException {
		File iniFile = new File(filePath);
		// If file doesn't exist, create it and load the defaults
		if (!iniFile.exists()) {
			// When the file is missing, initAppData creates it and loads defaults into data and
			// the model. original stays empty in that case.
			initAppData();
		} else {
			// Load values from the ini into memory
			Scanner sc = new Scanner(new File(filePath));
			try {
				while (sc.hasNextLine()) {
					String[] split = sc.nextLine().split("\t");
					original.put(split[0], split[1]);
				}
			} finally {
				sc.close();
			}
		}
	}

	/**
	 * Loads values from file, overwrites the data if found.
	 *
	 * @param original  hashmap with data from the file
	 */
	private void populateMotorValuesFromFile(HashMap<String, String> original) {
		// Only keys present in original overwrite; absent ones keep their current entry in data.
		if (original.get(Z_POSITION) != null) {
			data.put(Z_POSITION, original.get(Z_POSITION));
		}
		if (original.get(LEFT_Z_MARKER) != null) {
			data.put(LEFT_Z_MARKER, original.get(LEFT_Z_MARKER));
		}
		if (original.get(RIGHT_Z_MARKER) != null) {
			data.put(RIGHT_Z_MARKER, original.get(RIGHT_Z_MARKER));
		}
		if (original.get(LEFT_XY_MARKER) != null) {
			data.put(LEFT_XY_MARKER, original.get(LEFT_XY_MARKER));
		}
		if (original.get(RIGHT_XY_MARKER) != null) {
			data.put(RIGHT_XY_MARKER, original.get(RIGHT_XY_MARKER));
		}
		if (original.get(LEFT_Z_AVG) != null) {
			data.put(LEFT_Z_AVG, original.get(LEFT_Z_AVG));
		}
		if (original.get(RIGHT_Z_AVG) != null) {
			data.put(RIGHT_Z_AVG, original.get(RIGHT_Z_AVG));
		}
		if (original.get(CENTER_CHANNEL) != null) {
			data.put(CENTER_CHANNEL, original.get(CENTER_CHANNEL));
		}
		if (original.get(XY_POSITION) != null) {
			data.put(XY_POSITION, original.get(XY_POSITION));
		}
		if (original.get(SORTING_JUNCTION_TRIANGLE_Y) != null) {
			data.put(SORTING_JUNCTION_TRIANGLE_Y, original.get(SORTING_JUNCTION_TRIANGLE_Y));
		}
		if (original.get(TRIANGLE_TO_XY_MARKER_Y) != null) {
			data.put(TRIANGLE_TO_XY_MARKER_Y, original.get(TRIANGLE_TO_XY_MARKER_Y));
		}
	}

	/**
	 * Pulls the most up to date values from the model. Modifies the data hashmap.
	 *
	 */
	private void populateMotorValuesFromModel() {
		data.put(Z_POSITION,
				appData.getXStep1() + "," + appData.getYStep1() + "," + appData.getZStep1());
		data.put(LEFT_Z_MARKER, 
				appData.getLeftZ()[0] + "," + appData.getLeftZ()[1] + "," + appData.getLeftZ()[2]);
		data.put(RIGHT_Z_MARKER,
				appData.getRightZ()[0] + "," + appData.getRightZ()[1] + "," + appData.getRightZ()[2]);
		data.put(LEFT_XY_MARKER,
				appData.getLeftXY()[0] + "," + appData.getLeftXY()[1] + "," + appData.getLeftXY()[2]);
		data.put(RIGHT_XY_MARKER,
				appData.getRightXY()[0] + "," + appData.getRightXY()[1] + "," + appData.getRightXY()[2]);
		data.put(LEFT_Z_AVG, appData.getRunningAvgLeftZ()[0]
				+ "," + appData.getRunningAvgLeftZ()[1]
				+ "," + appData.getRunningAvgLeftZ()[2]);
		data.put(RIGHT_Z_AVG, appData.getRunningAvgRightZ()[0]
				+ "," + appData.getRunningAvgRightZ()[1]
				+ "," + appData.getRunningAvgRightZ()[2]);
		data.put(CENTER_CHANNEL,
				appData.getCenterChannel()[0]
						+ "," + appData.getCenterChannel()[1] + "," + appData.getCenterChannel()[2]);
		data.put(XY_POSITION,
				appData.getXStep2() + "," + appData.getYStep2() + "," + appData.getZStep2());
		// Written as one number, matching the first token initAppData reads.
		data.put(SORTING_JUNCTION_TRIANGLE_Y, 
				appData.getDistanceSortingJunctionToTriangle() + "");
		data.put(TRIANGLE_TO_XY_MARKER_Y,
				appData.getDistanceTriangleToXY() + "");
	}
	
	/**
	 * Gets the appropriate file path based on the model's align mode.
	 * @return file path name
	 */
	private String getFilePath() {
		String generation = "-Gen2";
		if (!ChipAlignmentModel.getIsGen2()) {
			generation = "";
		}
		
		// Example: GOLD on Gen2 with the default directory gives "./files/chip-alignment-" + the
		// mode's toString() + "-Gen2.ini". All other modes share chip-alignment.ini on both
		// generations.
		if (appData.getAlignMode() == AlignmentMode.COC
				|| appData.getAlignMode() == AlignmentMode.PDMS
				|| appData.getAlignMode() == AlignmentMode.GOLD
				|| appData.getAlignMode() == AlignmentMode.EPI) {
			return chipAlignmentConfigDirectory + "chip-alignment-" + appData.getAlignMode() + generation + ".ini";
		}
		else{
			return chipAlignmentConfigDirectory + "chip-alignment.ini";
		}
	}


	/**
	 * Gets the default file path.
	 * @return file path name
	 */
	private String getDefaultPath() {
		// Ignores both mode and generation.
		return chipAlignmentConfigDirectory + "chip-alignment.ini";
	}
}
