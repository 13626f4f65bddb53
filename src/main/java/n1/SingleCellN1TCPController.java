/*
 * Turns millimetre moves for the N1's X, Y and Z servos into step-count packets and feeds them
 * through one daemon queue thread. That thread sends each packet over the hardware connection and
 * waits for the device to report the move before taking the next. Moves are queued either as ready
 * N1TimingPair objects or as Callables evaluated when dequeued, so the tracked relative Z position
 * and the servo's reported position are read at send time. Well loops and test routines run on
 * other threads and only enqueue work. A failure in the queue thread empties the queue, resets the
 * GUI workflow and shows a disconnect dialog once until homeSystem rearms it.
 */
package n1;

import com.weldezo.wolfi.singlecell.singlecell.wolf.WolfN1TCPController;
import com.sun.javafx.application.PlatformImpl;

import controller.wolf.ISingleCellN1Controller;

import data.structure.SingleCellSettings;

import gui.HardwareConnectionController;
import gui.HelperMethods;
import gui.NanoGUI;

import gui_controller.N1UnitTestViewFX;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;

import model.N1CurrentPosition;
import model.N1MotorSettingsStorageFX;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tcp.N1ConnectionFailure;
import tcp.packets.IN1BodyPacket;
import tcp.packets.N1HomePacket;
import tcp.packets.N1MoveAbsolute;
import tcp.packets.N1MoveRelative;
import tcp.packets.N1SettingsPacket;
import tcp.packets.SendN1Command.N1Servo;

import utilities.UtilityMethods;

import view.ISingleCellView;

public class SingleCellN1TCPController implements ISingleCellN1Controller, WolfN1TCPController {

	private static final Logger log = LogManager.getLogger(SingleCellN1TCPController.class);

	
	private boolean isTestMode = false;
	// ================================================================================
	private SingleCellSettings mSingleCellSettings;
	private HardwareConnectionController mHCC;

	private N1BlockingQueueManager mCommandQueue;

	private IRunWellLoop mRunLoop;

	/**
	 * Steps per revolution used by getStepsToMove: steps = 200 * mm / lead screw length, so with a
	 * lead screw length of 8, 4 mm gives 100 steps.
	 */
	private static final int uStepsPerRevolution = 200;

	/**
	 * Keeps the disconnect dialog to one showing; only homeSystem sets it back to false.
	 */
	private volatile boolean mErrorMessageDisplayed;

	/**
	 * Read by the queue thread right after each take, so while it is true every dequeued command
	 * is discarded rather than held.
	 */
	private volatile boolean mCartridgeOut;

	/**
	 * Z target in mm from the zero (top) position that the last evaluated Z move aimed for;
	 * moveRelativeFactory turns each new Z target into a delta from it.
	 */
	private volatile double mRelativeZPosition;
	
	private double mLeadScrewLengthX;
	private double mLeadScrewLengthY;
	private double mLeadScrewLengthZ;

	/**
	 * Filled by createMatrices as [row][column]; these and the 96 arrays stay null until it runs.
	 */
	private double[][] m384xPosition;
	private double[][] m384yPosition;

	private double[][] m96xPosition;
	private double[][] m96yPosition;

	// ================================================================================

	public SingleCellN1TCPController(SingleCellSettings singleCellSettings, HardwareConnectionController hcc) {
		// Null settings or connection fail here with NullPointerException, before the queue thread
		// exists.
		this.mSingleCellSettings = Objects.requireNonNull(singleCellSettings);
		this.mHCC = Objects.requireNonNull(hcc);
		mLeadScrewLengthX = mSingleCellSettings.getN1HardwareSpec().getXLeadScrewLength();
		mLeadScrewLengthY = mSingleCellSettings.getN1HardwareSpec().getYLeadScrewLength();
		mLeadScrewLengthZ = mSingleCellSettings.getN1HardwareSpec().getZLeadScrewLength();
		// The queue thread starts here and is a daemon, so it does not keep the JVM alive; close
		// stops it.
		this.mCommandQueue = new N1BlockingQueueManager();
		mCommandQueue.start();
	}

