/*
 * Reads the camera exposure time out of a camera-settings packet. It publishes the value twice: as
 * a CameraSettings object in GUIDataHousing and directly to the chip alignment data housing. The
 * querier's most recent version chooses the byte offset of the exposure time.
 */
package tcp;

import data.structure.GUIDataHousing;

import gui.NanoGUI;

public class ReceiveCameraSettings extends TCPDeserialize implements Runnable {
	private byte[] mMessage;
	private IDataQuerier mQuerier;
	
	public ReceiveCameraSettings(byte[] inMessage, IDataQuerier querier) {
		mMessage = inMessage;
		mQuerier = querier;
	}
	
	@Override
	void deserialize(byte[] inMessage) {
		int messageLength = inMessage.length;
		
		double exposureTime = 0;
		// A four-byte packet carries no settings, so nothing is published.
		if(messageLength == 4){//Invalid Message
			return;
		}
		if(bytesToShort(parseBytes(mMessage, 2, 2)) == 2){//valid camera message
			boolean version16 = false;
			// Only major version 2 with minor version 16 selects offset 27, e.g. 2.16 reads at 27
			// while 2.15 or 3.16 read at 4; a null querier or null version also reads at 4.
			if(mQuerier != null && mQuerier.noBlockGetRecentVersion() != null){//the exposure time sits at a different offset in version 2.16
				if(mQuerier.noBlockGetRecentVersion().getMajorVersion() >= 2 && 
						mQuerier.noBlockGetRecentVersion().getMinorVersion() == 16 && 
							mQuerier.noBlockGetRecentVersion().getMajorVersion() < 3)
				version16 = true;
			}
			if(version16){
				exposureTime = bytesToDouble(parseBytes(mMessage, 27, 8));
			}
			else
				exposureTime = bytesToDouble(parseBytes(mMessage, 4, 8));
			
			CameraSettings cameraSetting = new CameraSettings(exposureTime);
			GUIDataHousing.setCameraSetting(cameraSetting);
			
			NanoGUI.mChipAlignmentDataHousing.setCameraExposure(exposureTime);
		}
		
	}
	
	public void run() {
		deserialize(mMessage);
	}

}
