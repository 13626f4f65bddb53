/*
 * Flow rate direction; setFlowDirection maps code 0 to INCREASE and code 1 to DECREASE.
 */
package rfid;

public enum FlowRateSpeedDirection {
	INCREASE,
	DECREASE
}
