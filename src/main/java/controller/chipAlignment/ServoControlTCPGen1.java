package controller.chipAlignment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import model.chipAlignment.ChipAlignmentModel;
import model.chipAlignment.ChipAlignmentModel.ServoStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controls servo motors along 3 axes by sending move commands through the
 * viewer communicator and reading status messages from per-axis queues.
 */
public class ServoControlTCPGen1 extends ServoControlTCP implements IServoCommunicator {
	private static final Logger log = LogManager.getLogger(ServoControlTCPGen1.class);

	// This flag is used for backlash elimination
	// true: positive move direction (not backlash direction)
	// false: negative move direction.
	private boolean[] lastMoveDirection = new boolean[4];

	private static final byte UI_TO_RIO_MOVE_COMMAND_ID = (byte)0x03; // Identifier for commands from GUI to motion controller.

	/**
	 * Each byte value goes into byte 3 of a command. updateNumberHomes sends REQUEST to obtain a
	 * status reply with the home count.
	 */
	private enum MoveType {
		REQUEST((byte)0),
		ABSOLUTE((byte)1),
		RELATIVE((byte)2),
		HOME((byte)3);

		private final byte b;

		private MoveType(byte b) {
			this.b = b;
		}

		public byte getByte() {
			return this.b;
		}
	}

	public ServoControlTCPGen1(ChipAlignmentModel model, IWolfViewerCommunicator itcp) {
    	super(model, itcp);
	}

	/**
	 * Route a status message to the queue of the axis it belongs to.
	 */
	public void receiveResponse(String str) {
		// Only the leading axis id is parsed here; the whole message is queued and parsed again by
		// updateModel. Messages for axis 0 or an unknown axis are dropped.
		StringTokenizer st = new StringTokenizer(str, "/");
		byte axis = Byte.parseByte(st.nextToken());

		if (axis != 0) {
			if (axis == getXAxis())
				xQueue.add(str);
			else if (axis == getYAxis())
				yQueue.add(str);
			else if (axis == getZAxis())
				zQueue.add(str);
		}
	}

	/**
	 * Parse a status message and store position, limit switches, status and
	 * home count of its axis in the model.
	 */
	public void updateModel(String arg) {
		// A timed-out poll passes null here; returning leaves the model as it was.
		if (arg == null)
			return;

		// Expected format is "id/pos/min/max/event/homeCnt". A missing field throws
		// NoSuchElementException and a non-numeric one NumberFormatException. Id 0 and ids other
		// than the three axes are parsed but change nothing.
		StringTokenizer st = new StringTokenizer(arg, "/");
		byte id = Byte.parseByte(st.nextToken());
		float pos = Float.parseFloat(st.nextToken());
		boolean min = Boolean.parseBoolean(st.nextToken());
		boolean max = Boolean.parseBoolean(st.nextToken());
		byte event = Byte.parseByte(st.nextToken());
		short homeCnt = Short.parseShort(st.nextToken());

		// The motor ID must be a value other than 0
		if (id != 0) {
			if (id == getXAxis()) {
				mModel.setXPos(pos);
				mModel.setIsXMin(min);
				mModel.setIsXMax(max);

				// Event 0 is Normal, 1 MoveEnd and 2 HomeEnd; any other value is treated as Error.
				if (event == 0)
					mModel.setXStatus(ServoStatus.Normal);
				else if (event == 1)
					mModel.setXStatus(ServoStatus.MoveEnd);
				else if (event == 2)
					mModel.setXStatus(ServoStatus.HomeEnd);
				else
					mModel.setXStatus(ServoStatus.Error);
				mModel.setXHomeCnt(homeCnt);
			}
			else if (id == getYAxis()) {
				mModel.setYPos(pos);
				mModel.setIsYMin(min);
				mModel.setIsYMax(max);

				if (event == 0)
					mModel.setYStatus(ServoStatus.Normal);
				else if (event == 1)
					mModel.setYStatus(ServoStatus.MoveEnd);
				else if (event == 2)
					mModel.setYStatus(ServoStatus.HomeEnd);
				else
					mModel.setYStatus(ServoStatus.Error);
				mModel.setYHomeCnt(homeCnt);
			}
			else if (id == getZAxis()) {
				mModel.setZPos(pos);
				mModel.setIsZMin(min);
				mModel.setIsZMax(max);

				if (event == 0)
					mModel.setZStatus(ServoStatus.Normal);
				else if (event == 1)
					mModel.setZStatus(ServoStatus.MoveEnd);
				else if (event == 2)
					mModel.setZStatus(ServoStatus.HomeEnd);
				else
					mModel.setZStatus(ServoStatus.Error);
				mModel.setZHomeCnt(homeCnt);
			}
		}
	}

