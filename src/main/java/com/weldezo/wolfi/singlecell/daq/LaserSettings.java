/*
 * Holds fifteen laser tuning values: seven offsets, six fluorescence multipliers, a back-scatter
 * gain and a clog detection threshold. It converts them to and from a string map keyed by field
 * name. The map constructor parses each key with Float.parseFloat and falls back to 0.0 for
 * offsets, 1.0 for multipliers, and 0.15 and 0.05 for the last two. getSettingsMap writes the same
 * keys back with String.valueOf, so feeding its map into the map constructor restores the same
 * values. The configuration constructors read nothing, so only the field initializers take effect.
 */
package com.weldezo.wolfi.singlecell.daq;

import com.weldezo.verlo.comm.model.proto.CalibrationConfiguration;
import com.weldezo.verlo.comm.model.proto.RunConfiguration;
import com.weldezo.verlo.comm.model.proto.SortConfiguration;
import com.weldezo.verlo.server.device.framework.model.DeviceSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Laser offsets and gains held as instance variables, which can be read from and written to a settings map.
 */
public class LaserSettings implements DeviceSettings {
    // Scatter & Fluorescence offsets
    private float mBSCOffset;
    private float mFSCOffset;
    private float mFL1Offset;
    private float mFL2Offset;
    private float mFL3Offset;
    private float mFL4Offset;
    private float mFL5Offset;

    // Fluorescence multipliers/ gains
    private float mFluorescenceMultiplier1;
    private float mFluorescenceMultiplier2;
    private float mFluorescenceMultiplier3;
    private float mFluorescenceMultiplier4;
    private float mFluorescenceMultiplier5;
    private float mFluorescenceMultiplier6;

    // Back-scatter gain and clog detection threshold
    private float mBackScatterGain = 0.15f;
    /**
     * These initializers only matter for the configuration constructors. The map constructor
     * always assigns both fields, using the same numbers when the keys are missing.
     */
    private float mClogDetectionThreshold = 0.05f;
    /**
     * DEFAULT_ZERO is static, while DEFAULT_ONE is a per-instance field exposed through
     * getDEFAULT_ONE(). Both are strings that get parsed, not float values.
     */
    private static final String DEFAULT_ZERO = "0.0";
    private final String DEFAULT_ONE = "1.0";

    /**
     * An empty map misses every key, so all fields take their defaults: offsets 0.0, multipliers
     * 1.0, gain 0.15 and threshold 0.05.
     */
    public LaserSettings() {
        this(new HashMap<>());
    }

    /**
     * A non-numeric value makes Float.parseFloat throw NumberFormatException. A key present with a
     * null value yields null from getOrDefault, and parsing that throws NullPointerException.
     * Extra keys are ignored. For example, {"mFL2Offset": "3.5"} sets mFL2Offset to 3.5f and
     * leaves the other fourteen values at their defaults.
     */
    public LaserSettings(Map<String, String> myMap) {
        this.mBSCOffset = Float.parseFloat(myMap.getOrDefault("mBSCOffset", DEFAULT_ZERO));
        this.mFSCOffset = Float.parseFloat(myMap.getOrDefault("mFSCOffset", DEFAULT_ZERO));
        this.mFL1Offset = Float.parseFloat(myMap.getOrDefault("mFL1Offset", DEFAULT_ZERO));
        this.mFL2Offset = Float.parseFloat(myMap.getOrDefault("mFL2Offset", DEFAULT_ZERO));
        this.mFL3Offset = Float.parseFloat(myMap.getOrDefault("mFL3Offset", DEFAULT_ZERO));
        this.mFL4Offset = Float.parseFloat(myMap.getOrDefault("mFL4Offset", DEFAULT_ZERO));
        this.mFL5Offset = Float.parseFloat(myMap.getOrDefault("mFL5Offset", DEFAULT_ZERO));
        this.mFluorescenceMultiplier1 = Float.parseFloat(myMap.getOrDefault("mFluorescenceMultiplier1", DEFAULT_ONE));
        this.mFluorescenceMultiplier2 = Float.parseFloat(myMap.getOrDefault("mFluorescenceMultiplier2", DEFAULT_ONE));
        this.mFluorescenceMultiplier3 = Float.parseFloat(myMap.getOrDefault("mFluorescenceMultiplier3", DEFAULT_ONE));
        this.mFluorescenceMultiplier4 = Float.parseFloat(myMap.getOrDefault("mFluorescenceMultiplier4", DEFAULT_ONE));
        this.mFluorescenceMultiplier5 = Float.parseFloat(myMap.getOrDefault("mFluorescenceMultiplier5", DEFAULT_ONE));
        this.mFluorescenceMultiplier6 = Float.parseFloat(myMap.getOrDefault("mFluorescenceMultiplier6", DEFAULT_ONE));
        this.mBackScatterGain = Float.parseFloat(myMap.getOrDefault("mBackScatterGain", "0.15"));
        this.mClogDetectionThreshold = Float.parseFloat(myMap.getOrDefault("mClogDetectionThreshold", "0.05"));
    }

