package tcp.packets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import tcp.packets.SendN1Command.N1Command;
import tcp.packets.SendN1Command.N1Servo;

public class N1HomePacket implements IN1BodyPacket {

	private N1Servo mServo;
	private int mMaxSteps;
	
	public N1HomePacket(N1Servo servo, int maxSteps) {
		
		mMaxSteps = maxSteps;
		mServo = servo;		
	}

	@Override
	public N1Servo getServo() {
		return mServo;
	}
	
	@Override
	public byte[] serialize() {
		
		// Layout: command, servo, 4-byte big-endian max steps, 2-byte home threshold; 1 + 1 + 4 +
		// 2 = 8.
		byte message[] = new byte[8];
		
		int i = 0;
		
		message[i] = (byte) N1Command.HOME.ordinal();	i++;
		message[i] = (byte) mServo.ordinal();	i++;
		
		byte maxSteps[] = intToByte(mMaxSteps);
				
		for (int j = 0; j < maxSteps.length; j++) {
			message[i] = maxSteps[j]; i++;
		}
		
		// The threshold 6000 is sent as 0x17, 0x70.
		byte homeThresh[] = shortToByte((short)6000); 
		
		message[i] = homeThresh[0]; i++;
		message[i] = homeThresh[1]; i++;
		
		return message;
	}

	protected byte[] intToByte(int dataInt) {
		// The early return gives the same bytes the ByteBuffer path would, e.g. 1000 becomes 00 00
		// 03 E8.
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
