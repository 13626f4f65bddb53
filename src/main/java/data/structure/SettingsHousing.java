/*
 * Holds a set of instrument settings as fields with getters and setters, most of them synchronized
 * on the instance. Two feature flags and the OSV threshold defaults are kept in java.util.prefs
 * Preferences, so they outlast the process. The active peak and valley thresholds live in one
 * OSVThresholdModel. The instance initializer builds that model from the stored defaults, falling
 * back value by value to factory numbers chosen by whether the global NanoGUI configuration is
 * Gen2. The create methods build fresh models from stored defaults, from factory values or from
 * the active values, and saveOSVThresholdDefaults writes a model back as the stored defaults.
 */
package data.structure;

import enums.WaveLength;

import gui.NanoGUI;

import java.util.Objects;
import java.util.Observable;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import model.OSVFactoryDefaults;
import model.OSVFactoryDefaultsGen1;
import model.OSVFactoryDefaultsGen2;
import model.OSVThresholdModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.Constants;

/**
 * Most plain fields are read and written through synchronized accessors, so those calls share the
 * instance lock. The two Preferences-backed flags have no field and are read fresh on each call.
 */
public class SettingsHousing extends Observable {

    private static final Logger log = LogManager.getLogger(SettingsHousing.class);
    /**
     * Node named by this class's fully qualified name under the user root; it holds the auto pinch
     * solenoid and extended priming flags. Being static, it is shared by every instance.
     */
    private static Preferences preferences = Preferences.userRoot().node(SettingsHousing.class.getName());
    /**
     * Separate node named after OSVThresholdModel that holds the six OSV default thresholds under
     * the OSV_PEAK_* and OSV_VALLEY_* keys used below.
     */
    private static Preferences osvPreferences = Preferences.userRoot().node(OSVThresholdModel.class.getName());

    /**
     * These strings are the stored keys, so renaming them makes values saved under the old names
     * unreachable.
     */
    private static final String ENABLE_AUTO_PINCH_SOLENOID = "is_auto_pinch_solenoid";
    private static final String ENABLE_EXTENDED_PRIMING = "enable_extended_priming";


    /**
     * Returned when nothing has been stored under the key, so both features read as off until a
     * setter writes them.
     */
    private static final boolean DEFAULT_ENABLE_PINCH_SOLENOID = false;
    private static final boolean DEFAULT_ENABLE_EXTENDED_PRIMING = false;

    private boolean mLaser;
    /**
     * One power flag per WaveLength constant, indexed by ordinal and sized from the enum so every
     * constant has a slot; all start false.
     */
    private boolean[] gen2Lasers = new boolean[WaveLength.values().length];
    private boolean mPogoLED;
    private boolean mEpiLed;
    private boolean mRunDetection;
    private short mPrimaryAxis;
    private int mPrimaryThreshold;
    private float mImpedanceThresholdA;
    private float mImpedanceThresholdB;
    private float mImpedanceThresholdC;
    /**
     * Fields with an initializer start at these nonzero values; the rest start at zero or false
     * until a setter runs.
     */
    private float mBackScatterGain = 0.15f;
    private float mFluorescenceMultiplier1;
    private float mFluorescenceMultiplier2;
    private float mFluorescenceMultiplier3;
    private float mFluorescenceMultiplier4;
    private float mFluorescenceMultiplier5;
    private float mFluorescenceMultiplier6;
    private float mPZTFirstSlope;
    private float mPZTMaxSlope;
    private float mPZTHoldTimeA = 0f;
    private float mPZTHoldTimeC = 0f;
    private float mPZTSecondSlope;
    private float mSortingDelayA = 5.0f;
    private float mSortingDelayC = 5.0f;
    private float whiteOutStart;
    private float whiteOutWidth;
    /**
     * Starts at the sorting minimum defined in Constants rather than at zero.
     */
    private float minSortInterval = Constants.WOLF_MIN_SORT_INTERVAL_SORTING;
    private float mDelayAfterNonTarget = 500f;
    private boolean mHighPurityEnabled;
    /**
     * Five offsets, all zero until setRIOOffsets replaces the whole array.
     */
    private float[] mRIOOffsets = {0, 0, 0, 0, 0};
    /**
     * Both start non-null and their setters reject null, so getLaser1Offsets and getLaser2Offsets
     * never return null.
     */
    private Gen2LaserOffsets mLaser1Settings = new Gen2LaserOffsets();
    private Gen2LaserOffsets mLaser2Settings = new Gen2LaserOffsets();
    private float mClogDetectionThreshold = 0.05f;
    private float mPZTToneRate = 0f;
    private boolean isManualOverridePZTHoldTime = false;
    /**
     * Assigned only by the initializer below, then changed in place by the OSV threshold setters.
     */
    private OSVThresholdModel osvThresholdModel;

