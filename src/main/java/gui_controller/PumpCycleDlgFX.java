/*
 * Shows a JavaFX window that drives a repeating two-step pump cycle through the
 * HardwareConnectionController. Run parses the seven integer fields and submits one task to a
 * single-thread executor. The task sets the first sample and sheath rates for the first length in
 * minutes, then the second pair for the second length, and repeats this the given number of times.
 * Stop and a new Run both shut the executor down, which interrupts the sleeping task, and set both
 * rates to 0. getInstance keeps one shared dialog built from the GUI's controller.
 */
package gui_controller;

import gui.HardwareConnectionController;
import gui.HelperMethods;
import gui.NanoGUI;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({ "restriction" })

public class PumpCycleDlgFX {

	private static final Logger log = LogManager.getLogger(PumpCycleDlgFX.class);
	
	VBox rootBox;
	Stage dialog;
	// Replaced on each Run; after Stop it stays shut down until the next Run creates a new one.
	ExecutorService mExecutorService;
	private String setFontBold = "-fx-font-weight: bold;";
	
    private static PumpCycleDlgFX instance = null;
    // Builds the single instance on the first call, using NanoGUI's controller; later calls return
    // the same object.
    public static PumpCycleDlgFX getInstance() {
    	if(instance == null) {
    		NanoGUI nanoGui = NanoGUI.returnGUI();
    		instance = new PumpCycleDlgFX(nanoGui.getHardwareConnectionController());
    	}
    	return instance;
    }
    
	public PumpCycleDlgFX(HardwareConnectionController controller) {
		
        rootBox = new VBox();
        rootBox.setPrefSize(400, 170);
        dialog = new Stage();
        
        createScene();
		
		//Create dialog and set title
        dialog.setTitle("Pump Cycle Test");
        
		//Set Icon
        dialog.getIcons().add(new Image("images/Icon.png"));
        
        //Prevent resizing
        dialog.setResizable(false);
        
        rootBox.setSpacing(5);
        rootBox.setAlignment(Pos.CENTER);
        
        // Rows: column headings, first step, second step, and the repeat count with Stop and Run.
        HBox[] HBoxs = new HBox[4];
        for (int i=0; i < HBoxs.length; i++) {
        	HBoxs[i] = new HBox();
        	HBoxs[i].setSpacing(3);
        	HBoxs[i].setAlignment(Pos.CENTER);
        	HBoxs[i].setPadding(new Insets(0,5,0,5));
        }
        
        mExecutorService = Executors.newSingleThreadExecutor();

        
        Label top1Label = new Label("Cycle");
        Label top2Label = new Label("Sample Speed");
        Label top3Label = new Label("Sheath Speed");
        Label top4Label = new Label("Length(min)");
        
        // Four columns at 24% each leave 4% of the width for spacing and padding.
        top1Label.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.24));
        top2Label.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.24));
        top3Label.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.24));
        top4Label.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.24));
        
        top1Label.setStyle(setFontBold);
        top2Label.setStyle(setFontBold);
        top3Label.setStyle(setFontBold);
        top4Label.setStyle(setFontBold);
        
        HBoxs[0].getChildren().addAll(top1Label, top2Label, top3Label, top4Label);
        
        
        Label FirstLabel = new Label("First");
        // Defaults are 24 sample and 160 sheath for 8 minutes, then 0 and 160 for 2 minutes, five
        // times, giving a 5 × (8 + 2) = 50 minute run.
        TextField sample1 = new TextField("24");
        TextField sheath1 = new TextField("160");
        TextField duration1 = new TextField("8");
        
        FirstLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.24));
        sample1.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.24));
        sheath1.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.24));
        duration1.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.24));
        
        FirstLabel.setStyle(setFontBold);
        
        HBoxs[1].getChildren().addAll(FirstLabel, sample1, sheath1, duration1);
        
        Label SecondLabel = new Label("Second");
        TextField sample2 = new TextField("0");
        TextField sheath2 = new TextField("160");
        TextField duration2 = new TextField("2");
        
        SecondLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.24));
        sample2.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.24));
        sheath2.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.24));
        duration2.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.24));
        
        SecondLabel.setStyle(setFontBold);
        
        HBoxs[2].getChildren().addAll(SecondLabel, sample2, sheath2, duration2);
        
        Label TimeLabel = new Label("times?");
        TextField times = new TextField("5");
        
        Button stop = new Button("Stop");
        Button run = new Button("Run");
        
        TimeLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.24));
        times.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.24));
        stop.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.24));
        run.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.24));
        
        TimeLabel.setStyle(setFontBold);
        stop.setStyle(setFontBold);
        run.setStyle(setFontBold);
        
        HBoxs[3].getChildren().addAll(TimeLabel, times, stop, run);
        
        stop.setOnAction(event -> {
        	// shutdownNow interrupts the running task's sleep, and awaitTermination waits with no
        	// practical limit until the task exits, so the zero rates set afterwards can't be
        	// overwritten by the task.
        	mExecutorService.shutdownNow();
        	try {
        		mExecutorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        	} catch (final InterruptedException ex) {
        		Thread.currentThread().interrupt();
        	}
			controller.setPumpRates(0, 0);
        });
        
        run.setOnAction(event -> {
				if (mExecutorService != null) {
					// Cancels any running cycle and zeroes the pumps before a fresh executor is
					// created.
					mExecutorService.shutdownNow();
					controller.setPumpRates(0, 0);
				}
				mExecutorService = Executors.newSingleThreadExecutor();
				try {
					// All seven fields are parsed before anything is submitted, so a single
					// non-integer shows the message and starts no cycle.
					final int rawSample1 = Integer.parseInt(sample1.getText());
					final int rawSheath1 = Integer.parseInt(sheath1.getText());
					final int rawDuration1 = Integer.parseInt(duration1.getText());
					final int rawSample2 = Integer.parseInt(sample2.getText());
					final int rawSheath2 = Integer.parseInt(sheath2.getText());
					final int rawDuration2 = Integer.parseInt(duration2.getText());
					final int rawTimes = Integer.parseInt(times.getText());

					Runnable runnable = () -> {
						try {

							// After the last pass the second step's rates stay in effect; only
							// Stop or Run sets them to 0.
							for (int i = 0; i < rawTimes; i++) {
								controller.setPumpRates(rawSample1, rawSheath1);
								// Minutes become milliseconds in int arithmetic, e.g. 8 gives
								// 480000; the product is exact only up to 35791 minutes.
								Thread.sleep(60000 * rawDuration1);

								controller.setPumpRates(rawSample2, rawSheath2);
								Thread.sleep(60000 * rawDuration2);
								
							}

						} catch (final InterruptedException ex1) {
							// An interrupt from Stop or Run ends the loop here and is logged.
							log.error("PumpCyclePanel Failed: " + ex1.toString());
						}
					};
					mExecutorService.submit(runnable);
				} catch (final NumberFormatException ex) {
					HelperMethods.getInstance().JFXInformationDialogModal("Failed To Parse Text Boxes Make Sure All Are Integers.");
				}
         });

        
        for (HBox box : HBoxs) {
        	rootBox.getChildren().add(box);
        }
        
	}
	
	public void showDialog() {
		
		// Queued on the FX thread and shown without blocking, unlike the modal showAndWait in the
		// plot dialog.
		Platform.runLater(() -> dialog.show());
	}
        


	 // Requires rootBox to be assigned first; rows added later still appear because the Scene
	 // holds the same node.
	 public void createScene() {
		 Scene dialogScene = new Scene(rootBox);		
		 dialog.setScene(dialogScene);
	 }
}
