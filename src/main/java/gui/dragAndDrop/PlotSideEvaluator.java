/*
 * Tells whether a drag is over a panel's right half; the exact midpoint counts as left.
 */
package gui.dragAndDrop;

import gui.NanoPlotterPanel;

import javafx.scene.input.DragEvent;

public class PlotSideEvaluator {

    public static boolean eventIsOnRightSideOfPlot(DragEvent event, NanoPlotterPanel panel) {
        return event.getX() > panel.getWidth() / 2.0;
    }
}
