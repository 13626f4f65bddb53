/*
 * Builds a non-closable JavaFX "Settings" tab with read-only stage position and Z marker fields,
 * bring-up and option buttons, an analysis line chart and a live camera panel with exposure and
 * framerate controls. The constructor only lays out nodes. addController must run next: it
 * attaches every button and listener to the given controller, uses the static ChipAlignmentGUI
 * controller for model and communicator access, and starts a one-second exposure poll. update()
 * receives model notifications on any thread and applies them on the JavaFX thread. A Double sets
 * the exposure text, a String carries positions, Z markers, mode or alignment state, and a list of
 * chart series redraws the chart. The camera buttons save a live frame as a PNG or compare it with
 * a reference PNG. The comparison uses a summed pixel difference percentage and a grey difference
 * image.
 */
package view.chipAlignment;

import com.sun.javafx.application.PlatformImpl;

import controller.chipAlignment.AlignmentUtil;
import controller.chipAlignment.CamImageObserver;
import controller.chipAlignment.ChipAlignmentControllerInterface;

import enums.AlignmentMode;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import model.chipAlignment.ChipAlignmentModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is the view that has the current position of the fixture and
 * settings for calibrating the fixture.
 * 
 */
public class SettingsView extends Tab implements Observer {

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// /// CONSTANTS
	// ///////////////////////////////////////////////////////////////////////////////////////////

	/** The standard Apache logger. */
	private static final Logger log = LogManager.getLogger(SettingsView.class);

	/** The stuff for when Autoexposure is on. */
	private static final String AUTO_EXPOSURE_ENABLED_TOOLTIP = "Autoexposure is currently enabled.";

	/** The string for when Autoexposure is off. */
	private static final String AUTO_EXPOSURE_DISABLED_TOOLTIP = "Autoexposure is currently disabled.";

	/** The tooltip for expousre stuff. */
	private static final String EXPOSURE_INFO_TOOLTIP = "Must be a positive number. Normal value is ~2000.";

	/** The tooltip for framerate stuff. */
	private static final String FRAMERATE_INFO_TOOLTIP = "Maximum Framerate is 5.";

	/**
	 * Relative folder, resolved against the working directory. It is where camera images are saved
	 * by default and the only place compareCameraImage looks for a reference PNG.
	 */
	private static final String CARTRIDGE_REF_LOCATION = "files/RefCartridgePosition/";

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// /// INSTANCE VARIABLES
	// ///////////////////////////////////////////////////////////////////////////////////////////

	/** The root VBox node for this view. */
	private final VBox rootBox;

	/** The x position of the fixture. */
	private final TextField xPosTextField;

	/** The y position of the fixture. */
	private final TextField yPosTextField;

	/** The z position of the fixture. */
	private final TextField zPosTextField;

	/** The checkbox for using request chip name. */
	private final CheckBox requestChipName;

	/** the checkbox for using PDMS mode. */
	private final CheckBox pdmsMode;

	/** The button for setting the center channel of the current chip. */
	private final Button setChannelCenter;

	/** The button for setting the Z marker of the current chip. */
	private final Button setZMarker;

	/** The button for setting the camera exposure. */
	private final Button setExposure;

	/** The button for setting the framerate of the camera. */
	private final Button setFrameRate;

	/** The toggle button for turning on and off the autoexposure of the camera. */
	private final ToggleButton setAutoexpose;

	/** The text field for the framerate stuff. */
	private final TextField frameRateField;

	/** The text field for the exposure stuff. */
	private final TextField exposureField;

	/**
	 * Sends three camera settings commands, clears the model's moving, aligning and homing flags,
	 * then reloads the INI file.
	 */
	private final Button resetCameraSettings;
	/**
	 * Does the same as resetCameraSettings, then forces and runs a full motor homing on a
	 * background thread.
	 */
	private final Button rehomeServos;
	/**
	 * Prompts in turn for X, Y and Z backlash and stores them in the model only when all three
	 * parse.
	 */
	private final Button setHysteresis;
	/**
	 * Stores the current stage position as the center channel and reports alignment success;
	 * hidden until showHiddenFields.
	 */
	private final Button setAlignedPosition;

	/** The text field for the Z marker on the right. */
	private final TextField zMarkerRightTextField;

	/** The text field for the Z marker on the left. */
	private final TextField zMarkerLeftTextField;
	/**
	 * Saves one live camera frame as a PNG chosen through a save dialog.
	 */
	private final Button takeCameraImage;
	/**
	 * Compares a live frame with the reference PNG and shows the difference image in a non-modal
	 * dialog.
	 */
	private final Button compareCameraImage;

	/** The combo box for selecting the alignment mode. */
	private final ComboBox<String> alignmentMode;

	/** The analysis chart view. */
	private final VBox analysis1Chart;

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// /// NODES
	// ///////////////////////////////////////////////////////////////////////////////////////////

	/** The HBox for the all the panes at the top. */
	private final HBox topBox;

	/** The HBox for all the panes at the bottom. */
	private final HBox bottomBox;

	/**
	 * Holds the framerate button and field; hidden until showHiddenFields.
	 */
	private final HBox frameRateBox;

	/**
	 * Copies the three position fields to the system clipboard; hidden until showHiddenFields.
	 */
	private final Button clipBoardButton;

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// /// The live camera image
	// ///////////////////////////////////////////////////////////////////////////////////////////

	/** The camera image view. */
	public CameraImageView cameraImageView;

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// /// LISTENERS
	// ///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The listener for selecting and deselecting the requestChipName check box.
	 */
	private ChangeListener<Boolean> requestChipNameListener;

	/** The listener for selecting and deselecting the use PDMS check box. */
	private ChangeListener<Boolean> pdmsModeListener;

	/** The listener for pressing the "Set Channel Center" button. */
	private EventHandler<ActionEvent> setChannelCenterListener;

