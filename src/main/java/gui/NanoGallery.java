package gui;

import controller.wolf.ApplicationLaserCombo;
import controller.wolf.ApplicationLaserComboObserver;

import data.structure.ColoredGateModel;
import data.structure.EnlargedGateModel;
import data.structure.FilterUpdater;
import data.structure.GateReferenceModel;
import data.structure.MeasurementsDistributeThread;
import data.structure.NanoGUIModel;

import enums.Laser;
import enums.WorkflowStatus;

import graphing.FCSSetting;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import model.SortingControlsModel;
import model.data.FCSFacade;
import model.data.IFCSFacade;
import model.data.NanoFCS;
import model.data.NanoGate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import overlay.Overlay2DFileDialogFX;
import overlay.OverlayFileDialogFX;

import utilities.Constants;

/**
 * This class keeps track of the plots that are open and places them inside of a flowPane to allow them to be
 * moved in a uniform manner. It also helps track gates and things like ID and colors.
 * <p>
 * NanoGallery extends VBox
 * <p>
 * Used in NanoGUI
 */
public class NanoGallery extends VBox implements ApplicationLaserComboObserver {
    private static final Logger log = LogManager.getLogger(NanoGallery.class);

    public int gateID = 1;
    /**
     * number of plots copied
     */
    public int mCopyCount = 0;
    /**
     * tracks if area zooming is turned on
     */
    public boolean isAreaOn = false;
    public boolean isPlotDragging = false;
    public boolean canMoveGatesGlobal = true;
    /**
     * the current selected plot - this is not a driver of selection colors only that the plot has output focus on a panel
     */
    protected NanoPlotterPanel current_plot = null;
    protected NanoGUI mGUI;
    /**
     * Static, while a JavaFX node can have only one parent. A second gallery adding it takes it
     * away from the first.
     */
    public static ImageView logo = new ImageView(new Image("images/logo.png"));

    /**
     * Static, and replaced every time a gallery is constructed. It stands in wherever no FCS file
     * is selected.
     */
    public static IFCSFacade mNullFCS;

    private int plotID = 1;
    private ColoredGateModel mColoredGateModel;
    private EnlargedGateModel mEnlargedGateModel;
    private GateReferenceModel mGateRefModel;
    private FlowPane mGalleryFlowPane;
    /** Shared by all plots of the gallery to assign histogram axes. */
    private final HistogramAxisAssigner histogramAxisAssigner = new HistogramAxisAssigner();
    /**
     * Static, so every NanoGallery instance reads and writes the same list. By convention the last
     * entry is the trailing selection panel, which is why several loops below stop at size() - 1.
     */
    protected static ArrayList<NanoPlotterPanel> plots = new ArrayList<>();
    private ApplicationLaserCombo laserCombo;

    private ArrayList<NanoPlotterPanel> mManualCompPlotterList = new ArrayList<>();

    /**
     * Constructor for the main gallery
     *
     * @param version
     * @param gui
     * @param laserCombo
     */
    public NanoGallery(String version, NanoGUI gui, ApplicationLaserCombo laserCombo) {
        this.laserCombo = laserCombo;
        this.mGalleryFlowPane = new FlowPane();
        this.setStyle("-fx-background-color: lightgray");
        this.mColoredGateModel = new ColoredGateModel(gui);
        this.mEnlargedGateModel = new EnlargedGateModel(gui);
        this.mGUI = Objects.requireNonNull(gui);
        this.mGateRefModel = new GateReferenceModel();
        FCSSetting s = new FCSSetting();
        // The parameter count follows the hardware generation: the Gen2 index name count on Gen2
        // configs, otherwise the Gen1 event parameter count.
        mNullFCS = FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(new NanoFCS("Blank FCS", NanoGUI
                .mWolfConfig.isGen2Config() ? Constants.INDEX_NAMES_GEN2.length : Constants.EVENT_PARAMETERS_GEN_1, s, mGUI
                .getHardwareConnectionController().getRunDataHousing(), Laser.FREQ_488_NM.frequency(),
                NanoGUI.mWolfConfig.getSecondLaser()));
        // Maxes are set to defaults so plots drawn from the blank FCS have axis ranges.
        mNullFCS.initializeMaxesToDefault();

        setSpacing(10);
        this.getChildren().addAll(mGalleryFlowPane, logo);
        VBox.setMargin(logo, new Insets(0, 0, 10, 20));
        // Every gallery starts with one selection panel, which becomes the trailing entry of the
        // plot list.
        addNewUIPlotter(NanoPlotterPanel.PlotterPanelType.SELECTION_PANEL);

        // Registered last, so parameter notifications only arrive once the initial plot exists.
        this.laserCombo.addObserver(this);
    }

    // Basic Methods

    /**
     * returns the owner GUI for this gallery
     *
     * @return *
     */
    public NanoGUI getOwner() {
        return mGUI;
    }

    /**
     * retrieves the plots associated with the gallery
     *
     * @return *
     */
    public ArrayList<NanoPlotterPanel> getPlots() {
        return plots;
    }

    /**
     * retrieves the current plot selected
     *
     * @return *
     */
    public NanoPlotterPanel getCurrent_plot() {
        return current_plot;
    }

