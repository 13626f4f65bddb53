/*
 * Declares the operations a single-cell N1 controller adds to WolfN1TCPController: stage moves,
 * calibration and homing, well and plate routines, test and debug flags, a command queue, the M96
 * and M384 position arrays, settings access and shutdown.
 */
package controller.wolf;

import com.weldezo.wolfi.singlecell.singlecell.wolf.WolfN1TCPController;

import data.structure.SingleCellSettings;

import gui_controller.N1UnitTestViewFX;

import java.util.Optional;

import view.ISingleCellView;

public interface ISingleCellN1Controller extends WolfN1TCPController {

    /**
     * Each axis is passed as an Optional, so a caller can give Optional.empty() for an axis
     * instead of a coordinate.
     */
    void moveToPositionXYZ(Optional<Double> x, Optional<Double> y, Optional<Double> z);
    void calibrateTopLeft();
    void calibrateBotRight();
    /**
     * Both initial-position calls may throw InterruptedException, so callers must handle
     * interruption.
     */
    void initialPosition() throws InterruptedException;
    void initialPositionNoZMovement() throws InterruptedException;
    void homeSystem();
    void moveRight(double increment);
    void moveLeft(double increment);
    void moveForward(double increment);
    void moveBackward(double increment);
    void moveUp(double increment);
    void moveDown(double increment);
    void nextWell();
    void abortRun();
    void zero();
    void moveToWastePosition();
    void messageView(String message);
    void runRowColCommand(int startRow, int startColumn, int endRow, int endColumn, int rowIncrement, int columnIncrement, boolean flushEnabled);
    void loadMag();
    void sendStringCommand(String command);
    boolean isConnected();
    void unloadPlate();
    void setSingleCellView(ISingleCellView view);
    /**
     * Takes a plate range, a Runnable to call on completion and whether to unload at the end, and
     * may throw InterruptedException.
     */
    void runTestPlatesNoStopping(int plateFirst, int plateLast, Runnable onCompleteCallback, boolean unloadEnd) throws InterruptedException;
    void moveToOppositeCorner();
    void updateTestDialog(N1UnitTestViewFX unitTestViewFX);
	void createMatrices();
    SingleCellSettings getSingleCellSettings();
    void runSweepingRoutine(int repetitions);
    void runDippingRoutine(int repetitions);
	double[][] getM96xPosition();

	double[][] getM96yPosition();

	int getNumAttempts();

    void addToCommandQueue(Runnable command);

	boolean getIsDebugEnabled();
	void setIsTestMode(boolean enabled);
    boolean getIsTestMode();
	double[][] getM384yPosition();

	double[][] getM384xPosition();

	boolean isN1Ready();

    void sendMotorSettings();

    void setCartridgeOut(boolean cartridgeOut);

    void close();
}
