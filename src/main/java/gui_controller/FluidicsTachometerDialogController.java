/*
 * Shows a window with two dial gauges and two labels reporting events per second, events per
 * microlitre, and sample and sheath flow rates. The static updateTachometers turns a batch size
 * and the flow speeds into those rates and hands them to the shared instance, whose
 * updateTachRates queues the widget changes on the FX thread. Updates are dropped while the window
 * is not showing, so reopening it shows the last values received while it was open.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import data.structure.MeasurementsDistributeThread;

import eu.hansolo.medusa.Gauge;
import eu.hansolo.medusa.GaugeBuilder;
import eu.hansolo.medusa.Section;
import eu.hansolo.medusa.TickLabelOrientation;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import utilities.Constants;

public class FluidicsTachometerDialogController {

	VBox rootBox;
	Stage dialog;

	private Gauge mEventsPerSecTachometer;
	private Label mSampleFlowRateField;
	private Gauge mEventsPerULTachometer;
	private Label mSheathFlowRateField;
	private String setFontBold = "-fx-font-weight: bold;";
	private static FluidicsTachometerDialogController instance = null;

	public static FluidicsTachometerDialogController getInstance() {
		if (instance == null) {
			// Double-checked locking so concurrent first callers end up with one shared window.
			synchronized (FluidicsTachometerDialogController.class) {
				if (instance == null) {
					instance = new FluidicsTachometerDialogController();
				}
			}
		}
		return instance;
	}

	public FluidicsTachometerDialogController() {
		this.rootBox = new VBox();
		this.rootBox.setPrefSize(550, 297);
		this.dialog = new Stage();
		// The scene wraps rootBox before the children are added; they still appear because the
		// scene holds that same VBox.
		createScene();
		this.rootBox.setSpacing(20);

		HBox topHBox = new HBox();
		topHBox.setSpacing(10);
		topHBox.setPadding(new Insets(5, 0.0, 0, 0));
		topHBox.setAlignment(Pos.CENTER);
		// Add speed measurements text fields:
		mSampleFlowRateField = new Label("0 uL/min");
		mSheathFlowRateField = new Label("0 uL/min");
		Label textLabel1 = new Label("Sample Rate : ");
		Label textLabel2 = new Label("       Sheath Rate : ");
		// Set style/color
		mSampleFlowRateField.setStyle(setFontBold);
		mSheathFlowRateField.setStyle(setFontBold);
		textLabel1.setStyle(setFontBold);
		textLabel2.setStyle(setFontBold);
		topHBox.getChildren().addAll(textLabel1, mSampleFlowRateField, textLabel2, mSheathFlowRateField);

		HBox bottomHBox = new HBox();
		bottomHBox.setAlignment(Pos.CENTER);
		bottomHBox.setSpacing(20);
		// Scale runs 0 to 2000 events/sec with a red threshold at 400; readings up to 400 fall in
		// the blue section and higher ones in the second colour.
		mEventsPerSecTachometer = GaugeBuilder.create().skinType(Gauge.SkinType.MODERN).title("Events/Sec")
				.unit("events/sec").unitColor(Color.WHITE).animated(true).valueColor(Color.WHITE)
				.titleColor(Color.WHITE).subTitleColor(Color.WHITE).barColor(Constants.TachometerBackGround)
				.needleColor(Color.RED).thresholdColor(Color.RED).threshold(400)
				.sections(new Section(0, 400, "", Color.BLUE),
						new Section(400, 2000, "", Constants.TachometerSecondArea))
				.sectionsVisible(true).maxValue(2000).thresholdVisible(true).tickLabelColor(Color.WHITE)
				.tickLabelSections(new Section(0, 250)).tickLabelOrientation(TickLabelOrientation.ORTHOGONAL)
				.majorTickSpace(250).majorTickMarksVisible(true).minorTickSpace(50).minorTickMarksVisible(true).build();

		// Same styling with a 0 to 5000 events/uL scale and threshold at 1000; major ticks every
		// 500 and minor every 100.
		mEventsPerULTachometer = GaugeBuilder.create().skinType(Gauge.SkinType.MODERN).title("Events/UL").unit("Events/uL")
				.unitColor(Color.WHITE).animated(true).valueColor(Color.WHITE).titleColor(Color.WHITE)
				.subTitleColor(Color.WHITE).barColor(Constants.TachometerBackGround).needleColor(Color.RED)
				.thresholdColor(Color.RED).threshold(1000)
				.sections(new Section(0, 1000, "", Color.BLUE), new Section(1000, 5000, "", Constants.TachometerSecondArea))
				.sectionsVisible(true).maxValue(5000).thresholdVisible(true).tickLabelColor(Color.WHITE)
				.tickLabelSections(new Section(0, 250)).tickLabelOrientation(TickLabelOrientation.ORTHOGONAL)
				.majorTickSpace(500).minorTickSpace(100).minorTickMarksVisible(true).build();

		bottomHBox.getChildren().addAll(mEventsPerULTachometer, mEventsPerSecTachometer);
		rootBox.getChildren().addAll(topHBox, bottomHBox);
		dialog.setTitle("Fluidics Rates");
		dialog.setResizable(false);
		dialog.getIcons().add(new Image("images/Icon.png"));
	}

	public void updateTachRates(double perSec, int eventsPerUL, int sampleSpeed, int sheathSpeed) {
		// Skips the update while the window is hidden, so no work is queued for a window nobody
		// sees.
		if (this.mEventsPerSecTachometer!=null && this.mEventsPerULTachometer!= null && this.mSampleFlowRateField != null && this.mSheathFlowRateField != null && this.dialog.isShowing()) {
			PlatformImpl.runLater(() -> {

				// The per-second rate is truncated for display, e.g. 199.8 shows as 199.
				this.mEventsPerSecTachometer.setValue((int) perSec);
				this.mEventsPerULTachometer.setValue(eventsPerUL);
				this.mSampleFlowRateField.setText(sampleSpeed + " uL/min");
				this.mSheathFlowRateField.setText(sheathSpeed + " uL/min");
			});
		}
	}

	public void showDialog() {
		Platform.runLater(() -> dialog.show());
	}

	public void createScene() {
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}

	/**
	 * All four values passed on are truncated to int; the flow speeds are displayed as uL/min.
	 */
	public static void updateTachometers(int size, double sampleSpeed, double sheathSpeed) {

		int timeInMS = MeasurementsDistributeThread.TIME_BETWEEN_MEASUREMENTS;
		// Divides the batch size by the interval in seconds; with a 500 ms interval, 100 events
		// give 200 per second.
		double perSec = ((double) size) / ((double) timeInMS / 1000);
		double eventsPerUL;
		// A zero sample speed would divide by zero, so the per-microlitre value is shown as 0
		// instead.
		if (sampleSpeed==0) {
			eventsPerUL = 0;
		}else {
		    // 60 / sampleSpeed gives seconds per microlitre, so events per second times that is
		    // events per microlitre: 200/s at 30 uL/min gives 200 × 2 = 400.
		    eventsPerUL = ((int) (perSec *(60.0 / sampleSpeed)));
		}
		FluidicsTachometerDialogController.getInstance().updateTachRates(perSec, (int) eventsPerUL, (int) sampleSpeed,(int) sheathSpeed);
	}
}
