/*
 * Connects the chip alignment window, the viewer link (iwvc), the servo connection and the shared
 * ChipAlignmentModel. Initialization runs on its own thread behind a homing dialog: it loads the
 * INI settings, creates a Gen1 or Gen2 servo controller, connects it and turns on auto exposure,
 * and only then creates bubbleScanner. Viewer messages come in through update(), which puts images
 * and exposures into the model and forwards strings to the servo controller. Jog keys, mouse
 * clicks and chip-map buttons queue moves on the single "gui event" executor. Alignments and
 * bubble scans each run on a single-thread executor that is shut down and rebuilt for every run,
 * and a static timer stops an alignment still running after 5 or 10 minutes. addModel must be
 * called before the init methods, because nearly every method reads mModel.
 */
package controller.chipAlignment;

import com.sun.javafx.application.PlatformImpl;

import controller.chipAlignment.gen1.AutoAlignmentBubbleGen1;
import controller.chipAlignment.gen1.AutoAlignmentCocGen1;
import controller.chipAlignment.gen1.AutoAlignmentGoldGen1;
import controller.chipAlignment.gen1.AutoAlignmentPdmsGen1;

import enums.AlignmentMode;

import gui.LaserBurnInMonitor;
import gui.NanoGUI;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import model.LaserComboChNomenclature_488_405;
import model.chipAlignment.ChipAlignmentModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.chipAlignment.ChipAlignmentGUI;
import view.chipAlignment.ServoHomingView;

/**
 * Registers itself as a global AWT key dispatcher in the constructor, so arrow keys jog the stage
 * while the window is focused; removeHotKeys removes it. As an Observer it receives camera images,
 * exposure values, servo responses and feed warnings through update().
 */
public class ChipAlignmentController implements Observer, KeyEventDispatcher, ChipAlignmentControllerInterface {

	private static final Logger log = LogManager.getLogger(ChipAlignmentController.class);
	/**
	 * Shown when the selected alignment mode matches none of the algorithm branches in the align
	 * methods; both of them also set isAligning false and stopAlign true in that case.
	 */
	public static final String UNKNOWN_ALIGN_ALGORITHM_STRING = "Unknown Alignment Mode, did you enter a cartridge ID?";
	/**
	 * A relative path, so it resolves against the process working directory; every INIProcessor
	 * this class creates reads and writes its settings there.
	 */
	private final String chipAlignmentConfigDirectory = "./files/";

	private ChipAlignmentModel mModel;
	private final ChipAlignmentGUI mainFrame;

	private IWolfViewerCommunicator iwvc;
	private IWebInterfaceController iwic;
	private INIProcessor iniP;
	private IServoCommunicator sCon;

	private KeyboardFocusManager keyM;
	private ServoHomingView mServoHomingView;

	private BubbleScanner bubbleScanner;
	
	/**
	 * Replaced by a new executor at each alignment start, because shutdownRunningProcess shuts the
	 * previous one down and a shut-down executor rejects any further submit.
	 */
	private ExecutorService exec_align;
	/**
	 * Stays null until the first bubble scan starts; shutdownBubbleScan checks for that before
	 * using it.
	 */
	private ExecutorService exec_BubbleScan;
	/**
	 * A new instance is made on each getExposureBlocking call; update() releases it when the
	 * exposure reply arrives as a Double.
	 */
	private Semaphore exposureBlocker;

