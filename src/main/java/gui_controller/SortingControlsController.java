/*
 * Builds and drives the sorting-controls panel. It loads SortPanel.fxml into itself, wraps the
 * loaded AnchorPane in a TitledPane, and shows up to five gate-selection rows, each made of a
 * label, a button and a counter label. The constructor picks a layout, either two rows labelled A
 * and C or one to five rows labelled G1 to G5, and wires each button to open a
 * NanoSortGateSelectorDialog for that side. The per-side gate lists live in one
 * SortingControlsModel; deleteSortGate, resetSortGate, updateNGSButtons and clearNGS change or
 * read those lists and then repaint the buttons' text and style classes. clearNGS also reaches
 * into the main GUI: it enables or disables the sort button, refreshes the gallery, and sends a
 * null gate list to the hardware controller when every list is empty. init must run before any
 * FXML field is touched, which is why the constructor calls it first.
 */
package gui_controller;

import com.weldezo.wolfi.aop.UIActivityLogUtil;

import controller.wolf.ApplicationLaserCombo;

import data.structure.NanoGUIModel;

import enums.WorkflowStatus;

import gui.NanoGUI;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;

import model.SortingControlsModel;
import model.data.NanoGate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One instance owns one panel, its five rows of controls and the dialogs opened from them; every
 * list of gates the buttons display comes from the sortingControlsModel field.
 */
public class SortingControlsController {

  /**
   * Used only by init, to record a failed FXML load.
   */
  private final static Logger log = LogManager.getLogger(SortingControlsController.class);
  
  /**
   * Built in code rather than from FXML; it holds mAP as its content and is the node getRealRoot
   * hands to callers.
   */
  private TitledPane Rootpane;
  
  /**
   * Root node of SortPanel.fxml, injected by the loader in init; gateCountMode and
   * nonSingleCellMode set its preferred height to match the number of visible rows.
   */
  @FXML 
  private AnchorPane mAP;
  
  /**
   * Row labels; their text depends on the mode: "A :" and "C :" in two-side mode, "G1 :" and "G2
   * :" in single cell mode, and "A & C : " when gateCountMode shows a single row.
   */
  @FXML 
  private Label G1lbl;
  
  @FXML 
  private Label G2lbl;
  
  @FXML 
  private Label G3lbl;
  
  @FXML 
  private Label G4lbl;
  
  @FXML 
  private Label G5lbl;
  
  /**
   * Each button's text lists the names of the gates assigned to its side, or "No Gates Selected",
   * and its single style class shows whether the side is empty, filled, or coloured after a gate.
   */
  @FXML 
  private Button G1GatesBtn;
  
  @FXML 
  private Button G2GatesBtn;
  
  @FXML 
  private Button G3GatesBtn;
  
  @FXML 
  private Button G4GatesBtn;
  
  @FXML 
  private Button G5GatesBtn;

  /**
   * Counter labels change text only through the setGnChannelCounter methods; their visibility and
   * disabled state follow their row.
   */
  @FXML
  private Label G1ChannelCounter;

  @FXML
  private Label G2ChannelCounter;

  @FXML
  private Label G3ChannelCounter;

  @FXML
  private Label G4ChannelCounter;

  @FXML
  private Label G5ChannelCounter;

  //Dialog objects for sort gate selectors
  public NanoSortGateSelectorDialog G1NGSFX;
  /**
   * Each dialog field holds the dialog most recently opened for its side, or null. A button
   * handler closes the held dialog before opening a new one, and clearNGS sets the field back to
   * null when that dialog is passed to it.
   */
  public NanoSortGateSelectorDialog G2NGSFX;
  public NanoSortGateSelectorDialog G3NGSFX;
  public NanoSortGateSelectorDialog G4NGSFX;
  public NanoSortGateSelectorDialog G5NGSFX;
  

  //Selected gates for each sort side
  SortingControlsModel sortingControlsModel = new SortingControlsModel();