	public void moveToPositionXYZ(Optional<Double> x, Optional<Double> y, Optional<Double> z) {
		// Set only when X and Y exactly equal the plate's first-well position, or both are 0 on a
		// 96 plate. The X move carries it, and after sending, the queue thread advances the test
		// dialog's cycle count.
		boolean updateFlag = false;
		log.info("Moving to X: " + x + " Y: " + y + " Z: " + z);
		if (x.isPresent() && y.isPresent()) {
			if (mSingleCellSettings.getSizeOfPlate() == 96) {
				if (x.get() == mSingleCellSettings.getN1HardwareSpec().getp96WellPlateXInitPosition()) {
					if (y.get() == mSingleCellSettings.getN1HardwareSpec().getp96WellPlateYInitPosition()) {
						updateFlag = true;
					}
				} else if (x.get() == 0 && y.get() == 0) { 		 // This is the 96 Well plate calibration waste position.
					updateFlag = true;
				}
			} else if (mSingleCellSettings.getSizeOfPlate() == 384) {
				if (x.get() == mSingleCellSettings.getN1HardwareSpec().getp384WellPlateXInitPosition() &&
						y.get() == mSingleCellSettings.getN1HardwareSpec().getp384WellPlateYInitPosition()) {
					updateFlag = true;
				}
			}

		}
		// Z is queued first and is a target measured from Z zero, not a delta, so the head reaches
		// that height before X and Y travel.
		if (z.isPresent()) {
			mCommandQueue.addCommandToQueue(moveRelativeFactory(N1Servo.Z, z.get()));
		}
		if (x.isPresent()) {

			mCommandQueue.addCommandToQueue(moveAbsoluteFactory(N1Servo.X, x.get(), updateFlag));
		}
		if (y.isPresent()) {
			// Y never carries the flag, so a matching call counts at most one cycle.
			mCommandQueue.addCommandToQueue(moveAbsoluteFactory(N1Servo.Y, y.get(), false));

		}
	}

	public void calibrateTopLeft() {

	}

	public void calibrateBotRight() {

	}

	/**
	 * Z target 0.5 puts the head 0.5 mm below zero at the first well; a plate size other than 96
	 * or 384 queues nothing.
	 */
	public void initialPosition() throws InterruptedException {
		if (mSingleCellSettings.getSizeOfPlate() == 96) {
			moveToPositionXYZ(
					Optional.of(mSingleCellSettings.getN1HardwareSpec().getp96WellPlateXInitPosition()),
					Optional.of(mSingleCellSettings.getN1HardwareSpec().getp96WellPlateYInitPosition()),
					Optional.of(0.5));
		} else if (mSingleCellSettings.getSizeOfPlate() == 384) {
			moveToPositionXYZ(
					Optional.of(mSingleCellSettings.getN1HardwareSpec().getp384WellPlateXInitPosition()),
					Optional.of(mSingleCellSettings.getN1HardwareSpec().getp384WellPlateYInitPosition()),
					Optional.of(0.5));
		}
	}
	
	/**
	 * Same first-well move as initialPosition but leaves Z and the tracked Z position untouched.
	 */
	public void initialPositionNoZMovement() throws InterruptedException {
		if (mSingleCellSettings.getSizeOfPlate() == 96) {
			moveToPositionXYZ(Optional.of(mSingleCellSettings.getN1HardwareSpec().getp96WellPlateXInitPosition()),
					Optional.of(mSingleCellSettings.getN1HardwareSpec().getp96WellPlateYInitPosition()),
					Optional.empty());
		} else if (mSingleCellSettings.getSizeOfPlate() == 384) {
			moveToPositionXYZ(Optional.of(mSingleCellSettings.getN1HardwareSpec().getp384WellPlateXInitPosition()),
					Optional.of(mSingleCellSettings.getN1HardwareSpec().getp384WellPlateYInitPosition()),
					Optional.empty());
		}
	}

