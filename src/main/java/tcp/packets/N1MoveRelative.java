package tcp.packets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import tcp.packets.SendN1Command.N1Command;
import tcp.packets.SendN1Command.N1Servo;

public class N1MoveRelative implements IN1BodyPacket {

	private N1Servo mServo;
	private int mDistance;
	
	public N1MoveRelative(N1Servo servo, int distance) {
		
		mDistance = distance;
		mServo = servo;
	}

	public int getDistance() {
		return mDistance;
	}
	
	@Override
	public N1Servo getServo() {
		return mServo;
	}
	
	@Override
	public byte[] serialize() {
		
		// Command, servo, then the signed distance as 4 big-endian bytes: 2 + 4 = 6.
		byte message[] = new byte[6];
		
		int i = 0;
		
		message[i] = (byte) N1Command.MOVE_RELATIVE.ordinal();	i++;
		message[i] = (byte) mServo.ordinal(); i++;
		
		// A negative distance goes out in two's complement, e.g. -2 becomes FF FF FF FE.
		byte dist[] = intToByte(mDistance);
		
		for(int j = 0; j < dist.length; j++) {
			message[i] = dist[j]; i++;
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
