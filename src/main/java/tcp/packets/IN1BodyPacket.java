package tcp.packets;

import tcp.packets.SendN1Command.N1Servo;

public interface IN1BodyPacket {

	/**
	 * Implementations here start with the N1Command ordinal, followed by the servo ordinal.
	 */
	public abstract byte[] serialize();

	// servo this packet targets
	public abstract N1Servo getServo();

}
