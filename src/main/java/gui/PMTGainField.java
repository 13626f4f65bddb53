package gui;

import gui_controller.AdvancedSettingsController;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.NamedArg;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Integer spinner whose typed text is cleaned and clamped to the factory's min and max before it
 * is committed. Every value change is forwarded to the registered observers.
 */
public class PMTGainField extends Spinner<Integer> {
	private ArrayList<IPmtGainFieldObserver> observerList = new ArrayList<>();
	public PMTGainField(@NamedArg("valueFactory") SpinnerValueFactory.IntegerSpinnerValueFactory factory) {
		super(factory);
		
		this.getEditor().setOnKeyPressed((KeyEvent evt) -> {
			if(evt.getCode().equals(KeyCode.ENTER)) {
				checkInputText(factory);
				AdvancedSettingsController.getInstance().unGrayMultiSettingSelect();
			}
		});

		this.getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> {
			boolean focusWasLost = !newValue;
			if(focusWasLost) {
				checkInputText(factory);
			} else {
				// Deferred to a later pulse so the select-all runs after the focus change has been
				// fully processed.
				Platform.runLater(()->{
					this.getEditor().selectAll();
					AdvancedSettingsController.getInstance().unGrayMultiSettingSelect();
				});
			}
		});
		
		// Fires for arrow-button steps as well as for committed text. Setting the value it already
		// holds fires nothing.
		this.valueProperty().addListener((observable, oldValue, newValue) -> pmtValueChanged());
	}
	
	private void checkInputText(SpinnerValueFactory.IntegerSpinnerValueFactory factory) {
	    String inputText = this.getEditor().getText();
			
		// If for some reason the field value was null (which, it shouldn't be),
			//  make it the min value
			if(inputText == null) {
				inputText = String.valueOf(factory.getMin());
			}
			
			//If the field value isn't a number,
			//  remove everything that isn't a number
			if(!inputText.matches("^[0-9]+$")) {
				// Strips every non-digit rather than rejecting the text, so "-5" becomes "5" and
				// "1.5" becomes "15".
				inputText = inputText.replaceAll("[^0-9]", "");
			}
			
			//If the field is empty, make it the min value
			//If the input is greater than 3 characters (longer than the max "valid" 
			//   entry length, make it the max gain value
			if(inputText.equals("")) {
				inputText = String.valueOf(factory.getMin());
			} else if(inputText.length() > 3) {
				inputText = String.valueOf(factory.getMax());
			}
			
			//Ensure that the input value int is within the minimum and maximum
			//   allowable gain (as named in the spinner value factory)
			int val = Integer.parseInt(inputText);
			if(val > factory.getMax()) {
				inputText = String.valueOf(factory.getMax());
			} else if(val < factory.getMin()) {
				inputText = String.valueOf(factory.getMin());
			}
			
			this.getEditor().setText(inputText);
			commitEditorText(factory);
	}
	
	 /**
     * Commits the current value in the SpinnerEditor's Text Field. This
     * causes the text field to be parsed using the associated SpinnerValueFactory
     * StringConverter, and then the associated SpinnerValueFactory value is
     * updated.
     */
    private void commitEditorText(SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory) {
        // At this point the text is always digits within range, so the converter gets a parsable
        // string.
        Integer value = valueFactory.getConverter().fromString(getEditor().getText());
        valueFactory.setValue(value);
    }

	public void addObserver(IPmtGainFieldObserver observer) {
		observerList.add(observer);
	}
	private void pmtValueChanged() {
		for(IPmtGainFieldObserver iPmtGainFieldObserver : observerList) {
			iPmtGainFieldObserver.pmtValueChanged();
		}
	}
}
