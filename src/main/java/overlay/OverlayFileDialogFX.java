/*
 * Builds and shows a modal JavaFX dialog that lists each data housing of an overlay point model in
 * a table. From the table the user can switch files on, recolour them, toggle fill, and drag rows
 * to set draw order on the parent plot. Both constructors create the stage and scene and store the
 * model, plot and filter list, then call setSelectorFunction, which fills the model, wires per-row
 * handlers, builds the table and buttons, and shows the dialog; the node order is then pushed to
 * the plot. The first constructor adds missing files to the model and observes it while the dialog
 * is open. The second, a clone, reuses the model's own order and reloads colour, active and fill
 * state. Edits go straight into the model, the plot's graph and the shared filters as the user
 * makes them.
 */
package overlay;

import data.structure.MeasurementsDistributeThread;

import gui.HelperMethods;
import gui.NanoFilter;
import gui.NanoGUI;
import gui.NanoGUIGetter;
import gui.NanoGallery;
import gui.NanoPlotterPanel;

import gui_controller.NanoColorEditorFX;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import model.data.IFCSFacade;
import model.data.NullFCSFacade;

public class OverlayFileDialogFX {

    /**
     * Custom drag-and-drop format that carries the dragged row's index from the drag-detected
     * handler to the drag-over and drop handlers.
     */
    private static final DataFormat SERIALIZED_MIME_TYPE = new DataFormat("overlay/x-java-serialized-object");

    VBox rootBox = new VBox();
    
    Stage dialog;
    /**
     * Kept in the same order as the model's data housing list; the drop handler moves entries in
     * both by the same indices so they stay aligned.
     */
    private List<IFCSFacade> currentFCSList;
    private OverlayTable table;
    private Button buttonSave;
    private Button buttonCancel;
    private Button buttonReset;
    private HBox ButtonBox;
    
    private OverlayPointModel<Overlay1DDataHousing> opm;
    private ArrayList<NanoFilter> dataFilters;
    
    private NanoPlotterPanel plotParent;
    /**
     * When true, setSelectorFunction re-applies each housing's colour to its table swatch once and
     * then clears it; only the clone constructor sets it.
     */
    private boolean loadColor;
    /**
     * When true, loadInData re-adds every active file to the plot and recolours filters once, then
     * clears it.
     */
    private boolean loadActive;
    /**
     * Requests that the plot's current source file be switched on; loadInData also sets it when
     * nothing is active, and clears it once a housing with that name is found.
     */
    private boolean loadInitial;
    /**
     * When true, loadInData pushes every housing's fill state to the matching filters once, then
     * clears it.
     */
    private boolean loadFill;
    
    /**
     * Observable copy of the model list that backs the table; drops reorder it and the model list
     * separately.
     */
    ObservableList<Overlay1DDataHousing> DataList;
    /**
     * True only for the second constructor; it makes setSelectorFunction skip adding files to the
     * model.
     */
    private boolean isClone;
    
    /**
     * The firstOpen flag requests that the plot's own source file be activated during the initial
     * load; after setSelectorFunction returns, the plot is reordered by the model's active files.
     */
    public OverlayFileDialogFX(Iterable<IFCSFacade> listFCS, OverlayPointModel<Overlay1DDataHousing> opm, ArrayList<NanoFilter> nodeList, NanoPlotterPanel plot, boolean firstOpen) {
    	rootBox.setPrefSize(410, 394);
    	dialog = new Stage();
		createScene();  


    	this.opm = opm;
    	plotParent = plot;
    	dataFilters = nodeList;
    	 
    	loadInitial = firstOpen;
    	
    	setSelectorFunction(listFCS);
    	updateNodeOrder();
    	
    	// Lets later active-state changes in the model rebuild this plot's graph; the
    	// hidden-window filter below removes it so a closed dialog stops driving the plot.
    	OverlayDialogPointModelObserver observer = new OverlayDialogPointModelObserver(opm, plotParent);
		this.opm.addObserver(observer);
		
		// stop observing the model once the dialog is hidden
    	dialog.addEventFilter(WindowEvent.WINDOW_HIDDEN, event -> {
    		this.opm.removeObserver(observer);
		});
    }
    
