/*
 * Decodes a version message into a VersionHousing and registers it with both the querier and
 * GUIDataHousing. Parts of the layout have variable length, so each offset is computed from
 * lengths read earlier and checked against the message length, returning silently if a field would
 * fall past the end.
 */
package tcp;

import data.structure.GUIDataHousing;
import data.structure.VersionHousing;

public class ReceiveVersion extends TCPDeserialize implements Runnable{
	
	private byte[] mMessage;
	private IDataQuerier mQuerier;
	
	public ReceiveVersion(byte[] message, IDataQuerier querier) {
		
		this.mMessage = message;
		this.mQuerier = querier;
		
	}

	@Override
	public void run() {
		
		this.deserialize(mMessage);
		
	}

	@Override
	void deserialize(byte[] inMessage) {
		
		// too short to hold the version header
		if(inMessage.length <= 9){
			return;
		}
		
		short major = bytesToShort(new byte[]{inMessage[2], inMessage[3]});
		short minor = bytesToShort(new byte[]{inMessage[4], inMessage[5]}); 
		
		// The serial length at bytes 6-9 shifts every later offset; the check below ensures the
		// serial and the single mezzanine byte at 10 + length both fit.
		int serialNumberLength = bytesToInt(new byte[]{inMessage[6],inMessage[7],inMessage[8],inMessage[9]});
		
		if((serialNumberLength + 11) > inMessage.length) {
			return;
		}
		
		byte[] serialBuffer = new byte[serialNumberLength];
		
		for(int i = 0; i < serialNumberLength; i++){
			serialBuffer[i] = inMessage[10 + i];
		}

		// Decoded with the platform default charset.
		String serialNumber = new String(serialBuffer);

		short mezzVersion = bytesToShort(new byte[]{0, inMessage[10 + serialNumberLength]});

		int macCountIndex = 11 + serialNumberLength;
		if(macCountIndex + 3 >= inMessage.length){
			return;
		}
		int macByteCount = bytesToInt(new byte[]{inMessage[macCountIndex], inMessage[macCountIndex + 1], inMessage[macCountIndex + 2], inMessage[macCountIndex + 3]});

		// The MAC and cam bytes themselves are skipped; only their counts are read. Example:
		// serial length 8 and 6 MAC bytes put the cam count at 29, and with 0 cam bytes the build
		// number sits at 33-34, so at least 35 bytes are needed.
		int camByteCountIndex = 11 + serialNumberLength + 4 + macByteCount;
		if(camByteCountIndex + 3 >= inMessage.length){
			return;
		}
		int camByteCount = bytesToInt(new byte[]{inMessage[camByteCountIndex], inMessage[camByteCountIndex + 1], inMessage[camByteCountIndex + 2], inMessage[camByteCountIndex + 3]});

		int buildIndex = 11 + serialNumberLength + 4 + macByteCount + 4 + camByteCount;
		if(buildIndex + 1 >= inMessage.length){
			return;
		}
		short buildNumber = bytesToShort(new byte[]{inMessage[buildIndex], inMessage[buildIndex + 1]});

		VersionHousing versionHousing = new VersionHousing(major, minor, serialNumber, mezzVersion, buildNumber);



		if(this.mQuerier == null) return;

		this.mQuerier.addVersion(versionHousing);
		GUIDataHousing.addVersion(versionHousing);
	
		
	}

}
