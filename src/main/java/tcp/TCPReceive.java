/*
 * Reads messages from the device connection in a loop and hands each to a single worker thread,
 * choosing a decoder from the first two bytes. When reading fails, it refreshes ping statistics
 * and asks the client to reconnect under this receiver's connection id. It may show an error
 * dialog, reports the exception through a web request, and then stops. The finally block always
 * shuts the worker pool down, whether the loop ended by interrupt or by error.
 */
package tcp;

import gui.NanoGUI;
import gui.NanoGUIGetter;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import system.SystemStatistics;

import tcp.socket.IWolf;

import web.WebRequestExceptionTracking;

public class TCPReceive extends Thread
{
    private static final Logger log = LogManager.getLogger(TCPReceive.class);
    
    /**
     * One worker thread, so decoders run one at a time in the order messages arrived and never
     * overlap.
     */
    private final ExecutorService pool;
    private IWolf mWolf;
    private TCPClient mTCPClient;
    /**
     * Captured once at construction and passed to reconnect, tying the reconnect request to the
     * connection this receiver was built for.
     */
    private final UUID connectionUID;
    
    public TCPReceive(IWolf wolf, TCPClient tcpClient)
    {
    	mWolf = Objects.requireNonNull(wolf);
        pool = Executors.newFixedThreadPool(1,r -> new Thread(r, "TCP Deserializer"));
        
        mTCPClient = Objects.requireNonNull(tcpClient);
        connectionUID = tcpClient.getConnectionUID();
    }
    
    @Override
    public void run()
    {
        try
        {
            // Thread.interrupted clears the flag as it checks it, and the loop ends when it is
            // set.
            while (!Thread.interrupted()) {
                try {
                    // interpretMessage only queues a decoder, so decoding does not delay the next
                    // read.
                    interpretMessage(mWolf.getBytes());
                } catch (IOException | ArrayIndexOutOfBoundsException e) {
                    // Exceptions thrown while a decoder runs on the pool thread do not reach this
                    // catch. Only those from reading, indexing the type bytes or building a
                    // decoder here are caught.
                    log.error("Error occured while TCPReceive was listening to the TCP/IP Connection: " + e.toString(), e);
    
                    // Statistics are refreshed first, and the pingable result then decides the
                    // dialog. No dialog appears while shutting down or when the device does not
                    // answer pings.
                    SystemStatistics.getInstance().pingWolfStats(mTCPClient.getWolfIP());
                    boolean pingable = SystemStatistics.getInstance().isWolfPingable(mTCPClient.getWolfIP());
    
                    /*
                     * Reconnect Socket
                     */
                    mTCPClient.reconnect(connectionUID);
    
                    if (!NanoGUI.isShuttingDown && pingable) {
                        NanoGUIGetter.getInstance().getNanoGUI().showMessageDialog("A communication error has occurred. Please check to ensure WOLF cell sorter is powered ON and ethernet cable is properly connected.   If you have a CS1 unit, please check both ethernet cables from PC and WOLF cell sorter to the CS1 control box. If error persists, please call Technical Support.", "Error - WOLFViewer Communication Issue");
                    }
    
                    WebRequestExceptionTracking exception = new WebRequestExceptionTracking(NanoGUI.mWolfConfig.getSerialNumber(), NanoGUI.getWolfVersionNumber(), e.getClass().getSimpleName(), e.toString());
                    exception.execute();
    
                    // The receiver ends after one failure; the loop does not retry on this thread.
                    break;
                }
            }
        }
        finally
        {
            // shutdownNow interrupts a running decoder and drops queued ones, so messages still
            // waiting are not decoded.
            if(pool != null)
                pool.shutdownNow();
        }
    }


    
    /**
     * The message needs at least two bytes, or indexing throws ArrayIndexOutOfBoundsException and
     * run treats it as a connection error. For example, a message starting 0x00 0x02 under a Gen2
     * configuration gets ReceiveMeasurementGen2.
     */
    private void interpretMessage(byte[] message) 
    {
        //Based on first two values in the byte array, build a Runnable to
        //deserialize our byte message properly and add it to our runnable pool
        if (message[0] == (byte) 0x00 && message[1] == (byte) 0x00) 
        {
            pool.execute(new ReceiveVersion(message, mTCPClient.getQuerier()));
        } 
        else if (message[0] == (byte) 0x00 && message[1] == (byte) 0x01) 
        {
            pool.execute(new ReceiveStatus(message, mTCPClient.getQuerier()));
        } else if (message[0] == (byte) 0x00 && message[1] == (byte) 0x02) 
        {
        	Runnable measurementDecoder;
        	// The generation is checked on each message, so a configuration change applies from
        	// the next measurement or offsets message.
        	if(NanoGUIGetter.getInstance().getNanoGUI().getWolfConfig().isGen2Config())
        		measurementDecoder = new ReceiveMeasurementGen2(message);
        	else
        		measurementDecoder = new ReceiveMeasurement(message);
        	
            pool.execute(measurementDecoder);
        } 
        else if (message[0] == (byte) 0x00 && message[1] == (byte) 0x03) 
        {
            pool.execute(new ReceiveMotorStatus(message));
        }  
        else if (message[0] == (byte) 0x00 && message[1] == (byte) 0x04) 
        {
        	if(NanoGUIGetter.getInstance().getNanoGUI().getWolfConfig().isGen2Config())
        	{
	            pool.execute(new ReceiveOffsetsGen2(message, mTCPClient.getQuerier()));
        	}else{
	            pool.execute(new ReceiveOffsets(message, mTCPClient.getQuerier()));
        	}
        } 
        else if (message[0] == (byte) 0x00 && message[1] == (byte) 0x05) 
        {
            pool.execute(new ReceiveError(message));
        }
        else if (message[0] == (byte) 0x00 && message[1] == (byte) 0x06) 
        {
            // The task comes from ReceiveImage's shared instance instead of a new object per
            // message.
            pool.execute(ReceiveImage.getInstance().build(message));
        } 
        else if (message[0] == (byte) 0x00 && message[1] == (byte) 0x07) 
        {
            pool.execute(new ReceiveCameraSettings(message,mTCPClient.getQuerier()));
        } 
        else if (message[0] == (byte) 0x00 && message[1] == (byte) 0x08) 
        {
            pool.execute(new N1ReceiveStatsCmd(message, mTCPClient.getQuerier()));
        } 
        else if (message[0] == (byte) 0x00 && message[1] == (byte) 0x09) 
        {
            pool.execute(new ReceiveN1Bytes(message, mTCPClient.getQuerier()));
        } 
        else if (message[0] == (byte) 0x00 && message[1] == (byte) 0x0b) 
        {
            pool.execute(new ResponseRfIdMessage(message, mTCPClient.getQuerier()));
        } 
        else
        {
        	// Unmatched types, such as 0x00 0x0a or any nonzero first byte, are logged and
        	// dropped, and reading continues.
        	log.warn("Recieved message of unknown type. Message[0]: " + message[0] + " Message[1] " + message[1]); 
        }
    }
}
