package data.structure;

import gui.NanoFilter;
import gui.NanoGUI;
import gui.NanoGUIGetter;
import gui.NanoGallery;
import gui.NanoPlotterPanel;

import java.util.ArrayList;

import javafx.application.Platform;

import model.data.DataAwareIteratorInterface;
import model.data.IFCSFacade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.UtilityMethods;

/**
 * Process-wide singleton that rebuilds the filters of the active plots from the most recent
 * events.
 */
public class FilterUpdater
{
	private final static Logger log = LogManager.getLogger(FilterUpdater.class);

	/** single instance of FilterUpdater */
	private static  FilterUpdater instance = null;
	
	private FilterUpdater()
	{
		// exists only to defeat instantiation
	}
	
	/**
	 * Created lazily on first call. The class lock ensures that concurrent first calls build only
	 * one instance.
	 */
	public static FilterUpdater getInstance()
	{
		//CREATE INSTANCE IF neccessary
		if (instance == null)
		{
			synchronized (FilterUpdater.class){
				if (instance == null){
					instance = new FilterUpdater();
				}
			}
		}
		return instance; 
	}

	/**
	 * This will Update all filters synchronously Updates given NanoPlotterPanel, checks to see if Primary or
	 * Secondary filter should be used. Updates percentages and stats of nodes on plot panels.
	 * 
	 * @param facade
	 *            FCS facade providing the most recent events
	 */
	public void updateFiltersSynchronously(IFCSFacade facade)
	{
		NanoGUI nanoGUI = NanoGUIGetter.getInstance().getNanoGUI();
		NanoGallery galleryUsed = nanoGUI.getGalleryUsed();
		ArrayList<NanoPlotterPanel> plotters;
		// In manual compensation mode only the manual compensation plots are updated; otherwise
		// only the normal plots.
		if (nanoGUI.getModel().isManualCompensation())
			plotters = galleryUsed.getManualCompPlots();
		else
			plotters = galleryUsed.getPlots();
		
		// Colouring and enlarging run before any filter is rebuilt, so the points handed to the
		// filters already carry their current colour and size.
		galleryUsed.getColoredGateModel().colorThePointsByColoredGates();
		galleryUsed.getEnlargedGateModel().enlargeThePointsByEnlargedGates();
		
		for (int i = 0; i < plotters.size(); i++)
		{
			// Inactive plots are skipped entirely.
			if (plotters.get(i).isActivePlot())
			{
				final NanoPlotterPanel nanoPlotterPanel = plotters.get(i);

				// A separate iterator over the same recent events is requested for each pass: one
				// to load all points and one to crop them by gates.
				DataAwareIteratorInterface eventDataIterator = facade.getDataIteratorForMostRecentEvents(
						NanoGUIModel.getPointsToDisplay()); 
				
				nanoPlotterPanel.getNanoGraph().getNanoFilter().setAllDataPoints(eventDataIterator);
				eventDataIterator = facade.getDataIteratorForMostRecentEvents(
						NanoGUIModel.getPointsToDisplay()); 
				nanoPlotterPanel.getNanoGraph().getNanoFilter().cropThePointsByIntersectedGates(eventDataIterator);
				
				// update the plotter with the last points
				Platform.runLater(() -> {
					updatePlotter(nanoPlotterPanel);
				});
			}
		}
	}

