/*
 * Receives callbacks when an overlay housing's active state or fill changes.
 */
package overlay;

public interface OverlayDataHousingObserver {

	public void notifyOnActiveStateChange();

	public void notifyOnFillStateChange();

}
