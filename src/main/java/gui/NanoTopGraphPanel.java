/*
 * Builds the horizontal bar above one plot, which holds a plot-name field, a button that opens the
 * included-gate selector and, once the filter has a source FCS, a close button. The panel listens
 * to its NanoFilter for include-gate changes and puts a GateNameObserver on each included gate, so
 * both a change of included gates and a gate rename update the button text.
 * notifyIncludeGatesChanged rebuilds the controls, except while the name is being edited, when
 * only the button text changes. The close button deletes the plot's gates from the gallery and the
 * sort setup, detaches every observer, closes the plot panel and then has a background thread
 * refresh the gallery.
 */
package gui;

import data.structure.MeasurementsDistributeThread;
import data.structure.NanoGUIModel;

import enums.WorkflowStatus;

import exception.CreatingDialogException;

import gui_controller.NanoTopGraphSelectorFX;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;

import model.SortingControlsModel;
import model.data.NanoGate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.UtilityMethods;

/**
 * The class NanoTopGraphPanel provides a node containing a text field for the plot name,
 * a button to select the included gates of the plot and a button to close the plot.
 */
public class NanoTopGraphPanel extends HBox implements IncludedGatesListener {

    private static final long serialVersionUID = 1L;

    NanoFilter nanoFilter;
    private NanoPlotterPanel nanoPlotterPanel;

    /**
     * The open gate-selector dialog, or null when none exists; it is set by the gate button and
     * cleared only by clearNGS, so while it is non-null a click reopens the dialog rather than
     * creating a new one.
     */
    NanoTopGraphSelectorFX ngsFX = null;
     TextField plotNameField;
    private Button gateSelectionBtn;
    private Button exitBtn;
    private boolean mEditableName;
    /**
     * Becomes true when the name field gains or loses focus and false only when Enter is pressed;
     * while true, an include-gate change updates only the button text and leaves the field in
     * place.
     */
    private boolean isEdit;
    /**
     * Set once an include-gate change arrives during editing, so later rebuilds restore the typed
     * newName instead of reloading the plotter panel's plotName.
     */
    private boolean isEdited;
    private String newName;
    /**
     * The included gates that currently carry this panel's observer, kept so the observer can be
     * removed from exactly these gates later.
     */
    private ArrayList<NanoGate> currentGates;
    /**
     * A single observer instance is shared by all gates, so removeObserver can match the same
     * object that addObserver registered.
     */
    private GateNameObserver observer;
    private static final Logger log = LogManager.getLogger(NanoTopGraphPanel.class);

    // ******************************************  Constructor  ******************************************
    /**
     * @param nanoFilter is the nanoFilter handle
     * @param nanoPlotterPanel
     * @param editableName flag whether the plot name can be edited
    */
    public NanoTopGraphPanel(NanoFilter nanoFilter, NanoPlotterPanel nanoPlotterPanel, boolean editableName) {
        // The stylesheet supplies the gateSelection and exitBtn style classes used by the buttons
        // below.
        getStylesheets().add("/css/NanoTopGraphPanel.css");
        this.nanoFilter = nanoFilter;
        this.nanoPlotterPanel = nanoPlotterPanel;
        setSpacing(2);
        mEditableName = editableName; // flag used to make the name field editable
        currentGates = new ArrayList();
        this.observer = new GateNameObserver();
        // Registration comes before the first build, and the first build goes through the same
        // notification path that later filter changes use.
        this.nanoFilter.addObserver(this);
        notifyIncludeGatesChanged();
    }

    // ***************************************  notifyIncludeGatesChanged  ****************************************

