/*
 * Shows a window listing candidate gates with checkboxes and writes the chosen gates back into the
 * caller's sort list. The constructor loads the FXML layout with this object as its controller. It
 * then filters the incoming gates, wraps each remaining gate in a SortGateSelectModel and hands
 * those models to a NanoSortGateTableView. Apply copies the checked rows' gates into sortGates.
 * Both Apply and Cancel tell the sorting controls controller to drop this dialog through clearNGS
 * before closing the stage.
 */
package gui_controller;

import com.weldezo.wolfi.aop.UIActivityLogUtil;
import com.sun.javafx.application.PlatformImpl;

import controller.wolf.ApplicationLaserCombo;

import gui.NanoGUI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import model.SortGateSelectModel;
import model.data.AbstractLaserComboTypeParameters;
import model.data.NanoGate;
import model.data.ParameterType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NanoSortGateSelectorDialog{
	private static final Logger log = LogManager.getLogger(NanoSortGateSelectorDialog.class);
	private VBox pane;
	Stage dialog;
	@FXML
	private VBox VBoxForTable;
	@FXML
	private Button ApplyBtn;
	@FXML
	private Button CancelBtn;
	
	private NanoSortGateTableView mTable = null;
	
	private ArrayList<SortGateSelectModel> models = null;
	private ArrayList<NanoGate> gatesForTable = null;
	private ArrayList<NanoGate> gatesForResult = null;
	private NanoSortGateSelectorDialog self; //instance
			
	public NanoSortGateSelectorDialog(NanoGUI gui, List<NanoGate> gates, 
			List<NanoGate> overlayGates, List<NanoGate> sortGates, 
			List<NanoGate> otherSortingGate, String title, ApplicationLaserCombo applicationLaserCombo){
		// Must run first: it creates the Stage and injects VBoxForTable, ApplyBtn and CancelBtn,
		// all of which are used below.
		init();
		dialog.setTitle("Select Gates for " + title );
		dialog.setAlwaysOnTop(true);
		dialog.getIcons().add( new Image("images/Icon.png") ); 
		dialog.setResizable(false);
		dialog.setX(300);
		dialog.setY(400);
	
		models  = new ArrayList<SortGateSelectModel>();
		gatesForTable = new ArrayList<NanoGate>();
		gatesForResult = new ArrayList<NanoGate>();
				
		// Both the filtering and the table rows depend on sortGates; when it is null,
		// gatesForTable stays empty and the table gets no rows.
		if( sortGates != null ){
			ArrayList<NanoGate> toRemove = new ArrayList<NanoGate>();
			for( NanoGate gate: gates ){
				// Quad and vertical gates are never offered.
				if ( gate.getGateType() == NanoGate.GateType.QUAD || gate.getGateType() == NanoGate.GateType.VERTICAL) {
					toRemove.add(gate);
					continue;
				}
					
				// Only the first entry of otherSortingGate is tested here; a gate is dropped when
				// the gate reference model's lookup for it contains that entry.
				if ( otherSortingGate != null && otherSortingGate.size() >= 1 )
				{
					List<NanoGate> possibleGates = gui.getGalleryUsed().getGateRefModel().findGate(gate);
					if (possibleGates != null && possibleGates.contains(otherSortingGate.get(0)))
					{
						toRemove.add(gate);
						continue;
					}
				}
				// Outside the Gen2 configuration, a gate is dropped when its X, or its Y if it has
				// one, is the current laser combo's time, determination or cell number parameter;
				// for example, a gate whose X equals the time parameter never reaches the table.
				if (!NanoGUI.mWolfConfig.isGen2Config()) {
					AbstractLaserComboTypeParameters lasers = applicationLaserCombo.getCurrentLaserComboParameters();
					ParameterType xParameterType = gate.getXParameterType();
					Optional<ParameterType> yParameterType = gate.getYParameterType();
					ParameterType timeParameter = lasers.getTimeParameter();
					ParameterType determinationParameter = lasers.getDeterminationParameter();
					ParameterType cellNumberParameter = lasers.getCellNumberParameter();
					if (xParameterType.equals(timeParameter) || xParameterType.equals(determinationParameter) || xParameterType.equals(cellNumberParameter)
							|| yParameterType.equals(Optional.of(timeParameter)) || 
							gate.getYParameterType().equals(Optional.of(determinationParameter)) ||
							gate.getYParameterType().equals(Optional.of(cellNumberParameter)) ) {
						toRemove.add(gate);
					}
				}
			}
			
			// Every gate the reference model returns for each other sorting gate is removed as
			// well, whether or not it passed the checks above.
			if ( otherSortingGate != null && otherSortingGate.size() >= 1 ) {
				for (NanoGate gate: otherSortingGate) {
					toRemove.addAll(gui.getGalleryUsed().getGateRefModel().findGate(gate));
				}
			}
			
			gatesForTable.addAll(gates);
			// removeAll drops each gate equal to any entry in toRemove, so a gate added to
			// toRemove more than once is handled the same as one added once.
			gatesForTable.removeAll(toRemove);
		}
		
		for (NanoGate gate : gatesForTable){
			String displayName = GateHierarchyStringBuilder.buildDisplayName(gate, gui.getGalleryUsed().getGateRefModel());
			models.add(new SortGateSelectModel(
					gate.getName(),
					displayName,
					gate.getXParameterType(),
					gate.getYParameterType(),
					gate.gateID));
		}
		
		
		// A row starts checked only when both its ID and its name match a current sort gate
		// exactly.
		for( SortGateSelectModel gate:  models )
				for( NanoGate gateForCheck : sortGates )
					if( gate.getGateID() == gateForCheck.gateID && gate.getGateName().equals(gateForCheck.getName()))
						gate.setChecked(true);
	
	
		// A row is disabled when its ID matches an overlay gate and its name merely contains that
		// gate's name, so this match is looser than the checked one.
		for( SortGateSelectModel item: models )
				for( NanoGate gateForOverlayCheck : overlayGates )
					if( item.getGateID() == gateForOverlayCheck.gateID && item.getGateName().contains(gateForOverlayCheck.getName()))
						item.setIsDisabled(true);

		
		
		mTable = new NanoSortGateTableView(models);
		VBoxForTable.getChildren().add(mTable);
		
		//ActionEvent when ApplyBtn is pressed
		ApplyBtn.getStyleClass().add("GreenButton");
		ApplyBtn.setOnAction( e -> {
			//aop
			UIActivityLogUtil.buttonClicked(e);
			
			// Rows are matched back to gates in the full input list by ID and exact name, so a
			// checked row adds every gate carrying that ID and name.
			for(SortGateSelectModel item: mTable.getItems() )
			    if( item.isChecked() )
			    		for( NanoGate gate: gates )
						  if( item.getGateID() == gate.gateID && item.getGateName().equals(gate.getName() ) )
						      gatesForResult.add(gate);
			
			if( sortGates != null ){ 
				// The caller's list is emptied and refilled in place, which is how the selection
				// reaches the caller.
				sortGates.clear();
				sortGates.addAll(gatesForResult);
				UIActivityLogUtil.logMessage("Added Gate: " + gatesForResult.stream().map(gate -> gate.getName()).collect(Collectors.joining(", ")));
			}
						
			// self is read when the button is pressed, by which time the constructor has assigned
			// it at its end.
			gui.getSortingControlsController().clearNGS(self);
			dialog.close();
		});
		
		//ActionEvent when CancelBtn is pressed
		CancelBtn.getStyleClass().add("BlueButton");
		CancelBtn.setOnAction( e -> {
			//aop
			UIActivityLogUtil.buttonClicked(e);
			
			gui.getSortingControlsController().clearNGS(self);
			dialog.close();
		});
			
		self = this;
		
		//Update Layout			
		pane.requestLayout();
	}
	
	//Showing dialog
	public void showDialog() {	
		// Blocks the calling thread until Apply, Cancel or closeDialog closes the stage.
		dialog.showAndWait();
	}
	
	//Close dialog
	public void closeDialog() {
		dialog.close();
	}
	
	//Get ModelData
	public ArrayList<SortGateSelectModel> getModels() {
		return this.models;
	}
	
	//FXML
	private void init() {
		
		// A Stage must be built on the FX application thread; runAndWait blocks until it exists,
		// so the code below can use dialog.
		PlatformImpl.runAndWait(() -> dialog = new Stage());
							
		FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/NanoSortGateSelectorPanel.fxml"));
		// Setting this object as controller lets load() fill the @FXML fields; a load failure is
		// only logged, not thrown.
		loader.setController(this);
		
		try
        {
            loader.load();
        }
        catch(IOException ex)
        {
            log.error("Loading: fxml/NanoSortGateSelectorPanel.fxml", ex);
        }
		
		pane = (VBox) loader.getRoot();
		// Attaching the scene is queued onto the FX thread; pane is already set by then, so
		// createScene can wrap it.
		Platform.runLater(this::createScene);
	}

	//Create Scene
	public void createScene() {
		Scene scene = new Scene(pane);
		pane.getStylesheets().add("/css/NanoSortGateSelectorDialog.css");
		dialog.setScene(scene);
	}
	
}
