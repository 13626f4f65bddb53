/*
 * Extends the progress view callbacks with a queue of measurement lists to display, and
 * osvFailureCalibration.
 */
package gui;

import java.util.List;
import java.util.Queue;

import model.DCOffsetMeasurements;

public interface ICalculateOffsetsProgressView extends IProgressView{
	
	public void displayRawValues(Queue<List<DCOffsetMeasurements>> queue);
	
	public void osvFailureCalibration();
	
}
