/*
 * Builds a modal "Select Gates" window that shows the caller's gates in a GateSelectorTable with a
 * checkbox per row and reports what the user chose. The constructor filters the list, turns each
 * remaining gate into a GateSelectModel row, pre-checks rows that match preSelectedGates, and
 * wires the Apply, Cancel and window-close actions. After showDialog returns, callers read
 * getIsCancelled and getSelectedGates. The table rows and getSelectedGates share the same
 * GateSelectModel objects, so checkbox changes reach the result.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import gui.HelperMethods;
import gui.NanoGUIGetter;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import model.GateSelectModel;
import model.data.NanoGate;

import utilities.Constants;

public class GateSelectorDialogFX  {

    VBox rootBox=new VBox();
    Stage dialog;
    private static final long serialVersionUID = 1L;

    private GateSelectorTable grid;
    private boolean mIsCancelled;
    private ArrayList<GateSelectModel> models;
    private ArrayList<NanoGate> gatesForTable;
    private ArrayList<NanoGate> gatesForResult;

    /**
     * Holds the caller's unfiltered list, so getSelectedGates hands back the caller's own gate
     * objects rather than copies.
     */
    private ArrayList<NanoGate> Allgates;

    public GateSelectorDialogFX(final ArrayList<NanoGate> gates, final ArrayList<NanoGate> usedGates,
                                 final ArrayList<NanoGate> preSelectedGates) {

        rootBox.setPrefSize(620,415);
        dialog = new Stage();
        createScene();

        mIsCancelled = false;

        Allgates=gates;
        models= new ArrayList<GateSelectModel>();
        // Create a local gate list so fliter will not modify the original one
        // used for table show and check.
        gatesForTable= new ArrayList<NanoGate>();

        dialog.setTitle("Select Gates");
        dialog.setAlwaysOnTop(true);
        dialog.getIcons().add(new Image("images/Icon.png"));
        dialog.setResizable(false);
        dialog.initModality(Modality.APPLICATION_MODAL);
        // Generate the table.
        // Fliter out the unable gates.
        if (gates != null) {
            // Gates of type QUAD or VERTICAL and gates already used by other rows are collected
            // first and removed in one removeAll. A gate caught by both tests is listed twice,
            // which removeAll handles. A null usedGates skips the second test.
            List<NanoGate> toRemove = new ArrayList<>();
            for (NanoGate gate : gates) {
                if (gate.getGateType() == NanoGate.GateType.QUAD || gate.getGateType() == NanoGate.GateType.VERTICAL) {
                    toRemove.add(gate);
                }
            }

            for (NanoGate gate : gates) {
                if (usedGates != null) {
                    if (usedGates.contains(gate)) {
                        toRemove.add(gate);
                    }
                }
            }
            gatesForTable.addAll(gates);
            // fliter the disable data away.
            gatesForTable.removeAll(toRemove);
        }

        // Add local gate into models which is the data of the table.
        for (NanoGate gate : gatesForTable) {

            String displayName =
                    GateHierarchyStringBuilder.buildDisplayName(gate, NanoGUIGetter.getInstance().getNanoGUI().getGalleryUsed().getGateRefModel());

            String x = gate.getXParameterType().toString();
            // A gate with no Y parameter shows "Events".
            String y = gate.getYParameterType().isPresent() ?
                    gate.getYParameterType().get().toString() : "Events";

            // The type label is looked up in Constants.gateTypes by enum ordinal, so that array
            // has to follow the enum order. Only gate types with ordinal 0 or 1 show their Y
            // parameter; the rest show "Events".
            GateSelectModel tempModel = new GateSelectModel(gate.getName(),
                    displayName,
                    Constants.gateTypes[gate.getGateType().ordinal()],
                    x,
                    gate.getGateType().ordinal() < 2 ? y : "Events",
                    gate.gateID);

            models.add(tempModel);
        }
        // Check the gates which are the same as the ones has been selected.
        for (GateSelectModel gate:models){
            // Pre-selection matches on gateID and name together rather than on object identity, so
            // an equal gate from another list still checks its row.
            for (NanoGate gateForCheck:preSelectedGates){

                if (gate.getGateID()==gateForCheck.gateID&&gate.getName().equals(gateForCheck.getName())){
                    gate.setChecked(true);
                }
            }
        }
        grid = new GateSelectorTable(models);

        rootBox.getChildren().add(grid);
        // Set the buttons
        HBox btnBox = new HBox();
        // Closing with the window's close button counts as a cancel.
        dialog.setOnCloseRequest(event -> {

            mIsCancelled = true;
            closeDialog();
        });
        Button ApplyBtn = new Button("Apply");
        Button CancelBtn = new Button("Cancel");

        ApplyBtn.setOnAction(event -> {
            // With nothing checked, Apply leaves the dialog open, shows a message and keeps
            // mIsCancelled as it was.
            if (getSelectedGates().size()==0){
                HelperMethods.JFXInformationDialog("Need to select at least one gate", dialog);
            }
            else {
                mIsCancelled = false;
                closeDialog();
            }
        });
        CancelBtn.setOnAction(event -> {
            mIsCancelled = true;
            closeDialog();
        });
        ApplyBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.5));
        CancelBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.5));

        ApplyBtn.getStyleClass().add("GreenButton");
        CancelBtn.getStyleClass().add("BlueButton");
        btnBox.getChildren().addAll(ApplyBtn,CancelBtn);
        rootBox.getChildren().add(btnBox);

    }

    public void closeDialog() {
        // runAndWait blocks the caller until the close has run on the JavaFX thread.
        PlatformImpl.runAndWait(() -> {
            dialog.close();
        });
    }

    public ArrayList<NanoGate> getSelectedGates() {
        // Run through the table items and collect the matching gates.
        // The result follows the order of the table items, not the order of the gate list.
        gatesForResult=new ArrayList<NanoGate>();
        // A checked row adds every gate in Allgates with the same ID and name, so duplicate
        // entries there are returned more than once.
        for (GateSelectModel item:grid.getItems()){
            if (item.isChecked()) {
                for (NanoGate gate : Allgates) {
                    if (item.getGateID() == gate.gateID && item.getName().equals(gate.getName())) {
                        gatesForResult.add(gate);
                    }
                }
            }
        }
        return gatesForResult;
    }

    /**
     * Stays false if the dialog was never shown, because it is only set by Cancel, Apply or a
     * close request.
     */
    public boolean getIsCancelled() {
        return mIsCancelled;
    }

    public void showDialog() {
        // showAndWait runs inside runAndWait, so this returns only once the dialog has closed.
        // Callers can then read getIsCancelled and getSelectedGates straight away.
        PlatformImpl.runAndWait(() -> {
            dialog.showAndWait();
        });
    }

    public void createScene() {

        Scene dialogScene = new Scene(rootBox);

        rootBox.getStylesheets().add("/css/NanoSortGateSelectorDialog.css");
        dialog.setScene(dialogScene);
    }
}
