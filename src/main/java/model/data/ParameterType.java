/*
 * Describes one measured parameter of an FCS data set: its source name, bit counts, amplification
 * values, range, voltage, height/area kind, fluorescent mapping and padded index. Every field
 * except voltage is set only by the constructor. Equality and hashing use the descriptive fields,
 * reducing the fluorescent parameter to its channel. Natural ordering uses only the padded index.
 * Display names use the fluorescent parameter's custom name plus the height/area suffix, falling
 * back to the original name.
 */
package model.data;

import static model.data.AbstractLaserComboTypeParameters.NONFLOURESCENT_PARAMETER;

import gui.FCSRange;
import model.data.AbstractLaserComboTypeParameters.FluorescentParameter;

public class ParameterType implements Comparable<ParameterType>
{

	private String originalName;

	private int bits;

	private int ampDecades;

	private FCSRange range;

	private double ampZero;

	private ParameterHeightAreaProperty heightAreaProperty;
	
	private FluorescentParameter fluorescentParameter;

	private int usefulBits;

	private int lastByteMultiplier;

	private float voltage;

	/**
	 * This is the only field that compareTo reads.
	 */
	private int paddedIndex;

	public ParameterType(String originalName, int bits, int ampDecades, FCSRange range, double ampZero, int usefulBits,
			int lastByteMultiplier, float voltage, ParameterHeightAreaProperty heightAreaProperty, int paddedIndex,
			FluorescentParameter fluorescentParameter)
	{
		super();
		this.originalName = originalName;
		this.bits = bits;
		this.ampDecades = ampDecades;
		this.range = range;
		this.ampZero = ampZero;
		this.usefulBits = usefulBits;
		this.lastByteMultiplier = lastByteMultiplier;
		this.voltage = voltage;
		this.heightAreaProperty = heightAreaProperty;
		this.paddedIndex=paddedIndex;
		this.fluorescentParameter = fluorescentParameter;
	}

	/**
	 * Hashes exactly the fields equals compares; usefulBits, lastByteMultiplier, voltage and
	 * paddedIndex are left out of both, so changing voltage through setVoltage does not move an
	 * object within a hash set or map.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ampDecades;
		long temp;
		temp = Double.doubleToLongBits(ampZero);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + bits;
		// Only the channel is hashed, matching equals, so two parameters that differ only in
		// custom name hash and compare equal.
		result = prime * result + ((fluorescentParameter == null) ? 0 : fluorescentParameter.getFluorescentChannel().hashCode());
		result = prime * result + ((heightAreaProperty == null) ? 0 : heightAreaProperty.hashCode());
		result = prime * result + ((originalName == null) ? 0 : originalName.hashCode());
		result = prime * result + ((range == null) ? 0 : range.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// Uses instanceof, so an instance of a subclass can compare equal to a plain
		// ParameterType.
		if (!(obj instanceof ParameterType))
		{
			return false;
		}
		ParameterType other = (ParameterType) obj;
		if (ampDecades != other.ampDecades)
		{
			return false;
		}
		// Comparing bit patterns makes NaN equal to NaN, but 0.0 and -0.0 unequal, in step with
		// the hash above.
		if (Double.doubleToLongBits(ampZero) != Double.doubleToLongBits(other.ampZero))
		{
			return false;
		}
		if (bits != other.bits)
		{
			return false;
		}
		if (fluorescentParameter == null)
		{
			if (other.fluorescentParameter != null)
			{
				return false;
			}
		}
		else
		{
			if(other.fluorescentParameter == null)
			{
				return false;
			}
			if (!fluorescentParameter.getFluorescentChannel().equals(other.fluorescentParameter
					.getFluorescentChannel()))
			{
				return false;
			}
		}
		// Enum constants are singletons, so reference comparison is enough here.
		if (heightAreaProperty != other.heightAreaProperty)
		{
			return false;
		}
		if (originalName == null)
		{
			if (other.originalName != null)
			{
				return false;
			}
		}
		else if (!originalName.equals(other.originalName))
		{
			return false;
		}
		if (range == null)
		{
			if (other.range != null)
			{
				return false;
			}
		}
		else if (!range.equals(other.range))
		{
			return false;
		}
		return true;
	}

	public String getOriginalName()
	{
		return originalName;
	}

	public int getBits()
	{
		return bits;
	}

	public int getAmpDecades()
	{
		return ampDecades;
	}

	public FCSRange getRange()
	{
		return range;
	}

	public double getAmpZero()
	{
		return ampZero;
	}

	public int getUsefulBits()
	{
		return usefulBits;
	}

	public int getLastByteMultiplier()
	{
		return lastByteMultiplier;
	}

	public float getVoltage()
	{
		return voltage;
	}

	public void setVoltage(float value)
	{
		voltage = value;
	}

	public boolean isFluorescent()
	{
		// This is an identity check against the shared non-fluorescent constant, so only that
		// exact instance counts as non-fluorescent.
		return fluorescentParameter != NONFLOURESCENT_PARAMETER;
	}

	public ParameterHeightAreaProperty getParameterHeightAreaProperty()
	{
		return heightAreaProperty;
	}

	public int getPaddedIndex()
	{
		return paddedIndex;
	}

	public FluorescentParameter getFluorescentParameter()
	{
		return fluorescentParameter;
	}

	@Override
	public String toString()
	{
		String returnString="";
		// With a custom name "GFP" and HEIGHT this gives "GFP-H"; a null or non-fluorescent
		// parameter falls back to the original name with no suffix.
		if(fluorescentParameter != null && !fluorescentParameter.equals(NONFLOURESCENT_PARAMETER))
		{
			returnString=fluorescentParameter.getCustomName() + heightAreaProperty.getSuffix();
		}
		else
		{
			returnString = getOriginalName();
		}

		return returnString;
	}

	@Override
	public int compareTo(ParameterType o)
	{
		// Orders by paddedIndex ascending, for example 2 before 5. Two unequal parameters with the
		// same paddedIndex compare as 0, so a sorted set would keep only one of them.
		return new Integer(this.paddedIndex).compareTo(new Integer(o.paddedIndex));
	}

}
