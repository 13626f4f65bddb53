/*
 * Single no-argument callback that implementers receive through notifyGateNameChanged.
 */
package gui;

public interface INanoGateObserver {

	void notifyGateNameChanged();

}
