/*
 * Collects four signed integer values for rainbow-bead data (a cartridge X offset and three CV
 * values) in a single modal window. It then records them in the cartridge tracking model. The
 * singleton is built once: the constructor lays out a header row of labels, a row of four
 * spinners, and an Apply row. The model is captured at construction, and the spinners keep their
 * values between showings. Apply asks for confirmation first, and only on a result of 0 does it
 * pass the values to the model and close the window.
 */
package gui_controller;

import gui.FormattedIntegerStringConverter;
import gui.HelperMethods;
import gui.NanoGUI;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import model.CartridgeTrackingInformationModel;

public class RainbowBeadsInformationStorageDlg {

	VBox rootBox;

	Stage dialog;

	private static final String BOLD_FONT_CSS = "-fx-font-weight: bold;";

	private static RainbowBeadsInformationStorageDlg instance = null;

	/**
	 * Synchronized so two callers cannot both see null and build two windows. The tracking model
	 * is looked up only on this first call, so later calls keep using that same model instance.
	 */
	public static synchronized RainbowBeadsInformationStorageDlg getInstance() {
		if (instance == null) {
			CartridgeTrackingInformationModel cartridgeTrackingModel = NanoGUI.returnGUI().getModel()
					.getCartridgeTrackingInformationModel();
			instance = new RainbowBeadsInformationStorageDlg(cartridgeTrackingModel);
		}
		return instance;
	}

