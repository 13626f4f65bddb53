package tcp.packets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import tcp.packets.SendN1Command.N1Command;
import tcp.packets.SendN1Command.N1Servo;

public class N1SettingsPacket implements IN1BodyPacket {

	private N1Servo mServo;
	private short mSteppingMode;
	private short mFSPS;
	private int mAcceleration;
	private float mHoldCurrent;
	private float mMoveCurrent;
	
	/**
	 * Create settings object to write to the device
	 * 
	 * @param servo - which servo to send these values to 
	 * @param steppingMode - stepping mode, sent as a single byte
	 * @param fsps - speed setting
	 * @param acceleration - acceleration setting
	 * @param holdCurrent - current used to hold the desired location
	 * @param moveCurrent - current used to move to the desired location
	 */
	public N1SettingsPacket(N1Servo servo, short steppingMode, short fsps, int acceleration, float holdCurrent, float moveCurrent) {
		
		mServo = servo;
		mSteppingMode = steppingMode;
		mFSPS  = fsps;
		mAcceleration = acceleration;
		mHoldCurrent = holdCurrent;
		mMoveCurrent = moveCurrent;
	}
	
	@Override
	public byte[] serialize() {
		
		// Layout: command, servo, the low byte of steppingMode, 2-byte speed, 4-byte acceleration,
		// then two 4-byte floats; 3 + 2 + 4 + 4 + 4 = 17.
		byte message[] = new byte[17];
		
		int i = 0;
		
		message[i] = (byte) N1Command.SETTINGS.ordinal();	i++;
		
		message[i] = (byte) mServo.ordinal(); i++;
		
		//come up with a new serialzation method for the stepper settings.
		message[i] = (byte) mSteppingMode; i++;
		
		// The speed goes out big-endian, e.g. 500 becomes 01 F4.
		byte rotSpeed[] = shortToByte(mFSPS);
		for(int j = 0; j < rotSpeed.length; j++) {
			message[i] = rotSpeed[j];
			i++;
		}
		
		byte acceleration[] = intToByte(mAcceleration);
		for(int j = 0; j < acceleration.length; j++) {
			message[i] = acceleration[j];
			i++;
		}
		
		// The hold current comes before the move current; swapping them swaps the values at the
		// device.
		byte holdCurrent[] = floatToByte(mHoldCurrent);
		for(int j = 0; j < holdCurrent.length; j++) {
			message[i] = holdCurrent[j];
			i++;
		}
		
		byte moveCurrent[] = floatToByte(mMoveCurrent);
		for(int j = 0; j < moveCurrent.length; j++) {
			message[i] = moveCurrent[j];
			i++;
		}
		
		return message;
	}

	@Override
	public N1Servo getServo() {
		return mServo;
	}
	
	protected byte[] shortToByte(short value) {
		if (value == 0) {
			return new byte[] { 0, 0 };
		}
		ByteBuffer b = ByteBuffer.allocate(2);	
		b.order(ByteOrder.BIG_ENDIAN); // optional, the initial order of a byte buffer is always BIG_ENDIAN.
		b.putShort(value);
		return b.array();
	}

	protected byte[] intToByte(int dataInt) {
		if (dataInt == 0) {
			return new byte[] { 0, 0, 0, 0 };
		}
		ByteBuffer b = ByteBuffer.allocate(4);	
		b.order(ByteOrder.BIG_ENDIAN); // optional, the initial order of a byte buffer is always BIG_ENDIAN.
		b.putInt(dataInt);
		return b.array();
	}

	/**
	 * Creates a float into bytes, must cast doubles down to floats before calling
	 * 
	 * @param value - value to convert
	 * @return - 4 byte representation of the float (sign bit, 8 exponent bits, and 23 bit mantissa)
	 */
	protected byte[] floatToByte(float value) {
		// -0.0f also equals 0.0f, so it goes out as all zeros without its sign bit.
		if (value == 0.0f) {
			return new byte[] { 0, 0, 0, 0 };
		}
		// IEEE 754 big-endian, e.g. 1.5f becomes 3F C0 00 00.
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.BIG_ENDIAN); // optional, the initial order of a byte buffer is always BIG_ENDIAN.
		b.putFloat(value).array();
		return b.array();

	}
}