  /**
   * singleCellModeEnabled together with a selectedGateNum other than -1 selects the G1–G5 layout.
   * Any other combination, including single cell mode with -1, falls back to the two-row A/C
   * layout. gui and appLaserCombo are captured by the button handlers and passed to every dialog
   * they open.
   */
  public SortingControlsController(final NanoGUI gui, boolean singleCellModeEnabled, int selectedGateNum,ApplicationLaserCombo  appLaserCombo ) 
  {
	  // Must come first: until the loader has run, mAP, the labels and the buttons are null, and
	  // every line below that uses them would fail.
	  init();
	  
	  
	  // The stylesheet is attached to the pane so that the BlueButton, GreenButton and Click*
	  // classes used throughout resolve for the buttons inside it.
	  Rootpane = new TitledPane();
	  Rootpane.setText("Sorting Controls");
	  Rootpane.getStylesheets().add("/css/SortPanel.css");
	  Rootpane.setStyle("-fx-background-color: #eeeeee; -fx-text-fill: #1b75bc;");
	  Rootpane.setContent(mAP);
	  
	  
	//Setting the g buttons styles
	  
	    G1GatesBtn.getStyleClass().clear();
	    // Clearing also removes JavaFX's default "button" style class, so the look comes only from
	    // the class added from SortPanel.css. Every later style change repeats this clear-then-add
	    // so that exactly one class remains on the button.
	    G1GatesBtn.getStyleClass().add("BlueButton");
	    
	    G2GatesBtn.getStyleClass().clear();
	    G2GatesBtn.getStyleClass().add("BlueButton");
	    
	    G3GatesBtn.getStyleClass().clear();
	    G3GatesBtn.getStyleClass().add("BlueButton");
	    
	    G4GatesBtn.getStyleClass().clear();
	    G4GatesBtn.getStyleClass().add("BlueButton");
	    
	    G5GatesBtn.getStyleClass().clear();
	    G5GatesBtn.getStyleClass().add("BlueButton");
	    
	    // Both conditions are needed; with a gate count of -1 even single cell mode uses the A/C
	    // layout below.
	    if (singleCellModeEnabled && selectedGateNum != -1)
	    {
	      //We are in single cell mode with a selected gate count
	      //Label 1 = G1 and Label 2 = G2
	      G1lbl.setText("G1 :");
	      // These labels are written before gateCountMode runs, which replaces G1's text with "A &
	      // C : " when the count is 1.
	      G2lbl.setText("G2 :");

	      //Deal with setting up the GUI for the given gate count
	      gateCountMode(selectedGateNum);

	      //Create the specialized action listeners
	      G1GatesBtn.setOnAction(new EventHandler<ActionEvent>() 
	      {
	        public void handle(ActionEvent event) 
	        {
	          // A fresh list gathers the gates held by every other side, G2 through G5, and is
	          // passed alongside G1's own list. Lists of rows hidden by gateCountMode are read
	          // too, so their gates are still included.
	          ArrayList<NanoGate> otherGates = new ArrayList<NanoGate>();
	          otherGates.addAll(sortingControlsModel.getG2Gates());
	          otherGates.addAll(sortingControlsModel.getG3Gates());
	          otherGates.addAll(sortingControlsModel.getG4Gates());
	          otherGates.addAll(sortingControlsModel.getG5Gates());
	          // Closes the dialog opened by an earlier click, so each side tracks at most one
	          // dialog at a time.
	          if (G1NGSFX != null)
	        	  G1NGSFX.closeDialog();
	          G1NGSFX = new NanoSortGateSelectorDialog(gui, gui.getGates(), gui.getOverlayGates(), sortingControlsModel.getG1Gates(), otherGates, "G1 Side",appLaserCombo);
	          G1NGSFX.showDialog();
	        }
	      });

	      // Same pattern as G1, except the combined list leaves out G2's own gates.
	      G2GatesBtn.setOnAction(new EventHandler<ActionEvent>()
	      {
	        public void handle(ActionEvent event)
	        {
	          ArrayList<NanoGate> otherGates = new ArrayList<NanoGate>();
	          otherGates.addAll(sortingControlsModel.getG1Gates());
	          otherGates.addAll(sortingControlsModel.getG3Gates());
	          otherGates.addAll(sortingControlsModel.getG4Gates());
	          otherGates.addAll(sortingControlsModel.getG5Gates());
	          if (G2NGSFX != null)
	        	  G2NGSFX.closeDialog();
	          G2NGSFX = new NanoSortGateSelectorDialog(gui,  gui.getGates(), gui.getOverlayGates(), sortingControlsModel.getG2Gates(), otherGates, "G2 Side",appLaserCombo);
	          G2NGSFX.showDialog();
	        }
	      });

	      // Same pattern, with G3 excluded from the combined list.
	      G3GatesBtn.setOnAction(new EventHandler<ActionEvent>()
	      {
	        public void handle(ActionEvent event)
	        {
	          ArrayList<NanoGate> otherGates = new ArrayList<NanoGate>();
	          otherGates.addAll(sortingControlsModel.getG1Gates());
	          otherGates.addAll(sortingControlsModel.getG2Gates());
	          otherGates.addAll(sortingControlsModel.getG4Gates());
	          otherGates.addAll(sortingControlsModel.getG5Gates());
	          //Close the existing selector if it is already present
	          if (G3NGSFX != null)
	        	  G3NGSFX.closeDialog();
	          G3NGSFX = new NanoSortGateSelectorDialog(gui,  gui.getGates(), gui.getOverlayGates(), sortingControlsModel.getG3Gates(), otherGates, "G3 Side",appLaserCombo);
	          G3NGSFX.showDialog();
	        }
	      });

	      // Same pattern, with G4 excluded from the combined list.
	      G4GatesBtn.setOnAction(new EventHandler<ActionEvent>()
	      {
	        public void handle(ActionEvent event)
	        {
	          ArrayList<NanoGate> otherGates = new ArrayList<NanoGate>();
	          otherGates.addAll(sortingControlsModel.getG1Gates());
	          otherGates.addAll(sortingControlsModel.getG2Gates());
	          otherGates.addAll(sortingControlsModel.getG3Gates());
	          otherGates.addAll(sortingControlsModel.getG5Gates());
	          //Close the existing selector if it is already present
	          if (G4NGSFX != null)
	        	  G4NGSFX.closeDialog();
	          G4NGSFX = new NanoSortGateSelectorDialog(gui,  gui.getGates(), gui.getOverlayGates(), sortingControlsModel.getG4Gates(), otherGates, "G4 Side",appLaserCombo);
	          G4NGSFX.showDialog();
	        }
	      });

	      // Same pattern, with G5 excluded from the combined list.
	      G5GatesBtn.setOnAction(new EventHandler<ActionEvent>()
	      {
	        public void handle(ActionEvent event)
	        {
	          ArrayList<NanoGate> otherGates = new ArrayList<NanoGate>();
	          otherGates.addAll(sortingControlsModel.getG1Gates());
	          otherGates.addAll(sortingControlsModel.getG2Gates());
	          otherGates.addAll(sortingControlsModel.getG3Gates());
	          otherGates.addAll(sortingControlsModel.getG4Gates());
	          //Close the existing selector if it is already present
	          if (G5NGSFX != null)
	        	  G5NGSFX.closeDialog();
	          G5NGSFX = new NanoSortGateSelectorDialog(gui,  gui.getGates(), gui.getOverlayGates(), sortingControlsModel.getG5Gates(), otherGates, "G5 Side",appLaserCombo);
	          G5NGSFX.showDialog();
	        }

	      });
	    }
	    else
	    {
	      //Not in single cell mode
	      nonSingleCellMode();
	      //Create the buttons and their action listeners
	      G1GatesBtn.setOnAction(new EventHandler<ActionEvent>() 
	      {
	        public void handle(ActionEvent event) 
	        {
	          // Only in two-side mode is the click recorded through UIActivityLogUtil before the
	          // dialog opens.
	          UIActivityLogUtil.buttonClicked(event);
	          //Close the existing selector if it is already present
	          if (G1NGSFX != null)
	        	  G1NGSFX.closeDialog();

	          // Unlike single cell mode, the other side's list is passed as the object returned by
	          // getG2Gates rather than as a newly built combination.
	          G1NGSFX = new NanoSortGateSelectorDialog(gui,gui.getGates(), gui.getOverlayGates(), sortingControlsModel.getG1Gates(), sortingControlsModel.getG2Gates(), "A Side",appLaserCombo);
	          G1NGSFX.showDialog();
	        }
	      });

	      G2GatesBtn.setOnAction(new EventHandler<ActionEvent>()
	      {
	        public void handle(ActionEvent event)
	        {
	          UIActivityLogUtil.buttonClicked(event);
	          if (G2NGSFX != null)
	        	  G2NGSFX.closeDialog();

	          // Mirror of the A side: C gets G2's list as its own and G1's list as the other
	          // side's.
	          G2NGSFX = new NanoSortGateSelectorDialog(gui,  gui.getGates(), gui.getOverlayGates(), sortingControlsModel.getG2Gates(), sortingControlsModel.getG1Gates(), "C Side",appLaserCombo);
	          G2NGSFX.showDialog();
	        }
	      });
	    }
  }

