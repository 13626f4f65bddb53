/*
 * Decodes a DC-offset message into one DCOffsetMeasurements per channel and hands the whole list
 * to the querier in a single call; run just feeds the stored bytes to deserialize.
 */
package tcp;

import java.util.ArrayList;
import java.util.List;

import model.DCOffsetMeasurements;

public class ReceiveOffsetsGen2 extends TCPDeserialize implements Runnable {

    private byte[] mMessage;
    private IDataQuerier mQuerier;

    public ReceiveOffsetsGen2(byte[] message, IDataQuerier querier) {
        mMessage = message;
        mQuerier = querier;
    }

    @Override
    public void run() {
        deserialize(mMessage);
    }

    @Override
    void deserialize(byte[] inMessage) {

        // Without a querier the parsed list would have nowhere to go, so parsing is skipped
        // entirely.
        if(mQuerier == null)
        	return;

        // too short to hold the channel count and flags
        if(mMessage == null || mMessage.length < 10)
        	return;

        // skip message type as it is already delegated
        int numChannels = bytesToInt(parseBytes(mMessage, 2, 4));

        //skip flags
        bytesToInt(parseBytes(mMessage, 6, 4));
        
        // Channel records start right after the 10-byte header; e.g. 2 channels need 10 + 2 * 24 =
        // 58 bytes or the message is dropped.
        int currentBytePosition = 10;

        // each channel holds min, avg and max as 8 byte doubles
        if(numChannels < 0 || currentBytePosition + 24L * numChannels > mMessage.length)
        	return;
        
        List<DCOffsetMeasurements> list = new ArrayList<DCOffsetMeasurements>();
        
        for(int i = 0; i < numChannels; i++){
	        
	        double min = bytesToDouble(parseBytes(mMessage, currentBytePosition, 8));
	        currentBytePosition+= 8;
	        double avg = bytesToDouble(parseBytes(mMessage, currentBytePosition, 8));
	        currentBytePosition+= 8;
	        double max = bytesToDouble(parseBytes(mMessage, currentBytePosition, 8));
	        currentBytePosition += 8;
	        
	        // Read order is min, avg, max, but the constructor is given min, max, avg.
	        list.add(new DCOffsetMeasurements(min, max, avg));
        }
        mQuerier.addDCOffsetMeasurement(list);
        
    }

}
