/*
 * Clears the target panel's edge highlight when a drag leaves it, removing the left or right drop
 * line set during drag-over.
 */
package gui.dragAndDrop;

import enums.EdgeHighlighting;

import gui.NanoPlotterPanel;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;

public class PlotDragExit implements EventHandler<DragEvent> {
    private NanoPlotterPanel nanoPlotterPanel;

    public PlotDragExit(NanoPlotterPanel nanoPlotterPanel) {
        this.nanoPlotterPanel = nanoPlotterPanel;
    }

    @Override
    public void handle(final DragEvent event) {
        nanoPlotterPanel.highlightEdge(EdgeHighlighting.NONE);
    }
}
