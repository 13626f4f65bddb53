package controller.wolf;

/**
 * Callback has no arguments; implementers must re-read the parameters themselves.
 */
public interface AbstractLaserComboTypeParametersObserver {

	/**
	 * Callback connected to observed AbstractLaserComboTypeParameters 
	 */
	public void notifyParametersUpdated();
}
