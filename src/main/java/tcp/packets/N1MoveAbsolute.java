package tcp.packets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import tcp.packets.SendN1Command.N1Command;
import tcp.packets.SendN1Command.N1Servo;

public class N1MoveAbsolute implements IN1BodyPacket {

	private N1Servo mServo;
	private int mPosition;
	
	public N1MoveAbsolute(N1Servo servo, int location) {
		mPosition = location;
		mServo = servo;
	}
	
	@Override
	public N1Servo getServo() {
		return mServo;
	}
	
	public int getPosition() {
		return mPosition;
	}
	
	@Override
	public byte[] serialize() {
		
		// Command, servo, then the position as 4 big-endian bytes: 2 + 4 = 6.
		byte message[] = new byte[6];
		int i = 0;
		
		message[i] = (byte) N1Command.MOVE_ABSOLUTE.ordinal();	i++;
		message[i] = (byte) mServo.ordinal(); i++;
		
		// Negative positions go out in two's complement, e.g. -1 becomes FF FF FF FF.
		byte pos[] = intToByte(mPosition);
		
		for(int j = 0; j < pos.length; j++) {
			message[i] = pos[j]; i++;
		}
		
		return message;
	}
	
	protected byte[] intToByte(int dataInt) {
		// Zero returns early; its bytes match what the ByteBuffer path produces.
		if (dataInt == 0) {
			return new byte[] { 0, 0, 0, 0 };
		}
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.BIG_ENDIAN); // optional, the initial order of a byte buffer is always BIG_ENDIAN.
		b.putInt(dataInt);
		return b.array();
	}

	/**
	 * converts shorts to bytes, auto big endian
	 * 
	 * @param value - value to convert into the return byte array
	 * @return - bytes representing the value, using big endian. 0's
	 *         everywhere if value = 0
	 */
	protected byte[] shortToByte(short value) {
		if (value == 0) {
			return new byte[] { 0, 0 };
		}
		ByteBuffer b = ByteBuffer.allocate(2);
		b.order(ByteOrder.BIG_ENDIAN); // optional, the initial order of a byte buffer is always BIG_ENDIAN.
		b.putShort(value);
		return b.array();
	}
	
}
