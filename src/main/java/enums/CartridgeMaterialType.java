package enums;

/**
 * A list of the various types of material the cartridge can be constructed.
 * 
 */
public enum CartridgeMaterialType {
	/**
	 * PDMS
	 */
	PDMS,
	/**
	 * Gold
	 */

	GOLD,
	/**
	 * Cyclic Olefin Copolymer
	 */
	COC,
	/**
	 * NONE is declared last, so constants added above it change its ordinal.
	 */
	BUBBLE,
	NONE
}
