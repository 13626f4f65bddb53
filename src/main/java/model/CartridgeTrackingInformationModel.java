/*
 * Accumulates per-cartridge usage and quality records during a run: counters for primes, flushes
 * and single-cell plates, outcome flags, calibration and alignment histories, fluorescence CV
 * samples, and elapsed time per operating phase. Callers feed it through add, increment, start and
 * stop methods and read it back through getters. Most getters hand out the internal lists and map
 * themselves, so changes made through a returned collection show up here. Each phase owns its own
 * StopWatch, so start and stop calls must be paired on the same phase's methods. The
 * offset-failure counter map is keyed in one of two layouts chosen in the constructor, and the
 * increment method used later must match that layout.
 */
package model;

import data.structure.StopWatch;

import enums.CartridgeMaterialType;
import enums.CartridgeType;
import enums.ExperimentType;

import gui.NanoGUI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import web.WebInterface;

public class CartridgeTrackingInformationModel {
	
	/**
	 * Each entry is the caller's failure text with a server timestamp appended; see
	 * addCartridgeCloggingFailure.
	 */
	private List<String> mCartridgeCloggingLeakFailures;
	
	private boolean mFasterFlowRateTag;
	private float mFasterFlowRateRate;
	/**
	 * Never lowered below zero by subtractSCPlate.
	 */
	private int mNumSCPlatesRan;
	private int mPlateSize;
	
	private boolean mLeaked;
	private boolean mClogged;
	private String mSuccessfulPriming;
	private boolean mSuccessfulExperiment;
	/**
	 * Defaults to SORTING here, and the constructor does not reset it.
	 */
	private CartridgeType mCartridgeType = CartridgeType.SORTING;
	private CartridgeMaterialType mCartridgeMaterial;
	private ExperimentType mExperimentType;
	
	/**
	 * Counts per offset-calculation channel plus a "Successes" key; the key set is fixed by the
	 * constructor, and the increment methods only update existing keys.
	 */
	private Map<String, Integer> mOffsetCalculationFailuresMap;
	
	private String mCartridgeID;
	
	/**
	 * These counters start at zero by Java field defaults, since the constructor does not set
	 * them.
	 */
	private int mPrimes;
	private int m1Flushes;
	private int m3Flushes;
	private int m10Flushes;
	
	private ArrayList<Boolean> mSuccessfulAlignments;
	/**
	 * Stays null until setTimePrimingStarted is called.
	 */
	private Calendar timePrimingStarted;
	
	private ArrayList<String> mCalibrationHeader;
	private ArrayList<int[]> mSortDelays;
	private ArrayList<double[]> mAEfficiencies;
	private ArrayList<double[]> mBEfficiencies;
	private ArrayList<double[]> mCEfficiencies;
	private ArrayList<String[]> mOSVPairCountsA;
	private ArrayList<String[]> mOSVPairCountsC;
	private ArrayList<CalibrationResult> mCalibrationResults;
	private ArrayList<Long> mCalibrationConcentrationTrackingTimestamps;
	private ArrayList<Double> mCalibrationConcentrationValues;
	private ArrayList<Double> mAHoldTimes;
	private ArrayList<Double> mCHoldTimes;
	
	/**
	 * These six lists are filled together by addRainbowCVToCartridgeTracking, so index i in each
	 * refers to the same call.
	 */
	private ArrayList<Double> mMicronShiftXCartridge;
	private ArrayList<Double> mFL1CV;
	private ArrayList<Double> mFL2CV;
	private ArrayList<Double> mFL3CV;
	private ArrayList<Double> mFL4CV;
	private ArrayList<Double> mFL5CV;
	
	
	private StopWatch mAnalysisTime;
	private StopWatch mBulkSortingTime;
	private StopWatch mSCSortingTime;
	private StopWatch mPrimingTime;
	private StopWatch mFlushingTime;
	private StopWatch mBackFlushingTime;
	private StopWatch mIdleTime;
	private StopWatch mBringupTime;
	private StopWatch mCalibrationTime;
	

