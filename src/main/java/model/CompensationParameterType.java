/*
 * Describes a compensation channel: its FCS index, whether it is the blank, its WolfGeneration and
 * an optional parameter type.
 */
package model;

import java.util.Optional;

import model.data.ParameterType;

public interface CompensationParameterType {
	public int getFCSIndex();
	public boolean isBlank();
	public WolfGeneration wolfGeneration();
	public Optional<ParameterType> getParameterType();
}
