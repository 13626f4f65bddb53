/*
 * When a drag gesture finishes, dropped or not, the panel that started it leaves its moving
 * display.
 */
package gui.dragAndDrop;

import gui.NanoPlotterPanel;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;

public class PlotDragDone implements EventHandler<DragEvent> {
    @Override
    public void handle(final DragEvent event) {
        NanoPlotterPanel nanoPlotterPanel = (NanoPlotterPanel) event.getGestureSource();
        nanoPlotterPanel.displayStopMove();
    }

}
