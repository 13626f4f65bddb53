/*
 * Checks the spillover coefficients of BruceCompensationAlgorithm1993, built from per-channel
 * blank signals and one bead centroid per channel.
 */
package compensation.alg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BruceCompensationAlgorithm1993Test
{
    @Test
    void spilloverIsTheBlankSubtractedShareOfTheBeadsSignal()
    {
        int[] blank = {10, 10};
        int[][] centroids = {{500, 60}, {40, 800}};
        BruceCompensationAlgorithm1993 alg = new BruceCompensationAlgorithm1993(blank, centroids);

        // Bead 0 less the blank gives 490 and 50; channel 1's share of their sum 540 is 50/540.
        assertEquals(50.0 / (490 + 50), alg.getChannelValueRelativeKValue(0, 1), 1e-12);
        assertEquals(30.0 / (30 + 790), alg.getChannelValueRelativeKValue(1, 0), 1e-12);
        // The diagonal expects 10.0 rather than a share.
        assertEquals(10.0, alg.getChannelValueRelativeKValue(0, 0));
    }

    @Test
    void aBeadWhoseSignalsSumToZeroIsRefused()
    {
        int[] blank = {100, 100};
        int[][] centroids = {{150, 50}, {40, 800}};
        BruceCompensationAlgorithm1993 alg = new BruceCompensationAlgorithm1993(blank, centroids);

        // Bead 0 less the blank gives 50 and -50, which sum to 0, so the share has no divisor and
        // is expected to be refused.
        assertThrows(IllegalArgumentException.class, () -> alg.getChannelValueRelativeKValue(0, 1));
    }
}
