package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import java.util.ArrayList;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import model.MultiFileTableModel;
import model.data.IFCSFacade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modal dialog that lists FCS files in a table and lets the user pick several. showDialog blocks
 * until the dialog closes, after which getSelectedFCSFiles holds the picked files.
 */
public class SelectMultipleFileDialog_fx_controller {

    private static final Logger log = LogManager.getLogger(SelectMultipleFileDialog_fx_controller.class);
    private static final long serialVersionUID = 1L;

    private ArrayList<IFCSFacade> listFCS;

    // Main JFX VBox holding the Flowpane and the save/cancel hbox together
    VBox rootBox = new VBox();
    Stage dialog;

    // JFX buttons for save and cancel.
    Button SaveButton, CancelButton;

    //JFX Flow Pane
    FlowPane mFlowPane;

    //HBox for the save and cancel buttons
    HBox mHBox;

    //Custom JFX table view for fcs file
    MultipleFileTable mTable;

    //ArrayList to store model for the rowSelector Table View. Easy for setItem in model.
    ArrayList<MultiFileTableModel> models;

    public SelectMultipleFileDialog_fx_controller(Iterable<IFCSFacade> fcsIterable, String title, String buttonName, Optional<String> placeholderText) {

        this.rootBox.setPrefSize(340, 350);
        this.dialog = new Stage();
        // The stage must exist before this call, because createScene sets its scene. Children
        // added to rootBox afterwards still appear, since the scene holds rootBox itself.
        this.createScene();

        //JFX tags
        this.rootBox.setAlignment(Pos.CENTER);
        this.rootBox.setSpacing(10);
        this.rootBox.setPadding(new Insets(0, 35, 0, 35));

        // Flowpane and save/cancel buttons
        this.mFlowPane = new FlowPane();
        this.mFlowPane.setPrefSize(300, 280);
        this.mFlowPane.setStyle("-fx-border-color: black; -fx-border-width: 0.5;");

        this.mHBox = new HBox();
        this.mHBox.setSpacing(30);
        this.mHBox.setAlignment(Pos.CENTER);

        this.SaveButton = new Button(buttonName);
        this.CancelButton = new Button("Cancel");

        // Set button width then set actions for the buttons.
        this.SaveButton.setPrefWidth(100);
        this.CancelButton.setPrefWidth(100);
        this.setUpButtonAction();

        // model passing in to the MultpleFileTable and add the list FCS to the table.
        models = new ArrayList<>();

        for(IFCSFacade fcs: fcsIterable) {

            models.add(new MultiFileTableModel(fcs));
        }

        mTable = new MultipleFileTable(models);

        // Add the table to the flowpane.
        this.mFlowPane.getChildren().add(mTable);
        // Without placeholder text, an empty table keeps its default placeholder.
        if(placeholderText.isPresent())
        {
            Label placeholder = new Label(placeholderText.get());
            mTable.setPlaceholder(placeholder);
        }

        // Set to JFX stage for the table view diag.
        this.dialog.setTitle(title);

        // Add the buttons to the HBox.
        this.mHBox.getChildren().addAll(this.SaveButton, this.CancelButton);

        //Add the tableView and buttons to the rootbox
        this.rootBox.getChildren().addAll(mFlowPane, this.mHBox);

        this.dialog.setAlwaysOnTop(true);

        this.dialog.setResizable(false);

        // JavaFX only accepts a modality before the stage is first shown, so it is set here in the
        // constructor.
        this.dialog.initModality(Modality.APPLICATION_MODAL);

        //Set JavaFX Icon
        dialog.getIcons().add(new Image("images/Icon.png"));
    }

    private void setUpButtonAction(){

        SaveButton.setOnAction(event ->{

            // The list is rebuilt on every save. Null rows and rows with no FCS are logged and
            // skipped, so the list can be empty.
            listFCS = new ArrayList<IFCSFacade>();

            for(MultiFileTableModel model : mTable.getSelectionModel().getSelectedItems())
            {
                if(model==null)
                {
                    log.error("MultiFileTableModel is null");
                    continue;
                }

                IFCSFacade fcs = model.getFCS();

                if(fcs==null)
                {
                    log.error("FCS is null");
                    continue;
                }

                listFCS.add(fcs);
            }

            // Close the stage once the selection is stored.
            dialog.close();

        });

        CancelButton.setOnAction(event ->{

            // Close this dialog without storing a selection.
            dialog.close();
        });
    }

    /**
     * Returns null when the dialog was cancelled or closed without saving, because listFCS is only
     * assigned in the save handler.
     */
    public ArrayList<IFCSFacade> getSelectedFCSFiles(){

        return this.listFCS;
    }

    /**
     * Blocks the caller until the dialog closes, so the selection can be read straight after this
     * returns.
     */
    public void showDialog(){

        // Show the stage on the JavaFX application thread and wait until it closes.
        PlatformImpl.runAndWait(() ->{
            this.dialog.showAndWait();
        });

    }

    public void createScene() {

        Scene dialogScene = new Scene(this.rootBox);
        this.rootBox.getStylesheets().add("/css/SelectMultipleFileDialog.css");
        this.dialog.setScene(dialogScene);
    }
}
