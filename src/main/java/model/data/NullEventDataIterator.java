/*
 * Provides an event iterator with no events: hasNext is false, becomeNext does nothing, and each
 * value, count and data array is empty or zero.
 */
package model.data;

import graphing.ModifiedPoint;
import graphing.ModifiedPointGen2;

public class NullEventDataIterator implements DataAwareIteratorInterface
{

	/**
	 * The private constructor leaves NULL_INSTANCE as the only instance that can exist.
	 */
	private NullEventDataIterator()
	{
	}

	public static final NullEventDataIterator NULL_INSTANCE = new NullEventDataIterator();
	
	
	@Override
	public int[] getUnpaddedData()
	{
		return new int[0];
	}

	@Override
	public int getValue(ParameterType i)
	{
		return 0;
	}

	@Override
	public boolean hasNext()
	{
		return false;
	}

	@Override
	public void becomeNext()
	{
		// do nothing
	}

	@Override
	public int getTotalNumberOfEvents()
	{
		return 0;
	}

	@Override
	public ModifiedPoint getModifiedPoint()
	{
		// A new point is built on each call, so callers never share or change one instance.
		return new ModifiedPointGen2(0);
	}

}