    /**
     * Rebuilds the panel's controls, or only the gate button text while the name is being edited.
     */
    @Override
    public void notifyIncludeGatesChanged(){
        // The observer is moved first so that a rename of any newly included gate also refreshes
        // the button text.
        updateGateNameObservers();
        if (isEdit) {
            // Editing branch: the field and the buttons stay in place, and the typed text is kept
            // in newName so the next full rebuild can restore it.
            newName = plotNameField.getText();
            isEdited= true;
            gateSelectionBtn.setText(updateGatesName());
        } else {
            // Full rebuild: every child is removed and new controls are made, so listeners on the
            // previous field and buttons are dropped with them.
            getChildren().clear();
            plotNameField = new TextField(newName);
            plotNameField.setAlignment(Pos.CENTER);
            plotNameField.setPrefHeight(27);
            plotNameField.setMaxWidth(170.5);
            plotNameField.setPrefWidth(170.5);

            // Default button used when there is no filter or no source FCS; in that case no
            // listeners and no close button are created.
            gateSelectionBtn = new Button("Gate Options");
            gateSelectionBtn.setPrefHeight(26);
            gateSelectionBtn.setPrefWidth(172.5);

            if ((nanoFilter != null) && (nanoFilter.getSourceFCS() != null)) {
                // Before any edit the name comes from the plotter panel; after an edit the typed
                // name is restored and written back to the panel.
                if (!isEdited) {
                    newName = nanoPlotterPanel.plotName;
                    plotNameField = new TextField(newName);

                    plotNameField.setAlignment(Pos.CENTER);
                    plotNameField.setPrefHeight(27);
                    plotNameField.setMaxWidth(170.5);
                    plotNameField.setPrefWidth(170.5);

                } else {
                    plotNameField.setText(newName);
                    nanoPlotterPanel.plotName = newName;
                }

                // Gaining focus only marks editing. Losing focus commits the text to the plotter
                // panel's plotName but leaves isEdit true, so only Enter ends edit mode.
                plotNameField.focusedProperty().addListener((ChangeListener<Boolean>) (obs, oldVal, newVal) -> {
                    if(newVal){
                        isEdit=true;
                    } else{
                        newName = plotNameField.getText();
                        plotNameField.setText(newName);
                        nanoPlotterPanel.plotName = newName;
                        isEdit=true;
                    }
                } );

                // Enter commits the name and clears isEdit, so the next include-gate change
                // rebuilds the whole panel again.
                plotNameField.setOnKeyPressed(evt -> {
                    if(evt.getCode().equals(KeyCode.ENTER)){
                        newName = plotNameField.getText();
                        plotNameField.setText(newName);
                        nanoPlotterPanel.plotName = newName;
                        isEdit=false;
                    }
                });

                String gateText = updateGatesName();
                gateSelectionBtn = new Button(gateText);
                gateSelectionBtn.getStyleClass().add("gateSelection");
                gateSelectionBtn.setPrefHeight(26);
                gateSelectionBtn.setPrefWidth(170.5);


                // The first click creates the selector with the GUI's gates, overlay gates and
                // this filter's include and plot gates, and passes this panel as its listener.
                // After showDialog returns, the panel is rebuilt. Later clicks reopen the dialog
                // through refreshNGS. Both paths end by refreshing the button label.
                gateSelectionBtn.setOnAction(e -> {
                    if (ngsFX == null) {
                        try {
                            ngsFX = new NanoTopGraphSelectorFX(nanoPlotterPanel.parentGallery.mGUI,
                                    nanoPlotterPanel.parentGallery.getOwner().getGates(),
                                    nanoPlotterPanel.parentGallery.getOwner().getOverlayGates(),
                                    nanoFilter.getIncludeGates(),
                                    nanoFilter.getGates(),
                                    nanoPlotterPanel, true, this);
                            ngsFX.showDialog();
                            notifyIncludeGatesChanged();

                        } catch (CreatingDialogException ex) {
                            HelperMethods.JFXInformationDialog(ex.toString());
                            UtilityMethods.printStackTrace(ex);
                        }
                    }else{
                        refreshNGS();
                    }
                    updateGateOptionsLabel();
                });

                // assign button to take user action to exit/close node
                exitBtn = new Button();
                exitBtn.getStyleClass().clear();
                exitBtn.getStyleClass().add("exitBtn");
                // Closing a plot that has gates first asks for confirmation; a result of 1 aborts
                // the close. A plot without gates skips the dialog and the deletion block.
                exitBtn.setOnAction(e -> {
                    NanoGUI gui = nanoPlotterPanel.getOwner();
                    // pop up dialog to ask about gates on node
                    int cancelDelete=0;
                    if (nanoPlotterPanel.getNanoGraph().getNanoFilter().getGates().size() >= 1) {
                        cancelDelete = HelperMethods.JFXTwoOptionSelect("Continue?", "Closing Graph will delete current gates " +
                                "and change other gates \n which are dependent on these gates.  Continue?", "Potential Side Effects Continue?", "Yes", "No");
                    }
                        if (cancelDelete==1){
                            return;
                        }
                        if (nanoPlotterPanel.getNanoGraph().getNanoFilter().getGates().size() >= 1) {
                            // Deletion is refused while the workflow status is SORTING and a gate
                            // of this plot is among the gates the sort setup refers to.
                            if (gatesUsedInSort() && NanoGUIModel.getWolfStatus() == WorkflowStatus.SORTING) {
                                HelperMethods.getInstance().JFXInformationDialogModal("Can't delete plot because gates used here are used during sort.");
                                return;
                            } else {
                                // A copy is iterated so the loop does not depend on changes the
                                // deletion calls make to the filter's gate list. Quad and vertical
                                // gates use their own deletion and reset the graph's use flag and
                                // counter.
                                for (NanoGate gate : (ArrayList<NanoGate>) nanoPlotterPanel.getNanoGraph().getNanoFilter().getGates().clone()) {
                                    if (gate.getGateType() == NanoGate.GateType.QUAD) {
                                        gate.quadDeleteGates(gui, nanoPlotterPanel.parentGallery);
                                        nanoPlotterPanel.getNanoGraph().quadGateUse = false;
                                        nanoPlotterPanel.getNanoGraph().quadGateCount = 0;
                                    } else if (gate.getGateType() == NanoGate.GateType.VERTICAL) {
                                        gate.vertDeleteGates(gui, nanoPlotterPanel.parentGallery);
                                        nanoPlotterPanel.getNanoGraph().vertGateUse = false;
                                        nanoPlotterPanel.getNanoGraph().vertGateCount = 0;
                                    }
                                    nanoPlotterPanel.parentGallery.getOwner().getGates().remove(gate);
                                    SortingControlsModel sortingControlsModel = nanoPlotterPanel.parentGallery.getOwner().getSortingControlsController().getModel();
                                    // The sort controller is asked to drop the gate only when at
                                    // least one of the five sort groups has gates.
                                    if ((sortingControlsModel.getG1Gates().size() > 0) || (sortingControlsModel.getG2Gates().size() > 0) ||
                                            (sortingControlsModel.getG3Gates().size() > 0) || (sortingControlsModel.getG4Gates().size() > 0) ||
                                            (sortingControlsModel.getG5Gates().size() > 0)) {
                                        nanoPlotterPanel.parentGallery.getOwner().getSortingControlsController().deleteSortGate(gate);
                                    }
                                    nanoPlotterPanel.parentGallery.deleteGate(gate);
                                }
                                // After each gate is removed from the GUI list, the sort groups
                                // and the gallery, the plot's own list is emptied and the sorting
                                // controller's selector reference is cleared.
                                nanoPlotterPanel.getNanoGraph().getNanoFilter().getGates().clear();
                                nanoPlotterPanel.parentGallery.getOwner().getSortingControlsController().clearNGS(null);
                            }
                        }
                        // Stops include-gate and gate name notifications for this panel before it closes.
                        nanoFilter.removeObserver(this);
                        // The observer is removed from every tracked gate, so a rename after
                        // closing no longer touches this panel's button.
                        for (NanoGate nanoGate : currentGates) {
                            nanoGate.removeObserver(this.observer);
                        }
                        currentGates.clear();
                    // The plot panel closes at once on the FX thread; after a 500 ms pause, the
                    // gallery update and the filter-update flag run on a separate named thread.
                    new Thread(() -> {
                        try {
                            Thread.sleep(500);
                            nanoPlotterPanel.getOwner().getGalleryUsed().completeUpdate();
                            MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
                        } catch (InterruptedException e1) {
                            log.error("Updating filters after closing graph", e1);
                        }
                    }, "Nano Graph Close").start();
                    nanoPlotterPanel.close();
                });
            }
            // The constructor flag decides editability, and a field that cannot be edited is also
            // disabled.
            if (mEditableName) {
                plotNameField.setEditable(true);
                plotNameField.setDisable(false);
            } else {
                plotNameField.setEditable(false);
                plotNameField.setDisable(true);
            }
            // The text is set again after both branches, so the default button also shows the gate
            // names when included gates exist.
            gateSelectionBtn.setText(updateGatesName());
            // Mnemonic parsing is off so an underscore in a gate name shows as written rather than
            // as a keyboard shortcut marker.
            gateSelectionBtn.setMnemonicParsing(false);
            // add all components to the node
            getChildren().addAll(plotNameField, gateSelectionBtn);
            // exitBtn stays null until a build where the filter has a source FCS, and after that
            // the button from the latest such build is reused.
            if (exitBtn != null) {
                getChildren().add(exitBtn);
            }
        }
        requestFocus();

    }