    {
        // Runs before the constructor body, so each instance starts with thresholds from stored
        // defaults or factory values. This path reads NanoGUI.mWolfConfig, so that configuration
        // must exist before any SettingsHousing is created.
        osvThresholdModel = createOSVModelFromCurrentDefaults();
    }

    public SettingsHousing() {

    }

    public synchronized void setLaserPowerEnabled(boolean enabled) {
        mLaser = enabled;
    }

    public synchronized boolean getLaserPowerEnabled() {
        return mLaser;
    }

    /**
     * The wavelength's ordinal picks the slot; passing null throws NullPointerException when
     * ordinal() is called.
     */
    public void setLaserPowerEnabledGen2(WaveLength wavelength, boolean isPowered) {
        gen2Lasers[wavelength.ordinal()] = isPowered;
    }

    public boolean getLaserPowerEnabledGen2(WaveLength wavelength) {
        return gen2Lasers[wavelength.ordinal()];
    }

    public synchronized void setPogoLEDEnabled(boolean enabled) {
        mPogoLED = enabled;
    }

    public synchronized boolean getPogoLEDEnabled() {
        return mPogoLED;
    }

    public boolean isEpiLedEnabled() {
        return mEpiLed;
    }

    public void setEpiLedEnabled(boolean isEnabled) {
        mEpiLed = isEnabled;
    }

    public synchronized void setRunDetectionEnabled(boolean enabled) {
        mRunDetection = enabled;
    }

    public synchronized boolean getRunDetectionEnabled() {
        return mRunDetection;
    }

    public synchronized void setPrimaryAxis(short primaryAxis) {
        mPrimaryAxis = primaryAxis;
    }

    public synchronized short getPrimaryAxis() {
        return mPrimaryAxis;
    }

    public synchronized void setPrimaryThreshold(int primaryThreshold) {
        mPrimaryThreshold = primaryThreshold;
    }

    public synchronized int getPrimaryThreshold() {
        return mPrimaryThreshold;
    }

    public synchronized float getImpedanceThresholdA() {
        return mImpedanceThresholdA;
    }

    public synchronized void setImpedanceThresholdA(float impedanceThresholdA) {
        mImpedanceThresholdA = impedanceThresholdA;
    }

    public synchronized float getImpedanceThresholdB() {
        return mImpedanceThresholdB;
    }

    public synchronized void setImpedanceThresholdB(float impedanceThresholdB) {
        mImpedanceThresholdB = impedanceThresholdB;
    }

    public synchronized float getImpedanceThresholdC() {
        return mImpedanceThresholdC;
    }

    public synchronized void setImpedanceThresholdC(float impedanceThresholdC) {
        mImpedanceThresholdC = impedanceThresholdC;
    }

    public synchronized float getBackScatterGain() {
        return mBackScatterGain;
    }

    public synchronized void setBackScatterGain(float backScatterGain) {
        mBackScatterGain = backScatterGain;
    }

    public synchronized float getFluorescenceMultiplier1() {
        return mFluorescenceMultiplier1;
    }

    public synchronized void setFluorescenceMultiplier1(float fluorescenceMultiplier1) {
        mFluorescenceMultiplier1 = fluorescenceMultiplier1;
    }

    public synchronized float getFluorescenceMultiplier2() {
        return mFluorescenceMultiplier2;
    }

    public synchronized void setFluorescenceMultiplier2(float fluorescenceMultiplier2) {
        mFluorescenceMultiplier2 = fluorescenceMultiplier2;
    }

    public synchronized float getFluorescenceMultiplier3() {
        return mFluorescenceMultiplier3;
    }

    public synchronized void setFluorescenceMultiplier3(float fluorescenceMultiplier3) {
        mFluorescenceMultiplier3 = fluorescenceMultiplier3;
    }

    public synchronized float getFluorescenceMultiplier4() {
        return mFluorescenceMultiplier4;
    }

