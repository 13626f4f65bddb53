/*
 * Hosts the plotter panels used for manual compensation in a flow layout and keeps them in step
 * with the gallery. addNanoPlotterPanels builds a density plot for a pair of parameters, registers
 * it with the gallery and keeps it as the current panel. updatePlotAxis then points that same
 * panel at new axes and refreshes the graphs through updateFilters. clearNanoPlotterPanels empties
 * both the gallery's manual compensation list and this pane's children.
 */
package gui;

import compensation.tables.EditableCompensationMatrixPanel;

import controller.wolf.ApplicationLaserCombo;

import data.structure.MeasurementsDistributeThread;

import java.util.Optional;

import javafx.geometry.HPos;
import javafx.scene.layout.FlowPane;

import model.data.IFCSFacade;
import model.data.ParameterType;

public class EditableCompensationGalleryPanel extends FlowPane
{
    /**
     * Fixed settings string handed to every plotter panel created by addNanoPlotterPanels.
     */
    private static final String SETTINGS_STR = "a 10 14 True True 1 1 10000000 10000000 0 0 CompPlot";
    /**
     * Holds only the most recently created panel; updatePlotAxis acts on this one, so
     * addNanoPlotterPanels must run first.
     */
    private NanoPlotterPanel nanoPlotterPanel;
    private NanoGallery nanoGallery;
    private IFCSFacade currentFCSFacade;
    private ApplicationLaserCombo appLaserCombo;
    private NanoGUI nanoGui;
    private EditableCompensationMatrixPanel editableCompensationMatrixPanel;

    /**
     * Stores the collaborators only; no plotter panel exists until addNanoPlotterPanels is called.
     */
    public EditableCompensationGalleryPanel(NanoGUI gui, NanoGallery gallery, IFCSFacade fcsFacade,
                                            ApplicationLaserCombo appLaserCombo)
    {
        this.nanoGallery = gallery;
        this.nanoGui = gui;
        this.currentFCSFacade = fcsFacade;
        this.appLaserCombo = appLaserCombo;
    }

    /**
     * Clears panel selection
     */
    public void clearNanoPlotterPanels()
    {
        nanoGallery.clearManualCompensationPlots();
        getChildren().clear();

    }

    /**
     * Adds a nano plotter panel
     *
     * @param editableCompensationMatrixPanel: parent panel
     * @param xAxisParameterType: X Axis Parameter Type
     * @param yAxisParameterType: Y Axis Parameter Type
     * @param initValueCell: Initial Value Cell
     */
    public NanoPlotterPanel addNanoPlotterPanels(EditableCompensationMatrixPanel editableCompensationMatrixPanel,
                                                 Optional<ParameterType> xAxisParameterType,
                                                 Optional<ParameterType> yAxisParameterType, double initValueCell)
    {
        // Both optionals must hold a value, since get() throws NoSuchElementException when empty;
        // the panel is returned to the caller rather than added to this pane's children here.
        nanoPlotterPanel = new NanoPlotterPanel(nanoGallery, currentFCSFacade, xAxisParameterType.get(),
                yAxisParameterType.get(), SETTINGS_STR, nanoGui, appLaserCombo, editableCompensationMatrixPanel,
                initValueCell);
        nanoPlotterPanel.getNanoFilter().setDensity(true);
        nanoPlotterPanel.getNanoFilter().changeXParameter(xAxisParameterType.get());
        // The Y parameter is passed still wrapped in its Optional, while X is unwrapped.
        nanoPlotterPanel.getNanoFilter().changeYParameter(yAxisParameterType);
        nanoPlotterPanel.getNanoGraph().getManualCompensationXAxisLabel().setText(xAxisParameterType.get().getFluorescentParameter().getCustomName());
        nanoGallery.addManualCompPanelPlotters(nanoPlotterPanel);

        this.setVgap(10);
        this.setColumnHalignment(HPos.CENTER);

        return nanoPlotterPanel;
    }

    /**
     * Updates plot axis when the cell is changed
     *
     * @param xParameterType:  X Axis Parameter
     * @param yPararmeterType: Y Axis Parameter
     */
    public void updatePlotAxis(ParameterType xParameterType, ParameterType yPararmeterType)
    {
        nanoPlotterPanel.getNanoFilter().changeXParameter(xParameterType);
        nanoPlotterPanel.getNanoFilter().changeYParameter(Optional.of(yPararmeterType));

        updateFilters();
    }

    public void updateFilters()
    {
        // Sets the static flag shared through MeasurementsDistributeThread before asking the
        // gallery to finish redrawing its manual compensation graphs.
        MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
        nanoGallery.completeUpdateManualCompGraphs();
    }

    public void setEditableCompensationMatrixPanel(EditableCompensationMatrixPanel editableCompensationMatrixPanel)
    {
        this.editableCompensationMatrixPanel = editableCompensationMatrixPanel;

    }
}
