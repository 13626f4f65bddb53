/*
 * Builds a modal window where the user picks a device type and a Z motor type, then sends a
 * configuration packet built from those picks through the given hardware controller. Each radio
 * button reruns the enable check on the flash button, so flashing becomes possible once both
 * groups have a choice. After sending, a background thread closes the window ten seconds later.
 * The Stage is assembled in the constructor and shown later through showDialog, which blocks its
 * caller until the window closes.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import gui.HardwareConnectionController;

import java.io.File;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import model.N1DeviceSpecification;

import n1.config.IN1Config;
import n1.config.N1WithDingsZMotorConfig;
import n1.config.N1WithThomsonZMotorConfig;

import tcp.packets.N1SetBytesPacket;

public class FlashMenuDialogFX {
	/**
	 * Number of layout rows; the constructor indexes rows 0 to 4 directly, so lowering this breaks
	 * those indexes.
	 */
	private final static int HBOX_SIZE = 5;
	private final static String BOLD_TEXT_STR = "-fx-font-weight: bold";
	private VBox rootBox;
	private Stage dialog;
	private Button selectXMLFileBtn;
	private boolean isXMLFileError = true;

	// General Controls
	private final Button flashBtn = new Button("Flash");
	// Z motor config
	private final RadioButton dingsZMotorBtn = new RadioButton("Dings");
	private final RadioButton thomsonZMotorBtn = new RadioButton("Thomson");
	// N1 status option:
	private final RadioButton n1Pro = new RadioButton("384/96");
	private final RadioButton n1Pleb = new RadioButton("96 only");

	private N1DeviceSpecification xmlFileSpec;

	public FlashMenuDialogFX(HardwareConnectionController controller) {
		// init components:
		this.rootBox = new VBox();
		this.rootBox.setPrefSize(500, 250);
		this.dialog = new Stage();
		// The scene wraps rootBox, so rootBox must exist before this call; rows added later still
		// appear because the scene holds that same VBox.
		createScene();
		dialog.setTitle("N1 Configuration");
		dialog.setAlwaysOnTop(true);
		dialog.getIcons().add(new Image("images/Icon.png"));
		dialog.setResizable(false);
		dialog.initModality(Modality.APPLICATION_MODAL);
		this.rootBox.setSpacing(7);
		this.rootBox.setAlignment(Pos.CENTER);
		HBox[] HBoxs = new HBox[HBOX_SIZE];
		for (int i = 0; i < HBOX_SIZE; i++) {
			HBoxs[i] = new HBox();
			HBoxs[i].setSpacing(15);
			HBoxs[i].setAlignment(Pos.CENTER);
			HBoxs[i].setPadding(new Insets(5, 5, 0, 5));
		}
		// The last row gets a larger top gap to set the closing message apart; row 3 never
		// receives children and stays an empty padded row.
		HBoxs[4].setPadding(new Insets(20, 0, 0, 0));

		// Build N1 type option list:
		// Add text label N1 type?
		Label n1Type = new Label("N1 Type?");
		n1Type.setStyle(BOLD_TEXT_STR);
		// Radio Buttons N1 pro and pleb:
		n1Pro.setStyle(BOLD_TEXT_STR);
		n1Pro.setOnAction(e -> {
			validateFlashBtnClickable();
		});
		n1Pleb.setStyle(BOLD_TEXT_STR);
		n1Pleb.setOnAction(e -> {
			validateFlashBtnClickable();
		});
		// sizes
		n1Type.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.3));
		n1Pro.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.3));
		n1Pleb.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.3));

		// Add to HBox row:
		HBoxs[0].getChildren().addAll(n1Type, n1Pro, n1Pleb);
		// define toggle group for N1 type
		ToggleGroup n1TypeToggleGroup = new ToggleGroup();
		// Sharing one toggle group makes the two type buttons mutually exclusive; the motor
		// buttons get their own group below.
		n1Pro.setToggleGroup(n1TypeToggleGroup);
		n1Pleb.setToggleGroup(n1TypeToggleGroup);
		// Finish N1 type option construction

		// build Z Motor type option list
		// Add text label Z Motor Type?
		Label zMotorLabel = new Label("Z Motor Type?");
		zMotorLabel.setStyle(BOLD_TEXT_STR);
		// Radio Buttons dings and Thompson:
		dingsZMotorBtn.setStyle(BOLD_TEXT_STR);
		thomsonZMotorBtn.setStyle(BOLD_TEXT_STR);
		// sizes
		zMotorLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.3));
		dingsZMotorBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.3));
		thomsonZMotorBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.3));
		// Add to HBox row:
		HBoxs[1].getChildren().addAll(zMotorLabel, dingsZMotorBtn, thomsonZMotorBtn);
		dingsZMotorBtn.setOnAction(e -> {
			validateFlashBtnClickable();
		});
		thomsonZMotorBtn.setOnAction(e -> {
			validateFlashBtnClickable();
		});
		// define toggle group for Z motor type
		ToggleGroup motorTypeToggleGroup = new ToggleGroup();
		thomsonZMotorBtn.setToggleGroup(motorTypeToggleGroup);
		dingsZMotorBtn.setToggleGroup(motorTypeToggleGroup);
		// Finish Z Motor type option list

		// Add text label use XML file:
		Label fileNameLabel = new Label("XML file: ");
		fileNameLabel.setStyle(BOLD_TEXT_STR);
		fileNameLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
		// Add flashing execution functionality:
		flashBtn.setStyle(BOLD_TEXT_STR);
		flashBtn.setMinWidth(90);
		flashBtn.setMinHeight(30);
		// Starts disabled because no radio button is selected yet; validateFlashBtnClickable
		// enables it once both choices exist.
		flashBtn.setDisable(true);
		flashBtn.setOnAction(e -> {

			controller.sendN1Command(new N1SetBytesPacket(createN1DeviceSpec()));
			// wait ten seconds
			Thread closeThread = new Thread(() -> {
				try {
					Thread.sleep(10000);
					closeDialog();
				} catch (InterruptedException e1) {
					// An interrupt ends the thread without closing the dialog.
					return;
				}
			});
			// Daemon, so a pending close does not keep the JVM alive on exit.
			closeThread.setDaemon(true);
			closeThread.start();
		});

		// add start button to panel:
		HBoxs[2].getChildren().add(flashBtn);
		// Add last message
		Label messageLabel = new Label("Please restart WolfViewer after flashing the N1 is completed!");
		messageLabel.setStyle(BOLD_TEXT_STR);
		HBoxs[4].getChildren().add(messageLabel);
		// add it to the main panel:
		for (HBox box : HBoxs) {
			rootBox.getChildren().add(box);

		}

	}

	/**
	 * Copies plate start positions and lead screw lengths from the config class matching the
	 * chosen motor; the status flag is true only when the 96-only button is selected. Any state
	 * other than the Thomson button selected falls through to the other config class.
	 */
	private N1DeviceSpecification createN1DeviceSpec() {
		N1DeviceSpecification n1DeviceSpec = new N1DeviceSpecification();
		n1DeviceSpec.setStatusType(n1Pleb.isSelected());
		IN1Config configData;
		if (thomsonZMotorBtn.isSelected()) {
			configData = new N1WithThomsonZMotorConfig();
		} else {
			configData = new N1WithDingsZMotorConfig();
		}
		n1DeviceSpec.setp96WellPlateXInitPosition(configData.getP96WellPlateXInitPosition());
		n1DeviceSpec.setp96WellPlateYInitPosition(configData.getP96WellPlateYInitPosition());
		n1DeviceSpec.setp384WellPlateXInitPosition(configData.getP384WellPlateXInitPosition());
		n1DeviceSpec.setp384WellPlateYInitPosition(configData.getP384WellPlateYInitPosition());
		n1DeviceSpec.setXLeadScrewLength(configData.getXLeadScrewLength());
		n1DeviceSpec.setYLeadScrewLength(configData.getYLeadScrewLength());
		n1DeviceSpec.setZLeadScrewLength(configData.getZLeadScrewLength());
		// Mechanical dip length is sent as zero whichever motor is chosen.
		n1DeviceSpec.setMechDipLength(0);
		return n1DeviceSpec;
	}

	/**
	 * Enables the button only when both a type and a motor are selected; for example, a type
	 * picked with no motor is enabled by the first check and then disabled again by the second.
	 */
	private void validateFlashBtnClickable() {

		// flash button only clickable if user selected the following values
		if ((n1Pleb.isSelected() || n1Pro.isSelected())) {
			flashBtn.setDisable(false);
		} else {
			flashBtn.setDisable(true);
			return;
		}
		if (!(dingsZMotorBtn.isSelected() || thomsonZMotorBtn.isSelected())) {
			flashBtn.setDisable(true);
			return;
		}
	}

	private N1DeviceSpecification loadN1Settings(File n1Configuration) {
		if (n1Configuration == null) {
			return null;
		} else {
			try {
				JAXBContext context = JAXBContext.newInstance(N1DeviceSpecification.class);
				Unmarshaller unmarshaller = context.createUnmarshaller();
				return (N1DeviceSpecification) unmarshaller.unmarshal(n1Configuration);
			} catch (JAXBException ex) {
				return null;
			}
		}
	}

	public void closeDialog() {
		// Queued with runLater so it can be called from the background close thread.
		Platform.runLater(() -> dialog.close());
	}

	public void showDialog() {
		// Blocks the caller until the user or the delayed close shuts the window.
		PlatformImpl.runAndWait(() -> dialog.showAndWait());
	}

	private void createScene() {
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}
}