    /**
     * This toggles area zoom for all plots in the gallery
     *
     * @param areaToggle *
     */
    public void toggleMultiPlotAreas(boolean areaToggle) {
        isAreaOn = areaToggle;

        // Loop through all plots and toggles if the user is trying to add the area feature
        for (int i = 0; i < this.getPlots().size(); i++) {
            NanoPlotterPanel plot = this.getPlots().get(i);

            // Plots that are not active are left untouched.
            if (plot.isActivePlot()) {
                // A plot whose area is already active is switched off even when areaToggle is
                // true. Area is only switched on where it was off and the toggle is on.
                if (!plot.getNanoGraph().getXAxisPanel().isAreaActive() && NanoGallery.this.isAreaOn) {
                    plot.getNanoGraph().getXAxisPanel().setAreaActive(true);
                    plot.getNanoGraph().getYAxisPanel().setAreaActive(true);
                } else {
                    plot.getNanoGraph().getXAxisPanel().setAreaActive(false);
                    plot.getNanoGraph().getYAxisPanel().setAreaActive(false);
                }

                plot.getNanoGraph().getXAxisPanel().rebuildAxisMenu();
                plot.getNanoGraph().getYAxisPanel().rebuildAxisMenu();

            }
        }
    }

    /**
     * This method loops through all of the plots and paints them.
     */
    public void repaint() {
        for (int i = 0; i < plots.size(); i++) {
            if (plots.get(i).getNanoGraph() != null) {
                plots.get(i).repaint();
            }
        }
    }

    /**
     * This removes a single graph from the gallery
     *
     * @param nanoFilter *
     */
    public void removeGraph(NanoFilter nanoFilter) {
        for (int i = 0; i < plots.size(); i++) {
            if (plots.get(i).getNanoFilter().equals(nanoFilter)) {
                if (current_plot.equals(plots.get(i))) {
                    // If the removed plot was the current one, selection moves to the next plot.
                    // When it was last, selection moves to the previous plot, and to null when it
                    // was the only one.
                    if (i == plots.size() - 1) {
                        if (i > 0)
                            current_plot = plots.get(i - 1);
                        else
                            current_plot = null;
                    } else {
                        current_plot = plots.get(i + 1);
                    }
                }

                plots.remove(i);
                // Only the first plot whose filter matches is removed.
                break;
            }
        }
        repackGraphs();
    }

    /**
     * generate a nano filter based on the parent gate model
     *
     * @param is1DOverlayPlot marks the filter as belonging to a 1D overlay plot
     */
    public NanoFilter nanoFilterFactory(boolean is1DOverlayPlot) {
        return new NanoFilter(mGateRefModel, mGUI.getHardwareConnectionController()
                .getRunDataHousing(), laserCombo, is1DOverlayPlot);
    }

    /**
     * allows another thread or area of the program to initialize a UI plotter by passing an enumeration to the Plot Panel
     *
     * @param plotterPanelType the type of UI plotter to build
     */
    public void addNewUIPlotter(NanoPlotterPanel.PlotterPanelType plotterPanelType) {
        // A plot starts showing selection buttons only if laser parameters are already set, and
        // otherwise shows a warning.
        NanoPlotterPanel.PlotterState initialPlotterState = this.laserCombo.isParametersSet()
                ? NanoPlotterPanel.PlotterState.SHOWING_PLOT_SELECTION_BUTTONS : NanoPlotterPanel.PlotterState.SHOWING_WARNING;
        NanoPlotterPanel plot = new NanoPlotterPanel(this, nanoFilterFactory
                (plotterPanelType == NanoPlotterPanel.PlotterPanelType.ONE_D_OVERLAY), NanoGUI.returnGUI(),
                initialPlotterState, this.laserCombo, this.histogramAxisAssigner);
        initializeUIPlot(plot, false);
        // Raised so the measurement distribution thread refreshes filters to include the new plot.
        MeasurementsDistributeThread.mShouldUpdateFilters.set(true);

    }


    /**
     * called from within a UI plot to replace it into the gallery
     *
     * @param p
     * @param ifTemplatePlot
     */
    public void initializeUIPlot(NanoPlotterPanel p, boolean ifTemplatePlot) {
        if (!plots.contains(p)) {
            // The index is set to the current size before add(), so it equals the position the
            // plot is about to take. Indices start at 0.
            p.setPlotIndex(plots.size());// she starts at 0 don't forget
            p.setActivePlot(false);
            if (!ifTemplatePlot) {
                p.isUIPlotter = true;
                p.plotID = plotID;
            }

            current_plot = p;
            plots.add(p);
            // A newly appended plot pushes the previous last entry into second-to-last place. If
            // that entry is not a UI plotter it is switched to active.
            if (plots.size() >= 2 && !plots.get(plots.size() - 2).isUIPlotter)
                plots.get(plots.size() - 2).setActivePlot(true);
            // Incremented even for template plots, which do not take plotID, so IDs can skip a
            // number.
            plotID++;
            repackGraphs();
        }
    }