    /**
     * Every offset and multiplier ends up at 0.0f, with gain at 0.15f and threshold at 0.05f.
     * runContext is never dereferenced, so a null argument is accepted here.
     */
    public LaserSettings(RunConfiguration runContext) {
        // Nothing is read from the run configuration; only the field initializers apply.
    }

    /**
     * sortConfiguration is dereferenced, so a null argument throws NullPointerException before any
     * field is assigned.
     */
    public LaserSettings(SortConfiguration sortConfiguration) {
        // Redirects to the RunConfiguration constructor.
        this(sortConfiguration.getRunConfiguration());
    }

    public LaserSettings(CalibrationConfiguration calibrationConfiguration) {
        // Redirects to the RunConfiguration constructor.
        this(calibrationConfiguration.getRunConfiguration());
    }


    @Override
    public Map<String, String> getSettingsMap() {
        // A new map is built on each call, so callers can change it without affecting this
        // instance. For example, with defaults mFL1Offset maps to "0.0" and mBackScatterGain maps
        // to "0.15", which the map constructor parses back.
        Map<String, String> myMap = new HashMap<>();
        myMap.put("mBSCOffset", String.valueOf(mBSCOffset));
        myMap.put("mFSCOffset", String.valueOf(mFSCOffset));
        myMap.put("mFL1Offset", String.valueOf(mFL1Offset));
        myMap.put("mFL2Offset", String.valueOf(mFL2Offset));
        myMap.put("mFL3Offset", String.valueOf(mFL3Offset));
        myMap.put("mFL4Offset", String.valueOf(mFL4Offset));
        myMap.put("mFL5Offset", String.valueOf(mFL5Offset));
        myMap.put("mFluorescenceMultiplier1", String.valueOf(mFluorescenceMultiplier1));
        myMap.put("mFluorescenceMultiplier2", String.valueOf(mFluorescenceMultiplier2));
        myMap.put("mFluorescenceMultiplier3", String.valueOf(mFluorescenceMultiplier3));
        myMap.put("mFluorescenceMultiplier4", String.valueOf(mFluorescenceMultiplier4));
        myMap.put("mFluorescenceMultiplier5", String.valueOf(mFluorescenceMultiplier5));
        myMap.put("mFluorescenceMultiplier6", String.valueOf(mFluorescenceMultiplier6));
        myMap.put("mBackScatterGain", String.valueOf(mBackScatterGain));
        myMap.put("mClogDetectionThreshold", String.valueOf(mClogDetectionThreshold));
        return myMap;
    }

    /**
     * Returns the string "1.0" used as the multiplier default, not a parsed float.
     */
    public String getDEFAULT_ONE() {
        return DEFAULT_ONE;
    }

    public float getMBSCOffset() {
        return mBSCOffset;
    }

    public float getMFSCOffset() {
        return mFSCOffset;
    }

    public float getMFL1Offset() {
        return mFL1Offset;
    }

    public float getMFL2Offset() {
        return mFL2Offset;
    }

    public float getMFL3Offset() {
        return mFL3Offset;
    }

    public float getMFL4Offset() {
        return mFL4Offset;
    }

    public float getMFL5Offset() {
        return mFL5Offset;
    }

    public float getMFluorescenceMultiplier1() {
        return mFluorescenceMultiplier1;
    }

    public float getMFluorescenceMultiplier2() {
        return mFluorescenceMultiplier2;
    }

    public float getMFluorescenceMultiplier3() {
        return mFluorescenceMultiplier3;
    }

    public float getMFluorescenceMultiplier4() {
        return mFluorescenceMultiplier4;
    }

    public float getMFluorescenceMultiplier5() {
        return mFluorescenceMultiplier5;
    }

    public float getMFluorescenceMultiplier6() {
        return mFluorescenceMultiplier6;
    }

    public float getMBackScatterGain() {
        return mBackScatterGain;
    }

    public float getMClogDetectionThreshold() {
        return mClogDetectionThreshold;
    }

}