    public synchronized void setFluorescenceMultiplier4(float fluorescenceMultiplier4) {
        mFluorescenceMultiplier4 = fluorescenceMultiplier4;
    }

    public synchronized float getFluorescenceMultiplier5() {
        return mFluorescenceMultiplier5;
    }

    public synchronized void setFluorescenceMultiplier5(float fluorescenceMultiplier5) {
        mFluorescenceMultiplier5 = fluorescenceMultiplier5;
    }

    public synchronized float getFluorescenceMultiplier6() {
        return mFluorescenceMultiplier6;
    }

    public synchronized void setFluorescenceMultiplier6(float fluorescenceMultiplier6) {
        mFluorescenceMultiplier6 = fluorescenceMultiplier6;
    }

    public synchronized float getPZTFirstSlope() {
        return mPZTFirstSlope;
    }

    public synchronized void setPZTFirstSlope(float pztFirstSlope) {
        mPZTFirstSlope = pztFirstSlope;
    }

    public synchronized float getPZTMaxSlope() {
        return mPZTMaxSlope;
    }

    public synchronized void setPZTMaxSlope(float pztMaxSlope) {
        mPZTMaxSlope = pztMaxSlope;
    }

    public synchronized float getPZTHoldTimeA() {
        return mPZTHoldTimeA;
    }

    public synchronized void setPZTHoldTimeA(float pztHoldTime) {
        mPZTHoldTimeA = pztHoldTime;
    }

    public synchronized float getPZTHoldTimeC() {
        return mPZTHoldTimeC;
    }

    public synchronized void setPZTHoldTimeC(float pztHoldTime) {
        mPZTHoldTimeC = pztHoldTime;
    }

    public synchronized float getPZTSecondSlope() {
        return mPZTSecondSlope;
    }

    public synchronized void setPZTSecondSlope(float pztSecondSlope) {
        mPZTSecondSlope = pztSecondSlope;
    }

    public synchronized float getSortingDelayA() {
        return mSortingDelayA;
    }

    public synchronized void setSortingDelayA(float sortingDelay) {
        mSortingDelayA = sortingDelay;
    }

    public synchronized float getSortingDelayC() {
        return mSortingDelayC;
    }

    public synchronized void setSortingDelayC(float sortingDelay) {
        mSortingDelayC = sortingDelay;
    }

    public synchronized float getWhiteOutStart() {
        return whiteOutStart;
    }

    public synchronized void setWhiteOutStart(float WhiteOutStart) {
        whiteOutStart = WhiteOutStart;
    }

    public synchronized float getWhiteOutWidth() {
        return whiteOutWidth;
    }

    public synchronized void setWhiteOutWidth(float WhiteOutWidth) {
        whiteOutWidth = WhiteOutWidth;
    }

    public synchronized float getMinSortInterval() {
        return minSortInterval;
    }

    public synchronized void setMinSortInterval(float busyTime) {
        minSortInterval = busyTime;
    }

    public synchronized void setHighPurityModeEnabled(boolean enabled) {
        mHighPurityEnabled = enabled;
    }

    public synchronized boolean getHighPurityModeEnabled() {
        return mHighPurityEnabled;
    }

    public synchronized void setDelayAfterNonTarget(float delay) {
        mDelayAfterNonTarget = delay;
    }

    public synchronized float getDelayAfterNonTarget() {
        return mDelayAfterNonTarget;
    }

    /**
     * Keeps the caller's array itself, with no copy and no length check. Later writes to that
     * array by the caller change these settings directly.
     */
    public synchronized void setRIOOffsets(float[] offsets) {
        mRIOOffsets = offsets;
    }

    /**
     * Returns the stored array itself, so a caller writing into it alters the settings without
     * going through setRIOOffsets.
     */
    public synchronized float[] getRIOOffsets() {
        return mRIOOffsets;
    }

    /**
     * Returns the live model rather than a copy, so changes made through it show up in the OSV
     * getters below and the reverse.
     */
    public synchronized OSVThresholdModel getOsvThresholdModel() {
        return osvThresholdModel;
    }

    /**
     * High maps to the model's peak threshold and Low to its valley, for each of channels A, B and
     * C.
     */
    public synchronized float getOSVThresholdHighA() {
        return osvThresholdModel.getOsvThresholdPeakA();
    }

