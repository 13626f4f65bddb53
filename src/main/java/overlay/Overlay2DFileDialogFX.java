/*
 * Shows a modal JavaFX window whose table lists the overlay model's data housings, one row per
 * file, with a name, an on/off button and a colour swatch. Construction runs createScene, stores
 * the model, plot and node list, then calls setSelectorFunction, which builds the rows, wires
 * colour picking and drag reordering, loads active files into the parent plot and shows the
 * window. Colour picks, reorders and resets are pushed to the parent plot's graph as they happen,
 * so Confirm and Cancel mostly just close the window. Every file is matched between housings, FCS
 * facades and plot nodes by file name, ignoring case.
 */
package overlay;

import data.structure.MeasurementsDistributeThread;

import gui.HelperMethods;
import gui.NanoFilter;
import gui.NanoGUIGetter;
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

public class Overlay2DFileDialogFX {

	// This serialized mime type is used to track the row being dragged
	private static final DataFormat SERIALIZED_MIME_TYPE = new DataFormat("overlay2D/x-java-serialized-object");

	// Primary container
	VBox rootBox = new VBox();

	// The dialog to modify
	Stage dialog;
	// Data set
	private List<IFCSFacade> currentFCSList;

	// The table displaying the current FCS files for overlays
	private Overlay2DTable table;
	// Button to confirm file choices
	private Button buttonConfirm;
	// Button to cancel file selection
	private Button buttonCancel;
	// Button to reset all FCS files
	private Button buttonReset;
	// Container for all buttons
	private HBox ButtonBox;

	/**
	 * Overlay model whose housings back the table rows; its active housings decide which files the
	 * parent graph draws, and in what order.
	 */
	private OverlayPointModel<Overlay2DDataHousing> opm2D;

	// Contain all nodes currently in the associate plot
	private ArrayList<NanoFilter> nodeList;
	// Plot this dialog is linked to
	private NanoPlotterPanel plotParent;

	/**
	 * When true, setSelectorFunction repaints each swatch once from the housing's stored AWT
	 * colour and then clears the flag; only the second constructor sets it.
	 */
	private boolean loadColor;
	/**
	 * When true, loadInData adds the file of every already-active housing to the parent plot once
	 * and then clears the flag; only the second constructor sets it.
	 */
	private boolean loadActive;

	/**
	 * Asks loadInData to switch on the housing named like the parent plot's source file; it stays
	 * true until such a row is found.
	 */
	private boolean loadInitial;

	/**
	 * Taken from opm2D and indexed by table row, so it must keep the same length and order as the
	 * table items.
	 */
	ArrayList<Overlay2DDataHousing> dataHousingList;

	/**
	 * Observable list the table shows; its order is the on-screen order.
	 */
	ObservableList<Overlay2DDataHousing> DataList;

	/**
	 * Set only by the second constructor, which then skips creating housings for files the model
	 * lacks.
	 */
	private boolean isClone;

	/**
	 * opm2D, plotParent and nodeList are assigned before setSelectorFunction because it reads
	 * them, and createScene runs first so the rows and buttons it adds land in an existing scene.
	 */
	public Overlay2DFileDialogFX(Iterable<IFCSFacade> listFCS, OverlayPointModel<Overlay2DDataHousing> opm2D,
			ArrayList<NanoFilter> nodeList, NanoPlotterPanel plot, boolean firstOpen) {

		rootBox.setPrefSize(410, 394);
		dialog = new Stage();

		this.createScene();

		this.opm2D = opm2D;
		this.plotParent = plot;
		this.nodeList = nodeList;

		loadInitial = firstOpen;

		this.setSelectorFunction(listFCS);
		
		this.updateNodeOrder();
		
		// The observer is removed when the window is hidden, so it listens only while the dialog
		// is open.
		OverlayDialogPointModelObserver observer = new OverlayDialogPointModelObserver(opm2D, plotParent);
		this.opm2D.addObserver(observer);
		dialog.addEventFilter(WindowEvent.WINDOW_HIDDEN, event -> opm2D.removeObserver(observer));
	}