	/**
	 * Builds every control here rather than on each show, so values typed earlier remain when the
	 * window is shown again.
	 */
	private RainbowBeadsInformationStorageDlg(CartridgeTrackingInformationModel cartridgeModel) {
		rootBox = new VBox();
		rootBox.setPrefSize(503, 80);
		dialog = new Stage();
		createScene();
		dialog.setTitle("Rainbow Bead Data Storage");
		dialog.setAlwaysOnTop(true);
		dialog.getIcons().add(new Image("images/Icon.png"));
		dialog.setResizable(false);
		// JavaFX requires modality to be set before the stage is first shown, which is why it is
		// done in the constructor.
		dialog.initModality(Modality.APPLICATION_MODAL); // make the main window
															// non interactable

		rootBox.setSpacing(5);
		rootBox.setAlignment(Pos.CENTER);

		HBox[] HBoxs = new HBox[3];
		for (int i = 0; i < HBoxs.length; i++) {
			HBoxs[i] = new HBox();
			HBoxs[i].setSpacing(5);
			HBoxs[i].setAlignment(Pos.CENTER);
			HBoxs[i].setPadding(new Insets(0, 3, 0, 3));
		}

		// A pattern with no grouping or decimals, so a spinner shows 1500 as "1500" rather than
		// "1,500".
		DecimalFormat nf = new DecimalFormat("##########");
		FormattedIntegerStringConverter formattedIntegerStringConverter = new FormattedIntegerStringConverter(nf);

		Label offsetLabel = new Label("Cartridge X Offset");
		Label fl1Label = new Label("FL1-CV");

		Label fl2Label = new Label("FL2-CV");
		Label fl3Label = new Label("FL3-CV");

		offsetLabel.setStyle(BOLD_FONT_CSS);
		fl1Label.setStyle(BOLD_FONT_CSS);
		fl2Label.setStyle(BOLD_FONT_CSS);
		fl3Label.setStyle(BOLD_FONT_CSS);

		offsetLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.25));
		fl1Label.prefWidthProperty().bind(rootBox.widthProperty().multiply(.25));
		fl2Label.prefWidthProperty().bind(rootBox.widthProperty().multiply(.25));
		fl3Label.prefWidthProperty().bind(rootBox.widthProperty().multiply(.25));

		HBoxs[0].getChildren().addAll(offsetLabel, fl1Label, fl2Label, fl3Label);

		Spinner<Integer> micronSpinner = new Spinner<>();
		// Range is -10000 to 10000, starting at 0 with a step of 1; the other three spinners use
		// the same bounds.
		SpinnerValueFactory<Integer> micronSpinnervalueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
				-10000, 10000, 0, 1);
		micronSpinnervalueFactory.setConverter(formattedIntegerStringConverter);
		micronSpinner.setValueFactory(micronSpinnervalueFactory);
		micronSpinner.setEditable(true);
		// Without this commit, a value typed and then left by clicking Apply could stay only in
		// the editor text, and getValue would return the previous number.
		micronSpinner.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (!newValue) {
				micronSpinner.increment(0); // won't change value, but will
											// commit editor
			}
		});

		Spinner<Integer> fl1Spinner = new Spinner<>();
		SpinnerValueFactory<Integer> fl1SpinnervalueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(-10000,
				10000, 0, 1);
		fl1SpinnervalueFactory.setConverter(formattedIntegerStringConverter);
		fl1Spinner.setValueFactory(fl1SpinnervalueFactory);
		fl1Spinner.setEditable(true);
		fl1Spinner.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (!newValue) {
				fl1Spinner.increment(0); // won't change value, but will commit editor
			}
		});

		Spinner<Integer> fl2Spinner = new Spinner<>();
		SpinnerValueFactory<Integer> fl2SpinnervalueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(-10000,
				10000, 0, 1);
		fl2SpinnervalueFactory.setConverter(formattedIntegerStringConverter);
		fl2Spinner.setValueFactory(fl2SpinnervalueFactory);
		fl2Spinner.setEditable(true);
		fl2Spinner.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (!newValue) {
				fl2Spinner.increment(0); // won't change value, but will commit editor
			}
		});

		Spinner<Integer> fl3Spinner = new Spinner<>();
		SpinnerValueFactory<Integer> fl3SpinnervalueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(-10000,
				10000, 0, 1);
		fl3SpinnervalueFactory.setConverter(formattedIntegerStringConverter);
		fl3Spinner.setValueFactory(fl3SpinnervalueFactory);
		fl3Spinner.setEditable(true);
		fl3Spinner.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (!newValue) {
				fl3Spinner.increment(0); // won't change value, but will commit editor
			}
		});

		// Each spinner takes a quarter of the root width, so its column lines up under the
		// matching label in the header row.
		micronSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.25));
		fl1Spinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.25));
		fl2Spinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.25));
		fl3Spinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.25));

		HBoxs[1].getChildren().addAll(micronSpinner, fl1Spinner, fl2Spinner, fl3Spinner);

		Button applyButton = new Button("Apply");
		applyButton.setStyle(BOLD_FONT_CSS);
		// The confirmation wording states the stored data cannot be cleared, so the values go to
		// the model only after an explicit choice.
		applyButton.setOnAction(event -> {
			int areYouSure = HelperMethods.JFXTwoOptionSelect("Are you sure?", null,
					"Are you sure you would like to save this data? This data can`t be cleared after input.", "Yes",
					"No");
			if (areYouSure == 0) {
				// The arguments are the offset, FL1, FL2, FL3, and two trailing zeros, in that
				// order.
				cartridgeModel.addRainbowCVToCartridgeTracking(micronSpinner.getValue(), fl1Spinner.getValue(),
						fl2Spinner.getValue(), fl3Spinner.getValue(), 0, 0); // comp
																				// values/width
																				// hardcoded
				dialog.close();
			}
		});

		// empty labels to the left of the apply button push it to the right
		Label t1 = new Label("");
		Label t2 = new Label("");
		Label t3 = new Label("");
		// each spacer and the button take a quarter of the width
		t1.prefWidthProperty().bind(rootBox.widthProperty().multiply(.25));
		t2.prefWidthProperty().bind(rootBox.widthProperty().multiply(.25));
		t3.prefWidthProperty().bind(rootBox.widthProperty().multiply(.25));
		applyButton.prefWidthProperty().bind(rootBox.widthProperty().multiply(.25));
		HBoxs[2].getChildren().addAll(t1, t2, t3, applyButton);

		for (HBox box : HBoxs) {
			rootBox.getChildren().add(box);
		}
	}

	/**
	 * Only shows the existing stage; it neither resets the spinners nor reloads anything from the
	 * model.
	 */
	public void showDialog() {
		dialog.show();
	}

	/**
	 * Called once from the constructor, before rows are added; later layout changes appear because
	 * the scene holds rootBox itself.
	 */
	public void createScene() {
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}
}
