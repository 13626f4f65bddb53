/*
 * Builds a dialog in which the user draws a gate on a plot of one file's events, for scatter
 * gating or for compensation controls. The constructor picks the X/Y parameters and copies the
 * file's events into a temporary NanoFCS. It wraps that copy in a NanoPlotterPanel, registers the
 * panel in NanoGallery.plots and selects the matching file in the file pane. Apply passes the
 * drawn gates to the GateSelectionAction for compensation gates. For scatter gates, the caller
 * reads them through getPlotterPanel after showDialog returns.
 */
package gui;

import controller.wolf.ApplicationLaserCombo;

import graphing.FCSSetting;
import graphing.ModifiedPointGen1;
import graphing.ModifiedPointGen2;

import gui_controller.GateSelectionAction;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import model.CompensationParameterType;
import model.CompensationParameterType_488_405;
import model.CompensationParameterType_488_561;
import model.CompensationParameterType_488_637;
import model.CompensationParameterType_488_None;
import model.NanoFileSelectorModel;
import model.WolfGeneration;
import model.data.DataAwareIteratorInterface;
import model.data.FCSFacade;
import model.data.IFCSFacade;
import model.data.NanoFCS;
import model.data.NanoGate;
import model.data.NullFCSFacade;

public class CompensationGateWizard {
	VBox rootBox = new VBox();
	Stage dialog;
	private NanoPlotterPanel mPlotterPanel;
	/**
	 * Set to true only by the window close request. Apply closes the dialog without touching it.
	 */
	private boolean wasCancelled;
	
