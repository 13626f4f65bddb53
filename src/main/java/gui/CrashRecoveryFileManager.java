/*
 * Reads a serialized CrashRecoverySettingsData from a fixed relative path when the single instance
 * is first created. It hands that object to callers and writes it back with Java serialization
 * when saveFile is called. useRecoveryData is an in-memory flag that starts false and is not
 * written to the file.
 */
package gui;

import data.structure.CrashRecoverySettingsData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton that manages all data saved to disk for crash recovery
 *
 */
public class CrashRecoveryFileManager {
	private static final Logger log = LogManager.getLogger(CrashRecoveryFileManager.class);


	/**
	 * Resolved against the working directory. FileOutputStream does not create the "Recovery
	 * Files" folder, so a missing folder makes saveFile log an IOException.
	 */
	private final static String FILE_NAME = "Recovery Files/CrashRecoveryCartridgeInfo";
	private static CrashRecoveryFileManager INSTANCE;
	private CrashRecoverySettingsData settingsData;
	private boolean useRecoveryData = false;
	
	/**
	 * Returns the singleton, creating it and reading the recovery file on first use.
	 */
	public static CrashRecoveryFileManager getInstance(){
		if (INSTANCE == null){
			synchronized (CrashRecoveryFileManager.class){
				if (INSTANCE == null)
					INSTANCE = new CrashRecoveryFileManager();
			}
		}
		return INSTANCE;
	}
	
	
	private CrashRecoveryFileManager(){
		//singleton
		this.readFile();

	}
	
	
	/**
	 * Overwrites the file with the current object. Nothing is written while no settings object
	 * exists.
	 */
	public void saveFile() {
		//nothing to save out
		if(settingsData == null) {
			return;
		}
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(FILE_NAME);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
			objectOutputStream.writeObject(settingsData);
			objectOutputStream.flush();
			objectOutputStream.close();
		} catch (IOException e) {
			log.error("Error saving data file " + FILE_NAME, e);
			e.printStackTrace();
		}
	}

	/**
	 * A missing, unreadable or incompatible file leaves settingsData null, so the manager starts
	 * without recovery data.
	 */
	private void readFile() {
		//try to read
		try (FileInputStream fileInputStream = new FileInputStream(FILE_NAME);
				ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
			settingsData = (CrashRecoverySettingsData) objectInputStream.readObject();
			objectInputStream.close();
		} catch (ClassNotFoundException | IOException e) {
			// no readable recovery file, start without recovery data
		}
	}

	public static String getFileName() {
		return FILE_NAME;
	}
	public boolean useRecoveryData() {
		return useRecoveryData;
	}
	public void setUseRecoveryData(boolean useRecoveryData) {
		this.useRecoveryData = useRecoveryData;
	}

	/**
	 * Creates an empty settings object on demand, so callers never get null. Once created, a later
	 * saveFile writes it out.
	 */
	public CrashRecoverySettingsData getCrashRecoverySettingsData() {
		if(this.settingsData == null) {
			settingsData = new CrashRecoverySettingsData();
		}
		return settingsData;
	}
	
	/**
	 * Passing null here makes the next saveFile skip writing.
	 */
	public void setCrashRecoverySettingsData(CrashRecoverySettingsData settingsData) {
		this.settingsData = settingsData;
	}

}
