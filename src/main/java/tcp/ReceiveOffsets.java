package tcp;

import java.util.ArrayList;
import java.util.List;

import model.DCOffsetMeasurements;

public class ReceiveOffsets extends TCPDeserialize implements Runnable {

	private byte[] mMessage;
	private IDataQuerier mQuerier;

	public ReceiveOffsets(byte[] message, IDataQuerier querier) {
		mMessage = message;
		mQuerier = querier;
	}

	@Override
	public void run() {
		deserialize(mMessage);
	}

	@Override
	void deserialize(byte[] inMessage) {
		/*
		 * Packet Layout
		 * 2 bytes for the command
		 * 4 bytes for the number of doubles that are in the packet
		 * 4 bytes for the buffer overhead that we don't deal with here
		 * then min, average and max doubles for BSC, FL1, FL2, FL3 and FSC
		 * */		
		
		//num of doubles
		int numDoubles = bytesToInt(parseBytes(mMessage, 2, 4));
		
		//buffer overhead
		int bufferSpace = bytesToInt(parseBytes(mMessage, 6, 4));
		
		//BSC minimum
		double BSCMin  = bytesToDouble(parseBytes(mMessage , 10, 8));
		
		//BSC average
		double BSCAvg = bytesToDouble(parseBytes(mMessage , 18, 8));
		
		//BSC maximum
		double BSCMax = bytesToDouble(parseBytes(mMessage , 26, 8));
		
		DCOffsetMeasurements BSC = new DCOffsetMeasurements(BSCMin, BSCMax, BSCAvg);
		
		//FL1 minimum
		double FL1Min = bytesToDouble(parseBytes(mMessage, 34, 8));
		
		//FL1 average
		double FL1Avg = bytesToDouble(parseBytes(mMessage, 42, 8));
		
		//FL1 maximum
		double FL1Max = bytesToDouble(parseBytes(mMessage, 50, 8));
		
		DCOffsetMeasurements FL1 = new DCOffsetMeasurements(FL1Min, FL1Max, FL1Avg);
		
		//FL2 minimum
		double FL2Min = bytesToDouble(parseBytes(mMessage, 58, 8));
		
		//FL2 average
		double FL2Avg = bytesToDouble(parseBytes(mMessage, 66, 8));
		
		//FL2 maximum
		double FL2Max = bytesToDouble(parseBytes(mMessage, 74, 8));
		
		DCOffsetMeasurements FL2 = new DCOffsetMeasurements(FL2Min, FL2Max, FL2Avg);
		
		//FL3 minimum
		double FL3Min = bytesToDouble(parseBytes(mMessage, 82, 8));
		
		//FL3 average
		double FL3Avg = bytesToDouble(parseBytes(mMessage, 90, 8));
		
		//FL3 maximum
		double FL3Max = bytesToDouble(parseBytes(mMessage, 98, 8));
		
		DCOffsetMeasurements FL3 = new DCOffsetMeasurements(FL3Min, FL3Max, FL3Avg);
		
		//FSC minimum
		double FSCMin = bytesToDouble(parseBytes(mMessage, 106, 8));
		
		//FSC average
		double FSCAvg = bytesToDouble(parseBytes(mMessage, 114, 8));
		
		//FSC maximum
		double FSCMax = bytesToDouble(parseBytes(mMessage, 122, 8));
		
		DCOffsetMeasurements FSC = new DCOffsetMeasurements(FSCMin, FSCMax, FSCAvg);
		
		List<DCOffsetMeasurements> list = new ArrayList<>();
		
		list.add(BSC);
		list.add(FL1);
		list.add(FL2);
		list.add(FL3);
		list.add(FSC);
		
		if(mQuerier == null) {
			return;
		}
		mQuerier.addDCOffsetMeasurement(list);
	}
}