    // ******************************************  updateGateNameObservers  ***************************************

    /**
     * This routine moves the gate name observer from the previously included gates to the currently included gates.
     */
    private void updateGateNameObservers() {
        // The observer is removed from the old list before the new list is read, so a gate that
        // stays included ends up with one registration, not two.
        for (NanoGate nanoGate : currentGates) {
            nanoGate.removeObserver(this.observer);
        }
        currentGates = new ArrayList(this.nanoFilter.getIncludeGates());
        for (NanoGate nanoGate : this.currentGates) {
            nanoGate.addObserver(this.observer);
        }
    }

    /**
     * Recomputes the label; updateGatesName also drops stale include gates from the filter, so
     * this call can change the filter.
     */
    public void updateGateOptionsLabel(){
        gateSelectionBtn.setText(updateGatesName());
    }

    /**
     * This routine builds the text of the button
     * which represents the selected gates. Included gates no longer
     * known to the GUI are removed from the filter.
     */
    private String updateGatesName(){
        // Builds the label from the include gates that are still in the owner GUI's gate list.
        // Missing ones are removed from the filter's include list as a side effect. The first name
        // is shown in full and each later name is cut to at most five characters after a plus
        // sign. For example, included gates Alpha, Lymphocytes and B give "Alpha+Lymph+B", and an
        // empty list gives "Gate Options".
        ArrayList<NanoGate> tempGates = new ArrayList<>(nanoFilter.getIncludeGates());
        ArrayList<NanoGate> guiGates = nanoPlotterPanel.getOwner().getGates();
        ArrayList<NanoGate> gatesToRemove = new ArrayList<>();
        for (NanoGate gate: tempGates) {
            if (!guiGates.contains(gate)) gatesToRemove.add(gate);
        }
        for (NanoGate gate: gatesToRemove){
            if ((nanoFilter.getIncludeGates() != null) && (nanoFilter.getIncludeGates().contains(gate)))
                nanoFilter.getIncludeGates().remove(gate);;
            tempGates.remove(gate);
        }
        String gateText;
        if (tempGates.size() > 0) gateText = tempGates.get(0).getName();
        else gateText = "Gate Options";
        // The counter only skips the first gate, whose full name already starts gateText.
        int i = 0;
        for (NanoGate g: tempGates) {
            if (i > 0) {
                gateText += "+" + g.getName().substring(0, Math.min(5, g.getName().length()));
            }
            i++;
        }
        return gateText;
    }

