/*
 * Holds one parameter's numeric settings: bit width, amplification decades and zero, a value
 * range, a name, a useful-bit count, a last-byte multiplier and a voltage. Every field has a
 * default, so a freshly built instance is usable without calling any setter. The min, max and
 * range accessors forward to the FCSRange created with the instance. equals, hashCode and toString
 * cover every field, so two instances compare by content.
 */
package graphing;

import gui.FCSRange;

import java.io.Serializable;

public class FCSSetting implements Serializable {

	 private static final long serialVersionUID = 1L;
	 private int mBits           = 32;
	 private int mAmpDecades    = 0;
	 /**
	  * Created once per instance and never replaced in this class, so setMin and setMax change
	  * this object in place.
	  */
	 private FCSRange mRange           = new FCSRange(0,10000000);
	 private double mAmpZero        = 0.0;
	 private String mOriginalName   = "";
	 private int mUsefulBits     = 24;
	 private int mLastByteMultiplier = 1;
	 private float mVoltage = 0.0f;

	    /**
	     * @return the bits
	     */
	    public int getBits() {
	        return mBits;
	    }

	    /**
	     * @param bits the bits to set
	     */
	    public void setBits(int bits) {
	        this.mBits = bits;
	    }

	    /**
	     * @return the mAmpDecades
	     */
	    public int getAmpDecades() {
	        return mAmpDecades;
	    }

	    /**
	     * @param ampDecades the ampDecades to set
	     */
	    public void setAmpDecades(int ampDecades) {
	        this.mAmpDecades = ampDecades;
	    }

	    /**
	     * @return the range
	     */
	    public int getRange() {
	        return mRange.getRangeValue();
	    }

	    /**
	     * @return the ampZero
	     */
	    public double getAmpZero() {
	        return mAmpZero;
	    }

	    /**
	     * @param ampZero the ampZero to set
	     */
	    public void setAmpZero(double ampZero) {
	        this.mAmpZero = ampZero;
	    }

	    /**
	     * @return the mOriginalName
	     */
	    public String getOriginalName() {
	        return mOriginalName;
	    }

	    /**
	     * @param originalName the mOriginalName to set
	     */
	    public void setOriginalName(String originalName) {
	        this.mOriginalName = originalName;
	    }

	    /**
	     * @return the usefulBits
	     */
	    public int getUsefulBits() {
	        return mUsefulBits;
	    }

	    /**
	     * @param usefulBits the usefulBits to set
	     */
	    public void setUsefulBits(int usefulBits) {
	        this.mUsefulBits = usefulBits;
	    }

	    /**
	     * @return the lastByteMultiplier
	     */
	    public int getLastByteMultiplier() {
	        return mLastByteMultiplier;
	    }

	    /**
	     * @param lastByteMultiplier the lastByteMultiplier to set
	     */
	    public void setLastByteMultiplier(int lastByteMultiplier) {
	        this.mLastByteMultiplier = lastByteMultiplier;
	    }
	    
	    public int getMax(){
	    	return mRange.getMax();
	    }
	    public void setMax(int max){
	    	mRange.setMax(max);
	    }

	    public int getMin(){
	    	return mRange.getMin();
	    }
	    public void setMin(int min){
	    	mRange.setMin(min);
	    }

	    public float getVoltage(){
	    	return mVoltage;
	    }
	    
	    public void setVoltage(float voltage){
	    	 this.mVoltage = voltage;
	    }
	 /**
	  * This method generates an array of settings and initializes its fields
	  * @param EVENT_PARAMETERS the number of settings to create
	  * @return the new settings
	  */
	 public FCSSetting[] settingsArray(int EVENT_PARAMETERS){
	        // Ignores this instance's state and returns that many fresh default settings. A count
	        // of zero gives an empty array, and a negative count throws
	        // NegativeArraySizeException.
	        FCSSetting[] settings = new FCSSetting[EVENT_PARAMETERS];
	        for (int i=0; i<EVENT_PARAMETERS; i++){
	            settings[i] = new FCSSetting();

	        }
	        return settings;
	    }
	 
	 /**
	  * Resets useful bits to 24 and sets the multiplier to 2 raised to the bits left over past
	  * whole bytes. Since 24 % 8 is 0, the multiplier is 2^0 = 1; with 20 useful bits the same
	  * formula would give 2^4 = 16.
	  */
	 public void calculateUsefulBits(){
            mUsefulBits = 24;
            mLastByteMultiplier = (int) Math.pow(2,mUsefulBits%8);
	 }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.mAmpDecades;
		long temp;
		temp = Double.doubleToLongBits(this.mAmpZero);
		// Folds the 64-bit pattern of the double into an int by XOR-ing its high and low halves.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + this.mBits;
		result = prime * result + this.mLastByteMultiplier;
		result = prime * result
				+ ((this.mOriginalName == null) ? 0 : this.mOriginalName.hashCode());
		result = prime * result + ((this.mRange == null) ? 0 : this.mRange.hashCode());
		result = prime * result + this.mUsefulBits;
		// The voltage is scaled by 1000 and truncated, so 1.2345f contributes 1234. Equal floats
		// always produce equal values here, which keeps the hash consistent with the exact
		// comparison in equals.
		result = prime * result + (int)(this.mVoltage*1000);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		FCSSetting other = (FCSSetting) obj;
		if (this.mAmpDecades != other.mAmpDecades)
			return false;
		// Comparing bit patterns makes NaN equal to NaN and 0.0 differ from -0.0, matching what
		// hashCode folds in.
		if (Double.doubleToLongBits(this.mAmpZero) != Double
				.doubleToLongBits(other.mAmpZero))
			return false;
		if (this.mBits != other.mBits)
			return false;
		if (this.mLastByteMultiplier != other.mLastByteMultiplier)
			return false;
		if (this.mOriginalName == null) {
			if (other.mOriginalName != null)
				return false;
		} else if (!this.mOriginalName.equals(other.mOriginalName))
			return false;
		if (this.mRange == null) {
			if (other.mRange != null)
				return false;
		} else if (!this.mRange.equals(other.mRange))
			return false;
		if (this.mUsefulBits != other.mUsefulBits)
			return false;
		if (this.mVoltage != other.mVoltage)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Reads mRange directly, which relies on the range never being null.
		return "FCSSetting [mBits="
				+ this.mBits + ", mAmpDecades=" + this.mAmpDecades + ", mRange="
				+ this.mRange + ", mAmpZero=" + this.mAmpZero + ", mName="
				+ this.mOriginalName + ", mUsefulBits=" + this.mUsefulBits
				+ ", mLastByteMultiplier="
				+ this.mLastByteMultiplier + ", mMax=" + this.mRange.getMax() + ", mMin="
				+ this.mRange.getMin() + ", mVoltage=" + this.mVoltage + "]";
	}
	 
}
