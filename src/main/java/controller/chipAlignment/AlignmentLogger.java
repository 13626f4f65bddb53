package controller.chipAlignment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

/**
 * used to print out time taken for each step in the alignment process,
 * and whether any error message is produced
 */
public class AlignmentLogger {
	
	
	/**
	 * Tab-separated step durations in milliseconds, plus any failure text and notes, for the run
	 * in progress.
	 */
	private String currentRun;
	
	private List<String> stringList;
	private long prevTime;
	private static final String FILEPATH = "./files/timingData.txt";
	
	public AlignmentLogger() {
		stringList = new LinkedList<String>();
	}
	
	/**
	 * Loads the existing file's lines so that saveDataFile writes them back ahead of the new run;
	 * a missing file just leaves the list empty. This also restarts the step timer.
	 */
	public void readDataFile() {
		stringList.clear();
		startRun();
		Scanner sc;
		try {
			sc = new Scanner(new File(FILEPATH));
			while(sc.hasNextLine()) {
				stringList.add(sc.nextLine());
			}
			sc.close();
		} catch (FileNotFoundException e) {}
	}
	
	private void startRun() {
		currentRun = "";
		prevTime = System.currentTimeMillis();
	}
	
	/**
	 * called when a step completes correctly
	 */
	public void takeTiming() {
		// Time since the previous successful step, or since readDataFile.
		currentRun += (System.currentTimeMillis() - prevTime) + "\t";
		prevTime = System.currentTimeMillis();
	}
	
	/**
	 * called when a step fails
	 * 
	 * @param location - a string describing where in the process the failure occurred
	 */
	public void alignmentFailed(String location) {
		// prevTime is not reset here, so a following takeTiming measures from the last successful
		// step.
		currentRun += (System.currentTimeMillis() - prevTime) + "\t";
		currentRun += "FAILURE at " + location + "\t";
	}
	
	public void alignmentNote(String note) {
		currentRun += note + "\t";
	}
	
	private void finishRun() {
		stringList.add(currentRun);
		currentRun = "";
	}

	/**
	 * Overwrites the file with every line read by readDataFile plus the current run, so
	 * readDataFile must come first or earlier runs are dropped.
	 */
	public void saveDataFile() throws IOException {
		finishRun();
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(FILEPATH), StandardCharsets.UTF_8));
		for (String s : stringList) {
			out.write(s);
			out.newLine();
		}		
		out.close();
	}
}
