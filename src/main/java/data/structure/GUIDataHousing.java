package data.structure;

import gui.NanoGUI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.ErrorMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tcp.CameraSettings;

/**
 * Houses data in threaded fashion to feed back to GUI.
 */
public class GUIDataHousing
{
	/**
	 * All state is static. Mutations and observer notifications run as tasks on one single-thread
	 * executor, so they happen in submission order on the thread named GUIDataHousing.
	 */
	private final static Logger log = LogManager.getLogger(GUIDataHousing.class);
	
	/** private constructor to avoid instance creation. */
	private GUIDataHousing(){
		// Only fires with assertions enabled; the private constructor already blocks outside
		// instantiation.
		assert false;
	}
	
	/**
	 * Removes all errors
	 */
	public static void clearErrors()
	{
		// The clear runs asynchronously, so getErrors called right after this may still show the
		// old entries.
		mExecutor.submit(() -> {
			synchronized(mObserver)
			{
				synchronized(mErrorLog)
				{
					mErrorLog.clear();
				}
			}
		});
		
		// Reset the count.
		ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
		syncExecutor.submit(new Thread(() -> 
		{
			// The hardware sync runs on its own new executor, separate from the queue. Its order
			// relative to the error clear is not fixed.
			try {
				NanoGUI.returnGUI().getHardwareConnectionController().getDataQuerier().syncStatusStream();
				NanoGUI.returnGUI().resetHardwareCounts();
			} catch (InterruptedException e) {
				log.error("Data querier sync status stream thread interrupted", e);
			}
			catch (IOException e) {
				log.error("Get Data Querier failed", e);
			}
		}));
		syncExecutor.shutdown();
	}
	
	/**
	 * Sets the camera settings.
	 * 
	 * @param camSetting new camera settings.
	 */
	public static void setCameraSetting(CameraSettings camSetting) {
		mCameraSettings = camSetting;
	}
	
	public static CameraSettings getCameraSettings() {
		return mCameraSettings;
	}

	/**
	 * Adds error to error list.
	 * 
	 * @param errModel new error message.
	 */
	public static void addErrors(ErrorMessage errModel)
	{
		mExecutor.submit(() -> {
			// Precondition: changeObserver must have been called first. A null mObserver makes the
			// task fail inside the executor rather than in the caller.
			synchronized(mObserver)
			{
				synchronized(mErrorLog)
				{
					mErrorLog.add(errModel);
				}
				mObserver.update(errModel, errModel); // notify screen of change
			}
		});
	}
	
	/**
	 * Returns list of errors, unmodifiable list.
	 * 
	 * @return list of error messages
	 */
	public static List<ErrorMessage> getErrors()
	{
		// This is a read-only copy of the list taken at the time of the call, so it does not
		// reflect later additions and clears.
		synchronized(mErrorLog)
		{
			return Collections.unmodifiableList(new ArrayList<ErrorMessage>(mErrorLog));
		}
	}
	
	/**
	 * Adds the readings of the given measurements to the housed measurements. Note: Does not
	 * automatically notify.
	 * 
	 * @param measurements
	 *            measurements to add.
	 */
	public static void addToMeasurements(MeasurementDataHousing measurements)
	{
		// Runs directly on the caller's thread. Observers learn of the data only when
		// flushMeasurements runs.
		PacketCounter.addToPeakPacketCount(measurements.getNumberOfReadings());
		
		synchronized(mMeasurements)
		{
			mMeasurements.addAll(measurements.toIntArray());
		}
	}
	
	/**
	 * Adds details of VersionHousing to Observer
	 * @param version
	 */
	public static void addVersion(VersionHousing version){
		mExecutor.submit(() -> {
			mObserver.update(version, version);
		});
	}
	
	/**
	 * Sets data of runData to observer. 
	 * @param runData
	 */
	public static void setRunData(RunDataHousing runData){
		mExecutor.submit(() -> {
			synchronized(mObserver){
				mRunData = runData;
				// The observer receives the new run data as both the observable and the argument.
				mObserver.update(runData, mRunData); // notify observer of change
			}
		});
	}
	
	/**
	 * Sends out housed measurements and clears them.
	 */
	@SuppressWarnings("unchecked")
	public static void flushMeasurements()
	{
		mExecutor.submit(() -> {
			synchronized(mObserver)
			{
				// A snapshot is taken before clearing, so the observer keeps its list while
				// new readings accumulate. An empty buffer sends no notification.
				ArrayList<int[]> measurements;
				synchronized(mMeasurements)
				{
					measurements = (ArrayList<int[]>) mMeasurements.clone();
					mMeasurements.clear();
				}
				if(!measurements.isEmpty()) {
					mObserver.update(new MeasurementDataHousing(), measurements); // notify screen of change
				}
			}
		});
	}
	
	/**
	 * Sets actual observer, this will replace the priorily held observer.
	 * 
	 * @param obs new observer to use.
	 */
	public static void changeObserver(Observer obs)
	{
		// Replaces any previous observer; null is rejected immediately.
		mObserver = Objects.requireNonNull(obs);
	}
	
	// local variables for hosing objects
	/** Measurements to be housed. */
	private static final ArrayList<int[]> mMeasurements = new ArrayList<int[]>();
	/** Errors and warnings to be housed. */
	private static final ArrayList<ErrorMessage> mErrorLog = new ArrayList<ErrorMessage>();
	/** RunDataHousing to be housed. */
	private static RunDataHousing mRunData = new RunDataHousing();
	/** CameraSettings to be housed */
	private static CameraSettings mCameraSettings = new CameraSettings(-1.0);
	
	
	/** Observer for GUI to update when data is stored. */
	private static Observer mObserver;
	
	/** Allows for threaded tasks to execute individually */
	private static ExecutorService mExecutor =
			Executors.newSingleThreadExecutor(r -> new Thread(r, "GUIDataHousing"));
}
