/*
 * Gives timeline code access to the main GUI's model, stage, hardware controller, panels and
 * settings, and to GUI actions such as resetting the sorter, updating trigger counts and sending
 * sort gates.
 */
package gui.timeline;

import data.structure.NanoGUIModel;
import data.structure.SingleCellSettings;
import data.structure.StopWatch;

import gui.HardwareConnectionController;

import gui_controller.CollectionCriteriaPanel_fx_controller;

import javafx.scene.control.Button;
import javafx.stage.Stage;

import model.data.IFCSFacade;

public interface ITimeline {

    NanoGUIModel getModel();

    /**
     * The laser-pause timeline calls this from its key-frame handler once a pause passes 30
     * minutes, then shows a deferred dialog on getStage().
     */
    void resetSorter_UIThread();

    Stage getStage();

    HardwareConnectionController getHardwareConnectionController();

    void updateTriggerEventCount(IFCSFacade triggerEventFCS,
                                 boolean flipFlop);

    CollectionCriteriaPanel_fx_controller getCollectionCriteriaPanel_fx_controller();

    SingleCellSettings getSingleCellSettings();

    IFCSFacade getCalibrationPlotFCS();

    StopWatch getRunTimeTracker();

    void calculateAndSendSortGates(boolean saveToEEPROM, boolean sendToSC, boolean updateCytogram);

    void updateSelector();

    Button getToggleSheathBtnFX();
}
