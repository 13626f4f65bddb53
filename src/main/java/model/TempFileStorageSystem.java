package model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.UtilityMethods;

/**
 * 
 * This model is used to save and load information from a temporary file.
 * 
 */
public class TempFileStorageSystem {
	/**
	 * All three methods use the relative path "files/temp.nano", which resolves against the
	 * working directory. The file is one line: "aDelay, cDelay, o0, o1, ...". For example, "7, 9,
	 * 0.5, -0.25, 0.0, 1.0, 2.0".
	 */
	private static final Logger log = LogManager.getLogger(TempFileStorageSystem.class);
	
	/**
	 * Writes the sort delays followed by the baseline restore offsets to the
	 * temporary file, as a single comma separated line.
	 */
	public static void saveTempInfo(int bestADelay, int bestCDelay, float[] offsets) {
		File tempFile = new File("files/temp.nano");
		// overwrite any existing file
		try (final OutputStreamWriter tempStream = new OutputStreamWriter(new FileOutputStream(tempFile, false), StandardCharsets.UTF_8)) {
			tempStream.write(bestADelay + ", " + bestCDelay);
			 for(int i=0; i<offsets.length; ++i){
				tempStream.write(", " + offsets[i]);	 
			 }
			tempStream.close();
		}
		catch(IOException e) {
			// Write failures are only reported. The previous contents may already have been
			// truncated.
			UtilityMethods.printStackTrace( e );
		}
	}
	
	/**
	 * Retrieves the "sort A delay" and "sort C delay" values from the temporary file.
	 * 
	 * @return an array where the 0 index is the "sort A delay" and the 1 index is the 
	 * "sort C delay".
	 */
	public static int[] getSortDelays(){
		final File tempFile = new File("files/temp.nano");
		final int[] delays = new int[2];
		if (tempFile.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(tempFile))) {
				String line;
				// Each line overwrites the array, so the last line of the file wins.
				while ((line = br.readLine()) != null){
					final String delayList[] = line.split(", ");	
					delays[0] = Integer.parseInt(delayList[0]);
					delays[1] = Integer.parseInt(delayList[1]);
				}
			}
			catch(NumberFormatException  | IOException e){
				// On a parse error the slots not yet parsed stay at 0, not at the default of 5.
				log.error( "Error reading sort delays from file: files/temp.nano", e );
			}		 
		}
		// the file doesn't exist so return default delay
		else{
			// The defaults apply only when the file is missing. An existing file that cannot be
			// parsed yields zeros instead.
			delays[0] = 5;
			delays[1] = 5;
		}		
		return delays;
	}
	
	/**
	 * Retrieves that "prior baseline restore offset" values from the temporary file.
	 * 
	 * @return an array of the five offsets stored after the sort delays.
	 */
	public static float[] getPriorBaselineRestoreOffsets(){
		final File tempFile = new File("files/temp.nano");
		final float[] offsets = new float[5];
		if (tempFile.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(tempFile))) {
				String line;
				while ((line = br.readLine()) != null){
					final String[] fileElements= line.split(", ");	
					offsets[0] = Float.parseFloat(fileElements[2]);
					offsets[1] = Float.parseFloat(fileElements[3]);
					offsets[2] = Float.parseFloat(fileElements[4]);
					offsets[3] = Float.parseFloat(fileElements[5]);
					// Float.toString output such as "1.0E-5" parses back here unchanged.
					offsets[4] = Float.parseFloat(fileElements[6]);
				}
			}
			catch(NumberFormatException  | IOException e){
				log.error( "Error reading prior baseline restore offsets from file: files/temp.nano", e );
			}		 
		}
		// the file doesn't exist so return default restore offsets
		else{
			offsets[0] = 0.0f;
			offsets[1] = 0.0f;
			offsets[2] = 0.0f;
			offsets[3] = 0.0f;
			offsets[4] = 0.0f;
		}
		return offsets;
	}
}
