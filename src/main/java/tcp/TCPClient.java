/*
 * Holds the single TCP connection to the Wolf: a lazily created singleton keeps the endpoint, the
 * factory-built IWolf link, the send and receive threads and a FirmwareDataQuerier built on each
 * successful connect. Every connect, disconnect and reconnect must present the current connection
 * UUID, which is replaced on each successful connect and at the start of reconnect, so a caller
 * holding an older UUID is turned away with a warning. The factory, status indicator, thread
 * helper, IP and port must be set before connect. Sends are dropped while not connected.
 */
package tcp;

import data.structure.GUIDataHousing;
import data.structure.VersionHousing;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import model.N1CurrentPosition;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rfid.UdiLabel;

import system.ThreadHelperMethods;

import tcp.socket.IWolf;
import tcp.socket.WolfFactory;

import utilities.UtilityMethods;

public class TCPClient {
	private static final Logger log = LogManager.getLogger(TCPClient.class);

	public enum Status {
		DISCONNECTED, CONNECTED, RECONNECTING, SENDING, RECIEVING
	}

	private Status status = Status.DISCONNECTED;

	private TCPReceive tcpReceive;

	private TCPSend tcpSend;

	private String ip;

	private int port;

	private IConnectionStatus statusIndicator;

	private IDataQuerier dataQuerier;

	public IDataQuerier getQuerier() {
		return dataQuerier;
	}

	private WolfFactory wolfFactory;

	private IWolf wolf;

	/**
	 * Volatile so unsynchronized reads in matchesConnectionUID and getConnectionUID see the latest
	 * value.
	 */
	private volatile UUID connectionUID;
	
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built client; the
	 * local copy avoids a second volatile read on the fast path.
	 */
	private static volatile TCPClient instance;
	
	public static TCPClient getInstance() {
		TCPClient localClient = instance;
	    if (localClient == null) {
	      synchronized (TCPClient.class) {
	    	localClient = instance;
	        if (localClient == null) {
	          instance = localClient = new TCPClient();
	        }
	      }
	    }
	    return localClient;
	}
	
	private TCPClient() {
		setNewConnectionUID();
	}
	
	/**
	 * The next getInstance builds a fresh client with a new UID; the old instance's threads and
	 * link are left untouched.
	 */
	public static void reset() {
		instance = null;
	}
	
	private UUID setNewConnectionUID() {
		connectionUID = UUID.randomUUID();
		return connectionUID;
	}
	
	public UUID getConnectionUID() {
		return connectionUID;
	}

	private ThreadHelperMethods threadHelper;

	public void setThreadHelper(ThreadHelperMethods threadHelper) {
		this.threadHelper = threadHelper;
	}

	public ThreadHelperMethods getThreadHelper() {
		return this.threadHelper;
	}

	public String getWolfIP() {
		return ip;
	}