	/**
	 * The id "NULL" forces the non-Gen2 key layout even on a Gen2 configuration; for any other id
	 * the layout follows NanoGUI.mWolfConfig.isGen2Config().
	 */
	public CartridgeTrackingInformationModel(String cartridgeID){
		mCartridgeID = cartridgeID;
		mSuccessfulAlignments = new ArrayList<>();
		mSortDelays = new ArrayList<>();
		mAEfficiencies = new ArrayList<>();
		mBEfficiencies = new ArrayList<>();
		mCEfficiencies = new ArrayList<>();
		mAHoldTimes = new ArrayList<>();
		mCHoldTimes = new ArrayList<>();
		mCalibrationHeader = new ArrayList<>();
		mCalibrationResults = new ArrayList<>();
		mOSVPairCountsA = new ArrayList<>();
		mOSVPairCountsC = new ArrayList<>();
		mCartridgeCloggingLeakFailures = new ArrayList<>();
		mCalibrationConcentrationTrackingTimestamps = new ArrayList<>();
		mCalibrationConcentrationValues = new ArrayList<>();
		mAnalysisTime = new StopWatch();
		mBulkSortingTime = new StopWatch();
		mSCSortingTime = new StopWatch();
		mPrimingTime = new StopWatch();
		mFlushingTime = new StopWatch();
		mBackFlushingTime = new StopWatch();
		mIdleTime = new StopWatch();
		mBringupTime = new StopWatch();
		mCalibrationTime = new StopWatch();
		mExperimentType = ExperimentType.UNSELECTED;
		mCartridgeMaterial = CartridgeMaterialType.NONE;
		// The priming result is free text, starting as "NO Data" until setSuccessfulPriming
		// replaces it.
		mSuccessfulPriming = "NO Data";
		mSuccessfulExperiment = false;
		mClogged = false;
		mLeaked = false;
		mFasterFlowRateRate = 0.00f;
		mNumSCPlatesRan = 0;
		mFasterFlowRateTag = false;
		mPlateSize = 0;
		
		mMicronShiftXCartridge = new ArrayList<Double>();
		mFL1CV = new ArrayList<Double>();
		mFL2CV = new ArrayList<Double>();
		mFL3CV = new ArrayList<Double>();
		mFL4CV = new ArrayList<Double>();
		mFL5CV = new ArrayList<Double>();
		
		mOffsetCalculationFailuresMap = new HashMap<String, Integer>();
		// The Gen2 layout has two keys per channel, suffixed L1 and L2, plus FL-4 and FL-5,
		// matching indices 0 to 13 of incrementCalculateOffsetFailureCaseGen2.
		if (!"NULL".equals(cartridgeID) && NanoGUI.mWolfConfig.isGen2Config()) {
			mOffsetCalculationFailuresMap.put("BSCL1", 0);
			mOffsetCalculationFailuresMap.put("BSCL2", 0);
			mOffsetCalculationFailuresMap.put("FL-1L1", 0);
			mOffsetCalculationFailuresMap.put("FL-1L2", 0);
			mOffsetCalculationFailuresMap.put("FL-2L1", 0);
			mOffsetCalculationFailuresMap.put("FL-2L2", 0);
			mOffsetCalculationFailuresMap.put("FL-3L1", 0);
			mOffsetCalculationFailuresMap.put("FL-3L2", 0);
			mOffsetCalculationFailuresMap.put("FSCL1", 0);
			mOffsetCalculationFailuresMap.put("FSCL2", 0);
			mOffsetCalculationFailuresMap.put("FL-4L1", 0);
			mOffsetCalculationFailuresMap.put("FL-4L2", 0);
			mOffsetCalculationFailuresMap.put("FL-5L1", 0);
			mOffsetCalculationFailuresMap.put("FL-5L2", 0);
			// Putting the same key again leaves a single "OSV" entry at zero, so the map ends with
			// 16 keys in this layout and 7 in the other.
			mOffsetCalculationFailuresMap.put("OSV", 0);
			mOffsetCalculationFailuresMap.put("OSV", 0);
			mOffsetCalculationFailuresMap.put("OSV", 0);
			mOffsetCalculationFailuresMap.put("Successes", 0);
		} else {
			mOffsetCalculationFailuresMap.put("BSC", 0);
			mOffsetCalculationFailuresMap.put("FL-1", 0);
			mOffsetCalculationFailuresMap.put("FL-2", 0);
			mOffsetCalculationFailuresMap.put("FL-3", 0);
			mOffsetCalculationFailuresMap.put("FSC", 0);
			mOffsetCalculationFailuresMap.put("OSV", 0);
			mOffsetCalculationFailuresMap.put("OSV", 0);
			mOffsetCalculationFailuresMap.put("OSV", 0);
			mOffsetCalculationFailuresMap.put("Successes", 0);	
		}
	}
	

