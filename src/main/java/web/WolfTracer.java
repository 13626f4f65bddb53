/*
 * A singleton background worker that buffers JSON log records and writes them to numbered offline
 * files until the server can be reached. putData stamps each record and queues it. dumpJsonData
 * drains the queue into the current file while holding a one-permit semaphore. The worker thread
 * waits with back-off, flushing the queue and probing connectivity on each pass. Once a probe
 * succeeds, it launches the bulk upload and stops. On exit it clears the singleton.
 */
package web;

import data.structure.NanoGUIModel;

import gui.NanoGUI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

import utilities.UtilityMethods;

public class WolfTracer extends Thread  {

	private static final Logger log = LogManager.getLogger(WolfTracer.class);
	
	/**
	 * Shared index of the offline file to write. It is recomputed from the file counts on every
	 * dump.
	 */
	public static int fileCounter = 1;
	protected static final int MAX_WAIT_INTERVAL = 10 * 1000; // 10  seconds
    // the maximum number of retries.
    protected static final int MAX_RETRIES = 5;

	EnvConfig envConfig = EnvConfig.getConfig();
		
	/**
	 * Volatile so that a stop request from another thread is seen by the loop in run.
	 */
	private volatile boolean stoppingFlag = false;

	public static String jsonFileName;

	public static boolean connectivityFlag = false;

	// singleton
	private static volatile WolfTracer instance;
	public boolean connection_status = false;
	private String threadName;
	private Thread wolfTracerThread;

	/**
	 * One permit, so only one dump writes the offline file at a time.
	 */
	public static Semaphore wolfTracer_mutex = new Semaphore(1);
	/**
	 * Static, so it keeps its value after deleteInstance and the bulk upload is not relaunched by
	 * a later instance.
	 */
	public static boolean bulkUploadLaunched = false;

	JSONObject offlineFLJsonObj;
	
	/**
	 * A thread-safe queue, so producers can keep adding records while a dump drains it.
	 */
	Queue<String> fileLoggerQueue = new LinkedBlockingQueue<String>();

	private WolfTracer(String name) {
		connection_status = false;
		this.threadName = name;
	}

	/**
	 * Double-checked locking on the volatile field, so concurrent callers get a single instance.
	 */
	public static WolfTracer getInstance() {
		if (instance == null) {
			synchronized (WolfTracer.class) {
				if (instance == null)
					instance = new WolfTracer("WolfTracer");
			}
		}
		return instance;
	}

	public void jsonFileDumper() throws IOException {
		File dir = new File(WebInterfaceConstants.JSON_PATH_NAME);
		if (!dir.exists()) {
			log.info("File doesn't exist");
			boolean result = dir.mkdir();
			if (result) { // if the directory creation succeeds
				log.info("Directory is created -> pathname = " + WebInterfaceConstants.JSON_PATH_NAME);
			} else {
				log.info("Failed to create directory -> pathname = " + WebInterfaceConstants.JSON_PATH_NAME);
			}
		}
		// Check if the archive exists
		if (new File(WebInterfaceConstants.JSON_ARCHIVE_NAME).exists()) {
			// Counts files in both folders and takes the larger, so numbering continues after
			// files move to the archive.
			fileCounter = Math.max(WebInterface.getTotalNumFiles(WebInterfaceConstants.JSON_ARCHIVE_NAME),
					WebInterface.getTotalNumFiles(WebInterfaceConstants.JSON_PATH_NAME));
		} else {
			fileCounter = WebInterface.getTotalNumFiles(WebInterfaceConstants.JSON_PATH_NAME);
		}
		if (fileCounter == 0) {
			fileCounter = 1;
		}
		jsonFileName = String.format(WebInterfaceConstants.JSON_FILE_NAME, fileCounter);
		File offlineFile = new File(jsonFileName);
		// If file is 6 mb or larger, create a new one
		if (offlineFile.exists() && 6 <= offlineFile.length() / (1024 * 1024)) {
			// Integer division by MiB, so a file of 6,291,456 bytes gives 6 and rolls over to the
			// next number, while 6,291,455 bytes gives 5 and is appended to.
			fileCounter += 1;
			jsonFileName = String.format(WebInterfaceConstants.JSON_FILE_NAME, fileCounter);
		}// else add to the old one specified in the path
		
		// If empty queue then just get out	
		if (fileLoggerQueue.isEmpty())
			return;	
		
		// Opens in append mode and writes one record per line. Closing in the finally block
		// releases the file even if a write fails.
		OutputStreamWriter fileWriter = new OutputStreamWriter(
				new FileOutputStream(jsonFileName, true), StandardCharsets.UTF_8);
		try {
			while (!fileLoggerQueue.isEmpty()) {
				String outputString = fileLoggerQueue.remove();
				fileWriter.write(outputString);
				fileWriter.write('\n');	
			}
		} finally {
			fileWriter.close();
		}
	}

