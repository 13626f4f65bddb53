/*
 * While a drag passes over a panel other than the one being dragged, accepts a move and highlights
 * the panel's left or right edge, whichever half is under the pointer.
 */
package gui.dragAndDrop;

import enums.EdgeHighlighting;

import gui.NanoPlotterPanel;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

public class PlotDragOver implements EventHandler<DragEvent> {
    private NanoPlotterPanel panel;

    public PlotDragOver(NanoPlotterPanel panel) {
        this.panel = panel;
    }

    @Override
    public void handle(final DragEvent event) {
        if (event.getGestureSource() != panel) {
            // Without this acceptance, no drop event reaches the panel.
            event.acceptTransferModes(TransferMode.MOVE);

            if(PlotSideEvaluator.eventIsOnRightSideOfPlot(event, panel)){
                //show drop line on right edge
                panel.highlightEdge(EdgeHighlighting.RIGHT);
            } else {
                //show drop line on left edge
                panel.highlightEdge(EdgeHighlighting.LEFT);
            }
        }
    }
}
