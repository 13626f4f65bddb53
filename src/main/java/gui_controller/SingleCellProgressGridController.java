/*
 * Shows a single cell sorting plate as a grid of small colored buttons inside a titled pane, and
 * recolors them as wells progress. The constructor loads the FXML layout with this object as
 * controller and wires the select-wells button. setPlateSize then builds a 96 or 384 well button
 * array and passes grid changes to the JavaFX thread through Platform.runLater. setSelectedWell
 * must be given a matrix before clear or initStartGrid, which color chosen wells blue and the rest
 * gray. incrementWell recolors one well per progress event, and initStartGrid also rebuilds a
 * snake-ordered column map.
 */
package gui_controller;

import com.weldezo.wolfi.aop.UIActivityLogUtil;

import data.structure.NanoGUIModel;

import enums.WorkflowStatus;

import gui.HelperMethods;
import gui.NanoGUI;

import java.io.IOException;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

import n1.WellGroupType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Progress grid for single cell sorting.
 */

public class SingleCellProgressGridController extends JFXPanel {

	private static final Logger log = LogManager.getLogger(SingleCellProgressGridController.class);
	
	private static final long serialVersionUID = -4738479189941103735L;

	/**
	 * Outer container returned by getRealRoot; it wraps the FXML-injected AnchorPane.
	 */
	private TitledPane Rootpane;
	
	@FXML
	private Pane AnchorPane;

	@FXML
	private GridPane mGrid;
	@FXML
	private BorderPane borderPane;
	@FXML
	private VBox BottomBox;

	@FXML
	private Button mSelectWells;

	@FXML
	private Label mSingleCellSpeedLabel;
	
	/**
	 * Buttons indexed [row][column], sized by mRowPlateSize and mColPlateSize and replaced as a
	 * whole by setPlateSize.
	 */
	private Button mSingleCellArray[][];

	/**
	 * Number of rows in the grid
	 */
	private int mRows = 8;
	/**
	 * Number of columns in the grid
	 */
	private int mCols = 12;

	/**
	 * Offsets added to mRows and mCols by initStartGrid and used as the first row and column of
	 * the snake matrix.
	 */
	private int mStartRow;
	private int mStartCol;

	/**
	 * Dimensions of the button array; unlike mRows and mCols, initStartGrid and the row and column
	 * setters do not change them.
	 */
	private int mRowPlateSize;
	private int mColPlateSize;

	/**
	 * Per-well group for the current selection, set from outside; clear reads it as a rectangle
	 * whose width is that of row 0.
	 */
	private WellGroupType[][] selectedWell;

	private static final String setBtnGray = "-fx-background-color: #808080";
	private static final String setBtnBlue = "-fx-background-color : #1b75bc;";
	private static final String setBtnNanoRed = "-fx-background-color : #d20730;";
	private static final String setBtnNanoGreen = "-fx-background-color : #00a651;";
	private static final String setBtnDarkGreen = "-fx-background-color : #0C522C;";
	private static final String setBtnCyan = "-fx-background-color : #0ddecc;";

	/**
	 * Snake mapping of column positions: even rows run left to right, odd rows right to left, and within each row
	 * neighbouring pairs of columns are swapped every four columns.
	 */
	private int m384SnakeDesign[][];

	/**
	 * Progress states for a well, each carrying the CSS background color that incrementWell
	 * applies.
	 */
	public enum WellProgressType {
		FORCED_VOLUME_MOVEMENT(setBtnNanoRed), FOCUSING_WELL(setBtnDarkGreen), SORTING_IN_PROGRESS(setBtnCyan), SORTING_COMPLETED(
				setBtnNanoGreen);
		
		private final String style;
		private WellProgressType(String styleString) {
			style = styleString;
		}
		public String getStyle() {
			return style;
		}
	}