	/**
	 * This will Update all filters, related to the single PLOT you send in Updates given NanoPlotterPanels, checks to see if
	 * Primary or Secondary filter should be used. Updates percentages and stats of given nodes.
	 * 
	 * @param nanoPlotterPanel
	 *            given NanoPlotterPanels to update
	 */
	private void updatePlotter(NanoPlotterPanel nanoPlotterPanel)
	{
		// Each step logs its own message and rethrows. The outer catch then prints runtime
		// failures, so a failing step stops the remaining steps for this plot only, and nothing
		// propagates onto the JavaFX thread.
		try
		{
			// A plot without a graph is left untouched.
			if(nanoPlotterPanel.getNanoGraph() == null)
			{
				return;
			}
			try 
			{
				// One-dimensional graphs skip the displayed-point update; gate percentages are
				// still updated.
				if(!nanoPlotterPanel.getNanoGraph().is1DGraph)
				{
					nanoPlotterPanel.getNanoGraph().getNanoFilter().updateDisplayedPoints();
				}
			} catch (Exception e) {
				log.error("Update Plotter Error: issue updating displayed points", e);
				throw e;
			}
			try 
			{
				nanoPlotterPanel.getNanoGraph().getNanoFilter().updateGatePercents();
			} catch (Exception e) {
				log.error("Update Plotter Error: issue updating Gate Percents", e);
				throw e;
			}

			//Checks to see if Axes are ready, if so updates secondary filters or creates filter
			if(nanoPlotterPanel.getNanoGraph().graphsReady())
			{
				//if there are secondary filters, update them, if not create filter
				if(!nanoPlotterPanel.getNanoGraph().getFilterList().isEmpty())
				{
					// When secondary filters exist, each one is refreshed before the graph list is
					// recalculated from them. Otherwise a single graph is calculated, plus a
					// contour raster when enabled.
					try 
					{
						final ArrayList<NanoFilter> nodeList = nanoPlotterPanel.getNanoGraph().getFilterList();
						for (final NanoFilter node : nodeList) 
						{
							updateSecondaryFilters(nanoPlotterPanel, node);
						}
					} catch (Exception e) {
						log.error("Update Plotter Error: issue updateSecondaryFilters", e);
						throw e;
					}
					try 
					{
						nanoPlotterPanel.getNanoGraph().calculateGraphList();
					} catch (Exception e) {
						log.error("Update Plotter Error: issue calculating nanoGraph's graph list.", e);
						throw e;
					}
				}
				else
				{
					try 
					{
						nanoPlotterPanel.getNanoGraph().calculateGraph(null);
					} catch (Exception e) {
						log.error("Update Plotter Error: issue calculating graph", e);
						throw e;
					}
					// Creating the contour graph (as a raster graph) with updated points.
					try 
					{
						if(nanoPlotterPanel.getNanoGraph().isContour)
							nanoPlotterPanel.getNanoGraph().getNanoFilter().calculateContourGraph();
					} catch (Exception e) {
						log.error("Update Plotter Error: issue calculating contour graph", e);
						throw e;
					}
				}
				// Manual compensation graphs are refreshed with false; all others use the
				// no-argument refresh.
				boolean manComp = nanoPlotterPanel.getNanoGraph().getIsManualCompensation();
				if (manComp)
				{
					nanoPlotterPanel.getNanoGraph().refresh(false);
				}
				else
				{
					nanoPlotterPanel.getNanoGraph().refresh();
				}
			}
		}
		catch (RuntimeException ex)
		{
			UtilityMethods.printStackTrace(ex);
		}
	}

	/**
	 * This will Update all filters which are related as Secondary, given the PrimaryNodeRel to check the related rel of.
	 * This will make sure that all secondary filters are set, and their corresponding points are also set
	 * 
	 * @param plot
	 *            PlotterPanel, used as the primary, used for dataPoints
	 * @param secNode
	 *            Node which the given plot is related to, and stores the dataPoints of the filter
	 */
	private void updateSecondaryFilters(NanoPlotterPanel plot, NanoFilter secNode)
	{
		// This uses the secondary filter's own source FCS, not the caller's facade. Order matters:
		// load all points, copy the include gates from the primary plot, crop with a fresh
		// iterator, compute percentages, then copy the primary's axis bounds.
		DataAwareIteratorInterface dataIterator = secNode.getSourceFCS().getEventDataIterator();
		secNode.setAllDataPoints(dataIterator);
		secNode.updateIncludeGates(plot.getNanoFilter().getIncludeGates());
		dataIterator = secNode.getSourceFCS().getEventDataIterator();
		secNode.cropThePointsByIntersectedGates(dataIterator);
		secNode.updateGatePercents();
		secNode.setXMax(plot.getNanoGraph().getNanoFilter().getXmax());
		secNode.setYMax(plot.getNanoGraph().getNanoFilter().getYmax());
		secNode.setXMin(plot.getNanoGraph().getNanoFilter().getXmin());
		secNode.setYMin(plot.getNanoGraph().getNanoFilter().getYmin());
	}
}
