package controller.chipAlignment;

/**
 * Facilitates communication with devices that insert and remove ACEK chips.
 */
public interface IServoCommunicator {

	/* CONSTANTS */
	float CAMERA_IMAGE_WIDTH = 0.400f; //width of camera capture 640*0.000625
	float CAMERA_IMAGE_HEIGHT = 0.3024f; //height of camera capture

	//conversion factors to compensate for different axes on camera view
	float ZSERVO_TO_XSERVO_RATIO=-0.5f; 
	/**
	 * Both ratios are negative, so a positive z amount maps to negative x and y amounts. For
	 * example, z = 1.0 multiplied gives x −0.5 and y −0.2.
	 */
	float ZSERVO_TO_YSERVO_RATIO=-0.2f; 

	/**
	 * A long, the same type as the timeout taken by moveAllRelative. This interface fixes no unit
	 * for it.
	 */
	long HOMING_TIMEOUT = 30000;
	
	/*METHODS*/

	/**
	 * Connect to the devices
	 * @return true if connected
	 */
	boolean connect();

	/**
	 * Exit all services and ports
	 */
	void disconnect();

	/**
	 * Sends a request to update the homes on the given axis
	 * @param axis Axis to update {@link enums#Axes}
	 * @throws InterruptedException if thread was interrupted
	 */
	void updateNumberHomes(byte axis) throws InterruptedException;

	/**
	 * Homes the device on all motors
	 * @return true if homing succeeded
	 */
	boolean homeAll();

	/**
	 * Move axis to position
	 * @param axis Axis to move {@link enums#Axes}
	 * @param newPos Position to move to. Must be within limit range.
	 * @throws InterruptedException if thread was interrupted
	 */
	void moveAbsolute(byte axis, float newPos) throws InterruptedException;

	/**
	 * Move axis by the specified relative distance
	 * @param axis Axis to move {@link enums#Axes}
	 * @param relPos Position to move to. newPos = relPos + curPos
	 * @throws InterruptedException if thread was interrupted
	 */
	void moveRelative(byte axis, float relPos) throws InterruptedException;

	/**
	 * Move axis by the specified relative distance
	 * @param axis Axis to move {@link enums#Axes}
	 * @param relPos Position to move to. newPos = relPos + curPos
	 * @throws InterruptedException if thread was interrupted
	 */
	void moveRelativeNonBlocking(byte axis, float relPos) throws InterruptedException;

	/**
	 * Relative move that, going by its name, is not held to the limit range moveAbsolute requires.
	 * Keep it to moves that must pass those bounds.
	 */
	void moveRelativeIgnoreBounds(byte axis, float relPos) throws InterruptedException;

	/**
	 * Moves all 3 motors to a specific x, y, z location.
	 * @param x absolute x position
	 * @param y absolute y position
	 * @param z absolute z position
	 * @param minimumDistance an axis closer than this to its target is not moved
	 * @throws InterruptedException if thread was interrupted
	 */
	void moveAllAbsolute(float x, float y, float z, float minimumDistance) throws InterruptedException;

	/**
	 * This will try to call moveAllRelative repeatedly, until it gets close enough.
	 * Useful for checking video-based marker positions.
	 * @return true if successful, false is otherwise
	 */
	boolean ensureMovementGetsClose();

	/**
	 * Moves all 3 motors to a specific x, y, z location at a speed based on the mode.
	 * @param x absolute x position
	 * @param y absolute y position
	 * @param z absolute z position
	 * @throws InterruptedException if thread was interrupted
	 */
	void moveAllAbsolute(float x, float y, float z) throws InterruptedException;

	/**
	 * Moves all 3 motors at the same time
	 * @param x x relative position
	 * @param y y relative position
	 * @param z z relative position
	 * @param timeout timeout for the movement
	 * @return true if the movement succeeded
	 * @throws InterruptedException if thread was interrupted
	 */
	boolean moveAllRelative(float x, float y, float z, long timeout) throws InterruptedException;

	/**
	 * Unlike the overload with a timeout, this one reports no success result. Callers that need to
	 * know whether the move finished should use the other overload.
	 */
	void moveAllRelative(float x, float y, float z) throws InterruptedException;

	/**
	 * Move all motors to reflect relative movements based on camera coordinates.
	 * @param xPixels number of (virtual) pixels to move in the x direction relative to top left corner (0,0) of viewport
	 * @param yPixels number of (virtual) pixels to move in the y direction relative to top left corner (0,0) of viewport
	 * @param userInput true for a move the user asked for, which turns on the bound checks
	 * @throws InterruptedException if thread was interrupted
	 */
	String moveXYRelativeCameraSpace(int xPixels, int yPixels, boolean userInput) throws InterruptedException;

	/**
	 * Move all motors to reflect relative movements based on camera coordinates. Wait for
	 * motor movement to complete.
	 * @param xPixels number of (virtual) pixels to move in the x direction relative to top left corner (0,0) of viewport
	 * @param yPixels number of (virtual) pixels to move in the y direction relative to top left corner (0,0) of viewport
	 * @throws InterruptedException if thread was interrupted
	 */
	String moveXYRelativeCameraSpace(int xPixels, int yPixels) throws InterruptedException;

	/**
	 * Returns byte representing X axis
	 * @return byte representing x-axis
	 */
	byte getXAxis();

	/**
	 * Returns byte representing Y axis
	 * @return byte representing y-axis
	 */
	byte getYAxis();

	/**
	 * Returns byte representing Z axis
	 * @return byte representing z-axis
	 */
	byte getZAxis();

	/**
	 * Returns the stored x pos as a float
	 */
	float getXPos();

	/**
	 * Returns the stored y position as a float
	 */
	float getYPos();

	/**
	 * Returns the stored z position as a float
	 */
	float getZPos();

	/**
	 * Returns the stored position as an array of floats
	 * @return position of each axis, indexed by AxisOrder
	 */
	float[] getPos();

	/**
	 * Set the software hard limit for x axis
	 * @param lim Limit in mm
	 * @throws InterruptedException if thread was interrupted
	 */
	void setXLimit(float lim) throws InterruptedException;

	/**
	 * Set the software hard limit for y axis
	 * @param lim Limit in mm
	 * @throws InterruptedException if thread was interrupted
	 */
	void setYLimit(float lim) throws InterruptedException;

	/**
	 * Set the software hard limit for z axis
	 * @param lim Limit in mm
	 * @throws InterruptedException if thread was interrupted
	 */
	void setZLimit(float lim) throws InterruptedException;

	/**
	 * Clear host interface buffer
	 */
	void clear();

	void removeBacklash() throws InterruptedException;
}
