/*
 * Wraps NanoFCS construction in an instance method that callers receive as a factory.
 */
package controller.wolf;

import data.structure.RunDataHousing;

import graphing.FCSSetting;

import model.data.NanoFCS;

public class FCSFactory {
	
	public FCSFactory() {

	}

	
	/**
	 * Returns new NanoFCS 
	 */
	public NanoFCS buildFCS(String name, int EVENT_PARAMETERS, FCSSetting inputParams, RunDataHousing housing, int laser1, int laser2) {
		// All arguments pass unchanged to the NanoFCS constructor.
		return new NanoFCS(name, EVENT_PARAMETERS, inputParams, housing, laser1, laser2);
	}
}
