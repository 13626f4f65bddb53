/*
 * Builds and runs a JavaFX window where each fluorescent channel of the current laser combo gets a
 * row of tag, analyte and axis-name fields. The fields are filled from the selected file's
 * matching parameters, or from the combo itself when the null facade is passed. Apply or Apply to
 * All first strips forbidden characters; only if none were found are the names stored on the combo
 * and on one or all files, after which the gallery and advanced settings are refreshed and the
 * window closes. While shown, the controller observes the file tree, and selecting a different
 * file rebuilds the dialog for that file.
 */
package gui_controller;

import controller.wolf.ApplicationLaserCombo;

import gui.HelperMethods;
import gui.NanoGUIGetter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import model.data.AbstractLaserComboTypeParameters;
import model.data.FluorescentNameSetting;
import model.data.IFCSFacade;
import model.data.NullFCSFacade;
import model.data.ParameterType;

/**
 * Class that controls the Plot Axis Naming Dialog
 */
public class PlotAxisNamingDialogController implements NanoFileTreeObserver {
	VBox rootBox;
	Stage dialog;
	ApplicationLaserCombo appLaserCombo;
	Map<String, AxisNamingDialogFieldRow> axisNamingDialogFieldRows = new HashMap<>();
	NanoFileTree_fx nanoFileTree;
	/**
	 * Hash code of the facade the dialog was last built for; updateDialog compares against it to
	 * decide whether a rebuild is needed.
	 */
	int previousFcsId;

	public PlotAxisNamingDialogController(IFCSFacade fcs, Iterable<IFCSFacade> allFCSFacades, ApplicationLaserCombo appLaserCombo, NanoFileTree_fx nanoFileTree){
		this.appLaserCombo = appLaserCombo;
		this.nanoFileTree = nanoFileTree;
		previousFcsId = fcs.hashCode();
		createDialog(fcs, allFCSFacades);
	}

	public Boolean updateDialog(IFCSFacade fcs, Iterable<IFCSFacade> allFCSFacades) {
		// A rebuild is skipped only when the same facade, judged by hash code, is selected while
		// the window is still open; a hidden dialog is always rebuilt.
		if(fcs.hashCode() == previousFcsId && dialog.isShowing()) {
			return false;
		}
		else {
			previousFcsId = fcs.hashCode();
			// The old stage and row map are discarded so createDialog starts from fresh nodes; the
			// caller is expected to call showDialog when this returns true.
			dialog.close();
			dialog = null;
			axisNamingDialogFieldRows = new HashMap<>();
			rootBox = null;
			createDialog(fcs, allFCSFacades);
		}
		return true;
	}