    public synchronized void setOSVThresholdHighA(float threshold) {
        osvThresholdModel.setOsvThresholdPeakA(threshold);
    }

    public synchronized float getOSVThresholdHighB() {
        return osvThresholdModel.getOsvThresholdPeakB();
    }

    public synchronized void setOSVThresholdHighB(float threshold) {
        osvThresholdModel.setOsvThresholdPeakB(threshold);
    }

    public synchronized float getOSVThresholdHighC() {
        return osvThresholdModel.getOsvThresholdPeakC();
    }

    public synchronized void setOSVThresholdHighC(float threshold) {
        osvThresholdModel.setOsvThresholdPeakC(threshold);
    }

    public synchronized float getOSVThresholdLowA() {
        return osvThresholdModel.getOsvThresholdValleyA();
    }

    public synchronized void setOSVThresholdLowA(float threshold) {
        osvThresholdModel.setOsvThresholdValleyA(threshold);
    }

    public synchronized float getOSVThresholdLowB() {
        return osvThresholdModel.getOsvThresholdValleyB();
    }

    public synchronized void setOSVThresholdLowB(float threshold) {
        osvThresholdModel.setOsvThresholdValleyB(threshold);
    }

    public synchronized float getOSVThresholdLowC() {
        return osvThresholdModel.getOsvThresholdValleyC();
    }

    public synchronized void setOSVThresholdLowC(float threshold) {
        osvThresholdModel.setOsvThresholdValleyC(threshold);
    }

    public synchronized void setClogDetectionThreshold(float mv) {
        mClogDetectionThreshold = mv;
    }

    public synchronized float getClogDetectionThreshold() {
        return mClogDetectionThreshold;
    }

    public synchronized void setPZTToneRate(float hz) {
        mPZTToneRate = hz;
    }

    public synchronized float getPZTToneRate() {
        return mPZTToneRate;
    }

    public void setLaser2Offsets(Gen2LaserOffsets laser2) {
        // requireNonNull throws NullPointerException on null before the assignment, so the
        // previous offsets stay in place.
        mLaser2Settings = Objects.requireNonNull(laser2);
    }

    public void setLaser1Offsets(Gen2LaserOffsets laser1) {
        mLaser1Settings = Objects.requireNonNull(laser1);
    }

    public Gen2LaserOffsets getLaser1Offsets() {
        return mLaser1Settings;
    }

    public Gen2LaserOffsets getLaser2Offsets() {
        return mLaser2Settings;
    }

    /**
     * Read from Preferences on every call rather than cached, so a value written through any
     * instance is seen at once. It gives false when nothing is stored.
     */
    public boolean isAutoPinchSolenoidEnabled() {
        return preferences.getBoolean(ENABLE_AUTO_PINCH_SOLENOID, DEFAULT_ENABLE_PINCH_SOLENOID);
    }

