/*
 * Shows one plot card in a gallery. The card is either a placeholder, holding a plot-type picker
 * or a "connect or open a file" warning, or a full plot whose data, axes, gates and zoom bounds
 * live in a NanoFilter and are drawn by a NanoGraph. Factories and constructors set the filter
 * first, then the graph, then call setUpPlot, which fills the buttons map and lays out the top
 * panel, the graph and the bottom controls. Button handlers change graph or filter flags, raise
 * MeasurementsDistributeThread.mShouldUpdateFilters and ask the gallery to update. repaint goes
 * through updateButtonParams, which works out the enabled and visible state of the buttons before
 * the graph redraws.
 */
package gui;

import com.weldezo.wolfi.aop.UIActivityLogUtil;
import com.sun.javafx.application.PlatformImpl;

import compensation.tables.EditableCompensationMatrixPanel;

import controller.wolf.ApplicationLaserCombo;

import data.structure.MeasurementsDistributeThread;
import data.structure.NanoGUIModel;

import enums.EdgeHighlighting;
import enums.WorkflowStatus;

import graphing.ImageSelection;

import gui.NanoGraph.MouseMode;
import gui.dragAndDrop.PlotDragDetected;
import gui.dragAndDrop.PlotDragDone;
import gui.dragAndDrop.PlotDragDropped;
import gui.dragAndDrop.PlotDragExit;
import gui.dragAndDrop.PlotDragOver;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

import model.SortingControlsModel;
import model.data.IFCSFacade;
import model.data.NanoGate;
import model.data.NullFCSFacade;
import model.data.ParameterType;

import overlay.Overlay1DDataHousing;
import overlay.Overlay2DDataHousing;
import overlay.Overlay2DFileDialogFX;
import overlay.OverlayDataHousingInterface;
import overlay.OverlayFileDialogFX;
import overlay.OverlayGraphData;
import overlay.OverlayPointModel;

import utilities.Constants;

/**
 * Fields marked transient are skipped by Java serialization, so a deserialized panel has no
 * filter, graph, buttons or gallery link until they are rebuilt.
 */
public class NanoPlotterPanel extends VBox implements Serializable {
	/**
	 * Fixed size of a manual-compensation card; the graph variants then narrow the card to the
	 * width minus 104, which is 177.
	 */
	public  static final int  MAN_COMP_PLOT_HEIGHT = 276;
	public  static final int  MAN_COMP_PLOT_WIDTH = 281;
	private static final long serialVersionUID    = 1L;
	/**
	 * Inline styles used by setBorderRed and setBorderBlack; setStyle replaces the node's whole
	 * inline style, so only one of the two borders shows at a time.
	 */
	private static final String  RED_BORDER_STR = "-fx-border-width: 3; -fx-border-color: RED;";
	private static final String  BLACK_BORDER_STR = "-fx-border-width: 1; -fx-border-color: BLACK;";

	private transient NanoFilter nanoFilter = null;
	private transient NanoGraph  nanoGraph;
	/**
	 * Toolbar buttons keyed by short names ("gate", "rgate", "zoom", "allLog" and so on) that
	 * differ from their CSS ids. setUpPlot fills the map, and "vertGate" and "quadGate" are never
	 * put in it for gating-wizard panels, so code touching those two checks isGatingWizard first.
	 */
	protected transient HashMap<String,Button> buttons = new HashMap<>();
	protected transient Button allLogButton;
	protected transient NanoGallery   parentGallery;
	protected transient FlowPane buttonPnl;
	/**
	 * Built by setUpPlot unless alreadySetupTopGraphPanel shows that a factory or constructor
	 * already made it.
	 */
	protected NanoTopGraphPanel topGraphPanel;
	/**
	 * Supplies the next default X parameter for a new 1D histogram; the placeholder constructor
	 * takes it from the caller instead of creating its own.
	 */
	private HistogramAxisAssigner histogramAxisAssigner;

	/**
	 * When true, setUpPlot installs no drag-and-drop handlers and leaves out the vertical and quad
	 * gate buttons; it must be set before setUpPlot runs.
	 */
	public boolean isGatingWizard;
	/**
	 * butPrsPnl holds the plot-type picker and messageBox holds the warning;
	 * setPlotSelectionEnabled swaps one for the other.
	 */
	private VBox butPrsPnl = new VBox();
	private HBox messageBox = new HBox();

	private VBox spinnerWithSliderVBox = new VBox();
	private SpinnerWithSlider spinnerWithSlider;

	private PlotterState plotterState;

	/**
	 * Upper bound that the maximum-zoom button applies to both axes, with 1 as the lower bound.
	 */
	public static final int MAX_BOUNDS = 10000000;
	/**
	 * Cleared once the zoom button switches the graph into zoom mode.
	 */
	public boolean isInitialDefaultZoom = true;
	/**
	 * Copied from the gallery's canMoveGatesGlobal in setUpPlot. When false, updateButtonParams
	 * disables the gate tools and skips the per-tool button states.
	 */
	public boolean canMoveGates = true;
	public int plotID = -1;
	private int plotIndex = 0;

	private boolean isActivePlot;
	public  boolean defaultUIPlotter; 
	public  boolean isUIPlotter;
	public  ImageView moveBtn;
	private final Image moveButtonBlue  = new Image("images/dragblu.png");
	/**
	 * The move handle turns blue while a drag is shown (displayStartMove) and back to black
	 * afterward (displayStopMove).
	 */
	private final Image moveButtonBlack = new Image("images/dragbk.png");

	public CheckBox copyChkBox;
	public VBox spacer = new VBox();

	private boolean includeEnlargedGate = false;
	public  String plotName;
	public  Button densityBtn;
	public  IMessageDialog mMessenger;
	private OverlayPointModel<Overlay1DDataHousing> opm;
	private OverlayPointModel<Overlay2DDataHousing> opm2D;
	private OverlayFileDialogFX select1DMultipleFileFX;
	private Overlay2DFileDialogFX select2DMultipleFileFX;

	private boolean containsNegs;
	private boolean isOverlay         = false;
	/**
	 * Follows the X-axis log flag after each toggle and each button refresh.
	 */
	private boolean allLogIsPressed   = false;
	/**
	 * copySelectedPlots reads this flag on every plot in the gallery to decide which plots go into
	 * the clipboard image.
	 */
	private boolean isCopyChecked     = false;
	/**
	 * Records that an axis was switched to the time parameter, which forces it to linear, so
	 * updateButtonParams can turn log scale back on once the axis leaves time.
	 */
	private boolean prevIsXAxisTimeLabel = false;
	private boolean prevIsYAxisTimeLabel = false;
	private boolean isManualCompPlot = false;
  /**
   * True when topGraphPanel was built before setUpPlot, which then reuses it instead of creating a
   * new one.
   */
  private boolean alreadySetupTopGraphPanel;

	private ApplicationLaserCombo appLaserCombo;

	/**
	 * Icons for the density button's three modes: mode1 for regular, mode2 for density, and mode
	 * for contour.
	 */
	private ImageView modeImage      = new ImageView(new Image("images/mode.png"));
	private ImageView mode1Image     = new ImageView(new Image("images/mode1.png"));
	private ImageView mode2Image     = new ImageView(new Image("images/mode2.png"));
	/**
	 * The contour button shows refresh while contour is off and reset while it is on.
	 */
	private ImageView refreshImage   = new ImageView(new Image("images/refresh.png"));
	private ImageView resetImage     = new ImageView(new Image("images/reset.png"));
	private ImageView logViewOffImage = new ImageView(new Image("images/logViewOff.png"));
	private ImageView logViewOnImage  = new ImageView(new Image("images/logViewOn.png"));

	public enum PlotterPanelType {ONE_D, ONE_D_OVERLAY, TWO_D, TWO_D_OVERLAY, SELECTION_PANEL}
	/**
	 * Returns a ParameterType despite the name: the first fluorescent parameter of the laser
	 * combination now active, used as the default X axis of 1D overlay plots.
	 */
	public static ParameterType get1DOverlayPlotXAxisIndex(ApplicationLaserCombo applicationLaserCombo) {
		return applicationLaserCombo.getCurrentLaserComboParameters().getFirstFluorescentParameter();
	}

	public boolean isManualCompPlot() {
		return isManualCompPlot;
	}
	public void setIsManualCompPlot(boolean isManualCompPlot) {
		this.isManualCompPlot = isManualCompPlot;
	}


	public NanoGraph getNanoGraph() {
		return nanoGraph;
	}

	public void updateGateOptionsLabel(){
		if (topGraphPanel != null) {
			topGraphPanel.updateGateOptionsLabel();
		}
	}

	/**
	 * The log button is locked while the workflow status is SORTING or SORTING_PAUSED, whatever
	 * disableBtn says. "allLog" is fetched without a null check, so setUpPlot must already have
	 * registered the buttons.
	 */
	public void disableGatesButtons(boolean disableBtn) {
		if(NanoGUIModel.getWolfStatus() == WorkflowStatus.SORTING ||
				NanoGUIModel.getWolfStatus() == WorkflowStatus.SORTING_PAUSED) {
			getButton("allLog").setDisable(true);
		}else {
			getButton("allLog").setDisable(false);
		}
		if(disableBtn) {
			disableButton("rgate");
			disableButton("gate"); 
			// Vertical and quad gate buttons exist only outside the gating wizard, hence this
			// guard.
			disableButton("1Dgate");if(!isGatingWizard) {
				disableButton("vertGate");
				disableButton("quadGate");
			}
		}else {
			enableButton("rgate"); 
			enableButton("gate");
			enableButton("1Dgate");
			if(!isGatingWizard) {
				enableButton("vertGate");
				enableButton("quadGate");
			}
		}      
	}

