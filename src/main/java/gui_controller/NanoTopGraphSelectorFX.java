/*
 * Builds a modal window that lets the user pick which gates a plot's filter includes. The
 * constructor stops with an exception when there is no current FCS file. Otherwise it drops gates
 * that may not be chosen, turns the rest into GateSelectModel rows for a NanoTopGraphSelectorTable
 * and adds Apply and Cancel buttons below the table. Apply hands the checked gates to the plot's
 * filter and refreshes its gate label. Apply, Cancel and the window's close button all call
 * clearNGS on the top graph panel and then close the stage.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import exception.CreatingDialogException;

import gui.NanoGUI;
import gui.NanoGUIGetter;
import gui.NanoPlotterPanel;
import gui.NanoTopGraphPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import model.GateSelectModel;
import model.data.NanoFCS;
import model.data.NanoGate;

import utilities.Constants;

public class NanoTopGraphSelectorFX {
		VBox rootBox;
		Stage dialog;
		
		private static final String errorMsg = "Missing FCS file. Possible causes: \n1.) FCS file is not selected.\n2.) No FCS files are loaded.";
		/**
		 * Set at construction so the handlers below can pass this dialog to clearNGS.
		 */
		private NanoTopGraphSelectorFX self = this;  /* Instance */
		
		private static final long serialVersionUID = 1L;
		private NanoTopGraphSelectorTable grid = null;
		
		private ArrayList<GateSelectModel> models = null;
		private ArrayList<NanoGate> gatesForTable = null;
		private ArrayList<NanoGate> gatesForResult = null;
		

	
				
		public NanoTopGraphSelectorFX(
				NanoGUI gui, 
				ArrayList<NanoGate> gates, 
				ArrayList<NanoGate> overlayGates,
				ArrayList<NanoGate> includeGates, 
				Collection<NanoGate> disallowedGates,
				NanoPlotterPanel parent, boolean visible, NanoTopGraphPanel nanoTopGraphPanel)
				throws CreatingDialogException {
			
			// This check runs before any UI is built, so a missing FCS file yields only the
			// exception.
			NanoFCS currFCS = NanoGUIGetter.getInstance().getNanoGUI().getCurrentFCS().getNanoFCS();
			if (currFCS == null) {
				throw new CreatingDialogException(errorMsg);					
			}

			rootBox = new VBox();
			rootBox.setPrefSize(620, 415);

			/* Initialize */
			dialog = new Stage();
			// The scene wraps rootBox before its children are added; they still show because the
			// scene holds that same box.
			createScene(); /* Initialize dialog */
			
			dialog.setTitle("Select Gates");
			dialog.setAlwaysOnTop(true);
			dialog.getIcons().add( new Image("images/Icon.png") ); 
			dialog.setResizable(false);

			// While this window is open, application modality blocks input to the program's other
			// windows.
			dialog.initModality(Modality.APPLICATION_MODAL);
						 
			/* When user click X on dialog */
			dialog.setOnCloseRequest( e -> {
				// Closing through the window's own close button runs the same cleanup as Cancel.
				nanoTopGraphPanel.clearNGS(self);
				closeDialog();
			});
		
	
			models  = new ArrayList<GateSelectModel>();
			gatesForTable = new ArrayList<NanoGate>();
			gatesForResult = new ArrayList<NanoGate>();
			
			// When gates is null, nothing is filtered and the table starts empty.
			if( gates != null ){
				List<NanoGate> toRemove = new ArrayList<NanoGate>();
				for( NanoGate outer: gates ){
					if ( outer.getGateType() == NanoGate.GateType.QUAD || outer.getGateType() == NanoGate.GateType.VERTICAL) {
						toRemove.add(outer);
						continue;
					}
					// A gate is dropped as soon as the reference model's lookup for it contains
					// any disallowed gate; the break keeps it from being added to toRemove again.
					for( NanoGate gate: disallowedGates ){
						List<NanoGate> possibleGates = gui.getGalleryUsed().getGateRefModel().findGate(outer);
						if (possibleGates != null && possibleGates.contains(gate))
						{
							toRemove.add(outer);
							break;
						}
					}
				}
				
				gatesForTable.addAll(gates);
				gatesForTable.removeAll(toRemove);
			}
			// The disallowed gates themselves are taken out of the table as well.
			if (disallowedGates != null )
			  gatesForTable.removeAll(disallowedGates);
		
			for (NanoGate gate: gatesForTable){
				String x = gate.getXParameterType().toString();
				// Gate types with ordinal 0 or 1 show their Y parameter; every other type shows
				// "Events" in the Y column.
				String y = gate.getGateType().ordinal() < 2 ? gate.getYParameterType().get().toString() : "Events";
				
				// Constants.gateTypes is indexed by the gate type's ordinal, so its entries must
				// follow the order of NanoGate.GateType.
				GateSelectModel tempModel =  new GateSelectModel(
						gate.getName(), 
						GateHierarchyStringBuilder.buildDisplayName(gate, gui.getGalleryUsed().getGateRefModel()),
						Constants.gateTypes[gate.getGateType().ordinal()],
						x, y, gate.gateID );
				
				models.add(tempModel);
			}
		
			
			// A row starts checked only on an exact ID and name match with an include gate.
			for( GateSelectModel gate: models )
				for( NanoGate gateForCheck : includeGates )
					if( gate.getGateID() == gateForCheck.gateID && gate.getName().equals(gateForCheck.getName()))
						gate.setChecked(true);
		
		
			// Overlay gates disable a row when the ID matches and the row's name contains the
			// overlay gate's name.
			for( GateSelectModel item: models )
					for( NanoGate gateForOverlayCheck : overlayGates )
						if( item.getGateID() == gateForOverlayCheck.gateID && item.getName().contains(gateForOverlayCheck.getName()))
							item.setDisabled(true);
	
			//Grid
			grid = new NanoTopGraphSelectorTable(models);
			rootBox.getChildren().add(grid);
			
			//Hbox
			HBox btnBox = new HBox();
			
			//Buttons
			Button ApplyBtn = new Button("Apply");
			Button CancelBtn = new Button("Cancel");
			
			//ApplyBtn Event
			ApplyBtn.setOnAction( e -> {
				// Checked rows are mapped back to the gates passed in, matching by ID and exact
				// name.
				for(GateSelectModel item: grid.getItems() )
				    if( item.isChecked() )
				    		for( NanoGate gate: gates )
							  if( item.getGateID() == gate.gateID && item.getName().equals(gate.getName() ) )
							      gatesForResult.add(gate);
				
				// The collected list goes to the filter as its include gates, and the options
				// label is refreshed afterwards.
				parent.getNanoGraph().getNanoFilter().updateIncludeGates(gatesForResult);
				parent.updateGateOptionsLabel();
				nanoTopGraphPanel.clearNGS(self);
				closeDialog();
			});
			
			//Cancel Event
			CancelBtn.setOnAction( e -> {
				nanoTopGraphPanel.clearNGS(self);
				closeDialog();
			});
				
			//properties
			ApplyBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.5));
			CancelBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.5));
			
			ApplyBtn.getStyleClass().add("GreenButton");
			CancelBtn.getStyleClass().add("BlueButton");
			
			//Assembly
			btnBox.getChildren().addAll(ApplyBtn,CancelBtn);
			rootBox.getChildren().add(btnBox);

		}
		

		
		/**
		 * Close dialog
		 */
		public void closeDialog() {
			// Runs the close on the FX thread and waits for it to finish, so it can be called from
			// other threads.
			PlatformImpl.runAndWait(() -> dialog.close());
		}
		
		/**
		 * Show dialog
		 */
		public void showDialog() {
			// show() returns at once, unlike showAndWait, so the caller waits only until the
			// window is shown.
			PlatformImpl.runAndWait(() -> dialog.show());
		}
		
		
		/**
		 * Creating dialog scene
		 */
		@SuppressWarnings("static-access")
		public void createScene() {
			Scene dialogScene = new Scene(rootBox);
			rootBox.getStylesheets().add("/css/NanoSortGateSelectorDialog.css");
			dialog.setScene(dialogScene);
		}
	
}
