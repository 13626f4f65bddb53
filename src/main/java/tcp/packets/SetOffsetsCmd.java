/*
 * Supplies a fixed two-byte command, 0 then 5, as a new array on each call.
 */
package tcp.packets;

public class SetOffsetsCmd {
    public byte[] getCmd() {
        return new byte[]{0,5};
    }
}
