package gui;

import java.util.ArrayList;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.shape.Rectangle;

import model.data.ParameterType;

/**
 * This class provides the abstract class for all the axis of the plot within the NanoFACS GUI.
 * It establishes the API that is used within all the axis classes.
 */
public abstract class PlotAxis extends Canvas {
	/**
	 * Context menus for the axes, available to subclasses. rebuildAxisMenu is declared for
	 * repopulating them.
	 */
	protected ContextMenu xmenu, ymenu;

	public abstract void rebuildAxisMenu();

	public abstract void setDefaultSelectedMenuItem(ParameterType defaultSelectedItem);
	/**
	 * The store methods keep what is drawn (tick layout, label text and positions), and the paired draw methods take a
	 * GraphicsContext to paint with. The setDraw flags below switch each part on or off.
	 */
	public abstract void storeTickInfo(int ticks, int decade, double maxh);
	public abstract void drawAxisTicks(GraphicsContext g);
	public abstract void drawCenteredString(GraphicsContext g, String s, Rectangle r);
	public abstract void storeLabelString(String label, int xPosition, int yPosition);
	public abstract void drawLabelString(GraphicsContext g);
	public abstract void storeRotatedText(String label, int xPosition, int yPosition);
	public abstract void repaint();

	public abstract void setLabel(String text);
	public abstract String getLabel();
	public abstract boolean isAreaActive();
	public abstract void setAreaActive(boolean areaActive);
	public abstract ArrayList<Integer> getxAxisTicks();
	public abstract ArrayList<Integer> getyAxisTicks();

	public abstract void setDrawRotText(boolean drawRotText);
	public abstract void setDrawLabelText(boolean drawLabelText);
	public abstract void setDrawTicks(boolean drawTicks);
}
