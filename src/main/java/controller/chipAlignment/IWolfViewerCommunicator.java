package controller.chipAlignment;

import java.util.ArrayList;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/**
 *
 * An interface for WolfViewer to ChipAlignment communication.
 * 
 * 
 */
public interface IWolfViewerCommunicator {
    
    /**
     * To set the current Sorter's Arcus command.
     * @param sortCmd in a byte array
     */
    public void sendMotorCmd(byte[] sortCmd);
    
    /**
     * To give the chipAlignmentController user defined camera settings and delays.
     * @param command The camera command: 0 sets the exposure, 1 the frame rate, 2 gets the exposure, 3 gets an image.
     * @param exposure The exposure, used by command 0.
     * @param frameRate The frame rate, used by command 1.
     */
    public void sendCameraSettings(short command, double exposure, double frameRate);
    
    /**
     * To connect the ChipAlignment TCP/IP connection.
     */
    public void connectChipAlignment();
    
    /**
     * To disconnect the ChipAlignment TCP/IP connection.
     */
    public void disconnectChipAlignment();
    
    /**
     * Declared to throw Exception, so every caller has to catch or pass on a general checked
     * exception.
     */
    public boolean setupChipAlignmentCVOptimization(ChipAlignmentController.RunTelteMex telteMexRun, ExecutorService executor) throws Exception;
    
    /**
     * Notifies the WolfViewer that all checks and moves have occurred
     * and it is currently safe to unlock ALL tubes and resume operation.
     */
    public void finishTelteMex(ArrayList<ArrayList<Double>> currentAverageValues);
    
    public void runSorterForCVOptimization(final CountDownLatch latch, final int index);
    
    public ArrayList<Double> calculateCV(CountDownLatch latch, final int numberOfADCValues, final boolean shouldStartSorting);
    
    public void tearDownTelteMex();
    
    public void showMessageToUser(String title, String content);
    
    public boolean checkOffsetCalculation();
    
    public void movebackToCenter();
    
    public void setLaserOperation(boolean laserPower);
    
    /**
     * The pogo and epi LED setters both take java.util.Observer, so the compiler cannot catch the
     * two coordinators being swapped.
     */
    public void setPogoLedObserver(Observer pogoLEDCoordinator);
    public void setEpiLedObserver(Observer epiLEDCoordinator);
    
    /**
     * Sets the Alignment status in the main WolfViewer to disable sorting if Chip Alignment has failed.
     * @param success True if the Chip Alignment was successful, false otherwise.
     */
    public void alignmentSuccess(boolean success);
    
    public boolean isMovementAllowed();
    
    public boolean isScanningForClogs();
    
    public boolean isAnalysisSortingModeActive();

    /**
     * Overloads the two-argument form with an extra z; a call with only a latch and one int binds
     * to the other method.
     */
    public void runSorterForCVOptimization(CountDownLatch latch, int signal, int z);

    /**
     * Takes one list level more than finishTelteMex, so the two result shapes are not
     * interchangeable.
     */
    public void finishOptimizeCVZ(ArrayList<ArrayList<ArrayList<Double>>> best);

    public boolean isSorterConnected();
    
    public void setEpiLedStatus(boolean isEnabled);
    public void setPogoLedStatus(boolean isEnabled);
}
