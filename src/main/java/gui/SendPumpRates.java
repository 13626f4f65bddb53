/*
 * Timer task that sends up to two pump rates through the hardware controller each time it runs.
 */
package gui;

import java.util.TimerTask;

public class SendPumpRates extends TimerTask {

	HardwareConnectionController mHardwareController = null;
	int address1;
	float rate1;
	int address2;
	float rate2;

	public SendPumpRates(HardwareConnectionController mHardwareController, int address1,
			float rate1, int address2, float rate2) {
		this.mHardwareController = mHardwareController;
		this.address1 = address1;
		this.rate1 = rate1;
		this.address2 = address2;
		this.rate2 = rate2;
	}

	@Override
	public void run() {
		// An address of zero or below skips that pump, so one task can drive either one pump or
		// two.
		if (address1 > 0) {
			this.mHardwareController.setPumpRate(address1, rate1);
		}
		if (address2 > 0) {
			this.mHardwareController.setPumpRate(address2, rate2);
		}
	}
}