	/**
	 * Builds a graph in manual-compensation mode from the current filter, creates the 2D overlay
	 * model, and narrows the card to 177 (281 - 104). nanoFilter must already be set.
	 */
	protected void initializeGraphManualCompensation(int graphHeight, int graphWidth) {
		nanoGraph = new NanoGraph(nanoFilter,this,false, appLaserCombo,graphHeight,graphWidth,true);
		opm2D = new OverlayPointModel<>();
		this.setWidth(NanoPlotterPanel.MAN_COMP_PLOT_WIDTH - 104);
		this.setMaxWidth(NanoPlotterPanel.MAN_COMP_PLOT_WIDTH - 104);
		this.setPrefWidth(NanoPlotterPanel.MAN_COMP_PLOT_WIDTH - 104);
	}


	/**
	 * Must run after nanoFilter is assigned, because the graph is built around it; only the
	 * overlay point model that matches the chosen dimension is created.
	 */
	protected void initializeGraph(boolean is1D) {
		nanoGraph = new NanoGraph(nanoFilter,this,is1D, appLaserCombo);
		if(is1D) opm = new OverlayPointModel<>();
		else opm2D = new OverlayPointModel<>();
	}

	/**
	 * Builds a gating-wizard panel. The order matters: the filter comes before the top panel and
	 * graph, which both take it. alreadySetupTopGraphPanel and isGatingWizard are set before
	 * setUpPlot, so setUpPlot reuses the top panel and omits drag handlers and vertical and quad
	 * gates. moveBtn must be non-null because setUpPlot sets its image. A filter with no Y
	 * parameter gives a 1D plot.
	 */
	public static NanoPlotterPanel buildPanelForAutoCompensation( final NanoGallery    		  nanoGallery, 
			   																					  				final IFCSFacade            fcsFacade, 
			   																					  				final String                plotSettingsString,
			   																					  				final IMessageDialog        messageDialog,
			   																					  				final ApplicationLaserCombo laserCombo){

		NanoPlotterPanel nanoPlotterPanel = new NanoPlotterPanel(nanoGallery,plotSettingsString,messageDialog, laserCombo);
		nanoPlotterPanel.nanoFilter       = new NanoFilter(fcsFacade,nanoGallery.getGateRefModel(),nanoPlotterPanel,plotSettingsString, laserCombo);
		nanoPlotterPanel.topGraphPanel    = new NanoTopGraphPanel(nanoPlotterPanel.nanoFilter,nanoPlotterPanel,false);
		nanoPlotterPanel.alreadySetupTopGraphPanel = true; 
		nanoPlotterPanel.isGatingWizard = true;
		nanoPlotterPanel.setActivePlot(true);
		nanoPlotterPanel.initializeGraph   (!nanoPlotterPanel.nanoFilter.getYParameter().isPresent());
		nanoPlotterPanel.moveBtn = new ImageView();
		nanoPlotterPanel.setUpPlot(!nanoPlotterPanel.nanoFilter.getYParameter().isPresent(),false, false);

		nanoPlotterPanel.mMessenger = messageDialog;
		return nanoPlotterPanel;
	}
	/**
	 * Follows the same build order as the auto-compensation factory, but with no prebuilt top
	 * panel, so setUpPlot creates one. isGatingWizard stays false, so drag handlers and all gate
	 * buttons are installed. ellipseGateConstructor is given the filter's gate count before the
	 * graph is built.
	 */
	public static NanoPlotterPanel buildPanelForTemplateReading( final NanoGallery    		  nanoGallery, 
			   																					  				final IFCSFacade            fcsFacade, 
			   																					  				final String                plotSettingsString,
			   																					  				final IMessageDialog        messageDialog,
			   																					  				final ApplicationLaserCombo laserCombo){

		NanoPlotterPanel nanoPlotterPanel = new NanoPlotterPanel(nanoGallery,plotSettingsString,messageDialog, laserCombo);
		nanoPlotterPanel.nanoFilter       = new NanoFilter(fcsFacade,nanoGallery.getGateRefModel(),nanoPlotterPanel,plotSettingsString, laserCombo);

		nanoPlotterPanel.nanoFilter.ellipseGateConstructor(nanoPlotterPanel.nanoFilter.gates.size());	
	
		nanoPlotterPanel.initializeGraph   (!nanoPlotterPanel.nanoFilter.getYParameter().isPresent());
		nanoPlotterPanel.moveBtn = new ImageView();
		nanoPlotterPanel.setUpPlot(!nanoPlotterPanel.nanoFilter.getYParameter().isPresent(),false, false);

		nanoPlotterPanel.mMessenger = messageDialog;
		return nanoPlotterPanel;
	}
	/**
	 * Minimal constructor used only by the two factories, which must then supply nanoFilter,
	 * nanoGraph and moveBtn before calling setUpPlot.
	 */
	private NanoPlotterPanel ( final NanoGallery         parent, 
			final String                plotSettingsString,
			final IMessageDialog        messenger,
			final ApplicationLaserCombo appLaserCombo) {
		this.appLaserCombo = appLaserCombo;
		this.plotterState = PlotterState.SHOWING_PLOT;
		this.getStylesheets().add("/css/NanoPlotterPanel.css");
		this.getStyleClass().add("plotter-panel");
		this.setPrefWidth(Constants.PLOT_WIDTH);
		this.setPrefHeight(515.0);
		parentGallery             = parent;
		histogramAxisAssigner = new HistogramAxisAssigner();  
	} 
	/**
	 * Manual-compensation card: a graph with a SpinnerWithSlider under it. setUpPlot is never
	 * called here, so the buttons map stays empty and no toolbar is built.
	 */
	public NanoPlotterPanel ( final NanoGallery              parent, 
			final IFCSFacade                 fcsFacade, 
			final ParameterType              xAxis,
			final ParameterType              yAxis,
			final String                     plotDefinitionString,
			final IMessageDialog             messenger,
			final ApplicationLaserCombo      appLaserCombo,
			final EditableCompensationMatrixPanel editableCompensationMatrixPanel,
			final double							  initValueCell) {
		this.appLaserCombo = appLaserCombo;
		this.plotterState = PlotterState.SHOWING_PLOT;
		this.getStylesheets().add("/css/NanoPlotterPanel.css");
		this.getStyleClass().add("plotter-panel");
		this.setPrefWidth(MAN_COMP_PLOT_WIDTH);
		this.setWidth(MAN_COMP_PLOT_WIDTH);
		this.setMaxWidth(MAN_COMP_PLOT_WIDTH);
		this.setPrefHeight(MAN_COMP_PLOT_HEIGHT);
		this.setHeight(MAN_COMP_PLOT_HEIGHT);
		parentGallery         = parent;
		this.isManualCompPlot = true;
		this.setActivePlot(true);
	  alreadySetupTopGraphPanel = true; 

		nanoFilter = new NanoFilter(fcsFacade, parent.getGateRefModel(),this,plotDefinitionString, appLaserCombo);
		// The graph gets the filter built on the line above, with 490 and 374 in the same argument
		// positions that initializeGraphManualCompensation fills with its height and width.
		nanoGraph  = new NanoGraph(nanoFilter, this,false, appLaserCombo, 490 ,
				374, true);
		opm2D = new OverlayPointModel<>();

		nanoGraph.getManualCompensationXAxisLabel().setText(xAxis.getFluorescentParameter().getDefaultName());
		// The card is first sized to the full 281 width, then narrowed to 177 once the graph
		// replaces any children.
		this.getChildren().clear();
		nanoGraph.is1DGraph = false;
		this.setWidth(NanoPlotterPanel.MAN_COMP_PLOT_WIDTH - 104);
		this.setMaxWidth(NanoPlotterPanel.MAN_COMP_PLOT_WIDTH - 104);
		this.setPrefWidth(NanoPlotterPanel.MAN_COMP_PLOT_WIDTH - 104);
		this.getChildren().add(nanoGraph);
	
		mMessenger = messenger;
		histogramAxisAssigner = new HistogramAxisAssigner();  

		/* Build the spinner with slider */
		final SpinnerWithSlider spinnerWithSlider = new SpinnerWithSlider(xAxis, yAxis, initValueCell);
		// The compensation matrix panel observes the spinner, so edits to the cell value, which
		// starts at initValueCell, reach that panel.
		spinnerWithSlider.addObserver(editableCompensationMatrixPanel);
		spinnerWithSliderVBox.getChildren().add(spinnerWithSlider.getVBox());
		
		this.getChildren().add(spinnerWithSliderVBox);
		
		// The local variable shadows the field, so it is stored here for getSpinnerWithSlider and
		// updateManualCompensationAxes.
		this.spinnerWithSlider = spinnerWithSlider; 
	}
	/**
	 * Placeholder card: shows a "Data Plots" heading and then, by plotterState, the picker or the
	 * warning; SHOWING_PLOT adds neither. A picker button or convertToDefault2DGraph builds the
	 * graph later. parentGallery is assigned before buildPlotTypeButtons because that method reads
	 * the owner's model through it.
	 */
	public NanoPlotterPanel (final NanoGallery       parent, 
			final NanoFilter        nanoFilter, 
			final IMessageDialog    messenger, 
			final PlotterState      plotterState, 
			final ApplicationLaserCombo appLaserCombo, 
			final HistogramAxisAssigner histogramAxisAssigner) {

		this.plotterState = plotterState;
		this.appLaserCombo = appLaserCombo;
		this.histogramAxisAssigner = histogramAxisAssigner;

		this.getStylesheets().add("/css/NanoPlotterPanel.css");
		this.getStyleClass().add("plotter-panel");
		this.setPrefWidth(Constants.PLOT_WIDTH);
		this.setPrefHeight(515.0);
		this.parentGallery    = parent;
		this.plotName         = "Plot "+parent.getGlobalPlotID();
		this.nanoFilter       = nanoFilter;
		this.setActivePlot(false);
		this.defaultUIPlotter = true;
		this.moveBtn          = new ImageView();
		
		this.mMessenger = messenger;
		this.setAlignment(Pos.TOP_CENTER);
		Label plotLbl = new Label("Data Plots");
		plotLbl.setStyle("-fx-text-fill : #bcbcbc; -fx-font-size : 40");
		this.getChildren().addAll(new Label(""), plotLbl);
		// Built now, but alreadySetupTopGraphPanel stays false, so a later setUpPlot creates a new
		// top panel in its place.
		this.topGraphPanel = new NanoTopGraphPanel(nanoFilter,this,true);

		buildDisabledMessageBox();
		buildPlotTypeButtons(parent);
		if( this.plotterState == PlotterState.SHOWING_PLOT_SELECTION_BUTTONS )
			this.getChildren().add(butPrsPnl);
		else if( this.plotterState == PlotterState.SHOWING_WARNING )
			this.getChildren().add(this.messageBox);
	}	
	public void setBorderRed() {
		setStyle(RED_BORDER_STR);
	}
	public void setBorderBlack() {
		setStyle(BLACK_BORDER_STR);
	}
	/**
	 * Warning panel, wrapped and centred within 336.6 pixels, shown when no data source is
	 * available.
	 */
	private void buildDisabledMessageBox() {
		messageBox.setPrefHeight(400);
		messageBox.setAlignment(Pos.CENTER);
		Label messageLabel = new Label("Connect to a cytometer or open a file to generate plots");
		messageLabel.setStyle("-fx-text-fill : #bcbcbc; -fx-font-size : 25");
		messageLabel.setWrapText(true);
		messageLabel.setMaxWidth(336.6);
		messageLabel.setTextAlignment(TextAlignment.CENTER);
		messageBox.getChildren().add(messageLabel);
	} 
	
