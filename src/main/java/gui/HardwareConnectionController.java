/*
 * Connects the viewer's GUI and chip-alignment code to the sorter over a TCP client. Most outgoing
 * requests become packets queued on that client, and they are dropped quietly when there is no
 * client or it reports disconnected. connectToSorter must run first: it replaces the client,
 * discards the GPIO and purge-valve helpers, builds the offset processor, checks the firmware
 * version and sets up lasers, pumps and the N1 axis. Incoming data arrives through update(), which
 * feeds the GUI and republishes run data to this object's own observers. Settings, pumps and
 * connection changes share the object's monitor, while run data has its own lock.
 */
package gui;

import algorithms.IADCCountProcessor;

import com.weldezo.cyto.server.common.SortChannel;
import com.weldezo.wolfi.singlecell.daq.OSVEventListener;
import com.weldezo.wolfi.singlecell.daq.SortEventListener;
import com.weldezo.wolfi.singlecell.daq.wolf.WolfHardwareController;
import com.sun.javafx.application.PlatformImpl;

import compensation.alg.CompensationMatrixInfo;

import controller.chipAlignment.ChipAlignmentController;
import controller.chipAlignment.IWolfViewerCommunicator;
import controller.wolf.GPIOInteractor;
import controller.wolf.HardwareInterfaceFactory;
import controller.wolf.ICommandPumps;
import controller.wolf.OSVEventAdapter;
import controller.wolf.SingleCellEventAdapter;

import data.structure.GUIDataHousing;
import data.structure.MeasurementDataHousing;
import data.structure.NanoGUIModel;
import data.structure.PacketCounter;
import data.structure.RunDataHousing;
import data.structure.SettingsHousing;
import data.structure.VersionHousing;

import enums.WaveLength;
import enums.WorkflowStatus;

import gui_controller.CalculateOffsetsDialogFX;
import gui_controller.FluidicsTachometerDialogController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;

import model.ErrorMessage;
import model.LaserBurnInCartridgeInfo;
import model.N1CurrentPosition;
import model.OSVThresholdModel;
import model.data.NanoGate;
import model.data.SendGate;

import n1.GuiUpdateHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rfid.UdiLabel;

import tcp.IDataQuerier;
import tcp.TCPClient;
import tcp.packets.GetCellsCmd;
import tcp.packets.IN1BodyPacket;
import tcp.packets.LaserCommand;
import tcp.packets.MotorCmdHousing;
import tcp.packets.RFIdRequestMessage;
import tcp.packets.SendCameraSettingsCommand;
import tcp.packets.SendCompMatrix;
import tcp.packets.SendN1Command;
import tcp.packets.SetOffsetsCmd;

import utilities.Constants;

import view.chipAlignment.ChipAlignmentGUI;

public class HardwareConnectionController extends Observable implements Observer, IWolfViewerCommunicator, WolfHardwareController {

	private static final Logger log = LogManager.getLogger(HardwareConnectionController.class);

    public static final int CAMERA_NO_CONNECTION_ERROR_CODE = 5013;
	private static volatile boolean isNewCartridgePresent = false;

	/**
	 * The GUI; most user-facing work and status display is delegated to it.
	 */
	private final NanoGUI mGUI;

	/**
	 * The reference is set only in the constructor. Incoming run data is merged into this housing
	 * by setNewestDataHousing under runDataLockObject.
	 */
	private volatile RunDataHousing mRunData;
	/**
	 * Cached settings. setNewSettings replaces them under the monitor, and the OSV methods edit
	 * this object in place before resending it.
	 */
	private volatile SettingsHousing mRecentSettings;
	/**
	 * Firmware version cache, filled by getFirmwareVersion and update(). While it is null,
	 * camera-settings requests are dropped.
	 */
	private volatile VersionHousing mFirmwareVersion;

	/**
	 * Builds every helper this class uses: TCP client, offset processor, pump thread, GPIO
	 * controller and purge-valve controller.
	 */
	private HardwareInterfaceFactory mHWCFactory;
    /**
     * Null when the current client has no querier. checkOffsetCalculation, stopOffsetCalculation
     * and bypassCalculateOffsets call it without a check, so they need a processor built by
     * connectToSorter.
     */
    private IADCCountProcessor mADCProcessor;
	/**
	 * Null before the first connection, which every sender checks. It is replaced, not reused, by
	 * each connectToSorter.
	 */
	private TCPClient mTCPClient;
	/**
	 * Built at most once per connection by connectToPumps. connectToSorter nulls it so a thread is
	 * bound to the new client.
	 */
	private ICommandPumps mPumpThread;

    private GPIOInteractor mPurgeSolenoidInteracter;

	/**
	 * setLaserStatus uses this without a null check when it switches the FOUR_ZERO_FIVE wavelength
	 * while connected, so it must be set through setLaserBurnInCartridgeInfo first.
	 */
	private LaserBurnInCartridgeInfo laser2CartridgeInfo;

