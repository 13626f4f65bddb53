/*
 * Drains a queue of outgoing command objects, turns each into bytes according to its runtime type,
 * and writes them to the device connection. The queue is static, so every TCPSend instance shares
 * it. Items added through any instance go to whichever sender thread takes them, and items still
 * queued outlive the instance that accepted them. A write failure pings the device, requests a
 * reconnect under this sender's connection id, may show a dialog, and reports the exception before
 * the thread ends. An interrupt while waiting also ends it.
 */
package tcp;

import data.structure.GateInfoHousing;
import data.structure.SettingsHousing;

import gui.NanoGUI;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import model.data.SendGate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import system.SystemStatistics;

import tcp.packets.EpiLedCommand;
import tcp.packets.GetCellsCmd;
import tcp.packets.GetVersionCmd;
import tcp.packets.LaserCommand;
import tcp.packets.MotorCmdHousing;
import tcp.packets.PogoLedCommand;
import tcp.packets.RFIdRequestMessage;
import tcp.packets.SendCameraSettingsCommand;
import tcp.packets.SendCompMatrix;
import tcp.packets.SendMotorCmd;
import tcp.packets.SendN1Command;
import tcp.packets.SendSettings;
import tcp.packets.SetOffsetsCmd;
import tcp.packets.SolenoidValveCommand;
import tcp.socket.IWolf;

import utilities.UtilityMethods;

import web.WebRequestExceptionTracking;

public class TCPSend extends Thread
{
    private static final Logger log = LogManager.getLogger(TCPSend.class);
    
    /**
     * Created once in the static block below. Being an unbounded LinkedBlockingQueue, add never
     * blocks or fails for lack of room.
     */
    private static volatile BlockingQueue<Object> blocking;    
    private IWolf mWolf;
    private TCPClient mTCPClient;
    /**
     * Captured at construction so reconnect is asked for the connection this sender was built for.
     */
    private final UUID connectionUID;
 
    static
    {
        blocking = new LinkedBlockingQueue<Object>();
    }
   
    public TCPSend(IWolf wolf, TCPClient tcpClient)
    {
    	mWolf = Objects.requireNonNull(wolf);
        mTCPClient = Objects.requireNonNull(tcpClient);
        connectionUID = tcpClient.getConnectionUID();
    }
    
    @Override
    public void run()
    { 
        while(!Thread.interrupted())
        {
            try
            {
                // take blocks until an item arrives. The item is removed before sending and is not
                // put back if the write fails.
                Object obj = blocking.take();
                
                // Stays empty unless a branch matches; an object of any unlisted type is taken and
                // silently dropped.
                byte[] command = new byte[0];
                
                if(obj instanceof GetVersionCmd)
                {
                    command = ((GetVersionCmd)obj).getCmd();
                    send(command);
                }
                else if(obj instanceof RFIdRequestMessage)
                {
                	command = ((RFIdRequestMessage)obj).serialize();
                	send(command);
		        }
                else if(obj instanceof SettingsHousing)
                {
                    //Create Byte Array to send settings
                    command = new SendSettings((SettingsHousing)obj).serialize();
                    send(command);
                }
                else if(obj instanceof GateInfoHousing)
                {
                    // Housing objects hold data only, so they are wrapped in a packet builder that
                    // serializes them. The command classes produce their own bytes through getCmd
                    // or serialize.
                    command = new SendGate((GateInfoHousing)obj).serialize();
                    send(command);
                }
                else if(obj instanceof PumpCommand)
                {
                    command = ((PumpCommand)obj).getCmd();
                    send(command);
                }
                else if(obj instanceof MotorCmdHousing)
                {
                    command = new SendMotorCmd((MotorCmdHousing)obj).serialize();
                    send(command);
                }
                else if(obj instanceof SetOffsetsCmd)
                {
                    command = ((SetOffsetsCmd)obj).getCmd();
                    send(command);
                }
                else if (obj instanceof GetCellsCmd)
                {
                    command = ((GetCellsCmd)obj).serialize();
                    send(command);
                }
                else if (obj instanceof SendCompMatrix)
                {
                    command = ((SendCompMatrix)obj).serialize();
                    send(command);
                }
                else if(obj instanceof SendCameraSettingsCommand)
                {
                    command = ((SendCameraSettingsCommand)obj).serialize();
                    send(command);
                } 
                else if(obj instanceof SendN1Command)
                {
                    command = ((SendN1Command)obj).serialize();
                    send(command);
                }
                else if(obj instanceof SolenoidValveCommand)
                {
                    command = ((SolenoidValveCommand)obj).getCmd();
                    send(command);
                }else if(obj instanceof EpiLedCommand)
                {
                    command = ((EpiLedCommand)obj).getCmd();
                    send(command);
                }else if(obj instanceof PogoLedCommand)
                {
                    command = ((PogoLedCommand)obj).getCmd();
                    send(command);
                }else if(obj instanceof LaserCommand)
                {
                    command = ((LaserCommand)obj).getCmd();
                    send(command);
                }
            }
            catch (IOException e) 
            {
                log.error("Error occurred while TCPSend was sending to the TCP/IP Connection: " + e.toString(), e);
                // Here pingability is read before the ping statistics are refreshed, and it alone
                // decides whether the dialog is shown.
                boolean pingable = SystemStatistics.getInstance().isWolfPingable(mTCPClient.getWolfIP());
                SystemStatistics.getInstance().pingWolfStats(mTCPClient.getWolfIP());

                /*
                 * Reconnect Socket
                 */
                mTCPClient.reconnect(connectionUID);

                if (!NanoGUI.isShuttingDown && pingable) {
                    // Reaches the GUI through NanoGUI.returnGUI, where the receive side goes
                    // through NanoGUIGetter.
                    NanoGUI.returnGUI().showMessageDialog("A communication error has occurred. Please check to ensure WOLF cell sorter is powered ON and ethernet cable is properly connected.   If you have a CS1 unit, please check both ethernet cables from PC and WOLF cell sorter to the CS1 control box. If error persists, please call Technical Support.", "Error - WOLFViewer Communication Issue");
                }
                
                    WebRequestExceptionTracking exception = new WebRequestExceptionTracking(
                            NanoGUI.mWolfConfig.getSerialNumber(),
                            NanoGUI.getWolfVersionNumber(),
                            e.getClass().getSimpleName(),
                            e.toString()
                    );
                    exception.execute();    
                
                // Prints the stack trace in addition to the log entry above.
                UtilityMethods.printStackTrace(e);
                
                
                // Ends the sender after one failure; later queued items wait for another sender
                // thread to take them.
                break;
            } 
            catch (InterruptedException e) 
            {
                // An interrupt while blocked in take ends the thread quietly, with no log.
                break;
            }
        }   
    }
    
    
    /**
     * IOException from the connection propagates to run, which handles it as a connection failure.
     */
    private void send(byte[] command) throws IOException
    { 
        mWolf.sendBytes(command);
    }
    
    /**
     * The queue handles concurrent access, so any thread may call this. A null argument makes
     * LinkedBlockingQueue throw NullPointerException.
     */
    public void addToSendQueue(Object o)
    {        
        blocking.add(o);
    } 
}
