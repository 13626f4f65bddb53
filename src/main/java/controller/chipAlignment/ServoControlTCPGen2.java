package controller.chipAlignment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import model.chipAlignment.ChipAlignmentModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The ServoControl class contains all of the logic for communicating with the servo control code
 * running on the RoboRio. All commands are sent through the communicator, which in turn sends them
 * to the RoboRio.
 *
 * There are two primary movement commands, move_all and move_axis, each having absolute and
 * relative versions.
 */
public class ServoControlTCPGen2 implements IServoCommunicator {

	private static final Logger log = LogManager.getLogger(ServoControlTCPGen2.class);

	private enum MotorAxis {
		XAXIS((byte) 1, "X"), YAXIS((byte) 2, "Y"), ZAXIS((byte) 3, "Z");
		private final byte axis;
		private final String axisString;

		MotorAxis(byte axis, String axisString) {
			this.axis = axis;
			this.axisString = axisString;
		}

		/**
		 * Returns null when no axis has that number. Byte.equals with the autoboxed byte compares
		 * values.
		 */
		public static MotorAxis findByByte(Byte b) {
			for (MotorAxis m : values()) {
				if (b.equals(m.getAxis())) {
					return m;
				}
			}
			return null;
		}

		public byte getAxis() {
			return axis;
		}

		public String getAxisString() {
			return axisString;
		}
	}

	/**
	 * These must hold the same numbers as MotorAxis, which the get*Axis methods return and which
	 * select queues and lastMoveDirection slots.
	 */
	public static final byte		XAXIS	= 1;
	public static final byte		YAXIS	= 2;
	public static final byte		ZAXIS	= 3;

	/**
	 * This is the minimum gap between status requests while waiting for motion.
	 */
	private static final long		REQUEST_UPDATE_INTERVAL_MS = 15;

	private static final byte		UI_TO_RIO_MOVE_COMMAND_ID	= 3;
	/**
	 * This is the longest wait for a single status reply.
	 */
	public static final int			MOTOR_TIMEOUT_MS			= 60;

	public static final int HOMING_TIMEOUT = 30000;
	public static final int NORMAL_MOVE_TIMEOUT = 20000;

	private enum MoveType {
		REQUEST((byte) 0), ABSOLUTE((byte) 1), RELATIVE((byte) 2), HOME((byte) 3), REVERSE_HOME((byte) 4);

		private final byte b;

		MoveType(byte b) {
			this.b = b;
		}

		public byte getByte() {
			return b;
		}
	}

	/**
	 * Indexed directly by axis number 1 to 3, so slot 0 is unused. true means the last commanded
	 * move on that axis was positive. The default false counts as negative, so the position
	 * getters add backlash until a positive move is made.
	 */
	private final boolean[]					lastMoveDirection	= new boolean[4];

	private final ChipAlignmentModel		mModel;
	// Communications
	private final IWolfViewerCommunicator	itcp;
	private final ArrayBlockingQueue<String> xQueue;
	private final ArrayBlockingQueue<String> yQueue;
	private final ArrayBlockingQueue<String> zQueue;

	/**
	 * Main constructor.
	 *
	 */
	public ServoControlTCPGen2(ChipAlignmentModel model, IWolfViewerCommunicator itcp) {

		// Gets the model
		this.mModel = model;
		// Communications setup
		this.itcp = itcp;
		// Each axis has its own queue, so a wait on one axis never consumes another axis's reply.
		this.xQueue = new ArrayBlockingQueue<>(1048576);
		this.yQueue = new ArrayBlockingQueue<>(1048576);
		this.zQueue = new ArrayBlockingQueue<>(1048576);
	}

	/**
	 * Puts the response into the correct queue based on the axis number.
	 *
	 * @param str
	 *            the response string, fields separated by '/'
	 */
	@AfterServoControlGen2Methods
	public void receiveResponse(String str) {
		// The first '/'-separated field is the axis number. Messages for axis 0 or an unknown axis
		// are dropped. A non-numeric axis throws NumberFormatException, and an empty string throws
		// NoSuchElementException.
		StringTokenizer st = new StringTokenizer(str, "/");
		byte axis = Byte.parseByte(st.nextToken());
		if (axis == 0) {
			// Messages for axis 0 are dropped.
		} else if (axis == getXAxis()) {
			// add throws IllegalStateException instead of blocking once the queue holds 1048576
			// entries.
			xQueue.add(str);
		} else if (axis == getYAxis()) {
			yQueue.add(str);
		} else if (axis == getZAxis()) {
			zQueue.add(str);
		}
	}

	/**
	 * Updates the models with the correct values.
	 */
	@AfterServoControlGen2Methods
	public void updateModel(String arg) {
		// null means a poll timed out. It is ignored so callers can pass poll results straight in.
		if (arg != null) {
			// Field order is axis / position / at-min / at-max / event / home count / unused flag
			// / moving. All eight fields are parsed before the axis-0 check, so an axis-0 message
			// with fewer fields still throws NoSuchElementException.
			StringTokenizer st = new StringTokenizer(arg, "/");
			byte axis = Byte.parseByte(st.nextToken());
			float pos = Float.parseFloat(st.nextToken());
			// Boolean.parseBoolean yields true only for "true" in any case; anything else,
			// including "1", is false. The moving field, by contrast, is true only for the byte
			// value 1.
			boolean atMin = Boolean.parseBoolean(st.nextToken());
			boolean atMax = Boolean.parseBoolean(st.nextToken());
			byte event = Byte.parseByte(st.nextToken());
			short homeCnt = Short.parseShort(st.nextToken());
			// This field is read but not used.
			Boolean.parseBoolean(st.nextToken());
			boolean isMoving = Byte.parseByte(st.nextToken()) == 1;

			if (axis == 0) {
				// Messages for axis 0 are ignored.
				return;
			}

			if (axis == getXAxis()) {
				mModel.setXPos(pos);
				mModel.setIsXMin(atMin);
				mModel.setIsXMax(atMax);
				mModel.setIsXMoving(isMoving);
				// Event 0 is Normal and 2 is HomeEnd; every other value, including 1, becomes
				// Error.
				if (event == 0) {
					mModel.setXStatus(ChipAlignmentModel.ServoStatus.Normal);
				} else if (event == 2) {
					mModel.setXStatus(ChipAlignmentModel.ServoStatus.HomeEnd);
				} else {
					mModel.setXStatus(ChipAlignmentModel.ServoStatus.Error);
				}
				mModel.setXHomeCnt(homeCnt);

			} else if (axis == getYAxis()) {
				mModel.setYPos(pos);
				mModel.setIsYMin(atMin);
				mModel.setIsYMax(atMax);
				mModel.setIsYMoving(isMoving);
				if (event == 0) {
					mModel.setYStatus(ChipAlignmentModel.ServoStatus.Normal);
				} else if (event == 2) {
					mModel.setYStatus(ChipAlignmentModel.ServoStatus.HomeEnd);
				} else {
					mModel.setYStatus(ChipAlignmentModel.ServoStatus.Error);
				}
				mModel.setYHomeCnt(homeCnt);

			} else if (axis == getZAxis()) {
				mModel.setZPos(pos);
				mModel.setIsZMin(atMin);
				mModel.setIsZMax(atMax);
				mModel.setIsZMoving(isMoving);
				if (event == 0) {
					mModel.setZStatus(ChipAlignmentModel.ServoStatus.Normal);
				} else if (event == 2) {
					mModel.setZStatus(ChipAlignmentModel.ServoStatus.HomeEnd);
				} else {
					mModel.setZStatus(ChipAlignmentModel.ServoStatus.Error);
				}
				mModel.setZHomeCnt(homeCnt);

			}
		}

	}

