/*
 * Holds on/off flags for calibration graphs, alignment mode and fluid rate, each read and written
 * through a plain getter and setter with no checks or synchronization.
 */
package data.structure;

public class CustomerModuleSettings
{
    private boolean mFluidRateEnabled; 
    private boolean mAlignmentModeEnabled;
    private boolean mShowCalibrationGraphs;
    private boolean mAutoCompOffsetsEnabled = true; 
    private boolean mAutoCompOffsetsGen1Enabled = false;
    
    /**
     * Alignment mode always starts off and fluid rate starts false by field default, so only the
     * graph flag comes from the caller.
     */
    public CustomerModuleSettings(boolean showCalibrationGraphs) {
        mShowCalibrationGraphs = showCalibrationGraphs;
        mAlignmentModeEnabled = false;
    }
    
    public void setShowCalibrationGraphs(boolean graphsEnabled) 
    { 
        mShowCalibrationGraphs = graphsEnabled;
    }
    
    /**
     * Reads the same flag that setShowCalibrationGraphs writes, though the names differ.
     */
    public boolean getCalibrationGraphsEnabled() 
    {
        return mShowCalibrationGraphs;
    }
            
    public void setAlignmentMode(boolean alignmentModeOn) 
    {
        mAlignmentModeEnabled = alignmentModeOn;
    }

    public boolean getAlignmentModeEnabled() { return mAlignmentModeEnabled; }

    public void setFluidRateEnabled(boolean fluidRateEnabled)
    {
        mFluidRateEnabled = fluidRateEnabled;
    }

    public boolean getFluidRateEnabled()
    {
        return mFluidRateEnabled;
    }
}
