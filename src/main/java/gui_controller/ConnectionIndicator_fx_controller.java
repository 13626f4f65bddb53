/*
 * Builds a "Connection Status" titled pane from an FXML layout whose fields are injected into this
 * object, holding a sorter light, an error light and a connect button. The constructor loads the
 * layout first, then wraps it and wires the button. A click either reports an existing sorter
 * connection or starts a worker thread that looks up the last known IP and connects the sorter,
 * pumps and laser. The indicator setters let other code recolor the lights, queuing icon changes
 * to the FX thread.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import enums.LightColor;

import gui.HardwareConnectionController;
import gui.HelperMethods;

import java.io.IOException;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tcp.WolfUDPClient;

public class ConnectionIndicator_fx_controller extends JFXPanel {
	private static final Logger log = LogManager.getLogger(ConnectionIndicator_fx_controller.class);

	private static final long serialVersionUID = 1L;

	private TitledPane Rootpane;

	@FXML
	private AnchorPane mAP;

	@FXML
	private Button mConnectToDevice;
	
	@FXML
	private Label mSorterConnectIndicator;

	@FXML
	private Label mErrorIndicator;

	public ConnectionIndicator_fx_controller(HardwareConnectionController controller) {
		// Must run first, because the FXML loader fills mAP, mConnectToDevice and both labels; an
		// IOException is only logged, leaving those fields null.
		init();
		Rootpane = new TitledPane();
		Rootpane.setText("Connection Status");
		Rootpane.setStyle("-fx-background-color: #eeeeee; -fx-text-fill: #1b75bc;");
		Rootpane.setContent(mAP);
		mConnectToDevice.setOnAction(event -> {
			if (controller.isSorterConnected()) {
				Alert alert = new Alert(Alert.AlertType.INFORMATION,
						"Wolf Already Connected.", ButtonType.OK);
				alert.setHeaderText(null);
				alert.setTitle("message");
				alert.setGraphic(new ImageView(new Image("images/microWolf.png")));
				Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				stage.getIcons().add(new Image("images/microWolf.png"));
				alert.showAndWait();
				return;
			}
			// Disabled before the thread starts, so further clicks cannot start a second connect
			// while one is running.
			mConnectToDevice.setDisable(true);
			// Connecting blocks, so it runs off the FX thread
			new Thread(() -> {
				String wolfIP = WolfUDPClient.getInstance().getWolfConfigurationFromHardware().getLastKnownIP();
				if (wolfIP == null) {
					// Re-enabled before the alert, since runAndWait blocks this worker until the
					// alert is closed.
					Platform.runLater(() -> mConnectToDevice.setDisable(false));
					PlatformImpl.runAndWait(() -> {
						Alert alert = new Alert(Alert.AlertType.INFORMATION,
								"Please Connect Ethernet Before Connecting to WolfViewer.", ButtonType.OK);
						alert.setHeaderText(null);
						alert.setTitle("message");
						alert.setGraphic(new ImageView(new Image("images/microWolf.png")));
						Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
						stage.getIcons().add(new Image("images/microWolf.png"));
						alert.showAndWait();
					});
				} else {
					log.info("Reconnecting to WOLF devices via Connect button.");
					controller.connectToSorter(wolfIP);
					controller.connectToPumps();
					controller.connectToLaser();
					try {
						// After the three connect calls return, the button stays disabled for this
						// further 5000 ms; the finally block re-enables it even if the sleep is
						// interrupted.
						Thread.sleep(5000);
						log.info("Reconnecting to WOLF devices via Connect button finished.");
					} catch (InterruptedException e1) {
						log.error("Thread sleep interrupted connecting to laser", e1);
					} finally {
						Platform.runLater(() -> mConnectToDevice.setDisable(false));
					}
				}
			}, "Connect Button Thread").start();
		});
		mSorterConnectIndicator.setGraphic(new ImageView(new Image("images/grayLight.png")));
		mErrorIndicator.setGraphic(new ImageView(new Image("images/greenLight.png")));
		mErrorIndicator.setVisible(false);
	}

	/**
	 * Returns the titled pane around the loaded layout; this constructor never sets a scene on the
	 * JFXPanel itself.
	 */
	public TitledPane getRealRoot() {
		return this.Rootpane;
	}

	private void init() {
		FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/ConnectionIndicator.fxml"));
		loader.setController(this);

		try {
			loader.load();
		} catch (IOException ex) {
			log.error("error loading connection indicator", ex);
		}
	}

	public void setSorterIndicator(LightColor color) {
		// Queued with runLater, so any thread may call this.
		Platform.runLater(() ->HelperMethods.setIconColor(mSorterConnectIndicator, color));
	}

	public void setErrorIndicator(LightColor color) {
		// GREEN hides the error light and any other color shows it; visibility changes at once on
		// the calling thread, while the icon change is queued.
		if(color == LightColor.GREEN) {
			mErrorIndicator.setVisible(false);
		} else {
			mErrorIndicator.setVisible(true);
		}
		Platform.runLater(() -> HelperMethods.setIconColor(mErrorIndicator, color));
		
	}

	public Label getSorterIndicator() {
		return mSorterConnectIndicator;
	}

	public Label getErrorIndicator() {
		return mErrorIndicator;
	}
	
}