	public void setWolfIP(String wolfIP) {
		this.ip = wolfIP;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setWolfFactory(WolfFactory wolfFactory) {
		this.wolfFactory = wolfFactory;
	}

	public WolfFactory getWolfFactory() {
		return wolfFactory;
	}

	public void setStatusIndicator(IConnectionStatus statusIndicator) {
		this.statusIndicator = statusIndicator;
	}

	public IConnectionStatus getStatusIndicator() {
		return statusIndicator;
	}

	public Status getStatus() {
		return status;
	}

	private void setStatus(Status status) {
		this.status = status;
		// The indicator only ever sees CONNECTED or DISCONNECTED; any other status is reported as
		// DISCONNECTED.
		this.statusIndicator.setSorterConnectionStatus(isConnected() ? Status.CONNECTED : Status.DISCONNECTED);
	}

	public UdiLabel getRFIdCartridgeInfo() {
		if (this.getQuerier() != null) {
			return this.getQuerier().getRFIdCartridgeInfo();
		}
		return null;
	}

	public N1CurrentPosition getN1CurrentPosition() {
		if (this.getQuerier() != null) {
			return this.getQuerier().getN1CurrentPosition();
		}
		return null;
	}

	public boolean isConnected() {
		return status == Status.CONNECTED;
	}


	/**
	 * Holds the monitor for the whole retry loop, so disconnect and reconnect on other threads
	 * wait until a connection succeeds.
	 */
	public synchronized void connect(UUID uid) {
		if (!matchesConnectionUID(uid)) {
			return;
		}
		
		// make sure the status is currently disconnected
		if (!this.isConnected()) {

			wolf = wolfFactory.build();
			int returnCodeFromConnect = -1;

			// Retries every 5 seconds until connect returns 0, setting DISCONNECTED after each
			// failed attempt.
			do {
				returnCodeFromConnect = wolf.connect(ip, port);

				if (returnCodeFromConnect == 0) {

					// Renewing the UID here invalidates the one the caller passed, so a repeated
					// connect or a stale disconnect with it is rejected.
					setNewConnectionUID();
					
					// Send + Receive threads and the firmware data querier
					tcpSend = new TCPSend(wolf, this);
					tcpSend.setName("TCP Send Thread");
					
					tcpReceive = new TCPReceive(wolf, this);
					tcpReceive.setName("TCP Receive Thread");
					
					dataQuerier = new FirmwareDataQuerier(this);

					tcpReceive.start();
					tcpSend.start();
					
					// Status turns CONNECTED only after both threads are started, so
					// addToSendQueue stays a no-op until then.
					this.setStatus(Status.CONNECTED);
					log.info("TCP Connection Established");

					GUIDataHousing.clearErrors();
					statusIndicator.clearErrors();

				} else {
					this.setStatus(Status.DISCONNECTED);
					String messageToLog = "Failed to connect to Wolf. ErrorCode: " + returnCodeFromConnect;

					log.error(messageToLog);

					try {
						// wait before the next connection attempt
						this.threadHelper.sleep(5000);

					} catch (InterruptedException e) {

						log.info("Sleep between connection attempts interrupted. Trying to connect to Wolf again.");
					}
				}
			} while (returnCodeFromConnect != 0);
		}
	}

	public synchronized void disconnect(UUID uid) {
		if (!matchesConnectionUID(uid)) {
			return;
		}
		if (this.isConnected()) {
			// Marking DISCONNECTED first makes addToSendQueue stop feeding the send thread before
			// it is interrupted; the querier is left in place.
			this.setStatus(Status.DISCONNECTED);
			log.info("tcpSend interrupting thread.");
			tcpSend.interrupt();
			log.info("tcpReceive interrupting thread.");
			tcpReceive.interrupt();
			wolf.disconnect();
			log.info("TCP Connection Closed");
		}
	}

	public synchronized void reconnect(UUID uid) {
		if (!matchesConnectionUID(uid)) {
			return;
		}
		// A fresh UID passed to both calls lets them pass the UID check; connect then replaces it
		// again on success.
		UUID reconnectUID = setNewConnectionUID();
		disconnect(reconnectUID);
		connect(reconnectUID);
	}

  public void addToSendQueue(Object obj) {
    if (tcpSend != null && isConnected()) {
      tcpSend.addToSendQueue(obj);
    }
  }

	public VersionHousing getVersionBlocking() {		    
	    ExecutorService executor = Executors.newSingleThreadExecutor();
	            
	    // Runs the querier lookup on a one-shot executor and waits without a timeout; a null
	    // querier yields null.
	    Callable<VersionHousing> task = () -> {
	    	if (getQuerier() != null) {
				return getQuerier().getVersion();
			}
	    	return null;
	    };
	        
	    Future<VersionHousing> future = executor.submit(task);
	    
	    VersionHousing version = null;

	    try {
			version = future.get();
			
			if (version != null) {
				log.info("Firmware Version-Major: " + version.getMajorVersion() + "  Minor: " + version.getMinorVersion());
				return version;
			}
			
			log.info("Firmware Version-Major: N/A  Minor: N/A");
			
			return null;
		} catch (InterruptedException | ExecutionException e) {
			
			UtilityMethods.printStackTrace(e);
			log.info("Firmware Version-Major: N/A  Minor: N/A");
			return version;
		} finally {
			// Cancelling and shutting down in finally releases the worker thread on every path.
			future.cancel(true);
			executor.shutdown();
		}
	}
	
    public boolean matchesConnectionUID(UUID uid) {
      // A null uid never matches, since equals on the stored UUID returns false for null.
      if(!connectionUID.equals(uid)) {
        log.warn("Connection operation attempted with mismatching UID");
        return false;
      }
      return true;
    }
}