	public void homeSystem() {
		log.info("N1 Homing Started.");
		// Rearms the one-time disconnect dialog for failures after homing.
		mErrorMessageDisplayed = false;
		mCommandQueue.addCommandToQueue(new N1TimingPair(
				new N1SettingsPacket(N1Servo.Z, (short) 16, (short) 300, 6000, 0.10f, 0.30f), 1500, false));

		mCommandQueue.addCommandToQueue(new N1TimingPair(
				new N1SettingsPacket(N1Servo.X, (short) 16, (short) 600, 6000, 0.10f, 0.25f), 1500, false));

		mCommandQueue.addCommandToQueue(new N1TimingPair(
				new N1SettingsPacket(N1Servo.Y, (short) 16, (short) 600, 6000, 0.10f, 0.25f), 1500, false));

		// Runs on the caller's thread while the settings packets may still be waiting in the
		// queue; a failed query is only logged and homing continues.
		try {
			mHCC.getDataQuerier().blockTillN1DeviceReady(2000L);
		} catch (IOException e) {
			log.error("Failed to query for N1 device", e);
		}

		// The full negative Z travel is the value moveRelativeFactory passes through unchanged,
		// raising Z all the way and zeroing the tracked Z position before X and Y home.
		mCommandQueue.addCommandToQueue(
				moveRelativeFactory(N1Servo.Z, -mSingleCellSettings.getN1HardwareSpec().getMaxZTravelLength()));

		mCommandQueue.addCommandToQueue(
				new N1TimingPair(new N1HomePacket(N1Servo.X, 30000), 5000, false));

		// blockingN1Call waits up to 10000 ms with 0 as the expected position for each home; the
		// 5000 given here is not used for home packets.
		mCommandQueue.addCommandToQueue(
				new N1TimingPair(new N1HomePacket(N1Servo.Y, 30000), 5000, false));

		// Queued after the homes, so the stored motor settings replace the homing settings for
		// later moves.
		sendMotorSettings();
	}

	/**
	 * Right is negative X and forward is positive Y; these four pass their delta straight through,
	 * since only Z values are rewritten.
	 */
	public void moveRight(double mms) {
		mCommandQueue.addCommandToQueue(moveRelativeFactory(N1Servo.X, -1.0 * mms));
	}

	public void moveLeft(double mms) {
		mCommandQueue.addCommandToQueue(moveRelativeFactory(N1Servo.X, mms));
	}

	public void moveForward(double mms) {
		mCommandQueue.addCommandToQueue(moveRelativeFactory(N1Servo.Y, mms));
	}

	public void moveBackward(double mms) {
		mCommandQueue.addCommandToQueue(moveRelativeFactory(N1Servo.Y, -1.0 * mms));
	}

	/**
	 * The cast picks the Callable overload, so the queue thread computes and sends the move
	 * instead of starting it on a new thread. mRelativeZPosition is read at that time, so from 5
	 * mm, moveUp(2) aims for 3 mm, a 2 mm upward delta.
	 */
	@Override
	public void moveUp(double mms) {
		// Moves the Z axis up by mms from the current relative Z position.
		mCommandQueue.addCommandToQueue((Callable<N1TimingPair>) () -> moveRelativeFactory(N1Servo.Z, -1.0 * mms + mRelativeZPosition).call());
	}

	/**
	 * The result is clamped like any Z target: a value at or beyond the absolute dip depth is cut
	 * to that depth.
	 */
	@Override
	public void moveDown(double mms) {
		// Moves the Z axis down by mms from the current relative Z position.
		mCommandQueue.addCommandToQueue((Callable<N1TimingPair>) () -> moveRelativeFactory(N1Servo.Z, mms + mRelativeZPosition).call());
	}

	/**
	 * mRunLoop is set by runRowColCommand or runTestPlatesNoStopping and must exist before this is
	 * called.
	 */
	@Override
	public void nextWell() {
		// This moves to the next well.
		mRunLoop.nextWell();
	}

	@Override
	public void abortRun() {
		// run loop is interrupted, command queue is cleared. Moves to Waste Position
		if (mRunLoop != null)
			mRunLoop.interrupt();
		// Clearing before the waste move leaves that move as the only pending command; a packet
		// already being sent still finishes.
		mCommandQueue.clearCommandQueue();
		moveToWastePosition();
		// shutdownNow interrupts a running test routine, whose sleep then throws and ends it.
		if(mExecutor != null)
			mExecutor.shutdownNow();	
	}

	@Override
	public void zero() {

	}

	/**
	 * Z target 0 lifts to the top position; on a 96 plate the X move also carries the cycle flag,
	 * because 0,0 counts as a start position there.
	 */
	@Override
	public void moveToWastePosition() {
		// The waste position is the origin of all three axes.
		moveToPositionXYZ(Optional.of(0.0), Optional.of(0.0), Optional.of(0.0));
	}

	public void messageView(String str) {
	}

	public void runRowColCommand(int rows, int cols, int startRow, int startCol, int resumeRow, int resumeCol, boolean pcrDispensingEnabled) {
		// Reset because a run started here is a single pass without debug.
		mNumAttempts = 1;
		mDebug = false;
		if (mRunLoop != null)
			mRunLoop.interrupt();
		// The old loop is stopped and its pending moves dropped before the motor settings are
		// queued, so the new loop's moves come after those settings.
		mCommandQueue.clearCommandQueue();
		sendMotorSettings();
		mRunLoop = makeRunWellLoop(0, null, pcrDispensingEnabled);
		mRunLoop.start();
	}