    /**
     * This duplicates a plotter objects and updates them to show the duplication.
     * in cases of plots generated from a splitter/quad gate duplication replaces the
     * gate selected rather than entire gate set.
     *
     * @param plot        the original plot to copy
     * @param includeGate the include gate used when the gates are not duplicated
     */
    public void duplicatePlotter(NanoPlotterPanel plot, NanoGate includeGate, ArrayList<NanoGate> nanoGates, boolean isDupGate) {
        boolean fillIn = false;
        NanoPlotterPanel duplicatePlot = null;
        // loop through all plots to make sure there is a blank one
        for (int i = 0; i < plots.size() - 1; i++) {
            if (!plots.get(i).isActivePlot()) {
                fillIn = true;
                duplicatePlot = plots.get(i);
                duplicatePlot.setActivePlot(true);
                plotID++;
                duplicatePlot.plotID = plotID;
                break;
            }
        }

        if (!fillIn) {
            addNewUIPlotter(NanoPlotterPanel.PlotterPanelType.SELECTION_PANEL);
            // addNewUIPlotter has just appended a fresh selection panel. The entry at size() - 2
            // is therefore the panel that was trailing before, and it becomes the duplicate.
            duplicatePlot = plots.get(plots.size() - 2);
            duplicatePlot.setActivePlot(true);
            // plotID was already advanced inside initializeUIPlot, so this second increment means
            // the IDs skip a value on this path.
            plotID++;
            duplicatePlot.plotID = plotID;
        }

        // mark as overlay if the original plot is one
        if (plot.getIsOverlay()) {
            duplicatePlot.setIsOverlay(true);
        }

        // Initialize either 1D or 2D graph
        if (plot.getNanoGraph().is1DGraph) {
            duplicatePlot.initializeGraph(true);
            duplicatePlot.setUpPlot(true, true, false, Optional.of(plot.getNanoFilter()
                    .getXParameter()), Optional.empty());
        } else {
            duplicatePlot.initializeGraph(false);
            duplicatePlot.setUpPlot(false, true, false, Optional.of(plot.getNanoFilter()
                    .getXParameter()), plot.getNanoFilter().getYParameter());
        }

        // Adds the menus to the Plot display including the text updaters
        duplicatePlot.setUpAxisPanels();

        // Set the filter again now that we have all of the graph and graphics
        duplicatePlot.setNanoFilter(nanoFilterFactory(false));

        // set the filter to have an FCS that is not the default , then reset the parameters
        duplicatePlot.getNanoFilter().setSourceFCS(plot.getNanoFilter().getSourceFCS());
        duplicatePlot.getNanoFilter().changeXParameter(plot.getNanoFilter().getXParameter());
        duplicatePlot.getNanoFilter().changeYParameter(plot.getNanoFilter().getYParameter());

        duplicatePlot.getNanoFilter().setXlog(plot.getNanoFilter().isXlog());
        duplicatePlot.getNanoFilter().setYlog(plot.getNanoFilter().isYlog());

        duplicatePlot.getNanoFilter().setXMax(plot.getNanoFilter().getXmax());
        duplicatePlot.getNanoFilter().setYMax(plot.getNanoFilter().getYmax());

        duplicatePlot.getNanoFilter().setXMin(plot.getNanoFilter().getXmin());
        duplicatePlot.getNanoFilter().setYMin(plot.getNanoFilter().getYmin());

        // Set the filter on the graph now
        duplicatePlot.getNanoGraph().nanoFilter = duplicatePlot.getNanoFilter();

        // Copy the graph settings to the new Plot
        duplicatePlot.getNanoGraph().isZoomed = plot.getNanoGraph().isZoomed();
        duplicatePlot.getNanoGraph().zoomUse = plot.getNanoGraph().zoomUse;
        duplicatePlot.getNanoGraph().isMaxZoom = plot.getNanoGraph().isMaxZoom;

        // The zoom arrays and stack are cloned so that zooming one plot does not move the other.
        // The stack clone is shallow, so its entries are shared.
        duplicatePlot.getNanoGraph().zoomRefreshA = plot.getNanoGraph().zoomRefreshA.clone();
        duplicatePlot.getNanoGraph().zoomRefreshB = plot.getNanoGraph().zoomRefreshB.clone();

        duplicatePlot.getNanoGraph().zoomList = (Stack) plot.getNanoGraph().getZoomList().clone();

        duplicatePlot.getNanoGraph().updateZoom();

        duplicatePlot.getNanoGraph().graphPanel.setToggleGridLine(plot.getNanoGraph().graphPanel.isToggleGridLine());
        duplicatePlot.getNanoGraph().graphPanel.gridLines.setSelected(plot.getNanoGraph().graphPanel.isToggleGridLine());

        if (isDupGate) {
            // Add new list of include gates
            ArrayList<NanoGate> copyIGates = new ArrayList<>();
            for (NanoGate gate : plot.getNanoFilter().getIncludeGates()) {
                copyIGates.add(gate);
            }
            duplicatePlot.getNanoFilter().updateIncludeGates(copyIGates);

            // Add gates from NanoGate
            for (NanoGate gate : nanoGates) {
                // Only standalone gates and split or quad leaders are cloned. Other sub gate types
                // in nanoGates are not copied by this loop.
                if (gate.subGateType == NanoGate.SubGateType.NONE || gate.subGateType == NanoGate.SubGateType.SPLITLEADER || gate.subGateType == NanoGate.SubGateType.QUADLEADER) {
                    NanoGate clone = gate.clone(duplicatePlot);
                    duplicatePlot.getNanoFilter().addGate(clone);
                    duplicatePlot.parentGallery.getOwner().getGates().add(clone);
                    //Overlay Graphs
                    if (plot.getIsOverlay()) {
                        duplicatePlot.parentGallery.getOwner().getOverlayGates().add(clone);
                    }
                }
            }
        }
        // Will add the one enlarged graph's gate.
        else {
            ArrayList<NanoGate> temp = new ArrayList<>();
            temp.add(includeGate);
            duplicatePlot.getNanoFilter().updateIncludeGates(temp);
        }

        // Update top graph variables and update the label.
        duplicatePlot.topGraphPanel.nanoFilter = duplicatePlot.getNanoFilter();
        duplicatePlot.topGraphPanel.updateGateOptionsLabel();

        // Set settings for overlay duplicated plots
        if (plot.getIsOverlay()) {
            if (plot.getIs1D()) {
                // Setup of smoothing that needs to be applied
                if (plot.getNanoGraph().graphPanel.getSmoothLines().isSelected()) {
                    // Set parameters to be copied
                    duplicatePlot.getNanoGraph().graphPanel.smoothLines.setSelected(true);
                    duplicatePlot.getNanoGraph().graphPanel.toggleSmoothLines = true;
                    duplicatePlot.getNanoGraph().graphPanel.smoothLinesOptions.setDisable(false);
                    duplicatePlot.getNanoGraph().graphPanel.setSmoothPctConverter(plot.getNanoGraph().graphPanel.getSmoothPctConverter());
                    duplicatePlot.getNanoGraph().graphPanel.setSmoothEpisonDirectly(plot.getNanoGraph().graphPanel.getSmoothEpison());

                    // Set values and update plot
                    duplicatePlot.getNanoGraph().graphPanel.dlg = new SmoothSpecsDialogFX(duplicatePlot.getNanoGraph().graphPanel,
                            duplicatePlot.getOwner());
                    duplicatePlot.getNanoGraph().graphPanel.dlg.setFirstVal(plot.getNanoGraph().graphPanel.dlg.getFirstVal());
                    duplicatePlot.getNanoGraph().graphPanel.dlg.setSlider(plot.getNanoGraph().graphPanel.dlg.getSlider()
                            .getValue());
                    duplicatePlot.getNanoGraph().graphPanel.dlg.setTextField(plot.getNanoGraph().graphPanel.dlg.getTextField()
                            .getText());
                    duplicatePlot.getNanoGraph().graphPanel.dlg.setModified(plot.getNanoGraph().graphPanel.dlg.getModified());
                }

                // Get the new point model
                duplicatePlot.setOpm(plot.getOverlay1DPointModel().clone());

                // Set Overlay Specific Information and set before replot happens in repackGraphs()
                OverlayFileDialogFX overlayFileDialogFX;
                // When the original has no file dialog, the duplicate's dialog starts with a null
                // list of active files.
                if (plot.getSelectMultipleFileFX() == null)
                    overlayFileDialogFX = new OverlayFileDialogFX(null, duplicatePlot.getOverlay1DPointModel(),
                            duplicatePlot.getNanoGraph().filterList, duplicatePlot);
                else
                    overlayFileDialogFX = new OverlayFileDialogFX
                            (plot.getSelectMultipleFileFX().getActiveFCSFacadeList(), duplicatePlot.getOverlay1DPointModel(),
                                    duplicatePlot.getNanoGraph().filterList, duplicatePlot);
                duplicatePlot.setSelectMultipleFileFX(overlayFileDialogFX);

                // update the filters files if there are any
                for (NanoFilter node : duplicatePlot.getNanoGraph().filterList) {
                    node.changeXParameter(plot.getNanoFilter().getXParameter());
                }

            } else {
                // Get the new 2D point model
                duplicatePlot.set2DOpm(plot.get2DOpm().clone());
                duplicatePlot.setSelect2DMultipleFileFX(new Overlay2DFileDialogFX(plot.get2DSelectMultipleFileFX()
                        .getActiveFCSFacadeList(), duplicatePlot.get2DOpm(), duplicatePlot.getNanoGraph().filterList, duplicatePlot));

                // update the filters files if there are any
                for (NanoFilter node : duplicatePlot.getNanoGraph().filterList) {
                    node.changeXParameter(plot.getNanoFilter().getXParameter());
                    node.changeYParameter(plot.getNanoFilter().getYParameter());
                }
            }

        }

        // This will reset the plots index
        repackGraphs();

        // Flags a filter refresh so the duplicate's new filter gets data.
        MeasurementsDistributeThread.mShouldUpdateFilters.set(true);

    }

