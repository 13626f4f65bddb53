package data.structure;

/**
 * The DC offsets of one Gen2 laser's channels. The order used everywhere (dialog spinners,
 * measurements, packets) is BSC, FL1, FL2, FL3, FL4, FL5, FSC; all start at 0.
 */
public class Gen2LaserOffsets {
    private float mBSCOffset;
    private float mFL1Offset;
    private float mFL2Offset;
    private float mFL3Offset;
    private float mFL4Offset;
    private float mFL5Offset;
    private float mFSCOffset;

    public Gen2LaserOffsets() {
    }

    /**
     * @param offsetsInOrder seven offsets in the order of getOffsetsInOrder
     */
    public Gen2LaserOffsets(float[] offsetsInOrder) {
        mBSCOffset = offsetsInOrder[0];
        mFL1Offset = offsetsInOrder[1];
        mFL2Offset = offsetsInOrder[2];
        mFL3Offset = offsetsInOrder[3];
        mFL4Offset = offsetsInOrder[4];
        mFL5Offset = offsetsInOrder[5];
        mFSCOffset = offsetsInOrder[6];
    }

    /**
     * @return a new array: BSC, FL1, FL2, FL3, FL4, FL5, FSC
     */
    public float[] getOffsetsInOrder() {
        return new float[]{mBSCOffset, mFL1Offset, mFL2Offset, mFL3Offset, mFL4Offset, mFL5Offset, mFSCOffset};
    }

    public float getFL4Offset() {
        return mFL4Offset;
    }

    public float getFL5Offset() {
        return mFL5Offset;
    }

    public void setBSCOffset(float offset) {
        mBSCOffset = offset;
    }

    public void setFL1Offset(float offset) {
        mFL1Offset = offset;
    }

    public void setFL2Offset(float offset) {
        mFL2Offset = offset;
    }

    public void setFL3Offset(float offset) {
        mFL3Offset = offset;
    }

    public void setFL4Offset(float offset) {
        mFL4Offset = offset;
    }

    public void setFL5Offset(float offset) {
        mFL5Offset = offset;
    }

    public void setFSCOffset(float offset) {
        mFSCOffset = offset;
    }
}
