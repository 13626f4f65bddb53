/*
 * Holds the push and pull gates as parallel lists: entry i of every push list together describes
 * push gate i, and likewise for pull. Callers fill the lists entry by entry through the add
 * methods and set each count separately. Nothing here ties a count to the list sizes, so every
 * list of a channel needs at least count entries before SendGate reads them. Getters return the
 * lists themselves, and this class never removes entries, so one instance holds one set of gates.
 */
package data.structure;

import java.util.ArrayList;
import java.util.List;

/**
 * The sort gates handed to the sorter: for the push (channel C) and pull (channel A) gates, one
 * entry a gate in each list, in the order SendGate writes them (measurement, start, stop and log
 * of both axes, then the bitmap size and the 256 x 256 bitmap). The counts say how many gates
 * SendGate serialises from the lists.
 */
public class GateInfoHousing {
    /**
     * Starts at 0 and changes only through setPushGateCount, never when entries are added.
     */
    private int pushGateCount;
    private int pullGateCount;
    /**
     * Index i of each push list belongs to the same gate, so all push lists must be filled in the
     * same gate order.
     */
    private final List<Short> mPushAxis1Measurements = new ArrayList<>();
    /**
     * Start and stop of the axis 1 range of each push gate, with its log flag kept alongside.
     */
    private final List<Integer> mPushAxis1Start = new ArrayList<>();
    private final List<Integer> mPushAxis1Stop = new ArrayList<>();
    private final List<Boolean> mPushAxis1Log = new ArrayList<>();
    private final List<Short> mPushAxis2Measurements = new ArrayList<>();
    private final List<Integer> mPushAxis2Start = new ArrayList<>();
    private final List<Integer> mPushAxis2Stop = new ArrayList<>();
    private final List<Boolean> mPushAxis2Log = new ArrayList<>();
    /**
     * Width and height of each push gate's bitmap, kept apart from the bitmap array itself.
     */
    private final List<Integer> mPushBitmapXSize = new ArrayList<>();
    private final List<Integer> mPushBitmapYSize = new ArrayList<>();
    /**
     * Bitmaps are kept by reference, so changing an array after adding it changes what this holder
     * returns.
     */
    private final List<boolean[][]> mPushBitmapOneOne = new ArrayList<>();
    /**
     * The pull lists mirror the push lists field for field, with the same per-gate indexing.
     */
    private final List<Short> mPullAxis1Measurements = new ArrayList<>();
    private final List<Integer> mPullAxis1Start = new ArrayList<>();
    private final List<Integer> mPullAxis1Stop = new ArrayList<>();
    private final List<Boolean> mPullAxis1Log = new ArrayList<>();
    private final List<Short> mPullAxis2Measurements = new ArrayList<>();
    private final List<Integer> mPullAxis2Start = new ArrayList<>();
    private final List<Integer> mPullAxis2Stop = new ArrayList<>();
    private final List<Boolean> mPullAxis2Log = new ArrayList<>();
    private final List<Integer> mPullBitmapXSize = new ArrayList<>();
    private final List<Integer> mPullBitmapYSize = new ArrayList<>();
    private final List<boolean[][]> mPullBitmapOneOne = new ArrayList<>();

    public int getPushGateCount() {
        return pushGateCount;
    }

    /**
     * Accepts any value, including 0 or a count larger than the lists, without checking them.
     */
    public void setPushGateCount(int count) {
        pushGateCount = count;
    }

    public void addPushAxis1Measurement(short value) {
        mPushAxis1Measurements.add(value);
    }

    /**
     * Returns the live list, so entries added later appear in it and changes made through it stay.
     */
    public List<Short> getPushAxis1Measurements() {
        return mPushAxis1Measurements;
    }

    public void addPushAxis1Start(int value) {
        mPushAxis1Start.add(value);
    }

    public List<Integer> getPushAxis1Start() {
        return mPushAxis1Start;
    }

    public void addPushAxis1Stop(int value) {
        mPushAxis1Stop.add(value);
    }

    public List<Integer> getPushAxis1Stop() {
        return mPushAxis1Stop;
    }

    public void addPushAxis1Log(boolean value) {
        mPushAxis1Log.add(value);
    }