	/**
	 * Built lazily by the LED methods, only for a Gen2 configuration while connected.
	 */
	private GPIOInteractor mGPIOInteracter;


    /**
     * All four arguments are required, and a null throws NullPointerException at once. The
     * controller then passes itself to GUIDataHousing.changeObserver before any connection exists.
     */
    public HardwareConnectionController(NanoGUI gui, RunDataHousing runData, SettingsHousing settings, HardwareInterfaceFactory factory) {
		mGUI = Objects.requireNonNull(gui);
		mRunData = Objects.requireNonNull(runData);
		mRecentSettings = Objects.requireNonNull(settings);
		mHWCFactory = Objects.requireNonNull(factory);


        GUIDataHousing.changeObserver(this);
	}

    /**
     * Internal builds may always move. Otherwise servo moves are refused, with an error logged,
     * while the workflow is analyzing, sorting or calibrating or the GUI is computing offsets.
     * Paused states still allow movement.
     */
    @Override
    public boolean isMovementAllowed(){
		mGUI.getModel();
		if (NanoGUIModel.isInternalVersion()) {
			return true;
		}
		if (NanoGUIModel.getWolfStatus().equals(WorkflowStatus.ANALYZING)
				|| NanoGUIModel.getWolfStatus().equals(WorkflowStatus.SORTING)
				|| NanoGUIModel.getWolfStatus().equals(WorkflowStatus.CALIBRATING)
				|| mGUI.isCalculatingOffsets()){
			log.error("Servo Movement Failure Due To Current WOLF State: " + NanoGUIModel.getWolfStatus().toString() + " or calculating offsets: " + mGUI.isCalculatingOffsets());
			return false;
		}
		return true;
    }

    /**
     * Unlike isMovementAllowed, paused analysis or sorting also counts as active here, and
     * internal builds always report inactive.
     */
    @Override
	public boolean isAnalysisSortingModeActive() {
		mGUI.getModel();
		if (NanoGUIModel.isInternalVersion()) {
			return false;
		}
		if (NanoGUIModel.getWolfStatus().equals(WorkflowStatus.ANALYZING)
				|| NanoGUIModel.getWolfStatus().equals(WorkflowStatus.SORTING)) {
		    return true;
		} else if (NanoGUIModel.getWolfStatus().equals(WorkflowStatus.ANALYZING_PAUSED)
				|| NanoGUIModel.getWolfStatus().equals(WorkflowStatus.SORTING_PAUSED)) {
			return true;
		}
		return false;
	}

	/**
	 * Records the alignment outcome in the cartridge tracking model.
	 */
	@Override
	public void alignmentSuccess(boolean success) {
		mGUI.getModel().getCartridgeTrackingInformationModel().addAlignment(success);
	}

 	/**
 	 * The raw bytes are wrapped in a MotorCmdHousing and queued. Nothing is sent or reported when
 	 * disconnected.
 	 */
 	@Override
	public void sendMotorCmd(byte[] cmd){
		if (mTCPClient != null && isSorterConnected()) {
				mTCPClient.addToSendQueue(new MotorCmdHousing(cmd));
		}
	}

	/**
	 * Also needs a cached firmware version with major version 2 or higher. Firmware 2.x or 3.x
	 * sends; 1.x, or no version read yet, drops the request.
	 */
	@Override
	public void sendCameraSettings(short command, double exposure, double frameRate) {
		if (mTCPClient != null && isSorterConnected() && mFirmwareVersion != null) {
			if (mFirmwareVersion.getMajorVersion() >= 2) {
				mTCPClient.addToSendQueue(new SendCameraSettingsCommand(command, exposure, frameRate));
			}
		}
	}
	/**
	 * connectChipAlignment and disconnectChipAlignment add and remove the chip-alignment
	 * controller as an observer of the shared chip-alignment data housing.
	 */
	@Override
	public void connectChipAlignment() {
		NanoGUI.mChipAlignmentDataHousing.addObserver(ChipAlignmentGUI.getController());
	}

	@Override
	public void disconnectChipAlignment() {
		NanoGUI.mChipAlignmentDataHousing.deleteObserver(ChipAlignmentGUI.getController());
	}

	/**
	 * The CV-optimization, dialog and teardown methods here forward straight to the GUI and return
	 * its results unchanged.
	 */
	@Override
	public void runSorterForCVOptimization(CountDownLatch countDownLatch, int index) {
		mGUI.runSorterForCVOptimization(countDownLatch, index);
	}

	@Override
	public void showMessageToUser(String message, String title) {
		mGUI.showMessageDialog(message, title);
	}

	@Override
	public boolean setupChipAlignmentCVOptimization(ChipAlignmentController.RunTelteMex r, ExecutorService executorService) {
		return mGUI.cvDefaultSettingDialog(r, executorService);
	}

	@Override
	public boolean checkOffsetCalculation() {
		return mADCProcessor.wasSuccessful();
	}

	public void stopOffsetCalculation() {
		mADCProcessor.terminateProcessor();
	}

