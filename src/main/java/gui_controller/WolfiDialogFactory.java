/*
 * Lazily creates one shared factory and builds SelectCompensationMatrix_fx_controller objects from
 * compensation matrix info and dialog metadata.
 */
package gui_controller;

import compensation.alg.CompensationMatrixInfo;

import gui.SelectCompensationMatrixDialogMetadata;

public class WolfiDialogFactory 
{
	private static WolfiDialogFactory instance = null;
	private WolfiDialogFactory()
	{		
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static WolfiDialogFactory getInstance()
	{
		if(instance == null)
			instance = new WolfiDialogFactory();
		
			return instance;
	}
	
	public SelectCompensationMatrix_fx_controller buildSelectCompensationMatrix_fx_controller(
											CompensationMatrixInfo info, SelectCompensationMatrixDialogMetadata matrixDialogMetadata)
	{
		
		return new SelectCompensationMatrix_fx_controller( info, matrixDialogMetadata);
	}

}