	public void setPlateSize(int plateSize) { mPlateSize = plateSize; }
	public int getPlateSize() {return mPlateSize;}
	
	public void addSCPlate() { mNumSCPlatesRan++;}
	/**
	 * Floors at zero: from 1 a call gives 0, and a further call leaves 0.
	 */
	public void subtractSCPlate() { if (mNumSCPlatesRan != 0) mNumSCPlatesRan--;}
	public int getNumSCPlatesRan() {return mNumSCPlatesRan;}
	
	
	/**
	 * The matching getter is getType, not getCartridgeType.
	 */
	public void setCartridgeType(CartridgeType type) { mCartridgeType  = type;}
	public CartridgeType getType() {return mCartridgeType;}
	
	public void addPrime() { mPrimes++;}
	public int getNumPrimes() {return mPrimes;}
	
	public void add3MinuteFlush() { m3Flushes++; }
	public void add1MinuteFlush() { m1Flushes++; }
	public int getNum3MinuteFlushes() {return m3Flushes;}
	
	public void add10MinuteFlush() {m10Flushes++;}
	public int getNum10MinuteFlushes() {return m10Flushes;}
	
	/**
	 * Each phase below has its own StopWatch; the total getter returns whatever that watch reports
	 * from getTotalElapsedTime.
	 */
	public void startAnalysisWatch() {mAnalysisTime.start();}
	public void stopAnalysisWatch() { mAnalysisTime.stop(); }
	public long getTotalAnalysisTime() {return mAnalysisTime.getTotalElapsedTime();}
	
	public void startIdleTimeWatch() {mIdleTime.start();}
	public void stopIdleWatch() { mIdleTime.stop(); }
	public long getTotalIdleTime() {return mIdleTime.getTotalElapsedTime();}
	
	public void startBringupTimeWatch() {mBringupTime.start();}
	public void stopBringupWatch() { mBringupTime.stop(); }
	public long getTotalBringupTime() {return mBringupTime.getTotalElapsedTime();}

	public void startCalibrationTime() {mCalibrationTime.start();}
	public void stopCalibrationWatch() { mCalibrationTime.stop(); }
	public long getTotalCalibrationTime() {return mCalibrationTime.getTotalElapsedTime();}
	

	public void startSortingWatch() {mBulkSortingTime.start();}
	public void stopSortingWatch() { mBulkSortingTime.stop(); }
	public long getTotalSortingTime() {return mBulkSortingTime.getTotalElapsedTime();}

	public void startSCSortingWatch() {mSCSortingTime.start();}
	public void stopSCSortingWatch() { mSCSortingTime.stop(); }
	public long getSCTotalSortingTime() {return mSCSortingTime.getTotalElapsedTime();}
	
	public void startPrimingWatch() {mPrimingTime.start();}
	public void stopPrimingWatch() { mPrimingTime.stop(); }
	public long getTotalPrimingTime() {return mPrimingTime.getTotalElapsedTime();}

	public void startFlushingWatch() {mFlushingTime.start();}
	public void stopFlushingWatch() { mFlushingTime.stop(); }
	public long getTotalFlushingTime() {return mFlushingTime.getTotalElapsedTime();}
	
	public void startBackFlushingTime() {mBackFlushingTime.start();}
	public void stopBackFlushingTime() { mBackFlushingTime.stop(); }
	public long getTotalBackFlushingTime() {return mBackFlushingTime.getTotalElapsedTime();}
	

	/**
	 * Appends one outcome per alignment attempt in call order; the getter returns the live list.
	 */
	public void addAlignment(boolean successful) {mSuccessfulAlignments.add(successful);}
	public ArrayList<Boolean>getAllAlignments() {return mSuccessfulAlignments;}
	
	public void addOSVPairA(String[] aPairs) {mOSVPairCountsA.add(aPairs);}
	public ArrayList<String[]>getOSVAPair() {return mOSVPairCountsA;}
	
	public void addOSVPairC(String[] cPairs) {mOSVPairCountsC.add(cPairs);}
	public ArrayList<String[]>getOSVCPair() {return mOSVPairCountsC;}	

	
	/**
	 * Stores the caller's array reference, not a copy, so later changes to that array show up in
	 * the stored entry.
	 */
	public void addSortDelays(int[] delays) {mSortDelays.add(delays);}
	public ArrayList<int[]>getAllSortDelays() {return mSortDelays;}

