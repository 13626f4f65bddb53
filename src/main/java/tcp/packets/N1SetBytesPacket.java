package tcp.packets;

import model.N1DeviceSpecification;
import tcp.packets.SendN1Command.N1Command;
import tcp.packets.SendN1Command.N1Servo;

public class N1SetBytesPacket extends TCPSerialize implements IN1BodyPacket {

	private N1DeviceSpecification mDeviceSpec;
	private byte[] mMessage;
	
	/**
	 *  Device specifications must be delineated before serialization, all doubles are
	 *  	stored as shorts scaled by 100 
	 */
	public N1SetBytesPacket(N1DeviceSpecification deviceSpec) {
		mDeviceSpec = deviceSpec;
	}
	
	@Override
	public byte[] serialize() {
		
		// 24 bytes: command, servo, 4-byte data length, communication type, version, then eight
		// 2-byte values.
		mMessage = new byte[24];
		
		int i = 0;
		
		mMessage[i] = (byte) N1Command.SET_BYTES.ordinal();	i++;
		mMessage[i] = (byte) N1Servo.NONE.ordinal();	i++;
		
		//Number of data bytes in the packet
		byte bytesToRead[] = intToByte(mMessage.length - 6);
		
		// The data length leaves out the 6 leading bytes: 24 - 6 = 18.
		for(int j = 0; j < 4; j++) { 
			mMessage[i + j] = bytesToRead[j];
		}
		
		i += 4;
		
		//type of communication
		mMessage[i] = booleanToByte(mDeviceSpec.isN1Pleb()); i++;
		
		//version of packet
		mMessage[i] = 2; i++;
		
		// The call order here is the wire layout; each value takes 2 bytes and advances i by 2.
		i = fillByteArrWithShort(mDeviceSpec.getp96WellPlateXInitPosition(), i);
		
		i = fillByteArrWithShort(mDeviceSpec.getp96WellPlateYInitPosition(), i);
		
		i = fillByteArrWithShort(mDeviceSpec.getp384WellPlateXInitPosition(), i);
		
		i = fillByteArrWithShort(mDeviceSpec.getp384WellPlateYInitPosition(), i);
		
		i = fillByteArrWithShort(mDeviceSpec.getMechDipLength(), i);
		
		i = fillByteArrWithShort(mDeviceSpec.getXLeadScrewLength(), i);
		
		i = fillByteArrWithShort(mDeviceSpec.getYLeadScrewLength(), i);
		
		i = fillByteArrWithShort(mDeviceSpec.getZLeadScrewLength(), i);
		
		return mMessage;
	}
	
	/**
	 * set short in message starting at index
	 * @param val - value to write, scaled by 100 and stored as a short
	 * @param currentArrPointer - starting index
	 * @return - the index at the end of val
	 */
	private int fillByteArrWithShort(double val, int currentArrPointer) {
		
		// Scaled by 100, then narrowed: 12.5 gives 1250, digits past two decimals are truncated,
		// and results outside the short range wrap, so 400.0 becomes -25536.
		byte arr[] = shortToByte((short)(val * 100));
		
		//shorts occupy 2 bytes
		for(int i = 0; i < 2; i++) {
			mMessage[currentArrPointer + i] = arr[i];
		}
		
		return currentArrPointer + 2;
	}

	@Override
	public N1Servo getServo() {
		return N1Servo.NONE;
	}

}