    /**
     * Its one worker thread runs jog moves, chip-map moves and marker captures in the order they
     * are submitted, so two queued moves never drive the servos at the same time. This class never
     * shuts it down.
     */
    private ExecutorService exec = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            return new Thread(r, "Chip-Alignment -> gui event");
        }
    });

	/**
	 * Added as a model observer in initChipAlignment, so it sees each image that update() stores
	 * with setCameraImage.
	 */
	private CamImageObserver camThread = new CamImageObserver();
	
	/**
	 * Holds the last auto alignment task so autoAlignmentViewStop can cancel it;
	 * manualAlignmentViewAlign keeps its task in a local variable and does not set this field.
	 */
	private Optional<Future<?>> future = Optional.empty();
	/**
	 * Static, so every controller instance shares one pending timeout;
	 * restartAlignmentTimeoutTimer cancels the old timer before it schedules a new one.
	 */
	private static Timer alignmentTimeoutTimer;

	/**
	 * The key dispatcher is registered here, before any model or servo connection exists. The
	 * alignment executor is also created here, so shutdownRunningProcess has an executor to check
	 * even before the first alignment.
	 */
	public ChipAlignmentController(ChipAlignmentGUI mainFrame, IWolfViewerCommunicator iwvc,
										  IWebInterfaceController iwic) {

		this.iwvc = iwvc;
		this.mainFrame = mainFrame;
		this.iwic = iwic;
		keyM = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		keyM.addKeyEventDispatcher(this);

		exec_align = Executors.newSingleThreadExecutor(r -> new Thread(r, "Chip-Alignment -> Auto Alignment Thread"));
	}

	public INIProcessor getINIProcessor() {
		return iniP;
	}

	public CamImageObserver getCamThread() {
		return this.camThread;
	}

	public IServoCommunicator getServoCom() {
		return this.sCon;
	}

	/**
	 * Uses sCon, which is only assigned inside the init thread of initChipAlignment.
	 */
	public void homeAll() {
		this.sCon.homeAll();
	}
	
	/**
	 * Helper function for shutting down bubble scan thread.
	 */
	private void shutdownBubbleScan() {
		//Shutting down the thread while it is sleeping causes an exception.
		if (exec_BubbleScan != null && !exec_BubbleScan.isShutdown()) {
			exec_BubbleScan.shutdownNow();
		}
	}

	private void shutdownRunningProcess() {
		//Shutting down the thread while it is sleeping causes an exception.
		if(! exec_align.isShutdown() ) {
			exec_align.shutdownNow();
			try {
				// wait for the shut down?
				exec_align.awaitTermination(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				log.error("Interrupted while waiting for alignment to stop", e);
			} finally {
				// clear this, so appState is correct
				mModel.setStopAlign(false);
			}
		}
	}

	public IWolfViewerCommunicator getWolfCommunicator() {
		return this.iwvc;
	}

	public void removeHotKeys() {
		keyM.removeKeyEventDispatcher(this);
	}

	/**
	 * Must be called before initChipAlignment, onReconnect or any move, since they all read mModel
	 * straight away.
	 */
	public void addModel(ChipAlignmentModel appData) {
		mModel = appData;
	}

	/**
	 * The dialog receives the init thread. Callers show the dialog first and start that thread
	 * afterwards.
	 */
	public void lockScreen(Thread initThread) {
		mServoHomingView = new ServoHomingView(initThread);
		mServoHomingView.showDialog();
	}

	/**
	 * Needs a prior lockScreen call, because mServoHomingView is only assigned there.
	 */
	public void unlockScreen() {
		mServoHomingView.closeDialog();
	}

	/**
	 * Shows the homing dialog, then on a worker thread closes it at once and re-applies the camera
	 * setup. Command type 0 is the exposure command (with -1.0, as setAutoExpose sends for auto),
	 * and type 1 is the one settingsViewSetFrameRate uses.
	 */
	public void onReconnect() {
		this.mModel.setIsHoming(true);
		
		// The thread is built here but started only after lockScreen has shown the dialog, so
		// unlockScreen inside it finds mServoHomingView set.
		Thread initThread = new Thread( () -> {
			setStatus(ChipAlignmentModel.ProgramStatus.PROCESSING);
			
			unlockScreen();
			
			try {
				this.setAutoExpose(true);
			} catch (InterruptedException e) {
				log.error("setting auto exposure", e);
			}
			
			// Only asks for the current exposure; the reply comes back later through update().
			this.settingsViewGetExposure();
			
			// These calls go through the controller held statically by ChipAlignmentGUI rather
			// than this.iwvc.
			ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 1, 0.0, -2.0);
			ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, -1.0, 0.0);
			ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 1, 0.0, 5.0);
			// make sure Transmission light is off
			ChipAlignmentGUI.getController().getWolfCommunicator().setEpiLedStatus(false);
			// set bright field to what user has set
			ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(ChipAlignmentGUI.isPogoLedOn());
				
			
		});
		this.lockScreen(initThread);
		initThread.start();
		
	}
	
	/**
	 * Keeps an existing INIProcessor and only reloads the data. Errors are shown, but unlike
	 * initChipAlignment the window stays open.
	 */
	public void loadIniFile() {
		if(this.iniP == null) {
			// create
			this.iniP = new INIProcessor(this.mModel, chipAlignmentConfigDirectory);
		}
		try {
			iniP.initAppData();
		} catch (FileNotFoundException e) {
			AlignmentUtil.showErrorMessage("Requires INI file");
		} catch (IllegalStateException e1) {
			AlignmentUtil.showErrorMessage("Requires correct INI file");
		} catch (IOException e) {
			AlignmentUtil.showErrorMessage("Unable to create INI file");
		}
	}

	/**
	 * The steps must stay in this order. The INI settings are loaded first because the Gen1 or
	 * Gen2 choice and the backlash request are read from the model. The servo connection comes
	 * next, and bubbleScanner is created last with that connection, so it stays null until the
	 * thread gets there.
	 */
	public void initChipAlignment() {

		this.mModel.setIsHoming(true);
		
		Thread initThread = new Thread( () -> {
			
			setStatus(ChipAlignmentModel.ProgramStatus.PROCESSING);

			// A new INIProcessor is always made here, replacing any that loadIniFile created.
			this.iniP = new INIProcessor(this.mModel, chipAlignmentConfigDirectory);

			try {
				// Any of the three load failures shows a message, closes the alignment window and
				// ends the thread while the homing dialog is still open.
				iniP.initAppData();
			} catch (FileNotFoundException e) {
				AlignmentUtil.showErrorMessage("Requires INI file");
				mainFrame.closeChipAlignmnet();
				return;
			} catch (IllegalStateException e1) {
				AlignmentUtil.showErrorMessage("Requires correct INI file");
				mainFrame.closeChipAlignmnet();
				return;
			} catch (IOException e) {
				AlignmentUtil.showErrorMessage("Unable to create INI file");
				mainFrame.closeChipAlignmnet();
				return;
			}

			try {
				// A failed write is only reported; initialization continues.
				iniP.updateINI(false);
			} catch (IOException e) {
				AlignmentUtil.showErrorMessage("Failed to update INI file");
			}

			// Must happen before camera images flow, or camThread would miss the images that
			// update() stores in the model.
			this.mModel.addObserver(camThread);

			boolean successHome = false;
			// This generation flag is static on the model and is read after the INI load above.
			if (ChipAlignmentModel.getIsGen2()) {
				this.sCon = new ServoControlTCPGen2(this.mModel, this.iwvc);
				log.info("Creating ServoControl for Gen2");
			} else {
				sCon = new ServoControlTCPGen1(this.mModel, this.iwvc);
				log.info("Creating ServoControl for Gen1");
			}
			// close the homing dialog once the servo connection is up
			if (sCon.connect()) {
				unlockScreen();
			}

			// When the model asks for it, every axis gets the default backlash and the value is
			// written back to the INI at once.
			if( mModel.getRequestBacklash() ) {
				setDefaultBacklash();
				try {
					iniP.updateINI(false);
				} catch (IOException e) {
					AlignmentUtil.showErrorMessage("Failed to update INI file");
				}
			}
			try {
				setAutoExpose(true);
			} catch (InterruptedException e) {
				log.error("setting auto exposure", e);
			}
			this.settingsViewGetExposure();
			// The scanner shares the same servo connection, model and camera observer as the
			// alignments.
			bubbleScanner = new BubbleScanner(sCon, mModel, camThread, this);
		});
		
		this.lockScreen(initThread);
		initThread.start();
	}

	private void setDefaultBacklash() {
		// sets a fixed default backlash on every axis
		this.mModel.setXBacklash(0.008f);
		this.mModel.setYBacklash(0.008f);
		this.mModel.setZBacklash(0.008f);
	}

	public ChipAlignmentModel.ProgramStatus getStatus() {
		return mModel.getProgramStatus();
	}

	public void setStatus(ChipAlignmentModel.ProgramStatus status) {
		mModel.setProgramStatus(status);
	}

	@Override
	public void update(Observable o, Object arg) {

		// The type of the argument picks the meaning: an image, an exposure reply, a servo
		// response or an image-feed warning.
		if (arg instanceof BufferedImage) {
			// setting this should notify the model observers, such as cam thread
			mModel.setCameraImage((BufferedImage) arg);
		} else if (arg instanceof Double) {
			mModel.setCameraExposure((Double)arg);
			// This wakes a getExposureBlocking call that is waiting. When no blocker was ever
			// made, the reply only updates the model.
			if(exposureBlocker != null) {
				exposureBlocker.release();
			}
		} else if (arg instanceof String) { // servo response
			// The response is handed to whichever servo implementation initChipAlignment created.
			if (sCon instanceof ServoControlTCPGen2) {
				((ServoControlTCPGen2) sCon).receiveResponse((String)arg);
			} else if (sCon instanceof ServoControlTCPGen1) {
				((ServoControlTCPGen1) sCon).receiveResponse((String)arg);
			} else {
				log.error("Unknown class type for object " + sCon.toString());
			}
		} else if ( arg instanceof Boolean ) {
			// if we get a message saying we have worries about the image feed, and we are currently processing
			if( (Boolean)arg && this.getStatus().equals(ChipAlignmentModel.ProgramStatus.PROCESSING)) {
				AlignmentUtil.showErrorMessage("Requires Camera Image");
				mainFrame.closeChipAlignmnet();
			}
		}
	}

	//=====================================================================
	// AUTO ALIGNMENT FUNCTIONS
	//=====================================================================

	@Override
	public void autoAlignmentViewAlign() {
        // Kills any bubble scan and any earlier alignment before starting, so only one algorithm
        // drives the servos at a time.
        if (bubbleScanner != null)
        {
            bubbleScanner.stopBubbleScan();
			// A bubble scan thread could be executing simultaneously at the same time as an 
			// alignment process (when paused), so try and kill that thread.
			shutdownBubbleScan();
        }

		shutdownRunningProcess();

		// When any axis is busy or moving, nothing starts and no message is shown, even though the
		// previous alignment executor has already been shut down.
		if ((this.mModel.areServosBusy() || this.mModel.isAnyMoving()) == false) {
			this.iwvc.setLaserOperation(false);
			this.mModel.setIsAligning(true);
			this.mModel.setStopAlign(false);

            // A new executor is required because shutdownRunningProcess has just shut down the old
            // one.
            exec_align = Executors.newSingleThreadExecutor(r -> new Thread(r, "Chip-Alignment -> Auto Alignment Thread"));

            // Cleared so that, when no branch matches, no stale task is timed or later cancelled.
            future = Optional.empty();

			// On Gen2 hardware the Gen2 processor runs whatever the mode. Only Gen1 chooses by
			// mode, so for example a Gen1 unit in COC mode runs AutoAlignmentCocGen1.
			if (ChipAlignmentModel.getIsGen2()) {
                future = Optional.of(exec_align.submit(new AutoAlignmentProcessorGen2(this.sCon, this.mModel, this.camThread, this.iniP, this, this.iwic)));
            } else if( ChipAlignmentGUI.getController().getModel().getAlignMode() == AlignmentMode.PDMS) {
				future = Optional.of(exec_align.submit(new AutoAlignmentPdmsGen1(this.sCon, this.mModel, this.camThread, this.iniP, this, this.iwic)));
			} else if ( ChipAlignmentGUI.getController().getModel().getAlignMode() == AlignmentMode.COC ) {
				future = Optional.of(exec_align.submit(new AutoAlignmentCocGen1(this.sCon, this.mModel, this.camThread, this.iniP, this, this.iwic)));
			} else if ( ChipAlignmentGUI.getController().getModel().getAlignMode() == AlignmentMode.GOLD ) {
				future = Optional.of(exec_align.submit(new AutoAlignmentGoldGen1(this.sCon, this.mModel, this.camThread, this.iniP, this, this.iwic)));
			} else if( ChipAlignmentGUI.getController().getModel().getAlignMode() == AlignmentMode.BUBBLE){
				future = Optional.of(exec_align.submit(new AutoAlignmentBubbleGen1(this.sCon, this.mModel, this.camThread, this.iniP, this, this.iwic)));
			} else {
                AlignmentUtil.showInfoMessage(UNKNOWN_ALIGN_ALGORITHM_STRING);
                this.mModel.setIsAligning(false);
                this.mModel.setStopAlign(true);
            }

            // The timeout is only armed when a task was actually submitted.
            future.ifPresent(this::restartAlignmentTimeoutTimer);

		}
	}
	
	@Override
	public void autoAlignmentViewStartBubbleScan()
	{
		// The flag is cleared before the old scan is killed, and is set again below only if a new
		// scan starts.
		mModel.setIsAligning(false);
		shutdownBubbleScan();

		// A scan starts or resumes only from the paused or stopped state with every axis idle; in
		// any other state the call does nothing.
		if ((this.mModel.isBubbleScanPaused() || this.mModel.isBubbleScanStopped()) && (this.mModel.isAnyMoving() == false) && (this.mModel.areServosBusy() == false)) {
			this.iwvc.setLaserOperation(false);
			this.mModel.setIsAligning(true);
			this.mModel.bubbleScanStarted();

            exec_BubbleScan = Executors.newSingleThreadExecutor(r -> new Thread(r, "Chip-Alignment -> Bubble Scanner Thread"));
            // The same BubbleScanner made during initialization is submitted on every start and
            // resume.
            exec_BubbleScan.submit(bubbleScanner);
		}
	}

	@Override
	public void autoAlignmentViewPauseBubbleScan()
	{
		// The scanner is told to pause before its thread is interrupted, and the model state is
		// changed last.
		bubbleScanner.pauseBubbleScan();
		shutdownBubbleScan();
		this.mModel.bubbleScanPaused();
	}

	@Override
	public void autoAlignmentViewStop()
	{
		// The stop flag is set before any interrupt, so a running task that polls it sees the
		// request first.
		this.mModel.setStopAlign(true);

		// if no bubble scan, or no bubble scan is running
        if (!(ChipAlignmentModel.BubbleScanState.PAUSED.equals(this.mModel.getBubbleScanState())) && !(ChipAlignmentModel.BubbleScanState.STARTED.equals(this.mModel.getBubbleScanState()))) {
			shutdownRunningProcess();
		} else {
			shutdownBubbleScan();
		}
        
		if (future.isPresent())
		{
			// cancel(true) interrupts the task if it is still running, and clearing the field
			// keeps a later stop from cancelling it a second time.
			future.get().cancel(true);
			future = Optional.empty();
		}
        
		// Restores the mode stored by manualAlignmentViewAlign before it switched to MANUAL.
		if (this.mModel.getAlignMode() == AlignmentMode.MANUAL) {
			this.mModel.resetAlignModeBeforeManualAlignment();
		}
	}

	@Override
	public boolean moveServoRelative(int x, int y, int z, long timeout) throws InterruptedException {

		if ((this.mModel.areServosBusy() || this.mModel.isAnyMoving()) == false) {
			// The integer arguments are divided by 1000, so x=250 sends 0.25f. The call returns
			// false without moving whenever anything is busy.
			return sCon.moveAllRelative((float)x/1000.f, (float)y/1000.f, (float)z/1000.f, timeout);
		} else {
			log.info("Servos are busy, cannot move - " +
					"\n isHoming: " + this.mModel.isHoming() +
					"\n isAligning: " + this.mModel.isAligning() +
					"\n isXMoving: " + this.mModel.isXMoving() +
					"\n isYMoving: " + this.mModel.isYMoving() +
					"\n isZMoving: " + this.mModel.isZMoving());
		}
		return false;
	}

	//=====================================================================
	// SERVO CONTROLS
	//=====================================================================

	@Override
	public void moveServoPositiveAxisX() {

		// Every jog method first asks the viewer whether movement is allowed and returns silently
		// if it is not.
		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		
		// Only the X flag is checked, so an X jog can be queued while Y or Z is still moving.
		if ((this.mModel.areServosBusy() || this.mModel.isXMoving()) == false) {

			// Example: XPos 4.9, step 0.2 and limit 5.0 give a target of 5.1, which is refused
			// while motor limits are enabled.
			float targetPosition = this.mModel.getXPos() + this.mModel.getStepSize();
			float limit = this.mModel.getXLimit();

            // refuse to move out of bounds unless motor limits are turned off
            if ((targetPosition > limit) && ChipAlignmentModel.isMotorLimitsEnabled()) {
                AlignmentUtil.showInfoMessage("Cannot move any further in the +X direction.");
                return;
            }

			try {
				// The finally block clears isXMoving whether the move ends normally, is
				// interrupted or throws.
				exec.submit(new Runnable() {
					public void run() {
                        try {
                            sCon.moveRelativeNonBlocking(sCon.getXAxis(), mModel.getStepSize());
                            sCon.ensureMovementGetsClose();
                        } catch (InterruptedException e) {
                            return;
                        } finally {
                            mModel.setIsXMoving(false);
                        }
                    }
				});

			}  catch (RejectedExecutionException | NullPointerException ex )
			{
				this.mModel.setIsXMoving(false);
			}

		}
	}

	@Override
	public void moveServoNegativeAxisX() {

		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		
		if ((this.mModel.areServosBusy() || this.mModel.isXMoving()) == false) {
			float targetPosition = this.mModel.getXPos() - this.mModel.getStepSize();

			// Negative moves are bounded only by zero. The axis limit is not used, so XPos 0.1
			// with step 0.2 is refused.
			if ((targetPosition < 0) && ChipAlignmentModel.isMotorLimitsEnabled()) {
				AlignmentUtil.showInfoMessage("Cannot move any further in the -X direction.");
				return;
			}

			try {
				exec.submit(new Runnable() {
                    public void run() {
                        try {
                            // Uses moveRelative, where the other five jog methods use
                            // moveRelativeNonBlocking.
                            sCon.moveRelative(sCon.getXAxis(), -mModel.getStepSize());
                            sCon.ensureMovementGetsClose();
                        } catch (InterruptedException e) {
                            return;
                        } finally {
                            mModel.setIsXMoving(false);
                        }
                    }
                });
			}  catch (RejectedExecutionException | NullPointerException ex )
			{
				log.error("Moving servo negative", ex);

				this.mModel.setIsXMoving(false);
			}
		}
	}

	@Override
	public void moveServoPositiveAxisY() {

		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		 
		// The Y jogs mirror the X ones, with getYLimit as the upper bound.
		if ((this.mModel.areServosBusy() || this.mModel.isYMoving()) == false) {
			float targetPosition = this.mModel.getYPos() + this.mModel.getStepSize();
			float limit = this.mModel.getYLimit();

			if ((targetPosition > limit) && ChipAlignmentModel.isMotorLimitsEnabled()) {
				AlignmentUtil.showInfoMessage("Cannot move any further in the +Y direction.");
				return;
			}

			try {
                exec.submit(new Runnable() {
                    public void run() {
                        try {
                            sCon.moveRelativeNonBlocking(sCon.getYAxis(), mModel.getStepSize());

                            sCon.ensureMovementGetsClose();
                        } catch (InterruptedException e) {
                            return;
                        } finally {
                            mModel.setIsYMoving(false);
                        }
                    }
                });
			}  catch (RejectedExecutionException | NullPointerException ex)
			{
				log.error("Moving servo positive", ex);

				this.mModel.setIsYMoving(false);
			}
		}
	}

	@Override
	public void moveServoNegativeAxisY() {

		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		
		// Example: YPos 0.15 with step 0.2 gives -0.05, which is refused while limits are enabled.
		if ((this.mModel.areServosBusy() || this.mModel.isYMoving()) == false) {
			float targetPosition = this.mModel.getYPos() - this.mModel.getStepSize();

			if ((targetPosition < 0) && ChipAlignmentModel.isMotorLimitsEnabled()) {
				AlignmentUtil.showInfoMessage("Cannot move any further in the -Y direction.");
				return;
			}

			try {
				exec.submit(new Runnable() {
                    public void run() {
                        try {
                            sCon.moveRelativeNonBlocking(sCon.getYAxis(), -mModel.getStepSize());

                            sCon.ensureMovementGetsClose();
                        } catch (InterruptedException e) {
                            return;
                        } finally {
                            mModel.setIsYMoving(false);
                        }
                    }
                });
			} catch (RejectedExecutionException | NullPointerException ex) {
				this.mModel.setIsYMoving(false);
			}
		}
	}

	@Override
	public void moveServoPositiveAxisZ() {

		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		
		// The Z jogs follow the same pattern, bounded by getZLimit above and by zero below.
		if ((this.mModel.areServosBusy() || this.mModel.isZMoving()) == false) {
			float targetPosition = this.mModel.getZPos() + this.mModel.getStepSize();
			float limit = this.mModel.getZLimit();

			if ((targetPosition > limit) && ChipAlignmentModel.isMotorLimitsEnabled()) {
				AlignmentUtil.showInfoMessage("Cannot move any further in the +Z direction.");
				return;
			}

			try {
                exec.submit(new Runnable() {
                    public void run() {
                        try {
                            sCon.moveRelativeNonBlocking(sCon.getZAxis(), mModel.getStepSize());
                            sCon.ensureMovementGetsClose();
                        } catch (InterruptedException e) {
                            return;
                        } finally {
                            mModel.setIsZMoving(false);
                        }
                    }
                });
			}  catch (RejectedExecutionException | NullPointerException ex )
			{
				this.mModel.setIsZMoving(false);
			}
		}
	}

	@Override
	public void moveServoNegativeAxisZ() {

		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		
		if ((this.mModel.areServosBusy() || this.mModel.isZMoving()) == false) {
			float targetPosition = this.mModel.getZPos() - this.mModel.getStepSize();

			// Below zero the move is refused only while motor limits are enabled; with limits off
			// the target is not checked.
			if ((targetPosition < 0) && ChipAlignmentModel.isMotorLimitsEnabled()) {
				AlignmentUtil.showInfoMessage("Cannot move any further in the -Z direction.");
				return;
			}

			try {
                exec.submit(new Runnable() {
                    public void run() {
                        try {
                            sCon.moveRelativeNonBlocking(sCon.getZAxis(), -mModel.getStepSize());
                            sCon.ensureMovementGetsClose();
                        } catch (InterruptedException e) {
                            return;
                        } finally {
                            mModel.setIsZMoving(false);
                        }
                    }
                });
			}  catch (RejectedExecutionException | NullPointerException ex )
			{
				this.mModel.setIsZMoving(false);
			}
		}
	}

	/**
	 * Sets the servo step size, scaling the given value down by 1000.
	 */
	@Override
	public void changeServoStepSize(int value) {

		// Example: 50 becomes a step size of 0.05f. The same value feeds the jog methods and their
		// limit checks.
		this.mModel.setStepSize((float)value/1000.0f);
	}

	//=====================================================================
	// TOOLBAR ITEMS
	//=====================================================================

	@Override
	public void settingsViewSetAlignmentMode(AlignmentMode oldMode, AlignmentMode newMode) {
		// The old mode and then the new mode are each written to the INI, which makes two writes;
		// an IOException is only logged.
		try {
			this.mModel.setAlignMode(oldMode);
			iniP.updateINI(false);

			this.mModel.setAlignMode(newMode);
			iniP.updateINI(false);
		} catch (IOException e) {
			log.error("switching alignment mode", e);
		}
	}

	@Override
	public void settingsViewToggleRequestChipName(boolean active) {
		// Persisted at once, whereas settingsViewTogglePDMSMode only changes the model.
		this.mModel.setRequestChipName(active);
		try {
			iniP.updateINI(false);
		} catch (IOException e) {
			log.error("Toggling Request Chip Name", e);
		}
	}

	@Override
	public void settingsViewTogglePDMSMode(boolean active) {
		this.mModel.setPDMSMode(active);
	}

	@Override
	public void settingsViewSaveScreenshot() {
		// Runs off the caller's thread and picks the first free name in the working directory: if
		// screenshot1.png and screenshot2.png exist, the image goes to screenshot3.png.
		new Thread( () -> {
			int screenshotIndex = 1;
			String fileName = null;
			File screenshotFile = null;
			do {
				fileName = "screenshot" + screenshotIndex + ".png";
				screenshotFile = new File(fileName);
				screenshotIndex++;
			} while (screenshotFile.exists());

			log.trace("Saving screenshot: " + fileName);
			BufferedImage image;
			try {
				image = camThread.getCameraImage(false);
			} catch (InterruptedException e) {
				log.error("saving screenshot", e);
				return;	
			}
			// captureImage throws on a null image, which would end this thread before the info
			// message appears.
			this.captureImage(image, fileName);
			AlignmentUtil.showInfoMessage("Saved screenshot to file \"" + fileName + "\"");
		}).start();
		
	}

	@Override
	public void settingsViewSetCenterChannel(){
		// The old center is logged, then replaced by the current servo position, both as the
		// center channel and as the latest value, and written to the INI.
		float[] currentChannelCenter = mModel.getCenterChannel();
		log.debug("Current center channel: " + currentChannelCenter[0] + ", " + currentChannelCenter[1] + ", " + currentChannelCenter[2]);
		float[] center = sCon.getPos();
		mModel.setCenterChannel(center);
		mModel.setLatestCC(center[0], center[1], center[2]);
		log.debug("New Center channel set to: " + center[0] + ", " + center[1] + ", " + center[2]);

		// Write the settings to a file for reuse
		try
		{
			iniP.updateINI(true);
			log.debug("Updated INI file after changing the center channel");
		}
		catch (IOException e)
		{
			AlignmentUtil.showErrorMessage("Failed to update INI file");
		}
	}

	@Override
	public void setCalibratedCenterChannel(){
		// Only the Y position is passed as the calibrated value. The model's calibrated center is
		// then copied into the center channel, and the burn-in monitor gets the same Y position.
		mModel.setCalibratedCenterChannel(sCon.getYPos());
		mModel.setCenterChannel(mModel.getCalibratedCenterChannel());
		LaserBurnInMonitor.setOriginalYPos(sCon.getYPos());
	}

	@Override
	public void deleteCalibratedCenterChannel(){
		mModel.deleteCalibratedCenterChannel();
	}

	@Override
	public void setAlignmentMode(AlignmentMode mode) {
		mModel.setAlignMode(mode);
		// initAlignMode runs after the mode is set, so it works on the new mode.
		mModel.initAlignMode();
	}

	@Override
	public void settingsViewSetZMarker() {
		// Runs on exec, so it waits behind any queued moves and reads the position once they have
		// finished.
		FutureTask future = new FutureTask(new Runnable() {
			public void run() {
				float[] zMarker = sCon.getPos();
				BufferedImage img;
				try {
					img = camThread.getCameraImage(true);
				} catch (InterruptedException e) {
					log.error("Couldn't get image to set Z-Marker.");
					return;
				}
				// 1 means left, -1 means right and 0 means unknown; only an unknown result makes
				// the user choose.
				int channelWall = AutoAlignmentProcessorGen2.whereIsChannelWallWithoutMovement(new ImageProcessor(), img);
				if(channelWall == 0) {
					channelWall = askWhichSide("Z Marker");
				}
				if (channelWall == 1) {
					// A left wall stores the position as the left Z marker; the other marker slots
					// are passed as null.
					AutoAlignmentProcessorGen2.saveResults(mModel, zMarker, null, null, null);
					AlignmentUtil.showInfoMessage("Recorded position of left Z Marker");
				} else if (channelWall == -1) {
					AutoAlignmentProcessorGen2.saveResults(mModel, null, zMarker, null, null);
					AlignmentUtil.showInfoMessage("Recorded position of right Z Marker");
				} else {
					log.error("ERROR! couldnt figure out which side the ZMarker was on.");
				}
			}
		}, null);
		exec.submit(future);
		
		// This thread only waits for the task so that an exception it throws, which arrives
		// wrapped in ExecutionException, gets logged.
		new Thread(()->{
			try {
				future.get();
			} catch (InterruptedException | ExecutionException e) {
				log.error("Setting Z Marker", e);
			}
		}).start();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// TODO: don't want z axis to change if started other program... dig into ref.

		// Is our application the top window?
		// TODO: Make it work on a Mac where the keyboard is different.
		if (mainFrame.stage.isFocused() && e.getID() == KeyEvent.KEY_PRESSED) {

			int key = e.getKeyCode();

			// Up moves -Y and Down moves +Y; with Ctrl held, Up moves +Z and Down moves -Z. Left
			// and Right move along X.
			switch (key) {
				case KeyEvent.VK_UP:
					if(e.isControlDown()) {
						moveServoPositiveAxisZ();
					} else {
						moveServoNegativeAxisY();
					}
					break;
				case KeyEvent.VK_LEFT:
					moveServoNegativeAxisX();
					break;
				case KeyEvent.VK_RIGHT:
					moveServoPositiveAxisX();
					break;
				case KeyEvent.VK_DOWN:
					if(e.isControlDown()) {
						moveServoNegativeAxisZ();
					} else {
						moveServoPositiveAxisY();
					}
					break;
			}
		}
		// Returning false lets AWT go on dispatching the key normally, so focused controls still
		// receive it.
		return false;
	}


	//=====================================================================
	// CHIP MAP
	//=====================================================================

	@Override
	public void chipMapViewMoveToLeftZMarker() {
		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		float[] temp = mModel.getLeftZ();
		// An X of exactly 0 counts as not set, as it does in all the chip-map moves.
		if (temp != null && temp[0] != 0) {
			moveAllAbsoluteParallelThreadPrecise(temp[0], temp[1], temp[2]);
		} else {
			log.debug("Can't move to Left Z Marker, stored position of Left Z Marker is invalid.");
		}
	}

	@Override
	public void chipMapViewMoveToRightZMarker() {
		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		float[] temp = mModel.getRightZ();
		if (temp != null && temp[0] != 0) {
			moveAllAbsoluteParallelThreadPrecise(temp[0], temp[1], temp[2]);
		} else {
			log.debug("Can't move to Right Z Marker, stored position of Right Z Marker is invalid.");
		}
	}

	@Override
	public void chipMapViewMoveToLeftXYMarker() {
		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		float[] temp = mModel.getLeftXY();
		if (temp != null && temp[0] != 0) {
			moveAllAbsoluteParallelThreadPrecise(temp[0], temp[1], temp[2]);
		} else {
			log.debug("Can't move to Left XY Marker, stored position of Left XY Marker is invalid.");
		}
	}

	@Override
	public void chipMapViewMoveToRightXYMarker() {
		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		float[] temp = mModel.getRightXY();
		if (temp != null && temp[0] != 0) {
			moveAllAbsoluteParallelThreadPrecise(temp[0], temp[1], temp[2]);
		} else {
			log.debug("Can't move to Right XY Marker, stored position of Right XY Marker is invalid.");
		}
	}

	@Override
	public void chipMapViewMoveToLeftChamber() {
		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		float[] temp = mModel.getSortingJunction();
		if (temp != null && temp[0] != 0) {
			// Offset from the sorting junction by x-0.33 and y-0.03. Example: a junction at (10.0,
			// 5.0, 2.0) targets (9.67, 4.97, 2.0).
			moveAllAbsoluteParallelThread(temp[0] - 0.28f - 0.05f, temp[1] + -0.08f + 0.05f, temp[2], "Moving to Left Chamber.");
		} else {
			log.debug("Can't move to Left chamber, stored position of Center Channel is invalid.");
		}
	}

	@Override
	public void chipMapViewMoveToTopLeftChamber() {

		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		
		float[] temp = mModel.getSortingJunction();
		if (temp != null && temp[0] != 0) {
			// Net offset is x-0.53 and y-0.33 from the junction; Z is kept.
			moveAllAbsoluteParallelThread(temp[0] - 0.28f - 0.25f, temp[1] - 0.25f + -0.08f, temp[2], "Moving up and to the left of the Left Chamber.");
		} else {
			log.debug("Can't move to Left Chamber 2, stored position of Center Channel is invalid.");
		}
	}

	@Override
	public void chipMapViewMoveToBottomLeftChamber() {
		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		float[] temp = mModel.getSortingJunction();
		if (temp != null && temp[0] != 0) {
			// Net offset is x-0.53 and y-0.03, reached with the three-step precise approach.
			moveAllAbsoluteParallelThreadPrecise(temp[0] - 0.28f - 0.25f, temp[1] + -0.08f + 0.05f, temp[2]);
		} else {
			log.debug("Can't move to Left Chamber 3, stored position of Center Channel is invalid.");
		}
	}

	@Override
	public void chipMapViewMoveToRightChamber() {
		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		float[] temp = mModel.getSortingJunction();
		if (temp!= null && temp[0] != 0) {
			// Mirrors the left chamber: x+0.33 and y-0.03 from the junction.
			moveAllAbsoluteParallelThread(temp[0] + 0.28f + 0.05f, temp[1] + -0.08f + 0.05f, temp[2], "Moving to PZT Chamber.");
		} else {
			log.debug("Can't move to PZT Chamber, stored position of Center Channel is invalid.");
		}
	}

	@Override
	public void chipMapViewMoveToTopRightChamber() {
		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		float[] temp = mModel.getSortingJunction();
		if (temp!= null && temp[0] != 0) {
			// Net offset is x+1.03 and y-0.33 from the junction.
			moveAllAbsoluteParallelThread(temp[0] + 0.28f + 0.25f + 0.5f, temp[1] - 0.25f + -0.08f, temp[2], "Moving up and to the right of the PZT Chamber.");
		} else {
			log.debug("Can't move up and to the right of PZT Chamber, stored position of Center Channel is invalid.");
		}
	}

	@Override
	public void chipMapViewMoveToBottomRightChamber() {
		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		float[] temp = mModel.getSortingJunction();
		if (temp!= null && temp[0] != 0) {
			// Net offset is x+0.83 and y+0.27 from the junction, reached with the precise
			// approach.
			moveAllAbsoluteParallelThreadPrecise(temp[0] + 0.28f +  0.25f + 0.3f, temp[1] +  0.25f + -0.08f + 0.1f , temp[2]);
		} else {
			log.debug("Can't move down and to the right of PZT Chamber, stored position of Center Channel is invalid.");
		}
	}

	/**
	 * Unlike the marker and chamber moves, this one does not check isMovementAllowed.
	 */
	@Override
	public void chipMapViewMoveToCenterChannel() {
		float[] temp = mModel.getCenterChannel();
		if (temp!= null && temp[0] != 0) {
			moveAllAbsoluteParallelThreadPrecise(temp[0] , temp[1], temp[2]);
		} else {
			log.debug("Can't move to Center Channel, stored position of Center Channel is invalid.");
		}
	}

	@Override
	public void moveToCalibratedCenterChannel() {
		float[] temp;
		// With the 488/405 laser combination the target comes from the burn-in monitor; any other
		// combination uses the model's calibrated center.
		if (NanoGUI.returnGUI().getWolfLaserCombo().equals(LaserComboChNomenclature_488_405.getInstance())) {
			temp = LaserBurnInMonitor.getCurrentCenterChannel();
		} else {
			temp = mModel.getCalibratedCenterChannel();
		}
		if (temp!= null && temp[0] != 0) {
			moveAllAbsoluteParallelThreadPrecise(temp[0], temp[1], temp[2]);
		} else {
			log.debug("Can't move to Center Channel, stored position of Center Channel is invalid.");
		}
	}

	@Override
	public void chipMapViewMoveToSortingJunction() {
		float[] temp = mModel.getSortingJunction();
		if (temp!= null && temp[0] != 0) {
			moveAllAbsoluteParallelThread(temp[0], temp[1], temp[2], "Moving to Sorting Junction.");
		} else {
			log.debug("Can't move to Sorting Junction, stored position of Center Channel is invalid.");
		}
	}
	
	
	//=====================================================================
	// MANUAL ALIGNMENT
	//=====================================================================

	@Override
	public void manualAlignmentViewSetXYMarker() {
		// Runs on exec, so the marker position is read only after all queued moves have finished.
		exec.submit(new Runnable() {
			public void run() {
				float[] xyMarker = sCon.getPos();

				BufferedImage img;
				try {
					img = camThread.getCameraImage(true);
				} catch (InterruptedException e) {
					log.error("Couldn't get image to set XYMarker.");
					return;
				}

				int channelWall = AutoAlignmentProcessorGen2.whereIsChannelWallWithoutMovement(new ImageProcessor(), img);
				if(channelWall == 0) {
					channelWall = askWhichSide("XY Marker");
				}
				if (channelWall == 1) {
					// saveResults returning false is reported as a missing Z marker; on success
					// the stage moves straight to the stored center channel.
					boolean success = AutoAlignmentProcessorGen2.saveResults(mModel,mModel.getLeftZ(true), mModel.getRightZ(true), xyMarker, null);
					if(success) {
						AlignmentUtil.showInfoMessage("Recorded position of left XY Marker, moving to Center Channel");
						
						try {
							sCon.moveAllAbsolute(mModel.getCenterChannel()[0], mModel.getCenterChannel()[1], mModel.getCenterChannel()[2]);
						} catch (InterruptedException e) {
							return;
						} finally {
							// Clears the all-axis moving flags after the move, also when it is
							// interrupted.
							mModel.setAllMoving(false);
						}
					} else {
						AlignmentUtil.showInfoMessage("Error, need to set Z Marker first");
					}
				} else if (channelWall == -1) {
					boolean success = AutoAlignmentProcessorGen2.saveResults(mModel,mModel.getLeftZ(true), mModel.getRightZ(true), null, xyMarker);
					if(success) {
						AlignmentUtil.showInfoMessage("Recorded position of right XY Marker, moving to Center Channel");

						try {
							sCon.moveAllAbsolute(mModel.getCenterChannel()[0], mModel.getCenterChannel()[1], mModel.getCenterChannel()[2]);
						} catch (InterruptedException e) {
							return;
						} finally {
							mModel.setAllMoving(false);
						}
					} else {
						AlignmentUtil.showInfoMessage("Error, Need to set Z Marker first");
					}
				} else {
					// Reached only when the user's answer leaves the value at 0, since the dialog
					// otherwise returns 1 or -1.
					log.error("ERROR! couldnt figure out which side the XY Marker was on.");
				}
			}
		});
	}
	
	/**
	 * Shows a Left/Right dialog on the FX thread and blocks the caller until it closes. Returns 1
	 * when Left is chosen and -1 for any other answer. A RuntimeException from the dialog returns
	 * the value set so far, 0 if none.
	 */
	private int askWhichSide(String markerName) {
			// 0 means dont know
			final AtomicInteger returnType = new AtomicInteger(0);
			
			
			try {
				// The calling worker thread blocks here, so the exec queue waits until the user
				// answers.
				PlatformImpl.runAndWait(() -> {
					
					Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
					alert.setTitle("Clarification");
					alert.setHeaderText(null);
					alert.setContentText("Which side of the channel is this " + markerName + " on?");
					alert.setGraphic(new ImageView(new javafx.scene.image.Image("images/microWolf.png")));
					final Stage stage = (Stage)alert.getDialogPane().getScene().getWindow();
					stage.getIcons().add(new Image("images/microWolf.png"));
					stage.setAlwaysOnTop(true);
					// The dialog is non-modal but always on top, so the main window stays usable
					// while it is open.
					stage.initModality(Modality.NONE); 

					ButtonType buttonTypeOne = new ButtonType("Left", ButtonBar.ButtonData.OK_DONE);
					ButtonType buttonTypeTwo = new ButtonType("Right", ButtonBar.ButtonData.CANCEL_CLOSE);
					
					alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo);
					
					Optional<ButtonType> result = alert.showAndWait();
					
					
					if (result.get() == buttonTypeOne){
					    // we are left
						returnType.set(1);
					} else {
						returnType.set(-1);
					}
				});
			} catch (RuntimeException e) {
				return returnType.get();
			}
		return returnType.get();
	}

	/**
	 * Saves the current mode, switches to MANUAL and picks the Gen1 algorithm by the saved mode.
	 * Gen2 always runs its processor in manual form. A saved GOLD mode, like any mode not listed,
	 * gives the unknown-mode message.
	 */
	@Override
	public void manualAlignmentViewAlign() {
        if (bubbleScanner != null)
        {
            bubbleScanner.stopBubbleScan();
            // A bubble scan thread could be executing simultaneously at the same time as an
            // alignment process (when paused), so try and kill that thread.
            shutdownBubbleScan();
        }
        shutdownRunningProcess();

		if ((this.mModel.areServosBusy() || this.mModel.isAnyMoving()) == false) {

			this.mModel.storeAlignModeBeforeManualAlignment();
			this.mModel.setAlignMode(AlignmentMode.MANUAL);
			this.iwvc.setLaserOperation(false);
			this.mModel.setIsAligning(true);
			this.mModel.setStopAlign(false);

            // The thread subclass logs a stack trace whenever it is interrupted. Because
            // currentThread() is the thread calling interrupt, the trace shows who stopped the
            // alignment.
            exec_align = Executors.newSingleThreadExecutor(r -> new Thread(r, "Chip-Alignment -> Auto Alignment Thread")
			{
				public void interrupt()
				{
					super.interrupt();
					log.error("Interrupt called - getting stack trace: ");
					try
					{
						StringBuilder s = new StringBuilder();
						for (StackTraceElement ste : currentThread().getStackTrace())
						{
							s.append(ste.toString());
							s.append(System.lineSeparator()); 
						}
						log.error(s.toString());
					}
					catch (SecurityException se)
					{
						log.error("Unable to getStackTrace.", se);
					}
				}
			});

            // A local variable, so autoAlignmentViewStop cannot cancel this task through the
            // future field and depends on shutting down the executor.
            Future future = null;

			if (ChipAlignmentModel.getIsGen2()) {
                future = exec_align.submit(new AutoAlignmentProcessorGen2(this.sCon, this.mModel, this.camThread, this.iniP, this, this.iwic, true));
            } else if( ChipAlignmentGUI.getController().getModel().getAlignmentModeBeforeManualAlignment() == AlignmentMode.COC) {
				future = exec_align.submit(new AutoAlignmentCocGen1(this.sCon, this.mModel, this.camThread, this.iniP, this, this.iwic));
			} else if( ChipAlignmentGUI.getController().getModel().getAlignmentModeBeforeManualAlignment() == AlignmentMode.PDMS) {
				future = exec_align.submit(new AutoAlignmentPdmsGen1(this.sCon, this.mModel, this.camThread, this.iniP, this, this.iwic));
			} else if( ChipAlignmentGUI.getController().getModel().getAlignmentModeBeforeManualAlignment() == AlignmentMode.BUBBLE) {
				future = exec_align.submit(new AutoAlignmentBubbleGen1(this.sCon, this.mModel, this.camThread, this.iniP, this, this.iwic));
			}
            else
            {
                AlignmentUtil.showInfoMessage(UNKNOWN_ALIGN_ALGORITHM_STRING);
                this.mModel.setIsAligning(false);
                this.mModel.setStopAlign(true);
            }

            if(future != null) {
                restartAlignmentTimeoutTimer(future);
            }
			
		}
	}

	// stops a still running alignment once the timeout has passed
	private void restartAlignmentTimeoutTimer(Future future)
	{
		// Timer.cancel also drops the scheduled task, so at most one timeout is ever pending.
		if (alignmentTimeoutTimer != null)
		{
			alignmentTimeoutTimer.cancel();
		}

        alignmentTimeoutTimer = new Timer("Alignment Timeout Timer");

        // 300000 ms is 5 minutes; debug mode uses 600000 ms, or 10 minutes.
        long timeout = 300000L;
        if(ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
            // double the value in debug mode
            timeout = 600000L;
        }
        alignmentTimeoutTimer.schedule(new TimerTask(){

            @Override
            public void run() {
                // Acts only if the model still reports an alignment and no bubble scan is active;
                // otherwise the timer fires with no effect.
                if (ChipAlignmentGUI.getController().getModel().isAligning() && ChipAlignmentGUI.getController().getModel().isBubbleScanStopped()) {
                    if(ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
                        log.info("Alignment Has taken more than 10 mins, stopping.");
                    } else {
                        log.info("Alignment Has taken more than 5 mins, stopping.");
                    }

                    // show the message on the FX thread
                    Platform.runLater(()->AlignmentUtil.showInfoMessage("Alignment has timed out."));
                    // Runs on the timer thread, not the FX thread; only the message is moved to
                    // the FX thread.
                    autoAlignmentViewStop();
                }
            }
        }, timeout);
	}

	/**
	 * Always runs the Gen2 processor in manual form, whatever the hardware generation, and arms no
	 * timeout timer.
	 */
	@Override
	public void manualAlignmentViewFindZMarker() {
		
        if (bubbleScanner != null) {
            bubbleScanner.stopBubbleScan();
            // A bubble scan thread could be executing simultaneously at the same time as an
            // alignment process (when paused), so try and kill that thread.
            shutdownBubbleScan();
        }
        shutdownRunningProcess();

		if ((this.mModel.areServosBusy() || this.mModel.isAnyMoving()) == false) {
			this.iwvc.setLaserOperation(false);
			this.mModel.setIsAligning(true);
			this.mModel.setStopAlign(false);

			this.exec_align = Executors.newSingleThreadExecutor(r -> new Thread(r, "Chip-Alignment -> Auto Alignment Thread") );

            exec_align.submit(new AutoAlignmentProcessorGen2( this.sCon, this.mModel, this.camThread, this.iniP, this, this.iwic, true ));
		}
	}
	
	//=======================================================================
	// JOYSTICK
	//=======================================================================
	
	// causes us to travel, relative to camera angle
	@Override
	public void cameraImageViewMouseRelease(int x, int y) {

		if(! iwvc.isMovementAllowed() ) {
			return;
		}
		
		if ((this.mModel.areServosBusy() || this.mModel.isAnyMoving()) == false) {
 
			// Set before the task is queued, so further clicks are refused until the task's
			// finally clears the flags.
			this.mModel.setAllMoving(true);
			
			try {

				exec.submit(new Runnable() {
					public void run() {
						
						try {
							String boundDirections = sCon.moveXYRelativeCameraSpace(x, y, true);
							sCon.ensureMovementGetsClose();
							// A non-null result names the directions that hit a bound; it is
							// reported only while motor limits are enabled.
							if(boundDirections != null && ChipAlignmentModel.isMotorLimitsEnabled()) {
								AlignmentUtil.showInfoMessage("Cannot move any further in the " + boundDirections + " direction.");
							}
						} catch (InterruptedException e) {
							return;
						} finally {
							mModel.setAllMoving(false);
						}
					}
				});

			}  catch (RejectedExecutionException | NullPointerException ex )
			{
				this.mModel.setIsXMoving(false);
			}
		}
	}

	/**
	 * Moves in three absolute steps: 0.02 below the target on every axis, then 0.01 below, then
	 * the target itself. Example: (5.0, 3.0, 1.0) gives (4.98, 2.98, 0.98), then (4.99, 2.99,
	 * 0.99), then (5.0, 3.0, 1.0), so the last two steps always go in the positive direction.
	 */
	public void moveAllAbsoluteParallelThreadPrecise(float x, float y, float z) {
		if ((this.mModel.areServosBusy() || this.mModel.isAnyMoving()) == false) {
			this.mModel.setAllMoving(true);

			try {
				exec.submit(new Runnable() {
					public void run() {
						final float offset = 0.01f;
						try {
							sCon.moveAllAbsolute(x-offset*2,y-offset*2,z-offset*2);
							sCon.moveAllAbsolute(x-offset,y-offset,z-offset);
							sCon.moveAllAbsolute(x,y,z);
						} catch (InterruptedException e) {
							return;
						} finally {
							mModel.setAllMoving(false);
						}
					}
				});

			}  catch (RejectedExecutionException | NullPointerException ex )
			{
				this.mModel.setAllMoving(false);
			}
		}
	}
	
	/**
	 * A single absolute move; the message is logged on the worker thread when the move begins.
	 */
	private void moveAllAbsoluteParallelThread(float x, float y, float z, final String message) {
		if ((this.mModel.areServosBusy() || this.mModel.isAnyMoving()) == false) {
			this.mModel.setAllMoving(true);

			try {
				exec.submit(new Runnable() {
					public void run() {
						log.debug(message);
						try {
							sCon.moveAllAbsolute(x,y,z);
						} catch (InterruptedException e) {
							return;
						} finally {
							mModel.setAllMoving(false);
						}
					}
				});

			}  catch (RejectedExecutionException | NullPointerException ex )
			{
				this.mModel.setAllMoving(false);
			}
		}
	}

	//=======================================================================
	// IMAGE METHODS
	//=======================================================================

	// Currently used to save screenshot.
	public void captureImage(BufferedImage image, String name)
	{
		// A null image is rejected with an exception. A write failure is only logged, so the
		// caller cannot tell it apart from success.
		if (image == null)
		{
			throw new NullPointerException();
		}
		try {
			ImageIO.write(image, "png", new File(name));
		} catch (IOException e) {
			log.error("Unable to save image to file." + name, e);
		}
	}

	@Override
	public void setAutoExpose(boolean enable) throws InterruptedException {
		// Enabling sends -1.0 as the exposure. Disabling first reads the current exposure, waiting
		// up to 1.5 s, and sends it back as a fixed value, so the image keeps its last automatic
		// exposure.
		if (enable) {
			log.debug("Sending set exposure command: " + -1.0);
			this.iwvc.sendCameraSettings((short) 0, - 1.0, 0.0);
		} else {
			double exposure = getExposureBlocking();
			log.debug("Sending set exposure command: " + exposure);
			this.iwvc.sendCameraSettings((short) 0, exposure, 0.0);
		}
		// The model flag changes only after the command has been sent.
		this.mModel.setAutoExposure(enable);
	}

	@Override
	public void settingsViewSetExposure(double exposure, boolean userSpecified) {

		log.debug("Sending set exposure command: " + exposure);
		this.iwvc.sendCameraSettings((short) 0, exposure, 0.0);
		// Only exposures the user chose are stored and written to the INI; values set by the
		// program are sent to the camera only.
		if (userSpecified) {
			log.debug("Updating stored exposure value");
			this.mModel.setStoredCameraExposure(exposure);
			// write the settings to a file for reuse
			try {
				log.debug("Updating INI File");
				iniP.updateINI(true);
			} catch (IOException e) {
				AlignmentUtil.showErrorMessage("Failed to update INI file");
			}
		}
	}

	//=======================================================================
	// WOLF CMD METHODS
	//=======================================================================
	
	// Wolf API
	@Override
	public void settingsViewSetFrameRate(double frameRate) {
		log.debug("Sending set frame rate command: " + frameRate);
		this.iwvc.sendCameraSettings((short) 1, 0.0, frameRate);
	}

    @Override
	public void settingsViewGetImage() {
		// Command type 3 asks for an image, and type 2 below asks for the exposure, whose reply
		// comes back through update() as a Double.
		this.iwvc.sendCameraSettings((short) 3, 0.0, 0.0);
	}

	@Override
	public void settingsViewGetExposure() {

		this.iwvc.sendCameraSettings((short) 2, 0.0, 0.0);
	}

	//=======================================================================
	// INTERNAL METHODS
	//=======================================================================
	
	public double getExposureBlocking() throws InterruptedException {
		// Starts with zero permits, so tryAcquire waits until update() releases one.
		this.exposureBlocker = new Semaphore(0);
		settingsViewGetExposure();
		// If no reply comes within 1500 ms the timeout is ignored, and the method returns whatever
		// exposure the model already holds.
		this.exposureBlocker.tryAcquire(1500,TimeUnit.MILLISECONDS);
		return this.mModel.getCameraExposure();
	}

	@Override
	public boolean startTelteMex(final ExecutorService exec)
			throws Exception {
		// Passes a new RunTelteMex and the caller's executor to the viewer, which sets up the CV
		// optimization run.
		return this.iwvc.setupChipAlignmentCVOptimization(new RunTelteMex(), exec);
	}


	//=======================================================================
	// HELPER METHODS
	//=======================================================================

	public ChipAlignmentModel getModel() {
		return mModel;
	}

	public float getFinalXOffset() {
		return this.mModel.getFinalXOffset();
	}

	public void setFinalXOffset(float x) {
		this.mModel.setFinalXOffset(x);
	}

	public float getFinalYOffset() {
		return this.mModel.getFinalYOffset();
	}

	public void setFinalYOffset(float y) {
		this.mModel.setFinalYOffset(y);
	}

	@Override
	public void settingsViewToggleSaturationMode(boolean active) {
		this.mModel.setSaturationMode(active);
	}

	public void crashRecoverySetAlignment(float[] chipAlignmentModelCenterChannel )
	{
		// Needs exactly three coordinates; anything else is logged and nothing moves.
		if( chipAlignmentModelCenterChannel != null && chipAlignmentModelCenterChannel.length == 3) {
			mModel.setFirstAlignment( true );
			mModel.setCenterChannel( chipAlignmentModelCenterChannel );
			// now move there.
			this.moveToCalibratedCenterChannel();
			// Called right after the move is queued on exec, not after the move finishes.
			this.mModel.setAlignFinished();
		} else {
			log.error("Error, can't manually set alignment, expecting chipAlignmentModelCenterChannel size 3, actual size "
					+ (chipAlignmentModelCenterChannel == null ? "null" : chipAlignmentModelCenterChannel.length) );
		}
	}

	public void crashRecoverySetCalibration( float calibratedChannelYMovement, float optimizedPosX, float optimizedPosZ )
	{
		// we presume caller has already checked for nulls so there's no need for any checks on our end
		mModel.setCalibratedChannelYMovement(calibratedChannelYMovement);
		mModel.setOptimizedPositionX(optimizedPosX);
		mModel.setOptimizedPositionZ(optimizedPosZ);
	}
	
	/**
	 * Closes the chip alignment window.
	 */
	public void closeWindow()
	{
		mainFrame.closeChipAlignmnet();
	}

	public Stage getStage()
	{
		return this.mainFrame.stage;
	}	
	
	//====================================
	// RUN OPTIMIZE CV
	//====================================
	
	public class RunTelteMex implements Callable<Boolean>  {

		/**
		 * Scales the integer positions passed to setupValues into stage units, one count to 0.001.
		 */
		final float ONE_MICRO_METER = 0.001f;
		
		int mXMaxCount;
		int mXIteration;
		int mXStepSize;
		int mXStartingPosition;
		int mXEndingPosition;
		float mXStepValue;
		float mXStartingValue;
		float mXEndingValue;
		int mIndex;
		ArrayList<Double> CV;
		DecimalFormat df = new DecimalFormat("#.###");
		CountDownLatch countDownLatch = new CountDownLatch(1);

		
		/**
		 * Example: xStep 5 becomes 0.005 and xStartingPosition -20 becomes -0.02. Each value is
		 * rounded to three decimals through the format and parsed back to a float.
		 */
		public void setupValues(int xMaxCount, int xIteration, int xStep, int xStartingPosition, int xEndingPosition) {
			
			this.mXMaxCount = xMaxCount;
			this.mXIteration = xIteration;
			
			this.mXStepSize = xStep;
			this.mXStartingPosition = xStartingPosition;
			this.mXEndingPosition = xEndingPosition;
			
			this.mXStepValue = Float.valueOf(df.format(ONE_MICRO_METER * mXStepSize));
			this.mXStartingValue = Float.valueOf(df.format(ONE_MICRO_METER * mXStartingPosition));
			this.mXEndingValue = Float.valueOf(df.format(ONE_MICRO_METER * mXEndingPosition));
		}

		@Override
		public Boolean call() {
			
			try {
				ArrayList<ArrayList<Double>> cvXAxisResults = null;
				cvXAxisResults = new ArrayList<ArrayList<Double>>();
				
				// The start is an offset from the current X position; that position is also saved
				// so the stage can return there if a run fails.
				float baseLocation = sCon.getXPos() + mXStartingValue;
				float defaultLocation = sCon.getXPos();
				
		
				sCon.moveAbsolute(sCon.getXAxis(), baseLocation );
				

				// Each iteration runs the sorter, computes the CV, tears the run down and then
				// steps X.
				for (mIndex = 0; mIndex < mXIteration; ++mIndex) {

					//Blocker for the run sorter
					this.countDownLatch = new CountDownLatch(1);
					
					//call run Sorter
					Platform.runLater(() -> {
						iwvc.runSorterForCVOptimization(this.countDownLatch, this.mIndex);
					});
					// The latch is handed to the viewer's sorter call, and this wait has no
					// timeout.
					this.countDownLatch.await();


					// The CV Calculation is done in the wolf viewer
					CV = iwvc.calculateCV(this.countDownLatch, this.mXMaxCount, (mIndex==0 ? true : false));
					
					
					//resets the countdown latch and initializes the tear down
					this.countDownLatch = new CountDownLatch(1);
					// The teardown runs on the FX thread and counts the latch down itself, so the
					// loop continues only after teardown is done.
					Platform.runLater(() -> { 
						iwvc.tearDownTelteMex();
						this.countDownLatch.countDown();
					});
					this.countDownLatch.await();
					
					
					cvXAxisResults.add(CV);
					
					// An empty CV ends the run: the stage returns to its starting X, the viewer is
					// told to finish with null, and the result is false.
					if (CV.isEmpty() == true) 
					{
						sCon.moveAbsolute(sCon.getXAxis(), defaultLocation );
						iwvc.finishTelteMex(null);

						mModel.setOptimizeFinished();
						
						return false;
					}
					
					// X values
					sCon.moveRelative(sCon.getXAxis(), mXStepValue );
		
				}

				// On success the stage stays at its last position; the model is marked finished
				// and successful, and the viewer gets every CV list.
				mModel.setOptimizeFinished();
				mModel.setTelteMexSuccessful();
				iwvc.finishTelteMex(cvXAxisResults);
			} catch (InterruptedException IE) {
				log.error("Running TelteMex", IE);
				return false;
			}

			return true;
		}
	}
}