	/**
	 * Moves the N1 system to a position where no mag is loaded.
	 */
	@Override
	public void loadMag() {
		// Ensure mag is excluded
		if (NanoGUI.mWolfConfig.isGen2Config()) {
			this.moveToPositionXYZ(Optional.of(0.0), Optional.of(-50.0), Optional.of(0.0));
		} else {
			moveToWastePosition();
		}
	}

	@Override
	public void sendStringCommand(String cmd) {
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public void unloadPlate() {
		moveToWastePosition();
	}

	@Override
	public void setSingleCellView(ISingleCellView singleCellPrinterDlg) {
	}

	@Override
	public void runTestPlatesNoStopping(int numTimes, int dipOffset, Runnable betweenPlateAction, boolean debugMode)
			throws InterruptedException {
		// abortRun clears the queue, queues a waste move and shuts down any previous executor
		// before a new one is made.
		abortRun();
		mNumAttempts = numTimes;
		mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "Mock Single Cell Firmware Dispatcher.");

				t.setDaemon(true);
				return t;
			}

		});
		mDebug = debugMode;
		if (mRunLoop != null)
			mRunLoop.interrupt();
		mCommandQueue.clearCommandQueue();
		sendMotorSettings();
		mRunLoop = makeRunWellLoop(dipOffset, betweenPlateAction, debugMode);
		moveToWastePosition();
		// Integer arithmetic multiplies first: 3 attempts on a 384 plate give 3 * 384 / 2 = 576
		// nextWell calls, and on a 96 plate 144.
		final int numWells = mNumAttempts * (mSingleCellSettings.getSizeOfPlate()) / 2;
		// mRunLoop is assigned before submit, so the executor thread's nextWell calls reach the
		// new loop, which is started after the task is handed over.
		mExecutor.submit(() -> {
			for (int i = 0; i < numWells; i++)
				nextWell();
		});
		mRunLoop.start();
	}

	@Override
	public void moveToOppositeCorner() {
		// The matrices are rebuilt so the corner follows the current pitch and first-well
		// settings; any size other than 96 uses the 384 last well at row 15, column 23.
		createMatrices();
		boolean is96 = mSingleCellSettings.getSizeOfPlate() == 96;
		moveToPositionXYZ(Optional.of(is96 ? m96xPosition[7][11] : m384xPosition[15][23]),
				Optional.of(is96 ? m96yPosition[7][11] : m384yPosition[15][23]), Optional.of(0.5));
	}



	/**
	 * One queued send: the packet, an estimated move time in ms and whether sending it advances
	 * the test dialog's cycle count.
	 */
	private class N1TimingPair {

		private int mWaitTime;
		private IN1BodyPacket mCommand;
		private boolean mUpdateFlag;

		public N1TimingPair(IN1BodyPacket command, int waitTime, boolean updateFlag) {
			this.mCommand = Objects.requireNonNull(command);
			this.mWaitTime = waitTime;
			this.mUpdateFlag = updateFlag;
		}

		public int getWaitTime() {
			return mWaitTime;
		}

		public IN1BodyPacket getCommand() {
			return mCommand;
		}

		public boolean getUpdateFlag() {
			return mUpdateFlag;
		}

	}

	private void blockingN1Call(N1TimingPair pair) throws IOException, N1ConnectionFailure {
		// Settings and home packets first wait up to 2000 ms for the device to report ready; a
		// failed query is logged and the send goes ahead.
		if (pair.mCommand instanceof N1SettingsPacket || pair.mCommand instanceof N1HomePacket) {
			try {
				// Sit still for - max 2 seconds to ensure the N1 device is connected
				mHCC.getDataQuerier().blockTillN1DeviceReady(2000L);
			} catch (IOException e) {
				log.error("Failed to query for N1 device", e);
			}
		}

		mHCC.sendN1Command(pair.getCommand());
		// Absolute moves then block for the estimate plus 2500 ms with their target steps, homes
		// for 10000 ms with target 0, and relative moves for 10000 ms with no target. Settings
		// packets return right after sending. Exceptions go to the queue thread's handler.
		if (pair.getCommand() instanceof N1MoveAbsolute) {
			mHCC.getDataQuerier().blockTill2SuccessiveMoveCommands((pair.getCommand()).getServo(),
					pair.getWaitTime() + 2500, Optional.of(((N1MoveAbsolute) pair.getCommand()).getPosition()));
		} else if (pair.getCommand() instanceof N1HomePacket) {
			mHCC.getDataQuerier().blockTill2SuccessiveMoveCommands((pair.getCommand()).getServo(), 10000,
					Optional.of(0));
		} else if (pair.getCommand() instanceof N1MoveRelative) {
			mHCC.getDataQuerier().blockTill2SuccessiveMoveCommands(pair.getCommand().getServo(), 10000,
					Optional.empty());
			// A Z relative move equal to the steps for -30 mm also zeroes the tracked Z; with a Z
			// lead screw length of 8 that is (int)(200 * -30 / 8) = -750 steps.
			if (((N1MoveRelative) pair.getCommand()).getDistance() == getStepsToMove(N1Servo.Z, -30.0))
				mRelativeZPosition = 0.0;
		}
	}

	@Override
	public void sendMotorSettings() {
		// Queued Z, X, Y like homeSystem's settings; blockingN1Call does not wait after settings
		// packets, so the 1500 ms goes unused.
		N1MotorSettingsStorageFX n1MotorSettings = N1MotorSettingsStorageFX.getInstance();
		mCommandQueue.addCommandToQueue(new N1TimingPair(n1MotorSettings.getZPositionMotorSettings(), 1500, false));

		mCommandQueue.addCommandToQueue(new N1TimingPair(n1MotorSettings.getXPositionMotorSettings(), 1500, false));

		mCommandQueue.addCommandToQueue(new N1TimingPair(n1MotorSettings.getYPositionMotorSettings(), 1500, false));
	}

	/**
	 * Calculates the amount of time between when to send a packet to the N1 device to tell it to move
	 */
	private int calculateWaitTimeBetweenFunctions(N1Servo servo, double mmToMove) {
		// Only the magnitude matters, since direction does not change duration. The constants give
		// 0.1 s to reach speed and 60 steps to get there. Any move of at most 120 steps takes
		// the short branch. For example, 2500 steps gives 2380/1200 + 0.2 ≈ 2.183 s, so 2183 ms.
		double stepsToMove = getStepsToMove(servo, mmToMove < 0 ? -1 * mmToMove : mmToMove);
		double acceleration = 12000;
		double maxSpeed = 1200;
		// Gives time until target velocity is reached
		double timeUntilTargetVelocity = maxSpeed / acceleration;
		// Based on the above time it gives amount of steps until target velocity is
		// reach
		double stepsUntilTargetVelocity = (acceleration * timeUntilTargetVelocity * timeUntilTargetVelocity) / 2;

		// Gives amount of steps remaining at target velocity
		double stepsAtTargetVelocity = 0;
		if (stepsToMove > (stepsUntilTargetVelocity * 2)) {
			stepsAtTargetVelocity = stepsToMove - (stepsUntilTargetVelocity * 2);
		}
		// Calculates the time for the remaining steps when at a constant speed
		double timeAtTargetVelocity = stepsAtTargetVelocity / maxSpeed;

		// Sum of time at speed velocity and acceleration reaching the target velocity
		double timeSum = 0;
		// The target velocity is never reached on a short move
		if (stepsAtTargetVelocity == 0) {

			// With 100 steps: 2 * sqrt(100 / 12000) ≈ 0.1826 s, truncated to 182 ms; at exactly
			// 120 steps both branches give 200 ms.
			timeSum = 2 * Math.sqrt(stepsToMove / acceleration); // time sum is the time to accelerate and decelerate
		} else {
			timeSum = timeAtTargetVelocity + 2 * timeUntilTargetVelocity; // time sum is the time for at target velocity
																			// + 2x the time to reach
																			// velocity(symmetrical)
		}
		// Returns value in milliseconds
		return (int) (timeSum * 1000);
	}

	/**
	 * The result is a Callable so the wait is worked out on the queue thread when dequeued, from
	 * the distance between the servo's position then and the target, not from the target alone.
	 */
	private Callable<N1TimingPair> moveAbsoluteFactory(N1Servo servo, double mmToMove, boolean updateFlag) {
		return () -> {
			N1CurrentPosition now = mHCC.getDataQuerier().getN1CurrentPosition();
			// Converts the reported step count back to mm with the inverse of getStepsToMove; any
			// servo other than X uses the Y count and lead screw.
			double mmNow = N1Servo.X.equals(servo) ? now.getXSteps() * mLeadScrewLengthX / uStepsPerRevolution
					: now.getYSteps() * mLeadScrewLengthY / uStepsPerRevolution;
			// With an X lead screw length of 8, at 400 steps (16 mm) and a 40 mm target, the
			// packet holds 1000 steps. The wait comes from the 24 mm left, 600 steps, giving 600
			// ms.
			return new N1TimingPair(new N1MoveAbsolute(servo, getStepsToMove(servo, mmToMove)),
					calculateWaitTimeBetweenFunctions(servo, mmToMove - mmNow), updateFlag);
		};
	}

	/**
	 * For Z the argument is a target measured from Z zero, for X and Y a plain delta; the body
	 * runs on the queue thread when dequeued.
	 */
	private Callable<N1TimingPair> moveRelativeFactory(N1Servo servo, double wantedPosition) {
		return () -> {

			double targetPosition = wantedPosition;
			double relativeMovement = wantedPosition;
			
			// Check to make sure that the wanted movement will not go past the plate, if it is to dip it will go no lower than the absolute dip depth
			if (servo == N1Servo.Z && wantedPosition >= mSingleCellSettings.getAbsoluteDipDepth()) {
				targetPosition = relativeMovement = mSingleCellSettings.getAbsoluteDipDepth();
			}

			if (N1Servo.Z.equals(servo)) {
				// Other targets become target minus tracked position: from 0.5 to 3.0 sends +2.5
				// mm and stores 3.0. The full-retract value is sent as-is and resets tracking to
				// 0. Either way the state changes when the Callable runs, before sending.
				if (targetPosition != -mSingleCellSettings.getN1HardwareSpec().getMaxZTravelLength()) {
					relativeMovement = 0 + (-1 * (mRelativeZPosition - targetPosition));
					mRelativeZPosition = targetPosition;
				} else {
					// This will move the Z position up and reset its relative movement to 0
					mRelativeZPosition = 0;
				}

				// A Z move that works out to no change returns null and the queue thread skips it;
				// zero X and Y deltas are still sent.
				if (relativeMovement == 0) {
					return null;
				}
			}

			return new N1TimingPair(new N1MoveRelative(servo, getStepsToMove(servo, relativeMovement)),
					calculateWaitTimeBetweenFunctions(servo, relativeMovement), false);
		};
	}

	private int getStepsToMove(N1Servo servo, double mmToMove) {
		if (N1Servo.X.equals(servo)) {
			// The cast truncates toward zero, so with a lead screw length of 8 a 0.03 mm move
			// gives (int) 0.75 = 0 steps; an unmatched servo gives 0.
			return (int) (uStepsPerRevolution * (mmToMove / mLeadScrewLengthX));
		} else if (N1Servo.Y.equals(servo)) {
			return (int) (uStepsPerRevolution * (mmToMove / mLeadScrewLengthY));
		} else if (N1Servo.Z.equals(servo)) {
			return (int) (uStepsPerRevolution * (mmToMove / mLeadScrewLengthZ));
		}

		return 0;
	}

	@Override
	public void createMatrices() {
		// Row i moves Y and column j moves X away from the first well by one pitch each: with a
		// first-well X of 100 and a pitch of 9, column 11 sits at 1. Both plate sizes are built on
		// every call.
		m96xPosition = new double[8][12];
		m96yPosition = new double[8][12];

		double p96WellPlatePitch = mSingleCellSettings.get96WellPlatePitch();
		double p384WellPlatePitch = mSingleCellSettings.get384WellPlatePitch();

		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 12; j++) {
				m96xPosition[i][j] = mSingleCellSettings.getN1HardwareSpec().getp96WellPlateXInitPosition()
						- (p96WellPlatePitch * j);
				m96yPosition[i][j] = mSingleCellSettings.getN1HardwareSpec().getp96WellPlateYInitPosition()
						- (p96WellPlatePitch * i);
			}
		}

		m384xPosition = new double[16][24];
		m384yPosition = new double[16][24];

		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 24; j++) {
				m384xPosition[i][j] = mSingleCellSettings.getN1HardwareSpec().getp384WellPlateXInitPosition()
						- (p384WellPlatePitch * j);
				m384yPosition[i][j] = mSingleCellSettings.getN1HardwareSpec().getp384WellPlateYInitPosition()
						- (p384WellPlatePitch * i);
			}
		}
	}

	public IRunWellLoop makeRunWellLoop(int dipOffset, Runnable finishedAction, boolean pcrDispensingEnabled) {
		// Starts with no permits and is shared only with the new loop.
		Semaphore wellStepSemaphore = new Semaphore(0);

		IWellMovementStrategy wellMovementStrategy = pcrDispensingEnabled ? new PCRWellMovementStrategy()
				: new NormalWellMovementStrategy();

				int plateSize = mSingleCellSettings.getPlate().getPlateSize();
				// Any plate size other than 96 gets the 384 order.
				IWellOrderGenerator wellOrderGenerator = (plateSize == 96) ?
						new WellOrderGenerator_96() :
							new WellOrderGenerator_384();

						return new RunWellLoop(dipOffset, finishedAction, wellStepSemaphore, this, mSingleCellSettings.getPlate(),
								wellOrderGenerator, wellMovementStrategy, GuiUpdateHandler.getInstance());
	}

	private volatile boolean mDebug = false;
	/**
	 * Replaced by each test routine; abortRun shuts the current one down before a new one is made.
	 */
	private ExecutorService mExecutor;
	/**
	 * Read back through getNumAttempts; runRowColCommand sets it to 1.
	 */
	private int mNumAttempts = 1;

	@Override
	public void runSweepingRoutine(int numCycles) {
		abortRun();
		mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "Executor thread Sweeping test");
				t.setDaemon(true);
				return t;
			}

		});

		// The sleeps only pace enqueuing, and moves run later on the queue thread. The first block
		// goes right, left, right, left, right by 100 mm while stepping back 20 mm each time. That
		// nets 100 mm right and 100 mm back, which the next two moves undo. The second block swaps
		// the axes. mCycleTestDialog must be set through updateTestDialog first.
		mExecutor.submit(() -> {
			int i = 0;
			try {
				while (i < numCycles) {
					for (int j = 0; j < 5; j++) {
						if (j % 2 == 0) {
							moveRight(100);
						} else {
							moveLeft(100);
						}

						moveBackward(20);
						Thread.sleep(3000);
					}

					moveLeft(100);
					moveForward(100);

					for (int j = 0; j < 5; j++) {
						moveRight(20);
						if (j % 2 == 0) {
							moveBackward(100);
						} else {
							moveForward(100);
						}
						Thread.sleep(3000);
					}

					moveLeft(100);
					moveForward(100);
					Thread.sleep(2000);
					i++;
					mCycleTestDialog.updateCyclesCompleted();
				}
			} catch (InterruptedException e) {
				log.error("Error in N1 test sweeping routine", e);
			}
		});
	}

	@Override
	public void runDippingRoutine(int numCycles) {
		abortRun();
		mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "Executor thread dipping test");
				t.setDaemon(true);
				return t;
			}

		});

		// moveDown and moveUp use the tracked Z at dequeue time, so from 0 the pair goes to 22 mm
		// and back to 0. If 22 mm is at or past the absolute dip depth D, the down move stops at D
		// and the up move ends at D - 22.
		mExecutor.submit(() -> {
			int i = 0;
			try {
				while (i < numCycles) {
					moveDown(22);
					Thread.sleep(1000);
					moveUp(22);
					Thread.sleep(1000);
					i++;
					mCycleTestDialog.updateCyclesCompleted();
				}
			} catch (InterruptedException e) {
				log.error("Error in N1 test dipping routine", e);
			}
		});
	}

	/**
	 * Set through updateTestDialog; the queue thread and the test routines call it to count
	 * cycles.
	 */
	private N1UnitTestViewFX mCycleTestDialog;

	@Override
	public void updateTestDialog(N1UnitTestViewFX views) {
		this.mCycleTestDialog = views;
	}


	private class N1BlockingQueueManager extends Thread {

		/**
		 * Holds N1TimingPair, Callable and Runnable items; the queue is unbounded, so adds do not
		 * block.
		 */
		private volatile BlockingQueue<Object> blocking;

		public N1BlockingQueueManager() {
			this.blocking = new LinkedBlockingQueue<Object>();
			this.setName("N1-Waiting-Queue-Manager");
			this.setDaemon(true);
		}

		@Override
		public void run() {
			while (true) {

				try {
					N1TimingPair timerPair = null;
					// take blocks until an item arrives; an interrupt here ends the thread through
					// the InterruptedException branch.
					Object obj = blocking.take();
					if (mCartridgeOut) {
						continue; // No cartridge: queued commands are dropped.
					}
					if (obj instanceof N1TimingPair) {
						timerPair = (N1TimingPair) obj;
					} else if (obj instanceof Callable<?>) {
						Callable<N1TimingPair> func = (Callable<N1TimingPair>) obj;
						// Runs the factory on this thread, so its reads of position and tracked Z
						// happen after every earlier command has been sent and waited on.
						timerPair = func.call();
						if (timerPair == null)
							continue; // Calculated move commands to nothing.
					} else if (obj instanceof Runnable) {
						// Runnables are started on their own thread and not waited on, so later
						// commands may be sent while one still runs.
						Runnable func = (Runnable) obj;
						// Launch a new thread to execute this task. Do not execute the code here.
						Thread t = new Thread(func);
						t.start();
						continue;
					} else {
						// Any other item type is dropped.
						continue;
					}

					blockingN1Call(timerPair);

					// The flag is acted on only after the send and its wait return without an
					// exception.
					if (timerPair.getUpdateFlag() && mCycleTestDialog != null) {
						mCycleTestDialog.updateCyclesCompleted();
					}

				} catch (InterruptedException e) {
					return; // closed
				} catch (Exception e) {
					// Any other failure, including one thrown by a factory, clears the pending
					// commands and resets the sorter and workflow on the JavaFX thread. The loop
					// then carries on taking new items.
					UtilityMethods.printStackTrace(e);

					blocking.clear();
					PlatformImpl.runLater(() -> {
						NanoGUI.returnGUI().resetSorter_UIThread();
						NanoGUI.returnGUI().resetSingleCellWorkflow();
					});
					// The GUI reset runs on every failure, but the dialog shows once until
					// homeSystem clears the flag.
					if (!mErrorMessageDisplayed) {
						mErrorMessageDisplayed = true;
						log.error("Single Cell Module Interrupted");
						PlatformImpl.runLater(() -> {
							HelperMethods.getInstance().JFXInformationDialogOnTop(
									"N1 Device Disconnected From WOLF, Check Connection and Power.", "Message");
						});
					}

				}
			}
		}

		/**
		 * LinkedBlockingQueue rejects null, so a null item throws NullPointerException on the
		 * caller's thread.
		 */
		public void addCommandToQueue(N1TimingPair commandPair) {
			this.blocking.add(commandPair);
		}

		public void addCommandToQueue(Callable<N1TimingPair> commandFactory) {
			this.blocking.add(commandFactory);
		}

		public void addCommandToQueue(Runnable commandFactory) {
			this.blocking.add(commandFactory);
		}

		public void clearCommandQueue() {
			// Only pending items are removed; a command being sent or waited on completes.
			this.blocking.clear();
		}

	}

	@Override
	public SingleCellSettings getSingleCellSettings() {
		return mSingleCellSettings;
	}

	@Override
	public double[][] getM96yPosition() {
		return m96yPosition;
	}

	@Override
	public double[][] getM96xPosition() {
		return m96xPosition;
	}

	@Override
	public double[][] getM384yPosition() {
		return m384yPosition;
	}

	@Override
	public double[][] getM384xPosition() {
		return m384xPosition;
	}

	@Override
	public int getNumAttempts() {
		return mNumAttempts;
	}

	@Override
	public void addToCommandQueue(Runnable runnable) {
			// The runnable starts on its own thread once every command queued before it has been
			// dequeued; it is dropped if the cartridge is out at that moment.
			mCommandQueue.addCommandToQueue(runnable);
	}

	@Override
	public boolean getIsDebugEnabled() {
		return false;
	}

	@Override
	public void setIsTestMode(boolean isTestMode) {
		this.isTestMode = isTestMode;
	}

	@Override
	public boolean getIsTestMode() {
		return isTestMode;
	}

	public boolean isN1Ready() {
		// A null position counts as not ready.
		if (mHCC.getN1CurrentPosition() != null && mHCC.getN1CurrentPosition().isReady()) {
			return true;
		}
		return false;
	}

	/**
	 * While the cartridge is out, queued commands are dropped instead of sent to the N1.
	 */
	@Override
	public void setCartridgeOut(boolean cartridgeOut) {
		mCartridgeOut = cartridgeOut;
	}

	/**
	 * Drops the pending commands and stops the command queue thread.
	 */
	@Override
	public void close() {
		mCommandQueue.clearCommandQueue();
		mCommandQueue.interrupt();
	}
}
