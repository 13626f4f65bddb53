/*
 * Base class for outgoing packets: subclasses build a byte array in serialize() and use these
 * helpers to turn numbers into fixed-width big-endian bytes and booleans into 1 or 0.
 */
package tcp.packets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class TCPSerialize {
	
	public TCPSerialize() {
		
	}
	
    public abstract byte[] serialize();

    protected byte[] intToByte(int dataInt) {
        if (dataInt == 0) {
            return new byte[]{0,0,0,0};
        }
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.BIG_ENDIAN);
        b.putInt(dataInt);
        return b.array();
    }

    protected byte[] doubleToByte(double value) {
        if (value == 0) {
            return new byte[]{0,0,0,0,0,0,0,0};
        }
        // No byte order is set here, but a new ByteBuffer defaults to big-endian, matching the
        // other helpers.
        ByteBuffer b = ByteBuffer.allocate(8);
        b.putDouble(value).array();
        return b.array();
    }

    protected byte[] floatToByte(float value) {
        // value == 0 is also true for -0.0f, so negative zero is sent as four zero bytes without
        // its sign bit.
        if (value == 0) {
            return new byte[]{0,0,0,0};
        }

        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.BIG_ENDIAN);
        b.putFloat(value).array();
        return b.array();
    }

    protected byte booleanToByte(boolean value) {
        return (value ? (byte)1 : (byte)0);
    }

    protected byte[] shortToByte(short value) {
        if (value == 0) {
            return new byte[]{0,0};
        }
        ByteBuffer b = ByteBuffer.allocate(2);
        b.order(ByteOrder.BIG_ENDIAN);
        b.putShort(value);
        return b.array();
    }

}
