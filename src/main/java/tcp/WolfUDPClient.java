/*
 * Finds the device on the local network by UDP broadcast and fills the shared configuration from
 * its reply. getWolfConfigurationFromHardware starts a listener on port 1438 and waits on one
 * latch until it is bound. It then broadcasts a one-byte probe twice from port 1437 to port 1436
 * and waits on a second latch until the listener has a reply, times out or fails. The reply is
 * split into attributes that set serial number, port, generation and second laser value on
 * NanoGUI.mWolfConfig, which is returned. On failure the last known IP is cleared.
 */
package tcp;

import gui.NanoGUI;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.WolfConfiguration;
import model.WolfGeneration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.Constants;
import utilities.UtilityMethods;

public class WolfUDPClient {

	private static final Logger log = LogManager.getLogger(WolfUDPClient.class);

	private static WolfUDPClient _instance;

	public static WolfUDPClient getInstance() {
		if (_instance == null) {
			_instance = new WolfUDPClient();
		}

		return _instance;
	}

	private WolfUDPClient() {

	}

	public WolfConfiguration getWolfConfigurationFromHardware() {
		// The receive latch releases the caller once the listener has finished by any path. The
		// send latch keeps the probe from going out before the listener is bound.
		CountDownLatch countDownLatchReceive = new CountDownLatch(1);
		CountDownLatch countDownLatchSend = new CountDownLatch(1);
		
		DatagramSocket sendSocket = null;
				
		try {
			// The system property wolf.broadcast.address points discovery elsewhere (e.g. 127.0.0.1).
			InetAddress IPAddress = InetAddress.getByName(System.getProperty("wolf.broadcast.address", "169.254.255.255"));
			
			byte[] sendData = new byte[1];
			sendData[0] = (byte)0x21;

			// If port 1437 is taken, the exception reaches the outer catch before the listener
			// starts, and the configuration is returned unchanged.
			sendSocket = new DatagramSocket(1437);
			DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, 1436);
			
			new Thread(() -> {
				DatagramSocket recSocket = null;
				
			    try {
					// If binding port 1438 fails, the catch still counts down the send latch, so
					// the caller does not wait forever at await.
					recSocket = new DatagramSocket(1438);
					byte[] receiveData = new byte[1024];

					DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

				    // With no reply within 5000 ms, receive throws SocketTimeoutException, an
				    // IOException, which clears the last known IP.
				    recSocket.setSoTimeout(5000);

				    countDownLatchSend.countDown();

	                // Only the first datagram is read; replies from other senders after it are
	                // ignored.
	                recSocket.receive(receivePacket);

	                log.info("Received Datagram from IP: " + receivePacket.getAddress().getHostAddress() + " Which we believe to be Wolf's IP.");
	                
	                NanoGUI.mWolfConfig.setLastKnownIP(receivePacket.getAddress().getHostAddress());

	                if (NanoGUI.mWolfConfig.getLastKnownIP() != null) {
	                    byte[] data = receivePacket.getData();
	                    // The whole 1024-byte buffer is decoded with the default charset. trim
	                    // removes the trailing zero bytes, since it strips characters up to
	                    // U+0020.
	                    String xml = new String(data).trim();
	                    
	                    List<String> elements = new ArrayList<String>();
	                    // Each token is a run of non-space characters not starting with a quote,
	                    // or a quoted string, and quotes are then removed. For example,
	                    // Port="5000" Flavor="Original" yields Port=5000 and Flavor=Original.
	                    Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(xml);
	                    while(m.find())
	                    {
	                        elements.add(m.group(1).replace("\"", ""));
	                    }
	                    
	                    WolfGeneration generation = WolfGeneration.Unknown;
	                    int laser2 = 0;
	                    for(String str : elements)
	                    {
	                        // Tokens are matched by substring in this else-if order, so a token
	                        // containing SerialNumber is never tested for Port. Tokens matching
	                        // none are ignored.
	                        if(str.contains("SerialNumber"))
	                        {
	                            String serialNumber = str.replace("SerialNumber=", "");
	                            NanoGUI.mWolfConfig.setSerialNumber(serialNumber);
	                            
	            			    log.info("Serial Number For WOLF Device Calculated: " + serialNumber);
	                        }
	                        else if (str.contains("Port"))
	                        {
	                            // Only digits are kept: Port=5000 gives 5000. A token with no
	                            // digits gives an empty string, and Integer.parseInt throws
	                            // NumberFormatException, which is caught below and clears the IP.
	                            String portName = str.replaceAll("\\D", "");
	                            int portNum = Integer.parseInt(portName);
	                            
	                            // The port goes both to the global constant and to the
	                            // configuration object.
	                            Constants.WOLF_PORT = portNum;
	                            NanoGUI.mWolfConfig.setWolfPort(portNum);
	                            
	            			    log.info("Port Discovery Detected: " + portNum);
	                        }
	                        else if (str.contains("Flavor"))
	                        {
	                            String flavor = str.replace("Flavor=", "");
	                            // Any flavor text containing Original means Gen1, any other Flavor
	                            // value means Gen2, and with no Flavor token it stays Unknown.
	                            if(flavor.contains("Original"))
	                            	generation = WolfGeneration.Gen1;
	                            else
	                            	generation = WolfGeneration.Gen2;
	                        }
	                        else if (str.contains("Laser2"))
	                        {
	                        	String laser = str.replace("Laser2=", "");
	                        	// Strips the closing tags when Laser2 is the last attribute, e.g.
	                        	// Laser2=100/></Weldezo> becomes 100.
	                        	laser = laser.replace("/></Weldezo>", "");
	                        	
	                        	try {
	                        		laser2 = Integer.parseInt(laser);
	                        	}catch(NumberFormatException e) {
	                        		laser2 = 0;
	                        	}
	                        }
	                    }
	                    
	                    log.debug(String.format("Setting Laser Config: Generation: %s, Laser #2 Wavelength: %s", generation, laser2));
	                    
	                    // This runs even when no Flavor or Laser2 token was seen, storing Unknown
	                    // and 0.
	                    NanoGUI.mWolfConfig.setLaserConfig(generation, laser2);
	                }
			    }catch(RuntimeException | IOException ex){
					log.info("WOLF UDP Server Not Established");
		            UtilityMethods.printStackTrace(ex);
		            
		            countDownLatchSend.countDown();
		            
		    		NanoGUI.mWolfConfig.setLastKnownIP(null);
		    	}
				finally {
				    if (recSocket != null) {
				        recSocket.close();
					}
				    
		            countDownLatchReceive.countDown();
				}
            },"Wolf Discovery Thread").start();

			countDownLatchSend.await();
			
			Thread.sleep(500);
			// sender initiates communication to obtain listener port #
            sendSocket.send(sendPacket);
            // The probe is sent twice, but the listener reads only the first reply.
            sendSocket.send(sendPacket);
            
            // There is no timeout here; the listener's 5000 ms socket timeout and its finally
            // block bound the wait.
            countDownLatchReceive.await();
		}catch(RuntimeException | InterruptedException | IOException e) {
            log.error("Failed To Find Wolfs IP Address.");		
            UtilityMethods.printStackTrace(e);
		}finally {
		    if (sendSocket != null) {
		    	sendSocket.close();
			}
		}

		// Returns the shared configuration object itself, as updated by the listener thread.
		return NanoGUI.mWolfConfig;
	}
}
