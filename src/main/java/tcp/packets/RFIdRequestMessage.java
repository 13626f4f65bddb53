/*
 * Builds a seven-byte RFID request. Bytes 0 and 1 hold 0 and the message type 12, byte 2 holds the
 * command's one-byte encoding, and bytes 3 onward hold the epoch seconds as converted by
 * intToByte. The one-argument constructor takes those seconds from
 * UtilityMethods.getWeldeZoEpochTime when the object is built.
 */
package tcp.packets;

import utilities.UtilityMethods;

public class RFIdRequestMessage extends TCPSerialize {
	
	public enum RFIdRequestCmd {
		
		GET_NANO_SN(0),
		GET_TID(1),
		SET_CART_PRIME(2)
		;
		
		private final int cmdEncode;
		private RFIdRequestCmd(int encode) { this.cmdEncode = encode; }
		
		public byte encoding() { return (byte)this.cmdEncode; }
	}

	private static final int BUFFER_LENGTH = 7;
	
	private final long nanoEpochSecs;
	
	private RFIdRequestCmd requestCmd;
	
	public RFIdRequestMessage(RFIdRequestCmd cmd, long nanoEpochSecs) {
		this.requestCmd = cmd;
		this.nanoEpochSecs = nanoEpochSecs;
	}
	
	public RFIdRequestMessage(RFIdRequestCmd cmd) {
		this(cmd, UtilityMethods.getWeldeZoEpochTime());
	}
	
	public RFIdRequestCmd getRFIdRequestCmd() {
		return this.requestCmd;
	}
	
	public long getNanoEpochSecs() {
		return this.nanoEpochSecs;
	}
	
	@Override
	public byte[] serialize() {

		byte data[] = new byte[BUFFER_LENGTH];
		
		data[0] = 0;
		data[1] = 12; // message type
		data[2] = this.requestCmd.encoding();
		
		// The long is cast to int first, so only its low 32 bits are encoded.
		byte[] secs = intToByte((int)nanoEpochSecs);
		for(int i = 0; i < secs.length; i++) data[3 + i] = secs[i];
		
		return data;
		
	}
}