    public List<Boolean> getPushAxis1Log() {
        return mPushAxis1Log;
    }

    /**
     * Axis 2 entries must follow the same gate order as the axis 1 entries.
     */
    public void addPushAxis2Measurement(short value) {
        mPushAxis2Measurements.add(value);
    }

    public List<Short> getPushAxis2Measurements() {
        return mPushAxis2Measurements;
    }

    public void addPushAxis2Start(int value) {
        mPushAxis2Start.add(value);
    }

    public List<Integer> getPushAxis2Start() {
        return mPushAxis2Start;
    }

    public void addPushAxis2Stop(int value) {
        mPushAxis2Stop.add(value);
    }

    public List<Integer> getPushAxis2Stop() {
        return mPushAxis2Stop;
    }

    public void addPushAxis2Log(boolean value) {
        mPushAxis2Log.add(value);
    }

    public List<Boolean> getPushAxis2Log() {
        return mPushAxis2Log;
    }

    public void addPushBitmapXSize(int value) {
        mPushBitmapXSize.add(value);
    }

    public List<Integer> getPushBitmapXSize() {
        return mPushBitmapXSize;
    }

    public void addPushBitmapYSize(int value) {
        mPushBitmapYSize.add(value);
    }

    public List<Integer> getPushBitmapYSize() {
        return mPushBitmapYSize;
    }

    /**
     * Adds the array itself, without copying it.
     */
    public void addPushBitmapOneOne(boolean[][] value) {
        mPushBitmapOneOne.add(value);
    }

    public List<boolean[][]> getPushBitmapOneOne() {
        return mPushBitmapOneOne;
    }

    public int getPullGateCount() {
        return pullGateCount;
    }

    /**
     * Set independently of the pull lists, as for push.
     */
    public void setPullGateCount(int count) {
        pullGateCount = count;
    }

    public void addPullAxis1Measurement(short value) {
        mPullAxis1Measurements.add(value);
    }

    public List<Short> getPullAxis1Measurements() {
        return mPullAxis1Measurements;
    }

    public void addPullAxis1Start(int value) {
        mPullAxis1Start.add(value);
    }

    public List<Integer> getPullAxis1Start() {
        return mPullAxis1Start;
    }

    public void addPullAxis1Stop(int value) {
        mPullAxis1Stop.add(value);
    }

    public List<Integer> getPullAxis1Stop() {
        return mPullAxis1Stop;
    }

    public void addPullAxis1Log(boolean value) {
        mPullAxis1Log.add(value);
    }

    public List<Boolean> getPullAxis1Log() {
        return mPullAxis1Log;
    }

    public void addPullAxis2Measurement(short value) {
        mPullAxis2Measurements.add(value);
    }

    public List<Short> getPullAxis2Measurements() {
        return mPullAxis2Measurements;
    }

    public void addPullAxis2Start(int value) {
        mPullAxis2Start.add(value);
    }

    public List<Integer> getPullAxis2Start() {
        return mPullAxis2Start;
    }

    public void addPullAxis2Stop(int value) {
        mPullAxis2Stop.add(value);
    }

    public List<Integer> getPullAxis2Stop() {
        return mPullAxis2Stop;
    }

    public void addPullAxis2Log(boolean value) {
        mPullAxis2Log.add(value);
    }

    public List<Boolean> getPullAxis2Log() {
        return mPullAxis2Log;
    }

    /**
     * Pull bitmap sizes are indexed per gate like the other pull lists.
     */
    public void addPullBitmapXSize(int value) {
        mPullBitmapXSize.add(value);
    }

    public List<Integer> getPullBitmapXSize() {
        return mPullBitmapXSize;
    }

    public void addPullBitmapYSize(int value) {
        mPullBitmapYSize.add(value);
    }

    public List<Integer> getPullBitmapYSize() {
        return mPullBitmapYSize;
    }

    /**
     * Stores the pull bitmap by reference, as for push.
     */
    public void addPullBitmapOneOne(boolean[][] value) {
        mPullBitmapOneOne.add(value);
    }

    public List<boolean[][]> getPullBitmapOneOne() {
        return mPullBitmapOneOne;
    }
}