  /**
   * Displays all of the G buttons
   */
  public void showAllGatesBtn() {
    //Make sure the elements are showing
    G1lbl.setVisible(true);
    // Only visibility changes here; label text and pane height are left to the caller, as
    // gateCountMode does after calling this.
    G1GatesBtn.setVisible(true);
    G1ChannelCounter.setVisible(true);
        G2lbl.setVisible(true);
    G2GatesBtn.setVisible(true);
    G2ChannelCounter.setVisible(true);
        G3lbl.setVisible(true);
    G3GatesBtn.setVisible(true);
    G3ChannelCounter.setVisible(true);
        G4lbl.setVisible(true);
    G4GatesBtn.setVisible(true);
    G4ChannelCounter.setVisible(true);
        G5lbl.setVisible(true);
    G5GatesBtn.setVisible(true);
    G5ChannelCounter.setVisible(true);
  }

  /**
   * Toggles the visibility of G buttons based on the selected gate number
   * @param gateNum - the number of gates selected to be visible
   * Should be a number between 1 and 5, inclusive
   */
  public void gateCountMode(int gateNum) {
      //Update G buttons with selected number of gates
      //Show all then remove incrementally
      showAllGatesBtn();

      // Rows are hidden from G5 downward, and the tests have no else, so a lower count passes
      // through every higher test. For example, gateNum 3 hides G5 and G4 and leaves G1–G3 with
      // height 116. A count of 0 or less hides G2–G5 and relabels G1. A count of 6 or more leaves
      // all five rows showing. Heights are set only for 1–5, so any other value keeps the previous
      // height.
      if (gateNum < 5) {//Hide G5
    G5lbl.setVisible(false);
    G5GatesBtn.setVisible(false);
    G5ChannelCounter.setVisible(false);
      }
      if (gateNum < 4) {//Hide G4
    G4lbl.setVisible(false);
    G4GatesBtn.setVisible(false);
    G4ChannelCounter.setVisible(false);
      }
      if (gateNum < 3) {//Hide G3
    G3lbl.setVisible(false);
    G3GatesBtn.setVisible(false);
    G3ChannelCounter.setVisible(false);
      }
      // With a single row, G1 carries both sides, and this label overrides whatever the
      // constructor wrote.
      if (gateNum < 2) {//Hide G2, and set G1's text
    G2lbl.setVisible(false);
    G2GatesBtn.setVisible(false);
    G2ChannelCounter.setVisible(false);
    G1lbl.setText("A & C : ");
      }
      //Set the pane size for the gate count
      if (gateNum == 1)
        mAP.setPrefHeight(58);
      else if (gateNum == 2)
        mAP.setPrefHeight(84);
      else if (gateNum == 3)
        mAP.setPrefHeight(116);
      else if (gateNum == 4)
        mAP.setPrefHeight(145);
      else if (gateNum == 5)
        mAP.setPrefHeight(174);
  }

  /**
   * Toggles the GUI if we are not in single cell mode
   */
  public void nonSingleCellMode()
  {
    //Set the labels
    G1lbl.setText("A :");
    // G1 and G2 visibility is not changed here, so those rows keep whatever visibility they
    // already have. The height set below is the same value gateCountMode uses for two rows.
    G2lbl.setText("C :");
    //Hide labels G3-G5
    G3lbl.setVisible(false);
    G3GatesBtn.setVisible(false);
    G3ChannelCounter.setVisible(false);
        G4lbl.setVisible(false);
    G4GatesBtn.setVisible(false);
    G4ChannelCounter.setVisible(false);
        G5lbl.setVisible(false);
    G5GatesBtn.setVisible(false);
    G5ChannelCounter.setVisible(false);
    //Set the pane size
    mAP.setPrefHeight(84);
  }

  public void setG1GatesBtnEnabled(boolean enabled) {
    // The flag is inverted into setDisable. Only the button is affected, not its label or counter,
    // and the change applies at once on the calling thread, unlike the text setters.
    G1GatesBtn.setDisable(!enabled);
  }
  public void setG2GatesBtnEnabled(boolean enabled) {
    G2GatesBtn.setDisable(!enabled);
  }
  public void setG3GatesBtnEnabled(boolean enabled) {
    G3GatesBtn.setDisable(!enabled);
  }
  public void setG4GatesBtnEnabled(boolean enabled) {
    G4GatesBtn.setDisable(!enabled);
  }
  public void setG5GatesBtnEnabled(boolean enabled) {
    G5GatesBtn.setDisable(!enabled);
  }

  /**
   * Sets all components on the fxml tree to enabled (true) or disabled (false)
   * @param enabled
   */
  public void setEnabledAll(boolean enabled) {
    // All five rows are covered, hidden ones included, so re-enabling doesn't depend on which
    // layout is active.
    G1lbl.setDisable(!enabled);
    G2lbl.setDisable(!enabled);
    G3lbl.setDisable(!enabled);
    G4lbl.setDisable(!enabled);
    G5lbl.setDisable(!enabled);
    G1GatesBtn.setDisable(!enabled);
    G2GatesBtn.setDisable(!enabled);
    G3GatesBtn.setDisable(!enabled);
    G4GatesBtn.setDisable(!enabled);
    G5GatesBtn.setDisable(!enabled);

    G1ChannelCounter.setDisable(!enabled);
    G2ChannelCounter.setDisable(!enabled);
    G3ChannelCounter.setDisable(!enabled);
    G4ChannelCounter.setDisable(!enabled);
    G5ChannelCounter.setDisable(!enabled);
  }


