/*
 * Wraps a raw pogo LED command byte array; getCmd returns that same array.
 */
package tcp.packets;

public class PogoLedCommand {
	byte[] cmd;

	public PogoLedCommand(byte[] arr) {
		this.cmd = arr;
	}

	public byte[] getCmd() {
		return cmd;
	}

}