	/**
	 * Adds or overwrites the "timestamp" key in the caller's map, then queues the map as a single
	 * JSON string.
	 */
	public void putData(HashMap<String, String> offlineFileLogger) {
		// adding Time stamp
		String timeStamp = WebInterface.getTimeStampForServer();
		offlineFileLogger.put("timestamp",timeStamp);
		offlineFLJsonObj = new JSONObject(offlineFileLogger);
		fileLoggerQueue.add(offlineFLJsonObj.toString());
	}
	
	public void jsonFileUploader() throws RuntimeException {
		WebRequestPushBulkFile webRequestPushOfflineData = new WebRequestPushBulkFile();
		webRequestPushOfflineData.execute();
		stoppingFlag = true;
	}
	
	// calculates Fibonacci-based back-off delays
	public static List<Integer> getFibonacciBackOffTimeDelays() {
		List<Integer> fiboValuesList = new ArrayList<Integer>();
		int previous = 1;
		int current = 1;
		int i = 0; // counter
		int count = 200000;
		while (i < count) {
			// The sum is done in long and capped at Integer.MAX_VALUE, so later entries stay at
			// that cap instead of wrapping. The first values added are 2, 3, 5 and 8.
			int next = (int) Math.min((long) previous + current, Integer.MAX_VALUE);
			previous = current;
			current = next;
			fiboValuesList.add(next);
			i++;
		}
		return fiboValuesList;
	}

	public void dumpJsonData() {
		try {
			wolfTracer_mutex.acquire();
			try {
				jsonFileDumper();
			} finally {
				wolfTracer_mutex.release();
			}
		} catch ( IOException | InterruptedException ioe) {
			UtilityMethods.printStackTrace(ioe);
		}
	}

	/**
	 * Each pass sleeps, flushes the queue and probes the server. An interrupt ends the wait and
	 * leaves connection_status at its last probed value.
	 */
	public void checkConnectionAndWait() {

		try {
			boolean retry = false;
			InternetConnectivity internetConnectivity = new InternetConnectivity(
					NanoGUI.mWolfConfig.getSerialNumber(),
					NanoGUI.getWolfVersionNumber());
			int retries = 0;
			do {
				long waitTime = envConfig.getWaitTime(retries);
				Thread.sleep(waitTime);
				// write the queued data to the offline file
				dumpJsonData();

				// ask the server if we are connected
				internetConnectivity.isConnectionUp();

				// we update the internal connection status
				connection_status = internetConnectivity.accessible;
				// The retries counter is incremented after the comparison, so the loop also ends
				// after roughly 200000 failed probes.
				retry = !connection_status;
			} while (retry && (retries++ < 200000));
		} catch (InterruptedException ex) {
			log.info("Sleep thread interrupted during check connection and wait ",ex);
		}
	}

	@Override
	public void run() {
		try {
			// If debug mode, they are not sent
			if (NanoGUIModel.isDebug())
				return;

			// Main loop
			while (true) {
				// Set by stopThread or by the upload launch. After the upload, continue returns
				// here and exits the loop.
				if (stoppingFlag)
					break;

				// waiting to get connected
				if (!connection_status) {
					checkConnectionAndWait();
				} else {
					// first bulk upload transaction launched
					if (!bulkUploadLaunched) {
						bulkUploadLaunched = true;
						jsonFileUploader();
					}
					continue; // re-iterate the loop
				}
			} // end main loop

		} catch (RuntimeException e) {
			UtilityMethods.printStackTrace(e);
		} finally {
			// Also runs on the debug-mode return, so the next getInstance call builds a new
			// worker.
			deleteInstance();
		}
	}

	/**
	 * Wraps this object in a separate named thread, created only once per instance.
	 */
	public void start() {
		if (wolfTracerThread == null) {
			wolfTracerThread = new Thread(this, threadName);
			log.debug("New thread wolfTracer");
			wolfTracerThread.start();
		}
	}

	public void stopThread() {
		stoppingFlag = true;
	}

	public static long getWaitTimeExp(int retryCount) {
		// Doubles from 100 ms and caps at 200000. For example, retry 3 gives 800, while retry 11
		// gives 204800, which is capped to 200000.
		long waitTime = ((long) Math.pow(2, retryCount) * 100L);
		log.debug("wait Time Exp :: " + waitTime);
		waitTime = Math.min(waitTime, 200000L);
		return waitTime;
	}

	public static long getWaitTimeFib(int retryCount) {
		List<Integer> fiboValues = getFibonacciBackOffTimeDelays();
		// Rebuilds the whole list on every call. Index 0 gives 2, and an index of 200000 or more
		// throws.
		return fiboValues.get(retryCount );
	}

	public static void deleteInstance() {
		if (instance != null)
			instance = null;
	}
	
}
