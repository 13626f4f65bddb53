/*
 * Shows one settings window for single-cell runs that is built once and then reused. The
 * constructor sets up the stage and scene once. After that, update clears the root box, builds
 * fresh rows from the current values of the given settings and calls showDialog. The Apply handler
 * uses that call's fields and settings object. It parses every field first, and only if all parse
 * does it write the values through the setters and close the window. Time values are edited as
 * whole milliseconds.
 */
package gui_controller;

import com.weldezo.cyto.server.common.SortChannel;

import data.structure.SingleCellSettings;

import gui.HelperMethods;
import gui.ISettingsDialog;

import java.time.Duration;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Single dialog window reused for the advanced single-cell settings: the sheath rate, dispensing
 * delay, dead volume, dilution test, slug timings and sort channel of single-cell runs. Each
 * getInstance call rebuilds its rows for the given settings and shows it.
 */
public class SingleCellSettingsDlgFX implements ISettingsDialog {
	/**
	 * Holds every row and the Apply box; the scene is built on it once, so update only swaps its
	 * children.
	 */
	private VBox rootBox;
	/**
	 * Apply only closes this stage, so later getInstance calls show the same window again.
	 */
	private Stage dialog;

	/**
	 * Null until the first getInstance call and never reset in this class afterwards.
	 */
	private static SingleCellSettingsDlgFX instance = null;
	/**
	 * Inline CSS shared by the row labels and the Apply button.
	 */
	private static final String setFontBold = "-fx-font-weight: bold;";

	/**
	 * The first call builds the stage; later calls keep the stage and rebuild its content. Apply
	 * therefore always writes to the settings passed most recently.
	 */
	public static SingleCellSettingsDlgFX getInstance(SingleCellSettings settings) {
		if (instance == null) {
			instance = new SingleCellSettingsDlgFX(settings);
		} else {
			instance.update(settings);
		}
		return instance;
	}

	@Override
	public Stage getDialog() {
		return dialog;
	}

	/**
	 * The stage must exist before createScene attaches the scene, and update runs last so the
	 * window is shown only once it is fully set up.
	 */
	private SingleCellSettingsDlgFX(SingleCellSettings settings) {
		rootBox = new VBox();
		rootBox.setPrefSize(400, 450);
		dialog = new Stage();
		createScene();
		dialog.setTitle("Advanced Single Cell Settings");
		dialog.setAlwaysOnTop(true);
		dialog.getIcons().add(new Image("images/Icon.png"));
		dialog.setResizable(false);

		rootBox.setSpacing(5);
		rootBox.setAlignment(Pos.CENTER);
		update(settings);
	}