    /**
     * this method enables a multiplot from the default option to another type of plot
     *
     * @param oldPlot turns a template plot into a plot
     */
    public void switchToUIPlot(NanoPlotterPanel oldPlot) {
        // The old plot's filter is handed to the new panel, so filter state carries over to the
        // replacement.
        NanoPlotterPanel plot = new NanoPlotterPanel(this, oldPlot.getNanoFilter(), NanoGUI.returnGUI(),
                this.laserCombo.isParametersSet() ? NanoPlotterPanel.PlotterState.SHOWING_PLOT_SELECTION_BUTTONS
                        : NanoPlotterPanel.PlotterState.SHOWING_WARNING, this.laserCombo, this.histogramAxisAssigner);
        // CHANGE THE PLOT TEMPLATE
        plot.isUIPlotter = true;
        plot.setPlotIndex(oldPlot.getPlotIndex());
        plot.defaultUIPlotter = false;
        plot.setActivePlot(false);
        plot.setPrefSize(Constants.PLOT_WIDTH, Constants.PLOT_HEIGHT);

        current_plot = plot;

        // Uses the old plot's stored index as the list position. This relies on repackGraphs
        // having kept plot indices equal to list positions.
        plots.set(oldPlot.getPlotIndex(), plot);

        repackGraphs();
        MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
    }