  public void setG1GatesBtnText(final String text) {
	    // The text change is queued on the JavaFX application thread. It therefore lands after the
	    // current handler returns, and after any style-class change made in the same sequence of
	    // calls, since those apply immediately.
	    Platform.runLater(() -> {
	      G1GatesBtn.setText(text);
	    });
	  }
	  public void setG2GatesBtnText(final String text) {
	    Platform.runLater(() -> {
	      G2GatesBtn.setText(text);
	    });
	  }
	  public void setG3GatesBtnText(final String text) {
	    Platform.runLater(() -> {
	      G3GatesBtn.setText(text);
	    });
	  }
	  public void setG4GatesBtnText(final String text) {
	    Platform.runLater(() -> {
	      G4GatesBtn.setText(text);
	    });
	  }
	  public void setG5GatesBtnText(final String text) {
	    Platform.runLater(() -> {
	      G5GatesBtn.setText(text);
	    });
	  }
  public void setG1ButtonGreen() {
	  // updateNGSButtons and clearNGS choose green when a side holds gates and blue when it is
	  // empty; updateSortGateColors may then replace green with a Click* class.
	  G1GatesBtn.getStyleClass().clear();
	    G1GatesBtn.getStyleClass().add("GreenButton");
  }
  public void setG1ButtonBlue() {
	  G1GatesBtn.getStyleClass().clear();
	  G1GatesBtn.getStyleClass().add("BlueButton");
   }
  
  public void setG2ButtonGreen() {
	  G2GatesBtn.getStyleClass().clear();
	  G2GatesBtn.getStyleClass().add("GreenButton");
  }
  public void setG2ButtonBlue() {
	  G2GatesBtn.getStyleClass().clear();
	  G2GatesBtn.getStyleClass().add("BlueButton");
  }
  
  public void setG3ButtonGreen() {
	  G3GatesBtn.getStyleClass().clear();
	  G3GatesBtn.getStyleClass().add("GreenButton");
  }
  public void setG3ButtonBlue() {
	  G3GatesBtn.getStyleClass().clear();
	  G3GatesBtn.getStyleClass().add("BlueButton");
  }
  
  public void setG4ButtonGreen() {
	  G4GatesBtn.getStyleClass().clear();
	  G4GatesBtn.getStyleClass().add("GreenButton");
  }
  public void setG4ButtonBlue() {
	  G4GatesBtn.getStyleClass().clear();
	  G4GatesBtn.getStyleClass().add("BlueButton");
  }
  
  public void setG5ButtonGreen() {
	  G5GatesBtn.getStyleClass().clear();
	  G5GatesBtn.getStyleClass().add("GreenButton");
  }
  public void setG5ButtonBlue() {
	  G5GatesBtn.getStyleClass().clear();
	  G5GatesBtn.getStyleClass().add("BlueButton");
  }
  
