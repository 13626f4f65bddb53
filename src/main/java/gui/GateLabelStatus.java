package gui;

import graphing.DoubleDouble;

/**
 * this class is used to hold viewState data for the gates as well as their labels in the UI
 */
public class GateLabelStatus {

	/**
	 * View state of a gate or label: its position and whether it is shown.
	 */
	private DoubleDouble position;
	private boolean isVisible;
	
	public GateLabelStatus(DoubleDouble pos, boolean isVis) {
		setPosition(pos);
		setVisible(isVis);
	}
	
	public DoubleDouble getPosition() {
		return position;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setPosition(DoubleDouble position) {
		this.position = position;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	
	/**
	 * getX and getY read through position, so it must not be null.
	 */
	public double getX(){
		return position.x;
	}
	public double getY(){
		return position.y;
	}
}
