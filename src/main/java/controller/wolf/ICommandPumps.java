/*
 * Sets and reads pump flow rates by address: sample 1, sheath 2.
 */
package controller.wolf;

public interface ICommandPumps {
	void setPumpRate(int address, float flowRate);

	float getCurrentSpeed(int address);
	int SHEATH_PUMP_ADDRESS = 2;
	int SAMPLE_PUMP_ADDRESS = 1;

}