	/**
	 * Builds the picker: a row of 2D and 1D labels and buttons, then a row for overlays. Each
	 * handler names the plot from the gallery's global plot ID, builds the graph, runs setUpPlot
	 * with modifyAxis true so default axes are picked, syncs the axis panels, marks the plot
	 * active and calls addNewUIPlotter on the gallery with the chosen type.
	 */
	private void buildPlotTypeButtons(final NanoGallery parent) {

		HBox labelBox1 = new HBox();       // Label
		labelBox1.setPrefWidth(374);
		labelBox1.setAlignment(Pos.CENTER);

		Label Label2DLbl = new Label("2D");
		Label2DLbl.setPrefWidth(187);
		Label2DLbl.setAlignment(Pos.CENTER);
		Label2DLbl.setStyle("-fx-text-fill : #bcbcbc; -fx-font-size : 25");
		labelBox1.getChildren().add(Label2DLbl);

		Label Label1DLbl = new Label("1D");
		Label1DLbl.setPrefWidth(187);
		Label1DLbl.setAlignment(Pos.CENTER);
		Label1DLbl.setStyle("-fx-text-fill : #bcbcbc; -fx-font-size : 25");
		labelBox1.getChildren().add(Label1DLbl);
		butPrsPnl.getChildren().add(labelBox1);

		HBox newPlotHBox = new HBox();     // 2D 1D selector
		newPlotHBox.setPrefWidth(374);
		newPlotHBox.setPadding(new Insets(0, 5, 0, 5));
		newPlotHBox.setSpacing(10);
		Button add2DBtn = new Button("");
		add2DBtn.setId("Btn-2D");
		add2DBtn.getStyleClass().add("Btn-2D");
		add2DBtn.setOnAction(e-> 	{
			plotName = "Plot "+parent.getGlobalPlotID() + " (2D)";
			initializeGraph   (false);
			setUpPlot      (false, true,false);
			setUpAxisPanels();
			setActivePlot(true);
			parent.addNewUIPlotter(PlotterPanelType.TWO_D);
		});
		add2DBtn.setEffect(new DropShadow());
		newPlotHBox.getChildren().add(add2DBtn);

		Button add1DBtn = new Button("");
		add1DBtn.setId("Btn-1D");
		add1DBtn.getStyleClass().add("Btn-1D");
		add1DBtn.setOnAction(e-> {
			plotName = "Plot "+parent.getGlobalPlotID() + " (1D)";
			initializeGraph   (true);
			setUpPlot      (true, true, false);
			setUpAxisPanels();
			setActivePlot(true);
			parent.addNewUIPlotter(PlotterPanelType.ONE_D);
		});
		add1DBtn.setEffect(new DropShadow());
		newPlotHBox.getChildren().add(add1DBtn);
		butPrsPnl.getChildren().add(newPlotHBox);

		HBox labelBox2 = new HBox();       // Overlay labels
		labelBox2.setPrefWidth(374);
		labelBox2.setAlignment(Pos.CENTER);

		Label Label1DOverLbl = new Label("Overlay-1D");
		Label1DOverLbl.setStyle("-fx-text-fill : #bcbcbc; -fx-font-size : 24");

		// Internal versions also get an Overlay-2D label and button; otherwise the single
		// Overlay-1D label is widened to 317.9 and left-aligned to fill the row.
		NanoGUI nanoGUI = this.getOwner();
		if(nanoGUI.getModel().isInternalVersion()) {
			Label Label1Overlay2DLbl = new Label("Overlay-2D");
			Label1Overlay2DLbl.setPrefWidth(187);
			Label1Overlay2DLbl.setAlignment(Pos.CENTER);
			Label1Overlay2DLbl.setStyle("-fx-text-fill : #bcbcbc; -fx-font-size : 24");
			labelBox2.getChildren().addAll(new Label(""), Label1Overlay2DLbl);
			Label1DOverLbl.setPrefWidth(187);
			Label1DOverLbl.setAlignment(Pos.CENTER);
		}else {
			Label1DOverLbl.setPrefWidth(317.9);
			Label1DOverLbl.setAlignment(Pos.CENTER_LEFT);
		}

		labelBox2.getChildren().addAll(new Label(""), Label1DOverLbl);
		butPrsPnl.getChildren().add(labelBox2);

		HBox newPlotHBoxOverlay1D = new HBox();     // Overlay 1D Dialogue
		newPlotHBoxOverlay1D.setPrefWidth(374);
		newPlotHBoxOverlay1D.setPadding(new Insets(0, 5, 0, 5));
		newPlotHBoxOverlay1D.setSpacing(10);

		Button add1DOverlay = new Button("");
		add1DOverlay.getStyleClass().add("Btn-Overlay");
		// isOverlay is set before setUpPlot so add1DGateButtons includes the add-file and legend
		// buttons, and is1DOverlay true makes the X axis default to the first fluorescent
		// parameter.
		add1DOverlay.setOnAction(e-> {
			plotName = "Plot "+parent.getGlobalPlotID() + " (Overlay 1D)";
			isOverlay = true;
			initializeGraph   (true);
			setUpPlot      (true,true, true);
			setUpAxisPanels();
			setActivePlot(true);
			parent.addNewUIPlotter(PlotterPanelType.ONE_D_OVERLAY);
			// The file dialog opens only when at least one FCS file is loaded; if the overlay
			// filter list is still empty afterward, the duplicate-plots item is added to the graph
			// menu.
			if(NanoGUI.getFCSFiles().iterator().hasNext()) {
				select1DMultipleFileFX = new OverlayFileDialogFX(NanoGUI.getFCSFiles(), opm, getNanoGraph().filterList, this, true);
				select1DMultipleFileFX.showDialog();
				if(getNanoGraph().filterList.isEmpty()) {
					nanoGraph.graphPanel.gmenu.getItems().add(nanoGraph.graphPanel.duplicatePlots);
				}
			}
			// Raising the shared flag and then calling parentUpdateAll is the refresh pair used by
			// most handlers here.
			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
			getNanoGraph().getParentPanel().parentUpdateAll();
		});
		add1DOverlay.setEffect(new DropShadow());

		if(nanoGUI.getModel().isInternalVersion()) {

			Button add2DOverlay = new Button("");
			add2DOverlay.getStyleClass().add("Btn-Overlay-2D");
			add2DOverlay.setOnAction(e-> {
				plotName = "Plot "+parent.getGlobalPlotID() + " (Overlay 2D)";
				isOverlay = true;
				initializeGraph   (false);
				// is1DOverlay is false, so the two axes default to the FSC and BSC height
				// parameters as for a plain 2D plot.
				setUpPlot      (false,true,false);
				setUpAxisPanels();
				setActivePlot(true);
				parent.addNewUIPlotter(PlotterPanelType.TWO_D_OVERLAY);
				if(NanoGUI.getFCSFiles().iterator().hasNext()) {
					select2DMultipleFileFX = new Overlay2DFileDialogFX(NanoGUI.getFCSFiles(), opm2D, getNanoGraph().filterList, this, true);
					if(getNanoGraph().filterList.isEmpty()) {
						nanoGraph.graphPanel.gmenu.getItems().add(nanoGraph.graphPanel.duplicatePlots);
					}
				}
				MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
				getNanoGraph().getParentPanel().parentUpdateAll();
			});
			add2DOverlay.setEffect(new DropShadow());
			// Added before the 1D overlay button so that it sits on the left, in the same order as
			// the labels above.
			newPlotHBoxOverlay1D.getChildren().add(add2DOverlay);
		}

		newPlotHBoxOverlay1D.getChildren().add(add1DOverlay);
		butPrsPnl.getChildren().add(newPlotHBoxOverlay1D);
	}
	