    /**
     * Writes and then flushes so the change reaches the backing store immediately. If the flush
     * fails, the stack trace is printed, the value stays in the in-memory node, and the caller
     * gets no error.
     */
    public void setEnableAutoPinchSolenoid(boolean enablePinchSolenoid) {
        preferences.putBoolean(ENABLE_AUTO_PINCH_SOLENOID, enablePinchSolenoid);
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup as the pinch solenoid flag: stored value if present, otherwise false.
     */
    public boolean isExtendedPrimingEnabled() {
        return preferences.getBoolean(ENABLE_EXTENDED_PRIMING, DEFAULT_ENABLE_EXTENDED_PRIMING);
    }

    /**
     * Same write-and-flush sequence as setEnableAutoPinchSolenoid, with the same handling of a
     * failed flush.
     */
    public void setEnableExtendedPriming(boolean enableExtendedPriming) {
        preferences.putBoolean(ENABLE_EXTENDED_PRIMING, enableExtendedPriming);
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Held only in memory, unlike the two flags above, so it is false again for every new
     * instance.
     */
    public boolean isManualOverridePZTHoldTime() {
        return isManualOverridePZTHoldTime;
    }

    public void setManualOverridePZTHoldTime(boolean overridePZTHoldTime) {
        isManualOverridePZTHoldTime = overridePZTHoldTime;
    }

    /**
     * Builds a new factory-defaults object on each call, choosing Gen2 or Gen1 from the global
     * configuration at call time, so a configuration change affects later calls.
     */
    public OSVFactoryDefaults getOSVFactoryDefaults() {
        if (NanoGUI.mWolfConfig.isGen2Config()) {
            return new OSVFactoryDefaultsGen2();
        } else {
            return new OSVFactoryDefaultsGen1();
        }
    }

    /**
     * Stores the given model's six values as the defaults that createOSVModelFromCurrentDefaults
     * reads; the active model is left untouched. The parameter shadows the field of the same name.
     * No flush is called here, so reaching the backing store is left to the Preferences
     * implementation.
     */
    public void saveOSVThresholdDefaults(OSVThresholdModel osvThresholdModel) {
        osvPreferences.putFloat("OSV_PEAK_A", osvThresholdModel.getOsvThresholdPeakA());
        osvPreferences.putFloat("OSV_PEAK_B", osvThresholdModel.getOsvThresholdPeakB());
        osvPreferences.putFloat("OSV_PEAK_C", osvThresholdModel.getOsvThresholdPeakC());
        osvPreferences.putFloat("OSV_VALLEY_A", osvThresholdModel.getOsvThresholdValleyA());
        osvPreferences.putFloat("OSV_VALLEY_B", osvThresholdModel.getOsvThresholdValleyB());
        osvPreferences.putFloat("OSV_VALLEY_C", osvThresholdModel.getOsvThresholdValleyC());
        log.info("OSV default thresholds values have been persisted. {}", osvThresholdModel.toString());
    }

    /**
     * Each value comes from its stored key if present, otherwise from the factory value. For
     * example, if only OSV_PEAK_A was saved as 2.5, peak A is 2.5 and the other five are factory
     * numbers. The default argument is evaluated eagerly, so getOSVFactoryDefaults runs six times,
     * once per value.
     */
    public OSVThresholdModel createOSVModelFromCurrentDefaults() {
        float osvPeakA = osvPreferences.getFloat("OSV_PEAK_A", getOSVFactoryDefaults().getFactoryOsvPeakA());
        float osvPeakB = osvPreferences.getFloat("OSV_PEAK_B", getOSVFactoryDefaults().getFactoryOsvPeakB());
        float osvPeakC = osvPreferences.getFloat("OSV_PEAK_C", getOSVFactoryDefaults().getFactoryOsvPeakC());
        float osvValleyA = osvPreferences.getFloat("OSV_VALLEY_A", getOSVFactoryDefaults().getFactoryOsvValleyA());
        float osvValleyB = osvPreferences.getFloat("OSV_VALLEY_B", getOSVFactoryDefaults().getFactoryOsvValleyB());
        float osvValleyC = osvPreferences.getFloat("OSV_VALLEY_C", getOSVFactoryDefaults().getFactoryOsvValleyC());
        return new OSVThresholdModel(osvPeakA, osvPeakB, osvPeakC, osvValleyA, osvValleyB, osvValleyC);
    }

    /**
     * Ignores anything stored in Preferences and uses only the factory numbers for the current
     * generation.
     */
    public OSVThresholdModel createOSVModelFromFactoryDefaults() {
        float osvPeakA = getOSVFactoryDefaults().getFactoryOsvPeakA();
        float osvPeakB = getOSVFactoryDefaults().getFactoryOsvPeakB();
        float osvPeakC = getOSVFactoryDefaults().getFactoryOsvPeakC();
        float osvValleyA = getOSVFactoryDefaults().getFactoryOsvValleyA();
        float osvValleyB = getOSVFactoryDefaults().getFactoryOsvValleyB();
        float osvValleyC = getOSVFactoryDefaults().getFactoryOsvValleyC();
        return new OSVThresholdModel(osvPeakA, osvPeakB, osvPeakC, osvValleyA, osvValleyB, osvValleyC);
    }

    /**
     * Snapshot of the active thresholds. The new model is built from six float values, so later
     * setter calls on this instance change the live model but not this one.
     */
    public OSVThresholdModel createOSVModelFromActiveSettings() {
        float osvPeakA = getOSVThresholdHighA();
        float osvPeakB = getOSVThresholdHighB();
        float osvPeakC = getOSVThresholdHighC();
        float osvValleyA = getOSVThresholdLowA();
        float osvValleyB = getOSVThresholdLowB();
        float osvValleyC = getOSVThresholdLowC();
        return new OSVThresholdModel(osvPeakA, osvPeakB, osvPeakC, osvValleyA, osvValleyB, osvValleyC);
    }
}
