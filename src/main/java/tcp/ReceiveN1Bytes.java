package tcp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import model.N1DeviceSpecification;

import n1.config.N1WithDingsZMotorConfig;
import n1.config.N1WithThomsonZMotorConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReceiveN1Bytes extends TCPDeserialize implements Runnable {
	private final static Logger log = LogManager.getLogger(ReceiveN1Bytes.class);

	private byte[] mData;
	private IDataQuerier mQuerier;
	
	public ReceiveN1Bytes(byte[] packet, IDataQuerier querier) {
		mData = packet;
		mQuerier = querier;
	}
	
	public void run() {
		deserialize(mData);
	}

	@Override
	void deserialize(byte[] inMessage) {
		
		N1DeviceSpecification readInSpec = new N1DeviceSpecification();
		
		/**
		 * This try-catch block is used to catch any exceptions that may occur when parsing the
		 * byte array, so that an incomplete N1 message does not stop the program.
		 */
		try {
			int i = 3;
			if(bytesToBool(inMessage[i])) {
				//TODO: Send message to GUI to display error message that N1 was not initialized properly.
				return;
			}
			++i;
			i += 4;	// Get rid of the total bytes transfered read in.
			
			readInSpec.setSingleCellDeviceConnectionType("TCP");
			readInSpec.setStatusType(bytesToBool(parseBytes(inMessage, i, 1)[0]));
			++i;
			
			byte version = inMessage[i];
			++i;
			
			if(version != 1 && version != 2) {
				log.error("Failed To Parse data from the N1: Invalid Version Number: " + version);
				return;
			}
			log.info("Received spec from N1, version " + version);
			log.info("N1 isPleb " + readInSpec.isN1Pleb());
			
			double tempPos = bytesToShort(parseBytes(inMessage, i, 2)) / 100.0;
			readInSpec.setp96WellPlateXInitPosition(tempPos); 
			i += 2;
			
			tempPos = bytesToShort(parseBytes(inMessage, i, 2)) / 100.0;
			readInSpec.setp96WellPlateYInitPosition(tempPos); 
			i += 2;
			
			tempPos = bytesToShort(parseBytes(inMessage, i, 2)) / 100.0;
			readInSpec.setp384WellPlateXInitPosition(tempPos); 
			i += 2;
			
			tempPos = bytesToShort(parseBytes(inMessage, i, 2)) / 100.0;
			readInSpec.setp384WellPlateYInitPosition(tempPos); 
			i += 2;
	
			
			log.info("N1 96 Well Plate X Init Position " + readInSpec.getp96WellPlateXInitPosition());
			log.info("N1 96 Well Plate Y Init Position " + readInSpec.getp96WellPlateYInitPosition());
			log.info("N1 384 Well Plate X Init Position " + readInSpec.getp384WellPlateXInitPosition());
			log.info("N1 384 Well Plate Y Init Position " + readInSpec.getp384WellPlateYInitPosition());

			if(inMessage.length >= 20) {
				
				tempPos = bytesToShort(parseBytes(inMessage, i, 2)) / 100.0;
				i += 2;
				readInSpec.setMechDipLength(tempPos);

				log.info("N1 Mech Dip Length " + readInSpec.getMechDipLength());
				
				if(readInSpec.getMechDipLength() == 0) {
					// TODO: Display error message
					log.warn("N1 well plate hasn't been calibrated/ aligned yet!");
				}
			}
			
			if(version == 1 && inMessage.length == 20) {
				//Version 1 messages carry no lead screw lengths, so defaults (12.7, 12.7, 8.46) are set.
				readInSpec.setXLeadScrewLength(12.7);
				readInSpec.setYLeadScrewLength(12.7);
				readInSpec.setZLeadScrewLength(8.46);
				log.info("N1 Ver1 - setting x, y, z lead screws to default values 12.7, 12.7, 8.46, respectively");
				setDipValues(readInSpec);
				mQuerier.addN1DeviceSpec(readInSpec);
				return;
			}

			if(inMessage.length == 26) {
				double xlead = bytesToShort(parseBytes(inMessage, i, 2)) / 100.0;
				i += 2;
				
				readInSpec.setXLeadScrewLength(xlead);
				
				double ylead = bytesToShort(parseBytes(inMessage, i, 2)) / 100.0;
				i += 2;
				
				readInSpec.setYLeadScrewLength(ylead);
				
				double zlead = bytesToShort(parseBytes(inMessage, i, 2)) / 100.0;
				
				readInSpec.setZLeadScrewLength(zlead);
				
				setDipValues(readInSpec);
				mQuerier.addN1DeviceSpec(readInSpec);
				return;
			}

			log.error("Failed To Parse N1GetBytes() Command: Invalid buffer length: " + inMessage.length);
			return;
		} catch(RuntimeException ex) {
			// Catch anything and everything
			log.error("Failed To Parse N1 Bytes: " + ex.getMessage() + " Possibly Not Complete Message");
			return;
		}
		
	}

	/*
	 * This method sets the max z travel length and absolute dip depth depending on
	 * which type of z lead screw is in the N1.
	 */
	
	private void setDipValues(N1DeviceSpecification spec) {
		
		if(spec.getZLeadScrewLength() > (N1WithDingsZMotorConfig.getInstance().getZLeadScrewLength() * .99f) && spec.getZLeadScrewLength() < (N1WithDingsZMotorConfig.getInstance().getZLeadScrewLength() * 1.01f)) {
			spec.setAbsoluteDipDepth(N1WithDingsZMotorConfig.getInstance().getDefaultAbsoluteDipDepth());
			spec.setMaxZTravelLength(N1WithDingsZMotorConfig.getInstance().getMaxZTravelLength());
			log.info("Loaded N1 Dings Z Motor specs ");
		} else { 
			spec.setAbsoluteDipDepth(N1WithThomsonZMotorConfig.getInstance().getDefaultAbsoluteDipDepth());
			spec.setMaxZTravelLength(N1WithThomsonZMotorConfig.getInstance().getMaxZTravelLength());
			log.info("Loaded N1 Thomson Z Motor specs ");
		}
		
		
		log.info("Absolute Dip depth " + spec.getAbsoluteDipDepth());
		log.info("Max Z travel length " + spec.getMaxZTravelLength());
	}
	
	/**
     * Convert array of bytes to double
     * @param bytes array of bytes that need to be parsed
     * @return value of doubles (read as big-endian)
     */
	
	
	protected double bytesToDouble(final byte[] bytes) {
       return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getDouble();
	}
}