	private void createDialog(IFCSFacade fcsFacade, Iterable<IFCSFacade> allFCSFacades) {
		//Instantiate Objects
		AbstractLaserComboTypeParameters currentCombo = appLaserCombo.getCurrentLaserComboParameters();
		rootBox = new VBox();
		dialog = new Stage();
		dialog.setAlwaysOnTop(true);
		dialog.setX(310);
		dialog.setY(530);
		// Must run after rootBox is created, because the scene wraps rootBox and the remaining
		// nodes are added to it afterwards.
		createScene();
		// When the user closes the window, the controller stops receiving file-tree selection
		// events.
		dialog.setOnCloseRequest(event ->{
			nanoFileTree.removeObserver(this);
		});
		VBox vBoxforLabel = new VBox();
		vBoxforLabel.setSpacing(10);
		rootBox.setAlignment(Pos.CENTER);
		AbstractLaserComboTypeParameters.FluorescentParameter[] fluorescentParameters = currentCombo.getFluorescentParameters();
		HBox headerRow = new HBox();
		Label emptyHeader = new Label();
		emptyHeader.setText(" ");
		emptyHeader.setMinWidth(60);
		emptyHeader.setMaxWidth(60);
		emptyHeader.setPrefWidth(60);
		Label analyteHeader = new Label();
		analyteHeader.setText("Analyte");
		analyteHeader.setPrefWidth(125);
		analyteHeader.setAlignment(Pos.CENTER);
		Label tagHeader = new Label();
		tagHeader.setText("Tag");
		tagHeader.setPrefWidth(125);
		tagHeader.setAlignment(Pos.CENTER);
		Label axisNameHeader = new Label();
		axisNameHeader.setText("Axis Name");
		axisNameHeader.setPrefWidth(125);
		axisNameHeader.setAlignment(Pos.CENTER);
		// Columns run tag, analyte, axis name, in the same order as each row's fields below.
		headerRow.getChildren().addAll(emptyHeader, tagHeader, analyteHeader, axisNameHeader);
		headerRow.setAlignment(Pos.CENTER);
		headerRow.setSpacing(5);
		vBoxforLabel.getChildren().add(headerRow);


		//Iterate through the fluorescent parameter list and load text boxes
		for (int i = 0; i <fluorescentParameters.length; i++) {
			HBox tableBox = new HBox();

			Label defaultNameLabel = new Label();
			defaultNameLabel.setPrefWidth(60);
			AbstractLaserComboTypeParameters.FluorescentParameter fluorescentParameter = fluorescentParameters[i];
			defaultNameLabel.setText(fluorescentParameter.getDefaultName());
			TextField axisNameField = new TextField();
			axisNameField.setPrefWidth(125);
			TextField analyteField = new TextField();
			TextField tagField = new TextField();
			analyteField.setPrefWidth(125);
			tagField.setPrefWidth(125);
			ChangeListener<Boolean> focusLostListener = new ChangeListener<Boolean>() {
				@Override
				public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue,
									final Boolean newValue) {
					// Reacts only to focus loss (true to false) in any of the three fields. For
					// example, tag "T1" and analyte "A1" give axis name "T1-A1", tag alone gives
					// "T1", and with neither filled an empty axis name falls back to the channel's
					// default name. A hand-typed axis name survives only while tag and analyte are
					// both empty.
					if (oldValue && !newValue) {
						Boolean analytePresent = analyteField.getText() != null &&
								!analyteField.getText().isEmpty();
						Boolean tagPresent = tagField.getText() != null &&
								!tagField.getText().isEmpty();
						Boolean isAxisNamePresent = axisNameField.getText() != null &&
								!axisNameField.getText().isEmpty();
						if(!analytePresent && tagPresent)
							axisNameField.setText(tagField.getText());
						else if(analytePresent && !tagPresent)
							axisNameField.setText(analyteField.getText());
						else if(analytePresent && tagPresent)
							axisNameField.setText(tagField.getText() +"-"+ analyteField.getText());
						else if(!isAxisNamePresent && !analytePresent && !tagPresent)
							axisNameField.setText(defaultNameLabel.getText());
					}
				}
			};

			analyteField.focusedProperty().addListener(focusLostListener);
			tagField.focusedProperty().addListener(focusLostListener);
			axisNameField.focusedProperty().addListener(focusLostListener);

			if(fcsFacade == NullFCSFacade.NULL_INSTANCE) {
				axisNameField.setText(fluorescentParameters[i].getCustomName());
				tagField.setText(fluorescentParameters[i].getTagName());
				analyteField.setText(fluorescentParameters[i].getAnalyteName());
			}
			else {
				// Matches by fluorescent channel and takes the first hit; if the file has no
				// parameter on this channel the three fields keep their initial empty text.
				Optional<ParameterType> fcsFluorescentParamter = Arrays.stream(fcsFacade.getParameterTypes()).
						filter(parameterType ->
								parameterType.getFluorescentParameter().getFluorescentChannel().equals(fluorescentParameter.getFluorescentChannel())).findFirst();
				if (fcsFluorescentParamter.isPresent()) {
					String axisfieldtext = fcsFluorescentParamter.get().getFluorescentParameter().getCustomName();
					String tagtext = fcsFluorescentParamter.get().getFluorescentParameter().getTagName();
					String analytetext = fcsFluorescentParamter.get().getFluorescentParameter().getAnalyteName();
					axisNameField.setText(axisfieldtext);
					tagField.setText(tagtext);
					analyteField.setText(analytetext);
				}
			}
			// Rows are keyed by default channel name, so two parameters sharing a default name
			// would leave only the later row in the map.
			axisNamingDialogFieldRows.put(defaultNameLabel.getText(), new AxisNamingDialogFieldRow(fluorescentParameter, axisNameField, analyteField, tagField));
			tableBox.getChildren().addAll(defaultNameLabel, tagField, analyteField, axisNameField);
			tableBox.setAlignment(Pos.CENTER);
			tableBox.setSpacing(5);
			vBoxforLabel.getChildren().add(tableBox);
		}
		rootBox.getChildren().add(vBoxforLabel);
		Button defaultButton = new Button("Use Default Names");
		defaultButton.setPrefWidth(160);
		defaultButton.getStyleClass().add("BlueBtn");
		defaultButton.setOnAction(event ->{
			// Assumes every default channel name of the combo has a row in the map; the reset
			// changes only the fields, and nothing is saved until Apply is pressed.
			for(String defaultChannelName : currentCombo.getDefaultChannelNames()) {
				AxisNamingDialogFieldRow row = axisNamingDialogFieldRows.get(defaultChannelName);
				row.customNameField.setText(defaultChannelName);
				row.tagField.setText("");
				row.analyteField.setText("");
			}
		});
		String invalidCharacterMessage = "Invalid characters have been replaced with underscores. \n\nPlease review the names, make any desired adjustments, and hit apply to update.\n\nThe following characters are not valid:  \" \\  / ,";
		Button applyButton = new Button("Apply");
		applyButton.setPrefWidth(160);
		applyButton.getStyleClass().add("BlueBtn");
		applyButton.setOnAction(event -> {
			FluorescentNameSettingsMap fluorescentNameSettingsMap = createFluorescentNameSettingsMapAndSetOnCombo(currentCombo);
			// On replacement the fields already show the underscored text, nothing is saved and
			// the dialog stays open, so the user must review and press Apply again.
			if(fluorescentNameSettingsMap.charactersReplaced){
				// Alert user of the issue with their names
				HelperMethods.getInstance().JFXInformationDialogModalOnTop(invalidCharacterMessage);
			}
			else {
				fcsFacade.setNameSettings(fluorescentNameSettingsMap.fluorescentNameSettingsMap);
				notifyListenersAndClose();
				nanoFileTree.removeObserver(this);
			}
		});
		Button applyAllButton = new Button("Apply to All Files");
		applyAllButton.setPrefWidth(160);
		applyAllButton.getStyleClass().add("BlueBtn");
		applyAllButton.setOnAction(event -> {
			FluorescentNameSettingsMap fluorescentNameSettingsMap = createFluorescentNameSettingsMapAndSetOnCombo(currentCombo);
			if(fluorescentNameSettingsMap.charactersReplaced){
				// Alert user of the issue with their names
				HelperMethods.getInstance().JFXInformationDialogModalOnTop(invalidCharacterMessage);
			}
			else {
				// The same settings map, keyed by the combo's fluorescent parameters, is set on
				// every file in the list passed in at build time.
				for(IFCSFacade fcs : allFCSFacades){
					fcs.setNameSettings(fluorescentNameSettingsMap.fluorescentNameSettingsMap);
				}
				notifyListenersAndClose();
				nanoFileTree.removeObserver(this);
			}
		});
		VBox VboxForButton = new VBox();
		VboxForButton.setAlignment(Pos.CENTER);
		VboxForButton.setSpacing(3);
		VboxForButton.getChildren().addAll(defaultButton, applyButton, applyAllButton);
		rootBox.setSpacing(10);
		rootBox.getChildren().add(VboxForButton);

