/*
 * Builds a two-byte N1 body: the GET_BYTES command ordinal, then the NONE servo ordinal, because
 * this request targets no servo.
 */
package tcp.packets;

import tcp.packets.SendN1Command.N1Command;
import tcp.packets.SendN1Command.N1Servo;

public class N1GetBytesPacket implements IN1BodyPacket {
	
	@Override
	public byte[] serialize() {
		
		byte message[] = new byte[2];
		
		int i = 0;
		
		message[i] = (byte) N1Command.GET_BYTES.ordinal();	i++;
		message[i] = (byte) N1Servo.NONE.ordinal();	i++;		
		
		return message;
	}
	
	@Override
	public N1Servo getServo() {
		return N1Servo.NONE;
	}

}
