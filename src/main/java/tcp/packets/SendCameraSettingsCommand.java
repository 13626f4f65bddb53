package tcp.packets;

public class SendCameraSettingsCommand extends TCPSerialize {

	private double mExposureTime;
	private double mFrameRate;
	private short mCommand;
	
	/**
	 * Camera settings command
	 * @param command 0 - set exposure time, 1 - set frame rate
	 * @param exposure - exposure time, sent when command is 0
	 * @param frameRate - frame rate, sent when command is 1
	 */
	public SendCameraSettingsCommand(short command, double exposure, double frameRate) {
		
		mCommand = command;
		mExposureTime = exposure;
		mFrameRate = frameRate;
	}
	
	@Override
	public byte[] serialize() {
		
		int i = 0;
		
		// Commands 0 and 1 carry an 8-byte double: 2 header + 2 command + 8 = 12. Higher commands
		// send only the 4 header and command bytes.
		byte arr[] = new byte[mCommand > 1 ? 4 : 12];
		
		arr[i] = 0; i++;
		
		// camera command
		arr[i] = 8; i++;
		
		byte command[] = shortToByte(mCommand);
		
		for(int j = 0; j < 2; j++) {
			arr[i] = command[j];
			i++;
		}
		
		// Only one of the two values is sent, chosen by mCommand.
		if(mCommand == 0) {
			byte exposure[] = doubleToByte(mExposureTime);
			
			for(int j = 0; j < 8; j++) {
				arr[i] = exposure[j];
				i++;
			}
		}
		else if(mCommand == 1) {
			byte frameRate[] = doubleToByte(mFrameRate);
			
			for(int j = 0; j < 8; j++) {
				arr[i] = frameRate[j];
				i++;
			}
		}
		
		return arr;
	}

}
