package controller.chipAlignment;

/**
 * Per the method notes, setNewCartridge comes before each chip's alignment. The statistic, offset,
 * abort and finished calls then apply to that chip's run.
 */
public interface IWebInterfaceController {
	/**
	 * will send a message to the web interface to display the current alignment stats
	 */
	void sendAlignmentStats();

	/**
	 * will add a line to the run's output to indicate the recording of a new,
	 * raw value associated with the named statistic. separates individual
	 * statistics with a comma as a delimiter
	 * @param statName the name of the statistic
	 * @param value the new, raw value for the statistic
	 */
	void addAlignmentStatistic(String statName, float[] value);

	/**
	 * will add a line to the run's output to indicate the x- and y-axes used
	 * when aligning the chip
	 * @param xOffset the x-axis, in terms of the motor coordinates
	 * @param yOffset the y-axis, in terms of the motor coordinates
	 * @param zOffset the z-axis, in terms of the motor coordinates
	 */
	void addAlignmentMotorOffsets(float xOffset, float yOffset, float zOffset);

	/**
	 * will update this controller, indicating whether the user has manually
	 * aborted this chip alignment process
	 * @param manuallyAborted true if the user caused this to abort prematurely; false otherwise
	 */
	void setAlignmentManualAbort(boolean manuallyAborted);

	/**
	 * will update this controller for a new chip. This method should be
	 * called before the start of the alignment process for each uniquely identified cartridge chip.
	 * @param cartridgeMetadata the metadata provided by the web interface that uniquely identifies this cartridge chip, as well as any other cartridge chip information
	 */
	void setNewCartridge(String cartridgeMetadata);

	/**
	 * will update this controller indicating whether the bubble scan alignment routine is finished.
	 * @param finished true if aligning is finished; false otherwise
	 */
	void setFinishedAligning(boolean finished);

	/**
	 * Takes the mode as plain text rather than an AlignmentMode. Nothing at this level checks that
	 * the text names a valid mode.
	 */
	void setAlignmentMode(String alignment);
}
