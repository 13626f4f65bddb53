/*
 * Wraps an FXML-defined panel of FCS statistics labels and a file tree in a titled pane. The
 * constructor loads the FXML with this object as its controller, which fills the @FXML fields. It
 * then places mBox in the pane and adds the NanoFileTree_fx root to VBoxForTree on the JavaFX
 * thread. The setters post label text through Platform.runLater, so they can be called from any
 * thread.
 */
package gui_controller;

import controller.wolf.ApplicationLaserCombo;

import gui.NanoGUI;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NanoFileFolderSelectorController{
    private static final  Logger log = LogManager.getLogger(NanoFileFolderSelectorController.class);
    
    private TitledPane Rootpane;

    @FXML private VBox mBox;
   
    @FXML private Label countLabel;
    @FXML private Label volumeLabel;
    @FXML private Label timeLabel;
    @FXML private Label eventsPerSecLabel;
    @FXML private Label eventsPerULLabel;
    @FXML private VBox VBoxForTree;
    private NanoFileTree_fx mNanoFileTreeFX;

    public NanoFileFolderSelectorController(NanoGUI gui, ApplicationLaserCombo appLaserCombo) {
        
        // Must come before setContent below, because mBox is only set once the FXML has loaded.
        init();
        
        Rootpane = new TitledPane();
       Rootpane.setText("FCS Files");
       Rootpane.setStyle("-fx-background-color: #eeeeee; -fx-text-fill: #1b75bc;");
       Rootpane.setContent(mBox);
        
        mNanoFileTreeFX = new NanoFileTree_fx(gui, this, appLaserCombo);
         // Added later on the JavaFX thread, so the tree may not be visible right after
         // construction.
         Platform.runLater(() -> {
            VBoxForTree.getChildren().add(mNanoFileTreeFX.getRoot());
           });   
    }

    public void setCount(String value) {
          Platform.runLater(() -> {
            countLabel.setText(value);
         });
       
   }

    public void setvolume(String value) {
       Platform.runLater(() -> {
            volumeLabel.setText(value);
         });
   }

    public void setTime(String value) {
      Platform.runLater(() -> {
            timeLabel.setText(value);
         });
  }

    public void setPerSec(String value) { 
     Platform.runLater(() -> {
            eventsPerSecLabel.setText(value);
          });

  }

    public void setPerUL(String value) {
     Platform.runLater(() -> {
            eventsPerULLabel.setText(value);
         });
  }
  

    public NanoFileTree_fx getFilePane() {
        return mNanoFileTreeFX;
    }


   
  public Label getEventULLabel() {
       return eventsPerULLabel ;
   }

   public Label getEventSecLabel() {
       return eventsPerSecLabel ;
   }

   public TitledPane getRealRoot() {
        return Rootpane;
    }


    private void init() {
        // Resolved through the class loader, so the path is relative to the classpath root with no
        // leading slash.
        FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/NanoFileFolderSelector.fxml"));
        // Setting the controller before load lets the loader inject the @FXML fields into this
        // instance.
        loader.setController(this);
       
        try {
            loader.load();
        } catch (IOException ex) {
            log.error("Trying to load: fxml/NanoFileFolderSelector.fxml", ex);
       }
       
    }
}