	public void addAHoldTimes(double holdTimeA) {mAHoldTimes.add(holdTimeA);}
	public ArrayList<Double>getHoldATimes() {return mAHoldTimes;}
	
	public void addCHoldTimes(double holdTimeC) {mCHoldTimes.add(holdTimeC);}
	public ArrayList<Double>getHoldCTimes() {return mCHoldTimes;}
	
	public void addCalAEfficiencies(double[] efficiencies) {mAEfficiencies.add(efficiencies); }
	public ArrayList<double[]> getAEfficiencies() {return mAEfficiencies;}
	
	public void addCalBEfficiencies(double[] efficiencies) {mBEfficiencies.add(efficiencies); }
	public ArrayList<double[]> getBEfficiencies() {return mBEfficiencies;}
	
	public void addCalCEfficiencies(double[] efficiencies) {mCEfficiencies.add(efficiencies);}
	public ArrayList<double[]> getCEfficiencies() {return mCEfficiencies;}
	

	public void addCalibrationHeader(String header) {mCalibrationHeader.add(header); }
	public ArrayList<String> getCalibrationHeader() {return mCalibrationHeader;}
	
	
	public String getCartridgeID() {return mCartridgeID;}
	
	public void addCalibrationResult(CalibrationResult result) {mCalibrationResults.add(result);}
	public ArrayList<CalibrationResult> getCalibrationResults() {return mCalibrationResults;}
	
	
	/**
	 * Timestamps and concentration values are kept in separate lists; they stay paired by index
	 * only if callers add one of each per sample.
	 */
	public void addCalibrationConcTimestamps(long timeStamp) {mCalibrationConcentrationTrackingTimestamps.add(timeStamp);}
	public ArrayList<Long> getCalibrationConcTimeStamps() {return mCalibrationConcentrationTrackingTimestamps; }

	public void addCalibrationConcentration(double eventsPerMicroliter){mCalibrationConcentrationValues.add(eventsPerMicroliter);}
	public ArrayList<Double> getCalibrationConcentrationValues() { return mCalibrationConcentrationValues;}

	
	public void setCartridgeID(String id) { mCartridgeID = id;}
	
	public void setSuccessfulPriming(String success) {mSuccessfulPriming = success;}
	public String getSuccessfulPrimingStatus() { return mSuccessfulPriming;}
	
	public void setSuccessfulExperiment(boolean success) { mSuccessfulExperiment = success;}
	public boolean getSuccessfulExperimentStatus() {return mSuccessfulExperiment;}
	
	public void setClogStatus(boolean clog) {mClogged = clog;}
	public boolean getClogStatus() {return mClogged;}
	
	public void setLeakStatus(boolean leak) { mLeaked = leak;}
	public boolean getLeakStatus() {return mLeaked;}
	
	public void setExpType(ExperimentType exp) {mExperimentType = exp;}
	public ExperimentType getExpType() {return mExperimentType;}
	
	public void setFasterFlowRateRate(float rate) { mFasterFlowRateRate = rate;}
	public float getFasterFlowRateRate() {return mFasterFlowRateRate;}
	
	public void setFasterFlowRate(boolean faster) { mFasterFlowRateTag = faster;}
	public boolean getFasterFlowRateTag() {return mFasterFlowRateTag;}
	
