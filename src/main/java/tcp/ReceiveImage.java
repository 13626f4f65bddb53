package tcp;

import gui.HardwareConnectionController;
import gui.NanoGUI;
import gui.NanoGUIGetter;

import java.awt.image.BufferedImage;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.chipAlignment.BufferedImageFactory;

public class ReceiveImage extends TCPDeserialize implements Runnable{
	private final static Logger log = LogManager.getLogger(ReceiveImage.class);
	
	private static ReceiveImage _instance;
	
	private byte[] packet;
	private BufferedImage image;
	
	private int lastNumCols;
	private int lastNumRows;
	// Constructor is private because only one instance of this class may exist
	private ReceiveImage(){};
	
	// Class is singleton
	public static synchronized ReceiveImage getInstance() {
		if(_instance==null)
			_instance = new ReceiveImage();
		return _instance;
	}
	
	public ReceiveImage build(byte[] packet){
		this.packet = packet;
		return this;
	}
	
	@Override
	public void run() {
		deserialize(packet);
	}
	/**
	 * Pass in the entire packet including supplemental packet info
	 */
	@Override
	void deserialize(byte[] packet){
		// Supplemental packet info is always two bytes
		int packetIndex = 2;
		int numRows = bytesToInt(parseBytes(packet, packetIndex, 4));
		packetIndex += 4;
		int numCols = bytesToInt(parseBytes(packet, packetIndex, 4));
		packetIndex += 4;
		
		//Rebuild the buffered image if none exists yet or if the
		//width/height of the received image differs from the current one
		if(image == null || lastNumRows != numRows || lastNumCols != numCols) {
			image = BufferedImageFactory.getInstance().
							buildBufferedImage(numCols, numRows, BufferedImage.TYPE_3BYTE_BGR);
			lastNumRows = numRows;
			lastNumCols = numCols;
		}
		
		//If there is no image here, close the GUI
		if(numRows != 0 && numCols != 0) {
			
			ImageDataBuilder.getInstance().
				fillDataBuffer(image.getRaster().getDataBuffer(), packet, numRows, numCols);
			
			if(imageReceivedTimer == null || imageReceivedTimer.isShutdown()) {
				startImageReceivedTimer();
			}
			lastImageTime = getLocalTime();
			
			NanoGUI.mChipAlignmentDataHousing.setCameraImage(image);
			
		}else {
			NanoGUI.mChipAlignmentDataHousing.closeChipAlignmentGUI(true);
			
			// Stop the thread that checks to see if it is time to reset the camera
			stopImageReceivedTimer();
			
		}
	}
	
	private ScheduledThreadPoolExecutor imageReceivedTimer = null;
	volatile LocalTime lastImageTime = null;
	
	public LocalTime getLocalTime() {
		return LocalTime.now();
	}
	
	private void stopImageReceivedTimer() {
		if(imageReceivedTimer != null && !imageReceivedTimer.isShutdown()) {
			imageReceivedTimer.shutdown();
			imageReceivedTimer = null;
			lastImageTime = null;	
		}
	}
	
	private void startImageReceivedTimer() {
		//this timer checks to see when the last image was received. 
	    //If it has been more than 5 seconds then it sends a message to reset
	    //the camera
	    imageReceivedTimer = new ScheduledThreadPoolExecutor(
									1, 
									r -> new Thread(r, "Image Timer CB Thread"));				
		imageReceivedTimer.scheduleWithFixedDelay(imageReceivedTimerCallBack(), 
												  0, 
												  5, 
												  TimeUnit.SECONDS);
	}
	
	private Runnable imageReceivedTimerCallBack() {
		return () -> {
			LocalTime lastTime = lastImageTime;
			if(lastTime != null) {
				LocalTime now = getLocalTime();
			 
				//If the difference between the last image time and the current 
				//time exceeds 5 seconds, then reset the camera
				if(5 < ChronoUnit.SECONDS.between(lastTime, now))
					sendResetCameraMessage();
			}else {
				lastImageTime = getLocalTime();
			}
		};
	}
	
	private void sendResetCameraMessage() {
		HardwareConnectionController controller = NanoGUIGetter.getInstance().getNanoGUI()
				.getHardwareConnectionController();
		if(controller != null) 
			controller.resetCameraNoConnection();
		else 
			log.warn("Can't reset camera, hardware connection controller is null");
	}
}