	/**
	 * Unlike the first constructor, this one registers no observer, and it reorders the parent
	 * graph to the order of graphFCS.
	 */
	public Overlay2DFileDialogFX(ArrayList<IFCSFacade> graphFCS, OverlayPointModel<Overlay2DDataHousing> opm2D,
			ArrayList<NanoFilter> nodeList, NanoPlotterPanel plot) {

		rootBox.setPrefSize(410, 394);
		dialog = new Stage();

		this.createScene();

		this.opm2D = opm2D;
		this.plotParent = plot;
		this.nodeList = nodeList;

		isClone = true;
		loadColor = true;
		loadActive = true;
		this.setSelectorFunction(graphFCS);

		updateNodeOrder(graphFCS);
	}

	public void setSelectorFunction(Iterable<IFCSFacade> fcsIterable) {
		dialog.initModality(Modality.APPLICATION_MODAL);

		// Add data housings for FCS files not yet in the overlay model
		currentFCSList = StreamSupport.stream(fcsIterable.spliterator(), false).collect(Collectors.toList());

		// A housing counts as present when its name equals the file name ignoring case, so "A.fcs"
		// matches "a.FCS"; new housings start inactive and black.
		if (!isClone) {
			for (IFCSFacade fcs : currentFCSList) {
				boolean isFound = false;

				for (OverlayDataHousingInterface odh : opm2D.getDataHousingList()) {
					if (odh.getName().equalsIgnoreCase(fcs.getFileName())) {
						isFound = true;
					}
				}

				if (!isFound) {
					Overlay2DDataHousing odh = new Overlay2DDataHousing(fcs, false, Color.BLACK);
					opm2D.addDataHousing(odh);
				}
			}
		}

		dataHousingList = new ArrayList<>();
		dataHousingList = opm2D.getDataHousingList();

		// Syncs each row's button text with the housing's stored active state before the table is
		// built.
		for (OverlayDataHousingInterface d : dataHousingList) {
			if (d.isActive()) {
				d.setActiveText("On");
			} else {
				d.setActiveText("Off");
			}
		}

		if (loadColor) {
			for (int i = 0; i < dataHousingList.size(); i++) {
				for (OverlayDataHousingInterface odh : opm2D.getDataHousingList()) {
					if (odh.getName().equalsIgnoreCase(dataHousingList.get(i).getName().toString())) {
						odh.setColor(odh.getColor());

						int red = odh.getColor().getRed();
						int green = odh.getColor().getGreen();
						int blue = odh.getColor().getBlue();

						int alpha = odh.getColor().getAlpha();
						// Converts AWT alpha 0–255 to FX opacity 0.0–1.0; alpha 128 gives 128 /
						// 255 ≈ 0.502.
						double opacity = alpha / 255.0;

						javafx.scene.paint.Color fxColor = javafx.scene.paint.Color.rgb(red, green, blue, opacity);

						odh.getColorRec().setFill(fxColor);
					}
				}
			}
			loadColor = false;
		}

		// Color chooser
		NanoColorEditorFX colorChooser = new NanoColorEditorFX();

		for (OverlayDataHousingInterface d : dataHousingList) {
			d.getColorRec().setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					colorChooser.setLocation(plotParent);

					colorChooser.showDialog();
					java.awt.Color chosenColor = colorChooser.getSelectedColor();

					// No selected colour means the chooser was cancelled, so nothing is changed.
					if (chosenColor == null) {
						return;
					}

					for (OverlayDataHousingInterface odh : opm2D.getDataHousingList()) {
						if (odh.getName().equalsIgnoreCase(d.getName().toString())) {

							odh.setColor(chosenColor);

							int red = chosenColor.getRed();
							int green = chosenColor.getGreen();
							int blue = chosenColor.getBlue();

							int alpha = chosenColor.getAlpha();
							double opacity = alpha / 255.0;

							javafx.scene.paint.Color fxColor = javafx.scene.paint.Color.rgb(red, green, blue, opacity);

							odh.getColorRec().setFill(fxColor);
						}
					}

					// Only rows showing "On" push the new colour to the plot's nodes; an inactive
					// row keeps it for when loadNodeCtrl runs later.
					if (d.getActiveBtn().getText().toString().equalsIgnoreCase("On")) {
						String fcsName = d.getName().toString();
						updateNodeCtrl(fcsName);
					}

				}
			});

			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
		}

		// The table gets its own copy of dataHousingList, so a reorder must update both lists.
		DataList = FXCollections.observableArrayList(dataHousingList);
		table = new Overlay2DTable(DataList);

		// Runs after the table exists because it loops over table.getItems().size().
		this.loadInData();

		table.setRowFactory(tableView -> {
			final TableRow<Overlay2DDataHousing> row = new TableRow<>();
			row.setTooltip(new Tooltip("Click and drag to change display order (top displays to front of graph)"));
			row.setOnDragDetected(event -> {
				if (!row.isEmpty()) {
					// The row index goes on the dragboard as an Integer under the custom format so
					// the drop handler knows which item moved.
					Integer index = row.getIndex();
					Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
					db.setDragView(row.snapshot(null, null));
					ClipboardContent cc = new ClipboardContent();
					cc.put(SERIALIZED_MIME_TYPE, index);
					db.setContent(cc);
					event.consume();
				}
			});
			row.setOnDragOver(event -> {
				Dragboard db = event.getDragboard();
				if (db.hasContent(SERIALIZED_MIME_TYPE)) {
					// A drag is accepted only over a row other than the source, so a row dropped
					// on itself does nothing.
					if (row.getIndex() != ((Integer) db.getContent(SERIALIZED_MIME_TYPE)).intValue()) {
						event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
						event.consume();
					}
				}
			});
			// The same remove-then-insert by index is applied to the table items, dataHousingList and
			// currentFCSList, so the three stay aligned only if they start in the same order.
			row.setOnDragDropped(event -> {
				Dragboard db = event.getDragboard();
				if (db.hasContent(SERIALIZED_MIME_TYPE)) {
					int draggedIndex = (Integer) db.getContent(SERIALIZED_MIME_TYPE);
					// The item is removed before it is inserted, so indexes shift: in a list of 4,
					// dragging row 0 onto row 2 removes it, then inserts at 2, leaving it third; a
					// drop on an empty row appends it at the end.
					Overlay2DDataHousing draggedHousing = table.getItems().remove(draggedIndex);
					int dropIndex;
					if (row.isEmpty()) {
						dropIndex = table.getItems().size();
					} else {
						dropIndex = row.getIndex();
					}
					table.getItems().add(dropIndex, draggedHousing);
					event.setDropCompleted(true);
					dataHousingList.remove(draggedIndex);
					dataHousingList.add(dropIndex, draggedHousing);

					// The facade is found by name, the last match winning; its insert index is
					// capped at the list size, so with 2 facades left a drop index of 3 inserts at
					// 2.
					IFCSFacade tempFCS = null;
					for (IFCSFacade fcs : currentFCSList) {
						if (fcs.getFileName().equalsIgnoreCase(draggedHousing.getName().toString())) {
							tempFCS = fcs;
						}
					}
					if (tempFCS != null) {
						currentFCSList.remove(tempFCS);
						currentFCSList.add(Math.min(dropIndex, currentFCSList.size()), tempFCS);
					}
					table.getSelectionModel().select(dropIndex);

					// Pushes the new order of the active housings to the parent graph.
					updateNodeOrder();
					event.consume();
				}
			});
			return row;

		});

		rootBox.getChildren().add(table);

		// Setup Buttons Box
		ButtonBox = new HBox();
		ButtonBox.setAlignment(Pos.CENTER);
		ButtonBox.setSpacing(10);

		// Set up buttons
		buttonConfirm = new Button("Confirm");
		buttonReset = new Button("Reset");
		buttonCancel = new Button("Cancel");

		// Add buttons to button box
		ButtonBox.getChildren().addAll(buttonConfirm, buttonReset, buttonCancel);
		rootBox.getChildren().add(ButtonBox);

		rootBox.setSpacing(10);
		rootBox.setPadding(new Insets(5, 5, 10, 5));

		// Add all action for buttons
		this.setUpSelectorButtonAction();

		dialog.setTitle("Add FCS files to Overlay Plot");

		// Always on top and application-modal, so the window stays above the plot while open.
		dialog.setAlwaysOnTop(true);
		dialog.initModality(Modality.APPLICATION_MODAL);

		dialog.getIcons().add(new Image("images/Icon.png"));
		dialog.setResizable(false);
		// Deferred to the JavaFX thread through Platform.runLater.
		this.showDialog();

	}

	/**
	 * Runs once from setSelectorFunction after the table is filled, switching on and loading the
	 * housings the loadInitial and loadActive flags ask for.
	 */
	public void loadInData() {
		// Compared by reference against the shared null facade, which stands for a plot with no
		// source file.
		if (opm2D.getActiveDataHousingList().isEmpty()
				&& NullFCSFacade.NULL_INSTANCE != plotParent.getNanoFilter().getSourceFCS()) {
			loadInitial = true;
		}
		if (loadInitial) {
			// Indexes dataHousingList by table row, which requires both lists to have the same length.
			for (int row = 0; row < table.getItems().size(); row++) {
				// A row switched on here also has its file added to the parent plot through
				// loadNodeCtrl; rows already active are left alone.
				if (dataHousingList.get(row).getName().toString()
						.equalsIgnoreCase(plotParent.getNanoFilter().getSourceFCS().getFileName())) {
					for (OverlayDataHousingInterface odh : opm2D.getDataHousingList()) {
						if (odh.getName().equalsIgnoreCase(dataHousingList.get(row).getName().toString())) {
							if (!odh.isActive()) {
								dataHousingList.get(row).setActiveText("On");
								odh.setActive(true);
								loadNodeCtrl(odh.getName());
							}
						}
					}
					loadInitial = false;
				}
			}

		}

		// Each active housing is loaded once for every table row with the same name.
		if (loadActive) {
			for (OverlayDataHousingInterface odh : opm2D.getDataHousingList()) {
				for (int row = 0; row < table.getItems().size(); row++) {
					if (odh.getName().equalsIgnoreCase(dataHousingList.get(row).getName().toString())) {
						if (odh.isActive()) {
							loadNodeCtrl(odh.getName());
						}
					}
				}
			}
			loadActive = false;
		}
	}

	/**
	 * Adds the named file to the parent plot's graph if absent and marks its housing active.
	 * NULL_INSTANCE is used when no facade matches. It then recolours the points of every node
	 * whose file matches any housing, not only the named one.
	 */
	private void loadNodeCtrl(String fcsName) {
		IFCSFacade toAddFCS = NullFCSFacade.NULL_INSTANCE;
		for (IFCSFacade fcs : currentFCSList) {
			if (fcs.getFileName().equalsIgnoreCase(fcsName)) {
				toAddFCS = fcs;
			}
		}

		// Of all gallery plots, only the one equal to plotParent is changed.
		ArrayList<NanoPlotterPanel> plotters = this.getPlotsFromNanoGUI();
		for (NanoPlotterPanel plot : plotters) {
			if (plot.equals(plotParent) && !plot.getNanoGraph().getFCSList().contains(toAddFCS)) {
				plot.getNanoGraph().addFCSData(toAddFCS, false);
			}
		}

		for (OverlayDataHousingInterface odh : opm2D.getDataHousingList()) {
			if (odh.getName().equalsIgnoreCase(fcsName)) {
				odh.setActive(true);
			}
			for (NanoFilter node : nodeList) {
				if (node.getSourceFCS().getFileName().equalsIgnoreCase(odh.getName())) {
					node.setPointsColor(odh.getColor());
				}
			}
		}
	}

	/**
	 * Reorders the parent graph to the active housings' files in model order; inactive housings
	 * are left out.
	 */
	public void updateNodeOrder() {
		ArrayList<NanoPlotterPanel> plotters = this.getPlotsFromNanoGUI();
		for (NanoPlotterPanel plot : plotters) {
			if (plot.equals(plotParent)) {
				List<IFCSFacade> activeFacades = opm2D.getActiveDataHousingList().stream().map(value -> value.getSourceFCS())
						.collect(Collectors.toList());

				plot.getNanoGraph().reorderGraphs(activeFacades);
			}
		}
	}

	/**
	 * Reorders the parent graph to the caller's list, stops at the first matching plot, flags the
	 * filters for refresh and returns the same list.
	 */
	public ArrayList<IFCSFacade> updateNodeOrder(ArrayList<IFCSFacade> dynamicFCSList) {

		ArrayList<NanoPlotterPanel> plotters = this.getPlotsFromNanoGUI();
		for (NanoPlotterPanel plot : plotters) {
			if (plot.equals(plotParent)) {
				plot.getNanoGraph().reorderGraphs(dynamicFCSList);
				break;
			}
		}
		MeasurementsDistributeThread.mShouldUpdateFilters.set(true);

		return dynamicFCSList;
	}

	private ArrayList<NanoPlotterPanel> getPlotsFromNanoGUI() {
		return NanoGUIGetter.getInstance().getNanoGUI().getGalleryUsed().getPlots();
	}

	/**
	 * Removes every active file currently in the parent graph, not just the named one, then marks
	 * only the named housing inactive.
	 */
	private void removeNodeCtrl(String fcsName, int idx) {
		ArrayList<NanoPlotterPanel> plotters = this.getPlotsFromNanoGUI();
		for (NanoPlotterPanel plot : plotters) {
			for (IFCSFacade fcs : this.getActiveFCSFacadeList()) {
				if (plot.equals(plotParent) && plot.getNanoGraph().getFCSList().contains(fcs)) {
					plot.getNanoGraph().removeFCSData(fcs);
				}
			}
		}

		for (OverlayDataHousingInterface odh : opm2D.getDataHousingList()) {
			if (odh.getName().equalsIgnoreCase(fcsName)) {
				odh.setActive(false);
			}
		}
	}

	/**
	 * Does nothing unless the named housing is active; then each matching node gets the FX colour,
	 * the custom-colour flag and the AWT points colour.
	 */
	private void updateNodeCtrl(String fcsName) {

		for (OverlayDataHousingInterface odh : opm2D.getDataHousingList()) {
			if (odh.getName().equalsIgnoreCase(fcsName) && odh.isActive()) {
				for (NanoFilter node : nodeList) {
					if (node.getSourceFCS().getFileName().equalsIgnoreCase(odh.getName())) {

						int red = odh.getColor().getRed();
						int green = odh.getColor().getGreen();
						int blue = odh.getColor().getBlue();

						int alpha = odh.getColor().getAlpha();
						double opacity = alpha / 255.0;

						javafx.scene.paint.Color fxColor = javafx.scene.paint.Color.rgb(red, green, blue, opacity);

						node.setColor(fxColor);
						node.isCustomColor = true;
						node.setPointsColor(odh.getColor());

					}
				}
			}
		}

	}

	/**
	 * Columns read each housing's name, colorRec and ActiveBtn properties; widths are bound to 65,
	 * 20 and 15 percent of the table width. Sorting is off so the row order stays the drag order.
	 */
	public class Overlay2DTable extends TableView<Overlay2DDataHousing> {
		public Overlay2DTable(ObservableList<Overlay2DDataHousing> datas) {

			TableColumn<Overlay2DDataHousing, String> nameColumn = new TableColumn("File Name");
			nameColumn.setCellValueFactory(new PropertyValueFactory<Overlay2DDataHousing, String>("name"));

			TableColumn<Overlay2DDataHousing, Rectangle> ColorColumn = new TableColumn("Color");
			ColorColumn.setCellValueFactory(new PropertyValueFactory<Overlay2DDataHousing, Rectangle>("colorRec"));

			TableColumn<Overlay2DDataHousing, Button> ActiveColumn = new TableColumn("Active");
			ActiveColumn.setCellValueFactory(new PropertyValueFactory<Overlay2DDataHousing, Button>("ActiveBtn"));

			nameColumn.prefWidthProperty().bind(this.widthProperty().multiply(0.65));
			ColorColumn.prefWidthProperty().bind(this.widthProperty().multiply(0.2));
			ActiveColumn.prefWidthProperty().bind(this.widthProperty().multiply(0.15));

			nameColumn.setSortable(false);
			ColorColumn.setSortable(false);
			ActiveColumn.setSortable(false);

			nameColumn.setStyle("-fx-alignment: CENTER;");
			ColorColumn.setStyle("-fx-alignment: CENTER;");
			ActiveColumn.setStyle("-fx-alignment: CENTER;");

			// Columns are added as Name, Active, Color, which is the on-screen order.
			this.getColumns().addAll(nameColumn, ActiveColumn, ColorColumn);

			this.setItems(datas);
		}
	}

	/**
	 * Returns a new list of the active housings' source files, in model order.
	 */
	public ArrayList<IFCSFacade> getActiveFCSFacadeList() {

		return new ArrayList<>(opm2D.getActiveDataHousingList().stream().map(value -> value.getSourceFCS())
				.collect(Collectors.toList()));
	}

	// Returns the source FCS files of all data housings, in list order
	private ArrayList<IFCSFacade> getOrderedFCSFacadeList() {

		return new ArrayList<>(opm2D.getDataHousingList().stream().map(value -> value.getSourceFCS())
				.collect(Collectors.toList()));
	}

	/**
	 * Same conversion used inline elsewhere; AWT Color(255, 0, 0, 51) gives FX red with opacity
	 * 0.2.
	 */
	public javafx.scene.paint.Color convertToFXColor(java.awt.Color awtColor) {
		int red = awtColor.getRed();
		int green = awtColor.getGreen();
		int blue = awtColor.getBlue();

		int alpha = awtColor.getAlpha();
		double opacity = alpha / 255.0;

		return javafx.scene.paint.Color.rgb(red, green, blue, opacity);
	}

	private void setUpSelectorButtonAction() {

		// Compares the custom graph labels of active files with those of the first active file
		// whose labels are non-empty, using Arrays.deepEquals, and stops at the first mismatch.
		buttonConfirm.setOnAction(event -> {
			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
			boolean foundNonMatchingGraphLabels = false;
			String[] primaryFCSGraphLabels = new String[0];
			for (Overlay2DDataHousing odh : opm2D.getDataHousingList()) {
				if (foundNonMatchingGraphLabels) {
					break;
				}

				if (!odh.isActive()) {
					continue;
				}

				for (IFCSFacade fcs : this.getOrderedFCSFacadeList()) {

					if (odh.getName().equalsIgnoreCase(fcs.getFileName())) {

						if (primaryFCSGraphLabels.length == 0) {
							primaryFCSGraphLabels = fcs.getCustomGraphLabels();
						} else if (!Arrays.deepEquals(fcs.getCustomGraphLabels(), primaryFCSGraphLabels)) {
							foundNonMatchingGraphLabels = true;
							break;
						}
					}
				}
			}
			// The window closes before the warning, so the warning is not stacked under the
			// always-on-top dialog.
			dialog.close();
			if (foundNonMatchingGraphLabels) {
				HelperMethods.getInstance().JFXInformationDialogModal(
						"Your selected FCS files have differing axis names.  Overlay plots use axis names from the topmost selected FCS file.");
			}
		});

		// Clears the plot's node lists, turns off every row showing "On" through removeNodeCtrl,
		// then paints every housing and swatch opaque black (alpha 255 gives opacity 1.0).
		buttonReset.setOnAction(event -> {
			plotParent.getNanoGraph().resetFCSNodeLists();

			for (int i = 0; i < table.getItems().size(); i++) {
				if (dataHousingList.get(i).getActiveBtn().getText().toString().equalsIgnoreCase("On")) {
					String fcsName = dataHousingList.get(i).getName().toString();
					dataHousingList.get(i).setActiveText("Off");
					removeNodeCtrl(fcsName, i);
				}
			}

			for (int row = 0; row < table.getItems().size(); row++) {
				for (Overlay2DDataHousing odh : opm2D.getDataHousingList()) {
					odh.setColor(java.awt.Color.black);
				}
				int red = java.awt.Color.black.getRed();
				int green = java.awt.Color.black.getGreen();
				int blue = java.awt.Color.black.getBlue();

				int alpha = java.awt.Color.black.getAlpha();
				double opacity = alpha / 255.0;

				javafx.scene.paint.Color fxColor = javafx.scene.paint.Color.rgb(red, green, blue, opacity);

				dataHousingList.get(row).getColorRec().setFill(fxColor);

			}
		});

		// Cancel only closes the window; colour, order and active changes made while it was open
		// are already applied.
		buttonCancel.setOnAction(event -> {
			dialog.close();
		});

	}

	/**
	 * Public so the window can be shown again after it has been closed.
	 */
	public void showDialog() {
		Platform.runLater(() -> dialog.show());
	}

	public void createScene() {
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}

}
