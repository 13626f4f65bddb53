/*
 * Starts a move drag of a plot panel only when it begins over the panel's move button, and shows
 * the panel as moving.
 */
package gui.dragAndDrop;

import gui.NanoPlotterPanel;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

public class PlotDragDetected implements EventHandler<MouseEvent> {
    @Override
    public void handle(MouseEvent event) {
        NanoPlotterPanel source = (NanoPlotterPanel) event.getSource();
        // The button bounds go to scene space and back into panel space, so they match the event's
        // panel-local X and Y.
        Bounds boundsOfMoveBtnRelativeToPlot = source.sceneToLocal(source.moveBtn.localToScene(source.moveBtn.getBoundsInLocal()));

        if (boundsOfMoveBtnRelativeToPlot.contains(event.getX(), event.getY())) {
            final Dragboard dragboard = source.startDragAndDrop(TransferMode.MOVE);

            final ClipboardContent content = new ClipboardContent();
            content.putString("");
            dragboard.setContent(content);

            source.displayStartMove();
        }
    }
}
