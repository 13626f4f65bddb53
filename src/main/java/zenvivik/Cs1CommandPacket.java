/*
 * Pairs one outgoing command's bytes with a 512-byte buffer that receives its reply.
 */
package zenvivik;

import java.nio.ByteBuffer;

public class Cs1CommandPacket {
    public byte[] message;
    public ByteBuffer response = ByteBuffer.allocate(512);
    public Cs1Command cs1CommandType;
}
