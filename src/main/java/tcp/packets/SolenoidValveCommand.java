/*
 * Holds a caller-supplied command byte array and returns that same reference unchanged.
 */
package tcp.packets;

public class SolenoidValveCommand {

    byte[] cmd;

    public SolenoidValveCommand(byte[] cmd) {
        this.cmd = cmd;
    }
    public byte[] getCmd () {
        return this.cmd;
    }
}
