package enums;

/**
 * A set of values indicating what stage of processing the WThundercatWorkflowController
 * was updating. Used by the workflow controller to indicate when it has
 * finished processing.
 * 
 */
public enum WorkflowStatus {
	/**
	 * Each running stage except the two paused ones has a matching _FINISHED value on the next
	 * line.
	 */
	IDLE, PRIMING, FLUSHING, CALIBRATING, ANALYZING, SORTING, SORTING_PAUSED, ANALYZING_PAUSED,
	PRIMING_FINISHED, FLUSHING_FINISHED, CALIBRATING_FINISHED, ANALYZING_FINISHED, SORTING_FINISHED
}