  public void setG1ButtonColor(Color color) {
	  // Matching uses java.awt.Color.equals, which compares the packed RGB value including alpha.
	  // A colour therefore maps only when it is opaque and has exactly one of the ten listed
	  // component sets; for example, Color(255,0,255) gives ClickPink. Any other colour leaves the
	  // button's classes as they were.
	  if(color.equals(new Color(0,102,255)))
	  {
		  //Blue
		  G1GatesBtn.getStyleClass().clear();
		  G1GatesBtn.getStyleClass().add("ClickBlue");
		  
	  }
	  else if(color.equals(new Color(255,0,255)))
	  {
		  //Pink
		  G1GatesBtn.getStyleClass().clear();
		  G1GatesBtn.getStyleClass().add("ClickPink");
	  }
	  else if(color.equals(new Color(102,255,0)))
	  {
		  //Light Green
		  G1GatesBtn.getStyleClass().clear();
		  G1GatesBtn.getStyleClass().add("ClickLightGreen");
	  }
	  else if(color.equals(new Color(255,51,0)))
	  {
		  //Orange
		  G1GatesBtn.getStyleClass().clear();
		  G1GatesBtn.getStyleClass().add("ClickOrange");
	  }
	  else if(color.equals(new Color(101,67,33)))
	  {
		  //Dark Brown
		  G1GatesBtn.getStyleClass().clear();
		  G1GatesBtn.getStyleClass().add("ClickDarkBrown");
	  }
	  else if(color.equals(new Color(255,255,51)))
	  {
		  //Yellow
		  G1GatesBtn.getStyleClass().clear();
		  G1GatesBtn.getStyleClass().add("ClickYellow");
	  }
	  else if(color.equals(new Color(51,255,255)))
	  {
		  //Sky
		  G1GatesBtn.getStyleClass().clear();
		  G1GatesBtn.getStyleClass().add("ClickSky");
	  }
	  else if(color.equals(new Color(255,153,153)))
	  {
		  //Sal Goo
		  G1GatesBtn.getStyleClass().clear();
		  G1GatesBtn.getStyleClass().add("ClickSalGoo");
	  }
	  else if(color.equals(new Color(102,0,102)))
	  {
		  //Purple
		  G1GatesBtn.getStyleClass().clear();
		  G1GatesBtn.getStyleClass().add("ClickPurple");
	  }
	  else if(color.equals(new Color(204,0,51)))
	  {
		  //Red
		  G1GatesBtn.getStyleClass().clear();
		  G1GatesBtn.getStyleClass().add("ClickRed");
	  }

  }
  public void setG2ButtonColor(Color color) {
	  // Same mapping as setG1ButtonColor, applied to the G2 button.
	  if(color.equals(new Color(0,102,255)))
	  {
		  //Blue
		  G2GatesBtn.getStyleClass().clear();
		  G2GatesBtn.getStyleClass().add("ClickBlue");
	  }
	  else if(color.equals(new Color(255,0,255)))
	  {
		  //Pink
		  G2GatesBtn.getStyleClass().clear();
		  G2GatesBtn.getStyleClass().add("ClickPink");
	  }
	  else if(color.equals(new Color(102,255,0)))
	  {
		  //Light Green
		  G2GatesBtn.getStyleClass().clear();
		  G2GatesBtn.getStyleClass().add("ClickLightGreen");
	  }
	  else if(color.equals(new Color(255,51,0)))
	  {
		  //Orange
		  G2GatesBtn.getStyleClass().clear();
		  G2GatesBtn.getStyleClass().add("ClickOrange");
	  }
	  else if(color.equals(new Color(101,67,33)))
	  {
		  //Dark Brown
		  G2GatesBtn.getStyleClass().clear();
		  G2GatesBtn.getStyleClass().add("ClickDarkBrown");
	  }
	  else if(color.equals(new Color(255,255,51)))
	  {
		  //Yellow
		  G2GatesBtn.getStyleClass().clear();
		  G2GatesBtn.getStyleClass().add("ClickYellow");
	  }
	  else if(color.equals(new Color(51,255,255)))
	  {
		  //Sky
		  G2GatesBtn.getStyleClass().clear();
		  G2GatesBtn.getStyleClass().add("ClickSky");
	  }
	  else if(color.equals(new Color(255,153,153)))
	  {
		  //Sal Goo
		  G2GatesBtn.getStyleClass().clear();
		  G2GatesBtn.getStyleClass().add("ClickSalGoo");
	  }
	  else if(color.equals(new Color(102,0,102)))
	  {
		  //Purple
		  G2GatesBtn.getStyleClass().clear();
		  G2GatesBtn.getStyleClass().add("ClickPurple");
	  }
	  else if(color.equals(new Color(204,0,51)))
	  {
		  //Red
		  G2GatesBtn.getStyleClass().clear();
		  G2GatesBtn.getStyleClass().add("ClickRed");
	  }

  }
  public void setG3ButtonColor(Color color) {
	  // Same mapping as setG1ButtonColor, applied to the G3 button.
	  if(color.equals(new Color(0,102,255)))
	  {
		  //Blue
		  G3GatesBtn.getStyleClass().clear();
		  G3GatesBtn.getStyleClass().add("ClickBlue");
	  }
	  else if(color.equals(new Color(255,0,255)))
	  {
		  //Pink
		  G3GatesBtn.getStyleClass().clear();
		  G3GatesBtn.getStyleClass().add("ClickPink");
	  }
	  else if(color.equals(new Color(102,255,0)))
	  {
		  //Light Green
		  G3GatesBtn.getStyleClass().clear();
		  G3GatesBtn.getStyleClass().add("ClickLightGreen");
	  }
	  else if(color.equals(new Color(255,51,0)))
	  {
		  //Orange
		  G3GatesBtn.getStyleClass().clear();
		  G3GatesBtn.getStyleClass().add("ClickOrange");
	  }
	  else if(color.equals(new Color(101,67,33)))
	  {
		  //Dark Brown
		  G3GatesBtn.getStyleClass().clear();
		  G3GatesBtn.getStyleClass().add("ClickDarkBrown");
	  }
	  else if(color.equals(new Color(255,255,51)))
	  {
		  //Yellow
		  G3GatesBtn.getStyleClass().clear();
		  G3GatesBtn.getStyleClass().add("ClickYellow");
	  }
	  else if(color.equals(new Color(51,255,255)))
	  {
		  //Sky
		  G3GatesBtn.getStyleClass().clear();
		  G3GatesBtn.getStyleClass().add("ClickSky");
	  }
	  else if(color.equals(new Color(255,153,153)))
	  {
		  //Sal Goo
		  G3GatesBtn.getStyleClass().clear();
		  G3GatesBtn.getStyleClass().add("ClickSalGoo");
	  }
	  else if(color.equals(new Color(102,0,102)))
	  {
		  //Purple
		  G3GatesBtn.getStyleClass().clear();
		  G3GatesBtn.getStyleClass().add("ClickPurple");
	  }
	  else if(color.equals(new Color(204,0,51)))
	  {
		  //Red
		  G3GatesBtn.getStyleClass().clear();
		  G3GatesBtn.getStyleClass().add("ClickRed");
	  }

  }
  public void setG4ButtonColor(Color color) {
	  // Same mapping as setG1ButtonColor, applied to the G4 button.
	  if(color.equals(new Color(0,102,255)))
	  {
		  //Blue
		  G4GatesBtn.getStyleClass().clear();
		  G4GatesBtn.getStyleClass().add("ClickBlue");
	  }
	  else if(color.equals(new Color(255,0,255)))
	  {
		  //Pink
		  G4GatesBtn.getStyleClass().clear();
		  G4GatesBtn.getStyleClass().add("ClickPink");
	  }
	  else if(color.equals(new Color(102,255,0)))
	  {
		  //Light Green
		  G4GatesBtn.getStyleClass().clear();
		  G4GatesBtn.getStyleClass().add("ClickLightGreen");
	  }
	  else if(color.equals(new Color(255,51,0)))
	  {
		  //Orange
		  G4GatesBtn.getStyleClass().clear();
		  G4GatesBtn.getStyleClass().add("ClickOrange");
	  }
	  else if(color.equals(new Color(101,67,33)))
	  {
		  //Dark Brown
		  G4GatesBtn.getStyleClass().clear();
		  G4GatesBtn.getStyleClass().add("ClickDarkBrown");
	  }
	  else if(color.equals(new Color(255,255,51)))
	  {
		  //Yellow
		  G4GatesBtn.getStyleClass().clear();
		  G4GatesBtn.getStyleClass().add("ClickYellow");
	  }
	  else if(color.equals(new Color(51,255,255)))
	  {
		  //Sky
		  G4GatesBtn.getStyleClass().clear();
		  G4GatesBtn.getStyleClass().add("ClickSky");
	  }
	  else if(color.equals(new Color(255,153,153)))
	  {
		  //Sal Goo
		  G4GatesBtn.getStyleClass().clear();
		  G4GatesBtn.getStyleClass().add("ClickSalGoo");
	  }
	  else if(color.equals(new Color(102,0,102)))
	  {
		  //Purple
		  G4GatesBtn.getStyleClass().clear();
		  G4GatesBtn.getStyleClass().add("ClickPurple");
	  }
	  else if(color.equals(new Color(204,0,51)))
	  {
		  //Red
		  G4GatesBtn.getStyleClass().clear();
		  G4GatesBtn.getStyleClass().add("ClickRed");
	  }

  }
  public void setG5ButtonColor(Color color) {
	  // Same mapping as setG1ButtonColor, applied to the G5 button.
	  if(color.equals(new Color(0,102,255)))
	  {
		  //Blue
		  G5GatesBtn.getStyleClass().clear();
		  G5GatesBtn.getStyleClass().add("ClickBlue");
	  }
	  else if(color.equals(new Color(255,0,255)))
	  {
		  //Pink
		  G5GatesBtn.getStyleClass().clear();
		  G5GatesBtn.getStyleClass().add("ClickPink");
	  }
	  else if(color.equals(new Color(102,255,0)))
	  {
		  //Light Green
		  G5GatesBtn.getStyleClass().clear();
		  G5GatesBtn.getStyleClass().add("ClickLightGreen");
	  }
	  else if(color.equals(new Color(255,51,0)))
	  {
		  //Orange
		  G5GatesBtn.getStyleClass().clear();
		  G5GatesBtn.getStyleClass().add("ClickOrange");
	  }
	  else if(color.equals(new Color(101,67,33)))
	  {
		  //Dark Brown
		  G5GatesBtn.getStyleClass().clear();
		  G5GatesBtn.getStyleClass().add("ClickDarkBrown");
	  }
	  else if(color.equals(new Color(255,255,51)))
	  {
		  //Yellow
		  G5GatesBtn.getStyleClass().clear();
		  G5GatesBtn.getStyleClass().add("ClickYellow");
	  }
	  else if(color.equals(new Color(51,255,255)))
	  {
		  //Sky
		  G5GatesBtn.getStyleClass().clear();
		  G5GatesBtn.getStyleClass().add("ClickSky");
	  }
	  else if(color.equals(new Color(255,153,153)))
	  {
		  //Sal Goo
		  G5GatesBtn.getStyleClass().clear();
		  G5GatesBtn.getStyleClass().add("ClickSalGoo");
	  }
	  else if(color.equals(new Color(102,0,102)))
	  {
		  //Purple
		  G5GatesBtn.getStyleClass().clear();
		  G5GatesBtn.getStyleClass().add("ClickPurple");
	  }
	  else if(color.equals(new Color(204,0,51)))
	  {
		  //Red
		  G5GatesBtn.getStyleClass().clear();
		  G5GatesBtn.getStyleClass().add("ClickRed");
	  }

  }
  