	/**
	 * Nothing to connect in this implementation; always reports success.
	 */
	@Override
	public boolean connect() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see controller.chipAlignment.ServoControlTCP#disconnect()
	 */
	@Override
	public void disconnect() {
	}

	@Override
	public boolean homeAll() {
		// Determine that homing is requested and must commence.

		// Validate requirement for homing, first with the relative move to no position... and then with number of homes.
		try {
			// The zero relative move updates each axis status before the home counts are
			// requested. If interrupted, the method returns false without homing.
			moveAllRelative(0.0f, 0.0f, 0.0f);
			updateNumberHomes(getXAxis());
			updateNumberHomes(getYAxis());
			updateNumberHomes(getZAxis());
		} catch (InterruptedException e) {
			log.error("Error updating number of homes.", e);
			Thread.currentThread().interrupt();
			return false;
		}

		// Home only if forced or if no axis has homed yet.
		if (!mModel.isForceHome() && (mModel.getXHomeCnt() > 0 || mModel.getYHomeCnt() > 0 || mModel.getZHomeCnt() > 0))
			return true;
		else {
			// Always reset the flag...
			mModel.setForceHome(false);
			// ..and then perform the actual command.
			return home();
		}
	}

	/**
	 * Send home commands to all axes and wait up to 30 seconds for them to finish.
	 */
	private boolean home() {
		try {
			updateNumberHomes(getXAxis());
			updateNumberHomes(getYAxis());
			updateNumberHomes(getZAxis());

			// Home commands carry no distance, so they are 4 bytes instead of the 8 used by moves:
			// zero, command id, axis, move type.
			byte[] xCmd = new byte[4];
			byte[] yCmd = new byte[4];
			byte[] zCmd = new byte[4];

			xCmd[0] = 0;
			xCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
			xCmd[2] = getXAxis();
			xCmd[3] = MoveType.HOME.getByte();

			yCmd[0] = 0;
			yCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
			yCmd[2] = getYAxis();
			yCmd[3] = MoveType.HOME.getByte();

			zCmd[0] = 0;
			zCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
			zCmd[2] = getZAxis();
			zCmd[3] = MoveType.HOME.getByte();

			// Clear queues of any lingering status messages
			if (!xQueue.isEmpty())
				xQueue.clear();
			if (!yQueue.isEmpty())
				yQueue.clear();
			if (!zQueue.isEmpty())
				zQueue.clear();
			log.debug("#Homes: X=" + mModel.getXHomeCnt() + ", Y=" + mModel.getYHomeCnt() + ", Z=" + mModel.getZHomeCnt());

			// Homing commands
			boolean xf = false;
			boolean yf = false;
			boolean zf = false;

			itcp.sendMotorCmd(xCmd);
			itcp.sendMotorCmd(yCmd);
			itcp.sendMotorCmd(zCmd);

			// The 30 s deadline is checked only after a full round, and each round can wait up to
			// 1 s per unfinished axis, so homing can take about 33 s before false is returned.
			long startTime = System.currentTimeMillis();
			boolean errorOccured = false;

			// Watch for duration of required homing.
			do {
				if (!xf) {
					String  xvalue = xQueue.poll(1000, TimeUnit.MILLISECONDS);

					if (xvalue != null) {
						updateModel(xvalue);

						if (mModel.getXStatus() == ServoStatus.HomeEnd) {
							xf = true;
						} else if (mModel.getXStatus() == ServoStatus.Error) {
							xf = true;
							errorOccured = true;
						}
					}
				}

				if (!yf) {
					String yvalue = yQueue.poll(1000, TimeUnit.MILLISECONDS);

					if(yvalue != null) {
						updateModel(yvalue);

						if (mModel.getYStatus() == ServoStatus.HomeEnd) {
							yf = true;
						} else if (mModel.getYStatus() == ServoStatus.Error) {
							yf = true;
							errorOccured = true;
						}
					}
				}

				if (!zf) {
					String zvalue = zQueue.poll(1000, TimeUnit.MILLISECONDS);
					if(zvalue != null) {
						updateModel(zvalue);

						if (mModel.getZStatus() == ServoStatus.HomeEnd) {
							zf = true;
						} else if (mModel.getZStatus() == ServoStatus.Error) {
							zf = true;
							errorOccured = true;
						}
					}
				}

				// An axis that reports Error is no longer polled, but the method still waits for
				// the others before returning false.
				if (xf && yf && zf) {
					if (errorOccured)
						return false;
					else {
						log.info("Returning from home() x " + xf + " y " + yf + " z " + zf);
						return true;
					}
				}
			} while (System.currentTimeMillis() - startTime <= HOMING_TIMEOUT);

			return false;
		} catch (InterruptedException e) {
			// Interruption returns false; the exception is not rethrown.
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * controller.chipAlignment.ServoControlTCP#moveAllAbsolute(float,
	 * float, float)
	 */
	@Override
	public void moveAllAbsolute(float x, float y, float z) throws InterruptedException {
		// Default minimum distance below which an axis is not moved.
		moveAllAbsolute(x, y, z, 0.0005f);
	}

	/**
	 * Update number of times the servos have homed.
	 */
	@Override
	public void updateNumberHomes(byte axis) throws InterruptedException {
		// Bytes 4 to 7 stay zero, so the request carries a zero distance.
		byte[] cmd = new byte[8];
		cmd[0] = 0;
		cmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		cmd[2] = axis;
		cmd[3] = MoveType.REQUEST.getByte();	// Move type from GUI to motor controller
		itcp.sendMotorCmd(cmd);

		// Send command until reply is received. This is a situation in which a request-response handshake is required.
		String response;

		// For axes 1 to 3 the request is resent every second with no limit until a reply arrives.
		do {
			itcp.sendMotorCmd(cmd);
			response = "";

			if (axis == getXAxis())
				response = xQueue.poll(1000, TimeUnit.MILLISECONDS);
			else if (axis == getYAxis())
				response = yQueue.poll(1000, TimeUnit.MILLISECONDS);
			else if (axis == getZAxis())
				response = zQueue.poll(1000, TimeUnit.MILLISECONDS);
		} while(response == null);

		updateModel(response);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * controller.chipAlignment.ServoControlTCP#moveAllAbsolute(float,
	 * float, float, float)
	 */
	@Override
	public void moveAllAbsolute(float x, float y, float z, float minimum) throws InterruptedException {
		byte[] xCmd = new byte[8];
		byte[] yCmd = new byte[8];
		byte[] zCmd = new byte[8];

		xCmd[0] = 0;
		xCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		xCmd[2] = getXAxis();
		xCmd[3] = MoveType.ABSOLUTE.getByte();

		yCmd[0] = 0;
		yCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		yCmd[2] = getYAxis();
		yCmd[3] = MoveType.ABSOLUTE.getByte();

		zCmd[0] = 0;
		zCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		zCmd[2] = getZAxis();
		zCmd[3] = MoveType.ABSOLUTE.getByte();

		// Determine which of the 3 axes need to move
		boolean moveX = false;
		boolean moveY = false;
		boolean moveZ = false;

		// Distance and direction are measured against the backlash-corrected position from getPos,
		// not the raw model value.
		if (Math.abs(x - getPos(getXAxis())) >= minimum)
			moveX = true;

		if (Math.abs(y - getPos(getYAxis())) >= minimum)
			moveY = true;

		if (Math.abs(z - getPos(getZAxis())) >= minimum)
			moveZ = true;

		// A move toward smaller positions has its target reduced by the backlash. While the last
		// direction is negative, getXPos adds the backlash back, so the reported position equals
		// the requested one. Example: at 1.0 with backlash 0.01, a target of 0.8 is sent as 0.79,
		// the controller reports 0.79 and getXPos returns 0.80.
		boolean newMoveDirectionX = x - getPos(getXAxis()) > 0;
		if (!newMoveDirectionX && moveX)
			x -= mModel.getXBacklash();

		boolean newMoveDirectionY = y - getPos(getYAxis()) > 0;
		if (!newMoveDirectionY && moveY)
			y -= mModel.getYBacklash();

		boolean newMoveDirectionZ = z - getPos(getZAxis()) > 0;
		if (!newMoveDirectionZ && moveZ)
			z -= mModel.getZBacklash();

		// Only axes that actually move update their direction. A skipped axis keeps its previous
		// one, which its reported position still depends on.
		if (moveX)
			lastMoveDirection[getXAxis()] = newMoveDirectionX;
		if (moveY)
			lastMoveDirection[getYAxis()] = newMoveDirectionY;
		if (moveZ)
			lastMoveDirection[getZAxis()] = newMoveDirectionZ;

		byte[] xDistance = floatToByte(x);
		byte[] yDistance = floatToByte(y);
		byte[] zDistance = floatToByte(z);

		for (int i = 4; i < xCmd.length; i++) {
			xCmd[i] = xDistance[i - 4];
			yCmd[i] = yDistance[i - 4];
			zCmd[i] = zDistance[i - 4];
		}

		// Clear queues of any lingering status messages
		if(!xQueue.isEmpty())
			xQueue.clear();
		if(!yQueue.isEmpty())
			yQueue.clear();
		if(!zQueue.isEmpty())
			zQueue.clear();

		// Send commands. A status left by an earlier move must not end the wait below, so a moving
		// axis starts from Normal until a message for this move arrives.
		if(moveX) {
			mModel.setXStatus(ServoStatus.Normal);
			itcp.sendMotorCmd(xCmd);
		}
		if(moveY) {
			mModel.setYStatus(ServoStatus.Normal);
			itcp.sendMotorCmd(yCmd);
		}
		if(moveZ) {
			mModel.setZStatus(ServoStatus.Normal);
			itcp.sendMotorCmd(zCmd);
		}

		// Axes that are not moved count as finished from the start and get no command.
		boolean xf = !moveX;
		boolean yf = !moveY;
		boolean zf = !moveZ;

		// Wait until every moving axis reports the end of its move or an error
		do {
			if (!xf) {
				updateModel(xQueue.poll(5000, TimeUnit.MILLISECONDS));

				if (mModel.getXStatus() == ServoStatus.MoveEnd)
					xf = true;
				else if (mModel.getXStatus() == ServoStatus.Error)
					xf = true;
			}

			if (!yf) {
				updateModel(yQueue.poll(5000, TimeUnit.MILLISECONDS));

				if (mModel.getYStatus() == ServoStatus.MoveEnd)
					yf = true;
				else if (mModel.getYStatus() == ServoStatus.Error)
					yf = true;
			}

			if (!zf) {
				updateModel(zQueue.poll(5000, TimeUnit.MILLISECONDS));

				if (mModel.getZStatus() == ServoStatus.MoveEnd)
					zf = true;
				else if (mModel.getZStatus() == ServoStatus.Error)
					zf = true;
			}
		} while (!xf || !yf || !zf);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * controller.chipAlignment.ServoControlTCP#ensureMovementGetsClose()
	 */
	@Override
	public boolean ensureMovementGetsClose() {
		// This implementation does not check the reached positions.

		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see controller.chipAlignment.ServoControlTCP#moveXYRelativeCameraSpace(int,
	 * int)
	 */
	@Override
	public String moveXYRelativeCameraSpace(int x, int y) throws InterruptedException {
		return moveXYRelativeCameraSpace(x, y, false);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see controller.chipAlignment.ServoControlTCP#moveXYRelativeCameraSpace(int,
	 * int, boolean)
	 */
	@Override
	public String moveXYRelativeCameraSpace(int x, int y, boolean userInput) throws InterruptedException {
		// Returns null when there is no camera image or no bound is hit, otherwise a list such as
		// "-X, +Y" naming the blocked directions.
		String boundDirections = null;

		if (mModel.hasCameraImage()) {
			// Scale the offset from the image center to a stage distance
			float deltaX = ((float) x / mModel.getCamWidth() - 0.5f) * CAMERA_IMAGE_WIDTH;
			float deltaY = ((float) y / mModel.getCamHeight() - 0.5f) * CAMERA_IMAGE_HEIGHT;

			// Bounds are checked only for user input, against the raw model positions and the
			// range 0 to limit. An axis that would leave the range gets a zero delta while the
			// other axis still moves.
			if (userInput) {
				float targetPositionX = mModel.getXPos() + deltaX;
				float targetPositionY = mModel.getYPos() + deltaY;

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

			moveAllRelative(deltaX, deltaY, 0);
		}

		return(boundDirections);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see controller.chipAlignment.ServoControlTCP#moveAllRelative(float,
	 * float, float)
	 */
	@Override
	public void moveAllRelative(float x, float y, float z) throws InterruptedException {
		moveAllRelative(x, y, z, 5000);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see controller.chipAlignment.ServoControlTCP#moveAllRelative(float,
	 * float, float, long)
	 */
	@Override
	public boolean moveAllRelative(float x, float y, float z, long timeout) throws InterruptedException {
		byte[] xCmd = new byte[8];
		byte[] yCmd = new byte[8];
		byte[] zCmd = new byte[8];

		xCmd[0] = 0;
		xCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		xCmd[2] = getXAxis();
		xCmd[3] = MoveType.RELATIVE.getByte();	// Move type from GUI to motor controller

		yCmd[0] = 0;
		yCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		yCmd[2] = getYAxis();
		yCmd[3] = MoveType.RELATIVE.getByte();	// Move type from GUI to motor controller

		zCmd[0] = 0;
		zCmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		zCmd[2] = getZAxis();
		zCmd[3] = MoveType.RELATIVE.getByte();	// Move type from GUI to motor controller

		// Add backlash when the move direction changes
		if (x > 0 && !lastMoveDirection[getXAxis()])
			x += mModel.getXBacklash();
		if (x < 0 && lastMoveDirection[getXAxis()])
			x -= mModel.getXBacklash();

		if (y > 0 && !lastMoveDirection[getYAxis()])
			y += mModel.getYBacklash();
		if (y < 0 && lastMoveDirection[getYAxis()])
			y -= mModel.getYBacklash();

		if (z > 0 && !lastMoveDirection[getZAxis()])
			z += mModel.getZBacklash();
		if (z < 0 && lastMoveDirection[getZAxis()])
			z -= mModel.getZBacklash();

		// Remember the direction of every axis that moves
		if (x != 0)
			lastMoveDirection[getXAxis()] = x > 0;
		if (y != 0)
			lastMoveDirection[getYAxis()] = y > 0;
		if (z != 0)
			lastMoveDirection[getZAxis()] = z > 0;

		byte[] xDistance = floatToByte(x);
		byte[] yDistance = floatToByte(y);
		byte[] zDistance = floatToByte(z);
		for (int i = 4; i < xCmd.length; i++) {
			xCmd[i] = xDistance[i - 4];
			yCmd[i] = yDistance[i - 4];
			zCmd[i] = zDistance[i - 4];
		}

		// Clear queues of any lingering status messages
		if (!xQueue.isEmpty())
			xQueue.clear();
		if (!yQueue.isEmpty())
			yQueue.clear();
		if (!zQueue.isEmpty())
			zQueue.clear();

		itcp.sendMotorCmd(xCmd);
		itcp.sendMotorCmd(yCmd);
		itcp.sendMotorCmd(zCmd);

		boolean xf = false;
		boolean yf = false;
		boolean zf = false;

		// Each poll waits up to timeout for one axis, so the total wait can reach several times
		// timeout. A poll that times out ends the method with false. An Error status ends the wait
		// just like MoveEnd, so true only means every axis stopped; the model status tells which
		// way.
		do {
			if (!xf) {
				String xmsg = xQueue.poll(timeout, TimeUnit.MILLISECONDS);

				if (xmsg == null)
					return false;

				updateModel(xmsg);

				if (mModel.getXStatus() == ServoStatus.MoveEnd)
					xf = true;
				else if (mModel.getXStatus() == ServoStatus.Error)
					xf = true;
			}

			if (!yf) {
				String ymsg = yQueue.poll(timeout, TimeUnit.MILLISECONDS);

				if (ymsg == null)
					return false;

				updateModel(ymsg);

				if (mModel.getYStatus() == ServoStatus.MoveEnd)
					yf = true;
				else if (mModel.getYStatus() == ServoStatus.Error)
					yf = true;
			}

			if (!zf) {
				String zmsg = zQueue.poll(timeout, TimeUnit.MILLISECONDS);

				if (zmsg == null)
					return false;

				updateModel(zmsg);

				if (mModel.getZStatus() == ServoStatus.MoveEnd)
					zf = true;
				else if (mModel.getZStatus() == ServoStatus.Error)
					zf = true;
			}
		} while (!xf || !yf || !zf);

		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see controller.chipAlignment.ServoControlTCP#moveAbsolute(byte,
	 * float)
	 */
	@Override
	public void moveAbsolute(byte axis, float position) throws InterruptedException {
		byte[] cmd = new byte[8];
		cmd[0] = 0;
		cmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		cmd[2] = axis;
		cmd[3] = MoveType.ABSOLUTE.getByte();	// Move type from GUI to motor controller

		// The position and backlash arrays are zero-based, hence axis - 1, while lastMoveDirection
		// is indexed by the axis id.
		boolean newMoveDirection = position - getPos()[axis - 1] > 0;

		// Same overshoot as in moveAllAbsolute: a negative move targets position minus backlash,
		// which the position getters add back.
		if (!newMoveDirection)
			position -= mModel.getBacklash()[axis - 1];

		lastMoveDirection[axis] = newMoveDirection;

		byte[] dis = floatToByte(position);
		System.arraycopy(dis, 0, cmd, 4, cmd.length - 4);

		if (axis == getXAxis()) {
			if(!xQueue.isEmpty())
				xQueue.clear();
			mModel.setXStatus(ServoStatus.Normal);

			itcp.sendMotorCmd(cmd);

			// No timeout: polls every 5 s until the axis reports MoveEnd or Error.
			do {
				updateModel(xQueue.poll(5000, TimeUnit.MILLISECONDS));
			} while (mModel.getXStatus() != ServoStatus.MoveEnd && mModel.getXStatus() != ServoStatus.Error);

		} else if (axis == getYAxis()) {
			if(!yQueue.isEmpty())
				yQueue.clear();
			mModel.setYStatus(ServoStatus.Normal);

			itcp.sendMotorCmd(cmd);

			do {
				updateModel(yQueue.poll(5000, TimeUnit.MILLISECONDS));
			} while (mModel.getYStatus() != ServoStatus.MoveEnd && mModel.getYStatus() != ServoStatus.Error);

		} else if (axis == getZAxis()) {
			if(!zQueue.isEmpty())
				zQueue.clear();
			mModel.setZStatus(ServoStatus.Normal);

			itcp.sendMotorCmd(cmd);

			do {
				updateModel(zQueue.poll(5000, TimeUnit.MILLISECONDS));
			} while (mModel.getZStatus() != ServoStatus.MoveEnd && mModel.getZStatus() != ServoStatus.Error);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see controller.chipAlignment.ServoControlTCP#moveRelative(byte,
	 * float)
	 */
	@Override
	public void moveRelative(byte axis, float distance) throws InterruptedException {
		// Add backlash when the move direction changes, then skip moves outside the limits.
		if (distance > 0 && !lastMoveDirection[axis])
			distance += mModel.getBacklash()[axis - 1];

		if (distance < 0 && lastMoveDirection[axis])
			distance -= mModel.getBacklash()[axis - 1];

		// The limit check uses the target including any backlash added above. An out-of-range
		// target returns without sending a command or changing the recorded direction. For an id
		// other than 1 to 3 the limit stays 0.
		float targetPosition = getPos(axis) + distance;

		float limit = 0.0f;

		if (axis == getXAxis())
			limit = mModel.getXLimit();

		if (axis == getYAxis())
			limit = mModel.getYLimit();

		if (axis == getZAxis())
			limit = mModel.getZLimit();

		if (targetPosition < 0 || targetPosition > limit)
			return;

		lastMoveDirection[axis] = distance > 0;

		byte[] cmd = new byte[8];
		cmd[0] = 0;
		cmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		cmd[2] = axis;
		cmd[3] = MoveType.RELATIVE.getByte();

		byte[] dis = floatToByte(distance);
		System.arraycopy(dis, 0, cmd, 4, cmd.length - 4);

		if(axis == getXAxis()) {
			if (!xQueue.isEmpty())
				xQueue.clear();
			mModel.setXStatus(ServoStatus.Normal);

			itcp.sendMotorCmd(cmd);

			do {
				updateModel(xQueue.poll(5000, TimeUnit.MILLISECONDS));
			} while (mModel.getXStatus() != ServoStatus.MoveEnd && mModel.getXStatus() != ServoStatus.Error);
		} else if (axis == getYAxis()) {
			if (!yQueue.isEmpty())
				yQueue.clear();
			mModel.setYStatus(ServoStatus.Normal);

			itcp.sendMotorCmd(cmd);

			do {
				updateModel(yQueue.poll(5000, TimeUnit.MILLISECONDS));
			} while (mModel.getYStatus() != ServoStatus.MoveEnd && mModel.getYStatus() != ServoStatus.Error);
		} else if (axis == getZAxis()) {
			if (!zQueue.isEmpty())
				zQueue.clear();
			mModel.setZStatus(ServoStatus.Normal);

			itcp.sendMotorCmd(cmd);

			do {
				updateModel(zQueue.poll(5000, TimeUnit.MILLISECONDS));
			} while (mModel.getZStatus() != ServoStatus.MoveEnd && mModel.getZStatus() != ServoStatus.Error);
		}
	}

	/**
	 * @see controller.chipAlignment.ServoControlTCP#moveRelativeNonBlocking(byte,
	 *      float)
	 */
	@Override
	public void moveRelativeNonBlocking(byte axis, float distance) throws InterruptedException {
		// Blocks in the same way as moveRelative.
		moveRelative(axis, distance);
	}

	/**
	 * This function is similar to moveRelative, except that no bounds checking
	 * w/ the stored limits is performed before requesting the move.
	 */
	@Override
	public void moveRelativeIgnoreBounds(byte axis, float distance) throws InterruptedException {
		// Same backlash handling as moveRelative, but the target may lie outside 0 to limit.
		if (distance > 0 && !lastMoveDirection[axis])
			distance += mModel.getBacklash()[axis - 1];

		if (distance < 0 && lastMoveDirection[axis])
			distance -= mModel.getBacklash()[axis - 1];

		lastMoveDirection[axis] = distance > 0;

		byte[] cmd = new byte[8];
		cmd[0] = 0;
		cmd[1] = UI_TO_RIO_MOVE_COMMAND_ID;
		cmd[2] = axis;
		cmd[3] = MoveType.RELATIVE.getByte();

		byte[] dis = floatToByte(distance);
		System.arraycopy(dis, 0, cmd, 4, cmd.length - 4);
		if (axis == getXAxis()) {
			if (!xQueue.isEmpty())
				xQueue.clear();
			mModel.setXStatus(ServoStatus.Normal);

			itcp.sendMotorCmd(cmd);

			do {
				updateModel(xQueue.poll(5000, TimeUnit.MILLISECONDS));
			} while (mModel.getXStatus() != ServoStatus.MoveEnd && mModel.getXStatus() != ServoStatus.Error);
		} else if (axis == getYAxis()) {
			if (!yQueue.isEmpty())
				yQueue.clear();
			mModel.setYStatus(ServoStatus.Normal);

			itcp.sendMotorCmd(cmd);

			do {
				updateModel(yQueue.poll(5000, TimeUnit.MILLISECONDS));
			} while (mModel.getYStatus() != ServoStatus.MoveEnd && mModel.getYStatus() != ServoStatus.Error);
		} else if (axis == getZAxis()) {
			if (!zQueue.isEmpty())
				zQueue.clear();
			mModel.setZStatus(ServoStatus.Normal);

			itcp.sendMotorCmd(cmd);

			do {
				updateModel(zQueue.poll(5000, TimeUnit.MILLISECONDS));
			} while (mModel.getZStatus() != ServoStatus.MoveEnd && mModel.getZStatus() != ServoStatus.Error);
		}
	}

	/**
	 * Backlash-corrected position of the given axis, or -1 for an unknown axis.
	 */
	public float getPos(byte axis) {
		// -1 is returned for any id other than 1, 2 or 3.
		if (axis == getXAxis())
			return getXPos();

		if (axis == getYAxis())
			return getYPos();

		if (axis == getZAxis())
			return getZPos();

		return -1;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see controller.chipAlignment.ServoControlTCP#getPos()
	 */
	@Override
	public float[] getPos() {
		return new float[] { getXPos(), getYPos(), getZPos() };
	}

	/*
	 * After a move in the negative (backlash) direction the backlash is added
	 * to the position reported by the model.
	 *
	 * (non-Javadoc)
	 *
	 * @see controller.chipAlignment.ServoControlTCP#getXPos()
	 */
	@Override
	public float getXPos() {
		// lastMoveDirection is indexed by the axis id itself (1 to 3), so slot 0 is never used.
		// Every slot starts false, so until an axis first moves in the positive direction its
		// backlash is added to the reported position.
		if (lastMoveDirection[getXAxis()])
			return mModel.getXPos();
		else
			return mModel.getXPos() + mModel.getXBacklash();
	}

	@Override
	public float getYPos() {
		if (lastMoveDirection[getYAxis()])
			return mModel.getYPos();
		else
			return mModel.getYPos() + mModel.getYBacklash();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see controller.chipAlignment.ServoControlTCP#getZPos()
	 */
	@Override
	public float getZPos() {
		if (lastMoveDirection[getZAxis()])
			return mModel.getZPos();
		else
			return mModel.getZPos() + mModel.getZBacklash();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see controller.chipAlignment.ServoControlTCP#getXAxis()
	 */
	@Override
	public byte getXAxis() {
		// Axis ids 1 to 3 appear as byte 2 of every command, as the first field of status messages
		// and as indexes into lastMoveDirection; id 0 is never an axis.
		return (byte) 1;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see controller.chipAlignment.ServoControlTCP#getYAxis()
	 */
	@Override
	public byte getYAxis() {
		return (byte) 2;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see controller.chipAlignment.ServoControlTCP#getZAxis()
	 */
	@Override
	public byte getZAxis() {
		return (byte) 3;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * controller.chipAlignment.ServoControlTCP#setXLimit(float)
	 */
	@Override
	public void setXLimit(float limit) {
		// In the implementation built around this hardware configuration,
		// client side setting of limits does nothing.
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * controller.chipAlignment.ServoControlTCP#setYLimit(float)
	 */
	@Override
	public void setYLimit(float limit) {
		// In the implementation built around this hardware configuration,
		// client side setting of limits does nothing.
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * controller.chipAlignment.ServoControlTCP#setZLimit(float)
	 */
	@Override
	public void setZLimit(float limit) {
		// In the implementation built around this hardware configuration,
		// client side setting of limits does nothing.
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see controller.chipAlignment.ServoControlTCP#clear()
	 */
	@Override
	public void clear() {
		// Drops pending status messages so a later wait cannot consume them.
		xQueue.clear();
		yQueue.clear();
		zQueue.clear();
	}

	/**
	 * Remove backlash from all three axes by performing a two-part move.
	 */
	@Override
	public void removeBacklash() throws InterruptedException {
		// Moves out in the negative direction and back, so every axis ends with a positive last
		// direction and reports its position without backlash correction. With backlash 0.01 after
		// a positive move, the commands are -0.06 then +0.06, a net change of zero.
		moveAllRelative(-0.05f, -0.05f, -0.05f);
		moveAllRelative(0.05f, 0.05f, 0.05f);
	}

	/**
	 * Convert a float to a big-endian byte array.
	 * @param value single precision floating point value
	 * @return array of bytes representing floating point value
	 */
	private byte[] floatToByte(float value) {
		// -0.0f also compares equal to 0.0f, so it is sent as four zero bytes.
		if (value == 0.0f) {
			byte[] zeroBytes = { 0, 0, 0, 0 };

			return zeroBytes;
		}

		// IEEE 754 single precision, most significant byte first: 1.0f becomes 3F 80 00 00. These
		// four bytes fill bytes 4 to 7 of an 8-byte command.
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putFloat(value).array();

		return buffer.array();
	}
}
