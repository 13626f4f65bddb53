package rfid;

/*
 * A cartridge is designed either for bulk samples or for single cells.
 */
public enum CartridgeConfiguration {
	/**
	 * UdiLabel sets only BULK or SINGLE_CELL, chosen by material code parity.
	 */
	BULK,
	SINGLE_CELL,
	UNKNOWN
}
