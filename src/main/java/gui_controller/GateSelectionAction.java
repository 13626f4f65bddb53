package gui_controller;

import gui.NanoGUI;

import java.util.ArrayList;

import javafx.collections.ObservableList;

import model.CompensationMatrixRowModel;
import model.data.NanoGate;

public class GateSelectionAction {

    private CompensationMatrixTable compensationTable;
    private CompensationMatrixRowModel rowModel;
    private GateSelectorDialogFX gateSelectorDialog;
    private ArrayList<NanoGate> usedGates;
    private boolean isCanceled;
    private boolean isGateSelectionRequired;
    private ObservableList<CompensationMatrixRowModel> models;
    private ArrayList<NanoGate> shownGates;
    private NanoGUI nanoGUI;

    public GateSelectionAction(NanoGUI nanoGui, CompensationMatrixTable table,
                               CompensationMatrixRowModel rowModel, ObservableList<CompensationMatrixRowModel> models) {
        this.nanoGUI = nanoGui;
        this.compensationTable = table;
        this.rowModel =rowModel;
        this.models=models;
    }


    /**
     * Gates already chosen in other rows are hidden from the dialog, so no gate can be assigned to
     * two rows.
     */
    public void actionPerformed() {
        isCanceled = false;

        ArrayList<NanoGate> usedGates = new ArrayList<>();

        //1. collect the gates already selected in the other compensation rows
        for (CompensationMatrixRowModel model : models) {
            if (model == rowModel) {
                //dont' add our selected Gates
                continue;
            }

            // A row without gates contributes nothing to the excluded set.
            if (model.getNanoGates() == null) {
                //no gates no problem
                continue;
            }

            usedGates.addAll(model.getNanoGates());
        }

        //2. the used gates are left out of the dialog
        GateSelectorDialogFX dialog = new GateSelectorDialogFX(nanoGUI.getGates(), usedGates, shownGates);

        // When selection is not required, the dialog is never shown. The result is then the
        // preselected shownGates that remain in the table.
        if (isGateSelectionRequired) {
            dialog.showDialog();
        }

        isCanceled = dialog.getIsCancelled();

        ArrayList<NanoGate> gates = dialog.getSelectedGates();
        // The row keeps its previous gates after a cancel. Callers can check getCanceled() to
        // tell the two cases apart.
        if (!isCanceled) {
            rowModel.setNanoGates(gates);
        }
        compensationTable.refresh();
    }

    public void setGateSelectionRequired(boolean selectionRequired) {
        isGateSelectionRequired = selectionRequired;
    }

    /**
     * Must be set before actionPerformed whenever any gate will be listed, because the dialog
     * iterates this list to pre-check rows.
     */
    public void setShownGates(ArrayList<NanoGate> gates) {
        shownGates = gates;
    }

    /**
     * Whether the gate selection dialog was canceled.
     */
    public boolean getCanceled() {
        return this.isCanceled;
    }
}
