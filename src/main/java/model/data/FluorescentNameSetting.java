package model.data;

/**
 * The user's naming of a fluorescent channel: the custom name shown on the axes, and the tag and
 * analyte written with it into FCS files.
 */
public class FluorescentNameSetting {
	private String customName;
	private final String tag;
	private final String analyte;

	public FluorescentNameSetting(String customName, String tag, String analyte) {
		this.customName = customName;
		this.tag = tag;
		this.analyte = analyte;
	}

	public String getCustomName() {
		return customName;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	public String getTag() {
		return tag;
	}

	public String getAnalyte() {
		return analyte;
	}
}
