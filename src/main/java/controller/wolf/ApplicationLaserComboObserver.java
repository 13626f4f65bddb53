package controller.wolf;

/**
 * Carries no payload; implementers query ApplicationLaserCombo for the new values.
 */
public interface ApplicationLaserComboObserver {

	/**
	 * Callback observers of the latest LaserCombos can add this interface
	 */
	public void notifyParametersUpdated();

}
