/*
 * Wraps an N1 body packet in a message that starts with the two bytes 0 and 9, followed by the
 * packet's own serialized bytes.
 */
package tcp.packets;

import java.util.Objects;

public class SendN1Command extends TCPSerialize{

    public enum N1Servo {NONE, X, Y, Z};
    public enum N1Command { GET_STATUS, SETTINGS, HOME, MOVE_ABSOLUTE, MOVE_RELATIVE, GET_BYTES, SET_BYTES };


    private IN1BodyPacket mPacket;
    private byte[] byteMessage;

    public SendN1Command(IN1BodyPacket packet) {
        mPacket = Objects.requireNonNull(packet);
    }

    @Override
    public byte[] serialize() {
        byte[] packetArr = mPacket.serialize();

        // The message is two bytes longer than the body; e.g. a 6-byte body gives an 8-byte
        // message with the body at indices 2 to 7.
        byteMessage = new byte[packetArr.length + 2];
        byteMessage[0] = 0;
        byteMessage[1] = 9;

        for (int i = 0; i < packetArr.length; i++) {
            byteMessage[2 + i] = packetArr[i];
        }

        return byteMessage;
    }
}
