/*
 * Sends solenoid and LED commands to the Wolf over the TCP client. Each of the six commands
 * follows the same steps: return unless the configuration is Gen2, log and return if the client is
 * disconnected, then fill a six-byte buffer with the shared header and two command bytes and add
 * it to the send queue.
 */
package controller.wolf;

import gui.NanoGUI;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tcp.TCPClient;
import tcp.packets.EpiLedCommand;
import tcp.packets.PogoLedCommand;
import tcp.packets.SolenoidValveCommand;

/**
 * GPIOController is responsible for controlling the LEDs and Solenoid on the Wolf.
 */
public class GPIOController implements GPIOInteractor {

    private static final Logger log = LogManager.getLogger(GPIOController.class);

    private TCPClient mTCPClient;

    public GPIOController(TCPClient tcpClient) {
        mTCPClient = Objects.requireNonNull(tcpClient);
    }

    @Override
    public void openSolenoid() {
        // Non-Gen2 configurations are ignored silently, unlike the disconnected case, which is
        // logged.
        if(!NanoGUI.mWolfConfig.isGen2Config()) return;

        if(!mTCPClient.isConnected()) {
            log.error("Purge Valve Command Sent, while WOLF was disconnected.  Command ignored.");
            return;
        }

        // Bytes 0 to 3 come from setCommandIdGPIO; byte 4 selects the output, 1 here as in
        // closeSolenoid, and byte 5 is 1 for open.
        byte[] arr = new byte[6];

        setCommandIdGPIO(arr);
        arr[4] = 1;
        arr[5] = 1;

        mTCPClient.addToSendQueue(new SolenoidValveCommand(arr));
    }

    @Override
    public void closeSolenoid() {
        if(!NanoGUI.mWolfConfig.isGen2Config()) return;

        if(!mTCPClient.isConnected()) {
            log.error("Purge Valve Command Sent, while WOLF was disconnected.  Command ignored.");
            return;
        }

        byte[] arr = new byte[6];

        setCommandIdGPIO(arr);
        arr[4] = 1;
        // Identical to openSolenoid except that byte 5 is 0.
        arr[5] = 0;

        mTCPClient.addToSendQueue(new SolenoidValveCommand(arr));
    }

    @Override
    public void epiLedOn() {
        if(!NanoGUI.mWolfConfig.isGen2Config()) return;

        if(!mTCPClient.isConnected()) {
            log.error("EPI LED Command Sent, while WOLF was disconnected.  Command ignored.");
            return;
        }

        byte[] arr = new byte[6];


        setCommandIdGPIO(arr);
        // Byte 4 is 2 in both EPI LED methods.
        arr[4] = 2;
        arr[5] = 1;

        mTCPClient.addToSendQueue(new EpiLedCommand(arr));
    }

    @Override
    public void epiLedOff() {
        if(!NanoGUI.mWolfConfig.isGen2Config()) return;

        if(!mTCPClient.isConnected()) {
            log.error("EPI LED Command Sent, while WOLF was disconnected.  Command ignored.");
            return;
        }

        byte[] arr = new byte[6];

        setCommandIdGPIO(arr);
        arr[4] = 2;
        arr[5] = 0;

        mTCPClient.addToSendQueue(new EpiLedCommand(arr));
    }

    @Override
    public void pogoLedOn() {
        if(!NanoGUI.mWolfConfig.isGen2Config()) return;

        if(!mTCPClient.isConnected()) {
            log.error("Pogo LED Command Sent, while WOLF was disconnected.  Command ignored.");
            return;
        }

        byte[] arr = new byte[6];

        setCommandIdGPIO(arr);
        // Byte 4 is 3 in both Pogo LED methods; byte 5 is 1 in every on or open method and 0 in
        // every off or close method.
        arr[4] = 3;
        arr[5] = 1;

        mTCPClient.addToSendQueue(new PogoLedCommand(arr));
    }

    @Override
    public void pogoLedOff() {
        if(!NanoGUI.mWolfConfig.isGen2Config()) return;

        if(!mTCPClient.isConnected()) {
            log.error("Pogo LED Command Sent, while WOLF was disconnected.  Command ignored.");
            return;
        }

        byte[] arr = new byte[6];

        setCommandIdGPIO(arr);
        arr[4] = 3;
        arr[5] = 0;

        mTCPClient.addToSendQueue(new PogoLedCommand(arr));
    }


    /**
     * Writes the same four leading bytes into every command built here; the caller must pass a
     * buffer of at least four bytes, and the later bytes are left for the caller.
     */
    private void setCommandIdGPIO(byte[] buffer) {
        buffer[0] = 0;
        buffer[1] = 13;
        buffer[2] = 0;
        buffer[3] = 1;
    }


}