    public void updatePlotID() {
        updateAll();
        // Starts at 1 and counts plots that have a graph, so plotID becomes the next free number.
        // Example: three plots with graphs give plotID 4.
        int num = 1;
        for (NanoPlotterPanel plot : getPlots()) {
            if (plot.getNanoGraph() != null) {
                num++;
            }
        }

        plotID = num;
    }

    // Plot Handling and Updater Methods

    /**
     * this method should be called by every path that adds a plot to the gallery. Recteate the FlowList of FXPlotters
     */
    public void repackGraphs() {
        // Rebuilds the pane from scratch and renumbers every plot to its list position. Any change
        // to the order of plots must end with a call to this, or stored indices will no longer
        // match positions.
        mGalleryFlowPane.getChildren().clear();
        for (int i = 0; i < plots.size(); i++) {
            plots.get(i).setPlotIndex(i);
            mGalleryFlowPane.getChildren().add(plots.get(i));
        }
        repaint();
    }

    /**
     * this removes the chosen FCS from nodes in an overlay graph
     *
     * @param fcs *
     */
    public void removeOverlayFCSNodes(IFCSFacade fcs) {
        NanoFilter toRemove = null;

        // Loop through all of the plots
        for (NanoPlotterPanel plot : plots) {
            // Looks to make sure the plot is showing and an overlay
            if (plot.isActivePlot() && plot.getIsOverlay()) {
                // Looks for what filter to remove based on the FCS file
                for (NanoFilter node : plot.getNanoGraph().filterList) {
                    // File names are compared ignoring case. The first matching filter in the plot
                    // is the one removed.
                    if (fcs.getFileName().equalsIgnoreCase(node.getSourceFCS().getFileName())) {
                        toRemove = node;
                        break;
                    }
                }

                // Reloads the FCS files list and removes the specific filter
                plot.getNanoGraph().graphPanel.gDList.clear();
                plot.getNanoGraph().filterList.remove(toRemove);

                // Update the OPM
                plot.updateOPM(fcs);

            }
        }
        // Flags a filter refresh after filters have been removed from overlays.
        MeasurementsDistributeThread.mShouldUpdateFilters.set(true);

    }

    /**
     * this method removes all of the FCS Filters from nodes in an overlay graph
     */
    public void removeAllOverlayFCSNodes() {
        for (NanoPlotterPanel plot : plots) {
            if (plot.isActivePlot() && plot.getIsOverlay()) {
                // Reloads FCS files and removes filter
                plot.getNanoGraph().graphPanel.gDList.clear();
                if (plot.getIs1D()) {
                    plot.getOverlay1DPointModel().reset();
                } else {
                    plot.get2DOpm().reset();
                }
                plot.getNanoGraph().filterList.clear();

            }
        }

    }

    /**
     * This updates all of the Plot's buttons to be synced up with filters
     */
    public void updateAll() {
        // Skipped entirely while exporting, including the repaint. The export path uses
        // completeUpdateForExport instead.
        if (!mGUI.getModel().getIsExporting()) {
            NanoFCS file = mGUI.getSelectedFCS().getNanoFCS();
            // With no selected file, filters are updated against the blank placeholder FCS
            // instead.
            if (file != null) {
                file.updateFiltersAsynchronously();
            } else {
                mNullFCS.getNanoFCS().updateFiltersAsynchronously();
            }

            for (int i = 0; i < plots.size(); i++) {
                plots.get(i).updateButtonParams();
            }
            mGUI.getFilePaneFX().getFilePane().updateCurrentSelection();
            repaint();
        }
    }

    /**
     * This updates all of the Plot's buttons to be synced up with filters and completes that process
     */
    public void completeUpdate() {
        // The body runs later on the FX application thread, so this can be called from other
        // threads. Unlike updateAll, the repaint happens even while exporting.
        Platform.runLater(() -> {
            if (!mGUI.getModel().getIsExporting()) {
                NanoFCS file = mGUI.getSelectedFCS().getNanoFCS();
                if (file != null) {
                    file.updateFiltersAsynchronously();
                } else {
                    mNullFCS.getNanoFCS().updateFiltersAsynchronously();
                }

                updateAllPlots_AxisMenusAndButtons();

                mGUI.getFilePaneFX().getFilePane().updateCurrentSelection();
            }
            repaint();
        });

    }

