package view.chipAlignment;

import controller.chipAlignment.ChipAlignmentController;
import controller.chipAlignment.IWebInterfaceController;
import controller.chipAlignment.IWolfViewerCommunicator;
import controller.wolf.ApplicationLaserCombo;

import enums.AlignmentMode;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import model.WolfGeneration;
import model.chipAlignment.ChipAlignmentModel;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.global.opencv_core;

import view.StageFactory;

/**
 * In a MVC (model - view - controller) sense, this is the view for chip-alignment. After the opencv libraries are
 * loaded, build the stage and its tabs and adjust display options accordingly.
 */
public class ChipAlignmentGUI
{
	/**
	 * Runs once, when the class is first used, so the OpenCV core natives are loaded before any
	 * view or controller is built.
	 */
	static
	{
		Loader.load(opencv_core.class);
	}

	/**
	 * Static so that other views reach the controller through getController(). Any later
	 * ChipAlignmentGUI replaces it.
	 */
	public static ChipAlignmentController chipAlignmentController; // Static so this instance is easily accessible from
												// different places.
	public static boolean usingSimulator = false;
	public static boolean mExtraInfo = false;
	public static boolean moso = false;
	private static IWebInterfaceController autoAlignmentWebInterface; // Web interface used by auto alignment
																			// controller.
	private static boolean isInternalVersion = false; // Determine whether to enable internal version features
	private static boolean isPogoLedOn = false; // Maintain the status of the Pogo LED state for alignment.
	private EventHandler<KeyEvent> internalModeEventHandler;
	public Stage stage;
	private final ChipAlignmentModel mModel;
	private boolean opened = false;
	private boolean alreadySetup = false;
	private static ApplicationLaserCombo applicationLaserCombo;

	private AutoTabView autoTabView;

	/** Constructor: Initializes the view as well as the model and controller. */
	public ChipAlignmentGUI(
			IWolfViewerCommunicator iwvc,
			IWebInterfaceController iwic,
			boolean singleCell,
			boolean usingSimulator,
			boolean debug,
			boolean moso,
			ApplicationLaserCombo applicationLaserCombo,
			boolean isInternalVersion)
	{
		// The statics are assigned before the controller and views are built, so the static
		// getters already return this instance's values while construction runs.
		ChipAlignmentGUI.usingSimulator = usingSimulator;
		mExtraInfo = debug;
		ChipAlignmentGUI.moso = moso;
		ChipAlignmentGUI.applicationLaserCombo = applicationLaserCombo;
		ChipAlignmentGUI.isInternalVersion = isInternalVersion;

		autoAlignmentWebInterface = iwic;
		mModel = new ChipAlignmentModel();
		// Gen2 comes from the current laser combo. ChipAlignmentModel.getIsGen2() is then read
		// statically throughout the views.
		mModel.setIsGen2(applicationLaserCombo.getCurrentLaserComboParameters().getGeneration() == WolfGeneration.Gen2);
		mModel.setSingleCell(singleCell);

		if (!ChipAlignmentModel.getIsGen2())
		{
			// Non-Gen2 systems start in COC mode. Gen2 keeps whatever mode the model sets by
			// default.
			mModel.setAlignMode(AlignmentMode.COC);
		}

		// The controller must exist before execute(). The tab views call
		// ChipAlignmentGUI.getController() while they are being built.
		chipAlignmentController = new ChipAlignmentController(this, iwvc, autoAlignmentWebInterface);
		chipAlignmentController.addModel(mModel);

		stage = StageFactory.getInstance().build();
		// Closing the window only minimizes it.
		stage.setOnCloseRequest((WindowEvent event) -> {
			// The close request is consumed, so the window only iconifies. closeChipAlignmnet()
			// closes it for real, because stage.close() does not fire onCloseRequest.
			stage.setIconified(true);
			event.consume();
		});

		execute();
	}

	/**
	 * Getter for the handle on the web interface controller.
	 *
	 * @return {@link #autoAlignmentWebInterface}
	 */
	public static IWebInterfaceController getAutoAlignmentWebInterfaceController()
	{
		return autoAlignmentWebInterface;
	}

