/*
 * Mutable holder for one gate label's placement and state: a pixel rectangle (position and size),
 * a position in graph coordinates, the text with its own offset, and moving and visible flags, all
 * set and read through plain accessors with no checks or derived values.
 */
package gui;

/**
 * This object holds all of the stats and draw data to draw a gate label 
 */
public class GateLabelModel {

	private int labelPixelX;
	private int labelPixelY;
	private int labelPixelW;
	private int labelPixelH;
	private double labelGraphX;
	private double labelGraphY;
	private String string;
	private int stringX = 0;
	private int stringY = 0;
	private boolean isMoving;
	private boolean isVisible;
	/**
	 * labelType is public and has no accessor, so callers read and assign it directly; it stays
	 * null until set.
	 */
	public LabelType labelType;

	public enum LabelType {
		GATE, LEFT, RIGHT, UPPERLEFT, UPPERRIGHT, LOWERLEFT, LOWERRIGHT
	}


	public int getLabelPixelX() {
		return labelPixelX;
	}

	public void setLabelPixelX(int labelX) {
		this.labelPixelX = labelX;
	}

	public int getLabelPixelY() {
		return labelPixelY;
	}

	public void setLabelPixelY(int labelY) {
		this.labelPixelY = labelY;
	}

	/**
	 * The width and height accessors drop "Pixel" from their names but read and write the
	 * pixel-sized fields.
	 */
	public int getLabelW() {
		return labelPixelW;
	}

	public void setLabelW(int labelW) {
		this.labelPixelW = labelW;
	}

	public int getLabelH() {
		return labelPixelH;
	}

	public void setLabelH(int labelH) {
		this.labelPixelH = labelH;
	}

	public int getStringX() {
		return stringX;
	}

	public void setStringX(int stringX) {
		this.stringX = stringX;
	}

	public int getStringY() {
		return stringY;
	}

	public void setStringY(int stringY) {
		this.stringY = stringY;
	}

	public boolean isMoving() {
		return isMoving;
	}

	public void setMoving(boolean isMoving) {
		this.isMoving = isMoving;
	}

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}

	public double getLabelGraphX() {
		return labelGraphX;
	}

	public void setLabelGraphX(double labelGraphX) {
		this.labelGraphX = labelGraphX;
	}

	public double getLabelGraphY() {
		return labelGraphY;
	}

	public void setLabelGraphY(double labelGraphY) {
		this.labelGraphY = labelGraphY;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	
}