	@Override
	public ArrayList<Double> calculateCV(CountDownLatch countDownLatch, int numberOfADCValues, boolean shouldStartSorting){
		return mGUI.calculateCV(countDownLatch,numberOfADCValues, shouldStartSorting);
	}

	@Override
	public void tearDownTelteMex() {
		mGUI.tearDownTelteMex();
	}

	@Override
	public void movebackToCenter() {
		ChipAlignmentGUI.getController().moveToCalibratedCenterChannel();
	}

	/**
	 * runAndWait keeps the sweep thread blocked until the FX thread has run the lambda.
	 */
	@Override
	public void finishTelteMex(ArrayList<ArrayList<Double>> xResult) {
		// called from the sweep's thread; the result graph is a Stage, built on the FX thread
		PlatformImpl.runAndWait(() -> mGUI.finishSorterForCVOptimization(xResult));
	}

	/**
	 * Runs only when a client exists and connectToSorter built a processor, which requires a
	 * querier. That processor is replaced with a fresh one wired to the given dialog and started.
	 * Otherwise the dialog closes at once. tighterAlgorithm is not read.
	 */
	public void launchOffsetCalculation(CalculateOffsetsDialogFX dialogFX, boolean tighterAlgorithm){
        if (mTCPClient != null && mADCProcessor != null){
            mADCProcessor = mHWCFactory.createADCCountProcessor(this, mGUI);
            mADCProcessor.setView(dialogFX);
            mADCProcessor.startProcessor();
        } else {
            dialogFX.closeDialog();
        }
    }

	/**
	 * Queues the given matrix. The empty SendCompMatrix from sendNoCompensationOffsets is what
	 * connectToSorter sends after every successful connection.
	 */
	public void sendCompensationOffsets(CompensationMatrixInfo mCurrentMatrix){
		if (mTCPClient != null && isSorterConnected()){
			mTCPClient.addToSendQueue(new SendCompMatrix(mCurrentMatrix));
		}
	}

	public void sendNoCompensationOffsets(){
		if (mTCPClient != null && isSorterConnected()){
			mTCPClient.addToSendQueue(new SendCompMatrix());
		}
	}

	public void calculateFirmwareOffsets() {
		if (mTCPClient != null && isSorterConnected()) {
			mTCPClient.addToSendQueue(new SetOffsetsCmd());
		}
	}

	/**
	 * initSingleCellMode calls this with count 0 and disableSingleCellMode with count -1, both for
	 * direction BOTH.
	 */
	public void sendSingleCellCmd(final short cellNumber, final GetCellsCmd.SingleCellDirectionQuery sendChannel) {
		if (mTCPClient != null && isSorterConnected()) {
			log.debug("Sending Single Cell 'GetCellsCmd' Command. Cells=" + cellNumber + ", channel=" + sendChannel);
			mTCPClient.addToSendQueue(new GetCellsCmd(cellNumber, sendChannel));
		}
	}

	/**
	 * Maps the SortChannel onto a query direction. Only A and C are forwarded; every other channel
	 * is ignored without logging.
	 */
	@Override
	public void sendSingleCellCmd(short cellCount, SortChannel sortChannel) {
		switch (sortChannel) {
			case A:
				sendSingleCellCmd(cellCount, GetCellsCmd.SingleCellDirectionQuery.A);
				break;
			case C:
				sendSingleCellCmd(cellCount, GetCellsCmd.SingleCellDirectionQuery.C);
				break;
			default:
				break;
		}
	}

	public void sendN1Command(IN1BodyPacket packet) {
		if (mTCPClient != null && isSorterConnected()) {
			 mTCPClient.addToSendQueue(new SendN1Command(packet));
		}
	}
	/**
	 * Closes the link by its connection UID but keeps the client object. Later calls see it as
	 * disconnected through isSorterConnected.
	 */
	public void disconnect() {
		if (mTCPClient != null && isSorterConnected()) {
			mTCPClient.disconnect(mTCPClient.getConnectionUID());
		}
	}

	/**
	 * Stops both pumps and turns the lasers off before the program exits.
	 */
	public void shutdown() {
		// Pump rates are zeroed only while connected, and only if a pump thread exists. The lasers
		// are switched off either way.
		if (isSorterConnected()) {
			setPumpRates(0.0f, 0.0f);
		}
		mGUI.getLightSourceOptions().turnOffAllLasers();
	}

	/**
	 * Connecting here means switching every laser off through the GUI's light-source options.
	 * connectToSorter calls it for firmware major version 2 and up.
	 */
	public synchronized void connectToLaser(){
		mGUI.getLightSourceOptions().turnOffAllLasers();
	}

	/**
	 * The GUI laser toggle is updated outside the lock, and the settings change runs under the
	 * monitor. Enabling lasers also switches the pogo and epi LEDs off before the settings are
	 * resent; setNewSettings queues them only when connected.
	 */
	@Override
	public void setLaserOperation(boolean laserPower){
		mGUI.getLightSourceOptions().updateLasersStatus(laserPower);
		synchronized (this) {
			mRecentSettings.setLaserPowerEnabled(laserPower);
			if (laserPower){
				setPogoLedStatus(false);
				setEpiLedStatus(false);
				log.info("Pogo LED Disabled");
			}
			setNewSettings(mRecentSettings);
		}
		log.info("Laser Operation Enabled?:  " + laserPower);
	}

