/*
 * Supplies one fixed set of factory OSV threshold voltages through the OSVFactoryDefaults getters.
 * Every peak is 0.07 V and every valley is -0.1 V, so channels A, B and C all get the same pair.
 */
package model;

public class OSVFactoryDefaultsGen1 implements OSVFactoryDefaults {

    // OSV Factory Default Stored Threshold Values (Volts).
    private final float FACTORY_OSV_PEAK_A = 0.07f;
    private final float FACTORY_OSV_PEAK_B = 0.07f;
    private final float FACTORY_OSV_PEAK_C = 0.07f;
    /**
     * The valleys are negative and the peaks positive, so each channel's default valley sits below
     * zero and its peak above.
     */
    private final float FACTORY_OSV_VALLEY_A = -0.1f;
    private final float FACTORY_OSV_VALLEY_B = -0.1f;
    private final float FACTORY_OSV_VALLEY_C = -0.1f;

    @Override
    public float getFactoryOsvPeakA() {
        return FACTORY_OSV_PEAK_A;
    }

    @Override
    public float getFactoryOsvPeakB() {
        return FACTORY_OSV_PEAK_B;
    }

    @Override
    public float getFactoryOsvPeakC() {
        return FACTORY_OSV_PEAK_C;
    }

    @Override
    public float getFactoryOsvValleyA() {
        return FACTORY_OSV_VALLEY_A;
    }

    @Override
    public float getFactoryOsvValleyB() {
        return FACTORY_OSV_VALLEY_B;
    }

    @Override
    public float getFactoryOsvValleyC() {
        return FACTORY_OSV_VALLEY_C;
    }
}
