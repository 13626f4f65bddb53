/*
 * Decodes an error packet into an ErrorMessage, logs it and adds it to GUIDataHousing. After the
 * two header bytes come a one-byte level, a four-byte code, a four-byte text length, then one byte
 * per text character.
 */
package tcp;

import data.structure.GUIDataHousing;

import model.ErrorMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReceiveError extends TCPDeserialize implements Runnable {
	private final static Logger log = LogManager.getLogger(ReceiveError.class);
	
	private byte[] mMessage;
	
	public ReceiveError(byte[] message) {
		mMessage = message;
	}
	
	void deserialize(byte[] inMessage) {
		int i = 0;
		i += 2;
		
		byte errLevel = mMessage[i];
		++i;
		
		int errorCode = bytesToInt(parseBytes(mMessage, i, 4));
		i += 4;
		
		int msgSize = bytesToInt(parseBytes(mMessage, i, 4));
		i += 4;
		
		// The message text cannot extend past the end of the packet
		msgSize = Math.max(0, Math.min(msgSize, mMessage.length - i));
		
		// Example: a 20-byte packet leaves 9 bytes after index 11, so a declared length of 50
		// gives 9 characters and a negative length gives none; each byte becomes one char with no
		// charset decoding.
		char[] charArr = new char[msgSize];
		for(int j = 0; j < msgSize; ++j){
			charArr[j] = (char) mMessage[j + i];
		}
		
		String message = new String(charArr);
		
		ErrorMessage error = new ErrorMessage(errLevel, errorCode, message);
		
		log.error("RIO Error Level: " + errLevel + ", Error Code: " + errorCode + ", Message: " + message);

		GUIDataHousing.addErrors(error);
		
	}
	
	public void run() {
		deserialize(mMessage);
	}

}