	/**
	 * Unlike most senders, this checks the client's own connection flag and logs an error when
	 * disconnected. The stored per-wavelength flag changes only while connected. For
	 * FOUR_ZERO_FIVE, the burn-in tracker also starts or stops its on-time count.
	 */
	public void setLaserStatus(WaveLength waveLength, boolean isPower) {
		if (mTCPClient != null && mTCPClient.isConnected()) {
			mRecentSettings.setLaserPowerEnabledGen2(waveLength, isPower);
			if (waveLength == WaveLength.FOUR_ZERO_FIVE) {
			    if (isPower) {
                    laser2CartridgeInfo.startLaserOnTime();
                } else {
                    laser2CartridgeInfo.stopLaserOnTime();
                }
            }
			// Six-byte payload: the third byte is the wavelength's hardware value cast to a byte,
			// and the last is 1 for on or 0 for off. Switching off gives {0, 0xB, value, 0, 1, 0}.
			byte[] lasPwrData = new byte[]{0,0xB,(byte)waveLength.laserHardwareValue(),0,1,(byte)(isPower ? 1: 0)};
			mTCPClient.addToSendQueue(new LaserCommand(lasPwrData));
		}
		else
			log.error("Laser Command Sent, while WOLF was disconnected.  Command ignored.");

	}

	/**
	 * The GUI's pogo indicator is updated even when no GPIO command went out, for example on a
	 * non-Gen2 configuration or while disconnected.
	 */
	@Override
	public void setPogoLedStatus(boolean pogoLedPower) {
		// The GPIO controller is created from the client current at that moment, and only
		// for Gen2 while connected. connectToSorter clears it so it is rebuilt for the new client.
		if (mGPIOInteracter == null && NanoGUI.mWolfConfig.isGen2Config() && isSorterConnected()){
			mGPIOInteracter = mHWCFactory.createGpioController(mTCPClient);
		}
		if (mGPIOInteracter != null && NanoGUI.mWolfConfig.isGen2Config()){
		    if (pogoLedPower){
                mGPIOInteracter.pogoLedOn();
            } else {
                mGPIOInteracter.pogoLedOff();
            }
        }
        mGUI.getLightSourceOptions().updatePogoLedStatus(pogoLedPower);
    }

	/**
	 * Uses the same lazy GPIO setup as setPogoLedStatus. Here the GUI's epi indicator changes only
	 * when a GPIO controller exists on a Gen2 configuration.
	 */
	@Override
	public void setEpiLedStatus(boolean epiLedPower) {
		if (mGPIOInteracter == null && NanoGUI.mWolfConfig.isGen2Config() && isSorterConnected()){
			mGPIOInteracter = mHWCFactory.createGpioController(mTCPClient);
		}
		if (mGPIOInteracter != null && NanoGUI.mWolfConfig.isGen2Config()){
			if (epiLedPower){
				mGPIOInteracter.epiLedOn();
			} else {
				mGPIOInteracter.epiLedOff();
			}
            mGUI.getLightSourceOptions().updateEpiLedStatus(epiLedPower);
        }
	}

