/*
 * Parses a first-generation measurement packet into a MeasurementDataHousing and hands it to
 * GUIDataHousing. After two header bytes come the reading count and measurements-per-event, then
 * fixed 48-byte records of two shorts and eleven ints each, added field by field to the housing. A
 * packet too short for the declared count is dropped without a message, and any runtime exception
 * during parsing is logged rather than thrown out of run.
 */
package tcp;

import data.structure.GUIDataHousing;
import data.structure.MeasurementDataHousing;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReceiveMeasurement extends TCPDeserialize implements Runnable{
	private final static Logger log = LogManager.getLogger(ReceiveMeasurement.class);
	
	/**
	 * Created with the instance, so each ReceiveMeasurement fills and publishes a single housing.
	 */
	MeasurementDataHousing mdh = new MeasurementDataHousing();
	
	private byte[] message;
	
	
	public ReceiveMeasurement(byte[] message) {
		this.message = message;
	}
	
	
	
	public void run() {
		deserialize(message);
	}
	

	void deserialize(byte[] message){
		try{
			int i = 2; // Start with i = 2 to ignore command character
					
			mdh.setNumberofReadings(bytesToInt(parseBytes(message, i, 4)));
			i += 4;
			
			mdh.setMeasurementsPerEvent(bytesToInt(parseBytes(message, i, 4)));
			i += 4;
			
			//Use this for the check below.
			int numberReadings = mdh.getNumberOfReadings();
			//**Hard Coded, will need to be changed if anything in the packet size changes**
			int errCheck =  i + (numberReadings * 48) - 1;
			
			// Confirm message size is large enough
			if(errCheck >= message.length)
				return;
				
			
		
			// Reaching the loop means the length check passed: with 2 readings errCheck is 10 +
			// 2*48 - 1 = 105, the last byte index the records need, so the packet held at least
			// 106 bytes.
			for(int j = 0; j < mdh.getNumberOfReadings(); j ++){
				// Each record holds determination and width as shorts, then backscatter, three
				// fluorescence height/area pairs, forward scatter and a start timestamp as ints,
				// 48 bytes in all.
				mdh.addDetermination(bytesToShort(parseBytes(message, i, 2)));				
				i = i + 2;

				mdh.addWidth(bytesToShort(parseBytes(message, i, 2)));								
				i = i + 2; 
								
				mdh.addBackScatterHeightL1(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addBackScatterAreaL1(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addFluroPhoto1Height(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addFluroPhoto1Area(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addFluroPhoto2Height(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addFluroPhoto2Area(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
							
				mdh.addFluroPhoto3Height(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addFluroPhoto3Area(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addForwardScatterheightL1(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addForwardScatterAreaL1(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addStartTimestamp(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
			}
			// Published only after every record is read, so an exception partway through the loop
			// adds nothing to GUIDataHousing.
			GUIDataHousing.addToMeasurements(mdh);
		}catch(RuntimeException e){
			log.error("Threw exception while deserializing Measurements: " + e.fillInStackTrace().toString());
		}
	}
}
