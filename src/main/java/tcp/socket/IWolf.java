package tcp.socket;

import java.io.IOException;

/**
 * Description: Serves as a socket interface
 */
public interface IWolf {
    /**
     * Wolf returns 0 when connected and -1 on any connection failure.
     */
    int connect(String ip, int port);
    int disconnect();
    void sendBytes(byte[] data) throws IOException;
    byte[] getBytes() throws IOException;
}
