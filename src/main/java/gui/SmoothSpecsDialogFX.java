/*
 * Modal dialog for editing a graph's smoothing factor as a whole percentage. The slider and text
 * field stay in sync, and each slider change writes the factor back to the parent graph at once.
 * OK keeps the current value, and Cancel restores the value captured when the dialog opened. The
 * percentage is the parent's factor multiplied by its percent converter, and the factor written
 * back is the percentage divided by that converter.
 */
package gui;

import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.StageFactory;

public class SmoothSpecsDialogFX {
	private static final Logger log = LogManager.getLogger(SmoothSpecsDialogFX.class);

	private VBox rootBox = new VBox();
	private Stage dialog;

	private static final long serialVersionUID = 1L;

	private Slider smoothingSlider;
	private TextField smoothVal;
	/**
	 * Percentage that Cancel restores. It is taken from the parent at construction and replaced
	 * when OK is pressed.
	 */
	private int firstVal;
	/**
	 * Starts false and changes only through setModified. Cancel reads it to decide whether to
	 * switch smoothing off.
	 */
	private boolean modified;

	public SmoothSpecsDialogFX(GraphPanel parent, NanoGUI gui) {
		rootBox.setPrefSize(310, 140);
		dialog = StageFactory.getInstance().build();
		// The scene is built before rootBox has children. The rows added later still appear
		// because the scene holds rootBox itself.
		createScene();

		dialog.setTitle("Modify Smoothing Factor");
		dialog.setAlwaysOnTop(false);
		dialog.getIcons().add(new Image("images/Icon.png"));
		dialog.setResizable(false);
		dialog.initModality(Modality.APPLICATION_MODAL);

		rootBox.setSpacing(5);
		rootBox.setAlignment(Pos.CENTER);

		HBox[] rows = new HBox[3];
		for (int i = 0; i < 3; i++) {
			rows[i] = new HBox();
			rows[i].setSpacing(15);
			rows[i].setAlignment(Pos.CENTER);
		}

		final double pctConverter = parent.getSmoothPctConverter();
		this.modified = false;

		Label smoothLabel = new Label("Note: Higher values increases smoothing \nbut reduce visible data (1-100%)");
		smoothLabel.setStyle("-fx-font-weight: bold");
		rows[0].getChildren().add(smoothLabel);

		// Example: with a factor of 0.25 and a converter of 100, the slider and the field both
		// start at 25. The int cast drops any fraction.
		smoothingSlider = new Slider(0, 100, (int) (parent.getSmoothEpison() * pctConverter));
		firstVal = (int) (parent.getSmoothEpison() * pctConverter);

		smoothingSlider.setShowTickMarks(true);
		smoothingSlider.setShowTickLabels(true);
		smoothingSlider.setMajorTickUnit(25);
		smoothingSlider.setMinorTickCount(2);
		smoothingSlider.setBlockIncrement(0.10f);

		smoothVal = new TextField(String.valueOf((int) (parent.getSmoothEpison() * pctConverter)));

		smoothingSlider.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.5));
		smoothVal.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.2));

		// Accepts zero to three digits, so the field can be empty, while signs and decimals are
		// rejected as they are typed.
		Pattern pattern = Pattern.compile("\\d{0,3}");
		TextFormatter formatter = new TextFormatter<>(
				(TextFormatter.Change change) -> pattern.matcher(change.getControlNewText()).matches() ? change : null);
		smoothVal.setTextFormatter(formatter);

		smoothVal.focusedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
					Boolean newValue) {
				if (!newValue) {
					try {
						// An empty field throws here and the error is only logged, so the slider
						// keeps its value.
						double newVal = Double.parseDouble(smoothVal.getText());
						// Clamps the value to 1..100. Setting the slider fires the value listener
						// below, which rewrites the text, so a typed 0 ends up as 1.
						if (newVal < 1) {
							smoothingSlider.setValue(1D);
						}
						else if (newVal > 100) {
							smoothingSlider.setValue(100D);
						}
						else {
							smoothingSlider.setValue(newVal);
						}
					}
					catch (NumberFormatException e) {
						log.error(e.getMessage(), e);
					}
				}
			}

		});

		rows[1].getChildren().addAll(smoothingSlider, smoothVal);

//		This value changes whenever the slider is dragged, updates the smoothing amount as well
		smoothingSlider.valueProperty().addListener(new ChangeListener<Object>() {
			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				final Double sliderValue = Double.valueOf(String.valueOf(newValue));
				// Flooring keeps the field in whole percent, so 42.7 shows as 42, and the factor
				// sent to the parent is computed from that floored text.
				final int wholePercent = (int) Math.floor(sliderValue);
				smoothVal.setText(String.valueOf(wholePercent));
				parent.setSmoothEpison(Double.parseDouble(smoothVal.getText()) / pctConverter);
			}
		});

		Button okBtn = new Button("OK");
		okBtn.setOnAction((ActionEvent e) -> {
			// An empty field falls back to the floored slider value instead of failing to parse.
			firstVal = smoothVal.getText().isEmpty() ? (int) Math.floor(smoothingSlider.getValue()) : Integer.parseInt(smoothVal.getText());
			parent.setSmoothEpison(firstVal / pctConverter);
			closeDialog();
		});

		Button cancelBtn = new Button("Cancel");
		cancelBtn.setOnAction((ActionEvent e) -> {
			parent.setSmoothEpison(firstVal / pctConverter);
			// Resetting the slider fires its listener, which sends the same restored factor again
			// and updates the field.
			smoothingSlider.setValue(firstVal);
			// If nothing has set the modified flag, Cancel also unchecks the smooth-lines control
			// and disables its options.
			if (!modified) {
				parent.getSmoothLines().setSelected(false);
				parent.getSmoothLinesOptions().setDisable(true);
			}
			closeDialog();
		});

		rows[2].getChildren().addAll(okBtn, cancelBtn);

		for (HBox box : rows) {
			rootBox.getChildren().add(box);
		}
	}

	public Slider getSlider() {
		return smoothingSlider;
	}
	public void setSlider(double value) {
		smoothingSlider.setValue(value);
	}
	public TextField getTextField() {
		return smoothVal;
	}
	public void setTextField(String value) {
		smoothVal.setText(value);
	}
	public boolean getModified() {
		return modified;
	}
	public void setModified(boolean modified) {
		this.modified = modified;
	}
	public int getFirstVal() {
		return firstVal;
	}
	public void setFirstVal(int value) {
		this.firstVal = value;
	}

	public void closeDialog(){
		// Both close and show are queued to the JavaFX thread, so callers on any thread can use
		// them, and they take effect after the current event finishes.
		Platform.runLater(() -> {
			dialog.close();
		});
	}

	public void showDialog(){
		Platform.runLater(() -> {
			dialog.show();
		});
	}

	public void createScene() {
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}
}