	public SingleCellProgressGridController(final NanoGUI nGUI) {
		// The FXML load must come first: it injects AnchorPane and mSelectWells, which the next
		// lines use.
		init();
		Rootpane = new TitledPane();
		Rootpane.setText("Single Cell Progress Grid");
		
		Rootpane.setStyle("-fx-background-color: #eeeeee; -fx-text-fill: #1b75bc;");
		Rootpane.setContent(AnchorPane);

		mSingleCellArray = new Button[mRows][mCols];

		mRowPlateSize = 8;
		mColPlateSize = 12;

		// A fresh grid replaces any injected one; it is not attached here, and setPlateSize adds
		// it to AnchorPane.
		mGrid = new GridPane();
		mGrid.setMinSize(280, 160);
		mGrid.setMaxSize(280, 160);
		mGrid.setHgap(5.5);
		mGrid.setVgap(0.8);
		mGrid.setPadding(new Insets(5, 5, 5, 5));

		mSelectWells.setOnAction(e -> {
			UIActivityLogUtil.buttonClicked(e);
			// Well selection is refused, with a modal message, while single cell mode is off or a
			// sort is running or paused.
			if (!nGUI.getSingleCellSettings().isSingleCellOn()) {
				HelperMethods.getInstance()
						.JFXInformationDialogModal("Single Cell needs to be activated before selecting wells.");
				return;
			}
			if (NanoGUIModel.getWolfStatus() == WorkflowStatus.SORTING
					|| NanoGUIModel.getWolfStatus() == WorkflowStatus.SORTING_PAUSED) {
				HelperMethods.getInstance().JFXInformationDialogModal("Can't change well settings while sort is on-going.");
				return;
			}
			nGUI.singleCellButtonPressed(false);
		});
	}

	/**
	 * @return the mSingleCellArray
	 */
	public Button[][] getSingleCellProgressGrid() {
		return mSingleCellArray;
	}

	public void setPlateSize(final int size) {
		final SingleCellProgressGridController controller = this;
		// Only 96 and 384 are accepted; any other size returns without changing anything, and
		// throws AssertionError only when assertions are enabled.
		if (size == 96) {
			this.mRows = 8;
			this.mCols = 12;
			this.mRowPlateSize = 8;
			this.mColPlateSize = 12;
		} else if (size == 384) {
			this.mRows = 16;
			this.mCols = 24;
			this.mRowPlateSize = 16;
			this.mColPlateSize = 24;
		} else {
			assert false : "Invalid Plate Size";
			return;
		}
		// Runs on the JavaFX thread; queued runLater tasks run in submission order, so the old
		// grid is detached and emptied before the later task refills it.
		Platform.runLater(() -> {
			controller.AnchorPane.getChildren().remove(controller.mGrid);
			controller.mGrid.getChildren().clear();
			if (size == 96) {
				controller.mGrid.setHgap(5.5);
				controller.mGrid.setVgap(1.5);
				controller.mGrid.setPadding(new Insets(5, 5, 5, 13.5));
			} else {
				controller.mGrid.setHgap(4.45);
				controller.mGrid.setVgap(2);
				controller.mGrid.setPadding(new Insets(5, 5, 5, 11));
			}
		});

		// The buttons are built on the calling thread but only attached to the scene inside the
		// later runLater task; 96-well buttons are 18 by 18 circles, 384-well ones 8 by 7.5
		// rectangles.
		controller.mSingleCellArray = new Button[controller.mRowPlateSize][controller.mColPlateSize];
		for (int i = 0; i < controller.mRowPlateSize; i++) {
			for (int j = 0; j < controller.mColPlateSize; j++) {
				controller.mSingleCellArray[i][j] = new Button();
				if (size == 96) {
					controller.mSingleCellArray[i][j].setMinSize(18, 18);
					controller.mSingleCellArray[i][j].setMaxSize(18, 18);
					controller.mSingleCellArray[i][j].setShape(new Circle(1.5));
				} else {
					controller.mSingleCellArray[i][j].setMinSize(8, 7.5);
					controller.mSingleCellArray[i][j].setMaxSize(8, 7.5);
					Rectangle buttonRectangle = new Rectangle();
					buttonRectangle.setWidth(8);
					buttonRectangle.setHeight(7.5);
					controller.mSingleCellArray[i][j].setShape(buttonRectangle);
				}
				controller.mSingleCellArray[i][j].setStyle(setBtnGray);
			}
		}

		// Reads the controller field when it runs, so it adds whatever array is current at that
		// moment, placing button [i][j] at grid column j and row i.
		Platform.runLater(() -> {
			for (int i = 0; i < controller.mRowPlateSize; i++) {
				for (int j = 0; j < controller.mColPlateSize; j++) {
					controller.mGrid.add(controller.mSingleCellArray[i][j], j, i);
				}
			}
			controller.AnchorPane.getChildren().add(controller.mGrid);
		});

		// Asks Swing to lay out and redraw the hosting panel.
		controller.revalidate();
		controller.repaint();
	}

