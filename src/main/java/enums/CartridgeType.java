package enums;

/**
 * The list of possible types of cartridges.
 */
public enum CartridgeType {
	/** Cartridge that can be used with the HTF Analysis Nozzle. */
	ANALYSIS,
	/** Cartridge that can be used with the HTF Single Cell (single sort) nozzle. */
	SINGLE_CELL,
	/** Cartridge that can be used with the HTF Sorting (multi sort) nozzle. */
	SORTING,
	/** Cartridge that can be used with the HTF Wide Channel Sorting nozzle. */
	WIDE_CHANNEL,
	/**
	 * Cartridge used for priming only.
	 */
	PRIMING,

	/**
	 * Cartridge used for flushing only.
	 */
	FLUSHING,
	/**
	 * Dummy cartridge used to back-flush the flow cell.
	 */
	BACKFLUSHING
}
