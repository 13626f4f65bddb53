package tcp.packets;

/**
 * 
 * Holds a raw command for the epi illumination system.
 *
 */
public class EpiLedCommand {

	byte[] cmd;

	/**
	 * Stores the caller's array without copying; getCmd returns that same array.
	 */
	public EpiLedCommand(byte[] arr) {
		this.cmd = arr;
	}

	public byte[] getCmd() {
		return cmd;
	}

}