	/** The listener for pressing the "Set Z Marker" button. */
	private EventHandler<ActionEvent> setZMarkerListener;

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// /// VARIABLES
	// ///////////////////////////////////////////////////////////////////////////////////////////

	/** The timer for polling for the current exposure. */
	private Timeline exposurePollingTimer;

	/** The listener for processing changes in the alignment mode. */
	private ChangeListener<Number> alignmentModeListener;

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// /// CONSTRUCTOR
	// ///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates the "Settings" tab which allows users to set values from the view
	 * and preview their changes.
	 */
	public SettingsView() {
		// initialize instance variables
		this.xPosTextField = new TextField("");
		this.yPosTextField = new TextField("");
		this.zPosTextField = new TextField("");
		this.requestChipName = new CheckBox("Request Chip Name");
		this.pdmsMode = new CheckBox("Use old PDMS");
		this.setChannelCenter = new Button("Set Channel Center");
		this.setZMarker = new Button("Set Z Marker");
		this.setExposure = new Button("Set Exposure");
		this.setFrameRate = new Button("Set Framerate");
		this.setAutoexpose = new ToggleButton("Auto Exposure");
		// These defaults match the tooltips: the framerate maximum is 5 and the normal exposure is
		// about 2000.
		this.frameRateField = new TextField("5");
		this.exposureField = new TextField("2000");
		this.resetCameraSettings = new Button("Reset Camera");
		this.rehomeServos = new Button("Home Fixture Motors");
		this.setHysteresis = new Button("Set Hysteresis(Alignment)");
		this.setAlignedPosition = new Button("Set Aligned Position(Overrides)");
		this.zMarkerRightTextField = new TextField();
		this.zMarkerLeftTextField = new TextField();
		this.takeCameraImage = new Button("Take Image");
		this.compareCameraImage = new Button("LaserCI");
		this.analysis1Chart = new VBox();

		// create the root box
		this.rootBox = new VBox();
		rootBox.setPrefSize(1300, 620);
		setClosable(false);
		setText("  Settings Tab  ");

		// create the top box
		this.topBox = new HBox();
		topBox.setSpacing(10);
		topBox.setAlignment(Pos.CENTER);

		// create the bottom box
		this.bottomBox = new HBox();
		bottomBox.setSpacing(10);
		bottomBox.setAlignment(Pos.CENTER);

		// Position readout pane; its three fields are filled only by "X,…", "Y,…" and "Z,…"
		// messages in update.
		TitledPane pn_11 = new TitledPane();
		pn_11.setPrefHeight(80);
		pn_11.setPrefWidth(420);
		pn_11.setText("Current Stage Position");
		pn_11.setCollapsible(false);
		HBox pn_11_1 = new HBox();
		pn_11_1.setAlignment(Pos.CENTER);
		pn_11_1.setSpacing(10);
		pn_11_1.getChildren().add(new Label("X"));
		pn_11_1.getChildren().add(xPosTextField);
		xPosTextField.setPrefWidth(80);
		// The position fields are not editable, so the user can copy from them but cannot type a
		// position that the stage never reached.
		xPosTextField.setEditable(false);
		xPosTextField.setCursor(Cursor.DEFAULT);
		pn_11_1.getChildren().add(new Label("Y"));
		pn_11_1.getChildren().add(yPosTextField);
		yPosTextField.setPrefWidth(80);
		yPosTextField.setEditable(false);
		yPosTextField.setCursor(Cursor.DEFAULT);
		pn_11_1.getChildren().add(new Label("Z"));
		pn_11_1.getChildren().add(zPosTextField);
		zPosTextField.setPrefWidth(80);
		zPosTextField.setEditable(false);
		zPosTextField.setCursor(Cursor.DEFAULT);
		this.clipBoardButton = new Button("Copy");
		this.clipBoardButton
				.setTooltip(new Tooltip("Copy X Y Z position to clipboard."));
		// The values are joined with tabs, so fields 1.5, 2 and 0.3 give "1.5\t2\t0.3". The
		// StringSelection is passed as both the content and the clipboard owner.
		this.clipBoardButton.setOnAction(event -> {
			String s = xPosTextField.getText() + "\t" + yPosTextField.getText()
					+ "\t" + zPosTextField.getText();
			StringSelection transferable = new StringSelection(s);
			Toolkit.getDefaultToolkit().getSystemClipboard()
					.setContents(transferable, transferable);
		});
		pn_11_1.getChildren().add(clipBoardButton);
		clipBoardButton.setVisible(false);
		pn_11.setContent(pn_11_1);

		TitledPane pn_21 = new TitledPane();
		pn_21.setPrefHeight(80);
		pn_21.setPrefWidth(420);
		pn_21.setText("Bringup Procedures");
		pn_21.setCollapsible(false);
		HBox pn_21_1 = new HBox();
		pn_21_1.setAlignment(Pos.CENTER);
		pn_21_1.setSpacing(10);
		pn_21_1.getChildren().add(setChannelCenter);
		pn_21_1.getChildren().add(new Label("    "));
		pn_21_1.getChildren().add(setZMarker);
		pn_21.setContent(pn_21_1);

		// Both fields are filled only by the "setZLeft" and "setZRight" messages handled in
		// update.
		TitledPane pn_31 = new TitledPane();
		pn_31.setPrefHeight(80);
		pn_31.setPrefWidth(420);
		pn_31.setText("ZMarker Z positions");
		pn_31.setCollapsible(false);
		HBox pn_31_1 = new HBox();
		pn_31_1.setAlignment(Pos.CENTER);
		pn_31_1.setSpacing(10);
		pn_31_1.getChildren().add(new Label("Left Z"));
		pn_31_1.getChildren().add(zMarkerLeftTextField);
		zMarkerLeftTextField.setPrefWidth(120);
		pn_31_1.getChildren().add(new Label("  "));
		pn_31_1.getChildren().add(new Label("Right Z"));
		pn_31_1.getChildren().add(zMarkerRightTextField);
		zMarkerRightTextField.setPrefWidth(120);
		pn_31.setContent(pn_31_1);

		TitledPane pn_12 = new TitledPane();
		pn_12.setPrefHeight(410);
		pn_12.setPrefWidth(420);
		pn_12.setText("Options");
		pn_12.setCollapsible(false);
		VBox pn_12_1 = new VBox();
		pn_12_1.setSpacing(15);
		pn_12_1.setAlignment(Pos.CENTER);
		HBox pn_12_1_1 = new HBox();
		pn_12_1_1.setSpacing(10);
		pn_12_1_1.setAlignment(Pos.CENTER);
		// Extra info shows every mode. Otherwise the Gen2 or Gen1 non-debug list is used,
		// depending on the model.
		String[] options;
		// provide extra options in extra info only
		if (ChipAlignmentGUI.mExtraInfo) {
			options = AlignmentMode.getAllOptions();
		} else if (ChipAlignmentModel.getIsGen2()) {
			options = AlignmentMode.getNonDebugOptions();
		} else {
			options = AlignmentMode.getNonDebugOptionsGen1();
		}

		this.alignmentMode = new ComboBox<>();
		alignmentMode.getItems().addAll(FXCollections.observableArrayList(options));
		// Selection is by the ordinal of the model's mode, and alignmentModeListener maps indices
		// back through AlignmentMode.values(). Each option list must therefore keep enum order
		// from the first constant. No listener is attached yet, so this initial selection does not
		// reach the controller.
		alignmentMode.getSelectionModel().select(
				ChipAlignmentGUI.getController().getModel().getAlignMode()
						.ordinal());
		pn_12_1_1.getChildren().add(new Label("Alignment Mode"));
		pn_12_1_1.getChildren().add(alignmentMode);
		pn_12_1.getChildren().add(pn_12_1_1);
		pn_12_1.getChildren().add(setAlignedPosition);
		setAlignedPosition.setPrefWidth(200);
		// These option controls stay hidden until showHiddenFields makes them visible.
		setAlignedPosition.setVisible(false);
		pn_12_1.getChildren().add(requestChipName);
		pn_12_1.getChildren().add(pdmsMode);
		requestChipName.setVisible(false);
		pdmsMode.setVisible(false);
		setHysteresis.setPrefWidth(200);
		resetCameraSettings.setPrefWidth(200);
		rehomeServos.setPrefWidth(200);
		pn_12_1.getChildren().add(setHysteresis);
		pn_12_1.getChildren().add(resetCameraSettings);
		pn_12_1.getChildren().add(rehomeServos);
		HBox cameraBox = new HBox();
		cameraBox.setAlignment(Pos.CENTER);
		cameraBox.setSpacing(20);
		takeCameraImage.setPrefWidth(90);
		compareCameraImage.setPrefWidth(90);
		cameraBox.getChildren().add(takeCameraImage);
		cameraBox.getChildren().add(compareCameraImage);
		pn_12_1.getChildren().add(cameraBox);
		pn_12.setContent(pn_12_1);

		TitledPane pn_22 = new TitledPane();
		pn_22.setPrefHeight(410);
		pn_22.setPrefWidth(420);
		pn_22.setText("Analysis");
		pn_22.setCollapsible(false);
		final NumberAxis xAxis = new NumberAxis();
		xAxis.setLabel("");
		final NumberAxis yAxis = new NumberAxis();
		yAxis.setLabel("");
		// Empty placeholder chart. update replaces the whole chart when a list of series arrives.
		analysis1Chart.getChildren().add(new LineChart<Number, Number>(xAxis,
				yAxis));
		pn_22.setContent(analysis1Chart);

		// create camera panel
		TitledPane pn_32 = new TitledPane();
		pn_32.setPrefHeight(410);
		pn_32.setPrefWidth(420);
		pn_32.setText("Camera Image");
		pn_32.setCollapsible(false);

		VBox pn_32_1 = new VBox();
		pn_32_1.setSpacing(10);
		pn_32_1.setAlignment(Pos.CENTER);
		this.cameraImageView = new CameraImageView(true);
		pn_32_1.getChildren().add(cameraImageView);
		HBox pn_32_1_1 = new HBox();
		pn_32_1_1.setSpacing(15);
		pn_32_1_1.setAlignment(Pos.CENTER);
		pn_32_1_1.getChildren().add(setAutoexpose);
		pn_32_1_1.getChildren().add(exposureField);
		pn_32_1_1.getChildren().add(setExposure);
		setAutoexpose.setPrefWidth(100);
		exposureField.setPrefWidth(100);
		setExposure.setPrefWidth(100);
		pn_32_1.getChildren().add(pn_32_1_1);
		this.frameRateBox = new HBox();
		frameRateBox.setSpacing(15);
		frameRateBox.setPadding(new Insets(0, 0, 0, 34));
		frameRateBox.getChildren().add(setFrameRate);
		frameRateBox.getChildren().add(frameRateField);
		setFrameRate.setPrefWidth(100);
		frameRateField.setPrefWidth(100);
		pn_32_1.getChildren().add(frameRateBox);
		// The framerate controls are hidden for end users; showHiddenFields reveals them.
		frameRateBox.setVisible(false);
		pn_32.setContent(pn_32_1);

		// tooltips
		this.setFrameRate.setTooltip(new Tooltip(FRAMERATE_INFO_TOOLTIP));
		this.frameRateField.setTooltip(new Tooltip(FRAMERATE_INFO_TOOLTIP));
		this.setExposure.setTooltip(new Tooltip(EXPOSURE_INFO_TOOLTIP));
		this.exposureField.setTooltip(new Tooltip(EXPOSURE_INFO_TOOLTIP));

		// set defaults
		this.setAutoexpose.setSelected(true);
		this.setAutoexpose
				.setTooltip(new Tooltip(AUTO_EXPOSURE_ENABLED_TOOLTIP));
		this.exposureField.setEditable(false);
		this.exposureField.setDisable(true);
		this.setExposure.setDisable(true);

		// add components to boxes
		topBox.getChildren().addAll(pn_11, pn_21, pn_31);
		bottomBox.getChildren().add(pn_12);
		bottomBox.getChildren().add(pn_22);
		bottomBox.getChildren().add(pn_32);

		// text fields
		zMarkerLeftTextField.setEditable(false);
		zMarkerLeftTextField.setCursor(Cursor.DEFAULT);
		zMarkerRightTextField.setEditable(false);
		zMarkerRightTextField.setCursor(Cursor.DEFAULT);

		// set up the root box
		rootBox.setSpacing(10);
		rootBox.setPadding(new Insets(50, 10, 0, 17));
		rootBox.getChildren().addAll(topBox, bottomBox);
		setContent(rootBox);

	}