	public void update(SingleCellSettings settings) {
		// Clearing also drops the previous Apply button, whose handler would otherwise still write
		// to the settings passed earlier.
		rootBox.getChildren().clear();

		TextField sheathFlowRateField = new TextField(String.valueOf(settings.getSingleCellSheathFlowRate()));
		TextField dispensingDelayField = new TextField(String.valueOf(settings.getDispensingDelay()));
		TextField deadVolumeField = new TextField(String.valueOf(settings.getDeadVolume()));
		TextField dilutionPercentField = new TextField(String.valueOf(settings.getDilutionPercent()));
		TextField dilutionLengthField = new TextField(String.valueOf(settings.getDilutionLength()));
		// toMillis truncates, so a 1.5 ms duration shows as 1 and is stored as 1 ms if Apply is
		// pressed.
		TextField slugPreSortField = new TextField(String.valueOf(settings.getSlugBufferPreSortStd().toMillis()));
		TextField slugPostSortField = new TextField(String.valueOf(settings.getSlugBufferPostSortStd().toMillis()));
		TextField transitTimeAField = new TextField(String.valueOf(settings.getTransitTimeA().toMillis()));
		TextField transitTimeCField = new TextField(String.valueOf(settings.getTransitTimeC().toMillis()));
		TextField maxSlugDurationField = new TextField(String.valueOf(settings.getMaxSlugDuration().toMillis()));
		// Offers every SortChannel constant; a null setting leaves the box empty, and Apply then
		// refuses.
		ComboBox<SortChannel> sortChannelCombo = new ComboBox<SortChannel>();
		sortChannelCombo.getItems().addAll(SortChannel.values());
		sortChannelCombo.setValue(settings.getSortChannel());
		CheckBox pcrDispensingAvailableCheckBox = new CheckBox("PCR Dispensing Available");
		pcrDispensingAvailableCheckBox.setSelected(settings.isPCRDispensingAvailable());

		rootBox.getChildren().addAll(
				createRow("Sheath Flow Rate (uL/min):", sheathFlowRateField),
				createRow("Dispensing Delay (s):", dispensingDelayField),
				createRow("Dead Volume (uL):", deadVolumeField),
				createRow("Dilution Percent:", dilutionPercentField),
				createRow("Dilution Length (s):", dilutionLengthField),
				createRow("Slug Buffer Pre-Sort (ms):", slugPreSortField),
				createRow("Slug Buffer Post-Sort (ms):", slugPostSortField),
				createRow("Transit Time A (ms):", transitTimeAField),
				createRow("Transit Time C (ms):", transitTimeCField),
				createRow("Max Slug Duration (ms):", maxSlugDurationField),
				createRow("Sort Channel:", sortChannelCombo),
				createRow("", pcrDispensingAvailableCheckBox));

		Button applySettings = new Button("Apply");
		applySettings.setStyle(setFontBold);
		// The button takes a third of the window width; labels take 55% through createRow.
		applySettings.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.33));
		// Every field is parsed before any setter runs, so invalid input leaves the settings as
		// they were.
		applySettings.setOnAction(event -> {
			try {
				// Integer and Long parsing reject surrounding spaces, hence the trim;
				// Double.parseDouble already ignores them. For example, "12.5" here throws
				// NumberFormatException and goes to the catch before any setter runs.
				int sheathFlowRate = Integer.parseInt(sheathFlowRateField.getText().trim());
				double dispensingDelay = Double.parseDouble(dispensingDelayField.getText());
				double deadVolume = Double.parseDouble(deadVolumeField.getText());
				double dilutionPercent = Double.parseDouble(dilutionPercentField.getText());
				int dilutionLength = Integer.parseInt(dilutionLengthField.getText().trim());
				Duration slugPreSort = Duration.ofMillis(Long.parseLong(slugPreSortField.getText().trim()));
				Duration slugPostSort = Duration.ofMillis(Long.parseLong(slugPostSortField.getText().trim()));
				Duration transitTimeA = Duration.ofMillis(Long.parseLong(transitTimeAField.getText().trim()));
				Duration transitTimeC = Duration.ofMillis(Long.parseLong(transitTimeCField.getText().trim()));
				Duration maxSlugDuration = Duration.ofMillis(Long.parseLong(maxSlugDurationField.getText().trim()));
				// Thrown so that a missing channel takes the same error path as a bad number.
				if (sortChannelCombo.getValue() == null) {
					throw new IllegalArgumentException("no sort channel");
				}
				settings.setSingleCellSheathFlowRate(sheathFlowRate);
				settings.setDispensingDelay(dispensingDelay);
				settings.setDeadVolume(deadVolume);
				settings.setDilutionPercent(dilutionPercent);
				settings.setDilutionLength(dilutionLength);
				settings.setSlugBufferPreSortStd(slugPreSort);
				settings.setSlugBufferPostSortStd(slugPostSort);
				settings.setTransitTimeA(transitTimeA);
				settings.setTransitTimeC(transitTimeC);
				settings.setMaxSlugDuration(maxSlugDuration);
				settings.setSortChannel(sortChannelCombo.getValue());
				settings.setPCRDispensingAvailable(pcrDispensingAvailableCheckBox.isSelected());
				// Reached only after every setter has run.
				dialog.close();
			} catch (Exception ex) {
				// The window stays open with the user's text, so it can be corrected and applied
				// again.
				HelperMethods.getInstance().JFXInformationDialogOnTop("Please enter valid data for all fields.",
						"Invalid Input");
			}
		});
		// Centers Apply below the rows, with 10 px of space above and 5 below.
		HBox applyBox = new HBox(applySettings);
		applyBox.setAlignment(Pos.CENTER);
		applyBox.setPadding(new Insets(10, 0, 5, 0));
		rootBox.getChildren().add(applyBox);
		// Runs after each rebuild, including the first one made from the constructor.
		showDialog();
	}

	/**
	 * Every label is bound to the same share of the width, so the controls line up in one column;
	 * an empty label keeps the check box in that column.
	 */
	private HBox createRow(String text, Node control) {
		Label label = new Label(text);
		label.setStyle(setFontBold);
		label.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.55));
		HBox row = new HBox(5, label, control);
		row.setAlignment(Pos.CENTER_LEFT);
		row.setPadding(new Insets(0, 5, 0, 15));
		return row;
	}

	/**
	 * Called once by the constructor; update changes the root's children without replacing the
	 * scene.
	 */
	public void createScene() {
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}
}