    /**
     * This method updates all of the plots from a stats perspective without updating all of the filters as well.
     */
    public void updateAllPlots_AxisMenusAndButtons() {

        // The trailing selection panel is skipped. Only active plots have their files, axis menus
        // and buttons refreshed.
        for (int i = 0; i < plots.size() - 1; i++) {
            NanoPlotterPanel plot = plots.get(i);

            if (plot.isActivePlot()) {
                plot.updateGraphsFCSFiles();

                plot.getNanoGraph().getXAxisPanel().rebuildAxisMenu();
                plot.getNanoGraph().getYAxisPanel().rebuildAxisMenu();

                plot.updateButtonParams();
            }
        }
    }

    public void addManualCompPanelPlotters(NanoPlotterPanel panelToAdd) {
        mManualCompPlotterList.add(panelToAdd);
    }

    /**
     * This method removes the manual compensation plots from the manual compensation plotter list.
     */
    public void removeManualCompGraphs() {
        // Walks backwards so that removing an entry does not shift an unvisited one into the
        // current index.
        for (int i = mManualCompPlotterList.size() - 1; i >= 0; i--) {
            if (mManualCompPlotterList.get(i).isManualCompPlot()) {
                mManualCompPlotterList.remove(i);
            }
        }
    }

    /**
     * updates the filters and redraws the manual compensation plots
     */
    public void completeUpdateManualCompGraphs() {
        // Deferred to the FX thread. Only plots registered in the manual compensation list are
        // refreshed, and nothing happens while exporting.
        Platform.runLater(() -> {
            if (!mGUI.getModel().getIsExporting()) {
                NanoFCS file = mGUI.getSelectedFCS().getNanoFCS();
                if (file != null) {
                    file.updateFiltersAsynchronously();
                } else {
                    mNullFCS.getNanoFCS().updateFiltersAsynchronously();
                }
                for (int i = 0; i < mManualCompPlotterList.size(); i++) {
                    mManualCompPlotterList.get(i).updateGraphsFCSFiles();
                    mManualCompPlotterList.get(i).repaint(false);
                }

            }
        });
    }

    /**
     * update all values in the plots of the gallery. this is not asynchronous
     */
    public void completeUpdateForExport() {
        // Update the filters and FCS files
        FilterUpdater.getInstance().updateFiltersSynchronously(NanoGUIGetter.getInstance().getNanoGUI()
                .getCurrentFCS());

        // Filters are updated synchronously above, so plot values are current by the time this
        // loop reads them for export.
        for (NanoPlotterPanel plotterPanel : plots) {
            if (plotterPanel.isActivePlot()) {
                plotterPanel.updateGraphsFCSFiles();

                plotterPanel.getNanoGraph().getXAxisPanel().rebuildAxisMenu();
                plotterPanel.getNanoGraph().getYAxisPanel().rebuildAxisMenu();

                plotterPanel.updateButtonParams();
                plotterPanel.topGraphPanel.notifyIncludeGatesChanged();
            }
        }
        repaint();
    }

    /**
     * This is used to stop gates from being moved during a sort
     *
     * @param movableGates * If false then gates are locked.
     */
    public void canMoveGates(boolean movableGates) {
        // Plots without a graph are skipped, but the global flag below is still set for them.
        for (NanoPlotterPanel plotterPanel : plots) {
            if (plotterPanel.getNanoGraph() != null) {
                plotterPanel.canMoveGates = movableGates;
                plotterPanel.getNanoGraph().canMoveGates(movableGates);
                plotterPanel.disableGatesButtons(!movableGates);
            }
        }
        // Recorded so later code can read the current lock state without querying each plot.
        canMoveGatesGlobal = movableGates;
    }

    /**
     * This method closes the open dialogs of the plots to make sure other windows are not blocked.
     */
    public void closeBlockingWindows() {
        for (int i = 0; i < plots.size(); i++) {
            // check to see if the plot's dialog is open so it can be closed
            if (plots.get(i).topGraphPanel.ngsFX != null) {
                plots.get(i).topGraphPanel.ngsFX.closeDialog();
            }
        }
        repaint();
    }

    /**
     * this corrects for gate deletion from the menu by removing the gate from the associated references
     *
     * @param gate *
     */
    public void deleteGate(NanoGate gate) {
        // Remove gates from color models
        mColoredGateModel.removeColoredGate(gate);
        mEnlargedGateModel.removeEnlargedGate(gate);
        mGateRefModel.removeGate(gate);

        // Remove gate from all the plots
        for (int i = 0; i < plots.size(); i++) {
            plots.get(i).getNanoFilter().removeGate(gate);
        }
    }