	/**
	 * Used for scatter gating and auto-compensation.
	 * @param isScatter indicates if the popup is looking for a new scatter gate or a new compensation gate
	 */
	public CompensationGateWizard(final IFCSFacade fcs, final int sampleFcsIndex, final GateSelectionAction action, 
			final NanoGUI gui, final boolean isScatter, ArrayList<NanoGate> nanoGates, ApplicationLaserCombo appLaserCombo, boolean isBlank, String plotName) {
		rootBox.setPrefSize(364, 533);
		this.dialog = new Stage();
		this.createScene();
		wasCancelled = false;
		NanoGallery gallery = gui.getGalleryUsed();
		
		// Padded indexes are written as the parameter numbers in the plot settings string below.
		int fscHeightIndex = fcs.getLaserCombo().getFSCHeightParameter().getPaddedIndex();
		int bscHeightIndex = fcs.getLaserCombo().getBSCHeightParameter().getPaddedIndex();
			
		final String tempX, tempY;
		// Scatter plots FSC against BSC height. A blank control plots the FITC channel against
		// BSC. Any other case uses sampleFcsIndex for X.
		if(isScatter) {
			tempX = fscHeightIndex + "";
			tempY = bscHeightIndex + "";
			
		}else if(isBlank){
			int xIndex = 0;
			CompensationParameterType[] wolfParamTypes = fcs.getLaserCombo().getCompensationParameterTypes();
			// When several entries match, the last one wins. When none match, xIndex stays 0.
			for(CompensationParameterType temp : wolfParamTypes) {
				if(temp.equals(CompensationParameterType_488_561.FL1_L1) || temp.equals(CompensationParameterType_488_637.FL1_L1) 
						|| temp.equals(CompensationParameterType_488_405.FL2_L1) || //look for FITC
						temp.equals(CompensationParameterType_488_None.FL1)) {
					xIndex = temp.getParameterType().get().getPaddedIndex();
				}
			}
			tempX = xIndex + "";
			tempY = bscHeightIndex + "";
		}else {
			tempX = sampleFcsIndex == 0 ? "0" : (sampleFcsIndex + "");
			tempY = bscHeightIndex + "";
		}
		
		
		// Space-separated settings, with the X and Y parameters in the second and third tokens.
		// Spaces in the file name become underscores so the name stays one token, e.g. "run 1.fcs"
		// becomes "run_1.fcs".
		final String plotSettingsString = "temp " + tempX + " " + tempY + " True True 1 1 10000000 10000000 0 0 " + fcs.getFileName().replaceAll(" ", "_");
			
		FCSSetting fcsSettings = new FCSSetting();
		//use EMPTY
		NanoFCS tempFCS = new NanoFCS("Empty", fcs.getNanoFCS().eventsPerPoint(), fcsSettings, gui.getHardwareConnectionController().getRunDataHousing(), fcs.getLaser1(), fcs.getLaser2());
		tempFCS.initializeMaxesToDefault();

		// check for empty
		if(!(fcs instanceof NullFCSFacade)) {
			DataAwareIteratorInterface dataIterator = fcs.getEventDataIterator();
			if(dataIterator instanceof FCSFacade.EventDataIterator) {
				do {
					dataIterator.becomeNext();
					if(fcs.getGeneration() == WolfGeneration.Gen1) {
							tempFCS.addPoint(new ModifiedPointGen1(dataIterator.getUnpaddedData()));
					}else if(fcs.getGeneration() == WolfGeneration.Gen2) {
						tempFCS.addPoint(new ModifiedPointGen2(dataIterator.getUnpaddedData()));
					}

				}while(dataIterator.hasNext());
			}
		}
			
		// The panel and the GUI's current file each get their own facade, but both wrap the same
		// tempFCS.
		this.mPlotterPanel = NanoPlotterPanel.buildPanelForAutoCompensation(gallery, FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(tempFCS), plotSettingsString, gui, appLaserCombo);
		mPlotterPanel.getNanoFilter().updateIncludeGates(nanoGates);

		gui.setCurrentFCS(FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(tempFCS));

       
		// Inserts before the last plot, or at 0 when the list is empty. Example: with 3 plots the
		// panel goes to position 2 and the old last plot moves to 3.
		int index = NanoGallery.plots.size() - 1;
		if (index < 0) NanoGallery.plots.add(0, mPlotterPanel);
       
		else {
			NanoGallery.plots.add(index, mPlotterPanel);
		}
		
		
		final ArrayList<NanoFileSelectorModel> nodeList = gui.getFilePaneFX().getFilePane().getFileModelNodeList();
		// Selects only the first node whose facade equals the source file.
		for(NanoFileSelectorModel child : nodeList) {
			if (child.getFcsFacade().equals(fcs)){
				gui.getFilePaneFX().getFilePane().updateNewSelection(child);
				break;
			}
		} 
		
		mPlotterPanel.setVisible(true);
		if(isScatter) {
			dialog.setTitle("Gate Cells Of Interest (" + fcs.getFileName() + ")");
		
		}else {
			// An index of 0 means the negative blank prompt. Otherwise the title depends on
			// isBlank, or names plotName.
			if(sampleFcsIndex == 0) 
				dialog.setTitle("Draw Gate Around Negative Blank Control Population");
			else {
				if(isBlank) {
					dialog.setTitle("Blank (Unstained) Control Population");
				}else {
					dialog.setTitle("Positive " + plotName + " Control Population");
				}
			}
		}
		
		dialog.setAlwaysOnTop(false);

		dialog.getIcons().add(new Image("images/Icon.png"));
		dialog.setResizable(false);
		dialog.setOnCloseRequest(t -> {
			wasCancelled = true;
			closeDialog();
		});
		
		Button applyButton = new Button("Apply");
		applyButton.setPrefWidth(100);
	
		applyButton.setOnAction(v -> {
				//Gate was NOT included at all
				if(mPlotterPanel.getNanoFilter().getGates().size() == 0) {
					HelperMethods.getInstance().JFXInformationDialogModal("Draw new gate");
				}else {
					if(!isScatter) {
						
						action.setShownGates(mPlotterPanel.getNanoFilter().getGates());
						// Clears the gate-selection requirement before firing, so the action runs
						// with the gates just set.
						action.setGateSelectionRequired(false);
						action.actionPerformed();
					}
					closeDialog();
				   	
				}
		});
		
		rootBox.setAlignment(Pos.CENTER);		      
		rootBox.getChildren().addAll(mPlotterPanel, applyButton);

			
	}
	
	
	public boolean wasCancelled() {
		return wasCancelled;
	}
	
	/**
	 * This can return an empty plot
	 */
	public NanoPlotterPanel getPlotterPanel() {
		return mPlotterPanel;
	}
	
	 /**
	  * Blocks the caller until the dialog is closed.
	  */
	 public void showDialog() {
		 this.dialog.showAndWait();
	 }
	 
	 /**
	  * Closing is queued on the FX thread, so the dialog may still be open when this returns.
	  */
	 public void closeDialog() {
		 Platform.runLater(() -> dialog.close());
	 }
	 
	 public void createScene() {
     	Scene dialogScene = new Scene(rootBox);
     	dialog.setScene(dialogScene);
	 }
	
}
