package teltemex;

import controller.chipAlignment.ChipAlignmentController;

import data.structure.CVOptimizationSettings;

import gui.HelperMethods;
import gui.NanoGUI;

import gui_controller.CVOptimizationSettingsDialogController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * The "Optimize CV" window. It shows the CV optimization settings, opens their dialog, and starts
 * the scan of X positions (ChipAlignmentController.startTelteMex): at each position the sorter
 * runs on beads and the CVs are taken, and NanoGUI picks the position with the best CV for the
 * chosen channel and shows the result graph. When the scan ends the window shows that position.
 */
public class TelteMex extends Application
{
	private static final Logger log = LogManager.getLogger(TelteMex.class);
	private String setFontBold = "-fx-font-weight: bold;";

	private Stage stage;
	private Label settingsLabel = new Label();
	private Label resultLabel = new Label("");
	private Button startButton = new Button("Start CV Optimization");

	@Override
	public void start(Stage primaryStage)
	{
		stage = primaryStage;
		stage.setTitle("Optimize CV");
		stage.getIcons().add(new Image("images/Icon.png"));
		stage.setResizable(false);

		VBox rootBox = new VBox();
		rootBox.setPrefWidth(360);
		rootBox.setSpacing(10);
		rootBox.setAlignment(Pos.CENTER);
		rootBox.setPadding(new Insets(10));

		Label titleLabel = new Label("CV Optimization (X axis)");
		titleLabel.setStyle(setFontBold);
		resultLabel.setStyle(setFontBold);

		Button settingsButton = new Button("Settings");
		settingsButton.setOnAction(event -> {
			CVOptimizationSettingsDialogController dialog = CVOptimizationSettingsDialogController.getInstance(getSettings());
			dialog.setIsOnProcedure(false);
			dialog.showDialog();
		});
		startButton.setOnAction(event -> startOptimization());
		HBox buttonBox = new HBox(10, settingsButton, startButton);
		buttonBox.setAlignment(Pos.CENTER);

		rootBox.getChildren().addAll(titleLabel, settingsLabel, buttonBox, resultLabel);
		stage.setScene(new Scene(rootBox));
		// The settings dialog may have changed them while this window was in the background.
		stage.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				updateSettingsLabel();
			}
		});
	}

	public void show()
	{
		updateSettingsLabel();
		stage.show();
		stage.toFront();
	}

	private CVOptimizationSettings getSettings()
	{
		return NanoGUI.returnGUI().getModel().getCVOptimizationSettings();
	}

	private void updateSettingsLabel()
	{
		CVOptimizationSettings settings = getSettings();
		settingsLabel.setText((settings.isRainbowMode() ? "Rainbow" : "Dragon Green") + " mode\n"
				+ "X from " + (int) settings.getXStartingPosition() + " um to " + (int) settings.getXEndingPosition()
				+ " um in steps of " + (int) settings.getXStepSize() + " um (" + (int) settings.getXIterations() + " iterations)\n"
				+ (int) settings.getXMaxAmountEvents() + " events per position");
	}

	/**
	 * Runs the scan on its own thread; NanoGUI keeps the executor so that aborting shuts it down.
	 */
	private void startOptimization()
	{
		ChipAlignmentController controller = ChipAlignmentGUI.getController();
		if (controller == null) {
			HelperMethods.JFXInformationDialog("Must Run Auto-Alignment Before Starting CV Optimization");
			return;
		}
		NanoGUI.returnGUI().showMessageDialog("Please place the Calibration Beads in sample holder, pressing OK" +
				" will start CV Optimization.");
		startButton.setDisable(true);
		resultLabel.setText("CV optimization in progress");
		final ExecutorService service = Executors.newSingleThreadExecutor();
		service.submit(() -> {
			boolean success = false;
			try {
				success = controller.startTelteMex(service);
			} catch (Exception ex) {
				log.error("CV optimization failed", ex);
			}
			final boolean finished = success;
			Platform.runLater(() -> {
				startButton.setDisable(false);
				resultLabel.setText(finished
						? "Optimized X position: " + controller.getModel().getOptimizedPositionX() + " um"
						: "CV optimization did not finish.");
			});
			service.shutdown();
		});
	}
}