    /**
     * Reopens the dialog over an existing model: files come from the model's own order, and all
     * three load flags are set so colours, active files and fill are re-applied. The plot is then
     * reordered by graphFCS, which is skipped when null. Unlike the other constructor, no observer
     * is registered.
     */
    public OverlayFileDialogFX(ArrayList<IFCSFacade> graphFCS, OverlayPointModel<Overlay1DDataHousing> opm, ArrayList<NanoFilter> nodeList, NanoPlotterPanel plot) {
    	rootBox.setPrefSize( 410, 394);
    	dialog = new Stage();
		createScene();  

    	this.opm = opm;
    	plotParent = plot;
    	dataFilters = nodeList;
    	 
    	 
    	
    	isClone = true;
    	loadColor = true;
    	loadActive = true;
    	loadFill = true;
    	
    	// Model order, so currentFCSList lines up with the table rows for drag reordering.
    	ArrayList<IFCSFacade> orderedFCSFacadeList = getOrderedFCSFacadeList();
    	
    	setSelectorFunction(orderedFCSFacadeList);
    	updateNodeOrder(graphFCS);  
    }
	
    /**
     * Does the whole build and ends by showing the dialog, so it runs once per stage; initModality
     * is only allowed before the stage is shown.
     */
    private void setSelectorFunction(Iterable<IFCSFacade> listFCS) {
    	// Build Dialog Window
    	dialog.initModality(Modality.APPLICATION_MODAL);
    	
    	if (listFCS == null) {
    		currentFCSList = null;
    	} else {
    		// Copies the iterable into a list so it can be indexed by the drop handler.
    		currentFCSList = StreamSupport.stream(listFCS.spliterator(), false).collect(Collectors.toList());
    	}
    	
    	// add all FCS initially
  
    	if (!isClone) {
	    	// Names are compared case-insensitively with existing housings, so a file whose name
	    	// already appears is not added twice; new housings start black with both flags false.
	    	for (IFCSFacade fcs : listFCS) {
	    		// Prevent duplicates
	    		boolean isFound = false;
				for (Overlay1DDataHousing odh : opm.getDataHousingList()) {
					if (odh.getName().equalsIgnoreCase(fcs.getFileName())) {
						isFound = true;
					}
				}
	    		if (!isFound) {		    			
	    			Overlay1DDataHousing odh = new Overlay1DDataHousing(fcs, false, Color.BLACK, false);
	    			opm.addDataHousing(odh);
	    		}
	    	}
	    	// Replaced by the model's order, which now includes the added files, so indices match
	    	// the table rows.
	    	currentFCSList = getOrderedFCSFacadeList();
    	}
    	
    	// conform Maps to updates
    	for(Overlay1DDataHousing d : opm.getDataHousingList())
    	{
    		// Button labels are derived from the stored booleans so the table shows the model's
    		// state.
    		if (d.isActive())
			{
				d.setActiveText("On");
			}
			else
			{
				d.setActiveText("Off");
			}
    		
    		if (d.isFill())
			{
				d.setFillText("On");
			}
			else
			{
				d.setFillText("Off");
			}
    	} 
    
    	if (loadColor) {
    		for (OverlayDataHousingInterface odh : opm.getDataHousingList()) {
    			
				// The AWT alpha of 0 to 255 is scaled to a JavaFX opacity of 0.0 to 1.0; for
				// example, alpha 128 gives about 0.502.
				odh.setColor(odh.getColor());
				int r = odh.getColor().getRed();
				int g = odh.getColor().getGreen();
				int b = odh.getColor().getBlue();
				int a = odh.getColor().getAlpha();
				double opacity = a / 255.0;
				javafx.scene.paint.Color fxColor = javafx.scene.paint.Color.rgb(r, g, b, opacity);
				odh.getColorRec().setFill(fxColor);
    		}
    		loadColor = false;
    	}
    	
    	// One colour editor is shared by every row's swatch.
    	final NanoColorEditorFX colorChooser = new NanoColorEditorFX();
    	
    	for(final Overlay1DDataHousing dataHousing : opm.getDataHousingList()) {
	    	dataHousing.getColorRec().setOnMouseClicked(new EventHandler<MouseEvent>()
	    	{
				@Override
				public void handle(MouseEvent event)
				{
					colorChooser.setLocation(plotParent);
					colorChooser.showDialog();
					Color chosenColor = colorChooser.getSelectedColor();
					
				    // A null selection leaves the housing's colour and swatch unchanged.
				    if (chosenColor == null) {
				        return;
				    }

				    dataHousing.setColor(chosenColor);
					int r = chosenColor.getRed();
					int g = chosenColor.getGreen();
					int b = chosenColor.getBlue();
					int a = chosenColor.getAlpha();
					
					double opacity = a/255.0;
					javafx.scene.paint.Color fxColor = javafx.scene.paint.Color.rgb(r, g, b, opacity);
					dataHousing.getColorRec().setFill(fxColor);
					
					// The new colour reaches the plot's filters only when the row's Active button
					// reads On.
					if (dataHousing.getActiveBtn().getText().toString().equalsIgnoreCase("On")) {
						String fcsName = dataHousing.getName().toString();
						updateNodeCtrl(fcsName);
					}
				}
			});
	    	
	    	// Toggles on the button label rather than the model flag, then updates the model and
	    	// every filter whose source file name matches.
	    	dataHousing.getFillBtn().setOnAction(event -> {
	    		if (dataHousing.getFillBtn().getText().toString().equalsIgnoreCase("On"))
				{
					String fcsName = dataHousing.getName().toString();
					dataHousing.setFillText("Off");
					setNodeColorCtrl(fcsName, false);
				}
	    		else 
	    		{
	    			String fcsName = dataHousing.getName().toString();
					dataHousing.setFillText("On");
					setNodeColorCtrl(fcsName, true);
	    		}
	    	});
			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);	
    	}
    	
