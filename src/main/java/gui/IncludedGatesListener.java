package gui;

public interface IncludedGatesListener {

	/**
	 * This is used to notify any views that
	 * a gate has had a change in it or the sub-gates
	 * that were included for that gate change
	 */
	public void notifyIncludeGatesChanged();

	
}