    /**
     * Observer that refreshes the gate button text when an included gate is renamed.
     */
    private final class GateNameObserver implements INanoGateObserver {

        /**
         * Reset button text based on updated gate names.
         */
        @Override
        public void notifyGateNameChanged() {
            // Called after an observed gate is renamed; the whole label is rebuilt, which also
            // prunes include gates that are no longer known to the GUI.
            gateSelectionBtn.setText(updateGatesName());
        }
    }

    private boolean gatesUsedInSort(){
        // Collects, for every gate in the five sort groups, whatever the filter's gate reference
        // model's findGate returns, then checks whether any collected gate equals one of this
        // plot's gates.
        ArrayList<NanoGate> allSortingGates = new ArrayList<>();
        SortingControlsModel sortingControlsModel = nanoPlotterPanel.getOwner().getSortingControlsController().getModel();
        for (NanoGate gate: sortingControlsModel.getG1Gates()){
            allSortingGates.addAll(nanoFilter.mGateRefModel.findGate(gate));
        }
        for (NanoGate gate: sortingControlsModel.getG2Gates()){
            allSortingGates.addAll(nanoFilter.mGateRefModel.findGate(gate));
        }
        for (NanoGate gate: sortingControlsModel.getG3Gates()){
            allSortingGates.addAll(nanoFilter.mGateRefModel.findGate(gate));
        }
        for (NanoGate gate: sortingControlsModel.getG4Gates()){
            allSortingGates.addAll(nanoFilter.mGateRefModel.findGate(gate));
        }
        for (NanoGate gate: sortingControlsModel.getG5Gates()){
            allSortingGates.addAll(nanoFilter.mGateRefModel.findGate(gate));
        }
        // With every sort group empty, or with the workflow status anything other than SORTING,
        // the plot's gates count as unused, whatever was collected.
        if ((sortingControlsModel.getG2Gates().size() == 0 && sortingControlsModel.getG1Gates().size() == 0 &&
                sortingControlsModel.getG3Gates().size() == 0 && sortingControlsModel.getG4Gates().size() == 0 &&
                sortingControlsModel.getG5Gates().size() == 0) || (NanoGUIModel.getWolfStatus()!= WorkflowStatus.SORTING)){
            return false;
        }
        // Matching uses equals, and a copy of the plot's gate list is iterated; the first match
        // returns true.
        for (NanoGate gate: allSortingGates){
            for (NanoGate gate2: (ArrayList<NanoGate>) nanoPlotterPanel.getNanoGraph().getNanoFilter().getGates().clone()){
                if (gate.equals(gate2)){
                    return true;
                }
            }
        }
        for (NanoGate gate: allSortingGates){
            for (NanoGate gate2: (ArrayList<NanoGate>) nanoPlotterPanel.getNanoGraph().getNanoFilter().getGates().clone()){
                if (gate.equals(gate2)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing when no selector exists. Otherwise the current dialog is closed and a new one
     * is opened with the current gate lists, so it shows changes made since it was created.
     */
    public void refreshNGS(){
        if (ngsFX != null){
            ngsFX.closeDialog();
            ngsFX = null;
            try {
                ngsFX = new NanoTopGraphSelectorFX(nanoPlotterPanel.parentGallery.mGUI,
                        nanoPlotterPanel.parentGallery.getOwner().getGates(),
                        nanoPlotterPanel.parentGallery.getOwner().getOverlayGates(),
                        nanoFilter.getIncludeGates(),
                        nanoFilter.getGates(),
                        nanoPlotterPanel, true, this);
                ngsFX.showDialog();

            } catch (CreatingDialogException ex) {
                HelperMethods.JFXInformationDialog(ex.toString());
                UtilityMethods.printStackTrace(ex);
            }
        }
    }

    /**
     * The selector argument is not used; the reference is cleared so the next button click creates
     * a new dialog, and the plotter panel's parent is asked to update everything.
     */
    public void clearNGS(NanoTopGraphSelectorFX ngs) {
        ngsFX = null;
        nanoPlotterPanel.parentUpdateAll();
    }

    // ****************************************setNanoFilter****************************************
    public void setNanoFilter(NanoFilter nanoFilter) {
        // Only the field changes. The panel stays registered with the filter passed to the
        // constructor, and the next rebuild and label update read the new filter.
        this.nanoFilter = nanoFilter;
    }

}
