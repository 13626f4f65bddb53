package tcp;

/**
 * A pump frame (type 0x04) as RIOPumpCommunicator builds it; sent as is.
 */
public class PumpCommand {

	private byte[] cmd;

	public PumpCommand(byte[] cmd) {
		this.cmd = cmd;
	}

	public byte[] getCmd() {
		return cmd;
	}

}