  public void setG1ChannelCounter(final String value) {
    // The value is shown as given, and the update is queued on the JavaFX application thread like
    // the button text setters.
    Platform.runLater(() -> {
      G1ChannelCounter.setText(value);
    });
  }

  public void setG2ChannelCounter(final String value) {
    Platform.runLater(() -> {
      G2ChannelCounter.setText(value);
    });
  }

  public void setG3ChannelCounter(final String value) {
    Platform.runLater(() -> {
      G3ChannelCounter.setText(value);
    });
  }

  public void setG4ChannelCounter(final String value) {
    Platform.runLater(() -> {
      G4ChannelCounter.setText(value);
    });
  }

  public void setG5ChannelCounter(final String value) {
    Platform.runLater(() -> {
      G5ChannelCounter.setText(value);
    });
  }

  /**
   * Returns the TitledPane wrapper rather than mAP; this is the node callers place in the scene.
   */
  public TitledPane getRealRoot() {
    return Rootpane;
  }

  private void init() {
    // The path goes through the class loader, so it is relative to the classpath root without a
    // leading slash. setController must precede load so that the @FXML fields of this instance
    // receive the loaded nodes.
    final FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/SortPanel.fxml"));
    loader.setController(this);

    try {
      loader.load();
    } catch (IOException ex) {
      // The exception is only logged. The constructor then carries on with null fields, and its
      // first access to a button throws NullPointerException.
      log.error("Loading fxml/SortPanel.fxml", ex);
    }
  }

  public void deleteSortGate(NanoGate gate) {
    // Each side is checked on its own, with no else, so a gate held by several sides is removed
    // from each and every affected button is refreshed. Null lists are skipped, and a gate held by
    // no side changes nothing. The index passed to updateNGSButtons is zero-based, 0 for G1
    // through 4 for G5.
    if (sortingControlsModel.getG1Gates() != null && sortingControlsModel.getG1Gates().contains(gate))
    {
      sortingControlsModel.getG1Gates().remove(gate);
      updateNGSButtons(0);
    }
    if (sortingControlsModel.getG2Gates() != null && sortingControlsModel.getG2Gates().contains(gate))
    {
      sortingControlsModel.getG2Gates().remove(gate);
      updateNGSButtons(1);
    }
    if (sortingControlsModel.getG3Gates() != null && sortingControlsModel.getG3Gates().contains(gate))
    {
      sortingControlsModel.getG3Gates().remove(gate);
      updateNGSButtons(2);
    }
    if (sortingControlsModel.getG4Gates() != null && sortingControlsModel.getG4Gates().contains(gate))
    {
      sortingControlsModel.getG4Gates().remove(gate);
      updateNGSButtons(3);
    }
    if (sortingControlsModel.getG5Gates() != null && sortingControlsModel.getG5Gates().contains(gate))
    {
      sortingControlsModel.getG5Gates().remove(gate);
      updateNGSButtons(4);
    }
  }

  public void resetSortGate()
  {
    // Lists are cleared from G5 down to G1, each followed by a refresh of its button. The
    // sort-button check in updateNGSButtons fires once G1 and G2 are both empty, so at the latest
    // on the final call. Unlike deleteSortGate, no null checks are made, so every list must exist.
    sortingControlsModel.getG5Gates().clear();
    updateNGSButtons(4);
    sortingControlsModel.getG4Gates().clear();
    updateNGSButtons(3);
    sortingControlsModel.getG3Gates().clear();
    updateNGSButtons(2);
    sortingControlsModel.getG2Gates().clear();
    updateNGSButtons(1);
    sortingControlsModel.getG1Gates().clear();
    updateNGSButtons(0);
  }


