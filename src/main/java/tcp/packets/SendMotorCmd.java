/*
 * Serializes a motor command by returning its housing's bytes unchanged; a null housing fails at
 * construction.
 */
package tcp.packets;

import java.util.Objects;

public class SendMotorCmd extends TCPSerialize {

	private MotorCmdHousing mHousing;

	public SendMotorCmd(MotorCmdHousing housing) {
		mHousing = Objects.requireNonNull(housing);
	}

	@Override
	public byte[] serialize() {
		return mHousing.getCmd();
	}

}
