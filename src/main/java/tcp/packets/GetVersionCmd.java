package tcp.packets;

public class GetVersionCmd {

	public GetVersionCmd() {}

	/**
	 * Returns a fresh two-byte array on each call, so callers may change it.
	 */
	public byte[] getCmd() {
		// 2 bytes, all 0, not used
		return new byte[] {0, 0};
	}

}
