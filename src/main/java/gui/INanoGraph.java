/*
 * Graph contract: calculate from a NanoFilter, refresh, optionally reusing calculations, and
 * report readiness.
 */
package gui;

public interface INanoGraph {

	void calculateGraph(NanoFilter nanoFilter);
	
	void refresh(boolean useCurrentCalculations);
	void refresh();

	boolean graphsReady();

}
