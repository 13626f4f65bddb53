/*
 * Wraps a motor command byte array that SendMotorCmd.serialize returns unchanged.
 */
package tcp.packets;

public class MotorCmdHousing {

	private byte[] cmd;

	public MotorCmdHousing(byte[] cmd) {
		this.cmd = cmd;
	}

	public byte[] getCmd() {
		return cmd;
	}
}
