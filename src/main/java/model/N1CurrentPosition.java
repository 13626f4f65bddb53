/*
 * Records a position on three axes as step counts, together with two status flags. Equality and
 * hashing compare only the three step counts, so positions that differ only in their flags are
 * equal.
 */
package model;

public class N1CurrentPosition
{
	public int mStepsForX;
	public int mStepsForY;
	public int mStepsForZ;
	
	public boolean mInValidPacket;
	public boolean mReady;
	
	public N1CurrentPosition(int stepsForX, int stepsForY, int stepsForZ, boolean invalidPacket, boolean ready)
	{
		mStepsForX = stepsForX;
		mStepsForY = stepsForY;
		mStepsForZ = stepsForZ;
		
		mInValidPacket = invalidPacket;
		mReady = ready;
	}
	
	public int getXSteps()
	{
		return mStepsForX;
	}
	
	public int getYSteps()
	{
		return mStepsForY;
	}
	
	public int getZSteps()
	{
		return mStepsForZ;
	}
	
	/**
	 * Returns the invalid-packet flag passed to the constructor.
	 */
	public boolean isPacketTimeout()
	{
		return mInValidPacket;
	}
	
	public boolean isReady()
	{
		return mReady;
	}
	
	/**
	 * The flags are left out of this comparison, which keeps it consistent with hashCode.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof N1CurrentPosition))
			return false;
		
		N1CurrentPosition pos = (N1CurrentPosition) obj;
		
		if (mStepsForX != pos.mStepsForX)
			return false;
		
		if (mStepsForY != pos.mStepsForY)
			return false;
		
		if (mStepsForZ != pos.mStepsForZ)
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		// Follows the usual 31-multiplier pattern: steps (1, 2, 3) give 1*31+2 = 33, then 33*31+3
		// = 1026.
		int result = mStepsForX;
		result = 31 * result + mStepsForY;
		result = 31 * result + mStepsForZ;
		return result;
	}
}
