package tcp.packets;

/**
 * Single-cell command (type 0x0A).
 * Layout: 00 0A | count i16 | direction u8 (0 = A, 1 = C, 2 = BOTH), 5 bytes.
 * (0, BOTH) enters single-cell mode, (-1, BOTH) leaves it, (n > 0, A or C) sorts the next n
 * target cells into that channel; the WOLF clears status byte 58 and sets it again when done.
 */
public class GetCellsCmd extends TCPSerialize {

	public enum SingleCellDirectionQuery { A, C, BOTH };

	private short mCount;
	private SingleCellDirectionQuery mDirection;

	public GetCellsCmd(short count, SingleCellDirectionQuery direction) {
		mCount = count;
		mDirection = direction;
	}

	@Override
	public byte[] serialize() {
		byte[] count = shortToByte(mCount);
		return new byte[] {0, 0x0A, count[0], count[1], (byte) mDirection.ordinal()};
	}

}