	/**
	 * No need to connect, this is fake.
	 *
	 * @return true
	 */
	@Override
	@AfterServoControlGen2Methods
	public boolean connect() {
		return true;
	}

	/**
	 * No need to connect, this is fake.
	 */
	@Override
	@AfterServoControlGen2Methods
	public void disconnect() {
	}

	/**
	 * Implementation of home system. Requests an update of every axis and,
	 * unless homing is disabled or already completed (and not forced), runs
	 * the homing routine.
	 * 
	 * @return - false if the system fails to home
	 */
	@Override
	@AfterServoControlGen2Methods
	public boolean homeAll() {
		// Replies to these requests are not read here. The next wait for movement clears them.
		requestMotorUpdate(this.getXAxis());
		requestMotorUpdate(this.getYAxis());
		requestMotorUpdate(this.getZAxis());

		// A forced home clears the flag and always runs, even when homing operations are disabled
		// or homing has already completed. Without force, a disabled or completed home returns
		// true with no movement.
		if (!mModel.isForceHome()) {
			if (checkHomingOperationsNotAllowed() || mModel.hasCompletedHoming()) {
				return true;
			}
		} else {
			mModel.setForceHome(false);
		}

		return forceHome();
	}

	/**
	 * Runs the homing routine.
	 *
	 * @return - true when all axes are homed correctly, false if interrupted
	 */
	private boolean forceHome() {
		try {
			return reverseHomingRoutine();
		} catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * Homes every axis, reverse homes each one to determine its soft limit,
	 * homes again and stores the new soft limits.
	 *
	 * @return - true if the system succeeded in homing.
	 * @throws InterruptedException
	 */
	private boolean reverseHomingRoutine() throws InterruptedException {
		INIProcessor iniP = new INIProcessor(mModel);
		// If the INI data cannot be loaded, homing still proceeds and the error is only logged.
		try {
			iniP.initAppData();
		} catch (IllegalStateException | IOException e1) {
			log.error("Failed to initialize IniProcessor during homing.", e1);
		}
		boolean xHomeSuccess;
		boolean yHomeSuccess;
		boolean zHomeSuccess;
		boolean xReverse = false;
		boolean yReverse = false;
		boolean zReverse = false;

		//// Normal homing.
		yHomeSuccess = homeY();
		xHomeSuccess = homeX();
		zHomeSuccess = homeZ();
		clearQueueByAxis(getXAxis());
		clearQueueByAxis(getYAxis());
		clearQueueByAxis(getZAxis());

		Thread.sleep(1000);

		moveAbsolute(getXAxis(), 1);
		moveAbsolute(getYAxis(), 1);
		moveAbsolute(getZAxis(), 1);

		//// Reverse homing.

		Thread.sleep(1000);

		// Homing commands are 4 bytes with no distance field, unlike the 8-byte move and request
		// commands.
		byte[] cmd = new byte[4];
		cmd[0] = 0;
		cmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		cmd[2] = this.getXAxis();
		cmd[3] = MoveType.REVERSE_HOME.getByte();
		itcp.sendMotorCmd(cmd);

		xReverse = ensureMovementCompletes();
		requestMotorUpdate(this.getXAxis());

		// This waits at most 60 ms for the reply. If none arrives, updateModel ignores null and
		// the limit is taken from the position the model already holds.
		String value = pollQueueByAxis(this.getXAxis());
		updateModel(value);

		float limit = getPositionByAxis(this.getXAxis());

		// The soft limit is set 0.2 below the position reached by reverse homing. A reverse home
		// ending at 25.0 gives a limit of 24.8.
		setLimitByAxis(this.getXAxis(), limit - 0.2f);

		moveAbsolute(getXAxis(), 1);

		setLimitByAxis(this.getXAxis(), limit - 0.2f);

		Thread.sleep(1000);

		moveAbsolute(this.getXAxis(), 1);

		cmd[0] = 0;
		cmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		cmd[2] = this.getYAxis();
		cmd[3] = MoveType.REVERSE_HOME.getByte();
		itcp.sendMotorCmd(cmd);

		yReverse = ensureMovementCompletes();

		requestMotorUpdate(this.getYAxis());

		value = pollQueueByAxis(this.getYAxis());
		updateModel(value);

		limit = getPositionByAxis(this.getYAxis());
		setLimitByAxis(this.getYAxis(), limit - 0.2f);

		moveAbsolute(getYAxis(), 1);

		setLimitByAxis(this.getYAxis(), limit - 0.2f);

		Thread.sleep(1000);

		this.moveAbsolute(this.getYAxis(), 1);

		cmd[0] = 0;
		cmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		cmd[2] = this.getZAxis();
		cmd[3] = MoveType.REVERSE_HOME.getByte();
		itcp.sendMotorCmd(cmd);

		zReverse = ensureMovementCompletes();

		requestMotorUpdate(this.getZAxis());

		value = pollQueueByAxis(this.getZAxis());
		updateModel(value);

		limit = getPositionByAxis(this.getZAxis());
		setLimitByAxis(this.getZAxis(), limit - 0.2f);

		Thread.sleep(500);

		moveAbsolute(this.getZAxis(), 1);

		setLimitByAxis(this.getZAxis(), limit - 0.2f);

		Thread.sleep(1000);

		moveAbsolute(this.getZAxis(), 1);

		yHomeSuccess = homeY();
		xHomeSuccess = homeX();
		zHomeSuccess = homeZ();

		// Only entries 1 and 2 of the centre channel are used; X goes to 1.
		float[] centerChannel = mModel.getCenterChannel();
		try {
			this.moveAllAbsolute(1, centerChannel[1], centerChannel[2]);
		} catch (InterruptedException e) {
			log.error("Failed to move to center channel during home.", e);
		}

		log.info("Home X: " + xHomeSuccess);
		log.info("Home Y: " + yHomeSuccess);
		log.info("Home Z: " + zHomeSuccess);

		homingFailureMessage("X", xHomeSuccess);
		homingFailureMessage("Y", yHomeSuccess);
		homingFailureMessage("Z", zHomeSuccess);
		homingFailureMessage("X-reverse", xReverse);
		homingFailureMessage("Y-reverse", yReverse);
		homingFailureMessage("Z-reverse", zReverse);

		// The INI file is written even when homing failed.
		try {
			iniP.updateINI(true);
		} catch (IOException e) {
			log.error("Failed to update ini file with new soft limits.", e);
		}

		// The result reflects only the second, normal homing pass. Reverse-homing failures show an
		// error message but do not make this false.
		return xHomeSuccess & yHomeSuccess & zHomeSuccess;
	}

	private void homingFailureMessage(String axis, boolean homingSuccess) {
		if (!homingSuccess) {
			AlignmentUtil.showErrorMessage("Failed to home " + axis + " axis.");
		}
	}

	private boolean homeX() {
		byte[] xCmd = new byte[4];
		xCmd[0] = 0;
		xCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		xCmd[2] = this.getXAxis();
		xCmd[3] = MoveType.HOME.getByte();

		if (!xQueue.isEmpty()) {
			xQueue.clear();
		}
		log.debug("#Homes: X=" + mModel.getXHomeCnt());
		itcp.sendMotorCmd(xCmd);
		return ensureMovementCompletes();
	}

	private boolean homeY() {
		byte[] yCmd = new byte[4];
		yCmd[0] = 0;
		yCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		yCmd[2] = this.getYAxis();
		yCmd[3] = MoveType.HOME.getByte();

		if (!yQueue.isEmpty()) {
			yQueue.clear();
		}
		log.debug("#Homes: Y=" + mModel.getYHomeCnt());

		itcp.sendMotorCmd(yCmd);
		return ensureMovementCompletes();
	}

	private boolean homeZ() {
		byte[] zCmd = new byte[4];
		zCmd[0] = 0;
		zCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		zCmd[2] = this.getZAxis();
		zCmd[3] = MoveType.HOME.getByte();

		if (!zQueue.isEmpty()) {
			zQueue.clear();
		}

		log.debug("#Homes: Z=" + mModel.getZHomeCnt());
		itcp.sendMotorCmd(zCmd);
		return ensureMovementCompletes();
	}

	private String pollQueueByAxis(byte axis) throws InterruptedException {
		if (MotorAxis.findByByte(axis) == MotorAxis.XAXIS) {
			return xQueue.poll(MOTOR_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} else if (MotorAxis.findByByte(axis) == MotorAxis.YAXIS) {
			return yQueue.poll(MOTOR_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} else if (MotorAxis.findByByte(axis) == MotorAxis.ZAXIS) {
			return zQueue.poll(MOTOR_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		}
		throw new InterruptedException(
				"Unable to reverse home " + MotorAxis.findByByte(axis).getAxisString() + ".");
	}

	private float getPositionByAxis(byte axis) {
		if (MotorAxis.findByByte(axis) == MotorAxis.XAXIS) {
			return getXPos();
		} else if (MotorAxis.findByByte(axis) == MotorAxis.YAXIS) {
			return getYPos();
		} else if (MotorAxis.findByByte(axis) == MotorAxis.ZAXIS) {
			return getZPos();
		}
		return 0;
	}

	private void setLimitByAxis(byte axis, float limit) {
		if (MotorAxis.findByByte(axis) == MotorAxis.XAXIS) {
			this.setXLimit(limit);
		}
		if (MotorAxis.findByByte(axis) == MotorAxis.YAXIS) {
			this.setYLimit(limit);
		}
		if (MotorAxis.findByByte(axis) == MotorAxis.ZAXIS) {
			this.setZLimit(limit);
		}
	}

	private void clearQueueByAxis(byte axis) {
		if (this.getXAxis() == axis) {
			xQueue.clear();
		} else if (this.getYAxis() == axis) {
			yQueue.clear();
		} else if (this.getZAxis() == axis) {
			zQueue.clear();
		}
	}

	private boolean checkHomingOperationsNotAllowed() {
		return !ChipAlignmentModel.isEnabledAllHomingOperations();
	}

	/**
	 * Blocks until the movement of all axes completes or times out, requesting
	 * motor updates while waiting.
	 *
	 * @return boolean success
	 */
	@AfterServoControlGen2Methods
	public synchronized boolean ensureMovementCompletes() {
		// Responses queued before this call are discarded, so an old stopped report cannot end the
		// wait at once.
		xQueue.clear();
		yQueue.clear();
		zQueue.clear();
		boolean xf = false;
		boolean yf = false;
		boolean zf = false;
		long timer = System.currentTimeMillis();
		String xCurrentPosition = null;
		String yCurrentPosition = null;
		String zCurrentPosition = null;
		mModel.setAllMoving(true);
		long timeout;
		if (mModel.isHoming()) {
			timeout = System.currentTimeMillis() + HOMING_TIMEOUT;
		} else {
			timeout = System.currentTimeMillis() + NORMAL_MOVE_TIMEOUT;
		}

		// Continuously send request move updates over TCP until we know that
		// there is no movement or until
		// a timeout occurs.
		while (true) {
			long currentTime = System.currentTimeMillis();

			// timer starts at the current time, so no request goes out until more than 15 ms have
			// passed. After that, timer is pushed to now + 15, so requests repeat about every 30
			// ms of loop time. Each unfinished axis adds up to 60 ms of polling per pass.
			if (!xf && currentTime > timer + REQUEST_UPDATE_INTERVAL_MS) {
				requestMotorUpdate(this.getXAxis());
			}
			if (!yf && currentTime > timer + REQUEST_UPDATE_INTERVAL_MS) {
				requestMotorUpdate(this.getYAxis());
			}
			if (!zf && currentTime > timer + REQUEST_UPDATE_INTERVAL_MS) {
				requestMotorUpdate(this.getZAxis());
			}

			if (!xf) {
				try {
					xCurrentPosition = xQueue.poll(MOTOR_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					log.error("Error while ensuring movement completes", e);
					break;
				}

				if (xCurrentPosition != null) {
					updateModel(xCurrentPosition);

					// An axis counts as finished on HomeEnd, on Normal while not moving, or on
					// Error. A true result therefore means every axis stopped reporting motion,
					// not that every move succeeded.
					if (mModel.getXStatus() == ChipAlignmentModel.ServoStatus.HomeEnd) {
						xf = true;
					} else if (mModel.isXMoving() == false
						&& mModel.getXStatus() == ChipAlignmentModel.ServoStatus.Normal) {
						xf = true;
					} else if (mModel.getXStatus() == ChipAlignmentModel.ServoStatus.Error) {
						xf = true;
					}
				}
			}
			if (!yf) {
				try {
					yCurrentPosition = yQueue.poll(MOTOR_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					log.error("Error while ensuring movement completes", e);
					break;
				}

				if (yCurrentPosition != null) {
					updateModel(yCurrentPosition);
					if (mModel.getYStatus() == ChipAlignmentModel.ServoStatus.HomeEnd) {
						yf = true;
					} else if (mModel.isYMoving() == false
						&& mModel.getYStatus() == ChipAlignmentModel.ServoStatus.Normal) {
						yf = true;
					} else if (mModel.getYStatus() == ChipAlignmentModel.ServoStatus.Error) {
						yf = true;
					}
				}
			}
			if (!zf) {
				try {
					zCurrentPosition = zQueue.poll(MOTOR_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					log.error("Error while ensuring movement completes", e);
					break;
				}

				if (zCurrentPosition != null) {
					updateModel(zCurrentPosition);
					if (mModel.getZStatus() == ChipAlignmentModel.ServoStatus.HomeEnd) {
						zf = true;
					} else if (mModel.isZMoving() == false
						&& mModel.getZStatus() == ChipAlignmentModel.ServoStatus.Normal) {
						zf = true;
					} else if (mModel.getZStatus() == ChipAlignmentModel.ServoStatus.Error) {
						zf = true;
					}
				}
			}

			if (currentTime > (timer + REQUEST_UPDATE_INTERVAL_MS)) {
				timer = System.currentTimeMillis() + REQUEST_UPDATE_INTERVAL_MS;
			}

			if (xf && yf && zf) {
				mModel.setAllMoving(false);

				// Normal completion
				return true;
			}

			// Timed out completion
			if (currentTime > timeout) {
				log.error("Movement Timed out");
				break;
			}
		}

		// After a timeout or an interrupted poll, false is returned only while the model still
		// shows an axis moving; otherwise the result is true.
		if (mModel.isAnyMoving()) {
			resetMotorState();
			mModel.setIsHoming(false);
			if (!mModel.isHoming() && mModel.getStopAlign()) {
				mModel.setIsAligning(false);
				// A caught InterruptedException clears the thread's interrupt status. It is raised
				// again here only when alignment is being stopped, so callers further up can see
				// it.
				Thread.currentThread().interrupt();
			}
			return false;
		}
		return true;
	}

	@AfterServoControlGen2Methods
	@Override
	public synchronized boolean ensureMovementGetsClose() {
		xQueue.clear();
		yQueue.clear();
		zQueue.clear();
		boolean xf = false;
		boolean yf = false;
		boolean zf = false;
		long timer = System.currentTimeMillis();
		String xCurrentPosition = null;
		String xPreviousPosition = null;
		String yCurrentPosition = null;
		String yPreviousPosition = null;
		String zCurrentPosition = null;
		String zPreviousPosition = null;
		mModel.setAllMoving(true);
		long timeout;
		if (mModel.isHoming()) {
			timeout = System.currentTimeMillis() + HOMING_TIMEOUT;
		} else {
			timeout = System.currentTimeMillis() + NORMAL_MOVE_TIMEOUT;
		}

		// Continuously send request move updates over TCP until the position
		// stops changing or until
		// a timeout occurs.
		while (true) {
			long currentTime = System.currentTimeMillis();

			if (!xf && currentTime > timer + REQUEST_UPDATE_INTERVAL_MS) {
				requestMotorUpdate(this.getXAxis());
			}
			if (!yf && currentTime > timer + REQUEST_UPDATE_INTERVAL_MS) {
				requestMotorUpdate(this.getYAxis());
			}
			if (!zf && currentTime > timer + REQUEST_UPDATE_INTERVAL_MS) {
				requestMotorUpdate(this.getZAxis());
			}

			if (!xf) {
				try {
					xCurrentPosition = xQueue.poll(MOTOR_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					log.error("Error while ensuring movement completes", e);
					break;
				}

				if (xCurrentPosition != null) {
					updateModel(xCurrentPosition);

					if (mModel.getXStatus() == ChipAlignmentModel.ServoStatus.HomeEnd) {
						xf = true;
					} else if (xCurrentPosition.equals(xPreviousPosition)) {
						xf = true;
					} else if (mModel.getXStatus() == ChipAlignmentModel.ServoStatus.Error) {
						xf = true;
					}
					xPreviousPosition = xCurrentPosition;
				}
			}
			if (!yf) {
				try {
					yCurrentPosition = yQueue.poll(MOTOR_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					log.error("Error while ensuring movement completes", e);
					break;
				}

				if (yCurrentPosition != null) {
					updateModel(yCurrentPosition);
					if (mModel.getYStatus() == ChipAlignmentModel.ServoStatus.HomeEnd) {
						yf = true;
					} else if (yCurrentPosition.equals(yPreviousPosition)) {
						yf = true;
					} else if (mModel.getYStatus() == ChipAlignmentModel.ServoStatus.Error) {
						yf = true;
					}
					yPreviousPosition = yCurrentPosition;
				}
			}
			if (!zf) {
				try {
					zCurrentPosition = zQueue.poll(MOTOR_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					log.error("Error while ensuring movement completes", e);
					break;
				}

				if (zCurrentPosition != null) {
					updateModel(zCurrentPosition);
					if (mModel.getZStatus() == ChipAlignmentModel.ServoStatus.HomeEnd) {
						zf = true;
					} else if (zCurrentPosition.equals(zPreviousPosition)) {
						zf = true;
					} else if (mModel.getZStatus() == ChipAlignmentModel.ServoStatus.Error) {
						zf = true;
					}
					zPreviousPosition = zCurrentPosition;
				}
			}

			if (currentTime > (timer + REQUEST_UPDATE_INTERVAL_MS)) {
				timer = System.currentTimeMillis() + REQUEST_UPDATE_INTERVAL_MS;
			}

			if (xf && yf && zf) {
				mModel.setAllMoving(false);

				// Normal completion
				log.debug("Movement Completed");
				break;
			}

			// Timed out completion
			if (currentTime > timeout) {
				break;
			}

			// Stop aligning flag is set in the middle of a move
			if (mModel.getStopAlign()) {
				log.debug("Stop Aligning flag set in the middle of a move, "
						+ "stopping position updates");
				mModel.setIsAligning(false);
				mModel.setStopAlign(false);
				break;
			}
		}

		if (mModel.isAnyMoving()) {
			resetMotorState();
			mModel.setIsHoming(false);
			if (!mModel.isHoming() && mModel.getStopAlign()) {
				mModel.setIsAligning(false);
				Thread.currentThread().interrupt();
			}
			return false;
		}
		return true;
	}

	/**
	 * Resets motor state. Clears queues and sets the all moving variable to
	 * false
	 */
	private void resetMotorState() {
		xQueue.clear();
		yQueue.clear();
		zQueue.clear();
		mModel.setAllMoving(false);
	}

	/**
	 * Moves the motor to a position.
	 *
	 * @param x
	 *            - X position
	 * @param y
	 *            - Y position
	 * @param z
	 *            - Z position
	 * @throws InterruptedException
	 */
	@AfterServoControlGen2Methods
	@Override
	public void moveAllAbsolute(float x, float y, float z) throws InterruptedException {
		// Calculates relative movements.
		this.moveAllRelative(x - this.getXPos(), y - this.getYPos(), z - this.getZPos());
	}

	/**
	 * Sends a request to update the homes on a given axis.
	 *
	 * @param axis
	 *            - axis to have updated
	 * @throws InterruptedException
	 */
	@AfterServoControlGen2Methods
	@Override
	public void updateNumberHomes(byte axis) throws InterruptedException {
		byte[] cmd = new byte[8];
		cmd[0] = 0;
		cmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		cmd[2] = axis;
		cmd[3] = MoveType.REQUEST.getByte();
		itcp.sendMotorCmd(cmd);
		String response = "";
		if (axis == this.getXAxis()) {
			response = xQueue.poll(MOTOR_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} else if (axis == this.getYAxis()) {
			response = yQueue.poll(MOTOR_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} else if (axis == this.getZAxis()) {
			response = zQueue.poll(MOTOR_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		}

		if (response != null) {
			updateModel(response);
		}
	}

	@AfterServoControlGen2Methods
	@Override
	public void moveAllAbsolute(float x, float y, float z, float minimum) throws InterruptedException {
		byte[] xCmd = new byte[8];
		byte[] yCmd = new byte[8];
		byte[] zCmd = new byte[8];

		// Set up variables and indices.
		xCmd[0] = 0;
		xCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		xCmd[2] = this.getXAxis();
		xCmd[3] = MoveType.ABSOLUTE.getByte();
		yCmd[0] = 0;
		yCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		yCmd[2] = this.getYAxis();
		yCmd[3] = MoveType.ABSOLUTE.getByte();
		zCmd[0] = 0;
		zCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		zCmd[2] = this.getZAxis();
		zCmd[3] = MoveType.ABSOLUTE.getByte();

		boolean moveX = false;
		boolean moveY = false;
		boolean moveZ = false;
		// Check if we should move.
		if (Math.abs(x - this.getPos(this.getXAxis())) >= minimum) {
			moveX = true;
		}
		if (Math.abs(y - this.getPos(this.getYAxis())) >= minimum) {
			moveY = true;
		}
		if (Math.abs(z - this.getPos(this.getZAxis())) >= minimum) {
			moveZ = true;
		}

		// Determine the move direction and adjust accordingly.
		boolean newMoveDirectionX = ((x - this.getPos(this.getXAxis())) > 0);
		// A target that is not above the current position is lowered by the backlash. Moving from
		// 5.0 to 4.0 with backlash 0.01 sends an absolute target of 3.99.
		if (newMoveDirectionX == false && moveX) {
			x = x - mModel.getXBacklash();
		}

		boolean newMoveDirectionY = ((y - this.getPos(this.getYAxis())) > 0);
		if (newMoveDirectionY == false && moveY) {
			y = y - mModel.getYBacklash();
		}
		boolean newMoveDirectionZ = ((z - this.getPos(this.getZAxis())) > 0);
		if (newMoveDirectionZ == false && moveZ) {
			z = z - mModel.getZBacklash();
		}
		if (moveX) {
			lastMoveDirection[this.getXAxis()] = newMoveDirectionX;
		}
		if (moveY) {
			lastMoveDirection[this.getYAxis()] = newMoveDirectionY;
		}
		if (moveZ) {
			lastMoveDirection[this.getZAxis()] = newMoveDirectionZ;
		}

		// Send the bytes.
		byte[] xDistance = floatToByte(x);
		byte[] yDistance = floatToByte(y);
		byte[] zDistance = floatToByte(z);
		for (int i = 4; i < xCmd.length; i++) {
			xCmd[i] = xDistance[i - 4];
			yCmd[i] = yDistance[i - 4];
			zCmd[i] = zDistance[i - 4];
		}

		if (!xQueue.isEmpty()) {
			xQueue.clear();
		}
		if (!yQueue.isEmpty()) {
			yQueue.clear();
		}
		if (!zQueue.isEmpty()) {
			zQueue.clear();
		}

		if (moveX) {
			itcp.sendMotorCmd(xCmd);
		}

		if (moveY) {
			itcp.sendMotorCmd(yCmd);
		}

		if (moveZ) {
			itcp.sendMotorCmd(zCmd);
		}

		boolean xf = false;
		boolean yf = false;
		boolean zf = false;

		if (!moveX) {
			xf = true;
		}
		if (!moveY) {
			yf = true;
		}
		if (!moveZ) {
			zf = true;
		}

		// Each pass requests a fresh report and waits up to 5000 ms for it. A timed-out poll
		// passes null to updateModel, which ignores it, so the axis is judged from its last-known
		// state. The loop ends when every commanded axis reports stopped or Error, or once
		// NORMAL_MOVE_TIMEOUT has passed, so a controller that stops replying cannot hold it.
		long timeout = System.currentTimeMillis() + NORMAL_MOVE_TIMEOUT;
		do {

			if (!xf) {
				requestMotorUpdate(this.getXAxis());
				
				this.updateModel(xQueue.poll(5000, TimeUnit.MILLISECONDS));
				if (mModel.isXMoving() == false) {
					xf = true;
				} else if (mModel.getXStatus() == ChipAlignmentModel.ServoStatus.Error) {
					xf = true;
				}
			}
			if (!yf) {
				requestMotorUpdate(this.getYAxis());
				this.updateModel(yQueue.poll(5000, TimeUnit.MILLISECONDS));
				if (mModel.isYMoving() == false) {
					yf = true;
				} else if (mModel.getYStatus() == ChipAlignmentModel.ServoStatus.Error) {
					yf = true;
				}
			}
			if (!zf) {
				requestMotorUpdate(this.getZAxis());
				this.updateModel(zQueue.poll(5000, TimeUnit.MILLISECONDS));
				if (mModel.isZMoving() == false) {
					zf = true;
				} else if (mModel.getZStatus() == ChipAlignmentModel.ServoStatus.Error) {
					zf = true;
				}
			}
		} while ((!xf || !yf || !zf) && System.currentTimeMillis() <= timeout);
	}

	/**
	 *
	 * @param x
	 *            - x coord in pixels
	 * @param y
	 *            - y coord in pixels
	 * @return - the directions in which the move was bounded, or null
	 * @throws InterruptedException
	 */
	@AfterServoControlGen2Methods
	@Override
	public String moveXYRelativeCameraSpace(int x, int y) throws InterruptedException {
		return moveXYRelativeCameraSpace(x, y, false);
	}

	/**
	 *
	 * @param x
	 *            - x coord in pixels
	 * @param y
	 *            - y coord in pixels
	 * @param userInput
	 *            - if the move is user initiated or as a part of alignment
	 * @return - the directions in which the move was bounded, or null
	 * @throws InterruptedException
	 */
	@AfterServoControlGen2Methods
	@Override
	public String moveXYRelativeCameraSpace(int x, int y, boolean userInput) throws InterruptedException {
		String boundDirections = null;
		if (mModel.hasCameraImage()) {
			// The pixel is taken relative to the image centre and scaled by a fixed factor per
			// axis. With width 640 and x = 480, deltaX is (0.75 - 0.5) * 0.4 = 0.1. With height
			// 480 and y = 120, deltaY is (0.25 - 0.5) * 0.3024 = -0.0756. A click at the exact
			// centre moves nothing.
			float deltaX = (((float) x / mModel.getCamWidth()) - 0.5f) * CAMERA_IMAGE_WIDTH;
			float deltaY = (((float) y / mModel.getCamHeight()) - 0.5f) * CAMERA_IMAGE_HEIGHT;

			if (userInput && ChipAlignmentModel.isMotorLimitsEnabled()) {
				float targetPositionX = mModel.getXPos() + deltaX;
				float targetPositionY = mModel.getYPos() + deltaY;

				// X is checked against both ends independently, so both can be reported. Y uses
				// else-if and reports at most one. A bounded axis is zeroed while the other axis
				// still moves.
				if (targetPositionX < 0) {
					boundDirections = "-X";
					deltaX = 0;
				}
				if (targetPositionX > mModel.getXLimit()) {
					if (boundDirections == null) {
						boundDirections = "+X";
					} else {
						boundDirections += ", +X";
					}
					deltaX = 0;
				}
				if (targetPositionY < 0) {
					if (boundDirections == null) {
						boundDirections = "-Y";
					} else {
						boundDirections += ", -Y";
					}
					deltaY = 0;
				} else if (targetPositionY > mModel.getYLimit()) {
					if (boundDirections == null) {
						boundDirections = "+Y";
					} else {
						boundDirections += ", +Y";
					}
					deltaY = 0;
				}
			}
			// Z is never moved from camera space. Without a camera image nothing is sent and null
			// is returned.
			this.moveAllRelativeNonBlocking(deltaX, deltaY, 0);
		}
		return boundDirections;
	}

	/**
	 * Moves all axes by the given distances and waits for the movement to
	 * complete.
	 *
	 * @param x
	 *            - x distance
	 * @param y
	 *            - y distance
	 * @param z
	 *            - z distance
	 * @throws InterruptedException if an error occurs during movement. 
	 */
	@AfterServoControlGen2Methods
	@Override
	public void moveAllRelative(float x, float y, float z) throws InterruptedException {
		moveAllRelativeNonBlocking(x, y, z);
		this.ensureMovementCompletes();
	}

	/**
	 * Same operation as MoveAllRelative without waiting for the movement to
	 * complete.
	 *
	 * @param x
	 *            - x position to move
	 * @param y
	 *            - y position to move
	 * @param z
	 *            - z position to move
	 */
	@AfterServoControlGen2Methods
	public void moveAllRelativeNonBlocking(float x, float y, float z) {
		byte[] xCmd = new byte[8];
		byte[] yCmd = new byte[8];
		byte[] zCmd = new byte[8];

		// Set up variables and indices.
		xCmd[0] = 0;
		xCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		xCmd[2] = this.getXAxis();
		xCmd[3] = MoveType.RELATIVE.getByte();
		yCmd[0] = 0;
		yCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		yCmd[2] = this.getYAxis();
		yCmd[3] = MoveType.RELATIVE.getByte();
		zCmd[0] = 0;
		zCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		zCmd[2] = this.getZAxis();
		zCmd[3] = MoveType.RELATIVE.getByte();
		// Reversing direction adds the backlash to the requested distance. With the last X move
		// negative, backlash 0.01 and x = 0.5, the value sent is 0.51. Continuing in the same
		// direction sends x unchanged.
		if (x > 0 && !lastMoveDirection[this.getXAxis()]) {
			x = x + mModel.getXBacklash();
		}
		if (x < 0 && lastMoveDirection[this.getXAxis()]) {
			x = x - mModel.getXBacklash();
		}
		if (y > 0 && !lastMoveDirection[this.getYAxis()]) {
			y = y + mModel.getYBacklash();
		}
		if (y < 0 && lastMoveDirection[this.getYAxis()]) {
			y = y - mModel.getYBacklash();
		}
		if (z > 0 && !lastMoveDirection[this.getZAxis()]) {
			z = z + mModel.getZBacklash();
		}
		if (z < 0 && lastMoveDirection[this.getZAxis()]) {
			z = z - mModel.getZBacklash();
		}

		// Direction is recorded before the soft-limit adjustment. A move clamped to 0 still
		// updates the direction but is not sent. A zero request keeps the previous direction.
		if (x != 0.0f) {
			lastMoveDirection[this.getXAxis()] = x > 0.0f ? true : false;
		}
		if (y != 0.0f) {
			lastMoveDirection[this.getYAxis()] = y > 0.0f ? true : false;
		}
		if (z != 0.0f) {
			lastMoveDirection[this.getZAxis()] = z > 0.0f ? true : false;
		}

		x = adjustForMotorLimits(this.getXAxis(), x);
		y = adjustForMotorLimits(this.getYAxis(), y);
		z = adjustForMotorLimits(this.getZAxis(), z);

		// Send the bytes.
		byte[] xDistance = floatToByte(x);
		byte[] yDistance = floatToByte(y);
		byte[] zDistance = floatToByte(z);

		for (int i = 4; i < xCmd.length; i++) {
			xCmd[i] = xDistance[i - 4];
			yCmd[i] = yDistance[i - 4];
			zCmd[i] = zDistance[i - 4];
		}

		if (!xQueue.isEmpty()) {
			xQueue.clear();
		}
		if (!yQueue.isEmpty()) {
			yQueue.clear();
		}
		if (!zQueue.isEmpty()) {
			zQueue.clear();
		}

		// An axis whose final distance is exactly 0 gets no command, so it produces no movement
		// report.
		if (x != 0.0f) {
			itcp.sendMotorCmd(xCmd);
		}

		if (y != 0.0f) {
			itcp.sendMotorCmd(yCmd);
		}

		if (z != 0.0f) {
			itcp.sendMotorCmd(zCmd);
		}
	}

	/**
	 * Blocking version of MoveAllRelative.
	 *
	 * @param x
	 *            - x position to move
	 * @param y
	 *            - y position to move
	 * @param z
	 *            - z position to move
	 * @param timeout
	 *            not used
	 * @return always true
	 * @throws InterruptedException if error occurs during blocking operation
	 */
	@AfterServoControlGen2Methods
	@Override
	public boolean moveAllRelative(float x, float y, float z, long timeout) throws InterruptedException {
		this.moveAllRelativeNonBlocking(x, y, z);
		this.ensureMovementCompletes();
		return true;
	}

	/**
	 * Adjusts the movement of an axis based on the soft limits held in mModel
	 * object.
	 *
	 * If the axis starts within the soft limits and the move would leave them,
	 * the distance is shortened so the axis stops just inside the limit. If the
	 * axis starts outside the soft limits and the target is also outside, the
	 * move is ignored.
	 *
	 * This only applies when the soft limits are enabled.
	 *
	 * @param axis
	 *            byte binary axis number
	 * @param distance
	 * @return distance to move
	 */
	private float adjustForMotorLimits(byte axis, float distance) {
		// Check if soft limits are turned off
		if (!ChipAlignmentModel.isMotorLimitsEnabled()) {
			return distance;
		}
		float currentPosition = this.getPos(axis);
		float targetPosition = currentPosition + distance;
		// An axis number matching none of the three leaves the limit at 0.
		float limit = 0.0f;
		float movementBuffer = 0.005f;
		// Get the corresponding soft limits for X, Y, Z axis
		if (axis == this.getXAxis()) {
			limit = mModel.getXLimit();
		}
		if (axis == this.getYAxis()) {
			limit = mModel.getYLimit();
		}
		if (axis == this.getZAxis()) {
			limit = mModel.getZLimit();
		}
		// Current position is within soft limits
		if (currentPosition >= 0 && currentPosition <= limit) {
			if (targetPosition < 0) {
				distance = (-currentPosition) + movementBuffer;
			} else if (targetPosition > limit) {
				distance = (limit - currentPosition) - movementBuffer;
			}
		} else {
			// When the axis starts outside [0, limit], a move whose target is still outside is
			// dropped. One that lands inside is sent unchanged.
			if (targetPosition < 0 || targetPosition > limit) {
				distance = 0;
			}
		}
		return distance;
	}

	/**
	 * Moves axis to a given absolute position based on the final position. This
	 * implementation calculates a relative move using the difference between
	 * the final and current positions.
	 *
	 * It is ok to call this when the current position is out of bounds; if the
	 * target position is out of bounds, then moveRelative() will prevent it.
	 *
	 * @param axis
	 * @param position
	 * @throws InterruptedException
	 */
	@AfterServoControlGen2Methods
	@Override
	public void moveAbsolute(byte axis, float position) throws InterruptedException {
		// Calculate a relative distance to move the axis
		float distance = position - this.getPos(axis);
		// Insignificant distances are not moved
		if (Math.abs(distance) > 0.0003) {
			this.moveRelative(axis, distance);
		}
	}

	/**
	 * Calls moveRelativeNonBlocking() and waits for movement to complete.
	 *
	 * @param axis
	 *            axis number
	 * @param distance
	 *            desired distance to move
	 * @throws InterruptedException
	 */
	@AfterServoControlGen2Methods
	@Override
	public void moveRelative(byte axis, float distance) throws InterruptedException {
		moveRelativeNonBlocking(axis, distance);
		this.ensureMovementCompletes();
	}

	/**
	 * This is function is the nonblocking equivalent of MoveRelative. Clears
	 * the axis queue and sends the move command.
	 *
	 * @param axis
	 * @param distance
	 * @throws InterruptedException
	 */
	@Override
	@AfterServoControlGen2Methods
	public void moveRelativeNonBlocking(byte axis, float distance) throws InterruptedException {
		// Go further for the backlash
		if (distance > 0.0f && !lastMoveDirection[axis]) {
			distance += mModel.getBacklash()[axis - 1];
		}
		// Go further for the backlash
		if (distance < 0.0f && lastMoveDirection[axis]) {
			distance -= mModel.getBacklash()[axis - 1];
		}

		distance = adjustForMotorLimits(axis, distance);

		// Unlike moveAllRelativeNonBlocking, direction is recorded after clamping, and a distance
		// of 0 records a negative direction.
		lastMoveDirection[axis] = distance > 0.0f;

		// Construct the move command
		byte[] cmd = new byte[8];
		cmd[0] = 0; // Empty byte at beginning
		cmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		cmd[2] = axis;
		cmd[3] = MoveType.RELATIVE.getByte();
		byte dis[] = floatToByte(distance);
		for (int i = 4; i < cmd.length; i++) {
			cmd[i] = dis[i - 4];
		}
		// Clears move completion queue and sends the move command
		if (axis == this.getXAxis()) {
			if (!xQueue.isEmpty()) {
				xQueue.clear();
			}
			itcp.sendMotorCmd(cmd);
		} else if (axis == this.getYAxis()) {
			if (!yQueue.isEmpty()) {
				yQueue.clear();
			}
			itcp.sendMotorCmd(cmd);
		} else if (axis == this.getZAxis()) {
			if (!zQueue.isEmpty()) {
				zQueue.clear();
			}
			itcp.sendMotorCmd(cmd);
		}
	}

	/**
	 * Moves an axis by a relative distance without applying the soft limits,
	 * and waits for the movement to complete.
	 *
	 * @param axis
	 *            (binary)
	 * @param distance
	 *            (could be negative)
	 */
	@AfterServoControlGen2Methods
	@Override
	public void moveRelativeIgnoreBounds(byte axis, float distance) throws InterruptedException {
		if (distance > 0.0f && !lastMoveDirection[axis]) {
			distance += mModel.getBacklash()[axis - 1];
		}
		// Go further for the backlash
		if (distance < 0.0f && lastMoveDirection[axis]) {
			distance -= mModel.getBacklash()[axis - 1];
		}
		lastMoveDirection[axis] = (distance > 0.0f);
		// NOTE: distance is not adjusted to prevent going out of bounds of the
		// soft limits.
		byte[] cmd = new byte[8];
		cmd[0] = 0; // Empty byte at beginning
		cmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		cmd[2] = axis;
		cmd[3] = MoveType.RELATIVE.getByte();
		byte dis[] = floatToByte(distance);
		for (int i = 4; i < cmd.length; i++) {
			cmd[i] = dis[i - 4];
		}
		// Clears move completion queue and sends the move command
		if (axis == this.getXAxis()) {
			if (!xQueue.isEmpty()) {
				xQueue.clear();
			}
			itcp.sendMotorCmd(cmd);
		} else if (axis == this.getYAxis()) {
			if (!yQueue.isEmpty()) {
				yQueue.clear();
			}
			itcp.sendMotorCmd(cmd);
		} else if (axis == this.getZAxis()) {
			if (!zQueue.isEmpty()) {
				zQueue.clear();
			}
			itcp.sendMotorCmd(cmd);
		}

		this.ensureMovementCompletes();
	}

	/**
	 * Returns the postion of the axis chosen.
	 *
	 * @param axis
	 *            any of the three axis
	 * @return position
	 */
	public float getPos(byte axis) {

		if (axis == this.getXAxis()) {
			return this.getXPos();
		} else if (axis == this.getYAxis()) {
			return this.getYPos();
		} else if (axis == this.getZAxis()) {
			return this.getZPos();
		}

		// -1 marks an axis number other than 1 to 3. It falls outside the [0, limit] range used by
		// adjustForMotorLimits.
		return -1.0f;
	}

	/**
	 * Gets position.
	 * 
	 * @return a float array of the three main positions.
	 */
	@Override
	public float[] getPos() {
		return new float[]{this.getXPos(), this.getYPos(), this.getZPos()};
	}

	/**
	 * @return - the current x position
	 */
	@Override
	public float getXPos() {
		// After a negative move the model position is offset by the backlash. With model 2.000,
		// backlash 0.010 and the last move negative, 2.010 is reported; after a positive move it
		// is 2.000. All absolute-move and soft-limit math in this class goes through these
		// corrected values.
		if (lastMoveDirection[this.getXAxis()]) {
			return mModel.getXPos();
		} else {
			return mModel.getXPos() + mModel.getXBacklash();
		}
	}

	/**
	 * @return - the current y position
	 */
	@Override
	public float getYPos() {
		if (lastMoveDirection[this.getYAxis()]) {
			return mModel.getYPos();
		} else {
			return mModel.getYPos() + mModel.getYBacklash();
		}
	}

	/**
	 * @return - the current z position
	 */
	@Override
	public float getZPos() {
		if (lastMoveDirection[this.getZAxis()]) {
			return mModel.getZPos();
		} else {
			return mModel.getZPos() + mModel.getZBacklash();
		}
	}

	/**
	 * Gets the X-axis' number.
	 *
	 * @return the x-axis number
	 */
	@Override
	public byte getXAxis() {
		return MotorAxis.XAXIS.getAxis();
	}

	/**
	 * @return - the y-axis number
	 */
	@Override
	public byte getYAxis() {
		return MotorAxis.YAXIS.getAxis();
	}

	/**
	 * @return - the z-axis number
	 */
	@Override
	public byte getZAxis() {
		return MotorAxis.ZAXIS.getAxis();
	}

	@Override
	public void setXLimit(float limit) {
		ChipAlignmentModel.setXLimit(limit);
	}

	@Override
	public void setYLimit(float limit) {
		ChipAlignmentModel.setYLimit(limit);
	}

	@Override
	public void setZLimit(float limit) {
		ChipAlignmentModel.setZLimit(limit);
	}

	/**
	 * Clears the response queues.
	 *
	 */
	@AfterServoControlGen2Methods
	@Override
	public void clear() {
		xQueue.clear();
		yQueue.clear();
		zQueue.clear();
	}

	/**
	 * Removes the backlash.
	 *
	 */
	@AfterServoControlGen2Methods
	@Override
	public void removeBacklash() throws InterruptedException {
		// If the last move was positive with backlash b, this sends -(0.05 + b) and then +(0.05 +
		// b). If it was negative, it sends -0.05 and then +(0.05 + b). Either way the last
		// direction ends positive, so the position getters report the model position without the
		// backlash offset.
		this.moveAllRelative((float) -0.05, (float) -0.05, (float) -0.05);
		this.moveAllRelative((float) 0.05, (float) 0.05, (float) 0.05);
	}

	/**
	 * Converts an inputted float into a sequence of bytes to be sent across the
	 * network. The byte array has a length of 4.
	 *
	 * @param value
	 * @return byte[] sequence of bytes
	 */
	private byte[] floatToByte(float value) {

		// Zero is written as four zero bytes. Because -0.0f == 0.0f, a negative zero also takes
		// this branch and loses its sign bit. Other values use the 4-byte IEEE 754 big-endian
		// form, so 1.0f becomes 3F 80 00 00.
		if (value == 0.0f) {
			byte[] b = {0x0000, 0x0000, 0x0000, 0x0000};
			return b;
		}
		ByteBuffer b = ByteBuffer.allocate(Float.BYTES);
		b.order(ByteOrder.BIG_ENDIAN);
		b.putFloat(value).array();
		return b.array();
	}

	/**
	 * Send an update request on the chosen axis.
	 *
	 * @param axis
	 */
	private void requestMotorUpdate(byte axis) {

		// Layout of every 8-byte command: byte 0 is 0, byte 1 the command id, byte 2 the axis
		// number, byte 3 the MoveType, and bytes 4 to 7 a big-endian float. A REQUEST leaves the
		// float as four zero bytes.
		byte[] cmd = new byte[8];
		cmd[0] = 0;
		cmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		cmd[2] = axis;
		cmd[3] = MoveType.REQUEST.getByte();
		itcp.sendMotorCmd(cmd);
	}

	public String getModelLoggingValues() {
		return mModel.toString();
	}
}
