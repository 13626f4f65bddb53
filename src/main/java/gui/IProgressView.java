package gui;

/**
 * Used by various progress views to send messages about various failure states to the caller.
 */
public interface IProgressView {
	
	/**
	 * Each callback reports how a run ended: cancelled, finished or timed out.
	 */
	public void userCancelled();
	public void finishedProcessing();
	public void operationTimedOut();
	
	/**
	 * @param laser Laser under test
	 * @param powerLevel Power level the laser was at when the failure was detected
	 * @return returns true if operation should be completed anyway, false otherwise
	 * */
	public boolean laserPowerFailureBypass(int laser, int powerLevel);
	
}
