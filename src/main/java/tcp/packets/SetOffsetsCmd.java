package tcp.packets;

public class SetOffsetsCmd {
    public byte[] getCmd() {
        // Builds a new array on each call, so callers may change it.
        byte[] cmd = new byte[]{0,5};
        return cmd;
    }
}
