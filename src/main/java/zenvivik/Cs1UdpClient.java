/*
 * Moves command packets to and from the CS1 over one non-blocking UDP channel, one packet at a
 * time. send only queues a packet. sendReceiveLoop blocks, so it needs its own thread: it takes
 * the next packet, attaches it to the selection key, writes it when the channel is writable, and
 * hands the filled packet to the model through receive once a reply is readable. The loop runs
 * only while the status is CONNECTED, which connect sets and disconnect clears.
 */
package zenvivik;

import com.sun.javafx.application.PlatformImpl;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.scene.control.Alert;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Cs1UdpClient implements IConnectionClient {
    private static final Logger log = LogManager.getLogger(Cs1UdpClient.class);
    /**
     * Writes without a reply accumulate in resentPackets; reaching a multiple of this value
     * disconnects and shows an error alert.
     */
    public static final int MAX_RESENT_PACKET_LIMIT = 400;
    private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;

    private SocketAddress cs1SocketAddress;
    private DatagramChannel channel;

    /**
     * Bounded at 100 packets; add throws when the queue is full, and send turns that into an
     * IOException after discarding everything queued.
     */
    private final LinkedBlockingQueue<Cs1CommandPacket> commandPackets = new LinkedBlockingQueue<>(100);

    private Selector selector;
    private SelectionKey clientKey;
    private final ByteBuffer sendBuffer = ByteBuffer.allocate(512);

    private Cs1CommandPacket packet;
    private Cs1Model model;
    private int logSpamCounter = 0;

    public SocketAddress getCs1SocketAddress() {
        return cs1SocketAddress;
    }

    @Override
    public void connect(DatagramSocket socket, String host, int port, Cs1Model cs1Model) {

        // prevent from connecting while already connected
        if(isConnected()) {
            return;
        }

        this.model = cs1Model;

        // store address of the CS1
        cs1SocketAddress = new InetSocketAddress(host, port);
        try {
            channel = DatagramChannel.open();
            channel.configureBlocking(false);
            channel.setOption(StandardSocketOptions.SO_BROADCAST, true);
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            selector = Selector.open();
            // Registering for both read and write makes the first select report the channel
            // writable, so the first queued packet goes out without waiting.
            clientKey = channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        } catch (IOException e) {
            connectionStatus = ConnectionStatus.DISCONNECTED;
            return;
        }
        log.info("UDP connection established: ");
        log.info("Host: {}", host);
        log.info("Port: {}", port);
        connectionStatus = ConnectionStatus.CONNECTED;
    }

    @Override
    public void disconnect() {
        try {
            if(channel != null) {
                channel.close();
            }
            if(selector != null) {
                selector.close();
            }
            commandPackets.clear();
        } catch (IOException e) {
            log.error("Error disconnecting CS1 Udp connection.", e);
        }

        // Set even if closing failed, so the loop stops at its next status check.
        connectionStatus = ConnectionStatus.DISCONNECTED;
        if(model != null) {
            model.setConnectionStatus(connectionStatus);
        }
    }

    @Override
    public boolean isConnected() {
        return this.connectionStatus == ConnectionStatus.CONNECTED;
    }

    @Override
    public void send(Cs1CommandPacket commandPacket) throws IOException {
        // add packets to queue
        try {
            commandPackets.add(commandPacket);
        } catch (Exception e) {
            commandPackets.clear();
            throw new IOException("Unable to add command to send queue.", e);
        }
    }

    @Override
    public void receive(Cs1CommandPacket commandPacket) throws IOException {
        model.setCs1CommandPacket(commandPacket);
    }

    @Override
    public void sendReceiveLoop() throws IOException, InterruptedException {
        packet = null;
        int resentPackets = 1;

        while(isConnected()) {

            // check for new packets
            if (packet == null){
                // blocking call waiting for new data
                // once we have data process it
                packet = commandPackets.take();
                clientKey.attach(packet);
                continue;
            }

            try {
                // Waits up to 100 ms. After a write the key is not removed from the selected set,
                // and a selector keeps the earlier readiness of keys already in that set. So while
                // no reply arrives, the key still reports writable and the same packet is written
                // again on each pass.
                selector.select(100);
            } catch(IOException e){
                resetToWrite();
            }

            // iterate through each selected key
            Iterator selectedKeys = selector.selectedKeys().iterator();
            for(;selectedKeys.hasNext();) {
                try {
                    SelectionKey key = (SelectionKey) selectedKeys.next();

                    if (!key.isValid()) {
                        continue;
                    }
                    // is a response ready to read?
                    if (key.isReadable()) {
                        receiveData(selectedKeys, key);
                        resentPackets = 1;
                        //something went wrong or we timed out
                    } else if (key.isWritable()) {
                        resentPackets += 1;
                        writeData(key);
                    }
                    // resentPackets is 1 after each reply and grows by one per write, so 19 writes
                    // without a reply reach 20 and the current packet is abandoned through
                    // resetToWrite; the count is not reset there.
                    if(resentPackets % 20 == 0) {
                        throw new SocketException("No response from CS1.");
                    }
                } catch(SocketException e) {
                    // Only the first six socket errors are logged, the sixth with a notice; the
                    // counter is never reset.
                    if(logSpamCounter <= 5) {
                        log.error("Problem with udp connection..", e);
                        if(logSpamCounter == 5) {
                            log.info("Stopping logging of CS1 Socket exceptions.");
                        }
                    }
                    logSpamCounter += 1;
                    resetToWrite();

                    // Because 400 is a multiple of 20, this fires on an abandonment: after 399
                    // unanswered writes since the last reply, the client disconnects and alerts
                    // the user on the JavaFX thread.
                    if(resentPackets % MAX_RESENT_PACKET_LIMIT == 0){
                        log.error("CS1 - Failed to send last " + MAX_RESENT_PACKET_LIMIT + " messages - disconnecting CS1.");
                        disconnect();
                        PlatformImpl.runAndWait(() -> {
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle("Connection Issue: CS1 to PC");
                            alert.setContentText("An error with CS1 Ethernet connection and the WOLF PC has occurred. " +
                                    "Please check the connection between the Control Board and WOLF PC. If the error " +
                                    "persists, contact Tech Support.");
                            alert.show();
                        });
                    }
                } catch(Exception e) {
                    log.error("CS1 Error, continuing... ", e);
                    resetToWrite();
                }
            }
        }

    }

    private void writeData(SelectionKey key) throws IOException {
        DatagramChannel chan = (DatagramChannel) key.channel();

        // attachments are only for the packet to write and the
        // packet to read
        Cs1CommandPacket packet = (Cs1CommandPacket) key.attachment();

        // write the packet's message
        sendBuffer.put(packet.message);

        // flip limits the datagram to the bytes just put, and clear afterwards readies the shared
        // buffer for the next packet; a message over 512 bytes overflows the put and lands in the
        // loop's general catch.
        sendBuffer.flip();
        chan.send(sendBuffer, cs1SocketAddress);
        sendBuffer.clear();

        key.interestOps(SelectionKey.OP_READ);
    }

    private void receiveData(Iterator selectedKeys, SelectionKey key) throws IOException {
        DatagramChannel chan = (DatagramChannel) key.channel();
        Cs1CommandPacket packet = (Cs1CommandPacket) key.attachment();
        // A datagram longer than the space left in response is truncated silently; flip then lets
        // readers see the bytes from 0 to the received length.
        chan.receive(packet.response);
        packet.response.flip();

        receive(this.packet);

        key.interestOps(SelectionKey.OP_WRITE);
        // Clearing the packet makes the loop take the next queued one, and removing the key lets
        // the next select report fresh readiness.
        this.packet = null;
        selectedKeys.remove();
    }

    /**
     * Abandons the current packet without a reply. Only one channel is registered, so the first
     * selected key is this client's, and it is set back to writing for whichever packet the loop
     * takes next.
     */
    private void resetToWrite() {
        Iterator selectedKeys = this.selector.selectedKeys().iterator();
        SelectionKey key = (SelectionKey) selectedKeys.next();
        selectedKeys.remove();
        key.interestOps(SelectionKey.OP_WRITE);

        sendBuffer.clear();
        packet = null;
    }

    enum ConnectionStatus {
        CONNECTED,
        DISCONNECTED,
    }
}