    /**
     * This deletes all of the plots in the Gallery and resets the gallery
     */
    public void deleteAllPlots() {
        NanoGUI gui = getOwner();
        int num_plots = plots.size();

        // Gather all the gates in all the appropriate sort gate controls
        // Only used later for gatesUsedInSort.
        SortingControlsModel sortingControlsModel = gui.getSortingControlsController().getModel();
        ArrayList<NanoGate> allSortingGates = new ArrayList<>();

        // Sort gates are resolved through the gate reference model, so every gate it links to a
        // sort gate counts as used in the sort, not just the listed gate.
        for (NanoGate gate : sortingControlsModel.getG1Gates())
            allSortingGates.addAll(mGateRefModel.findGate(gate));

        for (NanoGate gate : sortingControlsModel.getG2Gates())
            allSortingGates.addAll(mGateRefModel.findGate(gate));

        for (NanoGate gate : sortingControlsModel.getG3Gates())
            allSortingGates.addAll(mGateRefModel.findGate(gate));

        for (NanoGate gate : sortingControlsModel.getG4Gates())
            allSortingGates.addAll(mGateRefModel.findGate(gate));

        for (NanoGate gate : sortingControlsModel.getG5Gates())
            allSortingGates.addAll(mGateRefModel.findGate(gate));

        // Runs size() - 1 times and always takes index 0. The trailing selection panel is
        // therefore left in place, and each pass relies on np.close() taking the front plot out of
        // the list before the next pass.
        for (int i = 0; i < num_plots - 1; i++) {
            NanoPlotterPanel np = plots.get(0);
            current_plot = np;

            if (np.getNanoGraph() != null && np.getNanoGraph().getNanoFilter().getGates().size() >= 1) {
                // Determine if any gates on the plot are used in a sort
                boolean gatesUsedInSort = false;

                SortingControlsModel controlsModel = np.getOwner().getSortingControlsController().getModel();
                if (!(controlsModel.getG2Gates().size() == 0 && controlsModel.getG1Gates().size() == 0
                        && controlsModel.getG3Gates().size() == 0 && controlsModel.getG4Gates().size() == 0
                        && controlsModel.getG5Gates().size() == 0)) {
                    // The sort-use check only applies while the workflow is SORTING and at least
                    // one of the five sort lists is non-empty. Outside that, gates are deleted
                    // even if they sit in a sort list.
                    if (NanoGUIModel.getWolfStatus() == WorkflowStatus.SORTING) {
                        for (NanoGate gate : allSortingGates) {
                            for (NanoGate gate2 : ((ArrayList<NanoGate>) np.getNanoGraph().getNanoFilter().getGates()
                                    .clone())) {
                                if (gate.equals(gate2)) {
                                    gatesUsedInSort = true;
                                }
                            }
                        }

                        for (NanoGate gate : allSortingGates) {
                            for (NanoGate gate2 : ((ArrayList<NanoGate>) np.getNanoGraph().getNanoFilter().getGates()
                                    .clone())) {
                                if (gate.equals(gate2)) {
                                    gatesUsedInSort = true;
                                }
                            }
                        }
                    }

                }

                if (gatesUsedInSort) {
                    HelperMethods.getInstance().JFXInformationDialogModal("Can't delete plot because gates used here are " +
                            "used during sort.");

                    // Returns part way through, so plots already closed in earlier passes stay
                    // closed, and current_plot and the remaining plot indices keep whatever values
                    // they had at this point.
                    return;
                }

                // Deletes all the gates associated with the plot
                for (NanoGate gate : ((ArrayList<NanoGate>) np.getNanoGraph().getNanoFilter().getGates().clone())) {
                    // Delete the gates for each subgate model if it is the first Gate in a series
                    if (gate.getGateType() == NanoGate.GateType.QUAD) {
                        gate.quadDeleteGates(gui, np.parentGallery);
                        // Quad and vertical gate series are deleted as a group, and the graph's
                        // counters are reset so new series start from zero.
                        np.getNanoGraph().quadGateUse = false;
                        np.getNanoGraph().quadGateCount = 0;
                    } else if (gate.getGateType() == NanoGate.GateType.VERTICAL) {
                        gate.vertDeleteGates(gui, np.parentGallery);
                        np.getNanoGraph().vertGateUse = false;
                        np.getNanoGraph().vertGateCount = 0;
                    }

                    // Delete the current Gate reference and then remove the gate from all the NanoFilter references
                    np.parentGallery.getOwner().getGates().remove(gate);

                    // delete gate from sort menu Text Field
                    controlsModel = np.parentGallery.getOwner().getSortingControlsController().getModel();
                    if (controlsModel.getG1Gates().size() > 0 || controlsModel.getG2Gates().size() > 0
                            || controlsModel.getG3Gates().size() > 0 || controlsModel.getG4Gates().size() > 0
                            || controlsModel.getG5Gates().size() > 0) {
                        np.parentGallery.getOwner().getSortingControlsController().deleteSortGate(gate);
                    }

                    // delete gate off the plot
                    np.parentGallery.deleteGate(gate);

                }
                np.getNanoGraph().getNanoFilter().getGates().clear();
                // Run after every gate of this plot is gone, so the sort controls no longer hold
                // any of its gates.
                np.parentGallery.getOwner().getSortingControlsController().clearNGS(null);
            }

            np.close();


            // Updates the plots and modifies the distribute threads to tell them to update

            new Thread(() -> {
                try {
                    Thread.sleep(500);
                    Platform.runLater(() -> {
                        MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
                        np.getOwner().getGalleryUsed().updateAll();
                        repaint();
                    });
                } catch (InterruptedException e1) {
                    log.error("Thread sleep interrupted during deleteAllPlots", e1);
                }
            }, "Close Graph Thread").start();

        }

        // After the loop only the trailing plot is expected to remain, so it is given index 0 and
        // becomes the current plot.
        plots.get(0).setPlotIndex(0);
        current_plot = plots.get(0);
    }

