/*
 * Marks a parameter as height, area or neither, holding the suffix ParameterType.toString appends
 * to custom names.
 */
package model.data;

public enum ParameterHeightAreaProperty
{
	HEIGHT("-H"),
	AREA("-A"),
	NONE("");
	
	String suffix;
	private ParameterHeightAreaProperty(String suffix)
	{
		this.suffix = suffix;
	}
	
	public String getSuffix()
	{
		return suffix;
	}

	
}
