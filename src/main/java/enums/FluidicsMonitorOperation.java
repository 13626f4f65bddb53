/*
 * Names the set, add and remove operations, each for sample and for sheath.
 */
package enums;

public enum FluidicsMonitorOperation {
	SET_SAMPLE,
	ADD_SAMPLE,
	REMOVE_SAMPLE,
	SET_SHEATH,
	ADD_SHEATH,
	REMOVE_SHEATH
}