	/**
	 * Does the same steps as the 2D picker button for callers that skip the picker. Removing the
	 * warning and picker is queued with Platform.runLater so it runs on the JavaFX application
	 * thread.
	 */
	public void convertToDefault2DGraph() {
		plotName = "Plot "+parentGallery.getGlobalPlotID() + " (2D)";
		initializeGraph   (false);
		setUpPlot      (false, true, false);
		setUpAxisPanels();
		setActivePlot(true);
		parentGallery.addNewUIPlotter(PlotterPanelType.TWO_D);
		Platform.runLater(() -> {
			this.getChildren().remove(messageBox);
			this.getChildren().remove(butPrsPnl);
		});
	}
	
	/**
	 * Applies the gallery's area setting to both axis panels and rebuilds their menus; the graph
	 * must already exist.
	 */
	public void setUpAxisPanels() {
		getNanoGraph().getXAxisPanel().setAreaActive(parentGallery.isAreaOn);
		getNanoGraph().getYAxisPanel().setAreaActive(parentGallery.isAreaOn);
		getNanoGraph().getXAxisPanel().rebuildAxisMenu();
		getNanoGraph().getYAxisPanel().rebuildAxisMenu();
	}
	public NanoFilter getNanoFilter() {
		return nanoFilter; 
	} 
	
	/**
	 * Does nothing when the name is not in the buttons map, which covers the gating-wizard panels
	 * and the manual-compensation card.
	 */
	public void enableButton(String btn) {
		if(buttons.get(btn) != null) {
			buttons.get(btn).setDisable(false);
		}
	}
	
	public void disableButton(String btn) {
		if(buttons.get(btn) != null) {
			buttons.get(btn).setDisable(true);
		}
	}
	
	/**
	 * Flags the distribution thread to refresh filters and then asks the whole gallery to update.
	 */
	public void parentUpdateAll() {
		MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
		parentGallery.updateAll();  
	} 
	
	public void  parentDeleteGate(NanoGate g     ){       parentGallery.deleteGate(g);    }
	public NanoGUI getOwner(){
		return parentGallery.getOwner();
	}
	
	/**
	 * Manual-compensation layout: only the graph is shown, redrawn through repaint(false).
	 */
	private void setUpManualCompPlot(boolean oneD, boolean modifyAxis) {
		this.getChildren().clear();
		this.nanoGraph.is1DGraph = oneD;
		this.getChildren().add(nanoGraph);
		this.repaint(false);
	}
	/**
	 * Overload with no initial axes, so defaults are picked when modifyAxis is true.
	 */
	public void setUpPlot (boolean oneD, boolean modifyAxis, boolean is1DOverlay) {
		setUpPlot(oneD, modifyAxis, is1DOverlay, Optional.empty(), Optional.empty());
	}

	/**
	 * Shared builder for the image-only toolbar buttons; the image comes from the CSS class passed
	 * as style.
	 */
	private static Button setupButton(String id, String style, String tooltip, EventHandler<ActionEvent> action) {
		final Button button = new Button("");
		button.setId(id);
		button.getStyleClass().add(style);
		button.setTooltip(new Tooltip(tooltip));
		button.setOnAction(action);
		return button;
	}

