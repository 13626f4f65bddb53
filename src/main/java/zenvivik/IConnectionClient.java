/*
 * Contract for the CS1 link: connect and disconnect, queue packets with send, deliver replies with
 * receive, and run sendReceiveLoop to move them.
 */
package zenvivik;

import java.io.IOException;
import java.net.DatagramSocket;

public interface IConnectionClient {
    public void connect(DatagramSocket socket, String addr, int port, Cs1Model model);
    public void disconnect();
    public boolean isConnected();
    public void send(Cs1CommandPacket packet) throws IOException;
    public void receive(Cs1CommandPacket packet) throws IOException;
    void sendReceiveLoop() throws IOException, InterruptedException;
}
