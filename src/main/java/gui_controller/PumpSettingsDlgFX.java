/*
 * Shows a singleton window for editing pump flow settings: two flow-rate percentages, a
 * FASTER/SLOWER direction for each, and a factory-default override flag. The constructor builds
 * the stage and scene once, and update rebuilds every row inside the same root box from the
 * PumpSettings it is given. On Apply, the handler writes the controls back into that same
 * PumpSettings object and calls save. Any parse or lookup failure shows an information dialog
 * instead of saving.
 */
package gui_controller;

import data.structure.PumpSettings;

import gui.HelperMethods;
import gui.ISettingsDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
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

public class PumpSettingsDlgFX implements ISettingsDialog {
	private VBox rootBox;
	private Stage dialog;
	private static final int HBOX_SIZE = 5;

	/**
	 * Shared window; the constructor runs only on the first getInstance call, and every later call
	 * reuses the same stage.
	 */
	private static PumpSettingsDlgFX instance = null;
	private static final String setFontBold = "-fx-font-weight: bold;";

	/**
	 * On later calls the existing window is rebuilt for the new settings object rather than
	 * recreated, so the Apply handler always writes to the most recently passed settings.
	 */
	public static PumpSettingsDlgFX getInstance(PumpSettings settings) {
		if (instance == null) {
			instance = new PumpSettingsDlgFX(settings);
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
	 * createScene must run after rootBox exists because the Scene wraps it; update later swaps
	 * only rootBox's children, so this one scene stays valid.
	 */
	private PumpSettingsDlgFX(PumpSettings settings) {
		rootBox = new VBox();
		rootBox.setPrefSize(400, 250);
		dialog = new Stage();
		createScene();
		dialog.setTitle("Pump Settings");
		dialog.setAlwaysOnTop(true);
		dialog.getIcons().add(new Image("images/Icon.png"));
		dialog.setResizable(false);

		rootBox.setSpacing(5);
		rootBox.setAlignment(Pos.CENTER);
		update(settings);
	}

	/**
	 * Clears and rebuilds all rows so that calling it twice does not stack controls, then ends by
	 * calling showDialog.
	 */
	public void update(PumpSettings settings) {
		rootBox.getChildren().clear();
		HBox[] hBoxes = new HBox[HBOX_SIZE];

		for (int i = 0; i < HBOX_SIZE; ++i) {
			hBoxes[i] = new HBox();
			hBoxes[i].setSpacing(5);
			hBoxes[i].setAlignment(Pos.CENTER);
			hBoxes[i].setPadding(new Insets(0, 0, 0, 5));
		}
		// Overrides the shared padding for the checkbox row only, adding 20 below it to separate
		// it from the flow-rate rows.
		hBoxes[0].setPadding(new Insets(5, 5, 20, 5));

		CheckBox overrideFactoryDefaultCheckBox = new CheckBox("Override Factory Defaults");
		overrideFactoryDefaultCheckBox.setSelected(settings.isOverrideFactoryDefaults());
		overrideFactoryDefaultCheckBox.setAlignment(Pos.CENTER_LEFT);

		Label sheathFlowRateLbl = new Label("Sheath Flow Rate (%):");
		sheathFlowRateLbl.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.35));
		sheathFlowRateLbl.setStyle("-fx-text-alignment: right;");
		TextField sheathFlowRateField = new TextField();
		sheathFlowRateField.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.25));
		// Locale.ROOT forces a dot separator so Float.parseFloat can read the text back; the
		// pattern keeps at most one decimal, so 12.34 shows as "12.3" and 50.0 as "50".
		sheathFlowRateField.setText(new DecimalFormat("####.#", DecimalFormatSymbols.getInstance(Locale.ROOT))
				.format(settings.getSheathFlowRatePercentage()));

		ComboBox<String> sheathDirectionCombo = new ComboBox<String>();
		sheathDirectionCombo.getItems().addAll(new String[] { PumpSettings.Direction.FASTER.name(),
				PumpSettings.Direction.SLOWER.name() });
		sheathDirectionCombo.setValue(settings.getSheathFlowRateDirection().name());
		sheathDirectionCombo.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.35));

		Label sampleFlowRateLbl = new Label("Sample Flow Rate (%):");
		sampleFlowRateLbl.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.35));
		sampleFlowRateLbl.setStyle("-fx-text-alignment: right;");
		TextField sampleFlowRateField = new TextField();
		sampleFlowRateField.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.25));
		sampleFlowRateField
				.setText(new DecimalFormat("####.#", DecimalFormatSymbols.getInstance(Locale.ROOT))
						.format(settings.getSampleFlowRatePercentage()));

		ComboBox<String> sampleDirectionCombo = new ComboBox<String>();
		sampleDirectionCombo.getItems().addAll(new String[] { PumpSettings.Direction.FASTER.name(),
				PumpSettings.Direction.SLOWER.name() });
		sampleDirectionCombo.setValue(settings.getSampleFlowRateDirection().name());
		sampleDirectionCombo.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.35));

		// Row 3 gets no children and stays an empty gap between the sample row and the Apply row.
		hBoxes[0].getChildren().addAll(overrideFactoryDefaultCheckBox);
		hBoxes[1].getChildren().addAll(sheathFlowRateLbl, sheathFlowRateField, sheathDirectionCombo);
		hBoxes[2].getChildren().addAll(sampleFlowRateLbl, sampleFlowRateField, sampleDirectionCombo);

		Label backLabel3 = new Label("");
		Button applySettings = new Button("Apply");
		Label backLabel4 = new Label("");
		hBoxes[4].getChildren().addAll(backLabel3, applySettings, backLabel4);
		backLabel3.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.33));
		applySettings.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.33));
		backLabel4.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.33));

		applySettings.setStyle(setFontBold);
		// Setters run in order, so if the sample field fails to parse, the sheath values are
		// already written to settings but save is not reached.
		applySettings.setOnAction(event -> {
			try {
				settings.setSheathFlowRatePercentage(Float.parseFloat(sheathFlowRateField.getText()));
				settings.setSheathFlowRateDirection(PumpSettings.Direction.valueOf(sheathDirectionCombo.getValue()));
				settings.setSampleFlowRatePercentage(Float.parseFloat(sampleFlowRateField.getText()));
				settings.setSampleFlowRateDirection(PumpSettings.Direction.valueOf(sampleDirectionCombo.getValue()));
				settings.setOverrideFactoryDefaults(overrideFactoryDefaultCheckBox.isSelected());
				settings.save();
			} catch (Exception ex) {
				HelperMethods.getInstance().JFXInformationDialogOnTop("Please enter valid data for all fields.",
						"Invalid Input");
			}
		});

		for (HBox box : hBoxes) {
			rootBox.getChildren().add(box);
		}
		showDialog();
	}

	/**
	 * Called once from the constructor; the scene keeps the same root box for the life of the
	 * window.
	 */
	public void createScene() {
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}
}
