/*
 * Wraps a raw laser command byte array; getCmd returns that same array.
 */
package tcp.packets;

public class LaserCommand {

	byte[] cmd;

	public LaserCommand(byte[] arr) {
		this.cmd = arr;
	}

	public byte[] getCmd() {
		return cmd;
	}

}
