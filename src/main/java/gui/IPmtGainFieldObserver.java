/*
 * Single no-argument callback, pmtValueChanged, for objects observing a gain field.
 */
package gui;

public interface IPmtGainFieldObserver {

	void pmtValueChanged();

}
