/*
 * Holds one row of the sort gate selection: gate and display names, axis labels, an ID, and
 * checked and disabled flags. A missing Y parameter marks the gate as one-dimensional.
 */
package model;

import java.util.Optional;

import model.data.ParameterType;

/**
 * This model contains information used by the sort gate select tables and dialog.
 * 
 */
public class SortGateSelectModel {

	private String gateName;
	private String displayName;
	private String x;
	private Optional<model.data.ParameterType> y;
	private int gateID;
	private boolean isChecked;
	private boolean is1D;
	private boolean isDisabled;
	
	public SortGateSelectModel(String gateName, String displayName, ParameterType parameterTypeX, Optional<ParameterType> parameterTypeY, int gateID) {
		this.gateName = gateName;
		this.displayName = displayName;
		// X is turned into text once, here. A null parameterTypeX throws a NullPointerException at
		// this point, and later changes to that ParameterType are not reflected in the label.
		this.x = parameterTypeX.toString();
		this.y = parameterTypeY;
		this.gateID = gateID;
		this.isChecked = false;
		// This is worked out once from y. y is never reassigned, so is1D stays consistent with
		// getY.
		this.is1D = y.isPresent() ? false : true;
		this.isDisabled = false;
	}
	
	public String getGateName() {
		return gateName;
	}


	public void setGateName(String gateName) {
		this.gateName = gateName;
	}


	public String getDisplayName() {
		return displayName;
	}


	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}


	public String getX() {
		return x;
	}

	/**
	 * Returns "Events" as the Y label when no Y parameter is present, that is, for every gate
	 * where is1D is true.
	 */
	public String getY() {
		return y.isPresent() ? y.get().toString() : "Events";
	}

	public int getGateID() {
		return gateID;
	}


	public void setGateID(int gateID) {
		this.gateID = gateID;
	}


	public boolean isChecked() {
		return isChecked;
	}


	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}


	public boolean is1D() {
		return is1D;
	}
	
	public boolean getIsDisabled() {
		return isDisabled;
	}
	
	public void setIsDisabled(boolean val) {
		this.isDisabled = val;
	}
}
