/*
 * Collects run metadata in a small window of labelled fields, an experiment-type choice, a
 * concentration choice, and Ok and Cancel buttons. The constructor builds the whole window but
 * does not show it. A caller shows it with showDialog, which returns once the window has closed,
 * and then checks wasCancelled before reading the getters. Ok parses the fields into the private
 * members and closes. Cancel, the window's close button or a failed parse set cancelled instead.
 * Before any Ok press, the numeric getters return zero and the text getters return null.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import gui.HelperMethods;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class MetaDataPromptFX
{
	/**
	 * rootBox stacks the ten rows vertically and is the scene root, and dialog is the window that
	 * shows it.
	 */
	VBox rootBox;
	Stage dialog;
	private static final long serialVersionUID = 1L;
	/**
	 * Starts false, so a caller that reads it before the window has been shown and closed gets
	 * false.
	 */
	private boolean               	cancelled = false;
	private String                        cartridgeNumber;
	private int                       machineNumber = 0;
	private int                            sampleRate = 0;
	private int                            sheathRate = 0;
	private String                              expType;
	private double                               purity;
	private String                             userName;
	private double                            population;
	private int                          concentration;
	
	/**
	 * Dialog prompt for the run metadata.
	 * param title  - Title to give for dialog window.
	 * param machineID  - Default value for the machine number field.
	 */
	public MetaDataPromptFX(String title, int machineID)
	{	
		rootBox = new VBox();
		rootBox.setPrefSize(273, 330);
		dialog = new Stage();
		// Must run after rootBox is created, because createScene makes rootBox the root of the new
		// scene.
		createScene();
		dialog.setTitle(title);
		dialog.setAlwaysOnTop(true);
		dialog.getIcons().add(new Image("images/Icon.png"));
		dialog.setResizable(false);
		// Closing from the title bar goes through neither button, so this handler records it as a
		// cancel.
		dialog.setOnCloseRequest(e -> cancelled = true);
		rootBox.setSpacing(5);
		rootBox.setAlignment(Pos.CENTER);
		// Indices 0 to 8 hold the nine label and input pairs, and index 9 holds the two buttons.
		HBox[]HBoxs= new HBox[10];
		for (int i=0;i<10;i++) {
			HBoxs[i]=new HBox();
			HBoxs[i].setSpacing(5);
			HBoxs[i].setAlignment(Pos.CENTER);
			HBoxs[i].setPadding(new Insets(0, 5, 0, 5));
		}
		Label userLabel=new Label("User Name: ");
        Label cartLabel = new Label("Cartridge ID:");
        Label wolfLabel = new Label("Wolf #:");
        Label sampleLabel = new Label("Sample Rate uL/m");
        Label sheathLabel = new Label("Sheath Rate uL/m");
        Label expLabel = new Label("Experiment Type: ");
        Label purityLabel = new Label("Purity %: ");
        Label populationLabel = new Label("Target Pop %: ");
        Label concentrationLabel = new Label("Conc. beads/uL: ");


        TextField userField = new TextField("User");
        TextField cartField = new TextField("0");
        // Prefilled with the machine number the caller passed, turned into text by string
        // concatenation.
        TextField wolfField = new TextField(machineID+ "");
        TextField sampleField = new TextField("24");
        TextField sheathField = new TextField("160");
        TextField purityField = new TextField("0.0");
        TextField populationField = new TextField("0.0");

        ComboBox<String> expBox= new ComboBox<String>();
        expBox.getItems().addAll(
        		"5uM-Beads",
        		"7uM-Beads",
        		"15uM-Beads",
        		"Cells");
        // Preselecting index 0 makes 5uM-Beads the default, so Ok has a value to read even if the
        // box is never opened.
        expBox.getSelectionModel().select(0);
        ComboBox<Integer> concBox= new ComboBox<Integer>();
        concBox.getItems().addAll(
        		250,
        		500,
        		750,
        		1000);
        // Preselects 250, the first entry, for the same reason as the experiment box.
        concBox.getSelectionModel().select(0);
        HBoxs[0].getChildren().addAll(userLabel, userField);
        HBoxs[1].getChildren().addAll(cartLabel, cartField);
        HBoxs[2].getChildren().addAll(wolfLabel, wolfField);
        HBoxs[3].getChildren().addAll(sampleLabel, sampleField);
        HBoxs[4].getChildren().addAll(sheathLabel, sheathField);
        HBoxs[5].getChildren().addAll(expLabel, expBox);
        HBoxs[6].getChildren().addAll(purityLabel, purityField);
        HBoxs[7].getChildren().addAll(populationLabel, populationField);
        HBoxs[8].getChildren().addAll(concentrationLabel, concBox);
        
		Button okBtn = new Button("Ok");
		// Fields are read in order. If one number fails to parse, the assignments made before it
		// keep their new values: a bad Wolf # leaves userName and cartridgeNumber updated but
		// sampleRate unchanged.
		okBtn.setOnAction(e ->  {
			try {
			userName=userField.getText();
			cartridgeNumber=cartField.getText();
			machineNumber=Integer.parseInt(wolfField.getText());
			sampleRate=Integer.parseInt(sampleField.getText());
			sheathRate=Integer.parseInt(sheathField.getText());
			expType=expBox.getSelectionModel().getSelectedItem();
			purity=Double.parseDouble(purityField.getText());
			population=Double.parseDouble(populationField.getText());
			concentration=concBox.getSelectionModel().getSelectedItem();
			} catch (NumberFormatException ex) {
				// The message appears before the window closes, and the prompt then counts as
				// cancelled, so the caller sees wasCancelled return true.
				HelperMethods.getInstance().JFXInformationDialogModal("Invalid Input Retry.");
				cancelled = true;
				closeDialog();
				return;
			}
			
			cancelled = false;
			closeDialog();
		});

		Button cancelBtn = new Button("Cancel");
		cancelBtn.setOnAction(e ->  {
			// Cancel, a failed parse and closing the window with its close button all set this to
			// true.
			cancelled = true;
			closeDialog();
		});

		// Each button stays at a fifth of the row box width, which is about 55 pixels at the
		// preferred width of 273.
		okBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.2));
		cancelBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.2));
		HBoxs[9].getChildren().addAll(okBtn,cancelBtn);
		for (HBox i : HBoxs) {
			rootBox.getChildren().add(i);
		}

	}

	/**
	 * Meant to be read after showDialog returns. True means the other getters may hold defaults or
	 * a partly filled set left by a failed parse.
	 */
	public boolean wasCancelled() 
	{ 
		return cancelled; 
	}
	public String getCartridge() 
	{ 
		return cartridgeNumber; 
	}
	public int getWolfNumber() 
	{ 
		return machineNumber; 
	}
	public int getSampleRate() 
	{ 
		return sampleRate; 
	}
	public int getSheathRate() 
	{ 
		return sheathRate; 
	}
	public double getPurity() 
	{ 
		return purity; 
	}
	public String getExperiment() 
	{ 
		return expType; 
	}
	public String getUserName() 
	{ 
		return userName; 
	}
	public double getTargetPopulation() 
	{ 
		return population; 
	}
	public int getConcentration() 
	{ 
		return concentration; 
	}

	
	
	public void closeDialog() {
		// The close is queued on the JavaFX thread, so when it is called from a button handler the
		// window closes after that handler returns.
		Platform.runLater(() -> {dialog.close();});
		
	}
	public void showDialog() {
		// runAndWait runs showAndWait on the JavaFX thread and blocks the caller until it
		// finishes. showAndWait returns only once the window is hidden, so the getters are current
		// when this method returns.
		PlatformImpl.runAndWait(() -> {dialog.showAndWait();});
		
	}
	public void createScene() {
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}
}