    	// The table gets its own observable copy, so row moves must be applied to it and to the
    	// model list separately.
    	DataList = FXCollections.observableArrayList(opm.getDataHousingList());
    	table = new OverlayTable(DataList);

    	// Runs before the table is shown, applying initial activation, active reload and fill
    	// state.
    	loadInData();
    	
    	table.setRowFactory(tv -> {
			TableRow<Overlay1DDataHousing> row = new TableRow<>();
			row.setTooltip(new Tooltip("Click and drag to change display order (top displays to front of graph)"));
			// The drag carries the source row's index; empty rows cannot start one.
			row.setOnDragDetected(event -> {
				if (!row.isEmpty()) {
					Integer index = row.getIndex();
					Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
					db.setDragView(row.snapshot(null, null));
					ClipboardContent cc = new ClipboardContent();
					cc.put(SERIALIZED_MIME_TYPE, index);
					db.setContent(cc);
					event.consume();
					} 
				}
			);
			
			row.setOnDragOver(event -> {
				Dragboard db = event.getDragboard();
				if (db.hasContent(SERIALIZED_MIME_TYPE)) {
					// A drop onto the row it came from is refused by accepting no transfer mode.
					if (row.getIndex() != ((Integer)db.getContent(SERIALIZED_MIME_TYPE)).intValue()) {
						event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
						event.consume();
					}
				}
			});

			row.setOnDragDropped(event -> {
				Dragboard db = event.getDragboard();
				if (db.hasContent(SERIALIZED_MIME_TYPE)) {
					int draggedIndex = (Integer) db.getContent(SERIALIZED_MIME_TYPE);
					// The dragged item is removed first, and then it is inserted at the target
					// index in the shortened list. For example, with rows A, B and C, dragging
					// index 0 onto row 2 leaves B and C, then inserts A at 2, giving B, C, A. A
					// drop on an empty row appends to the end.
					Overlay1DDataHousing draggedHousing = table.getItems().remove(draggedIndex);

					int dropIndex;
					if (row.isEmpty()) {
						dropIndex = table.getItems().size();
					} else {
						dropIndex = row.getIndex();
					}
					table.getItems().add(dropIndex, draggedHousing);

					event.setDropCompleted(true);
					
					// Same indices as the table move, keeping model, table and currentFCSList
					// aligned.
					opm.getDataHousingList().remove(draggedIndex);
					opm.getDataHousingList().add(dropIndex, draggedHousing);
					
					IFCSFacade tempFCS = currentFCSList.get(draggedIndex);
					currentFCSList.remove(draggedIndex);
					currentFCSList.add(dropIndex, tempFCS);
					
					table.getSelectionModel().select(dropIndex);
					// Pushes the new order of active files to the plot; the row tooltip promises
					// that top rows draw in front.
					updateNodeOrder();
					event.consume();
				}
			});

			return row;
		});
		
    	rootBox.getChildren().add(table);
    	
    	ButtonBox = new HBox();
    	ButtonBox.setAlignment(Pos.CENTER);
    	ButtonBox.setSpacing(10);
    		buttonSave = new Button("Confirm");
			buttonReset = new Button("Reset");
    		buttonCancel = new Button("Cancel");
    		ButtonBox.getChildren().addAll(buttonSave, buttonReset, buttonCancel);
    	rootBox.getChildren().add(ButtonBox);
    	