  /**
   * i is the zero-based side index, 0 for G1 through 4 for G5; any other value only runs the
   * sort-button check. That check looks at G1 and G2 alone, so gates held only on G3–G5 don't stop
   * the disable. This method only ever disables the sort button; clearNGS is what enables it.
   */
  public void updateNGSButtons(int i)
  {
      //disable button if gates are empty
      if(sortingControlsModel.getG2Gates().size() == 0 && sortingControlsModel.getG1Gates().size() == 0 )
      {
        NanoGUI.returnGUI().mSortButtonFX.setDisable(true);
      }
    //update G1GatesBtn
      if (i == 0)
      {
       // The text starts as the empty-side message and becomes "" once the side has gates, after
       // which each name and a space are appended. For example, gates named R1 and R2 give "R1 R2
       // ", with a trailing space.
       String gtext = "No Gates Selected";
        if (sortingControlsModel.getG1Gates().size() > 0)
        {
          gtext = "";
          setG1ButtonGreen();
        }
        else
        {
          setG1ButtonBlue();
        }
        for (NanoGate g : sortingControlsModel.getG1Gates())
        {
          gtext += g.getName() + " ";
        }
        setG1GatesBtnText(gtext);
      }
      //update G2GatesBtn
      else if (i == 1)
      {
        String gtext = "No Gates Selected";
        if (sortingControlsModel.getG2Gates().size() > 0)
        {
          gtext = "";
          setG2ButtonGreen();
        }
        else
        {
          setG2ButtonBlue();
        }
        for (NanoGate g : sortingControlsModel.getG2Gates())
        {
          gtext += g.getName() + " ";
        }
        setG2GatesBtnText(gtext);
      }
      //update G3GatesBtn
      else if (i == 2) {
        // Same text and style rules as G1, applied to index 2.
        String gtext = "No Gates Selected";
        if (sortingControlsModel.getG3Gates().size() > 0) {
          gtext = "";
          setG3ButtonGreen();
        } else {
          setG3ButtonBlue();
        }
        for (NanoGate g : sortingControlsModel.getG3Gates()) {
          gtext += g.getName() + " ";
        }
        setG3GatesBtnText(gtext);
      }
      //update G4GatesBtn
      else if (i == 3) {
        // Same text and style rules as G1, applied to index 3.
        String gtext = "No Gates Selected";
        if (sortingControlsModel.getG4Gates().size() > 0) {
          gtext = "";
          setG4ButtonGreen();
        } else {
          setG4ButtonBlue();
        }
        for (NanoGate g : sortingControlsModel.getG4Gates()) {
          gtext += g.getName() + " ";
        }
        setG4GatesBtnText(gtext);
      }
      //update G5GatesBtn
      else if (i == 4) {
        // Same text and style rules as G1, applied to index 4.
        String gtext = "No Gates Selected";
        if (sortingControlsModel.getG5Gates().size() > 0) {
          gtext = "";
          setG5ButtonGreen();
        } else {
          setG5ButtonBlue();
        }
        for (NanoGate g : sortingControlsModel.getG5Gates()) {
          gtext += g.getName() + " ";
        }
        setG5GatesBtnText(gtext);
      }
  }

  /**
   * Returns the controller's own model instance, so callers see and change the same lists the
   * buttons display; after changing them, call updateNGSButtons or clearNGS to repaint.
   */
  public SortingControlsModel getModel()
  {
    return this.sortingControlsModel;
  }

