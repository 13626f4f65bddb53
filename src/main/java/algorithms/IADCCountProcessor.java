/*
 * Declares the contract for components that calibrate channel offsets from ADC counts: attach a
 * progress view, start or terminate the calculation, apply offsets, and query or force the success
 * flag.
 */
package algorithms;

import gui.ICalculateOffsetsProgressView;

/***
 * Processes ADC counts to calculate and apply the channel offsets.
 */
public interface IADCCountProcessor {

	/**
	 * Default bound constants; the tighter processor reads its own fields of the same names rather
	 * than these.
	 */
	public static class ADCCountProcessorParameters {

		public static double DC_OFFSET_BOUNDING_FSC = 2000.0;
		public static double DC_OFFSET_BOUNDING_CHANNELS = 1000.0;

		public static double FINAL_BOUNDING_FSC_BSC = 2000.0;
		public static double FINAL_BOUNDING_FLCHANNELS = 4000.0;
		
		public static double JERRY_OFFSET = 0;
	}

	
	//====================================================================
	//                          Callibration/Gui Settings
	//====================================================================
	public void setView(ICalculateOffsetsProgressView dialog);

	
	//====================================================================
	//                      Expose ADC Count Methods
	//====================================================================
	public void startProcessor();
	
	public void applyOffsets();

	public void setJerryOffset(double jerryOffset);

	
	
	//====================================================================
	//                 Expose Various ADC Count Callibration 
	//====================================================================
	public void terminateProcessor();

	/**
	 * Reports whether the most recent run succeeded.
	 */
	public boolean wasSuccessful();

	public void setCalculateOffsetsTrue();

}
