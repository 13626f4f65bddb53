package gui;

import java.io.Serializable;

/**
 * The value range of an FCS parameter; its size is the $PnR keyword of the file.
 */
public class FCSRange implements Serializable {

	private static final long serialVersionUID = 1L;
	private int mMin;
	private int mMax;

	public FCSRange(int min, int max) {
		this.mMin = min;
		this.mMax = max;
	}

	public int getMin() {
		return mMin;
	}

	public void setMin(int min) {
		this.mMin = min;
	}

	public int getMax() {
		return mMax;
	}

	public void setMax(int max) {
		this.mMax = max;
	}

	/**
	 * @return the number of values the range spans, as written to $PnR
	 */
	public int getRangeValue() {
		return mMax - mMin;
	}

	@Override
	public int hashCode() {
		return 31 * mMin + mMax;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		FCSRange other = (FCSRange) obj;
		return mMin == other.mMin && mMax == other.mMax;
	}

	@Override
	public String toString() {
		return "FCSRange [mMin=" + mMin + ", mMax=" + mMax + "]";
	}
}
