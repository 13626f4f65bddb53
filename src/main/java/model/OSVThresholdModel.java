/*
 * Holds one peak and one valley OSV threshold voltage for each of the channels A, B and C as six
 * mutable floats. It gives value equality and hashing over all six fields and a one-line text
 * form. It also offers a shared number format and six string keys, one per threshold.
 */
package model;

import java.text.DecimalFormat;
import java.util.Objects;

/**
 *
 * This object contains information about the OSV Thresholds settings.
 *
 */
public class OSVThresholdModel {

    /**
     * The pattern always shows at least two and at most three decimal places. For example, 0.1
     * gives "0.10", 0.125 gives "0.125" and 0.12345 gives "0.123".
     */
    public static final DecimalFormat OSVDecimalFormat = new DecimalFormat("0.00#");

    /**
     * There is one key per threshold field, in the same peak and valley, A to C naming as the
     * getters.
     */
    public final static String OSV_PEAK_A_KEY = "OSV_PEAK_A";
    public final static String OSV_PEAK_B_KEY = "OSV_PEAK_B";
    public final static String OSV_PEAK_C_KEY = "OSV_PEAK_C";
    public final static String OSV_VALLEY_A_KEY = "OSV_VALLEY_A";
    public final static String OSV_VALLEY_B_KEY = "OSV_VALLEY_B";
    public final static String OSV_VALLEY_C_KEY = "OSV_VALLEY_C";


    /**
     * The fields are protected, so subclasses can read and write them directly without going
     * through the setters.
     */
    protected float osvThresholdPeakA ;
    protected float osvThresholdValleyA ;
    protected float osvThresholdPeakB ;
    protected float osvThresholdValleyB ;
    protected float osvThresholdPeakC ;
    protected float osvThresholdValleyC;

    /**
     * The arguments come as all three peaks, then all three valleys. This differs from the
     * interleaved peak/valley order of the fields, so it is easy to swap values when calling.
     */
    public OSVThresholdModel( float osvPeakA, float osvPeakB,  float osvPeakC, float osvValleyA,  float osvValleyB, float osvValleyC ){
       this.osvThresholdPeakA = osvPeakA ;
       this.osvThresholdPeakB = osvPeakB ;
       this.osvThresholdPeakC = osvPeakC ;
       this.osvThresholdValleyA = osvValleyA ;
       this.osvThresholdValleyB = osvValleyB ;
       this.osvThresholdValleyC = osvValleyC ;
    }

    /**
     * Leaves all six thresholds at 0.0f until the setters are called.
     */
    public OSVThresholdModel(){
    }



    public float getOsvThresholdPeakA(){
        return this.osvThresholdPeakA ;
    }
    
    public void setOsvThresholdPeakA( float peakVolts){
        this.osvThresholdPeakA = peakVolts;
    }

    public float getOsvThresholdValleyA(){
        return this.osvThresholdValleyA ;
    }
    
    public void setOsvThresholdValleyA( float valleyVolts){
        this.osvThresholdValleyA = valleyVolts;
    }

    public float getOsvThresholdPeakB(){
        return this.osvThresholdPeakB ;
    }
    
    public void setOsvThresholdPeakB( float peakVolts){
        this.osvThresholdPeakB = peakVolts;
    }

    public float getOsvThresholdValleyB(){
        return this.osvThresholdValleyB ;
    }
    
    public void setOsvThresholdValleyB( float valleyVolts){
        this.osvThresholdValleyB = valleyVolts;
    }

    public float getOsvThresholdPeakC(){
        return this.osvThresholdPeakC ;
    }
    
    public void setOsvThresholdPeakC( float peakVolts){
        this.osvThresholdPeakC = peakVolts;
    }

    public float getOsvThresholdValleyC(){
        return this.osvThresholdValleyC ;
    }
    
    public void setOsvThresholdValleyC( float valleyVolts){
        this.osvThresholdValleyC = valleyVolts;
    }

    /**
     * Float.compare treats NaN as equal to NaN and tells 0.0f apart from -0.0f, unlike ==. The
     * getClass check means an instance of a subclass never equals a plain OSVThresholdModel.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OSVThresholdModel that = (OSVThresholdModel) o;
        return Float.compare(that.osvThresholdPeakA, osvThresholdPeakA) == 0 &&
                Float.compare(that.osvThresholdValleyA, osvThresholdValleyA) == 0 &&
                Float.compare(that.osvThresholdPeakB, osvThresholdPeakB) == 0 &&
                Float.compare(that.osvThresholdValleyB, osvThresholdValleyB) == 0 &&
                Float.compare(that.osvThresholdPeakC, osvThresholdPeakC) == 0 &&
                Float.compare(that.osvThresholdValleyC, osvThresholdValleyC) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same six floats that equals compares. Float hashing follows the same
        // bit-level rule as Float.compare, so equal models get equal hashes.
        return Objects.hash(osvThresholdPeakA, osvThresholdValleyA, osvThresholdPeakB, osvThresholdValleyB, osvThresholdPeakC, osvThresholdValleyC);
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        
        // Prints the plain float text, not OSVDecimalFormat, with ":" between channels. For
        // example: "Peak_A=0.1, Vally_A=-0.05:Peak_B=0.1, Vally_B=-0.05:Peak_C=0.1,
        // Vally_C=-0.05".
        sb.append ( "Peak_A=" ).append( this.getOsvThresholdPeakA()) 
          .append(", Vally_A=" ).append( this.getOsvThresholdValleyA())
          .append( ":" )
        
          .append ( "Peak_B=" ).append( this.getOsvThresholdPeakB()) 
          .append(", Vally_B=" ).append( this.getOsvThresholdValleyB())
          .append( ":" )

          .append ( "Peak_C=" ).append( this.getOsvThresholdPeakC()) 
          .append(", Vally_C=" ).append( this.getOsvThresholdValleyC());
 
        return sb.toString();
    }
}
