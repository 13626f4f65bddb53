package model;

/**
 * This model contains information used by the gate select tables and dialogs. The table columns
 * read DisplayName, Type, X and Y by name.
 */
public class GateSelectModel {

	private final String name;
	private final String displayName;
	private final String type;
	private final String x;
	private final String y;
	private final int gateID;
	private boolean isChecked;
	private boolean isDisabled;

	public GateSelectModel(String name, String displayName, String type, String x, String y, int gateID) {
		this.name = name;
		this.displayName = displayName;
		this.type = type;
		this.x = x;
		this.y = y;
		this.gateID = gateID;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getType() {
		return type;
	}

	public String getX() {
		return x;
	}

	public String getY() {
		return y;
	}

	public int getGateID() {
		return gateID;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean checked) {
		isChecked = checked;
	}

	public boolean isDisabled() {
		return isDisabled;
	}

	public void setDisabled(boolean disabled) {
		isDisabled = disabled;
	}
}