  public void clearNGS(NanoSortGateSelectorDialog ngs)
  {
    // The same string is reused as the empty-side text by every branch below.
    String gtext = "No Gates Selected";
    //Check if all are empty
    if (sortingControlsModel.getG1Gates().size() == 0 &&  sortingControlsModel.getG2Gates().size() == 0
      && sortingControlsModel.getG3Gates().size() == 0 && sortingControlsModel.getG4Gates().size() == 0
      && sortingControlsModel.getG5Gates().size() == 0)
    {
        // Runs only when all five lists are empty: every button gets the empty text and the blue
        // class.
        setG1GatesBtnText(gtext);
        setG2GatesBtnText(gtext);
        setG3GatesBtnText(gtext);
        setG4GatesBtnText(gtext);
        setG5GatesBtnText(gtext);
        setG1ButtonBlue();
        setG2ButtonBlue();
        setG3ButtonBlue();
        setG4ButtonBlue();
        setG5ButtonBlue();
        // Sorting is disabled. Unless the workflow is calibrating, null gate lists are sent to the
        // hardware. This path returns before the colour update, the gallery refresh and the
        // clearing of any dialog field.
        NanoGUI.returnGUI().mSortButtonFX.setDisable(true);
        // Send an updated gate list to hardware if we are not in a calibration state--- Send NULL
        if (NanoGUIModel.getWolfStatus() != WorkflowStatus.CALIBRATING)
          NanoGUI.returnGUI().getHardwareConnectionController().sendSortingGates(null,null);
        return;
    }

    // No dialog given: refresh every button
    if (ngs == null)
    {
      // A null dialog refreshes every button in the order G2, G1, G3, G4, G5. It then returns
      // early, so colours, the gallery and the sort button are left untouched.
      if (sortingControlsModel.getG2Gates().size() > 0)
      {
        gtext = "";
        setG2ButtonGreen();
      } else
      {
        setG2ButtonBlue();
      }
      for (NanoGate g : sortingControlsModel.getG2Gates())
      {
        gtext += g.getName() + " ";
      }
      setG2GatesBtnText(gtext);
      // Resetting gtext is required because the previous side left it holding that side's names.
      gtext = "No Gates Selected";
      if (sortingControlsModel.getG1Gates().size() > 0)
      {
        gtext = "";
        setG1ButtonGreen();
      } else
      {
        setG1ButtonBlue();
      }
      for (NanoGate g : sortingControlsModel.getG1Gates())
      {
        gtext += g.getName() + " ";
      }
      setG1GatesBtnText(gtext);
      gtext = "No Gates Selected";
      if (sortingControlsModel.getG3Gates().size() > 0)
      {
        gtext = "";
        setG3ButtonGreen();
      } else
      {
        setG3ButtonBlue();
      }
      for (NanoGate g : sortingControlsModel.getG3Gates())
      {
        gtext += g.getName() + " ";
      }
      setG3GatesBtnText(gtext);
      gtext = "No Gates Selected";
      if (sortingControlsModel.getG4Gates().size() > 0)
      {
        gtext = "";
        setG4ButtonGreen();
      } else
      {
        setG4ButtonBlue();
      }
      for (NanoGate g : sortingControlsModel.getG4Gates())
      {
        gtext += g.getName() + " ";
      }
      setG4GatesBtnText(gtext);
      gtext = "No Gates Selected";
      if (sortingControlsModel.getG5Gates().size() > 0)
      {
        gtext = "";
        setG5ButtonGreen();
      } else
      {
        setG5ButtonBlue();
      }
      for (NanoGate g : sortingControlsModel.getG5Gates())
      {
        gtext += g.getName() + " ";
      }
      setG5GatesBtnText(gtext);
      return;
      }

    // Refresh only the button belonging to the given dialog
    else if (ngs.equals(G2NGSFX))
    {
      // The field is nulled so the next button click doesn't call closeDialog on a finished
      // dialog. Dialogs are matched in the order G2, G1, G3, G4, G5, and if ngs matches none, no
      // button is refreshed. After this chain the method always reapplies gate colours, then
      // refreshes the gallery and enables the sort button; because the colours come after the
      // green class is set, a matching Click* class replaces green.
      G2NGSFX = null;
      gtext = "No Gates Selected";
      if (sortingControlsModel.getG2Gates().size() > 0)
      {
        gtext = "";
        setG2ButtonGreen();
      } else
      {
        setG2ButtonBlue();
      }
      for (NanoGate g : sortingControlsModel.getG2Gates()) {
        gtext += g.getName() + " ";
      }
      setG2GatesBtnText(gtext);
    }
    else if (ngs.equals(G1NGSFX)) {
      G1NGSFX = null;
      gtext = "No Gates Selected";
      if (sortingControlsModel.getG1Gates().size() > 0) {
        gtext = "";
        setG1ButtonGreen();
      } else {
        setG1ButtonBlue();
      }
      for (NanoGate g : sortingControlsModel.getG1Gates()) {
        gtext += g.getName() + " ";
      }
      setG1GatesBtnText(gtext);
    }
    else if (ngs.equals(G3NGSFX)) {
      G3NGSFX = null;
      gtext = "No Gates Selected";
      if (sortingControlsModel.getG3Gates().size() > 0) {
        gtext = "";
        setG3ButtonGreen();
      } else {
        setG3ButtonBlue();
      }
      for (NanoGate g : sortingControlsModel.getG3Gates()) {
        gtext += g.getName() + " ";
      }
      setG3GatesBtnText(gtext);
    }
    else if (ngs.equals(G4NGSFX)) {
      G4NGSFX = null;
      gtext = "No Gates Selected";
      if (sortingControlsModel.getG4Gates().size() > 0) {
        gtext = "";
        setG4ButtonGreen();
      } else {
        setG4ButtonBlue();
      }
      for (NanoGate g : sortingControlsModel.getG4Gates()) {
        gtext += g.getName() + " ";
      }
      setG4GatesBtnText(gtext);
    }
    else if (ngs.equals(G5NGSFX)) {
      G5NGSFX = null;
      gtext = "No Gates Selected";
      if (sortingControlsModel.getG5Gates().size() > 0) {
        gtext = "";
        setG5ButtonGreen();
      } else {
        setG5ButtonBlue();
      }
      for (NanoGate g : sortingControlsModel.getG5Gates()) {
        gtext += g.getName() + " ";
      }
      setG5GatesBtnText(gtext);
    }

    // Update gate colors
      updateSortGateColors();
    // Refresh the gallery
    NanoGUI.returnGUI().gallery.completeUpdate();
      // Ensure the sort button is enabled
    NanoGUI.returnGUI().mSortButtonFX.setDisable(false);

  }

  private void updateSortGateColors()
  {
    // For each side, every non-black gate overrides the class set by the one before, so the last
    // non-black gate in the list decides. For example, gates coloured black, pink and red give
    // ClickRed. A side whose gates are all black keeps its green or blue class.
    for (NanoGate gate: sortingControlsModel.getG1Gates())
    {
      if (!gate.getC().equals( Color.BLACK))
      {
        setG1ButtonColor(gate.getC());
      }
    }
    for (NanoGate gate: sortingControlsModel.getG2Gates())
    {
      if (!gate.getC().equals( Color.BLACK))
      {
        setG2ButtonColor(gate.getC());
      }
    }
    for (NanoGate gate: sortingControlsModel.getG3Gates())
    {
      if (!gate.getC().equals( Color.BLACK))
      {
        setG3ButtonColor(gate.getC());
      }
    }
    for (NanoGate gate: sortingControlsModel.getG4Gates())
    {
      if (!gate.getC().equals( Color.BLACK))
      {
        setG4ButtonColor(gate.getC());
      }
    }
    for (NanoGate gate: sortingControlsModel.getG5Gates())
    {
      if (!gate.getC().equals( Color.BLACK))
      {
        setG5ButtonColor(gate.getC());
      }
    }
  }
  /**
   * The setters only replace the reference and close nothing; only the button handlers close a
   * previously opened dialog.
   */
  public NanoSortGateSelectorDialog getG2NGSFX() {
    return G2NGSFX;
  }

  public void setG2NGSFX(NanoSortGateSelectorDialog g2NGSFX) {
    G2NGSFX = g2NGSFX;
  }

  public NanoSortGateSelectorDialog getG1NGSFX() {
    return G1NGSFX;
  }

  public void setG1NGSFX(NanoSortGateSelectorDialog g1NGSFX) {
    G1NGSFX = g1NGSFX;
  }

  public NanoSortGateSelectorDialog getG3NGSFX() {
    return G3NGSFX;
  }

  public void setG3NGSFX(NanoSortGateSelectorDialog g3NGSFX) {
    G3NGSFX = g3NGSFX;
  }

  public NanoSortGateSelectorDialog getG4NGSFX() {
    return G4NGSFX;
  }

  public void setG4NGSFX(NanoSortGateSelectorDialog g4NGSFX) {
    G4NGSFX = g4NGSFX;
  }

  public NanoSortGateSelectorDialog getG5NGSFX() {
    return G5NGSFX;
  }

  public void setG5NGSFX(NanoSortGateSelectorDialog g5NGSFX) {
    G5NGSFX = g5NGSFX;
  }

}