	/*
	 *   Used to setup a plot in 1D or 2D mode initially and for changing modes while it is being used 
	 */
	public void setUpPlot(boolean oneD, boolean modifyAxis, boolean is1DOverlay, Optional<ParameterType> initialXParameter, Optional<ParameterType> initialYParameter) {
		// Rebuilds the whole card from empty, so it can run again to switch between 1D and 2D.
		// nanoGraph, nanoFilter and moveBtn must be set first. It creates every handler, registers
		// the buttons, chooses axes when modifyAxis is true, and then adds the top panel, the
		// graph and the bottom controls in that order.
		this.getChildren().clear();
		this.canMoveGates = parentGallery.canMoveGatesGlobal;
		this.nanoGraph.is1DGraph = oneD;
		// Plots can be dragged to reorder only in normal gallery cards, not in wizard or
		// manual-compensation cards.
		if( isGatingWizard == false && isManualCompPlot == false) {

			setOnDragDetected(new PlotDragDetected());
			setOnDragOver    (new PlotDragOver(this)); 
			setOnDragExited  (new PlotDragExit(this));
			setOnDragDropped (new PlotDragDropped(this));
			setOnDragDone    (new PlotDragDone()); 
		}

		final Button zoomBtn = setupButton("zoomBtn", "zoomBtn", "Draw Zoom In Box", (e) -> {
						
      UIActivityLogUtil.buttonClicked(e);
			// Zoom is armed only from NORMAL mode; pressing it while another tool is armed just
			// triggers a refresh.
			if (nanoGraph.mouseMode == MouseMode.NORMAL) {
				nanoGraph.zoomUse = true;
				nanoGraph.setUnifiedZoomed(false);
				nanoGraph.mouseMode = MouseMode.ZOOM;
				isInitialDefaultZoom = false;
			}			
			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
			nanoGraph.getParentPanel().parentUpdateAll();
		});

		final Button undoZoomBtn = setupButton("undoZoomBtn", "undoZoomBtn", "Return to previous zoom", e -> {
			
      UIActivityLogUtil.buttonClicked(e);
			nanoGraph.zoomUse = false;
			nanoGraph.mouseMode = MouseMode.NORMAL;
			// Each press pops the newest zoom box and restores its bounds. With two saved boxes,
			// the first press pops one and the graph stays zoomed. The second press pops the last
			// box, leaves the list empty, clears zoomed and sets isMaxZoom, and the !isMaxZoom
			// guard then blocks further presses until a new zoom.
			if(nanoGraph.mouseMode == MouseMode.NORMAL && !nanoGraph.isMaxZoom && !nanoGraph.getZoomList().isEmpty()) {
				if(nanoGraph.getZoomList().size() == 1) nanoGraph.setZoomed(false);
				GraphCornerPts prevZoom = nanoGraph.getZoomList().pop();						
				nanoGraph.nanoFilter.setXMin(prevZoom.getXmin());
				nanoGraph.nanoFilter.setXMax(prevZoom.getXmax());
				nanoGraph.nanoFilter.setYMin(prevZoom.getYmin());
				nanoGraph.nanoFilter.setYMax(prevZoom.getYmax());
				nanoGraph.graphPanel.isResetLabel = true;
				nanoGraph.setUnifiedZoomed(false);
								
				if(nanoGraph.getZoomList().isEmpty()) {
					nanoGraph.zoomUse = false;
					nanoGraph.getZoomList().clear();
					nanoGraph.setZoomed(false);
					nanoGraph.isMaxZoom = true;
				}					
				MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
				nanoGraph.getParentPanel().parentUpdateAll();
				repaint();
				nanoGraph.nanoFilter.updateDisplayedPoints();
			}
		});

		final Button polyGateBtn = setupButton("polyGateBtn", "polyGateBtn", "Draw Polygon Gate", e -> {
			
      UIActivityLogUtil.buttonClicked(e);
			nanoGraph.zoomUse = false;
			nanoGraph.mouseMode = MouseMode.NORMAL;
			if(nanoGraph.mouseMode == MouseMode.NORMAL) {
				// The polygon button disables itself while armed, and any selected gate is dropped
				// with the vertex index reset to -1, so drawing starts fresh.
				nanoGraph.polyGateUse = true;
				buttons.get("gate").setDisable(true);
				if(nanoGraph.getCurrentNanoGate() != null) {
					nanoGraph.setCurrentNanoGate(null);
					nanoGraph.currentVertex = -1;
				}
				nanoGraph.mouseMode = MouseMode.POLYGON;
			}
			
		});

		final Button rgateBtn = setupButton("rGateBtn", "rGateBtn", "Draw Rectangle Gate", e -> {
			
      UIActivityLogUtil.buttonClicked(e);
			nanoGraph.zoomUse = false;
			nanoGraph.mouseMode = MouseMode.NORMAL;
			if(nanoGraph.mouseMode == MouseMode.NORMAL) {
				nanoGraph.recGateUse = true;
				buttons.get("rgate").setDisable(true);
				if(nanoGraph.getCurrentNanoGate() != null) {
					nanoGraph.setCurrentNanoGate(null);
				}
				nanoGraph.mouseMode = MouseMode.RECTANGLE;
			}
			
		});
		
		final Button quadGateBtn = setupButton("quadGateBtn", "quadGateBtn", "Draw Quad Gate", e -> {
			
      UIActivityLogUtil.buttonClicked(e);
			nanoGraph.zoomUse = false;
			nanoGraph.mouseMode = MouseMode.NORMAL;
			// Allows at most one quad gate per plot: the tool arms only while quadGateCount is 0.
			if(nanoGraph.mouseMode == MouseMode.NORMAL && nanoGraph.quadGateCount == 0) {
				nanoGraph.quadGateUse = true;
				if(nanoGraph.getCurrentNanoGate() != null) {
					nanoGraph.setCurrentNanoGate(null);
				}
				nanoGraph.mouseMode = MouseMode.QUAD;
			}
			
		});

		final Button oneDgateBtn = setupButton("oneDgateBtn", "oneDgateBtn", "Draw Horizontal 1D Gate", e -> {
			
      UIActivityLogUtil.buttonClicked(e);
			nanoGraph.mouseMode = MouseMode.NORMAL;
			if(nanoGraph.mouseMode == MouseMode.NORMAL) {
				nanoGraph.zoomUse = false;
				nanoGraph.oneDGateUse = true;
				if(nanoGraph.getCurrentNanoGate() != null) {
					nanoGraph.setCurrentNanoGate(null); 
				}
				nanoGraph.mouseMode = MouseMode.HORIZONTAL;
			}
			repaint();

		});

		final Button vertGateBtn = setupButton("vertGateBtn", "vertGateBtn", "Draw Vertical 1D Gate", e -> {
			
      UIActivityLogUtil.buttonClicked(e);
			nanoGraph.mouseMode = MouseMode.NORMAL;
			nanoGraph.zoomUse = false;
			// Likewise allows one vertical gate: the tool arms and disables its button only while
			// vertGateCount is 0.
			if(nanoGraph.vertGateCount == 0) {
				buttons.get("vertGate").setDisable(true);
				nanoGraph.vertGateUse = true;
				if(nanoGraph.getCurrentNanoGate() != null) {
					nanoGraph.setCurrentNanoGate(null);
				}
				nanoGraph.mouseMode = MouseMode.VERTICAL;
			}
			repaint();

		});

		final Button defaultZoomBtn = setupButton("defaultZoomBtn", "defaultZoomBtn", "MaXimum Zoom", e-> {
			
      UIActivityLogUtil.buttonClicked(e);
			nanoGraph.mouseMode = MouseMode.NORMAL;
			nanoGraph.zoomUse = false;
			// Drops the zoom history and resets both axes to the full range from 1 to MAX_BOUNDS.
			nanoGraph.getZoomList().clear();
			nanoGraph.setZoomed(false);
			nanoGraph.isMaxZoom = true;
			nanoGraph.nanoFilter.setXMin(1);
			nanoGraph.nanoFilter.setYMin(1);
			nanoGraph.nanoFilter.setXMax(MAX_BOUNDS);
			nanoGraph.nanoFilter.setYMax(MAX_BOUNDS);			
			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
			nanoGraph.getParentPanel().parentUpdateAll(); 
			repaint();
			
		});

		densityBtn = new Button("");
		densityBtn.setId("densityButton");
		densityBtn.setGraphic(mode1Image);
		densityBtn.setTooltip(new Tooltip("Regular/Color/Contour Modes"));
		densityBtn.setOnAction(e->{
			UIActivityLogUtil.buttonClicked(e);
			nanoGraph.zoomUse = false;
			nanoGraph.mouseMode = MouseMode.NORMAL;
			// Cycles through three states: regular (density off, contour off), then density (on,
			// off), then contour (off, on), then back to regular, with the icon going mode1,
			// mode2, mode and back to mode1.
			if(!nanoFilter.getDensity() && !nanoGraph.isContour) {
				densityBtn.setGraphic(mode2Image);
				nanoFilter.setDensity(true);
			}
			else if(nanoFilter.getDensity() && !nanoGraph.isContour) {
				densityBtn.setGraphic(modeImage);
				nanoFilter.setDensity(false);
				nanoGraph.isContour = true;
			}
			else {
				densityBtn.setGraphic(mode1Image);
				nanoGraph.isContour = false;
				nanoFilter.setDensity(false);
			}
			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
			nanoGraph.getParentPanel().parentUpdateAll();
			repaint();
		});

		final Button contourBtn = new Button("");
		contourBtn.setId("contourButton");
		contourBtn.setGraphic(refreshImage);
		contourBtn.setTooltip(new Tooltip("Converts graph into colored density plot"));
		contourBtn.setOnAction(e-> {
			UIActivityLogUtil.buttonClicked(e);
			nanoGraph.mouseMode = MouseMode.NORMAL;
			// Toggles contour drawing on its own and swaps between the refresh and reset icons.
			if(!nanoGraph.isContour) {
				contourBtn.setGraphic(resetImage);
				nanoGraph.isContour = true;
			}
			else {
				contourBtn.setGraphic(refreshImage);
				nanoGraph.isContour = false;
			}
			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
			nanoGraph.getParentPanel().parentUpdateAll();
			repaint();
		});

		final Button openOverlayDialogBtn = setupButton("addFCSBtn", "addFCSBtn", "Add another FCS file to plot", e-> {
      UIActivityLogUtil.buttonClicked(e);
			// Builds the 1D overlay file dialog for the loaded FCS files, passing false as the
			// last argument, unlike the picker path, which passes true.
			if(NanoGUI.getFCSFiles().iterator().hasNext()) {
			  select1DMultipleFileFX = new OverlayFileDialogFX(NanoGUI.getFCSFiles(), opm, getNanoGraph().filterList, this, false);
			} 
			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
			getNanoGraph().getParentPanel().parentUpdateAll();		
		});

		

		final Button add2DFCSBtn = setupButton("add2DFCSBtn", "add2DFCSBtn", "Add another FCS file to plot", e -> {
			UIActivityLogUtil.buttonClicked(e);
			if(NanoGUI.getFCSFiles().iterator().hasNext()) {
				select2DMultipleFileFX = new Overlay2DFileDialogFX(NanoGUI.getFCSFiles(), opm2D, getNanoGraph().filterList, this, false);
				if(getNanoGraph().filterList.isEmpty()) {
					nanoGraph.graphPanel.gmenu.getItems().add(nanoGraph.graphPanel.duplicatePlots);
				}
			} 
			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
			getNanoGraph().getParentPanel().parentUpdateAll();		
		});

		final Button legendFCSBtn = setupButton("legendFCSBtn", "legendFCSBtn", "Display FCS files names", e -> {
			UIActivityLogUtil.buttonClicked(e);
			// Toggles the legend only when FCS files are loaded; the refresh runs either way.
			boolean fcsListNotEmpty = NanoGUI.getFCSFiles().iterator().hasNext();
			if(fcsListNotEmpty && !getNanoGraph().graphPanel.isLegend) {
				getNanoGraph().graphPanel.isLegend = true;
			} else if(fcsListNotEmpty && getNanoGraph().graphPanel.isLegend) {
				getNanoGraph().graphPanel.isLegend = false;
			} 
			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
			getNanoGraph().getParentPanel().parentUpdateAll();
		});

		allLogButton = new Button("");
		allLogButton.setId("allLog");
		allLogButton.setGraphic(logViewOnImage);
		allLogButton.setTooltip(new Tooltip("Toggle Log Scale"));
		allLogButton.setOnAction(e-> {
			UIActivityLogUtil.buttonClicked(e);
			nanoGraph.zoomUse = false;
			nanoGraph.mouseMode = MouseMode.NORMAL;
			// deleteGateFromGraph asks for confirmation and removes this plot's gates; declining
			// cancels the toggle. The X and Y log flags are each flipped, and the icon follows X:
			// logViewOff once X becomes linear.
			if(!deleteGateFromGraph()) return;
			nanoFilter.setXlog(!nanoFilter.isXlog()); 
			nanoFilter.setYlog(!nanoFilter.isYlog());
			allLogIsPressed = nanoFilter.isXlog();
			if(!allLogIsPressed) {
				allLogButton.setGraphic(logViewOffImage);
			}
			else {
				allLogButton.setGraphic(logViewOnImage);
			}
			getOwner().getGalleryUsed().completeUpdate();
			
			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
		});
		
		// A filter with no points starts with all buttons disabled.
		if( nanoFilter.getPoints().size() == 0 )
			disableAllButtons();

		if( !this.alreadySetupTopGraphPanel )
			this.topGraphPanel = new NanoTopGraphPanel(this.nanoFilter,this,true);
		// The top panel goes first, then the graph, then the spacer with the toolbar and the copy
		// and move row.
		this.getChildren().add(topGraphPanel);                    // NGS B/T/G + Operators + Panel

		buttonPnl = new FlowPane();
		buttonPnl.setAlignment(Pos.CENTER_LEFT);
		buttonPnl.setPrefHeight(100);                             // Button Panel
		buttonPnl.setPadding(new Insets(0, 64, 0, 64));

		// Must be registered before add1DGateButtons or add2DGateButtons and the getButton calls
		// below, which look the buttons up by these keys.
		buttons.put("gate",         				polyGateBtn);
		buttons.put("rgate",        				rgateBtn   );
		buttons.put("defaultZoomBtn",     	defaultZoomBtn); 
		buttons.put("1Dgate",       				oneDgateBtn);
		buttons.put("zoom",         				zoomBtn    );
		buttons.put("undoZoom",     				undoZoomBtn);
		buttons.put("addFCSBtn", 						openOverlayDialogBtn);
		buttons.put("add2DFCSBtn", 					add2DFCSBtn);
		buttons.put("legendFCSBtn",					legendFCSBtn);

		if(!isGatingWizard) {
			buttons.put("vertGate",     				vertGateBtn);
			buttons.put("quadGate",   					quadGateBtn);
		}

		buttons.put("densityBtn"   ,   			densityBtn );
		buttons.put("allLog"       , 					allLogButton);
		

		if(oneD) add1DGateButtons();
		else add2DGateButtons();	

		if(oneD) {
			// 1D X-axis choice: overlays use the first fluorescent parameter, otherwise a given
			// initial parameter wins, otherwise histogramAxisAssigner supplies the next one. The Y
			// parameter is always cleared for a histogram.
			ParameterType xParameterType;
			if(modifyAxis) {
				if(is1DOverlay) {
					xParameterType = NanoPlotterPanel.get1DOverlayPlotXAxisIndex(appLaserCombo);
				} else if (initialXParameter.isPresent() == false){
					xParameterType = histogramAxisAssigner.getNextAxis(appLaserCombo.getCurrentLaserComboParameters());
				}
				else {
					xParameterType = initialXParameter.get();
				}

				nanoGraph.nanoFilter .changeXParameter   (xParameterType);
				nanoGraph.getXAxisPanel  ().setDefaultSelectedMenuItem(xParameterType);
				nanoGraph.nanoFilter.changeYParameter(Optional.empty());
			} else {
				// Keeps the filter's current axis and only syncs the menu selection.
				nanoGraph.getXAxisPanel  ().setDefaultSelectedMenuItem(nanoGraph.nanoFilter.getXParameter());
			}
			getButton   (   "1Dgate").setVisible(true );
			if(!isGatingWizard) {
			getButton   ( "vertGate").setVisible(true );
			getButton   ( "quadGate").setVisible(false);
			}
			getButton   (     "gate").setVisible(false);
			getButton   (    "rgate").setVisible(false);
		} else {

			// 2D defaults: FSC height on X and BSC height on Y, unless initial parameters were
			// given.
			if(modifyAxis) {
				if(initialXParameter.isPresent() == false) {
					initialXParameter = Optional.of(appLaserCombo.getCurrentLaserComboParameters().getFSCHeightParameter());
				}
				
				if(initialYParameter.isPresent() == false) {
					initialYParameter = Optional.of(appLaserCombo.getCurrentLaserComboParameters().getBSCHeightParameter());
				}

				nanoGraph.nanoFilter .changeXParameter(initialXParameter.get());
				nanoGraph.getXAxisPanel  ().setDefaultSelectedMenuItem(initialXParameter.get());
				nanoGraph.nanoFilter .changeYParameter(initialYParameter);
				nanoGraph.getYAxisPanel  ().setDefaultSelectedMenuItem(initialYParameter.get());
			} else {
				nanoGraph.getXAxisPanel  ().setDefaultSelectedMenuItem(nanoGraph.nanoFilter.getXParameter());
				// Needs the filter to already have a Y parameter, since the Optional is unwrapped
				// without a check.
				nanoGraph.getYAxisPanel  ().setDefaultSelectedMenuItem(nanoGraph.nanoFilter.getYParameter().get());
			}
			getButton   (   "1Dgate").setVisible(false);
			if(!isGatingWizard) {
			getButton   ( "vertGate").setVisible(false);
			getButton   ( "quadGate").setVisible(true );
			}
			getButton   (     "gate").setVisible(true );
			getButton   (    "rgate").setVisible(true );
		}

		// Button states are computed before the top panel refresh and before the graph is added.
		updateButtonParams();
		topGraphPanel.notifyIncludeGatesChanged();
		topGraphPanel.refreshNGS();
		this.getChildren().add(nanoGraph);
		// The spacer field is reused across calls, so clearing it stops repeated setUpPlot calls
		// from stacking toolbars.
		spacer.getChildren().clear();
		spacer.getChildren().add(buttonPnl);                        // Button Panel

		VBox leftButPrs = new VBox();
		leftButPrs.setPrefWidth(187);
		leftButPrs.setAlignment(Pos.BOTTOM_LEFT);

		copyChkBox = new CheckBox();
		// The gallery's mCopyCount counts checked plots across the gallery. Checking increments it
		// and rebuilds the clipboard image from every checked plot. Unchecking decrements it and
		// clamps it at 0; at exactly 0 the clipboard gets an empty Transferable, otherwise the
		// image is rebuilt from the plots still checked.
		copyChkBox.setOnAction(e->{
			setIsCopyChecked(copyChkBox.isSelected());
			if(isCopyChecked) {
				parentGallery.mCopyCount++;
				copySelectedPlots();
			}
			else {
				parentGallery.mCopyCount--;
				if(parentGallery.mCopyCount   < 0) parentGallery.mCopyCount = 0;
				else if(parentGallery.mCopyCount == 0) {
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
							new Transferable() {
								@Override
								public DataFlavor[] getTransferDataFlavors() {
									return new DataFlavor[0];
								}
								@Override
								public boolean isDataFlavorSupported(DataFlavor flavor) {
									return false;
								}
								@Override
								public Object getTransferData(DataFlavor flavor)
										throws UnsupportedFlavorException {
									throw new UnsupportedFlavorException(flavor);
								}
							}, null);
				}
				else copySelectedPlots();
			}
		});
		copyChkBox.setStyle("-fx-background-color : WHITE;");
		copyChkBox.setTooltip(new Tooltip("Copy plot to clipboard"));
		leftButPrs.getChildren().addAll(copyChkBox);

