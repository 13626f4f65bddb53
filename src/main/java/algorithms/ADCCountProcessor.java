package algorithms;

import gui.ICalculateOffsetsProgressView;

/**
 *
 * Abstract parent class to  ADC Count Processor.
 *
 */
public abstract class ADCCountProcessor {

    /**
     * Launches process to calculate offsets. This varies depending on
     * hardware and thus the functions that need to be run in each of the
     * below functions may differ between hardwares (Gen1 vs Gen2).
     */
    public abstract void launchCalculateOffsetsWorkflow();

    /**
     * Determines if a good ADC count has been achieved. If not, the next
     * value is added to the queue and when the QUEUE_SIZE has been reached
     * we will average their values looking for whether we are within the
     * noise that we have histogrammed.
     * @return result the result of whether we successfully calculated
     * the offsets under the correct threshold.
     */
    public abstract boolean calculateOffsets();

    /**
     * Do a final check to see if the value previously has failed or not.
     * If it has failed, double check and see if it fails this current test
     * as well.
     *
     * In cases that compare raw values, some cases, such as 1759, 1760,
     * 1761, 1762, 1759 are possible and are hiccups but technically a
     * pass. This is how this is being handled.
     */
    public abstract void finalFailureCheck();

    /**
     * Adds raw data to mRawData that is used in the workflow
     * for launching the calculate offset command.
     * @throws InterruptedException Thrown when an interrupt occurs while
     * waiting for an action to complete.
     */
    public abstract void addRawData() throws InterruptedException;

    /**
     * Indicates to the ADCCountProcessor that the view handled setting
     * the offsets by force and that hardware connection controller needs
     * to be updated after this class processed the information.
     */
    public abstract void setCalculateOffsetsTrue();

    /**
     * Whether the ADC Count Processor calculated viable offsets.
     * @return Whether successful
     */
	public abstract boolean wasSuccessful();

	/**
	 * Supplies the view that the processor reports progress, cancellation and results to.
	 */
	public abstract void setView(ICalculateOffsetsProgressView dialog);
	/**
	 * Stops a run begun by startProcessor.
	 */
	public abstract void terminateProcessor();
	/**
	 * Begins the offset workflow. wasSuccessful then reports whether that run produced viable
	 * offsets.
	 */
	public abstract void startProcessor();

}