		// Height grows by 35 per channel on top of a fixed 125 for header and buttons; four
		// channels give 265.
		int preferredHeight = 125 + 35 * fluorescentParameters.length;

		rootBox.setMaxSize(490, preferredHeight);
		rootBox.setMinSize(490, preferredHeight);
		rootBox.setPrefSize(490, preferredHeight);

		dialog.setTitle("Axis Name");
		dialog.setResizable(false);
		dialog.getIcons().add(new Image("images/Icon.png"));
	}

	private void notifyListenersAndClose(){
		// Notify gallery update
		NanoGUIGetter.getInstance().getNanoGUI().getGalleryUsed().completeUpdate();
		// Notify AdvancedSettingsController update
		AdvancedSettingsController advancedSettingsController = AdvancedSettingsController.getInstance();
		advancedSettingsController.refreshDetectionSettingsPanel();
		advancedSettingsController.notifyParametersUpdated();
		dialog.close();
	}

	/**
	 * Reads every row, normalises null text to empty and replaces forbidden characters in place.
	 * The returned flag is true if any field of any channel changed. The combo's custom names are
	 * written only when nothing was replaced.
	 */
	private FluorescentNameSettingsMap createFluorescentNameSettingsMapAndSetOnCombo(AbstractLaserComboTypeParameters currentCombo) {
		HashMap<String, FluorescentNameSetting>customChannelNames = new HashMap<>();
		// Create pair to hold list and prompt to get the proper axis names for apply all button
		FluorescentNameSettingsMap fluorescentNameSettingsMap = new FluorescentNameSettingsMap(new HashMap<>(), false);
		// Create pattern that does NOT allow these special characters in the title nomenclature:   \  " / ,
		Pattern pattern = Pattern.compile("[/\",\\\\]");
		for(String defaultChannelName : currentCombo.getDefaultChannelNames()) {
			// Gather all three custom Text Fields
			TextField customNameField = axisNamingDialogFieldRows.get(defaultChannelName).customNameField;
			TextField analyteField = axisNamingDialogFieldRows.get(defaultChannelName).analyteField;
			TextField tagField = axisNamingDialogFieldRows.get(defaultChannelName).tagField;
			// Record whether any field was changed
			boolean customNameFieldChanged, analyteFieldChanged, tagFieldChanged;
			// These reads are overwritten just below; the values actually used come from
			// replaceNullText.
			String userEnteredName = customNameField.getText();
			String userEnteredAnalyte = analyteField.getText();
			String userEnteredTag = tagField.getText();
			// Ensure that there is at least an empty string in place of null
			userEnteredName = replaceNullText(customNameField);
			userEnteredAnalyte = replaceNullText(analyteField);
			userEnteredTag = replaceNullText(tagField);
			// Prompt the Text Fields to replace special characters with underscore
			customNameFieldChanged = replaceIllegalCharacters(pattern, customNameField);
			analyteFieldChanged = replaceIllegalCharacters(pattern, analyteField);
			tagFieldChanged = replaceIllegalCharacters(pattern, tagField);
			// Record if any updates were made
			fluorescentNameSettingsMap.charactersReplaced |= (customNameFieldChanged | analyteFieldChanged | tagFieldChanged);
			// Prepare to update necessary app objects
			FluorescentNameSetting fluorescentNameSetting = new FluorescentNameSetting(userEnteredName, userEnteredTag, userEnteredAnalyte);
			customChannelNames.put(defaultChannelName, fluorescentNameSetting);
			// This map is keyed by the fluorescent parameter object rather than by name, which is
			// the form setNameSettings takes.
			fluorescentNameSettingsMap.fluorescentNameSettingsMap.put(axisNamingDialogFieldRows.get(defaultChannelName).fluorescentParameter, fluorescentNameSetting);
		}
		if(!fluorescentNameSettingsMap.charactersReplaced)
			currentCombo.setCustomChannelNames(customChannelNames);
		return fluorescentNameSettingsMap;
	}

	private String replaceNullText(TextField parameterField){
		String fieldValue = parameterField.getText();
		// Writing the empty string back keeps the later regex matcher from being given null text.
		if(fieldValue == null) {
			fieldValue = "";
			parameterField.setText("");
		}
		return fieldValue;
	}

	private boolean replaceIllegalCharacters(Pattern pattern, TextField textFieldToReplaceCharacters){
		Matcher matcher = pattern.matcher(textFieldToReplaceCharacters.getText());
		// Check for change
		boolean foundMatch = matcher.find();
		// Replace any illegal characters and apply the result to the text field
		String updatedString = matcher.replaceAll("_");
		// Text is written back even when nothing matched, leaving it unchanged.
		textFieldToReplaceCharacters.setText(updatedString);
		return foundMatch;
	}

	public void showDialog() {
		// Registers as an observer only when the window is not already showing, so repeated calls
		// on an open dialog do not register again.
		if(!dialog.isShowing())
			nanoFileTree.addObserver(this);
		// Showing is deferred to the JavaFX application thread; toFront and de-iconifying bring
		// back a window that was hidden behind others or minimised.
		Platform.runLater(() -> {
			dialog.show();
			dialog.toFront();
			dialog.setIconified(false);
		});
	}

	/**
	 * Requires rootBox and dialog to be already created.
	 */
	public void createScene() {
		Scene dialogScene = new Scene(rootBox);
		rootBox.getStylesheets().add("/css/PlotAxisNamingDialog.css");
		dialog.setScene(dialogScene);
	}

	@Override
	public void notifyFCSSelected(IFCSFacade fcs, List<IFCSFacade> fcsList) {
		Boolean changed = updateDialog(fcs, fcsList);
		// Shows the dialog only when updateDialog rebuilt it for a different or hidden file.
		if(changed) {
			showDialog();
		}
	}

	/**
	 * Holds the three editable fields of one channel row together with the parameter they
	 * describe, so the buttons can reach them through the name-keyed map.
	 */
	private class AxisNamingDialogFieldRow {
		TextField customNameField;
		TextField analyteField;
		TextField tagField;
		AbstractLaserComboTypeParameters.FluorescentParameter fluorescentParameter;

		private AxisNamingDialogFieldRow(AbstractLaserComboTypeParameters.FluorescentParameter fluorescentParameter, TextField cusomNameField, TextField analyteField, TextField tagField) {
			this.fluorescentParameter = fluorescentParameter;
			this.customNameField = cusomNameField;
			this.analyteField = analyteField;
			this.tagField = tagField;
		}
	}
	/**
	 * Pairs the collected name settings with a flag telling whether any forbidden character was
	 * replaced, which decides whether Apply saves or warns.
	 */
	private class FluorescentNameSettingsMap {
		HashMap<AbstractLaserComboTypeParameters.FluorescentParameter, FluorescentNameSetting>fluorescentNameSettingsMap;
		boolean charactersReplaced;

		private FluorescentNameSettingsMap(HashMap<AbstractLaserComboTypeParameters.FluorescentParameter, FluorescentNameSetting> fluorescentNameSettingsMap, boolean charactersReplaced) {
			this.fluorescentNameSettingsMap = fluorescentNameSettingsMap;
			this.charactersReplaced = charactersReplaced;
		}
	}
}
