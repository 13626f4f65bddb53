/*
 * Parses a second-generation measurement packet into a MeasurementDataHousing flagged as gen 2 and
 * adds it to GUIDataHousing. Each record holds an unsigned width and start timestamp, then L1 and
 * L2 height/area pairs for backscatter, forward scatter and five fluorescence channels. A
 * determination word follows, and after it an optional cell ID. The measurements-per-event header
 * field gives the record size in four-byte words and also tells whether the cell ID is present.
 * Short packets are dropped, and runtime exceptions are logged.
 */
package tcp;

import data.structure.GUIDataHousing;
import data.structure.MeasurementDataHousing;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReceiveMeasurementGen2 extends TCPDeserialize implements Runnable{
	private final static Logger log = LogManager.getLogger(ReceiveMeasurementGen2.class);
	
	MeasurementDataHousing mdh = new MeasurementDataHousing();
	
	private byte[] message;
	/**
	 * Measurements-per-event value of 32 that marks records carrying a trailing cell ID: 31 words
	 * of fields plus the ID make 32 four-byte words.
	 */
	static final int CELL_ID_DATA = 0x20;
	
	public ReceiveMeasurementGen2(byte[] message) {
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
			// Index of the last byte the records need, taking measurements-per-event as the word
			// count of one record: with 3 readings of 32 words it is 10 + 384 - 1 = 393, so the
			// packet must be at least 394 bytes.
			int errCheck =  i + (numberReadings * mdh.getMeasurementsPerEvent() * 4) - 1;
			
			// Confirm message size is large enough
			if(errCheck >= message.length){
				return;
				}
				
		
			for(int j = 0; j < mdh.getNumberOfReadings(); j ++){
				// Width and timestamp are read unsigned; every later measurement field is read as
				// a signed int.
				mdh.addWidth(bytesToUnsignedInt(parseBytes(message, i, 4)));				
				i = i + 4;
				
				mdh.addStartTimestamp(bytesToUnsignedInt(parseBytes(message, i, 4)));
				i = i + 4;
									
				mdh.addBackScatterHeightL1(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
					
				mdh.addBackScatterAreaL1(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;

				mdh.addBackScatterHeightL2(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
					
				mdh.addBackScatterAreaL2(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addForwardScatterheightL1(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
					
				mdh.addForwardScatterAreaL1(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addForwardScatterheightL2(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
					
				mdh.addForwardScatterAreaL2(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addFluroPhoto1Height(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
					
				mdh.addFluroPhoto1Area(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addFluroPhoto1HeightL2(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
					
				mdh.addFluroPhoto1AreaL2(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addFluroPhoto2Height(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
					
				mdh.addFluroPhoto2Area(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addFluroPhoto2HeightL2(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
					
				mdh.addFluroPhoto2AreaL2(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addFluroPhoto3Height(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
					
				mdh.addFluroPhoto3Area(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addFluroPhoto3HeightL2(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
					
				mdh.addFluroPhoto3AreaL2(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addFluroPhoto4Height(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
					
				mdh.addFluroPhoto4Area(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addFluroPhoto4HeightL2(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
					
				mdh.addFluroPhoto4AreaL2(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addFluroPhoto5Height(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
					
				mdh.addFluroPhoto5Area(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				mdh.addFluroPhoto5HeightL2(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
					
				mdh.addFluroPhoto5AreaL2(bytesToInt(parseBytes(message, i, 4)));
				i = i + 4;
				
				//reads in results from determination
				mdh.addDetermination((short) bytesToUnsignedInt(parseBytes(message, i, 4)));
				// The determination fills a full word, but the short cast keeps only its low 16
				// bits, e.g. a word of 0x00010003 is stored as 3.
				i = i + 4; 
				
				//if there is cell ID data, read it in
				if(mdh.getMeasurementsPerEvent() == CELL_ID_DATA)
				{
					// Read only when the per-event count is exactly 32; any other count leaves the
					// cell ID untouched and places records 31 words apart.
					mdh.addCellId(bytesToInt(parseBytes(message, i, 4)));
					i = i + 4;
				}
				
				// Set inside the loop, so a packet declaring zero readings is published without
				// the gen 2 flag.
				mdh.setGen2Packet(true);
				
			}
			// As in the first-generation parser, publishing follows the full loop; a failure
			// partway logs the exception and adds nothing.
			GUIDataHousing.addToMeasurements(mdh);
		}catch(RuntimeException e){
			log.error("Threw exception while deserializing Measurements: " + e.fillInStackTrace().toString());
		}
	}
}
