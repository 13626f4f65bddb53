/*
 * Hands out a laser combination's fluorescent height parameters, then its width parameter, one per
 * call, wrapping back to the first.
 */
package gui;

import java.util.ArrayList;
import java.util.Arrays;

import model.data.AbstractLaserComboTypeParameters;
import model.data.ParameterType;

public class HistogramAxisAssigner {

	private ParameterType lastAxisAssigned;

	public ParameterType getNextAxis(AbstractLaserComboTypeParameters laserCombo){
		ArrayList<ParameterType> parameterTypes = new ArrayList<ParameterType>(Arrays.asList(laserCombo.getFluorescentHeightParameterTypes()));
		parameterTypes.add(laserCombo.getWidthParameter());
		// A null or unlisted last axis gives indexOf -1, so the cycle restarts at index 0.
		int nextParameterTypeIndex = parameterTypes.indexOf(lastAxisAssigned)+1;
		if(nextParameterTypeIndex >= parameterTypes.size())
			nextParameterTypeIndex = 0;
		lastAxisAssigned = parameterTypes.get(nextParameterTypeIndex);
		return lastAxisAssigned;
	}

}