	/**
	 * Opens a save dialog limited to files ending in suffix; ".png" gives the pattern "*.png" and
	 * the description ".png files". The dialog runs through PlatformImpl.runAndWait, which blocks
	 * the caller until it closes. The chosen file comes back through a one-element array because
	 * the lambda cannot assign a local variable. Returns null when the user cancels.
	 */
	public static File getSaveFile(String suffix, String title) {
		File selectedFile[] = new File[] { null };
		suffix.replaceAll("\\\\.", "");
		final FileChooser fc = new FileChooser();
		fc.setTitle(title);
		String extensionPattern = "*" + suffix;
		String fileFormat = suffix + " files";
		// add file format
		fc.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(fileFormat, extensionPattern));

		PlatformImpl.runAndWait(() -> {
			// fc is created on every call, so its initial directory is still unset here and the
			// dialog opens in the reference folder.
			if (fc.getInitialDirectory() == null) {
				fc.setInitialDirectory(new File(CARTRIDGE_REF_LOCATION));
			}
			// A null owner means the dialog is not tied to any window.
			selectedFile[0] = fc.showSaveDialog(null);
			if (selectedFile[0] != null) {
				fc.setInitialDirectory(selectedFile[0].getParentFile());
			}
		});
		return selectedFile[0];
	}

	/**
	 * Sums the absolute red, green and blue differences of every pixel pair and divides by the
	 * largest possible sum, 3 × 255 per pixel. For a 2×1 pair where one pixel matches and the
	 * other differs by 255 in red only, the result is 100 × 255 / 1530 ≈ 16.667. Images of
	 * different size throw IllegalArgumentException, which the compare handler catches.
	 */
	private static double getDifferencePercent(BufferedImage img1,
			BufferedImage img2) {
		int width = img1.getWidth();
		int height = img1.getHeight();
		int width2 = img2.getWidth();
		int height2 = img2.getHeight();
		if ((width != width2) || (height != height2)) {
			throw new IllegalArgumentException(String.format(
					"Images must have the same dimensions: (%d,%d) vs. (%d,%d)",
					width, height, width2, height2));
		}

		long diff = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				diff += pixelDiff(img1.getRGB(x, y), img2.getRGB(x, y));
			}
		}
		// The 3L forces long arithmetic. In int, the product overflows once width × height passes
		// about 2.8 million pixels (2^31 / 765).
		long maxDiff = 3L * 255 * width * height;

		return 100.0 * diff / maxDiff;
	}

	/**
	 * Returns a value from 0 to 765, and alpha is ignored. For 0xFF102030 and 0xFF0F2530 the red
	 * difference is 1, green 5 and blue 0, giving 6.
	 */
	private static int pixelDiff(int rgb1, int rgb2) {
		int r1 = (rgb1 >> 16) & 0xff;
		int g1 = (rgb1 >> 8) & 0xff;
		int b1 = rgb1 & 0xff;
		int r2 = (rgb2 >> 16) & 0xff;
		int g2 = (rgb2 >> 8) & 0xff;
		int b2 = rgb2 & 0xff;
		return Math.abs(r1 - r2) + Math.abs(g1 - g2) + Math.abs(b1 - b2);
	}

	/**
	 * Builds an opaque BGR image the same size as the inputs, where each pixel's brightness shows
	 * how much the two images differ at that point. Size mismatches throw the same
	 * IllegalArgumentException as getDifferencePercent.
	 */
	private static BufferedImage getDifferenceImage(BufferedImage img1,
			BufferedImage img2) {
		int width = img1.getWidth();
		int height = img1.getHeight();
		int width2 = img2.getWidth();
		int height2 = img2.getHeight();
		if ((width != width2) || (height != height2)) {
			throw new IllegalArgumentException(String.format(
					"Images must have the same dimensions: (%d,%d) vs. (%d,%d)",
					width, height, width2, height2));
		}

		BufferedImage deltaImg = new BufferedImage(width, height,
				BufferedImage.TYPE_3BYTE_BGR);
		for (int i = 0; i < img1.getWidth(); i++) {
			for (int j = 0; j < img2.getHeight(); j++) {
				// grey pixel from the difference of the lowest colour byte
				int delta = (Math.abs((img2.getRGB(i, j) & 0xff) - (img1.getRGB(i, j) & 0xff)) & 0xff) * 0x010101;
				deltaImg.setRGB(i, j, delta);
			}

		}

		return deltaImg;
	}

	/**
	 * Shows the text fields and buttons which are not to be used by end users.
	 */
	public void showHiddenFields() {
		// All node changes run on the JavaFX thread, so this method can be called from any thread.
		Platform.runLater(() -> {
			synchronized (this.alignmentMode) {
				// The listener is detached while the items are replaced, so the cleared and
				// restored selection is not sent to the controller. alignmentModeListener is
				// assigned only in addController, so this detach and reattach expect that call to
				// have run first.
				alignmentMode.getSelectionModel().selectedIndexProperty()
						.removeListener(alignmentModeListener);
				alignmentMode.setItems(FXCollections
						.observableArrayList(AlignmentMode.getAllOptions()));
				// setItems clears the selection, so the selected item is normally null here and
				// the model's mode is selected again by ordinal.
				if (!ChipAlignmentGUI.getController().getModel().getAlignMode()
						.toString().equals(
								alignmentMode.getSelectionModel().getSelectedItem())) {
					alignmentMode.getSelectionModel().select(
							ChipAlignmentGUI.getController().getModel()
									.getAlignMode().ordinal());
				}
				alignmentMode.getSelectionModel().selectedIndexProperty()
						.addListener(alignmentModeListener);
			}
			this.clipBoardButton.setVisible(true);
			this.setAlignedPosition.setVisible(true);
			this.requestChipName.setVisible(true);
			this.pdmsMode.setVisible(true);
			this.frameRateBox.setVisible(true);
		});
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// /// CONTROLLER SETTERS
	// ///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Adds the ChipAlignmentController to this view.
	 * 
	 * @param controller
	 *            the controller to use
	 */
	public void addController(final ChipAlignmentControllerInterface controller) {
		// Every handler below reads the model and communicator through
		// ChipAlignmentGUI.getController(). Only the mode, checkbox, bring-up, exposure, auto
		// exposure, framerate and polling handlers use the controller passed in.
		takeCameraImage.setOnAction(event -> {
			// mkdirs also creates any missing parent folders, such as "files".
			File refCartFolder = new File(CARTRIDGE_REF_LOCATION);
			if (!refCartFolder.exists()) {
				refCartFolder.mkdirs();
			}
			CamImageObserver thread = ChipAlignmentGUI.getController()
					.getCamThread();
			// A null camera thread means no live image stream, so nothing can be captured.
			if (thread == null) {
				ChipAlignmentGUI.getController().getWolfCommunicator()
						.showMessageToUser(
								"Failed To Save",
								"Failed to save image, make sure image is live in Camera View");
				return;
			}

			BufferedImage img;
			try {
				img = thread.getCameraImage(false);
			} catch (InterruptedException e1) {
				ChipAlignmentGUI.getController().getWolfCommunicator()
						.showMessageToUser(
								"Failed To Save",
								"Failed to save image, make sure image is live in Camera View");
				return;
			}

			// A null file means the user cancelled, and the handler returns without any message.
			File file = getSaveFile(".png", "File Location");
			if (file == null) {
				return;
			}

			try {
				ImageIO.write(img, "png", file);
			} catch (IOException e) {
				// update the status
				ChipAlignmentGUI
						.getController()
						.getWolfCommunicator()
						.showMessageToUser("Failed To Save",
								"Failed to save file, try new file name or location.");
			}
		});
		compareCameraImage.setOnAction(event -> {
			File refCartFolder = new File(CARTRIDGE_REF_LOCATION);
			// A missing folder is created and the user is told there are no references, since a
			// newly made folder cannot hold one.
			if (!refCartFolder.exists()) {
				refCartFolder.mkdirs();
				ChipAlignmentGUI.getController().getWolfCommunicator()
						.showMessageToUser("No Reference Images",
								"No Reference Images Detected In files/RefCartridgePosition folder");
				return;
			}
			FileFilter fileFilter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Any path containing ".png" passes, so "ref.png.bak" is also listed. If such
					// a file cannot be decoded, ImageIO.read returns null and the check below
					// catches it.
					return pathname.getAbsolutePath().contains(".png");
				}
			};
			File[] firstFile = refCartFolder.listFiles(fileFilter);
			if (firstFile.length < 1) {
				ChipAlignmentGUI.getController().getWolfCommunicator()
						.showMessageToUser("No Reference Images",
								"No Reference Images Detected In files/RefCartridgePosition folder");
				return;
			}
			try {
				// With several matching files, the one used depends on the listing order, and
				// File.listFiles does not guarantee any order.
				BufferedImage laserRef = ImageIO.read(firstFile[0]);
				if (laserRef == null) {
					ChipAlignmentGUI.getController().getWolfCommunicator()
							.showMessageToUser("No Reference Images",
									"Failed to load Reference Cartridge Image");
					return;
				}
				CamImageObserver thread = ChipAlignmentGUI.getController()
						.getCamThread();
				if (thread == null) {
					ChipAlignmentGUI
							.getController()
							.getWolfCommunicator()
							.showMessageToUser(
									"Failed To Save",
									"Failed to save image, make sure image is live in Camera View");
					return;
				}
				BufferedImage currentImage;
				try {
					currentImage = thread.getCameraImage(false);
				} catch (InterruptedException e1) {
					ChipAlignmentGUI
							.getController()
							.getWolfCommunicator()
							.showMessageToUser(
									"Failed To Save",
									"Failed to save image, make sure image is live in Camera View");
					return;
				}
				double percentChange = getDifferencePercent(currentImage,
						laserRef);
				// Rounds to three decimals: 12.34567 becomes 12345.67, rounds to 12346, and is
				// then divided back to 12.346.
				percentChange = Math.round(percentChange * 1000);
				percentChange = percentChange / 1000;
				BufferedImage newImg = getDifferenceImage(currentImage,
						laserRef);

				// Draws the rounded percentage onto the difference image before it is shown.
				newImg = applyPercentToImage(newImg, percentChange);
				Alert dlg = new Alert(Alert.AlertType.INFORMATION);
				// Title, header, text and graphic are cleared so that the dialog shows only the
				// image.
				dlg.setTitle(null);
				dlg.setHeaderText(null);
				dlg.setContentText(null);
				dlg.setGraphic(null);

				Stage stage = (Stage) dlg.getDialogPane().getScene()
						.getWindow();
				// Modality must be set before the stage is shown. NONE keeps the main window
				// usable while the comparison stays open.
				stage.initModality(Modality.NONE);
				// Converts the AWT image into a JavaFX image that an ImageView can display.
				WritableImage mImage = SwingFXUtils.toFXImage(newImg, null);
				ImageView mImageView = new ImageView(mImage);
				VBox ImageBox = new VBox(mImageView);
				dlg.getDialogPane().setContent(ImageBox);
				dlg.show();
			} catch (IOException e1) {
				ChipAlignmentGUI.getController().getWolfCommunicator()
						.showMessageToUser("No Reference Images",
								"Failed to load Reference Cartridge Image");
			} catch (IllegalArgumentException e1) {
				ChipAlignmentGUI.getController().getWolfCommunicator()
						.showMessageToUser("Compare Failed",
								"Reference image size does not match the camera image");
			}
		});

		// update listeners
		this.alignmentModeListener = (obs, oldV, newV) -> {
			// Index -1 means no selection, for example while the items are replaced. Changes to or
			// from it are ignored, so the controller only sees moves between two real modes.
			if (newV.intValue() != -1 && oldV.intValue() != -1) {
				// Indices map straight onto AlignmentMode.values(). The controller receives both
				// the previous and the newly chosen mode.
				controller.settingsViewSetAlignmentMode(AlignmentMode
						.values()[oldV.intValue()], AlignmentMode.values()[newV
						.intValue()]);
			}
		};
		this.alignmentMode.getSelectionModel().selectedIndexProperty()
				.addListener(alignmentModeListener);

		// Logs the new checkbox state and forwards it to the controller on every change, including
		// changes made in code.
		this.requestChipNameListener = (obs, oldV, newV) -> {
			if (newV) {
				log.debug("selected");
			} else {
				log.debug("deselected");
			}
			controller.settingsViewToggleRequestChipName(newV);
		};
		this.requestChipName.selectedProperty().addListener(
				requestChipNameListener);

		this.pdmsModeListener = (obs, oldV, newV) -> {
			if (newV) {
				log.debug("selected");
			} else {
				log.debug("deselected");
			}
			controller.settingsViewTogglePDMSMode(newV);
		};
		this.pdmsMode.selectedProperty().addListener(pdmsModeListener);

		this.setChannelCenterListener = event -> {
			// The confirmation is shown as soon as the controller call returns; no result is
			// checked.
			controller.settingsViewSetCenterChannel();
			ChipAlignmentGUI
					.getController()
					.getWolfCommunicator()
					.showMessageToUser("Center channel successfully set.",
							"Center Channel Set");
		};
		this.setChannelCenter.setOnAction(setChannelCenterListener);

		this.setZMarkerListener = event -> controller.settingsViewSetZMarker();
		this.setZMarker.setOnAction(setZMarkerListener);

		// set the button listeners
		this.setExposure.setOnAction(event -> {
			// Unparsable text comes back as NaN, which fails the "< 0" test and is caught by the
			// isNaN branch. Zero is accepted, because only values below zero are rejected.
			double value = getDoubleFromTextField(exposureField);

			if (value < 0) {
				AlignmentUtil.showInfoMessage("Exposure time must be positive.");
			} else if (Double.isNaN(value)) {
				AlignmentUtil.showInfoMessage("Exposure time must be a number.");
			} else {
				controller.settingsViewSetExposure(value, true);
			}
		});
		this.resetCameraSettings.setOnAction(event -> {
			// The same three camera settings commands are sent in the same order by rehomeServos.
			ChipAlignmentGUI
					.getController()
					.getWolfCommunicator()
					.sendCameraSettings((short) 1, 0, -2);
			ChipAlignmentGUI
					.getController()
					.getWolfCommunicator()
					.sendCameraSettings((short) 0, -1, 0);
			ChipAlignmentGUI
					.getController()
					.getWolfCommunicator()
					.sendCameraSettings((short) 1, 0, 5);
			// The flags are logged before they are cleared, so the log keeps the state that the
			// reset overrode.
			log.info("Camera Reset: X/Y/Z Moving:"
					+ ChipAlignmentGUI.getController().getModel().isXMoving()
					+ "/"
					+ ChipAlignmentGUI.getController().getModel().isYMoving()
					+ "/"
					+ ChipAlignmentGUI.getController().getModel().isZMoving());
			log.info("Camera Reset: Aligning/Homing: "
					+ ChipAlignmentGUI.getController().getModel().isAligning()
					+ "/"
					+ ChipAlignmentGUI.getController().getModel().isHoming());
			// Clearing these flags lets later moves, alignments or homing start again without
			// waiting on the old state.
			ChipAlignmentGUI.getController().getModel().setAllMoving(false);
			ChipAlignmentGUI.getController().getModel().setIsAligning(false);
			ChipAlignmentGUI.getController().getModel().setIsHoming(false);
			ChipAlignmentGUI.getController().loadIniFile();
		});
		this.rehomeServos.setOnAction(event -> {
			ChipAlignmentGUI
					.getController()
					.getWolfCommunicator()
					.sendCameraSettings((short) 1, 0, -2);
			ChipAlignmentGUI
					.getController()
					.getWolfCommunicator()
					.sendCameraSettings((short) 0, -1, 0);
			ChipAlignmentGUI
					.getController()
					.getWolfCommunicator()
					.sendCameraSettings((short) 1, 0, 5);
			log.info("Servo Reset: X/Y/Z Moving:"
					+ ChipAlignmentGUI.getController().getModel().isXMoving()
					+ "/"
					+ ChipAlignmentGUI.getController().getModel().isYMoving()
					+ "/"
					+ ChipAlignmentGUI.getController().getModel().isZMoving());
			log.info("Servo Reset: Aligning/Homing: "
					+ ChipAlignmentGUI.getController().getModel().isAligning()
					+ "/"
					+ ChipAlignmentGUI.getController().getModel().isHoming());
			// Force home is set before the INI reload and the background homing below.
			ChipAlignmentGUI.getController().getModel().setForceHome(true);
			ChipAlignmentGUI.getController().getModel().setAllMoving(false);
			ChipAlignmentGUI.getController().getModel().setIsAligning(false);
			ChipAlignmentGUI.getController().getModel().setIsHoming(false);
			ChipAlignmentGUI.getController().getModel().setForceHome(true);
			ChipAlignmentGUI.getController().loadIniFile();
			// Homing runs off the JavaFX thread so the window stays responsive. isHoming is true
			// only while homeAll runs.
			new Thread(() -> {
				ChipAlignmentGUI.getController().getModel().setIsHoming(true);
				ChipAlignmentGUI.getController().getServoCom().homeAll();
				ChipAlignmentGUI.getController().getModel().setIsHoming(false);
			}).start();
		});

		this.setAlignedPosition.setOnAction(event -> {
			// Loads the INI file first if no INI processor exists yet.
			if (ChipAlignmentGUI.getController().getINIProcessor() == null) {
				ChipAlignmentGUI.getController().loadIniFile();
			}
			try {
				// This sleep runs on the JavaFX thread, so the window does not respond for that
				// second. If interrupted, the three axis-moving flags are cleared and the handler
				// carries on.
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				ChipAlignmentGUI.getController().getModel().setIsXMoving(false);
				ChipAlignmentGUI.getController().getModel().setIsYMoving(false);
				ChipAlignmentGUI.getController().getModel().setIsZMoving(false);
			}
			// Whatever position the model holds now becomes the center channel, with no further
			// alignment step.
			float x = ChipAlignmentGUI.getController().getModel().getXPos();
			float y = ChipAlignmentGUI.getController().getModel().getYPos();
			float z = ChipAlignmentGUI.getController().getModel().getZPos();
			ChipAlignmentGUI.getController().getModel()
					.setCenterChannel(new float[] { x, y, z });
			ChipAlignmentGUI.getController().getWolfCommunicator()
					.alignmentSuccess(true);
			ChipAlignmentGUI.getController().getModel().setAlignFinished();
		});
		this.setHysteresis.setOnAction(event -> {

			// Each prompt is prefilled with the model's current value. An empty answer cancels
			// silently, and any other unparsable answer cancels with a message. Nothing is stored
			// until all three parse, so a cancel at any step leaves all three backlash values
			// unchanged.
			String input = AlignmentUtil.showInputMessage(
					"Specify X Servo Backlash", ChipAlignmentGUI
							.getController().getModel().getXBacklash()
							+ "");

			float xBacklash = 0.008f;
			try {
				xBacklash = Float.parseFloat(input);
			} catch (NumberFormatException e) {
				if (!input.isEmpty()) {
					AlignmentUtil
							.showInfoMessage("Invalid Value, Workflow Cancelled");
				}
				return;
			}

			input = AlignmentUtil.showInputMessage("Specify Y Servo Backlash",
					ChipAlignmentGUI.getController().getModel().getYBacklash()
							+ "");

			float yBacklash = 0.008f;
			try {
				yBacklash = Float.parseFloat(input);
			} catch (NumberFormatException e) {
				if (!input.isEmpty()) {
					AlignmentUtil
							.showInfoMessage("Invalid Value, Workflow Cancelled");
				}
				return;
			}

			input = AlignmentUtil.showInputMessage("Specify Z Servo Backlash",
					ChipAlignmentGUI.getController().getModel().getZBacklash()
							+ "");

			float zBacklash = 0.008f;
			try {
				zBacklash = Float.parseFloat(input);
			} catch (NumberFormatException e) {
				if (!input.isEmpty()) {
					AlignmentUtil
							.showInfoMessage("Invalid Value, Workflow Cancelled");
				}
				return;
			}
			// Values are stored only after all three prompts succeed.
			ChipAlignmentGUI.getController().getModel().setXBacklash(xBacklash);
			ChipAlignmentGUI.getController().getModel().setYBacklash(yBacklash);
			ChipAlignmentGUI.getController().getModel().setZBacklash(zBacklash);
		});
		this.setAutoexpose.setOnAction(event -> {
			// isSelected already reflects the new toggle state when the action fires.
			if (setAutoexpose.isSelected()) {
				try {
					// An interruption is only logged, and the controls below are still switched to
					// match the toggle.
					controller.setAutoExpose(true);
				} catch (InterruptedException e1) {
					log.error("setting auto exposure", e1);
				}
				this.setExposure.setDisable(true);
				this.exposureField.setEditable(false);
				this.exposureField.setDisable(true);
				this.setAutoexpose
						.setTooltip(new Tooltip(AUTO_EXPOSURE_ENABLED_TOOLTIP));
			} else {
				try {
					controller.setAutoExpose(false);
				} catch (InterruptedException e1) {
					log.error("setting auto exposure", e1);
				}
				// With auto exposure off, the manual field and Set Exposure button become usable.
				this.setExposure.setDisable(false);
				this.exposureField.setEditable(true);
				this.exposureField.setDisable(false);
				this.setAutoexpose
						.setTooltip(new Tooltip(AUTO_EXPOSURE_DISABLED_TOOLTIP));
			}
		});
		this.setFrameRate.setOnAction(
				event -> {
					// Input "8" is clamped to 5 and the field is rewritten, "-3" becomes -1, and
					// "2.5" is passed unchanged. Non-numeric text reaches no controller call.
					double value = getDoubleFromTextField(frameRateField);
					if (!Double.isNaN(value)) {
						// if greater than 5 set to 5
						if (value > 5) {
							value = 5;
							frameRateField.setText("5");
						}
						// if negative, set to -1
						else if (value < 0) {
							value = -1;
						}

						controller.settingsViewSetFrameRate(value);
						AlignmentUtil.showInfoMessage("Framerate set to "
								+ String.valueOf(value) + ".");
					} else {
						AlignmentUtil.showInfoMessage("Framerate must be a number.");
					}
				});

		// poll the camera exposure every second while auto exposure is on
		if (this.exposurePollingTimer != null) {
			this.exposurePollingTimer.stop();
		}
		// Fires every second indefinitely, but asks the controller for the exposure only while
		// auto exposure is selected.
		this.exposurePollingTimer = new Timeline();
		this.exposurePollingTimer.setCycleCount(Timeline.INDEFINITE);
		this.exposurePollingTimer
				.getKeyFrames()
				.add(new KeyFrame(Duration.seconds(1), event -> {
					if (setAutoexpose.isSelected()) {
						controller.settingsViewGetExposure();
					}
				}));
		this.exposurePollingTimer.playFromStart();
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// /// HELPER METHODS
	// ///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Attempts to parse and return a double from a text field's input. If the
	 * input can't be parsed, Double.NaN is returned.
	 * 
	 * @param field
	 *            TextField with user input
	 * @return value as a double
	 */
	private double getDoubleFromTextField(final TextField field) {
		// Double.parseDouble trims surrounding whitespace. Empty or non-numeric text throws
		// NumberFormatException, which leaves value as NaN.
		final String text = field.getText();
		double value = Double.NaN;
		try {
			value = Double.parseDouble(text);
		} catch (final NumberFormatException e) {
		}
		return value;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// /// UPDATE
	// ///////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void update(final Observable o, final Object arg) {
		// Observers may be notified from any thread, so all node updates are deferred to the
		// JavaFX thread.
		Platform.runLater(() -> {
			// The exposure is shown truncated to an int, so 2034.7 shows as "2034". The field is
			// rewritten only when its text would change.
			if ((arg instanceof Double)) {
				double exposure = ((Double) arg).doubleValue();
				String text = (int) exposure + "";
				if (!text.equals(exposureField.getText())) {
					exposureField.setText(text);
				}
			} else if (arg instanceof String) {
				if ((arg == null) || (((String) arg).isEmpty())) {
					return;
				}
				// A positional message such as "X,12.5" sets the X field to "12.5". Named messages
				// like "setZLeft" have a single token that matches no axis and fall through to the
				// whole-string checks below.
				StringTokenizer st = new StringTokenizer((String) arg, ",");

				String d = st.nextToken();
				if (d.equals("X")) {
					xPosTextField.setText(st.nextToken());
				} else if (d.equals("Y")) {
					yPosTextField.setText(st.nextToken());
				} else if (d.equals("Z")) {
					zPosTextField.setText(st.nextToken());
				}

				String str = (String) arg;
				if (str.equals("setZLeft")) {
					zMarkerLeftTextField.setText(String
							.valueOf(((ChipAlignmentModel) o).getZLeft()));

				} else if (str.equals("setZRight")) {
					zMarkerRightTextField.setText(String
							.valueOf(((ChipAlignmentModel) o).getZRight()));
				} else if (str.equals("initAlignMode")) {
					AlignmentMode alignMode = ((ChipAlignmentModel) o)
							.getAlignMode();
					if (alignmentMode.getItems().contains(alignMode.toString())) {
						// This selection fires alignmentModeListener like a user choice unless the
						// old index is -1. The controller is then told of the change.
						alignmentMode.getSelectionModel().select(
								alignMode.toString());
					}
				}
				// While aligning, the mode and exposure controls are locked. On "aligningFalse",
				// the Set Exposure button is re-enabled only when auto exposure is off, the same
				// rule the toggle handler uses.
				if (str.equals("aligningTrue")) {
					alignmentMode.setDisable(true);
					setAutoexpose.setDisable(true);
					setExposure.setDisable(true);
				} else if (str.equals("aligningFalse")) {
					alignmentMode.setDisable(false);
					setAutoexpose.setDisable(false);
					setExposure.setDisable(setAutoexpose.isSelected());
				}
			} else if ((arg instanceof ArrayList<?>)
					&& ((((ArrayList<?>) arg).get(0)) instanceof XYChart.Series<?, ?>)) {
				ArrayList<XYChart.Series<Number, Number>> dataset = (ArrayList<XYChart.Series<Number, Number>>) arg;
				// The chart is rebuilt each time with labelled axes, so series from an earlier
				// update never remain.
				analysis1Chart.getChildren().clear();
				final NumberAxis xAxis = new NumberAxis();
				xAxis.setLabel("Z Position");
				final NumberAxis yAxis = new NumberAxis();
				yAxis.setLabel("score");
				LineChart<Number, Number> dataChart = new LineChart<Number, Number>(
						xAxis, yAxis);

				analysis1Chart.getChildren().add(dataChart);

				for (XYChart.Series<Number, Number> data : dataset) {
					dataChart.getData().add(data);
				}
			}
		});
	}

	/**
	 * Copies the image onto a new opaque BGR image and writes "Percent Change: N%" in bold red
	 * near the top-right corner. x leaves 5 pixels to the right edge: a 640-pixel-wide image with
	 * a 200-pixel string gives x = 435. y is one line height, which keeps the text inside the top
	 * edge.
	 */
	private BufferedImage applyPercentToImage(BufferedImage old, double value) {
		int w = old.getWidth();
		int h = old.getHeight();
		BufferedImage img = new BufferedImage(w, h,
				BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g2d = img.createGraphics();
		g2d.drawImage(old, null, 0, 0);
		g2d.setPaint(Color.red);
		g2d.setFont(new Font("Serif", Font.BOLD, 20));
		String s = "Percent Change: " + value + "%";
		FontMetrics fm = g2d.getFontMetrics();
		int x = img.getWidth() - fm.stringWidth(s) - 5;
		int y = fm.getHeight();
		g2d.drawString(s, x, y);
		g2d.dispose();
		return img;
	}

}
