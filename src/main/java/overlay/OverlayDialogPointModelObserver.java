/*
 * Keeps a plot panel's graph in step with an overlay point model. When the model reports an
 * active-state change, it clears the graph's FCS node lists and re-adds the source FCS of each
 * active data housing. It copies each housing's colour to the first filter built on that same FCS
 * object, reorders the graphs to match the active list, and raises the shared filter-update flag.
 * Fill-state changes are ignored.
 */
package overlay;

import data.structure.MeasurementsDistributeThread;

import gui.NanoFilter;
import gui.NanoGraph;
import gui.NanoPlotterPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import model.data.IFCSFacade;

public class OverlayDialogPointModelObserver implements OverlayDataHousingObserver {
	
	
	private OverlayPointModel<? extends OverlayDataHousingInterface> overlayPointModel;
	private NanoPlotterPanel nanoPlotterPanel;
	
	// Construction
	
	public OverlayDialogPointModelObserver(OverlayPointModel<? extends OverlayDataHousingInterface> opm, NanoPlotterPanel nanoPlotterPanel) {
		overlayPointModel = opm;
		this.nanoPlotterPanel = nanoPlotterPanel;
	}
	
	// Observation
	
	@Override
	public void notifyOnActiveStateChange() {
		// completely remove all list data, replace with Model's Active data list
		ArrayList<? extends OverlayDataHousingInterface> activeDataHousingList = overlayPointModel.getActiveDataHousingList();
		
		NanoGraph nanoGraph = nanoPlotterPanel.getNanoGraph();
		nanoGraph.resetFCSNodeLists();
		
		for (OverlayDataHousingInterface overlayDataHousing : activeDataHousingList) {
			IFCSFacade sourceFCS = overlayDataHousing.getSourceFCS();
			nanoGraph.addFCSData(sourceFCS, true);
			
			ArrayList<NanoFilter> filterList =  nanoGraph.filterList;
			@SuppressWarnings("unlikely-arg-type")
			Optional<NanoFilter> foundFilter = filterList.stream().filter(nanoFilter -> nanoFilter.getSourceFCS() == sourceFCS).findFirst();
			if (foundFilter.isPresent()) {
				foundFilter.get().setPointsColor(overlayDataHousing.getColor());
			}
		}
				
		List<IFCSFacade> facades = activeDataHousingList.stream()
				  .map(value -> value.getSourceFCS())
				  .collect(Collectors.toList());
		// Draw order follows the model's active list order, not the order in which data was added
		// above.
		nanoGraph.reorderGraphs(facades);
		
		// Raised last, after the graph has been rebuilt and reordered, to signal that filters need
		// updating.
		MeasurementsDistributeThread.mShouldUpdateFilters.set(true);	
	}

	@Override
	public void notifyOnFillStateChange() {
		
	}
	
	// Accessor
	
	public OverlayPointModel<? extends OverlayDataHousingInterface> getOverlayPointModel() {
		return overlayPointModel;
	}
	
	public NanoPlotterPanel getNanoPlotterPanel() {
		return nanoPlotterPanel;
	}

}
