/*
 * Base class for decoders of incoming messages. Each subclass implements deserialize, cuts fields
 * out of the raw array with parseBytes or parseBoolByte, and converts each slice with the
 * big-endian helpers. The array converters read from index 0, so a field is sliced out first and
 * then converted.
 */
package tcp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class TCPDeserialize 
{
    abstract void deserialize(byte[] bytes);
    
    /**
     * Converts the first four bytes of a big-endian array to an int
     */
    protected int bytesToInt(byte[] bytes)
    {
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF); 
    }
    
    protected int twoBytesToInt(byte[] bytes)
    {
        // Gives an unsigned 16-bit value from 0 to 65535: {0xFF, 0xFF} gives 65535, where
        // bytesToShort gives -1.
        return (bytes[0] & 0xFF) <<  8 | (bytes[1] & 0xFF);
    }
    
    protected int bytesToUnsignedInt(byte [] bytes)
    {
        // Each shifted byte is masked, which strips sign extension; {0x00, 0x00, 0x01, 0x02}
        // yields 258.
        long result = bytes[3] & 0xffL;
        result |= bytes[2] << 8 & 0xffffL;
        result |= bytes[1] << 16 & 0xffffffL;
        result |= bytes[0] << 24 & 0xffffffffL;
        return (int)result; 
    }
    
    protected float bytesToFloat(byte [] bytes)
    {
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getFloat();
    }

    protected short bytesToShort(byte [] bytes)
    {
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getShort();
    }
    
    protected double bytesToDouble(byte [] bytes)
    {
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getDouble();
    }
    
    protected boolean bytesToBool(byte bytes)
    {
        boolean bool;
        // Only exactly 1 maps to true; 2 or -1 gives false.
        if(bytes ==1)
            bool = true;
        else
            bool = false;
        return bool;
    }
    
    protected byte[] parseBytes(byte[] section, int start, int size)
    {
        byte[] copy = new byte[size];
        // An out-of-range start + size throws ArrayIndexOutOfBoundsException; size 0 returns an
        // empty array.
        for(int i = 0; i < size; i++)
        {
            copy[i] = section[start];
            start += 1;
        }
        return copy;
    }
    
    protected byte parseBoolByte(byte[] section, int start)
    {
        return section[start];
    }   
}
