/*
 * Loads a settings pane from FXML and wraps it in a titled pane labelled for clog and leak
 * settings. Its button starts a clog scan through NanoGUI, and two checkboxes, both ticked at
 * start, are coupled. Unticking clog detection also unticks the settling warning, and ticking the
 * settling warning re-ticks clog detection. The warning is therefore never on while clog detection
 * is off. Callers embed the pane from getRealRoot and read both boxes through the query methods.
 */
package gui_controller;

import com.weldezo.wolfi.aop.UIActivityLogUtil;

import gui.NanoGUI;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScanForClogs_fx_controller {

	private static final Logger log = LogManager.getLogger(ScanForClogs_fx_controller.class);
	private TitledPane Rootpane;
	@FXML
	private AnchorPane mAP;
	@FXML
	private Button mScanForClogsButton;
	@FXML
	private CheckBox mClogDetection;
	@FXML
	private CheckBox mEnableSampleSettlingWarning;

	public ScanForClogs_fx_controller(NanoGUI mGUI) {
		// The FXML load injects mAP and the controls, so it has to come before any of them is
		// touched below.
		init();

		Rootpane = new TitledPane();
		Rootpane.getStylesheets().add("/css/ScanForClogs.css");

		Rootpane.setText("Clog/Leak Settings");
		Rootpane.setStyle("-fx-background-color: #eeeeee; -fx-text-fill: #1b75bc;");
		Rootpane.setContent(mAP);

		// Clearing removes the default button style classes, so only the rule from
		// ScanForClogs.css styles this button.
		mScanForClogsButton.getStyleClass().clear();
		mScanForClogsButton.getStyleClass().add("ScanForClogsButton");

		mScanForClogsButton.setOnAction((ActionEvent event) -> {
			UIActivityLogUtil.buttonClicked(event);
			mGUI.scanForClogs(false, false);
		});

		mClogDetection.setSelected(true);
		mClogDetection.setOnAction(event -> {
			if (!mClogDetection.isSelected()) {
				mEnableSampleSettlingWarning.setSelected(false);
			}
		});

		mEnableSampleSettlingWarning.setSelected(true);
		mEnableSampleSettlingWarning.setOnAction(event -> {
			// The warning can only be off while clog detection is off, so this click is always a
			// tick and pulls clog detection back on.
			if (!mClogDetection.isSelected()) {
				mClogDetection.setSelected(true);
			}
		});
	}

	private void init() {

		final FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().
				getResource("fxml/ScanForClogs.fxml"));
		// set controller for FXML file
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException ex) {
			log.error("Loading fxml/ScanForClogs.fxml", ex);
		}
	}

	public Button getmScanForClogsButton() {

		return mScanForClogsButton;
	}

	public void setScanForClogsButtonEnabled(boolean option) {
		mScanForClogsButton.setDisable(!option);
	}

	public boolean ClogDetectionisChecked() {
		return mClogDetection.isSelected();
	}

	public boolean mEnableSampleSettlingWarningisChecked() {
		return mEnableSampleSettlingWarning.isSelected();
	}

	public TitledPane getRealRoot() {
		return Rootpane;
	}
}
