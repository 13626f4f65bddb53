/*
 * Pads an NanoFCS and its event points out to the Gen2 parameter count when the file's parameter
 * count matches neither the Gen1 count nor the Gen2 count. padFCS rebuilds the names, tag names,
 * analyte names and settings. It walks every Gen2 channel index and takes the next old entry
 * whenever the index equals the next valid parameter index from the laser combo. Other channels
 * get defaults. padPoint runs the same walk over a point's values and fills gaps with zero. The
 * cursor into the valid indices only moves forward, so an index out of ascending order never
 * matches and that channel is filled with a default.
 */
package gui;

import graphing.FCSSetting;
import graphing.FCSSettings;
import graphing.ModifiedPoint;

import model.data.AbstractLaserComboTypeParameters;
import model.data.FCSFacade;
import model.data.IFCSFacade;
import model.data.NanoFCS;

import utilities.Constants;

/**
 * A Singleton class providing methods to pad a NanoFCS's parameters and points
 * to 32 parameters when the number of parameters matches neither the Gen1 nor
 * the Gen2 layout. Missing parameters get default settings and zero values.
 */
public class FCSPadder {

	private static FCSPadder _instance;
	
	/**
	 * Creates the single instance on the first call and returns it on every later call.
	 */
	public static FCSPadder getInstance() {
		if (_instance == null) {
			_instance = new FCSPadder();
		}
		return _instance;
	}
	
	private FCSPadder() {}
	
	public void padFCS(NanoFCS fcs) {
		// Files already in the Gen1 or Gen2 layout are left untouched.
		if (fcs.getNumberOfEventParameters() == Constants.EVENT_PARAMETERS_GEN_1
				|| fcs.getNumberOfEventParameters() == Constants.INDEX_NAMES_GEN2.length) {
			return;
		}
		
		// These arrays are captured before the parameter count changes and are indexed in the old,
		// compact order.
		String[] oldCustomNames = fcs.getNames();
		String[] oldTagNames = fcs.getTagNames();
		String[] oldAnalyteNames = fcs.getAnalyteNames();
		
		fcs.setNumPar(Constants.INDEX_NAMES_GEN2.length);
		IFCSFacade fcsFacade = FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(fcs);
		AbstractLaserComboTypeParameters laserComboChNomenclature = fcsFacade.getLaserCombo();
		int[] validParams = laserComboChNomenclature.getValidParameterIndices();
		
		FCSSetting[] oldSettingsArray = fcs.getSettings().settings;
	  
		String[] newCustomNames = new String[Constants.INDEX_NAMES_GEN2.length];
		String[] newTagNames = new String[Constants.INDEX_NAMES_GEN2.length];
		String[] newAnalyteNames = new String[Constants.INDEX_NAMES_GEN2.length];
		FCSSettings newSettingsObject = new FCSSettings(Constants.INDEX_NAMES_GEN2.length);
		
		int validParamsIdx = 0;
		int numberOfChannels = Constants.INDEX_NAMES_GEN2.length;
		for (int i = 0; i < numberOfChannels; i++) {
			// Example: valid indices {0,1,3}. At i=2 no old entry is used and the channel gets
			// defaults. At i=3 the old entry at index 2 fills the slot.
			if (validParamsIdx >= validParams.length || i != validParams[validParamsIdx]) {
				newSettingsObject.settings[i] = new FCSSetting();
				newCustomNames[i] = laserComboChNomenclature.getOriginalAxisNames()[i];
				newTagNames[i] = "";
				newAnalyteNames[i] = "";
			} else {
	            newSettingsObject.settings[i] = oldSettingsArray[validParamsIdx];
	            newCustomNames[i] = oldCustomNames[validParamsIdx];
	            newTagNames[i] = oldTagNames[validParamsIdx];
	            newAnalyteNames[i] = oldAnalyteNames[validParamsIdx];
	            validParamsIdx++;
	        }
		}
		
		fcs.setNames(newCustomNames);
		fcs.setTagNames(newTagNames);
		fcs.setAnalyteNames(newAnalyteNames);
		fcs.setSettings(newSettingsObject);
		// Maxes are reset because the settings array was just replaced.
		fcs.initializeMaxesToDefault();
		return;
	}
	
	/**
	 * Rewrites the point's values in place and returns the same object. Points already in the Gen1
	 * or Gen2 layout are returned as they are.
	 */
	public ModifiedPoint padPoint(ModifiedPoint originalPoint, AbstractLaserComboTypeParameters laserComboChNomenclature) {
		if (originalPoint.ps.length == Constants.EVENT_PARAMETERS_GEN_1
				|| originalPoint.ps.length == Constants.INDEX_NAMES_GEN2.length) {
			return originalPoint;
		}

		int[] validParams = laserComboChNomenclature.getValidParameterIndices();
		int validParamsIdx = 0;
		int[] newPS = new int[Constants.INDEX_NAMES_GEN2.length];
		for (int i = 0; i < Constants.INDEX_NAMES_GEN2.length; i++) {
			if (validParamsIdx >= validParams.length || i != validParams[validParamsIdx]) {
				newPS[i] = 0;
			} else {
				newPS[i] = originalPoint.ps[validParamsIdx++];
			}
		}

		originalPoint.ps = newPS;
		return originalPoint;
	}
}