	/**
	 * Set the number of rows
	 */
	public void setRows(int numRows) {
		this.mRows = numRows;
	}

	/**
	 * Set the number of column
	 */
	public void setCols(int numCols) {
		this.mCols = numCols;
	}

	/**
	 * Set the starting row
	 */
	public void setStartRow(int startRow) {
		mStartRow = startRow;
	}

	/**
	 * Set the starting column
	 */
	public void setStartCol(int startCol) {
		mStartCol = startCol;
	}

	public void setSingleCellSpeedText(String speed) {
		this.mSingleCellSpeedLabel.setText(speed);
	}

	public WellGroupType[][] getSelectedWell() {
		return selectedWell;
	}

	public void setSelectedWell(WellGroupType[][] selectedWell) {
		this.selectedWell = selectedWell;
	}

	/**
	 * Clear the Grid
	 */
	public void clear() {
		// Each well gets its own runLater task; row and col are copied into final locals so each
		// lambda captures its own indices.
		for (int i = 0; i < selectedWell.length; i++) {
			for (int j = 0; j < selectedWell[0].length; j++) {
				final int row = i;
				final int col = j;
				Platform.runLater(() -> {
					if (selectedWell[row][col] != WellGroupType.NONE)
						mSingleCellArray[row][col].setStyle(setBtnBlue);
					else
						mSingleCellArray[row][col].setStyle(setBtnGray);
				});
			}
		}
	}

	/**
	 * Resets the grid colors and builds the snake matrix for the current start row and column.
	 */
	public void initStartGrid() {
		clear();
		// Offset the row and column counts by the start position
		mRows = mRows + mStartRow;
		mCols = mCols + mStartCol;
		createSnakeMatrix();
	}

	public void incrementWell(WellProgressType type, int row, int col) {
		// The tracker is advanced at once on the calling thread, while the color change waits for
		// the JavaFX thread.
		NanoGUI.mSingleCellPhoneTracker.incCurrentPosition();
		Platform.runLater(() -> {
			// A row or column at or beyond the current array size is skipped instead of throwing.
			if (mSingleCellArray.length > row && mSingleCellArray[row].length > col) {
				mSingleCellArray[row][col].setStyle(type.getStyle());
			}
		});
	}

	private void createSnakeMatrix() {
		// Sized start plus count so absolute indices can be stored directly; cells before the
		// start row or column stay 0.
		m384SnakeDesign = new int[mStartRow + mRows][mStartCol + mCols];

		int k = 0;
		for (int i = mStartRow; i < mRows + mStartRow; i++) {
			// k counts rows from the start row: even ones hold their own column index, odd ones
			// the mirrored index, so with mStartCol 0 and mCols 4 an odd row reads 3, 2, 1, 0.
			if (k % 2 == 0) {
				for (int j = mStartCol; j < mCols + mStartCol; j++) {
					m384SnakeDesign[i][j] = j;
				}
			} else {
				for (int j = mStartCol; j < mCols + mStartCol; j++) {
					m384SnakeDesign[i][j] = mStartCol + mCols - 1 - (j - mStartCol);
				}
			}
			k++;
		}

		// Swaps columns j and j+1 starting one past the start column, every four; with mStartCol 0
		// and mCols 12 it swaps 1-2, 5-6 and 9-10, turning an even row into 0, 2, 1, 3, 4, 6, 5,
		// 7, 8, 10, 9, 11.
		for (int i = mStartRow; i < mRows + mStartRow; i++) {
			for (int j = mStartCol + 1; j < mCols + mStartCol - 1; j = j + 4) {
				int tmp = m384SnakeDesign[i][j + 1];
				m384SnakeDesign[i][j + 1] = m384SnakeDesign[i][j];
				m384SnakeDesign[i][j] = tmp;
			}
		}
	}
	
	public TitledPane getRealRoot() {
		return Rootpane;
	}

	private void init() {
		// The layout is read from the classpath with this object as controller, so the @FXML
		// fields are filled from it; a load failure is logged and not rethrown.
		FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/SingleCellProgressGrid.fxml"));
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException ex) {
			log.error("Loading: fxml/SingleCellProgressGrid.fxml", ex);
		}
	}
}
