/*
 * Completes a drop on the panel given at construction. The dragged panel moves in the gallery
 * beside it: to the right if the drop lands in its right half, otherwise to the left.
 */
package gui.dragAndDrop;

import gui.NanoGallery;
import gui.NanoPlotterPanel;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;

public class PlotDragDropped implements EventHandler<DragEvent> {

    private NanoPlotterPanel nanoPlotterPanel;

    public PlotDragDropped(NanoPlotterPanel nanoPlotterPanel) {
        this.nanoPlotterPanel = nanoPlotterPanel;
    }

    @Override
    public void handle(final DragEvent event) {
        event.setDropCompleted(true);

        NanoPlotterPanel sourcePlotterPanel = (NanoPlotterPanel) event.getGestureSource();
        // LEFT is the default, and it is also used when the drop lands exactly on the midpoint.
        NanoGallery.RelativePlotLocation location = NanoGallery.RelativePlotLocation.LEFT;

        if (PlotSideEvaluator.eventIsOnRightSideOfPlot(event, nanoPlotterPanel)) {
            location = NanoGallery.RelativePlotLocation.RIGHT;
        }

        nanoPlotterPanel.getParentGallery().movePlot(sourcePlotterPanel, nanoPlotterPanel, location);
    }

}
