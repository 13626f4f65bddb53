package data.structure;

import enums.TelteMexChannelGate;

import java.util.HashMap;
import java.util.Map;

import model.data.NanoGate;

/**
 * A data structure used to hold information about the CV Optimization
 *
 */
public class CVOptimizationSettings
{
	//Finals
	public final static int DEFAULT_MAX_AMOUNTS_EVENTS = 500;

	/**
	 * With the defaults, 21 iterations cover -20 to 20 in steps of 2: (20 - (-20)) / 2 + 1 = 21.
	 */
	public final static double DEFAULT_STEP_SIZE = 2.0;
	public final static double DEFAULT_ITERATIONS = 21.0;
	public final static double DEFAULT_STARTING_POSITION = -20.0;
	public final static double DEFAULT_ENDING_POSITION = 20.0;

	//Status /Errors
	public final static double CV_OPTIMIZATION_ABORTED = -1.0;

	//Settings
	private double mXStartingPosition = DEFAULT_STARTING_POSITION;
	private double mXEndingPosition = DEFAULT_ENDING_POSITION;
	private double mXStepSize = DEFAULT_STEP_SIZE;
	private double mXIterations = DEFAULT_ITERATIONS;
	/**
	 * Stored as a double, although DEFAULT_MAX_AMOUNTS_EVENTS is an int.
	 */
	private double mXMaxAmountEvents = DEFAULT_MAX_AMOUNTS_EVENTS;
	private boolean mIsRainbowMode;

	//Data
	private Map<TelteMexChannelGate, NanoGate> mGateMap = new HashMap<>();

	/**
	 * Sets if this will use rainbow mode. Think of rainbow mode as a preset
	 * set of settings for installations
	 * 
	 * @param IsRainbow
	 */
	public void setIsRainbowMode(boolean IsRainbow)
	{
		this.mIsRainbowMode = IsRainbow;
	}

	/**
	 * Returns if this CVOptimization settings will follow a Rainbow mode. Rainbow
	 * mode is the preset settings for our installation. 
	 * @return
	 */
	public boolean isRainbowMode()
	{
		return mIsRainbowMode;
	}

	/**
	 * Clears the current CV gates.
	 */
	public void clearGateMap()
	{
		mGateMap.clear();
	}

	/**
	 * Adds the provided CV Gate to the map
	 * 
	 * @param Gate to add
	 */
	public void addGateToMap(TelteMexChannelGate GateChannel, NanoGate Gate)
	{
		// A second gate for the same channel replaces the first.
		this.mGateMap.put(GateChannel, Gate);
	}

	/**
	 * Returns the gate at the requested location.
	 * @param GateFromPosition
	 * @return
	 */
	public NanoGate getGate(TelteMexChannelGate GateFromPosition)
	{
		// Returns null for a channel with no gate, including after clearGateMap.
		return mGateMap.get(GateFromPosition);
	}

	/**
	 * Returns the Xstarting position for CV Optimization
	 * @return
	 */
	public double getXStartingPosition()
	{
		return mXStartingPosition;
	}

	/**
	 * This sets the X(FSC) starting position for the CV Optimization.
	 * 
	 * @param mXStartingPosition
	 */
	public void setXStartingPosition(double mXStartingPosition)
	{
		this.mXStartingPosition = mXStartingPosition;
	}

	/**
	 * This returns the Maximum(Ending) position for CV Optimization
	 * @return
	 */
	public double getXEndingPosition()
	{
		return mXEndingPosition;
	}

	/**
	 * This sets the X(FSC) Max Position.
	 * 
	 * @param XEndingPosition
	 */
	public void setXEndingPosition(double XEndingPosition)
	{
		this.mXEndingPosition = XEndingPosition;
	}

	/**
	 * Returns the distance the X Position will step.
	 * @return
	 */
	public double getXStepSize()
	{
		return mXStepSize;
	}

	/**
	 * Sets the stepsize, the distance the X position moves between each step.
	 * @param mXStepSize
	 */
	public void setXStepSize(double mXStepSize)
	{
		this.mXStepSize = mXStepSize;
	}

	/**
	 * Returns the number of iterations CV Optimization will go through.
	 * @return
	 */
	public double getXIterations()
	{
		return mXIterations;
	}

	/**
	 * Sets the number of iterationsCVOptimization will perform
	 * @param mXIterations
	 */
	public void setXIterations(double mXIterations)
	{
		// Iterations are stored apart from start, end and step size and are not recomputed from
		// them; the caller keeps them consistent.
		this.mXIterations = mXIterations;
	}

	public double getXMaxAmountEvents()
	{
		return mXMaxAmountEvents;
	}

	public void setXMaxAmountEvents(double mXMaxAmountEvents)
	{
		this.mXMaxAmountEvents = mXMaxAmountEvents;
	}
}
