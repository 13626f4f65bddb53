package tcp.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import model.WolfConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tcp.TCPFactory;
import tcp.WolfUDPClient;

/**
 * Wolf sends and receives length-prefixed byte packets over a TCP socket.
 */
@SuppressWarnings("Duplicates")
public class Wolf implements IWolf {

    private static final Logger log = LogManager.getLogger(Wolf.class);

    private Socket client;
    /**
     * Frame bodies must be shorter than this 1,048,576-byte buffer. It and lengthPrefix are reused by
     * every read, so read from one thread at a time.
     */
    private byte[] buffer = new byte[1048576]; // 1 MB
    private byte[] lengthPrefix = new byte[4];

    public Wolf() {
    }

    public int connect(String ip, int port) {
        try {
        	WolfConfiguration wolfConfig = WolfUDPClient.getInstance().getWolfConfigurationFromHardware();
            client = TCPFactory.getInstance().buildSocket();
            // Receive buffers above 64 KB only take effect when set before connect.
            client.setReceiveBufferSize(8 * 1024 * 1024);
            client.connect(new InetSocketAddress(ip, wolfConfig.getWolfPort()), 5000);
            client.setReuseAddress(true);
            // Reads that wait longer than 15 s throw SocketTimeoutException out of getBytes; the
            // connect itself waits up to 5 s.
            client.setSoTimeout(15000);
            return 0;
        } catch (SocketTimeoutException ee) {
            return -1;
        } catch (IOException e) {
            return -1;
        }
    }

    public int disconnect() {
        try {
            client.close();
        } catch (IOException e) {
        	// do nothing - we are closing
        }
        return 0;
    }

    public void sendBytes(byte[] clientData) throws IOException {
        int bodyLength = clientData.length;

        //Create flag bytes
        byte[] lengthPrefixOut = new byte[4];
        // Big-endian length prefix: a 300-byte body gives 00 00 01 2C.
        lengthPrefixOut[3] = (byte)(bodyLength & 0x000000FF);
        lengthPrefixOut[2] = (byte)((bodyLength>>>8) & 0x000000FF);
        lengthPrefixOut[1] = (byte)((bodyLength>>>16) & 0x000000FF);
        lengthPrefixOut[0] = (byte)((bodyLength>>>24) & 0x000000FF);

        //Autocreating union of flag bytes and main output (needed for TCP/IP)
        byte[] byteCompleteOutput = new byte[bodyLength + 4];

        // Add union size, in bytes:
        for (int i = 0; i < 4; i++){
            byteCompleteOutput[i] = lengthPrefixOut[i];
        }

        // Fill the second part of the sending buffer with the message body:
        int j = 4;
        for (int i = 0; i < clientData.length; i++) {
            if (j < byteCompleteOutput.length) {
                byteCompleteOutput[j] = clientData[i];
                j++;
            }
        }
        
        client.getOutputStream().write(byteCompleteOutput);
        client.getOutputStream().flush();
    }

    public byte[] getBytes() throws IOException {

        //Read the 4-byte length prefix
        int read = 0;
        int bytesJustRead = 0;
        
        // A read may return fewer bytes than asked, so keep reading until all four length bytes
        // arrive.
        while (read < 4) {
        	// Stop reading if the thread was interrupted
        	if (Thread.interrupted()) {
        		// An interrupt yields an empty array, the same result as a zero-length packet.
        		return new byte[0];
        	}
            bytesJustRead = client.getInputStream().read(lengthPrefix, read, 4 - read);
            if (bytesJustRead == -1) {
                throw new IOException("EOF - Reading FlagBytes");
            }
            read += bytesJustRead;
        }

        //Read the body, which must be complete each time
        read = 0;
        bytesJustRead = 0;

        //Calculate the int size of the body from lengthPrefix
        int bytesToRead = 0;
        // Decodes the prefix big-endian; a first byte of 0x80 or more makes it negative, which the
        // check below rejects.
        for (int i = 0; i < lengthPrefix.length; i++) {
            bytesToRead = (bytesToRead << 8) + (lengthPrefix[i] & 0xFF);
        }

        if (bytesToRead >= 0 && bytesToRead < buffer.length){
            while (read < bytesToRead) {
            	// Stop reading if the thread was interrupted
            	if (Thread.interrupted()) {
            		return new byte[0];
            	}
                bytesJustRead = client.getInputStream().read(buffer, read, bytesToRead - read);
                if (bytesJustRead == -1) {
                    throw new IOException("EOF - Reading BodyBytes");
                }
                read += bytesJustRead;
            }
        } else {
            log.error("Received enormous sized packet request or invalid size request: " + bytesToRead);
            throw new IOException("Received incorrect size for bytes to read, resetting connection");
        }

        // Return only the bytes of this packet, not the whole buffer.
        byte[] packet = new byte[bytesToRead];
        System.arraycopy(buffer, 0, packet, 0, bytesToRead);

        return packet;
    }
}
