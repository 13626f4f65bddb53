package model;

/**
 * Threshold defaults in volts. In both shown implementations the peaks are positive and the
 * valleys are negative.
 */
public interface OSVFactoryDefaults {

    // OSV Factory Default Stored Threshold Values (Volts).
    public float getFactoryOsvPeakA();

    public float getFactoryOsvPeakB();

    public  float getFactoryOsvPeakC();

    public  float getFactoryOsvValleyA();

    public float getFactoryOsvValleyB();

    public float getFactoryOsvValleyC();

}