	/**
	 * Maps an index from 0 to 17 to a Gen2 key and adds one to its count; indices outside that
	 * range are ignored. Indices 14, 15 and 16 all map to "OSV" and share one count, so calls with
	 * 14 and then 16 raise "OSV" from 0 to 2. The lookup table is rebuilt on every call.
	 */
	public void incrementCalculateOffsetFailureCaseGen2(int ndx) {
		Map<Integer, String> convertMap = new HashMap<Integer, String>();
		if (ndx < 0 || ndx > 17)
			return;
		
		convertMap.put(0, "BSCL1");
		convertMap.put(1, "BSCL2");
		convertMap.put(2, "FL-1L1");
		convertMap.put(3, "FL-1L2");
		convertMap.put(4, "FL-2L1");
		convertMap.put(5, "FL-2L2");
		convertMap.put(6, "FL-3L1");
		convertMap.put(7, "FL-3L2");
		convertMap.put(8, "FSCL1");
		convertMap.put(9, "FSCL2");
		convertMap.put(10, "FL-4L1");
		convertMap.put(11, "FL-4L2");
		convertMap.put(12, "FL-5L1");
		convertMap.put(13, "FL-5L2");
		convertMap.put(14, "OSV");
		convertMap.put(15, "OSV");
		convertMap.put(16, "OSV");
		convertMap.put(17, "Successes");

		
		String failureKey = convertMap.get(ndx);
		// The map must hold the Gen2 keys; if it was built in the other layout, get returns null
		// for keys such as "BSCL1", and unboxing that null throws NullPointerException.
		int count = mOffsetCalculationFailuresMap.get(failureKey);
		count++;
		mOffsetCalculationFailuresMap.put(failureKey, count);
	}
	
	/**
	 * Same scheme for the non-Gen2 layout with indices 0 to 8: ndx 4 adds one to "FSC", ndx 5, 6
	 * or 7 all add to "OSV", and ndx 9 or -1 does nothing.
	 */
	public void incrementCalculateOffsetFailureCase(int ndx) {
		Map<Integer, String> convertMap = new HashMap<Integer, String>();
		if (ndx < 0 || ndx > 8)
			return;
		
		convertMap.put(0, "BSC");
		convertMap.put(1, "FL-1");
		convertMap.put(2, "FL-2");
		convertMap.put(3, "FL-3");
		convertMap.put(4, "FSC");
		convertMap.put(5, "OSV");
		convertMap.put(6, "OSV");
		convertMap.put(7, "OSV");
		convertMap.put(8, "Successes");
		
		String failureKey = convertMap.get(ndx);
		// Keys "BSC", "FL-1" to "FL-3" and "FSC" exist only in the non-Gen2 layout; in the Gen2
		// layout get returns null here and unboxing throws NullPointerException. Indices 5 to 8
		// still work there, since "OSV" and "Successes" are in both layouts.
		int count = mOffsetCalculationFailuresMap.get(failureKey);
		count++;
		mOffsetCalculationFailuresMap.put(failureKey, count);
	}
	
	public Map<String, Integer> getOffsetCalculationFailureCases() {
		return mOffsetCalculationFailuresMap;
	}
	
	public void addCartridgeCloggingFailure(String failure) {
		// The stored text is the caller's failure, a space, then
		// WebInterface.getTimeStampForServer(), so each entry records when it was logged.
		mCartridgeCloggingLeakFailures.add(failure + " " +WebInterface.getTimeStampForServer());
	}
	
	public List<String> getCartridgeCloggingFailures() {return mCartridgeCloggingLeakFailures;}
	
	public void setCartridgeMaterialType(CartridgeMaterialType type) {mCartridgeMaterial = type; }
	public CartridgeMaterialType getMaterialType() {return mCartridgeMaterial;}
	
	
	
	/**
	 * Appends one value to each of the six lists in a single call so they grow in step; adding to
	 * any one of them through its getter would break that index pairing.
	 */
	public void addRainbowCVToCartridgeTracking(double micronMovement, double fl1cv, double fl2cv, double fl3cv, double fl4cv, double fl5cv) {
		mMicronShiftXCartridge.add(micronMovement);
		mFL1CV.add(fl1cv);
		mFL2CV.add(fl2cv);
		mFL3CV.add(fl3cv);
		mFL4CV.add(fl4cv);
		mFL5CV.add(fl5cv);
	}
	
	/**
	 * Stores the Calendar reference itself, so later changes to that Calendar object change the
	 * recorded start.
	 */
	public void setTimePrimingStarted(Calendar calendar) {
		this.timePrimingStarted = calendar;
	}
	public Calendar getTimePrimingStarted() {
		return this.timePrimingStarted;
	}
	
	public ArrayList<Double> getMicronShiftX() {return mMicronShiftXCartridge;}
	public ArrayList<Double> getFL1CV() {return mFL1CV;}
	public ArrayList<Double> getFL2CV() {return mFL2CV;}
	public ArrayList<Double> getFL3CV() {return mFL3CV;}
	public ArrayList<Double> getFL4CV() {return mFL4CV;}
	public ArrayList<Double> getFL5CV() {return mFL5CV;}

		
}
