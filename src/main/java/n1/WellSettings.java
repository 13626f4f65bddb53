package n1;

/**
 * What a selected well receives: cells per well, prefill volume and the selection group.
 */
public class WellSettings {
	private short mCellsPerWell;
	private Double mPrefillVolume;
	private WellGroupType mGroupType;

	public WellSettings(short cellsPerWell, Double prefillVolume, WellGroupType groupType) {
		mCellsPerWell = cellsPerWell;
		mPrefillVolume = prefillVolume;
		mGroupType = groupType;
	}
}
