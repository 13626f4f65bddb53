package gui;

import java.util.ArrayList;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.shape.Rectangle;

import model.data.ParameterType;

@SuppressWarnings("serial")
public class AxisPanelManualCompensationPlotDummy extends PlotAxis {

	/**
	 * Both format overloads ignore their argument and return the same constant text.
	 */
	public static String format(int aInt) {
		return "not used";
	}
	public static String format(float aFloat) {
		return "not used";
	}
	
	@Override
	public void rebuildAxisMenu() {
	
	}
	
	@Override
	public void setDefaultSelectedMenuItem(ParameterType paramType) {
		
	}

	@Override
	public void storeTickInfo(int ticks, int decade, double maxh) {
	}

	@Override
	public void drawAxisTicks(GraphicsContext g2D) {
	}

	@Override
	public void drawCenteredString(GraphicsContext g2D, String label, Rectangle recCTX) {
	}

	@Override
	public void storeLabelString(String label, int xPosition, int yPosition) {
	}

	@Override
	public void drawLabelString(GraphicsContext g2D) {
	}

	@Override
	public void storeRotatedText(String string, int x, int y) {
	}

	@Override
	public void repaint() {
	}
	
	@Override
	public void setLabel(String label) {
	}
	
	/**
	 * Returns a single space, not an empty string, whatever setLabel was given.
	 */
	@Override
	public String getLabel() {
		return " ";
	}
	
	/**
	 * Always false, because setAreaActive discards its argument.
	 */
	@Override
	public boolean isAreaActive() {
		return false;
	}

	@Override
	public void setAreaActive(boolean isAreaActive) {
	}

	/**
	 * Both tick getters return null rather than an empty list, so a caller must check for null
	 * before iterating.
	 */
	@Override
	public ArrayList<Integer> getxAxisTicks() {
		return null;
	}

	@Override
	public ArrayList<Integer> getyAxisTicks() {
		return null;
	}

	@Override
	public void setDrawRotText(boolean isRotText) {
	}

	@Override
	public void setDrawLabelText(boolean isDrawLabelText) {
	}

	@Override
	public void setDrawTicks(boolean isDrawTicks) {
	}
}