    	rootBox.setSpacing(10);
    	rootBox.setPadding(new Insets(5, 5, 10, 5));
    	
    	// The handlers reference the three buttons, so this must follow their creation.
    	setUpSelectorButtonAction();

    	dialog.setTitle("Add FCS files to Overlay Plot");
    	dialog.setAlwaysOnTop(true);
    	dialog.initModality(Modality.APPLICATION_MODAL);
    	dialog.getIcons().add(new Image("images/Icon.png"));
    	
    	
    	
    	dialog.setResizable(false);
    	// Showing is deferred with runLater, so the stage becomes visible after the constructor
    	// returns.
    	showDialog();
    }
	/**
	 * Four-column table whose cells read the name, colorRec, ActiveBtn and FillBtn properties of
	 * each housing reflectively. The swatch and buttons are the housing's own nodes, so the
	 * handlers wired in setSelectorFunction fire from the table.
	 */
	public class OverlayTable extends TableView<Overlay1DDataHousing> {

	    	public OverlayTable(ObservableList<Overlay1DDataHousing> datas) {
	    		
	    		TableColumn<Overlay1DDataHousing, String> nameColumn = new TableColumn<>("File Name");
	    	    nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
	    	    
	    	    TableColumn<Overlay1DDataHousing, Rectangle> ColorColumn = new TableColumn<>("Color");
	    	    ColorColumn.setCellValueFactory(new PropertyValueFactory<>("colorRec"));
	    	    
	    	    TableColumn<Overlay1DDataHousing, Button> ActiveColumn = new TableColumn<>("Active");
	    	    ActiveColumn.setCellValueFactory(new PropertyValueFactory<>("ActiveBtn"));
	    	    
	    	    TableColumn<Overlay1DDataHousing, Button> FillColumn = new TableColumn<>("Fill");
	    	    FillColumn.setCellValueFactory(new PropertyValueFactory<>("FillBtn"));
	    	    
	    	    // Column widths are bound to fractions of the table width that sum to 1.0.
	    	    nameColumn.prefWidthProperty().bind(widthProperty().multiply(0.5));
	    	    ColorColumn.prefWidthProperty().bind(widthProperty().multiply(0.2));
	    	    ActiveColumn.prefWidthProperty().bind(widthProperty().multiply(0.15));
	    	    FillColumn.prefWidthProperty().bind(widthProperty().multiply(0.15));
	    	    
	    	    // Sorting is off because row order is the draw order and must match the model
	    	    // list.
	    	    nameColumn.setSortable(false);
	    	    ColorColumn.setSortable(false);
	    	    ActiveColumn.setSortable(false);
	    	    FillColumn.setSortable(false);
	    	    
	    	    nameColumn.setStyle("-fx-alignment: CENTER;");
	    	    ColorColumn.setStyle("-fx-alignment: CENTER;");
	    	    ActiveColumn.setStyle("-fx-alignment: CENTER;");
	    	    FillColumn.setStyle("-fx-alignment: CENTER;");
	    	    
	    	    
	    	    getColumns().addAll(nameColumn, ActiveColumn, ColorColumn, FillColumn);
	    	    setItems(datas);
	    	}
	    }
	
	private void loadInData()
	{
		// When nothing is active and the plot's filter has a source other than the null facade,
		// the plot's own file is activated even without firstOpen.
		if (opm.getActiveDataHousingList().isEmpty() && NullFCSFacade.NULL_INSTANCE != plotParent.getNanoFilter().getSourceFCS()) {
			loadInitial = true;
		}
		
		if(loadInitial)
		{			
			for (OverlayDataHousingInterface dataHousing : opm.getDataHousingList())
			{
	    		// Already-active housings are left alone, but the request is still cleared once
	    		// the name matches.
	    		if (dataHousing.getName().equalsIgnoreCase(plotParent.getNanoFilter().getSourceFCS().getFileName()))
				{
					if (!dataHousing.isActive())
					{
						dataHousing.setActiveText("On");
						dataHousing.setActive(true);
						loadNodeCtrl(dataHousing.getName());
					}											
					loadInitial = false;
				}
			}
		}
		
		if(loadActive)
		{
			for (OverlayDataHousingInterface odh : opm.getDataHousingList())
			{
				if (odh.isActive())
				{
					loadNodeCtrl(odh.getName());
				}
			}
			loadActive = false;
		}
		if(loadFill)
		{
			for(Overlay1DDataHousing odh : opm.getDataHousingList())
			{
				if (odh.isFill())
				{
					setNodeColorCtrl(odh.getName(), true);
				} else {
					setNodeColorCtrl(odh.getName(), false);
				}
			}
			loadFill = false;
		}
	}
	
	/**
	 * Activates one file by name. It takes the last file in currentFCSList with that name, or the
	 * null facade if none matches, and adds it to the parent plot's graph unless already there. It
	 * then marks matching housings active and copies every housing's colour to each filter with
	 * the same source file name.
	 */
	private void loadNodeCtrl(String fcsName) {
		IFCSFacade toAddFCS = NullFCSFacade.NULL_INSTANCE;
		for (IFCSFacade fcs : currentFCSList) {
			if (fcs.getFileName().equalsIgnoreCase(fcsName)) {
				toAddFCS = fcs;
			}
		}
		ArrayList<NanoPlotterPanel> plotters = getPlotsFromNanoGUI();
		for (NanoPlotterPanel plot : plotters) {
			if (plot.equals(plotParent)) {
				if (!plot.getNanoGraph().getFCSList().contains(toAddFCS)) {
					plot.getNanoGraph().addFCSData(toAddFCS, true);
				}
			}
		}	  
		for (OverlayDataHousingInterface odh : opm.getDataHousingList()) {
			if (odh.getName().equalsIgnoreCase(fcsName)) {
				odh.setActive(true);
			}
			for(NanoFilter node : dataFilters) {
				if (node.getSourceFCS().getFileName().equalsIgnoreCase(odh.getName())) {
					node.setPointsColor(odh.getColor());
				}
			}
		}
	}
	
	/**
	 * Finds the parent among the gallery's plots by equals and reorders its graph by the model's
	 * active files in list order.
	 */
	private void updateNodeOrder() {	
		ArrayList<NanoPlotterPanel> plotters = getPlotsFromNanoGUI();
		for (NanoPlotterPanel plot : plotters) {
			if (plot.equals(plotParent)) {
				List<IFCSFacade> activeFacades = opm.getActiveDataHousingList().stream()
						  .map(value -> value.getSourceFCS())
						  .collect(Collectors.toList());
				plot.getNanoGraph().reorderGraphs(activeFacades);
			}
		}
		MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
	}
	
	/**
	 * A null list returns null without touching the plot or the flag; otherwise the list is
	 * returned as passed.
	 */
	public ArrayList<IFCSFacade> updateNodeOrder(ArrayList<IFCSFacade> dynamicFCSList) {
		if (dynamicFCSList == null) {
			return null;
		}
		ArrayList<NanoPlotterPanel> plotters = getPlotsFromNanoGUI();
		for (NanoPlotterPanel plot : plotters) {
			if (plot.equals(plotParent)) {
				plot.getNanoGraph().reorderGraphs(dynamicFCSList);
				break;
			}
		}
		MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
		return dynamicFCSList;
	}
	
	/**
	 * Sets fill on each housing with that name and on every filter whose source file name matches
	 * it.
	 */
	private void setNodeColorCtrl(String fcsName, boolean isFill)
	{
		for (Overlay1DDataHousing odh : opm.getDataHousingList())
		{
			if (odh.getName().equalsIgnoreCase(fcsName))
			{
				odh.setFill(isFill);
				for(NanoFilter node : dataFilters) {
					if (node.getSourceFCS().getFileName().equalsIgnoreCase(odh.getName())) {
						node.setFill(isFill);
					}
				}
			}
		}
	}
	
	/**
	 * Looks up the current gallery's plots through the NanoGUIGetter singleton on every call.
	 */
	private ArrayList<NanoPlotterPanel> getPlotsFromNanoGUI() {
		NanoGUIGetter instance = NanoGUIGetter.getInstance();
		NanoGUI nanoGUI =  instance.getNanoGUI();
		NanoGallery galleryUsed = nanoGUI.getGalleryUsed();
		return galleryUsed.getPlots();		
	}
	
	/**
	 * Removes every currently active file from the parent plot's graph, not just fcsName, then
	 * marks housings with that name inactive. The active list is reread for each plot.
	 */
	private void removeNodeCtrl(String fcsName, int idx)
	{
		ArrayList<NanoPlotterPanel> plotters = getPlotsFromNanoGUI();
		for (NanoPlotterPanel plot : plotters)
		{
			for(IFCSFacade fcs : getActiveFCSFacadeList()) {
				if (plot.equals(plotParent))
				{
					if (plot.getNanoGraph().getFCSList().contains(fcs)) {
						plot.getNanoGraph().removeFCSData(fcs);
					}
				}
			}
		}
		for (OverlayDataHousingInterface odh : opm.getDataHousingList())
		{
			if(odh.getName().equalsIgnoreCase(fcsName))
			{
				odh.setActive(false);
			}
		}
	}
	
	/**
	 * Recolours matching filters only when the housing with that name is active.
	 */
	private void updateNodeCtrl(String fcsName)
	{
		for (OverlayDataHousingInterface odh : opm.getDataHousingList())
		{
			if (odh.getName().equalsIgnoreCase(fcsName))
			{
				if (odh.isActive())
				{
					for(NanoFilter node : dataFilters) {
						if (node.getSourceFCS().getFileName().equalsIgnoreCase(odh.getName())) {
							node.setPointsColor(odh.getColor());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Source facades of all housings, inactive ones included, in model list order, as a new list.
	 */
	public ArrayList<IFCSFacade> getOrderedFCSFacadeList() {
		return new ArrayList<>(opm.getDataHousingList().stream()
				  .map(value -> value.getSourceFCS())
				  .collect(Collectors.toList()));
    }
	
	/**
	 * Source facades of active housings only, in the order getActiveDataHousingList gives.
	 */
	public ArrayList<IFCSFacade> getActiveFCSFacadeList() {
		return new ArrayList<>(opm.getActiveDataHousingList().stream()
				  .map(value -> value.getSourceFCS())
				  .collect(Collectors.toList()));
    }
	
	private void setUpSelectorButtonAction() {
		// actions here
		buttonSave.setOnAction(event -> {
			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
			boolean foundNonMatchingGraphLabels = false;
			String [] primaryFCSGraphLabels = new String [0];
			for (Overlay1DDataHousing odh : opm.getDataHousingList()) {
				// early exit
				if (foundNonMatchingGraphLabels) {
					break;
				}
				
				// only active files take part in the comparison
				if (odh.isActive()) {
					for(IFCSFacade fcs : getOrderedFCSFacadeList()) {
						if (odh.getName().equalsIgnoreCase(fcs.getFileName())) {
							// An empty reference array counts as unset, so the next active file's
							// labels take its place.
							if (primaryFCSGraphLabels.length == 0) {
								primaryFCSGraphLabels = fcs.getCustomGraphLabels();
							} else {
								// deepEquals compares element by element, including nested arrays.
								if (!Arrays.deepEquals(fcs.getCustomGraphLabels(), primaryFCSGraphLabels)) {
									foundNonMatchingGraphLabels = true;
									break;
								}
							}
						}
					}
				}
			}
	    	
			dialog.close();
			
			/**
			 * Alert user that at least one FCS file did not have same graph labels as the topmost graph
			 */
			if (foundNonMatchingGraphLabels) {
				HelperMethods.getInstance().JFXInformationDialogModal("Your selected FCS files have differing axis names.  Overlay plots use axis names "
						+ "from the topmost selected FCS file.");
			}
		});
    	
    	// Reset clears the parent graph's node lists, switches each row labelled On to Off and
    	// takes its files off the plot, then paints every housing black in both the model and the
    	// swatch.
    	buttonReset.setOnAction(event -> {
			plotParent.getNanoGraph().resetFCSNodeLists();
			for (int i = 0; i < opm.getDataHousingList().size(); i++)
			{
				// Driven by the button label, not the model's active flag.
				if (opm.getDataHousingList().get(i).getActiveBtn().getText().toString().equalsIgnoreCase("On"))
				{
					String fcsName = opm.getDataHousingList().get(i).getName().toString();
					opm.getDataHousingList().get(i).setActiveText("Off");
					removeNodeCtrl(fcsName, i);
				}
			}
			
			for (Overlay1DDataHousing odh : opm.getDataHousingList())
			{
				odh.setColor(Color.black);
				odh.getColorRec().setFill(javafx.scene.paint.Color.BLACK);
			}
		});
    	
    	buttonCancel.setOnAction(event -> {
			// Closes without undoing anything; changes already made to the model and plot remain.
			dialog.close();
		});
	}
	
	public void showDialog() {

        // Deferred to the JavaFX application thread.
        Platform.runLater(() -> {
           dialog.show();
        });
	}
	
	public void createScene()
	{   
		// The scene holds rootBox itself, so the table and buttons added later appear in it.
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}
}