	/**
	 * The whole sequence runs under the monitor, so it cannot interleave with settings or pump
	 * changes. A live connection is first marked disconnected in the GUI and closed, then replaced
	 * by a new client.
	 */
	public void connectToSorter(String ip){
		synchronized (this) {
			if (mTCPClient != null && isSorterConnected()) {
				mGUI.setSorterConnectionStatus(TCPClient.Status.DISCONNECTED);
				mTCPClient.disconnect(mTCPClient.getConnectionUID());
			}
			mTCPClient = mHWCFactory.buildTCPClient(ip, Constants.WOLF_PORT, mGUI);
			// Cleared so the LED and purge-valve methods build their helpers for the new client
			// instead of reusing ones bound to the old one.
			mGPIOInteracter = null;
			mPurgeSolenoidInteracter = null;
			mTCPClient.connect(mTCPClient.getConnectionUID());

			// Without a querier there is no offset processor, and launchOffsetCalculation then
			// only closes its dialog.
			if(mTCPClient.getQuerier() == null){
				mADCProcessor = null;
			} else {
				mADCProcessor = mHWCFactory.createADCCountProcessor(this, mGUI);
			}

			if (isSorterConnected()) {
				log.info("WOLF Viewer Version: " + new File(HardwareConnectionController.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getName());

				VersionHousing firmwareVersion = getFirmwareVersion();

				// A null version skips both the version gate and the laser and pump setup, but the
				// compensation reset, LED reset and N1 step below still run.
				if (firmwareVersion != null) {
					// Worked cases: 2.16 shows the message on the FX thread and exits the process
					// with status -1. 2.17 and 3.0 go on to laser and pump setup. 1.x does
					// neither.
					if (firmwareVersion.getMajorVersion() == 2 && firmwareVersion.getMinorVersion() < 17) {
						PlatformImpl.runAndWait(() -> {
							HelperMethods.getInstance().JFXInformationDialogModal("Invalid Firmware Version please update the Wolfs Firmware to V17+, WolfViewer Will Now Close.");
							System.exit(-1);//force close the WolfViewer
						});
						return;
					} else if (firmwareVersion.getMajorVersion() >= 2) {
						connectToLaser();
						// Cleared so connectToPumps builds a pump thread bound to the new client
						// instead of keeping the previous one.
						mPumpThread = null;
						connectToPumps();
					}
				}
				// After every successful connection, whatever the firmware, the sorter gets an
				// empty compensation matrix and all LED buttons are turned off in the GUI.
				sendNoCompensationOffsets();
				mGUI.getLightSourceOptions().turnOffAllLedButtons();
                moveN1AfterReconnecting();
			} else {
				mGUI.setSorterConnectionStatus(TCPClient.Status.DISCONNECTED);//update GUI, connection failed to connect
			}
		}
	}

	/**
	 * In a background thread, re-syncs the N1 controller after reconnecting and sets it up if homing has not completed.
	 */
	private void moveN1AfterReconnecting() {
	    // Runs on its own thread, so connectToSorter, which holds the monitor, does not wait for
	    // servo traffic. The connection is rechecked because the thread starts later.
	    new Thread(() -> {
			if (!isSorterConnected()){
				return;
			}

			if (NanoGUI.getChipAlignmentGUI() != null) {
				try {
					// A zero relative move on all three axes. If interrupted, the thread only logs
					// it, and the homing check still runs.
					ChipAlignmentGUI.getController().getServoCom().moveAllRelative(0, 0, 0);
				} catch (InterruptedException e) {
					log.info("Move N1 - Unable to get homing status after reconnection.");
				}
				//If homing has not completed, set up the N1 controller.
				if (!ChipAlignmentGUI.getController().getModel().hasCompletedHoming()) {
					mGUI.setupN1ControllerAndMoveMagHeadCloser();
				}
			}
        }).start();
    }

	/**
	 * Blocks on the client for a fresh version. A non-null reply refreshes the cache and is
	 * returned. A null reply returns the cached value, which may come from an earlier connection
	 * or be null.
	 */
	public VersionHousing getFirmwareVersion(){
		if (mTCPClient == null){
			return null;
		}
		VersionHousing version = mTCPClient.getVersionBlocking();
		if (version != null)
			mFirmwareVersion = version;
		else
			return mFirmwareVersion;
		return version;
	}

	/**
	 * Returns null without a client; otherwise returns whatever the client currently holds,
	 * connected or not.
	 */
	public UdiLabel getResponseRfIdMessage() {
		if (mTCPClient == null) {
			return null;
		}
		return mTCPClient.getRFIdCartridgeInfo();

	}
	public N1CurrentPosition getN1CurrentPosition(){
		if (mTCPClient == null) {
			return null;
		}
		return mTCPClient.getN1CurrentPosition();

	}

	public VersionHousing getRecentFirmwareVersion() { return mFirmwareVersion; }

	/**
	 * Does nothing if a pump thread already exists, so repeated calls keep the current thread. A
	 * new thread has addresses 0, 1 and 2 all set to zero.
	 */
	public void connectToPumps(){
		synchronized (this) {
			if (mPumpThread == null) {
				mPumpThread = mHWCFactory.createNewPumpThread(mTCPClient, mGUI);
				mPumpThread.setPumpRate(0, 0);//clear any previous settings
				mPumpThread.setPumpRate(1, 0);//sample pump
				mPumpThread.setPumpRate(2, 0);//sheath pump
			}
		}
	}

	/**
	 * Control the speeds of the sample and sheath pumps only.
	 * @param samplePumpRate
	 * @param sheathPumpRate
	 */
	public void setPumpRates(float samplePumpRate, float sheathPumpRate){
		// Address 1 is the sample pump and 2 the sheath pump, as in getPumpRate. Address 0 is
		// never changed here.
		if (mPumpThread != null && isSorterConnected()) {
			mPumpThread.setPumpRate(1, samplePumpRate);//sample pump
			mPumpThread.setPumpRate(2, sheathPumpRate);//sheath pump
		}
	}

    /**
     * Control The Servo Pump Controller to adjust the pump speed of the specified pump address.
     * @param pumpAddress Integer.  Use 1 for Sample Pump and 2 For Sheath Pump.
     * @param pumpRate Float.  Pump speed.
     */
    public void setPumpRate(int pumpAddress, float pumpRate){
        if (mPumpThread != null && isSorterConnected()) {
            mPumpThread.setPumpRate(pumpAddress, pumpRate);
        }
    }

    /**
     * Read current speed of specified pump address.
     * @param pumpAddress Integer.  Use 1 for Sample Pump and 2 For Sheath Pump.
     * @return Float.  Current pump speed, 0 if not connected.
     */
    public float getPumpRate(int pumpAddress){
        if (mPumpThread != null && isSorterConnected()) {
            return mPumpThread.getCurrentSpeed(pumpAddress);
        }
        return 0;
    }

    /**
     * Accessor for current sorter connection status.
     * @return  true if connected. false if disconnected.
     */
    @Override
	public boolean isSorterConnected() {
		return mTCPClient != null && mTCPClient.isConnected();
	}

	/**
	 * Counts are cleared under runDataLockObject, the lock update() holds while merging run data,
	 * so a reset cannot interleave with a merge. The static packet counter is reset afterwards,
	 * outside the lock.
	 */
	@Override
	public void resetCounts() {
        synchronized (runDataLockObject) {
            mRunData.resetCounts();
        }
        PacketCounter.resetCounts();
    }

    public long getPeakPacketCount(){
	    return PacketCounter.getPeakPacketCount();
	}

	public void sendRFIdRequestMessage(RFIdRequestMessage requestMessage){
		if (mTCPClient != null && isSorterConnected()) {
			mTCPClient.addToSendQueue(requestMessage);
		}
	}

	/**
	 * Push and pull gates are serialized together into one queued packet.
	 */
	public void sendSortingGates(List<NanoGate> pushGates, List<NanoGate> pullGates) {
		if (mTCPClient != null && isSorterConnected()) {
			mTCPClient.addToSendQueue(SendGate.serializeGates(pushGates, pullGates));
		}
	}

	public SettingsHousing getSettings(){
		return mRecentSettings;
	}

	/**
	 * The new object becomes the cached settings even when disconnected, so getSettings and later
	 * OSV edits use it. It is queued only while connected.
	 */
	public void setNewSettings(SettingsHousing newSettings){
		synchronized (this){
			mRecentSettings = newSettings;
			if (mTCPClient != null && isSorterConnected()) {
				mTCPClient.addToSendQueue(newSettings);
			}
		}
	}

	/**
	 * Null until connectToPumps has run, which connectToSorter does only for firmware major
	 * version 2 and up.
	 */
	public ICommandPumps getPumpController(){
		return mPumpThread;
	}

	/**
	 * Updates the entire GUI including the FX image View.
	 */
	public void updateView() {
		mGUI.fireProcessEvents();
	}

	/**
	 * Returns the shared housing itself, not a copy; the lock orders only this read against
	 * merges.
	 */
	@Override
	public RunDataHousing getRunDataHousing() {
		synchronized (runDataLockObject) {
			return mRunData;
		}
	}

    /**
     * For preforming each packet requests.
     * @return TCP Reader
     * @throws IOException
     */
    public IDataQuerier getDataQuerier() throws IOException {
		// When disconnected this throws an IOException with no message. A connected client without
		// a querier still returns null.
		if (mTCPClient != null && isSorterConnected()){
			return mTCPClient.getQuerier();
		} else {
			throw new IOException();
		}
    }

    @Override
	public boolean isScanningForClogs() {
		return mGUI.isClogScanRunning();
	}

	/**
	 * Dispatches on the observable's type. The RunDataHousing branch takes this object's monitor,
	 * so the method expects a background caller.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if (Platform.isFxApplicationThread()) {
			log.error("Error, HardwareConnectionController.update() is on FX thread, expecting background thread");
			assert false : "This Method is prone to deadlocks if the FX Thread is holding onto the HWC Lock.";
		}
		// The GUI gets the whole batch. The tachometer dialog gets only its size and the current
		// pump speeds, which read 0 when disconnected.
		if (o instanceof MeasurementDataHousing && arg instanceof ArrayList) {
			ArrayList<int[]> data = (ArrayList<int[]>) arg;
			mGUI.addProcessingEvents(data);

			double samplePumpSpeed = getPumpRate(1);// sample pump
			double sheathPumpSpeed = getPumpRate(2);// sheath pump
			FluidicsTachometerDialogController.updateTachometers(data.size(), samplePumpSpeed, sheathPumpSpeed);
		} else if (o instanceof RunDataHousing) {
            // Run data is merged under its own lock first. GUI statistics, the OSV clog check, the
            // leak sensor and PZT speed are then refreshed under the monitor, and the observers
            // are notified outside both locks with the merged housing.
            synchronized (runDataLockObject) {
                mRunData.setNewestDataHousing((RunDataHousing) arg);
            }
			//begin sub steps to update the entire FX user interface program
			synchronized (this) {
				mGUI.updateAppStats();
				mGUI.checkForOSVClogging(mRunData);
				mGUI.testLeakSensor(mRunData.isLeakSensorOk());
				mGUI.updatePZTSortingSpeed(mRunData);

			}
			setChanged();
			notifyObservers(mRunData);
		} else if (o instanceof VersionHousing){
			// This branch caches the observable itself, not the argument.
			mFirmwareVersion = (VersionHousing)o;
        }else if(o instanceof ErrorMessage){
            mGUI.updateErrors();
        }
		
	}

	/**
	 * Minimum gap between camera resets, in milliseconds.
	 */
	private static final long CAMERA_RESET_COOLDOWN = 5000L;
    private long lastCameraReset = 0;
    private final Object cameraResetLock = new Object();
    /**
     * Under cameraResetLock, a reset happens only while connected and more than 5000 ms after the
     * previous one. After a reset at 10000 ms, calls up to 15000 ms are ignored and one at 15001
     * ms proceeds. The timestamp is stored before the thread starts, so concurrent callers see it
     * at once, and the three camera commands go out in this fixed order.
     */
    public void resetCameraNoConnection() {
        // Keeping track of the last camera reset to not reset too often
        synchronized (cameraResetLock) {
        if (isSorterConnected() && System.currentTimeMillis() > lastCameraReset + CAMERA_RESET_COOLDOWN) {
            lastCameraReset = System.currentTimeMillis();
            new Thread(() -> {
				// Reset the camera connection
				ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 1, 0d, -2d);
                ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, -1d, 0d);
                ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 1, 0d, 5d);
				log.info("Connection to camera lost - camera will be reset.");
            }).start();
        }
        }
    }

    public void bypassCalculateOffsets(){
	    mADCProcessor.setCalculateOffsetsTrue();
    }

    @Override
	public void setPogoLedObserver(Observer pogoLedObserver) {
		mGUI.getLightSourceOptions().setObserverForLightSource(pogoLedObserver);
	}

	@Override
	public void setEpiLedObserver(Observer epiLedObserver) {
		mGUI.getLightSourceOptions().setObserverForEpiLedSource(epiLedObserver);
	}

	/**
	 * Guards reads, merges and resets of mRunData. It is separate from the monitor, so
	 * getRunDataHousing and resetCounts never wait on settings or connection work.
	 */
	private final Object runDataLockObject = new Object();

	public void closePurgeValveSolenoid() {
        // Created lazily on first use while connected, and rebuilt after each connectToSorter.
        if (mPurgeSolenoidInteracter == null && isSorterConnected()){
            mPurgeSolenoidInteracter = mHWCFactory.createPurgeValveSolenoid(mTCPClient);
        }
        // Once built, the helper is used even if the link has since dropped; only connectToSorter
        // discards it.
        if (mPurgeSolenoidInteracter != null){
            mPurgeSolenoidInteracter.closeSolenoid();
        }
	}

	public void openPurgeValveSolenoid() {
        if (mPurgeSolenoidInteracter == null && isSorterConnected()) {
            mPurgeSolenoidInteracter = mHWCFactory.createPurgeValveSolenoid(mTCPClient);
        }
        if (mPurgeSolenoidInteracter != null) {
            mPurgeSolenoidInteracter.openSolenoid();
        }
	}

	public void setLaserBurnInCartridgeInfo(LaserBurnInCartridgeInfo laserBurnInCartridgeInfo) {
		this.laser2CartridgeInfo = laserBurnInCartridgeInfo;
	}

	/**
	 * Reset To OSV Defaults.
     * @param resetAllPeaksToFactoryDefaults (Recommended True unless you know what you are doing) true resets all peak values to factory defaults,
     *                                       false resets current peaks to saved location (custom or factory specific)
	 * @return true if the active peaks now match the factory defaults, false otherwise.
	 */
	public boolean changeOSVThresholdsToDefault(boolean resetAllPeaksToFactoryDefaults) {
	    OSVThresholdModel osvFactoryDefaultValues = getSettings().createOSVModelFromFactoryDefaults();
	    OSVThresholdModel osvCurrentDefaultValues = getSettings().createOSVModelFromCurrentDefaults();
        // Computed before any peak changes. It compares factory defaults with the current defaults
        // and ignores the active values.
        boolean hasCurrentOSVBeenConfiguredToBeFactoryDefault = (osvFactoryDefaultValues.equals(osvCurrentDefaultValues));
	    // Only peaks A to C change; the valley thresholds are left as they are.
	    if (resetAllPeaksToFactoryDefaults) {
            getSettings().setOSVThresholdHighA(osvFactoryDefaultValues.getOsvThresholdPeakA());
            getSettings().setOSVThresholdHighB(osvFactoryDefaultValues.getOsvThresholdPeakB());
	        getSettings().setOSVThresholdHighC(osvFactoryDefaultValues.getOsvThresholdPeakC());
	    } else {
	        //setup Peaks to current defaults
            getSettings().setOSVThresholdHighA(osvCurrentDefaultValues.getOsvThresholdPeakA());
            getSettings().setOSVThresholdHighB(osvCurrentDefaultValues.getOsvThresholdPeakB());
            getSettings().setOSVThresholdHighC(osvCurrentDefaultValues.getOsvThresholdPeakC());
        }

		// Resetting to factory always returns true. Restoring current defaults returns true only
		// when they already equal the factory defaults.
		hasCurrentOSVBeenConfiguredToBeFactoryDefault = resetAllPeaksToFactoryDefaults || hasCurrentOSVBeenConfiguredToBeFactoryDefault;
        log.debug("Updated OSV settings. FactoryDefaults={}.  Active values={}", hasCurrentOSVBeenConfiguredToBeFactoryDefault, getSettings().createOSVModelFromActiveSettings().toString());
        // The edited settings object is resent through setNewSettings. It is kept either way and
        // queued only when connected.
        setNewSettings(getSettings());
        return hasCurrentOSVBeenConfiguredToBeFactoryDefault;
	}
	/**
     * Update OSV Peaks to certain value.
	 * @param desiredPeakValue
	 * @param forceUpdate
     * @return true if updated OSV peaks, false if ignored.
	 */
	public boolean tryUpdateOSVPeaks(float desiredPeakValue, boolean forceUpdate) {
		// Without forceUpdate, peaks change only while the current defaults still equal the
		// factory defaults, so customised defaults are left alone. All three peaks get the same
		// value and valleys are untouched.
		OSVThresholdModel osvFactoryDefaultValues = getSettings().createOSVModelFromFactoryDefaults();
		OSVThresholdModel osvCurrentDefaultValues = getSettings().createOSVModelFromCurrentDefaults();
		if (forceUpdate || osvFactoryDefaultValues.equals(osvCurrentDefaultValues)) {
			getSettings().setOSVThresholdHighA(desiredPeakValue);
			getSettings().setOSVThresholdHighB(desiredPeakValue);
			getSettings().setOSVThresholdHighC(desiredPeakValue);
			setNewSettings(getSettings());
			log.debug("Updated OSV settings.  Active values={}", getSettings().createOSVModelFromActiveSettings().toString());
			return true;
		}
		return false;

	}
	/**
	 * Update all OSV Thresholds including both the peaks and valleys.
	 * @param osvModel
	 */
	public void updateOSVSettings(OSVThresholdModel osvModel) {
		// All six thresholds, peaks and valleys for A to C, are copied from the model before one
		// resend.
		getSettings().setOSVThresholdHighA(osvModel.getOsvThresholdPeakA());
		getSettings().setOSVThresholdHighB(osvModel.getOsvThresholdPeakB());
		getSettings().setOSVThresholdHighC(osvModel.getOsvThresholdPeakC());
		getSettings().setOSVThresholdLowA(osvModel.getOsvThresholdValleyA());
		getSettings().setOSVThresholdLowB(osvModel.getOsvThresholdValleyB());
		getSettings().setOSVThresholdLowC(osvModel.getOsvThresholdValleyC());
		setNewSettings(getSettings());
		log.debug("Updated OSV settings.  Active values={}", getSettings().createOSVModelFromActiveSettings().toString());
	}

	@Override
	public void runSorterForCVOptimization(CountDownLatch countDownLatch, int gridSize, int randomFlowTime) {

	}

	@Override
	public void finishOptimizeCVZ(ArrayList<ArrayList<ArrayList<Double>>> zResult) {

	}

	/**
	 * Listeners are registered on the SingleCellEventAdapter instance, not on this controller, and
	 * connectToSorter does not touch them.
	 */
	@Override
	public void addSortEventListener(SortEventListener sortEventListener) {
		 SingleCellEventAdapter.getInstance().addEventListener(sortEventListener);
	}

	@Override
	public void removeSortEventListener(SortEventListener sortEventListener) {
		SingleCellEventAdapter.getInstance().removeEventListener(sortEventListener);
	}

	@Override
	public List<SortEventListener> getSortEventListeners() {
		return SingleCellEventAdapter.getInstance().getEventListeners();
	}

	/**
	 * Order: firmware gates first, then a zero-count request for both directions, then the
	 * progress grid and current well are cleared. The request is dropped when disconnected, but
	 * the GUI is cleared regardless.
	 */
	@Override
	public void initSingleCellMode() {
		mGUI.sendFirmwareGates();
		sendSingleCellCmd((short) 0, GetCellsCmd.SingleCellDirectionQuery.BOTH);
		mGUI.getSingleCellProgressGridController().clear();
		GuiUpdateHandler.getInstance().setNoCurrentWell();

	}

	@Override
	public void disableSingleCellMode() {
		// A count of -1 for both directions is the request sent to leave single-cell mode.
		sendSingleCellCmd((short) -1, GetCellsCmd.SingleCellDirectionQuery.BOTH);
	}

    /**
     * OSV listeners likewise live on the OSVEventAdapter instance, independent of the current
     * connection.
     */
    @Override
    public void addOSVEventListener(OSVEventListener osvEventListener) {
        OSVEventAdapter.getInstance().addEventListener(osvEventListener);
    }

    @Override
    public void removeOSVEventListener(OSVEventListener osvEventListener) {
        OSVEventAdapter.getInstance().removeEventListener(osvEventListener);
    }
}
