/*
 * Builds a two-byte N1 status request: the GET_STATUS command ordinal, then the ordinal of the
 * servo given at construction, each cast down to one byte.
 */
package tcp.packets;

import tcp.packets.SendN1Command.N1Command;
import tcp.packets.SendN1Command.N1Servo;

public class N1GetMotorStatus implements IN1BodyPacket {

	private N1Servo mServo;
	
	public N1GetMotorStatus(N1Servo servo) {
		mServo = servo;
	}
	
	@Override
	public N1Servo getServo() {
		return mServo;
	}
	
	@Override
	public byte[] serialize() {
		
		byte message[] = new byte[2];
		int i = 0;	

		message[i] = (byte) N1Command.GET_STATUS.ordinal();	i++;
		message[i] = (byte) mServo.ordinal(); i++;	
		
		return message;
	}

}
