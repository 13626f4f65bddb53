package enums;

/**
 * Enumeration of the possible values for the gates to use when optimizing the
 * CVs in a dg-bead acquisition
 * 
 */
public enum TelteMexChannelGate {
	/**
	 * Declaration order fixes each gate's ordinal, so SCATTER is 0 and FL3 is 4.
	 */
	SCATTER, DOUBLET, FL1, FL2, FL3
}
