/*
 * Builds a modal JavaFX dialog that edits a graph's axis bounds, a fixed 1D Y-axis maximum and a
 * dot size, starting from the GraphCornerPts passed in. The constructor lays out seven rows and
 * wires every control, but nothing appears until showDialog blocks the caller on showAndWait. OK
 * clamps the fields, stores a new GraphCornerPts for getGraphSpecs, writes the 1D override
 * straight into the parent NanoGraph and recalculates it. Cancel leaves the result null and the
 * parent untouched. The checkbox state waits in mTemporaryHistoHeightFix so that it reaches the
 * parent only on OK.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import data.structure.NanoGUIModel;

import enums.PointScale;

import gui.GraphCornerPts;
import gui.NanoGUI;
import gui.NanoGraph;
import gui.NanoPlotterPanel;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({ "restriction" })

public class PlotSpecsDialogFX  {
	
	private static final Logger log = LogManager.getLogger(PlotSpecsDialogFX.class);
    private static final long serialVersionUID = 1L;
    // Result read by getGraphSpecs; it stays null unless OK was pressed, so a null return means
    // the user backed out.
    private GraphCornerPts mGraphCornerPts;
    // Pending state of the 1D Y-axis checkbox; it is copied to parent.maxOverride1D only in the OK
    // handler, so Cancel or closing the window discards it.
    private boolean mTemporaryHistoHeightFix;
    // Selected dot scale; its ordinal is used as the combo box index, so the combo entries must
    // follow PointScale's declaration order.
    PointScale pointScale; 

    
    VBox rootBox = new VBox();
    Stage dialog;
    
	public PlotSpecsDialogFX(NanoGraph parent, GraphCornerPts pastPoints, int previousPointsSize) {
		
        rootBox.setPrefSize(200, 210);
        dialog = new Stage();
        
        // The dialog Stage must be assigned first, since createScene sets the Scene on it; rootBox
        // is still empty here, and the rows added at the end of the constructor still show because
        // the Scene wraps the same node.
        createScene();
		
		//Create dialog and set title
        dialog.setTitle("Plot Specs");
        dialog.setAlwaysOnTop(true);
        // APPLICATION_MODAL blocks input to the program's other windows until this dialog closes.
        dialog.initModality(Modality.APPLICATION_MODAL);
		
		//Set Icon
        dialog.getIcons().add(new Image("images/Icon.png"));
        dialog.setResizable(false);
        
        rootBox.setSpacing(5);
        rootBox.setAlignment(Pos.CENTER);
        
        // Rows in order: X-min, X-max, Y-min, Y-max, 1D Y fix, dot size, buttons.
        HBox[] HBoxs = new HBox[7];
        for (int i=0; i < HBoxs.length; i++) {
        	HBoxs[i] = new HBox();
        	HBoxs[i].setSpacing(5);
        	HBoxs[i].setAlignment(Pos.CENTER);
        	HBoxs[i].setPadding(new Insets(0,5,0,5));
        }


        pointScale = pastPoints.getPointScale();

        
        
        TextField xMin = new TextField(String.valueOf(pastPoints.getXmin())); 
        // When the field loses focus, the value is clamped into 1..NanoPlotterPanel.MAX_BOUNDS; an
        // empty field fails parseDouble and becomes "1". Example: typing "0" and tabbing away
        // leaves "1".
        xMin.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue) {
            	try {
            		double newVal = Double.parseDouble(xMin.getText());
            		if(newVal < 1) {
            			xMin.setText("1");
            		}
            		else if(newVal > NanoPlotterPanel.MAX_BOUNDS) {
            			xMin.setText(String.valueOf(NanoPlotterPanel.MAX_BOUNDS));
            		}
            	}
            	catch (NumberFormatException e) {
            		xMin.setText("1");
            	}
            }
        });
        // Accepts an edit only when the whole resulting text is up to eight digits, so signs,
        // decimal points and letters are rejected and an empty field is allowed; a rejected edit
        // returns null and leaves the text unchanged.
        Pattern xMinPattern = Pattern.compile("\\d{0,8}");
        TextFormatter xMinFormatter = new TextFormatter<>(change ->
        	xMinPattern.matcher(change.getControlNewText()).matches() ?
                    change : null);
        xMin.setTextFormatter(xMinFormatter);
        
        // Same focus-loss clamp and digit filter as xMin.
        TextField xMax = new TextField(String.valueOf(pastPoints.getXmax())); 
        xMax.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue) {
            	try {
            		double newVal = Double.parseDouble(xMax.getText());
            		if(newVal < 1) {
            			xMax.setText("1");
            		}
            		else if(newVal > NanoPlotterPanel.MAX_BOUNDS) {
            			xMax.setText(String.valueOf(NanoPlotterPanel.MAX_BOUNDS));
            		}
            	}
            	catch (NumberFormatException e) {
            		xMax.setText("1");
            	}
            }
        });
        Pattern xMaxPattern = Pattern.compile("\\d{0,8}");
        TextFormatter xMaxFormatter = new TextFormatter<>(change ->
        	xMaxPattern.matcher(change.getControlNewText()).matches() ?
                    change : null);
        xMax.setTextFormatter(xMaxFormatter);
        
        // Same focus-loss clamp and digit filter as xMin.
        TextField yMin = new TextField(String.valueOf(pastPoints.getYmin())); 
        yMin.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue) {
            	try {
            		double newVal = Double.parseDouble(yMin.getText());
            		if(newVal < 1) {
            			yMin.setText("1");
            		}
            		else if(newVal > NanoPlotterPanel.MAX_BOUNDS) {
            			yMin.setText(String.valueOf(NanoPlotterPanel.MAX_BOUNDS));
            		}
            	}
            	catch (NumberFormatException e) {
            		yMin.setText("1");
            	}
            }
        });
        Pattern yMinPattern = Pattern.compile("\\d{0,8}");
        TextFormatter yMinFormatter = new TextFormatter<>(change ->
        	yMinPattern.matcher(change.getControlNewText()).matches() ?
                    change : null);
        yMin.setTextFormatter(yMinFormatter);
        
        
        // Same focus-loss clamp and digit filter as xMin.
        TextField yMax  = new TextField(String.valueOf(pastPoints.getYmax()));
        yMax.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue) {
            	try {
            		double newVal = Double.parseDouble(yMax.getText());
            		if(newVal < 1) {
            			yMax.setText("1");
            		}
            		else if(newVal > NanoPlotterPanel.MAX_BOUNDS) {
            			yMax.setText(String.valueOf(NanoPlotterPanel.MAX_BOUNDS));
            		}
            	}
            	catch (NumberFormatException e) {
            		yMax.setText("1");
            	}
            }
        });
        Pattern yMaxPattern = Pattern.compile("\\d{0,8}");
        TextFormatter yMaxFormatter = new TextFormatter<>(change ->
        	yMaxPattern.matcher(change.getControlNewText()).matches() ?
                    change : null);
        yMax.setTextFormatter(yMaxFormatter);
        
        // The int cast drops the fraction of maxOverrideVal, e.g. 250.7 shows as "250", so the
        // starting text is plain digits.
        TextField y1DMax  = new TextField(String.valueOf((int)parent.maxOverrideVal));
        // Clamps to 1..10000000 on focus loss, a fixed cap instead of MAX_BOUNDS; the cap has
        // eight digits, so it still passes the digit filter below.
        y1DMax.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue) {
            	try {
            		double newVal = Double.parseDouble(y1DMax.getText());
            		if(newVal < 1) {
            			y1DMax.setText("1");
            		}
            		else if(newVal > 10000000) {
            			y1DMax.setText(String.valueOf(10000000));
            		}
            	}
            	catch (NumberFormatException e) {
            		y1DMax.setText("1");
            	}
            }
        });
        Pattern y1DMaxPattern = Pattern.compile("\\d{0,8}");
        TextFormatter y1DMaxFormatter = new TextFormatter<>(change ->
        	y1DMaxPattern.matcher(change.getControlNewText()).matches() ?
                    change : null);
        y1DMax.setTextFormatter(y1DMaxFormatter);
        // The field is editable only while the override is on, and the grey background marks the
        // read-only state; the checkbox handler switches both.
        y1DMax.setEditable(parent.maxOverride1D);
        if (parent.maxOverride1D == false) {
        	y1DMax.setStyle("-fx-control-inner-background: #eeeeee;");
        }
        mTemporaryHistoHeightFix = parent.maxOverride1D;

        
        ComboBox<String> pointSizeBox = new ComboBox<String>();

        // Entries map by position to PointScale constants, both in select(ordinal) here and in
        // PointScale.values()[index] on OK, so their order must match the enum.
        String[] pointSizeList = new String[]{"Default", "Small", "Medium", "Large"};
        pointSizeBox.getItems().addAll(pointSizeList);
        pointSizeBox.getSelectionModel().select(pointScale.ordinal());


        Label xMinLabel = new Label("X-Min Value");
        Label xMaxLabel = new Label("X-Max Value");
        Label yMinLabel = new Label("Y-Min Value");
        Label yMaxLabel = new Label("Y-Max Value");
        CheckBox checkFixYItem = new CheckBox("Fix 1D Y Axis");
        checkFixYItem.setSelected(parent.maxOverride1D);
        // Changes only the pending flag and the field's editability; the parent sees the new state
        // only when OK is pressed.
        checkFixYItem.setOnAction(event -> {
        	if (checkFixYItem.isSelected()) {
        		mTemporaryHistoHeightFix = true;
        		y1DMax.setEditable(true);
        		y1DMax.setStyle("-fx-control-inner-background: #ffffff;");
        	}
        	else {
        		mTemporaryHistoHeightFix = false;
        		y1DMax.setEditable(false);
        		y1DMax.setStyle("-fx-control-inner-background: #eeeeee;");
        	}
        });
        Label pointSizeLabel = new Label("Dot Size");

        
    	pointSizeLabel.setAlignment(Pos.CENTER);
    	pointSizeLabel.setStyle("-fx-font-weight: bold;");
    	pointSizeLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.50));
    	
        HBoxs[0].getChildren().addAll(xMinLabel, xMin);
    	xMinLabel.setAlignment(Pos.CENTER);
    	xMinLabel.setStyle("-fx-font-weight: bold;");
    	// Each label-and-field row splits the root width 60/40.
    	xMinLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.60));
    	xMin.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.40));
    	
        HBoxs[1].getChildren().addAll(xMaxLabel, xMax);
    	xMaxLabel.setAlignment(Pos.CENTER);
    	xMaxLabel.setStyle("-fx-font-weight: bold;");
    	xMaxLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.60));
    	xMax.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.40));
    	
        HBoxs[2].getChildren().addAll(yMinLabel, yMin);
    	yMinLabel.setAlignment(Pos.CENTER);
    	yMinLabel.setStyle("-fx-font-weight: bold;");
    	yMinLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.60));
    	yMin.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.40));
    	
        HBoxs[3].getChildren().addAll(yMaxLabel, yMax);
    	yMaxLabel.setAlignment(Pos.CENTER);
    	yMaxLabel.setStyle("-fx-font-weight: bold;");
    	yMaxLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.60));
    	yMax.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.40));
    	
        HBoxs[4].getChildren().addAll(checkFixYItem, y1DMax);
    	checkFixYItem.setAlignment(Pos.CENTER);
    	checkFixYItem.setStyle("-fx-font-weight: bold;");
    	checkFixYItem.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.60));
    	y1DMax.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.40));
    	
		NanoGUI nanoGUI = NanoGUI.returnGUI();
		NanoGUIModel nanoModel = nanoGUI.getModel();
		boolean isInternal = nanoModel.isInternalVersion();
		// The dot-size row is filled only for the internal version. Otherwise HBoxs[5] stays empty
		// but is still added, and the hidden combo keeps pastPoints' scale, so OK passes that
		// scale through unchanged.
		if (isInternal) {
			HBoxs[5].getChildren().addAll(pointSizeLabel, pointSizeBox);
		}
    	pointSizeBox.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.50));

        
        Button okBtn = new Button("OK");
        okBtn.setOnAction(event -> {
        	// Repeats the lower bound at commit time so that no value below 1 reaches
        	// GraphCornerPts; the upper bound is enforced only by the focus listeners.
        	if (Integer.parseInt(xMin.getText()) < 1) {
        		xMin.setText("1");
        	}
        	if (Integer.parseInt(xMax.getText()) < 1) {
        		xMax.setText("1");
        	}
        	if (Integer.parseInt(yMin.getText()) < 1) {
        		yMin.setText("1");
        	}
        	if (Integer.parseInt(yMax.getText()) < 1) {
        		yMax.setText("1");
        	}
        	if (Integer.parseInt(y1DMax.getText()) < 1) {
        		y1DMax.setText("1");
        	}
        	
            mGraphCornerPts = new GraphCornerPts(
                    Integer.parseInt(xMin.getText()),
                    Integer.parseInt(xMax.getText()),
                    Integer.parseInt(yMin.getText()),
                    Integer.parseInt(yMax.getText()),
                    0,
                    PointScale.values()[pointSizeBox.getSelectionModel().getSelectedIndex()]);
            // y1DMax is parsed with a US-locale NumberFormat, and a ParseException is logged.
            Number num = null;
            try {
				num = NumberFormat.getNumberInstance(java.util.Locale.US).parse(y1DMax.getText());
			} catch (ParseException e) {
				log.error("parsing y1DMax", e);
			}
            // Commits the pending checkbox state and the typed value to the parent graph before
            // the recalculation below.
            parent.maxOverride1D = mTemporaryHistoHeightFix;
            parent.maxOverrideVal = num.doubleValue();
            
            // With an empty filterList the graph is recalculated through calculateGraph(null);
            // otherwise calculateGraphList is called.
            if (parent.filterList.isEmpty())
            	parent.calculateGraph(null);
	         else
	        	 parent.calculateGraphList();
	       
	        dialog.close();
        });
        
        Button resetBtn = new Button("Reset");
        resetBtn.setOnAction(event -> { 
        	
            // Restores the fields from pastPoints; y1DMax takes pastPoints.getHistoHeight(), not
            // the parent's maxOverrideVal used when the dialog opened.
            xMin.setText(String.valueOf(pastPoints.getXmin()));
            xMax.setText(String.valueOf(pastPoints.getXmax()));
            yMin.setText(String.valueOf(pastPoints.getYmin()));
            yMax.setText(String.valueOf(pastPoints.getYmax()));
            y1DMax.setText(String.valueOf(pastPoints.getHistoHeight()));
            
            mTemporaryHistoHeightFix = parent.maxOverride1D;
            checkFixYItem.setSelected(parent.maxOverride1D);
		    
            pointScale = pastPoints.getPointScale();
            pointSizeBox.getSelectionModel().select(pointScale.ordinal());

            // setSelected does not fire the checkbox's onAction handler, so the editability and
            // background are reapplied here by hand.
            if (checkFixYItem.isSelected()) {
            	y1DMax.setEditable(true);
            	y1DMax.setStyle("-fx-control-inner-background: #ffffff;");
            } else {
            	y1DMax.setEditable(false);
            	y1DMax.setStyle("-fx-control-inner-background: #eeeeee;");
            }
        });
        
        Button cancelBtn = new Button("Cancel");
        cancelBtn.setOnAction(event -> {
        	
            // Clearing the result tells the caller of getGraphSpecs that nothing was chosen.
            mGraphCornerPts = null;
            dialog.close();        	
        });
        
        HBoxs[6].getChildren().addAll(okBtn, resetBtn, cancelBtn);
        okBtn.setStyle("-fx-font-weight: bold;");
        resetBtn.setStyle("-fx-font-weight: bold;");
        cancelBtn.setStyle("-fx-font-weight: bold;");
        okBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(.30));
        resetBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(.30));
        cancelBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(.30));
        
        for (HBox box : HBoxs) {
        	rootBox.getChildren().add(box);
        }
        
	}

    // Returns the specs built by OK, or null after Cancel or a window close; read it after
    // showDialog returns.
    public GraphCornerPts getGraphSpecs() {
        return mGraphCornerPts;
    }

    public void showDialog() {
    	
    	// runAndWait runs the call on the FX thread and waits for it, and showAndWait itself
    	// blocks until the dialog closes, so the caller resumes only once OK, Cancel or the close
    	// button has ended it.
    	PlatformImpl.runAndWait(() -> dialog.showAndWait());
    }
        


	 // Wraps rootBox in a new Scene on dialog, so dialog must already be assigned.
	 public void createScene() {
		 Scene dialogScene = new Scene(rootBox);		
		 dialog.setScene(dialogScene);
	 }
}