    /**
     * this clears all of the plots from the gallery
     */
    public void clearPlots() {
        plots.clear();
    }

    /**
     * this clears all of the manual compensation plots
     */
    public void clearManualCompensationPlots() {
        mManualCompPlotterList.clear();
    }

    /**
     * this clears all of the gates of the GUI and the sort gate lists
     */
    public void clearGates() {
        // Clears the GUI's gate list and all five sort lists, then resets the sort controls' NGS
        // state.
        mGUI.getGates().clear();

        // Clear the sort gate lists
        SortingControlsModel sortingControlsModel = mGUI.getSortingControlsController().getModel();
        sortingControlsModel.getG1Gates().clear();
        sortingControlsModel.getG2Gates().clear();
        sortingControlsModel.getG3Gates().clear();
        sortingControlsModel.getG4Gates().clear();
        sortingControlsModel.getG5Gates().clear();
        mGUI.getSortingControlsController().clearNGS(null);
    }

    /**
     * this updates which plot is the currently selected plotter.
     *
     * @param p *
     */
    public void setCurrentPlot(NanoPlotterPanel p) {
        current_plot = p;
    }

    // Getter/Setter Methods

    /**
     * @return the ColoredGateModel
     */
    public ColoredGateModel getColoredGateModel() {
        return mColoredGateModel;
    }

    /**
     * @return the EnlargedGateModel
     */
    public EnlargedGateModel getEnlargedGateModel() {
        return mEnlargedGateModel;
    }

    /**
     * @return the mGateRefModel
     */
    public GateReferenceModel getGateRefModel() {
        return mGateRefModel;
    }

    /**
     * @return the current index for a plot
     */
    public int getGlobalPlotID() {
        return plotID;
    }

    /**
     * set the ID of a plot
     *
     * @param plotID
     */
    public void setGlobalPlotID(int plotID) {
        this.plotID = plotID;
    }

    public FlowPane getmGalleryFlowPane() {
        return mGalleryFlowPane;
    }

    public ArrayList<NanoPlotterPanel> getManualCompPlots() {
        return mManualCompPlotterList;
    }

    /**
     * @return the current laserCombo module
     */
    public ApplicationLaserCombo getLaserCombo() {
        return laserCombo;
    }

    /**
     * respond to a change to the laser/parameter combo by resetting the axis menus and changing
     * whether plot selection is enabled on the last plot to reflect whether the
     * application has parameters currently set
     */
    @Override
    public void notifyParametersUpdated() {
        // The axis menus of all plots except the trailing one are rebuilt. The trailing plot only
        // has its selection buttons enabled or disabled to match whether parameters are set.
        for (int i = 0; i < plots.size() - 1; i++) {
            if (plots.get(i).getNanoGraph() != null) {
                plots.get(i).getNanoGraph().getXAxisPanel().rebuildAxisMenu();
                plots.get(i).getNanoGraph().getYAxisPanel().rebuildAxisMenu();
            }
        }
        // Guards an empty plot list before reaching for the last entry.
        if (plots.size() > 0) {
            plots.get(plots.size() - 1).setPlotSelectionEnabled(laserCombo.isParametersSet());
        }
    }

    /**
     * moves plotToMove to the position of the gallery before or after relativeLocationPlot,
     * depending on the RelativePlotLocation direction
     *
     * @param plotToMove
     * @param relativeLocationPlot
     * @param directionToRelativePlot whether plotToMove should be placed before relativeLocationPlot (LEFT)
     *                                or be moved to the position following relativeLocationPlot (RIGHT)
     */
    public void movePlot(NanoPlotterPanel plotToMove, NanoPlotterPanel relativeLocationPlot,
                         RelativePlotLocation directionToRelativePlot) {
        // The plot is removed before the anchor is looked up, so the index is measured in the
        // shortened list. Example: [A,B,C,D], move A to the RIGHT of C: after removal C is at 1, A
        // is inserted at 2, giving [B,C,A,D].
        int originalIndex = plots.indexOf(plotToMove);
        boolean plotFound = plots.remove(plotToMove);
        int indexOfLocationPlot = plots.indexOf(relativeLocationPlot);
        // Only when the moved plot was present and the anchor is still found is the plot moved
        // and the gallery repacked. Otherwise it goes back to where it was.
        if (plotFound && indexOfLocationPlot == -1) {
            plots.add(originalIndex, plotToMove);
        } else if (plotFound) {
            if (directionToRelativePlot == RelativePlotLocation.LEFT) {
                plots.add(indexOfLocationPlot, plotToMove);
            } else {
                plots.add(indexOfLocationPlot + 1, plotToMove);
            }
            repackGraphs();
        }
    }

    public enum RelativePlotLocation {RIGHT, LEFT}
}