		VBox rightButPrs = new VBox(); // Move Button
		rightButPrs.setPrefWidth(187);
		rightButPrs.setAlignment(Pos.BOTTOM_RIGHT);
		// moveBtn must be non-null here; the constructors and factories create it before
		// setUpPlot.
		moveBtn.setImage(moveButtonBlack);
		rightButPrs.getChildren().add(moveBtn);

		HBox bottomBtnPrs = new HBox();
		HBox.setMargin(leftButPrs, new Insets(0, 0, 0, 5));
		bottomBtnPrs.getChildren().addAll(leftButPrs, rightButPrs);

		this.getChildren().add(spacer);
		spacer.getChildren().add(bottomBtnPrs);                                         // Copy + Move Button

		repaint();    
	}    
	
	private void copySelectedPlots() {
		// Tiles the checked plots three per row, each cell being the graph height plus 50 for a
		// caption, with the canvas sized from this panel's graph. With mCopyCount 5: width is 3
		// times the graph width, rows is (5-1)/3+1 = 2, and height is 2 times (height+50). The
		// fifth plot (count 4) lands in column 4%3 = 1, row 4/3 = 1.
		int offset = 50;
		final Canvas canvas = new Canvas();
		if(parentGallery.mCopyCount > 3) {
			canvas.setWidth(nanoGraph.getWidth() * 3);
		}
		else canvas.setWidth(nanoGraph.getWidth() * parentGallery.mCopyCount);
		// For multiple row copying
		int row = (parentGallery.mCopyCount - 1)/3 + 1; 
		canvas.setHeight((nanoGraph.getHeight() + offset) * row);

		GraphicsContext g2 = canvas.getGraphicsContext2D();
		int count = 0;
		for(NanoPlotterPanel plot : parentGallery.getPlots()) {
			if(plot.isCopyChecked) {
				plot.nanoGraph.drawOnGraphics(true);
				String header = "";
				// The caption joins the include-gate names with ", " and falls back to "Ungated"
				// when there are none.
				for(int i = 0; i < plot.nanoGraph.getNanoFilter().getIncludeGates().size(); i++) {
					header += plot.nanoGraph.getNanoFilter().getIncludeGates().get(i).getName();
					if(i+1 != plot.nanoGraph.getNanoFilter().getIncludeGates().size()) header += ", ";
				}
				if(header.equals("")) header = "Ungated"; 
				g2.setFill(Color.WHITE);
				// A white strip under each graph's cell keeps the black caption text readable.
				g2.fillRect((count%3) * plot.nanoGraph.getWidth(), (count/3)*(plot.nanoGraph.getHeight() + offset) + plot.nanoGraph.getHeight(), plot.nanoGraph.getWidth(), plot.nanoGraph.getHeight() + offset);
				g2.setFill(Color.BLACK);
				// The file name comes from the GUI's selected FCS, so every tile shows the same
				// file.
				IFCSFacade fcs = NanoGUI.returnGUI().getSelectedFCS();
				String experimentName = fcs.getFileName();
				// Caption baselines sit at fixed offsets of 375 and 390 from the top of each row.
				g2.fillText("Gate : " + header, (count%3) * plot.nanoGraph.getWidth() + 25, (count/3)*(plot.nanoGraph.getHeight() + offset) + 375 );
				g2.fillText("File : " + experimentName, (count%3) * plot.nanoGraph.getWidth() + 25, (count/3)*(plot.nanoGraph.getHeight() + offset) + 390 );

				WritableImage wri = new WritableImage((int) plot.nanoGraph.getWidth(), (int) plot.nanoGraph.getHeight());
				// runAndWait blocks until the JavaFX thread has taken the snapshot, so wri is
				// filled before it is drawn.
				PlatformImpl.runAndWait(() -> plot.nanoGraph.snapshot(null, wri));
				g2.drawImage(wri, (count % 3) * plot.nanoGraph.getWidth(), (count/3) * (plot.nanoGraph.getHeight() + offset));
				count++;
			}
		}
		WritableImage finalImage;
		BufferedImage bi;
		// The output image matches the canvas: three columns times the row count when more than
		// three plots are checked, otherwise a single row mCopyCount plots wide.
		if(parentGallery.mCopyCount > 3) {
			finalImage = new WritableImage((int) (3 * nanoGraph.getWidth()), ((int) nanoGraph.getHeight() + offset) * row);
			bi = new BufferedImage((int) (3 * nanoGraph.getWidth()), ((int) nanoGraph.getHeight() + offset) * row, BufferedImage.TYPE_INT_ARGB);
		} else {
			finalImage = new WritableImage((int) (parentGallery.mCopyCount * nanoGraph.getWidth()), (int)nanoGraph.getHeight() + offset);
			bi = new BufferedImage(parentGallery.mCopyCount * (int) nanoGraph.getWidth(), ((int) nanoGraph.getHeight() + offset), BufferedImage.TYPE_INT_ARGB);
		}
		PlatformImpl.runAndWait(() -> canvas.snapshot(null, finalImage));
		// Converted to an ARGB BufferedImage so ImageSelection can put it on the AWT system
		// clipboard.
		SwingFXUtils.fromFXImage(finalImage, bi);
		ImageSelection imgSel = new ImageSelection(bi);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel,null);    
	}


	/**
	 * Returns false when the user declines, and otherwise deletes all of this plot's gates and
	 * returns true. The dialog appears only when the filter has gates, with the same text whether
	 * or not sorting is running; answer index 1 ("No") cancels.
	 */
	private boolean deleteGateFromGraph() {
		NanoGUI gui                = this.getOwner();
		final boolean sorting            = NanoGUIModel.getWolfStatus() == WorkflowStatus.SORTING;

		if( nanoFilter.getGates().size() > 0 && sorting) {
			int n = HelperMethods.JFXTwoOptionSelect("Continue?",
					"Switching Axes will delete current gates and change other gates \nwhich are dependent on this axes gates.  Continue?",
					"Potential Side Effects: Continue?","Yes","No");
			if (n ==  1){
				return false;
			}
		} else if( nanoFilter.getGates().size() > 0 ){
			int n = HelperMethods.JFXTwoOptionSelect("Continue?",
					"Switching Axes will delete current gates and change other gates \nwhich are dependent on this axes gates.  Continue?",
					"Potential Side Effects: Continue?","Yes","No");
			if (n ==  1){
				return false;
			}
		}

		// Counted before deletion; the stop-sort prompt further down needs to know whether any
		// gates existed.
		int numGates = nanoGraph.nanoFilter.getGates().size();
		// Iterates over a clone, so calls inside the loop that change the live gate list do not
		// disturb iteration; the live list is cleared afterward.
		for (NanoGate gate : (ArrayList<NanoGate>)nanoGraph.getNanoFilter().getGates().clone()) {

			// Quad and vertical gates go through their own deletion helpers first, then every gate
			// is removed from the GUI gate list, the sort controller and the gallery.
			if(gate.getGateType() == NanoGate.GateType.QUAD) {
				gate.quadDeleteGates(gui,parentGallery);
			} else if(gate.getGateType() == NanoGate.GateType.VERTICAL){
				gate.vertDeleteGates(gui,parentGallery);
			}

			gui.getGates().remove(gate); 

			gui.getSortingControlsController().deleteSortGate(gate);
			parentGallery.deleteGate(gate);

			// While sorting, the sort controller's clearNGS is called with null for each deleted
			// gate.
			if( sorting ){
				gui.getSortingControlsController().clearNGS(null);
			}

		}

		// Resetting the counts lets updateButtonParams re-enable the quad and vertical gate
		// buttons.
		nanoGraph.vertGateUse   = false;
		nanoGraph.vertGateCount = 0;
		nanoGraph.quadGateUse   = false;
		nanoGraph.quadGateCount = 0;
		nanoGraph.getNanoFilter().getGates().clear();

		SortingControlsModel sortingControlsModel = gui.getSortingControlsController().getModel();

		// While sorting: if all five sort gate groups (G1 to G5) are empty, the sorter is reset at
		// once. Otherwise, if gates were deleted, the user is asked whether to stop, and answer
		// index 0 ("Yes") resets it.
		if(sorting) {
			if( sorting && sortingControlsModel.getG1Gates().size() == 0
					&& sortingControlsModel.getG2Gates().size() == 0
					&& sortingControlsModel.getG3Gates().size() == 0
					&& sortingControlsModel.getG4Gates().size() == 0
					&& sortingControlsModel.getG5Gates().size() == 0 ){
				gui.resetSorter_UIThread();
			} else if( (numGates > 0) && sorting ){
				int result = HelperMethods.JFXTwoOptionSelect("Stop?",
						null, "Do you want to stop Sort?", "Yes", "No");
				if( result == 0 )
					gui.resetSorter_UIThread();
			}
		}
		return true;
	}


	//////////////
	//Add Buttons Hors+Ver+Quad
	//////////////
	public void add1DGateButtons(){
		// 1D toolbar: horizontal gate, vertical gate outside the wizard, the three zoom buttons
		// and log, plus add-file and legend for overlays. It clears first, so it can be called
		// again.
		buttonPnl.getChildren().clear();
		buttonPnl.getChildren().add(getButton("1Dgate"));
		if(!isGatingWizard) buttonPnl.getChildren().add(getButton( "vertGate"));
		buttonPnl.getChildren().add(getButton("zoom"));
		buttonPnl.getChildren().add(getButton("undoZoom"));
		buttonPnl.getChildren().add(getButton("defaultZoomBtn"));
		buttonPnl.getChildren().add(getButton("allLog"));
		if(isOverlay)  {
			buttonPnl.getChildren().add(getButton(  "addFCSBtn" ));
			buttonPnl.getChildren().add(getButton("legendFCSBtn"));
		}
		repaint();
	}
	public void add2DGateButtons(){
		buttonPnl.getChildren().clear();
		// 2D toolbar: polygon and rectangle gates, zoom buttons, quad gate outside the wizard, log
		// and density, plus 2D add-file and legend for overlays.
		buttonPnl.getChildren().add(getButton("gate"));
		buttonPnl.getChildren().add(getButton("rgate"));
		buttonPnl.getChildren().add(getButton("defaultZoomBtn"));
		buttonPnl.getChildren().add(getButton("zoom"));
		buttonPnl.getChildren().add(getButton("undoZoom"));
		if(!isGatingWizard) buttonPnl.getChildren().add(getButton("quadGate"));
		buttonPnl.getChildren().add(getButton("allLog"));
		buttonPnl.getChildren().add(getButton("densityBtn"));
		if(isOverlay)  {
	 		buttonPnl.getChildren().add(getButton(  "add2DFCSBtn" ));
			buttonPnl.getChildren().add(getButton("legendFCSBtn"));
		} 			
		repaint();
	}


	public void updateGraphsFCSFiles(){
		// Points the filter at the owner's selected FCS, using the shared null instance when
		// nothing is selected.
		if(this.getOwner().getSelectedFCS() != NullFCSFacade.NULL_INSTANCE) nanoFilter.setSourceFCS(this.getOwner().getSelectedFCS());
		else nanoFilter.setSourceFCS(NullFCSFacade.NULL_INSTANCE);
	}
	public void updateOPM(IFCSFacade fcs) {
		// Removes from the 1D overlay model the first data housing whose name matches the file
		// name, ignoring case.
		OverlayDataHousingInterface toRemove = null;
		for(OverlayDataHousingInterface odh : opm.getDataHousingList()) {
			if(odh.getName().equalsIgnoreCase(fcs.getFileName())) {
				toRemove = odh; 
				break;
			}
		}
		opm.getDataHousingList().remove(toRemove);
	}


	/**
	 * Both repaint overloads recompute the button states before the graph redraws.
	 */
	public void repaint(){

		updateButtonParams();
		nanoGraph.repaint();
	}



	public void repaint (boolean drawAxes) {
		updateButtonParams();
		nanoGraph.repaint(drawAxes);
	}

	public void updateButtonParams(){
		// Does nothing until setUpPlot has created the log button and a filter exists, so
		// constructors can call repaint early without effect.
		if(allLogButton != null && nanoFilter != null) {
			updateGraphsFCSFiles();
			// With no points, non-overlay plots disable every button; overlays continue to the
			// checks below.
			if(nanoFilter.getPoints().size() <= 0 && !getIsOverlay()) disableAllButtons();   // No points ==> Disabled
			else {
			// Re-enables everything first, then narrows the states: the gate lock, the time axes,
			// then each tool.
			enabledAllButtons();
			disableGatesButtons(!canMoveGates);
			if(allLogButton != null && nanoFilter != null && nanoGraph.getXAxisPanel() != null && nanoGraph.getYAxisPanel() != null) {
				if(nanoGraph.getXAxisPanel().getLabel() != null) {
					// A time axis forces linear scale and locks the log button. If X is set to
					// time, Xlog turns false and the flag is recorded; when X later changes to
					// another parameter, the flag clears and Xlog turns back to true.
					boolean isCurrentXAxisTime = nanoFilter.getXParameter().equals(appLaserCombo.getCurrentLaserComboParameters().getTimeParameter());
					boolean isCurrentYAxisTime = nanoFilter.getYParameter().equals(Optional.of(appLaserCombo.getCurrentLaserComboParameters().getTimeParameter()));
					if(nanoGraph.getXAxisPanel().getLabel() != null && isCurrentXAxisTime) {
						allLogButton.setDisable(true);
						nanoGraph.getNanoFilter().setXlog(false);
						prevIsXAxisTimeLabel = true;
					}
					else {
						// The log button is re-enabled only when neither axis is time.
						if(!isCurrentXAxisTime && !isCurrentYAxisTime) allLogButton.setDisable(false); // No time scale ==> Enable Button
						if(prevIsXAxisTimeLabel) {
							prevIsXAxisTimeLabel = false;
							nanoGraph.getNanoFilter().setXlog(true);
						}
						allLogIsPressed = nanoFilter.isXlog();
					}
				}
				if(nanoGraph.getYAxisPanel().getLabel() != null) { 
					if(nanoFilter.getYParameter().equals(Optional.of(appLaserCombo.getCurrentLaserComboParameters().getTimeParameter()))){
						allLogButton.setDisable(true); 
						nanoGraph.getNanoFilter().setYlog(false);
						prevIsYAxisTimeLabel = true;
					}
					else if(prevIsYAxisTimeLabel) {
						prevIsYAxisTimeLabel = false;
						nanoGraph.getNanoFilter().setYlog(true);
					}
				}   
			}

			// A tool's button stays disabled while that tool is armed. Quad and vertical buttons
			// also stay disabled once such a gate exists, and the legend needs at least one
			// overlay filter.
			if(canMoveGates) {
				if(nanoGraph.zoomUse) disableButton("zoom");
				else                  enableButton ("zoom");
				if(nanoGraph.undoZoomUse)   disableButton("undoZoom");
				else                        enableButton ("undoZoom");
				if(nanoGraph.polyGateUse)   disableButton("gate");
				else                        enableButton ("gate");
				if(nanoGraph.recGateUse)    disableButton("rgate");
				else                        enableButton ("rgate");
				if( (nanoGraph.quadGateCount > 0) || nanoGraph.quadGateUse ) {
					if( !isGatingWizard) {
						disableButton("quadGate");
					}
				}
				else {
					if( !isGatingWizard) {
						enableButton ("quadGate");
					}
				}
				if(nanoGraph.oneDGateUse)   disableButton("1Dgate");
				else                        enableButton ("1Dgate");
				if( (nanoGraph.vertGateCount > 0) || nanoGraph.vertGateUse ) {
					if( !isGatingWizard) {
						disableButton("vertGate");
					}
				} else{
					if( !isGatingWizard) { 
						enableButton ("vertGate");
					}
				}
				if(nanoGraph.filterList.isEmpty()) {
					disableButton("legendFCSBtn");    
				} 
				else {
					enableButton("legendFCSBtn");
				}
			}
			}
			if(getIsOverlay()) {
				// In overlays, if the selected FCS is not among the plotted overlay data, only the
				// legend and the matching add-file button stay enabled; density is always disabled
				// for 2D overlays.
				boolean notSelected = true;
				for(OverlayGraphData gD : nanoGraph.graphPanel.gDList) {
					if(gD.getNode().getSourceFCS().getFileName().equalsIgnoreCase(nanoFilter.getSourceFCS().getFileName())) {
						notSelected = false;
						break;
					}
				}
				if(notSelected) {
					disableAllButtons();
					if(getIs1D()) {
						enableButton("legendFCSBtn");
						enableButton("addFCSBtn");
					}
					else {
						enableButton("legendFCSBtn");
						enableButton("add2DFCSBtn");
					}
				}
				if(!getIs1D()) disableButton("densityBtn");
			}
			if(getIs1D()){


				// 1D plots also check the axis label text "Time" and then turn off log on both
				// axes; otherwise, with points present, the log button is enabled again.
				if( nanoGraph.getXAxisPanel().getLabel() != null && nanoGraph.getXAxisPanel().getLabel().equals("Time")){
					allLogButton.setDisable(true);
					nanoGraph.getNanoFilter().setXlog(false);
					nanoGraph.getNanoFilter().setYlog(false);
				} else if(nanoFilter.getPoints().size() > 0) {
					allLogButton.setDisable(false);
				}
				// Visibility follows the same 1D and 2D split as setUpPlot.
				getButton   (   "1Dgate").setVisible(true);
				if(!isGatingWizard) {
				getButton   ( "vertGate").setVisible(true);
				getButton   ( "quadGate").setVisible(false);
				}
				getButton   (     "gate").setVisible(false);
				getButton   (    "rgate").setVisible(false);
			} else{

				getButton   (   "1Dgate").setVisible(false);
				if(!isGatingWizard) {
					getButton   ( "quadGate").setVisible(true);
					getButton   ( "vertGate").setVisible(false);
				}
				getButton   (     "gate").setVisible(true);
				getButton   (    "rgate").setVisible(true);
			}
			this.nanoGraph.repaint();
			nanoGraph.updateZoom();
		}
	}


	/**
	 * Returns null for names not registered in the buttons map.
	 */
	public Button getButton(String name){
		if(buttons.get(name) != null) return buttons.get(name);
		return null;
	}
	public void enabledAllButtons(){
		Iterator<Button> itr = buttons.values().iterator();
		while(itr.hasNext()){
			Button button = itr.next();
			if(button != null) button.setDisable(false);
		}    
	}
	/**
	 * Disables every registered button, skipping null entries.
	 */
	public void disableAllButtons(){
		Iterator<Button> itr = buttons.values().iterator();
		while(itr.hasNext()){
			Button button = itr.next();
			if(button != null) button.setDisable(true);
		}    
	}

	public void setSelfAsCurrent(){		parentGallery.setCurrentPlot( this );    }

	/**
	 * Asks the gallery to remove the graph that belongs to this panel's filter.
	 */
	public void close() {    parentGallery.removeGraph( nanoFilter );	}


	public boolean isActivePlot() {
		return isActivePlot;
	}

	public void setActivePlot(boolean isActivePlot) {
		this.isActivePlot = isActivePlot;
	}


	public int getPlotIndex() {
		return plotIndex;
	}
	public void setPlotIndex(int plotIndex) {
		this.plotIndex = plotIndex;
	}
	public void setNanoFilter(NanoFilter nanoFilter) {
		this.nanoFilter = nanoFilter;  
	}
	public boolean isContainsNegs() {
		return containsNegs;
	}
	public void setContainsNegs(boolean containsNegs) {
		this.containsNegs = containsNegs;
	}
	public OverlayFileDialogFX         getSelectMultipleFileFX(){    return select1DMultipleFileFX;}
	public Overlay2DFileDialogFX get2DSelectMultipleFileFX(){		
		return select2DMultipleFileFX;			
	}

	public void setSelectMultipleFileFX(OverlayFileDialogFX selectMultipleFile) {
		this.select1DMultipleFileFX = selectMultipleFile;
	} 
	public void setSelect2DMultipleFileFX(Overlay2DFileDialogFX select2DMultipleFile) {
		this.select2DMultipleFileFX = select2DMultipleFile;
	}
	public OverlayPointModel<Overlay1DDataHousing> getOverlay1DPointModel() {
		return opm;
	}
	public void setOpm(OverlayPointModel<Overlay1DDataHousing> opm) {
		this.opm = opm;
	}	
	public OverlayPointModel<Overlay2DDataHousing> get2DOpm() {
		return opm2D;
	}
	public void set2DOpm(OverlayPointModel<Overlay2DDataHousing> opm2D) {
		this.opm2D = opm2D;
	}
	public boolean getIsOverlay() {
		return isOverlay;
	}
	public void setIsOverlay(boolean isOverlay) {
		this.isOverlay = isOverlay;
	}
	public boolean getIsCopyChecked() {
		return isCopyChecked;
	}
	public void setIsCopyChecked(final boolean flag) {
		this.isCopyChecked = flag;
	}
	public boolean getIncludeEnlargedGate() {
		return includeEnlargedGate;
	}
	public void setIncludeEnlargedGate(boolean flag) {
		this.includeEnlargedGate = flag;
	}
	/**
	 * Reads the graph's flag, so nanoGraph must already exist.
	 */
	public boolean getIs1D() {
		return nanoGraph.is1DGraph;
	}
	public NanoGallery getParentGallery() {
		return parentGallery;
	}

	@Override
	public ObservableList<Node> getChildren() {
		return super.getChildren();
	}

	public void setPlotSelectionEnabled(boolean showPlotSelection) {
		// Switches a placeholder between the picker and the warning, and does nothing when the
		// state is unchanged. The child changes are queued with Platform.runLater so they run on
		// the JavaFX application thread.
		PlotterState newPlotterState = showPlotSelection? PlotterState.SHOWING_PLOT_SELECTION_BUTTONS : PlotterState.SHOWING_WARNING;

		if(newPlotterState != plotterState) {
			plotterState = newPlotterState;

			Platform.runLater(() -> {
				if(showPlotSelection) {
					this.getChildren().add(butPrsPnl);
					this.getChildren().remove(messageBox);
				}
				else {
					this.getChildren().add(messageBox);
					this.getChildren().remove(butPrsPnl);
				}
			});
		}
	}

	/**
	 * The three layouts a card can be in: the plot-type picker, the no-data warning, or a plot.
	 */
	public enum PlotterState
	{
		SHOWING_PLOT_SELECTION_BUTTONS,
		SHOWING_WARNING,
		SHOWING_PLOT;
	}

	public void highlightEdge( EdgeHighlighting edgeToHighlight ) {
		// Clear
		this.getStyleClass().remove( "highlight-right" );
		this.getStyleClass().remove( "highlight-left" );

		// Apply
		switch( edgeToHighlight ) {
		case RIGHT:
			this.getStyleClass().add( "highlight-right" );
			break;
		case LEFT:
			this.getStyleClass().add( "highlight-left" );
			break;
		default:
			break;
		}
	}


	public void displayStartMove() {
		// Marks the plot as being dragged: the graph is outlined in blue and the handle icon turns
		// blue.
		nanoGraph.graphPanel.setHighlightBlue(true);
		this.moveBtn.setImage(moveButtonBlue);
		repaint();
	}

	public void displayStopMove() {
		nanoGraph.graphPanel.setHighlightBlue(false);
		this.moveBtn.setImage(moveButtonBlack);
		repaint();
	}

	public SpinnerWithSlider getSpinnerWithSlider() {
		return spinnerWithSlider;
	}
	
	public void updateManualCompensationAxes(final ParameterType xAxis, final Optional<ParameterType> yAxis) {
		// Points the filter at the new axes, updates the manual X label and then the spinner.
		// yAxis must be present, since it is unwrapped without a check.
		this.nanoFilter.changeXParameter(xAxis);
		this.nanoFilter.changeYParameter(yAxis);
		this.nanoGraph.getManualCompensationXAxisLabel().setText(xAxis.getFluorescentParameter().getDefaultName());
		this.repaint();
		this.spinnerWithSlider.setXAxis(xAxis);
		this.spinnerWithSlider.setYAxis(yAxis.get());
	}
}
