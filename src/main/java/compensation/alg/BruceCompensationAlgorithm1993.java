package compensation.alg;

/**
 * Derives spillover coefficients from per-sample centroids with blank values subtracted.
 */
public class BruceCompensationAlgorithm1993 {

    private int[] mBlankValues;
    private int[][] mCentroidArr;


    /***
     * Constructor.
     *
     * @param blankValues     single-cell compensation control centroids of blank (negative control)
     * @param centroidArr     single-cell compensation centroids for all samples including blank as control
     */

    public BruceCompensationAlgorithm1993(int[] blankValues, int[][] centroidArr)
    {
        mBlankValues = blankValues;
        mCentroidArr = centroidArr;
    }

    /**
     * beadColor selects a row of centroids and spillToChannel a column. E.g. row [500, 60] with
     * blank [10, 10] gives k(0,1) = 50 / (490 + 50) ≈ 0.093.
     */
    private double smallKCalculation(int beadColor, int spillToChannel)
    {
        //Formula:
        // k(j,l) = [C(j,l) - B(l)]/[sum for all i: C(j,i) - B(i)]
        //If either C(j,l) or C(l,j) is 0, just return 0
        //Subtract the blank value of the spillover channel from the current C(j,l)
        if  (mCentroidArr[beadColor][spillToChannel] == 0 || mCentroidArr[spillToChannel][beadColor] == 0 )
        {
            return 0;
        }

        double topHalfofKCalc = (double) mCentroidArr[beadColor][spillToChannel]- mBlankValues[spillToChannel];
        //Sum the blank-subtracted centroids of this bead color over all channels
        double sumOfOtherMatricesCentroids = 0;
        // The column count is taken from row 0, so all rows must be at least that long.
        for (int i = 0; i < mCentroidArr[0].length; i++)
        {
            sumOfOtherMatricesCentroids += (double) mCentroidArr[beadColor][i]-mBlankValues[i];
        }

        double k = topHalfofKCalc/ sumOfOtherMatricesCentroids;

        // A zero sum gives NaN or infinity, which is rejected here rather than returned.
        if (Double.isNaN(k) || k == Double.NEGATIVE_INFINITY  || k == Double.POSITIVE_INFINITY)
        {
            throw new IllegalArgumentException("Invalid k value Spillover Matrix Calculation.");
        }
        else
        {
            return k;
        }
    }

    /**
     *
     * @param chan1 Targeted Channel
     * @param chan2 affected Channel
     * @return the blank value of chan1 if both channels are the same, otherwise the k value
     */
    public double getChannelValueRelativeKValue(int chan1, int chan2)
    {
        // On the diagonal, the blank value is returned instead of a k value.
        if  (chan1 == chan2){return mBlankValues[chan1];}
        else
        {
            return smallKCalculation(chan1, chan2);
        }

    }
}
