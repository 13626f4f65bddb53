/*
 * Runs on a daemon thread that visits each well in a precomputed order, waiting for a semaphore
 * permit before every well. The constructor creates the controller's matrices, computes the run
 * order once, and sets the GUI handler's strategy for this plate. Every attempt after the first
 * starts with a move to waste before the wells are revisited. After all attempts, the loop moves
 * to waste again in debug or test mode and then queues the finished action on the controller.
 */
package n1;

import controller.wolf.ISingleCellN1Controller;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import utilities.UtilityMethods;

class RunWellLoop extends Thread implements IRunWellLoop {
  private int mDipOffset;
  private Runnable mFinishedRunAction;
  private Semaphore mSemaphore;
  private ISingleCellN1Controller mSingleCellController;
  private Plate mPlate;
  private ArrayList<Well> mWellRunOrder;
  private IWellMovementStrategy mWellMovementStrategy;
  private IWellOrderGenerator mWellOrderGenerator;
  private GuiUpdateHandler guiUpdateHandler;

  public RunWellLoop(int dipOffset, Runnable finishedAction, Semaphore semaphore, ISingleCellN1Controller singleCellController, Plate plate,
                      IWellOrderGenerator wellOrderGenerator, IWellMovementStrategy wellMovementStrategy, GuiUpdateHandler guiUpdateHandler) {
    setDaemon(true);
    setName("N1 Run Well Loop");
    mDipOffset = dipOffset;
    mFinishedRunAction = finishedAction;
    mSemaphore = semaphore;
    mSingleCellController = singleCellController;
    mSingleCellController.createMatrices();
    mPlate = plate;
    mWellMovementStrategy = wellMovementStrategy;
    mWellOrderGenerator = wellOrderGenerator;
    mWellRunOrder = mWellOrderGenerator.getWellsWithSettingsInRunOrder(mPlate);
    this.guiUpdateHandler = guiUpdateHandler;
    guiUpdateHandler.determineStrategy(mPlate);
  }

  public void run() {
    try {
        int numOfAttempts = mSingleCellController.getNumAttempts();
        for (int attempt = 0; attempt < numOfAttempts; attempt++) {
            if (attempt > 0) {
                mSingleCellController.moveToWastePosition();
            }
            for (Well well : mWellRunOrder) {
                // Each well consumes one permit, so the number of wells moved is bounded by the
                // semaphore's initial permits plus the number of nextWell calls.
                mSemaphore.acquire();
                mWellMovementStrategy.performWellMovement(mSingleCellController, well, mDipOffset);
                // The current well is reported to the GUI handler only after its movement
                // completes.
                guiUpdateHandler.update(well);
            }
        }

        if (mSingleCellController.getIsDebugEnabled() || mSingleCellController.getIsTestMode()) {
          mSingleCellController.moveToWastePosition();
        }
        if (mFinishedRunAction != null) {
          mSingleCellController.addToCommandQueue(mFinishedRunAction);
        }
    } catch (InterruptedException e) {
        UtilityMethods.printStackTrace(e);
    }
  }

  public void nextWell() {
    // Releases one permit, which lets the waiting run thread move to exactly one more well.
    mSemaphore.release();
  }

    @Override
    public IWellOrderGenerator getWellOrderGenerator() {
        return mWellOrderGenerator;
    }

    @Override
    public IWellMovementStrategy getWellMovementStrategy() {
        return mWellMovementStrategy;
    }
}