	/** @return {@link #isInternalVersion} */
	public static boolean isInternalVersion()
	{
		return isInternalVersion;
	}

	/** @return {@link #chipAlignmentController} */
	public static ChipAlignmentController getController()
	{
		return chipAlignmentController;
	}

	/** Notify chip alignment view on reconnected event */
	public static void onReconnect()
	{
		// The null check lets this be called before any ChipAlignmentGUI has been constructed.
		if (chipAlignmentController != null)
			chipAlignmentController.onReconnect();
	}

	/** @return {@link #isPogoLedOn} */
	public static boolean isPogoLedOn()
	{
		return isPogoLedOn;
	}

	/**
	 * Setter for the status of the POGO led.
	 *
	 * @param isOn - new value of {@link #isPogoLedOn}
	 */
	public static void setPogoLedOn(boolean isOn)
	{
		isPogoLedOn = isOn;
	}

	/** @return {@link #applicationLaserCombo} */
	public static ApplicationLaserCombo getAppLaserCombo()
	{
		return applicationLaserCombo;
	}

	/** @return {@link #mModel} */
	public ChipAlignmentModel getChipAlignmentModel()
	{
		return mModel;
	}

	/** Initialize the display elements of this view. */
	public void execute()
	{
		stage.setTitle("Chip Alignment");
		stage.setResizable(false);

		Group root = new Group();
		// The scene is a fixed 1300x650. The stage is not resizable, and the border pane is bound
		// to this size.
		Scene scene = new Scene(root, 1300.0, 650.0, Color.WHITE);

		TabPane tabPane = new TabPane();
		BorderPane borderPane = new BorderPane();

		autoTabView = new AutoTabView();
		ManualTabView manualTabView = new ManualTabView();

		// Add an observer to each view class to be able to observe the model changes.
		mModel.addObserver(autoTabView.cameraImageView);
		mModel.addObserver(manualTabView.cameraImageViewManual);
		mModel.addObserver(autoTabView.autoAlignmentView);
		mModel.addObserver(manualTabView.manualAlignmentView);
		mModel.addObserver(autoTabView.servoControlView);
		mModel.addObserver(manualTabView.servoControlViewManual);
		mModel.addObserver(autoTabView.chipMapView);
		mModel.addObserver(manualTabView.chipMapViewManual);

		// Observers are registered before initChipAlignment(), so any model notifications it sends
		// already reach the tab views.
		chipAlignmentController.initChipAlignment();

		// Add controller listeners:
		autoTabView.autoAlignmentView.addController(chipAlignmentController);
		manualTabView.manualAlignmentView.addController(chipAlignmentController);
		autoTabView.chipMapView.addController(chipAlignmentController);
		manualTabView.chipMapViewManual.addController(chipAlignmentController);
		autoTabView.servoControlView.addController(chipAlignmentController);
		manualTabView.servoControlViewManual.addController(chipAlignmentController);
		autoTabView.cameraImageView.addController(chipAlignmentController);
		manualTabView.cameraImageViewManual.addController(chipAlignmentController);

		// Give module statuses for first tab
		autoTabView.setAlignmentInstruction();

		tabPane.getTabs().add(autoTabView);
		// The manual tab exists only on non-Gen2. Index 1 is the manual tab only then. On Gen2 the
		// settings tab, if added, takes index 1.
		if (!ChipAlignmentModel.getIsGen2()) tabPane.getTabs().add(manualTabView);

		// The LED observers start on the auto tab's buttons, which matches tab 0 being selected
		// first. The tab listener below moves them when the selection changes.
		chipAlignmentController.getWolfCommunicator().setPogoLedObserver(autoTabView.pogoLedButton);
		chipAlignmentController.getWolfCommunicator().setEpiLedObserver(autoTabView.epiLedButton);

		borderPane.prefHeightProperty().bind(scene.heightProperty());
		borderPane.prefWidthProperty().bind(scene.widthProperty());
		borderPane.setCenter(tabPane);

		root.getChildren().add(borderPane);

		// The settings tab is always built but only attached in debug mode or through the
		// Ctrl+Shift+M shortcut. alreadySetup keeps it from being attached twice.
		SettingsView settingsView = new SettingsView();
		if (mExtraInfo)
		{
			tabPane.getTabs().add(settingsView);
			mModel.addObserver(settingsView);
			mModel.addObserver(settingsView.cameraImageView);
			settingsView.addController(chipAlignmentController);
			settingsView.cameraImageView.addController(chipAlignmentController);
			alreadySetup = true;
			settingsView.showHiddenFields();
		}

		internalModeEventHandler = new EventHandler<KeyEvent>()
		{
			/**
			 * Catch Shift Ctrl M key press to determine if the internal mode. Then assign the hidden properties.
			 *
			 * @param event - {@link KeyEvent} that handles shift ctrl M key press
			 */
			@Override
			public void handle(final KeyEvent event)
			{
				// The shortcut acts only once. If debug mode already attached the settings tab,
				// alreadySetup is true and the shortcut does nothing.
				if ((event.getCode() == KeyCode.M) && event.isControlDown() && event.isShiftDown() && !alreadySetup)
				{
					mExtraInfo = true;

					tabPane.getTabs().add(settingsView);
					mModel.addObserver(settingsView);
					mModel.addObserver(settingsView.cameraImageView);
					settingsView.addController(chipAlignmentController);
					settingsView.cameraImageView.addController(chipAlignmentController);
					alreadySetup = true;
					settingsView.showHiddenFields();

					if (ChipAlignmentModel.getIsGen2())
					{
						autoTabView.setVisibleEpiLED(true);
					}
				}
			}
		};

		// The shortcut fires on key release, not key press.
		scene.addEventHandler(KeyEvent.KEY_RELEASED, internalModeEventHandler);

		// Update alignment related statuses on tab changes.
		tabPane.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) ->
		{
			// Only the selected tab's LED buttons receive LED state updates, and its step size is
			// refreshed whenever the tab is shown.
			if (newValue.intValue() == 0)
			{
				chipAlignmentController.getWolfCommunicator().setPogoLedObserver(autoTabView.pogoLedButton);
				chipAlignmentController.getWolfCommunicator().setEpiLedObserver(autoTabView.epiLedButton);
				autoTabView.servoControlView.refreshStepSize();

			}
			else if (newValue.intValue() == 1)
			{
				chipAlignmentController.getWolfCommunicator().setPogoLedObserver(manualTabView.pogoLedButton);
				chipAlignmentController.getWolfCommunicator().setEpiLedObserver(manualTabView.epiLedButton);
				manualTabView.servoControlViewManual.refreshStepSize();
			}

			autoTabView.setAlignmentInstruction();
		});

		stage.setScene(scene);
		stage.show();

		// Set after show(), so openedBefore() reports true only once the stage has actually been
		// displayed.
		opened = true;

		// Re-applies the stored motor-limit flag now that the views exist.
		ChipAlignmentModel.setEnableMotorLimits(ChipAlignmentModel.isMotorLimitsEnabled());
	}

	/**
	 * Retrieve the hidden properties and internal mode on-click window.
	 *
	 * @param event - {@link KeyEvent} event that gets retrieved by the internal mode event handler.
	 */
	public void enableInternalMode(KeyEvent event)
	{
		// External key events pass through the same handler, so the same key combination and
		// once-only rule apply.
		internalModeEventHandler.handle(event);
	}

	/**
	 * Close the chip alignment stage on the JavaFX application thread.
	 */
	public void closeChipAlignmnet()
	{
		Platform.runLater(() -> stage.close());
	}

	/**
	 * Boolean value for determining whether or not chip alignment has been opened before.
	 *
	 * @return {@link #opened}
	 */
	public boolean openedBefore()
	{
		return opened;
	}

	/**
	 * Setter for minimize window.
	 *
	 * @param minimize
	 */
	public void minimizeWindow(boolean minimize)
	{
		stage.setIconified(minimize);
	}

	/** Get AutoTabView */
	public AutoTabView getAutoTabView()
	{
		return autoTabView;
	}
}
