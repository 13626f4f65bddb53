package tcp;

import gui.NanoGUI;

public class ReceiveMotorStatus extends TCPDeserialize implements Runnable {
	private byte[] packet;
	
	public ReceiveMotorStatus(byte[] packet) {
		this.packet = packet;
	}
	
	/*
	 * Packet layout
	 * 
	 * COMMAND - 2 bytes
	 * AXISNUMBER (byte)
	 * LOCATION (double)
	 * ATMIN (boolean)
	 * ATMAX (boolean)
	 * MOVING (enumerated type mE::motion) (byte)
	 * COUNT (unsigned short) - this is the count associated with this axis's home location 
	 * MOSTRECENTMOVEHOMEDIR (boolean) - this is TRUE if the last move was in the home direction, FALSE otherwise
	 * MOVEINPROGRESS (enumerated mE::move) (byte)
	 */
	
	@Override
	public void run() {
		deserialize(packet);
	}

	@Override
	void deserialize(byte[] packet) {
		int i = 2;
		
		byte axis = parseBoolByte(packet, i);
		++i;
		double position = bytesToDouble(parseBytes(packet, i, 8));
		i += 8;
		boolean atMin = bytesToBool(parseBoolByte(packet, i));
		++i;
		boolean atMax = bytesToBool(parseBoolByte(packet, i));
		++i;
		byte event = parseBoolByte(packet, i);
		++i;
		short homeCnt = bytesToShort(parseBytes(packet, i, 2));
		i += 2;
		boolean mostRecentMove = bytesToBool(parseBoolByte(packet, i));
		++i;
		byte motorMoving = parseBoolByte(packet, i);
		
		NanoGUI.mChipAlignmentDataHousing.setMotorStatus(
				axis, position, atMin, atMax, event, homeCnt, mostRecentMove, motorMoving);
	}

}
