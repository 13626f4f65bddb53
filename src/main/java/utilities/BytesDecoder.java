package utilities;

/**
 * Reads bit fields out of a byte block. Bits are numbered from the most significant bit of the
 * first byte, so in {0xA5, 0x0F} bits 0 to 4 hold 0b1010 and decode(0, 4) gives 10.
 */
public class BytesDecoder
{
	private final byte[] bytes;

	public BytesDecoder(byte[] bytes)
	{
		this.bytes = bytes;
	}

	/**
	 * @return the unsigned value of bits start (inclusive) to end (exclusive), bit start being the
	 *         most significant
	 */
	public int decode(int start, int end)
	{
		int value = 0;
		for (int bit = start; bit < end; bit++) {
			value = (value << 1) | ((bytes[bit / 8] >> (7 - bit % 8)) & 1);
		}
		return value;
	}
}
