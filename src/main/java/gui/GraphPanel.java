/*
 * Renders one plot on a JavaFX canvas and lets the user draw, edit, move, rename, colour, enlarge
 * and delete gates on it with the mouse. The plot can be a single-file 1D histogram, a 2D dot
 * plot, a contour map, or overlays from several filters. The constructor builds a gate menu and a
 * background menu and sends mouse events to pmousePressed, pmouseMoved, pmouseDragged and
 * pmouseReleased. These handlers run a mode state machine stored on the parent NanoGraph
 * (mouseMode, current gate and vertex, zoom corner pixels, last click). A release finishes the
 * action, such as naming and registering a new gate, applying a zoom or ending an edit, and
 * returns the mode to NORMAL. Data arrives through construct1D, construct2D or the overlay
 * constructors, and repaint() then draws the data, an optional tint, the saved gates, the active
 * gate and the zoom box, in that order.
 */
package gui;

import contour.Line;

import enums.PointScale;

import graphing.DoubleDouble;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import model.data.NanoGate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import overlay.OverlayGraphData;
import data.structure.MeasurementsDistributeThread;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import utilities.UtilityMethods;
import java.util.HashSet;
import java.util.Set;
import javafx.scene.image.PixelWriter;
import model.data.NanoGate.GateType;
import data.structure.NanoGUIModel;
import dialogs.Dialogs;
import graphing.ImageSelection;
import gui_controller.PlotSpecsDialogFX;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Objects;
import javafx.event.ActionEvent;
import javax.imageio.ImageIO;
import gui_controller.NanoColorEditorFX;
import model.SortingControlsModel;

public class GraphPanel extends Canvas {
	/**
	 * The logger is written only in draw1DGraph, when building a bin colour throws
	 * IllegalArgumentException; it records the bin's count and the exception text.
	 */
	private static final Logger log = LogManager.getLogger(GraphPanel.class);
	/**
	 * Recreated at the canvas size at the start of each draw method. The 2D dot painters write
	 * pixels into it and composite it onto the canvas with drawImage. The 1D, contour, gate and
	 * label code read only its width and height as the plot size.
	 */
	protected WritableImage writeableImage = null;

	/**
	 * Selects the 1D draw paths in drawData. On a plain left release it also selects which of the
	 * parent's gate-drawing flags are cleared.
	 */
	public boolean is1DGraph;
	/**
	 * Read by drawGridLines on every repaint. It is set by the "Toggle Gridlines" item or by
	 * setToggleGridLine, and neither of those repaints, so the change shows at the next repaint.
	 */
	private boolean toggleGridLine;
	/**
	 * When true, both 1D painters skip their per-bin strokes and draw an exponentially smoothed
	 * profile instead. It is set by the "Smooth Lines" check item.
	 */
	public boolean toggleSmoothLines;

	/**
	 * The smoothing dialog is built once per panel with this panel and the owner GUI. It is shown
	 * when smoothing is switched on or when "Modify Smoothing Factor" is chosen.
	 */
	public SmoothSpecsDialogFX dlg;

	/**
	 * These four smoothing values are derived once, at construction: maxEpsilon = 40 / 1 = 40 and
	 * curEpsilon = 1 / 40 = 0.025. A later change to binInterval through setSmoothPctConverter
	 * does not recompute them. The painters use alpha = 1 - curEpsilon / maxEpsilon, which starts
	 * at 1 - 0.025 / 40 = 0.999375, almost no smoothing.
	 */
	private double binInterval = 1;
	private double maxBinSize = 40;
	private double maxEpsilon = maxBinSize / binInterval;
	private double curEpsilon = binInterval / maxEpsilon;

	/**
	 * This is the canvas's only drawing context, and every paint step goes through it. Fill and
	 * stroke colours carry over from one step to the next, which is why each drawing block sets
	 * both before it draws.
	 */
	private final GraphicsContext graphicsContext = this.getGraphicsContext2D();

	/**
	 * The largest count, used as the scale. In 1D a bar's height is count * height / colMax; in 2D
	 * a point's opacity grows with count / colMax. draw2DMultiGraph overwrites this field with
	 * each overlay's own value as it goes.
	 */
	private double colMax;
	/**
	 * construct1D and construct2D write this under this object's monitor. The draw methods copy it
	 * to a local under the same monitor, so one draw uses a single value even if a new selection
	 * arrives during it.
	 */
	private volatile Point selectedSingleCell;
	/**
	 * The owning graph holds the state that all the mouse handlers share: mouseMode, the current
	 * gate and vertex, the four zoom corner pixels, the last click in graph values and the
	 * gate-drawing flags.
	 */
	public NanoGraph parent;
	/**
	 * The background menu. pmouseReleased shows it on a right-button or control release in NORMAL
	 * mode when no gate is current.
	 */
	public ContextMenu gmenu;
	/**
	 * Shown instead of gmenu when a gate is current at that release. All six of its actions work
	 * on the parent's current gate.
	 */
	private ContextMenu gateMenu;
	private MenuItem copyMI;
	private MenuItem copyMIE;
	private MenuItem copyMIT;
	private MenuItem deletePlots;
	protected MenuItem duplicatePlots;
	private MenuItem saveImgFile;
	private MenuItem plotSpecsMenuItem;
	protected CheckMenuItem gridLines;
	protected CheckMenuItem smoothLines;
	private CheckMenuItem normalizeLines;

	protected MenuItem smoothLinesOptions;

	/**
	 * 1D bin data from construct1D. colArray holds each bin's event count; red, green and blue
	 * hold each bin's colour sums, so red[i] / colArray[i] is the bin's average red. The caller's
	 * arrays are kept, not copied.
	 */
	private int[] colArray;
	private int[] red;
	private int[] green;
	private int[] blue;
	/**
	 * Read by draw1DMultiGraph to rescale each overlay by unscaledMax / localMax. It is set only
	 * from the normalizeLines check item.
	 */
	private boolean normalizeLine;

	/**
	 * 2D grid data from construct2D, indexed [x pixel][y pixel] with y counted up from the bottom
	 * row: counts, colour sums and per-cell enlarge flags. While it draws, draw2DMultiGraph swaps
	 * these for each overlay's arrays, and they keep the last overlay's arrays afterwards.
	 */
	private int[][] colArray2;
	private int[][] red2;
	private int[][] green2;
	private int[][] blue2;
	private boolean[][] large2;
	/**
	 * The owner GUI, fetched from the parent's panel at construction. It supplies the gallery for
	 * plot switching and gate dependencies, and the sorting controls used when a gate is deleted.
	 */
	private NanoGUI gui;
	/**
	 * When true, the rectangle and polygon label methods drop the stored label position and place
	 * the label afresh. Those methods set it back to false once they have used it.
	 */
	public boolean isResetLabel;
	/**
	 * Thresholds for determinePointsScale, tested in this order. Up to 20 displayed points draws
	 * seven-times points, up to 300 five-times, up to 750 three-times, and more than that draws
	 * single pixels.
	 */
	private static final int POINTS_AMOUNT_TO_SCALE_UP_INTO_SEVEN_TIMES = 20;
	private static final int POINTS_AMOUNT_TO_SCALE_UP_INTO_FIVE_TIMES = 300;
	private static final int POINTS_AMOUNT_TO_SCALE_UP_INTO_THREE_TIMES = 750;

	/**
	 * A translucent blue with alpha 80 of 255. It is used for grid lines and for the whole-plot
	 * highlight in repaint.
	 */
	private static final Color NANO_BLUE_TRANS = new Color(27, 117, 188, 80);

	/**
	 * A rough text width per character, used to right-align quad labels. For example, a
	 * 10-character label on a 300-pixel-wide image starts at x = 300 - 10 * 6 = 240.
	 */
	private static final int AVERAGE_PIX_PER_CHAR = 6;
	/**
	 * The point scale chosen in the Plot Specs dialog for this panel only. NONE means this panel
	 * has no override, so determinePointsScale falls back to the global setting and then to the
	 * point count.
	 */
	private PointScale pointScaleSettings = PointScale.NONE;

	/**
	 * A cache of converted FX colours, so repeated colours are built once. It is keyed either by
	 * the AWT colour's hashCode or by Objects.hash of the four components.
	 */
	private final ConcurrentHashMap<Integer, javafx.scene.paint.Color> colorMap = new ConcurrentHashMap<>();

	/**
	 * The press position in pixels, recorded only in ZOOM mode. On release it separates a click
	 * (under 10 pixels of movement each way) from a dragged box.
	 */
	private DoubleDouble clickPos;

	/**
	 * The last mouse position in graph values. It is set on the press that starts vertex editing
	 * and updated on every rectangle-corner drag, so calcMousDir measures each step from the
	 * previous event.
	 */
	private DoubleDouble prevMous;
	/**
	 * When true, the overlay painters write each filter's file name down the left side in that
	 * filter's points colour.
	 */
	public boolean isLegend = false;
	/**
	 * True while an overlay painter iterates gDList. addGraphData does nothing while it is set, so
	 * the list cannot change under the loop. Each overlay draw resets it at its end.
	 */
	private boolean isDraw = false;

	/**
	 * Holds one OverlayGraphData per filter node, in the order the nodes were first added.
	 * addGraphData replaces an entry in place when the same node is supplied again.
	 */
	public ArrayList<OverlayGraphData> gDList = new ArrayList<OverlayGraphData>();

	/**
	 * The pixel y of each 1D bin's top, indexed by bin number. A 1D data array with more than 309
	 * bins would run past its end.
	 */
	public int[] yVal = new int[309];
	/**
	 * Scratch values for the 2D cell being painted. prepareRGBValueFromPoint fills them and the
	 * pixel painters read them immediately afterwards: count, count / colMax, the colour sums and
	 * their fractions. Because they are shared fields, each cell must be prepared right before it
	 * is painted.
	 */
	private int count;
	private float frac;
	private float fracr;
	private float fracg;
	private float fracb;
	private int countr;
	private int countg;
	private int countb;
	/**
	 * rc, gc and bc hold the clamped colour channels. They are updated only when colMax > 3;
	 * otherwise they keep the values of the last cell that updated them, starting from 0, which is
	 * black.
	 */
	private float rc = 0;
	private float gc = 0;
	private float bc = 0;

	/**
	 * The contour path in drawData runs only when both isContour and isContourLoaded are true.
	 * contourMap holds planes; each plane is a list of line groups, and the planes are drawn last
	 * to first.
	 */
	public boolean isContour;
	public boolean isContourLoaded;
	public ArrayList<ArrayList<ArrayList<Line>>> contourMap = new ArrayList<ArrayList<ArrayList<Line>>>();
	/**
	 * Set by setHighlightBlue. When true, repaint tints the data with NANO_BLUE_TRANS before the
	 * gates are drawn, so the gates themselves are not tinted.
	 */
	private boolean highlightBlue = false;

	/**
	 * is1DGraph sets whether this is a 1D graph. The parent's panel must already have an owner, because
	 * the constructor dereferences it.
	 */
	public GraphPanel(boolean is1DGraph, NanoGraph _parent, int w, int h) {
		super(w, h);
		this.is1DGraph = is1DGraph;
		parent = _parent;
		isResetLabel = false;
		gui = parent.getParentPanel().getOwner();

		// Context menu for gates
		gateMenu = new ContextMenu();
		// Every gate-menu handler receives the same parent graph and acts on its current gate. The
		// press handler sets that gate when a click lands within 7 pixels of a gate.
		MenuItem deleteGate = new MenuItem("Delete gate");
		gateMenu.getItems().add(deleteGate);

		MenuItem renameGate = new MenuItem("Rename gate");
		gateMenu.getItems().add(renameGate);

		MenuItem colorPoints = new MenuItem("Color Points");
		gateMenu.getItems().add(colorPoints);

		MenuItem removeColors = new MenuItem("Remove Color");
		gateMenu.getItems().add(removeColors);

		MenuItem enlargePoints = new MenuItem("Enlarge Points");
		gateMenu.getItems().add(enlargePoints);

		MenuItem reducePoints = new MenuItem("Reduce Points");
		gateMenu.getItems().add(reducePoints);

		// Items and handlers pair by label. Reduce Points undoes Enlarge Points and Remove Color
		// undoes Color Points; both undo handlers also clear the sub gates of quad and vertical
		// gates.
		reducePoints.setOnAction(e -> handleClearEnlarge(_parent, e));

		enlargePoints.setOnAction(e -> handleEnlargeGate(_parent, e));

		removeColors.setOnAction(e -> handleClearColor(_parent, e));

		colorPoints.setOnAction(e -> handleColorGate(_parent, e));

		deleteGate.setOnAction(e -> handleDeleteGate(_parent, e));

		renameGate.setOnAction(e -> renameGates(_parent, e));

		// Popup menu to do with background of graph
		gmenu = new ContextMenu();
		// The three copy items differ only in the two flags passed to getCopyImage: plain uses
		// (false, false), "+ gates" uses (true, false), and "+ gates + file name" uses (true,
		// true).
		copyMI = new MenuItem("Copy plot to clipboard");
		gmenu.getItems().add(copyMI);

		copyMI.setOnAction(e -> copyImagePlain(_parent, e));

		copyMIE = new MenuItem("Copy plot + gates to clipboard");
		gmenu.getItems().add(copyMIE);

		copyMIE.setOnAction(e -> copyImageGated(_parent, e));

		copyMIT = new MenuItem("Copy plot + gates + file name to clipboard");
		gmenu.getItems().add(copyMIT);

		copyMIT.setOnAction(e -> copyImageFull(_parent, e));

		// Save Plot Image writes the same (true, true) image as the fullest copy item, as a PNG
		// file.
		saveImgFile = new MenuItem("Save Plot Image");
		gmenu.getItems().add(saveImgFile);

		saveImgFile.setOnAction(e -> saveImageToFile(_parent, e));

		plotSpecsMenuItem = new MenuItem("Plot Specs");
		gmenu.getItems().add(plotSpecsMenuItem);

		plotSpecsMenuItem.setOnAction(e -> showPlotSpecsDialog(_parent, e));

		gridLines = new CheckMenuItem("Toggle Gridlines");
		gmenu.getItems().add(gridLines);

		// The grid toggle only stores the check state; the plot changes at the next repaint.
		gridLines.setOnAction(e -> toggleGridAction(e));

		// Not added to the menu
		normalizeLines = new CheckMenuItem("Normalize Lines (Beta)");

		// This handler only stores the check state in normalizeLine, which draw1DMultiGraph reads
		// on its next run.
		normalizeLines.setOnAction(e -> toggleNormalizeAction(e));

		// The smoothing dialog is built for every panel, but its menu entries are added only on
		// overlay panels.
		dlg = new SmoothSpecsDialogFX(this, parent.getParentPanel().getOwner());

		smoothLines = new CheckMenuItem("Smooth Lines");

		// The smoothing items are offered only on overlay panels. The options item stays disabled
		// until toggleSmoothLinesAction turns smoothing on.
		if (parent.getParentPanel().getIsOverlay()) gmenu.getItems().add(smoothLines);

		smoothLines.setOnAction(e -> toggleSmoothLinesAction(e));

		smoothLinesOptions = new MenuItem("Modify Smoothing Factor");

		smoothLinesOptions.setDisable(true);

		if (parent.getParentPanel().getIsOverlay()) gmenu.getItems().add(smoothLinesOptions);

		smoothLinesOptions.setOnAction(e -> showSmoothDialog(e));

		// "Duplicate plot" copies this plotter with all of the filter's gates. "Delete all plots"
		// asks for a Yes first.
		duplicatePlots = new MenuItem("Duplicate plot");
		gmenu.getItems().add(duplicatePlots);

		duplicatePlots.setOnAction(e -> duplicateCurrentPlot(_parent, e));

		deletePlots = new MenuItem("Delete all plots");
		gmenu.getItems().add(deletePlots);

		deletePlots.setOnAction(e -> confirmDeleteAllPlots(_parent, e));

		// Each mouse event goes through a one-line forwarder to its p-prefixed handler. The four
		// handlers share their state through the parent graph, not through locals.
		this.setOnMouseDragged(evt -> onMouseDragged(evt));

		this.setOnMouseMoved(evt -> onMouseMoved(evt));

		this.setOnMousePressed(evt -> onMousePressed(evt));

		this.setOnMouseReleased(evt -> onMouseReleased(evt));

		// The click, enter and exit handlers are cleared, so press and release do all the click
		// work, including double-click detection through getClickCount.
		this.setOnMouseClicked(null);
		this.setOnMouseEntered(null);
		this.setOnMouseExited(null);

	}


	/**
	 * Returns a direction code for the move from p (previous) to c (current) in graph values,
	 * matching the names in pmouseDragged. The codes are: 0 up-left, 1 up, 2 up-right, 3 right, 4
	 * down-right, 5 down, 6 down-left, 7 left, 8 no move; "up" means a larger graph y. Diagonals
	 * are tested first, so a straight direction is returned only when the other coordinate is
	 * unchanged. Example: p = (5, 5) and c = (3, 8) gives 0.
	 */
	private int calcMousDir(DoubleDouble p, DoubleDouble c) {
		if ((p.y < c.y) && (p.x > c.x))
			return 0;
		if ((p.y < c.y) && (p.x < c.x))
			return 2;
		if ((p.x < c.x) && (p.y > c.y))
			return 4;
		if ((p.x > c.x) && (p.y > c.y))
			return 6;
		if (p.x > c.x)
			return 7;
		if (p.y > c.y)
			return 5;
		if (p.y < c.y)
			return 1;
		if (p.x < c.x)
			return 3;
		return 8;
	}

	/**
	 * Handles every press. It makes this plot current, converts the press to graph values and maps
	 * the button, then branches on the parent's mouseMode. NORMAL selects the nearest gate, a
	 * vertex or a label. ZOOM and the gate-drawing modes record where their shape starts. Every
	 * path that does not return early ends with parentUpdateAll.
	 */
	private void pmousePressed(MouseEvent evt) {
		// Pressing on another plot makes this one current and clears the current gate of whichever
		// plot the gallery reports after the switch. Pressing on the plot that is already current
		// only re-asserts it.
		if (parent.getParentPanel().plotID != gui.getGalleryUsed().getCurrent_plot().plotID) {
			// Set self as current
			parent.getParentPanel().setSelfAsCurrent();

			gui.getGalleryUsed().getCurrent_plot().getNanoGraph().setCurrentNanoGate(null);
		} else {
			parent.getParentPanel().setSelfAsCurrent();
		}
		// Keyboard focus goes back to the main window after each press.
		NanoGUI.returnGUI().requestFocus();

		DoubleDouble converted = parent.nanoFilter.getGraphPoint(evt.getX(), evt.getY());

		double pointx = converted.x;
		double pointy = converted.y;

		// -1 = none, 1 = left button, 3 = right button (or control-click)
		int mouse_button = -1;

		// The secondary button maps to 3. Control is checked only for other buttons, so a
		// control-left press still counts as button 1 here.
		if (evt.getButton() == MouseButton.PRIMARY) {
			mouse_button = 1;
		} else if (evt.getButton() == MouseButton.SECONDARY) {
			mouse_button = 3;
		}

		else if (evt.isControlDown()) {
			mouse_button = 3;
		}

		// A press that dismisses a menu is used up by that, so it cannot also select, move or
		// deselect a gate.
		if (parent.mouseMode == NanoGraph.MouseMode.NORMAL) {
			// Hide any open context menu and stop here.
			if (gmenu.isShowing()) {
				gmenu.hide();
				return;
			}

			if (gateMenu.isShowing()) {
				gateMenu.hide();
				return;
			}

			if (parent != null) {
				// Finds the top-level gate nearest the press using getDistanceToGate in pixels.
				// Sub gates are skipped, so a press near a quad or vertical gate selects the
				// parent gate.
				if (parent.nanoFilter.getGates().size() > 0) {
					double d = Double.POSITIVE_INFINITY;

					NanoGate best = null;

					for (NanoGate next : parent.nanoFilter.getGates()) {
						if (next.isSubGate == false) {
							double dist = next.getDistanceToGate((int) evt.getX(), (int) evt.getY(), parent.nanoFilter);
							if (dist < d) {
								d = dist;
								best = next;
							}
						}
					}

					// A gate is taken only if it is less than 7 pixels away and the panel allows
					// moving gates; 4 is the vertex tolerance passed to getClosestVertex. Example:
					// a gate 5 pixels away is selected, while one 8 pixels away falls through to
					// the label test.
					int clickMin = 7;
					int clickDist = 4;
					if ((best != null) && (d < clickMin) && (parent.getParentPanel().canMoveGates) && (best.isSubGate == false)) {
						parent.setCurrentNanoGate(best);

						if (mouse_button == 1) {

							// getClosestVertex returns -1 for no vertex, a vertex index, or one of
							// the codes 10, 20 and 30 that are handled below.
							int closestVertex = 0;
							closestVertex = parent.getCurrentNanoGate().getClosestVertex((int) evt.getX(), (int) evt.getY(),
									parent.nanoFilter, clickDist);

							// Vertex handling below still runs after the double-click copy.
							// Cancelling the sub-gate choice copies nothing.
							if (evt.getClickCount() == 2) {
								// Double click copies the gate (or a chosen sub gate) to a new plot
								if (NanoGate.GateType.QUAD == best.getGateType()) {
									String gate1 = best.upperLeft.getName();
									String gate2 = best.lowerLeft.getName();
									String gate3 = best.lowerRight.getName();
									String gate4 = best.upperRight.getName();

									String[] options = new String[]{gate1, gate2, gate3, gate4};

									// The result is the index of the chosen button. 0 to 3 map to
									// upper-left, lower-left, lower-right and upper-right in the
									// order of options; anything else leaves subChoice null.
									int cresult = HelperMethods.JFXFourOptionSelectWithoutCancel("Gate?", null,
											"Which gate do you want to copy to new plot?", options[0], options[1], options[2], options[3], "Cancel");

									NanoGate subChoice = null;

									if (cresult == 0) {
										subChoice = best.upperLeft;
									} else if (cresult == 1) {
										subChoice = best.lowerLeft;
									} else if (cresult == 2) {
										subChoice = best.lowerRight;
									} else if (cresult == 3) {
										subChoice = best.upperRight;
									}

									if (subChoice != null) {
										parent.getParentPanel().parentGallery.duplicatePlotter(parent.getParentPanel(),
												subChoice, parent.nanoFilter.getGates(), false);
									}

								} else if (NanoGate.GateType.VERTICAL == best.getGateType()) {
									String gate2 = best.rightGate.getName();
									String gate1 = best.leftGate.getName();
									String[] options = new String[]{gate1, gate2};

									int cresult = HelperMethods.JFXThreeOptionSelectWithoutCancel("Gate?", null,
											"Which gate do you want to copy to new plot?", options[0], options[1], "Cancel");

									NanoGate subChoice = null;

									if (cresult == 0) {
										subChoice = best.leftGate;
									} else if (cresult == 1) {
										subChoice = best.rightGate;
									}

									if (subChoice != null) {
										parent.getParentPanel().parentGallery.duplicatePlotter(parent.getParentPanel(),
												subChoice, parent.nanoFilter.getGates(), false);
									}

								} else {
									parent.getParentPanel().parentGallery.duplicatePlotter(parent.getParentPanel(), best,
											parent.nanoFilter.getGates(), false);
								}

							}

							// Code 10 stores the distances from the click to the two 1D ends. A
							// NORMAL drag of a horizontal gate passes them to adjustEntire1D, so
							// both ends move together. On a log x axis they are log10 distances: a
							// click at 100 with ends 10 and 1000 stores 1 and 1.
							if (closestVertex == 10) {
								closestVertex = 0;

								if (parent.nanoFilter.isXlog()) {
									parent.leftDistance = Math.log10(pointx)
											- Math.log10(parent.getCurrentNanoGate().leftEnd1d);
									parent.rightDistance = Math.log10(parent.getCurrentNanoGate().rightEnd1d)
											- Math.log10(pointx);
								} else {
									parent.leftDistance = pointx - parent.getCurrentNanoGate().leftEnd1d;
									parent.rightDistance = parent.getCurrentNanoGate().rightEnd1d - pointx;
								}
								parent.mouseMode = NanoGraph.MouseMode.NORMAL;
							} else if (closestVertex == 20) {
								closestVertex = 0;
								parent.mouseMode = NanoGraph.MouseMode.NORMAL;
							} else if (closestVertex == 30) {
								closestVertex = 0;
								parent.mouseMode = NanoGraph.MouseMode.NORMAL;
							} else if (closestVertex != -1) {
								parent.mouseMode = NanoGraph.MouseMode.EDITVERTEX;
								prevMous = parent.nanoFilter.getGraphPoint(evt.getX(), evt.getY());
							}

							// Holds -1 or a vertex index; the special codes were turned into 0
							// above.
							parent.currentVertex = closestVertex;
						}

					} else {
						// No gate is close enough, so each gate's label is tested for a pick-up,
						// skipping quad and vertical gates. A hit switches to LABEL mode and
						// returns before parentUpdateAll.
						for (NanoGate next : parent.nanoFilter.getGates()) {
							if ((next.getGateType() != NanoGate.GateType.QUAD) && (next.getGateType() != NanoGate.GateType.VERTICAL)) {
								boolean move = next.moveLabel(evt.getX(), evt.getY(), parent.nanoFilter, this);

								if (move) {
									parent.setCurrentNanoGate(next);
									parent.mouseMode = NanoGraph.MouseMode.LABEL;

									return;
								}
							}
						}

						// Nothing was hit: the selection is cleared and the position remembered.
						prevMous = parent.nanoFilter.getGraphPoint(evt.getX(), evt.getY());
						parent.setCurrentNanoGate(null);
						parent.currentVertex = -1;

						parent.mouseMode = NanoGraph.MouseMode.NORMAL;
					}
				} else {
					prevMous = parent.nanoFilter.getGraphPoint(evt.getX(), evt.getY());
					parent.setCurrentNanoGate(null);
					parent.currentVertex = -1;

					parent.mouseMode = NanoGraph.MouseMode.NORMAL;
				}
			} else {
				prevMous = parent.nanoFilter.getGraphPoint(evt.getX(), evt.getY());
				parent.setCurrentNanoGate(null);
				parent.currentVertex = -1;

				parent.mouseMode = NanoGraph.MouseMode.NORMAL;
			}

		} else if ((parent.mouseMode == NanoGraph.MouseMode.ZOOM) && mouse_button == 1) {
			// The press is kept twice: as clickPos for the click-versus-drag test on release, and
			// as zoomx1/zoomy1, the box's first corner in pixels.
			clickPos = new DoubleDouble(evt.getX(), evt.getY());
			parent.zoomx1 = (int) evt.getX();
			parent.zoomy1 = (int) evt.getY();
		} else if ((parent.mouseMode == NanoGraph.MouseMode.POLYGON) && mouse_button == 1) {
			// The drawing modes check the graph's canMoveGates flag. A locked plot ignores the
			// press completely, including the final parentUpdateAll.
			if (parent.canMoveGates == false)
				return;

			// The first click of a polygon creates the gate; later clicks add points to it.
			if (parent.getCurrentNanoGate() == null) {
				parent.setCurrentNanoGate(new NanoGate(parent.nanoFilter.getXParameter(), parent.nanoFilter.getYParameter(),
						"NewGate", 0, parent.getParentPanel()));
			}

			// With three or more points, a click near the first vertex closes the polygon.
			// Distances are in data units, or in log10 units on a log axis. The tolerance per axis
			// is one pixel's worth of data on a linear axis and four pixels' worth on a log axis.
			if (parent.getCurrentNanoGate().polygon.getNpoints() > 2) {

				double dx = 0;
				double dy = 0;
				double rx = 0;
				double ry = 0;
				// traceslop for region

				if (parent.nanoFilter.xlog) {
					dx = Math.log10(parent.getCurrentNanoGate().polygon.xpoints[0]) - Math.log10(pointx);
					rx = 4 * (Math.log10(parent.nanoFilter.getXmax()) - Math.log10(parent.nanoFilter.getXmin()))
							/ this.getWidth();
				} else {
					dx = parent.getCurrentNanoGate().polygon.xpoints[0] - pointx;
					rx = (parent.nanoFilter.getXmax() - parent.nanoFilter.getXmin()) / (this.getWidth());
				}

				if (parent.nanoFilter.ylog) {
					dy = Math.log10(parent.getCurrentNanoGate().polygon.ypoints[0]) - Math.log10(pointy);
					ry = 4 * (Math.log10(parent.nanoFilter.getYmax()) - Math.log10(parent.nanoFilter.getYmin()))
							/ this.getHeight();
				} else {
					dy = parent.getCurrentNanoGate().polygon.ypoints[0] - pointy;
					ry = (parent.nanoFilter.getYmax() - parent.nanoFilter.getYmin()) / (this.getHeight());
				}
				// This is the squared distance from the click to the first vertex, compared with
				// the squared tolerance below.
				double clickDist = (dx * dx + dy * dy);
				double registerDist = (rx * rx + ry * ry);

				// The tolerance is scaled by axis type: both linear gives 10 * (rx² + ry²), both
				// log keeps rx² + ry², and mixed axes double it. Example: linear ranges of 300 on
				// a 300-by-300 canvas give rx = ry = 1 and a tolerance of 20, so a click within
				// about 4.5 data units of the first vertex closes the polygon.
				if (parent.getNanoFilter().xlog == false && parent.getNanoFilter().ylog == false) {

					registerDist = (rx * rx) * 10 + (ry * ry) * 10; // linear axes get a wider trace slop
				} else if (parent.getNanoFilter().xlog == true && parent.getNanoFilter().ylog == true) {
					registerDist = (rx * rx) + (ry * ry); // for log-log we don't want sensitive trace slop
				} else {
					registerDist = registerDist * (2);
				}

				// Clicking near the first point (or double clicking) closes the polygon
				if (clickDist < registerDist) {
					finishPolygon();
				} else if (evt.getClickCount() >= 2) {
					if (parent.getCurrentNanoGate().polygon.getNpoints() > 3) {
						finishPolygon();
					}
				} else {
					if (parent.getCurrentNanoGate().polygon.getNpoints() == 0)
						parent.getCurrentNanoGate().polygon.addPoint(pointx, pointy);
					parent.getCurrentNanoGate().polygon.addPoint(pointx, pointy);
				}
			} else {
				// The first click adds the point twice: one fixed vertex, and one that pmouseMoved
				// moves with updateLastPoint. Each later click adds one point, which becomes the
				// new moving end while the previous end stays where it was clicked.
				if (parent.getCurrentNanoGate().polygon.getNpoints() == 0)
					parent.getCurrentNanoGate().polygon.addPoint(pointx, pointy);
				parent.getCurrentNanoGate().polygon.addPoint(pointx, pointy);
			}

		} else if ((parent.mouseMode == NanoGraph.MouseMode.RECTANGLE) && mouse_button == 1) {
			// A rectangle press only creates the gate and records the first corner. The box grows
			// during the drag, and the gate is named and built on release.
			if (parent.canMoveGates == false)
				return;

			if (parent.getCurrentNanoGate() == null) {
				parent.setCurrentNanoGate(new NanoGate(parent.nanoFilter.getXParameter(), parent.nanoFilter.getYParameter(),
						"NewGate", 0, parent.getParentPanel()));
				parent.getCurrentNanoGate().setGateType(NanoGate.GateType.RECTANGLE);

				parent.zoomx1 = (int) evt.getX();
				parent.zoomy1 = (int) evt.getY();
			}

		} else if ((parent.mouseMode == NanoGraph.MouseMode.HORIZONTAL) && mouse_button == 1) {
			if (parent.canMoveGates == false)
				return;
			// Horizontal, vertical and quad gates follow the same pattern. The gate is created at
			// the press point in graph values, and the press in pixels becomes the first zoom
			// corner, which drawActiveGate uses while the mouse is dragged.
			if (parent.getCurrentNanoGate() == null) {
				parent.setCurrentNanoGate(new NanoGate(parent.nanoFilter.getXParameter(), pointx, pointy, "New1DGate",
						parent.getParentPanel()));
				parent.zoomx1 = (int) evt.getX();
				parent.zoomy1 = (int) evt.getY();
			}

		} else if ((parent.mouseMode == NanoGraph.MouseMode.VERTICAL) && mouse_button == 1) {
			if (parent.canMoveGates == false)
				return;
			if (parent.getCurrentNanoGate() == null) {
				parent.setCurrentNanoGate(new NanoGate("NewVertGate", pointx, parent.nanoFilter.getXParameter(),
						parent.getParentPanel()));
				parent.zoomx1 = (int) evt.getX();
				parent.zoomy1 = (int) evt.getY();
			}
		} else if ((parent.mouseMode == NanoGraph.MouseMode.QUAD) && mouse_button == 1) {
			if (parent.canMoveGates == false)
				return;
			if (parent.getCurrentNanoGate() == null) {
				parent.setCurrentNanoGate(new NanoGate("Quad", pointx, pointy, parent.nanoFilter.getXParameter(),
						parent.nanoFilter.getYParameter(), parent.getParentPanel()));
				parent.zoomx1 = (int) evt.getX();
				parent.zoomy1 = (int) evt.getY();
			}
		}

		// Reached by every path except the early returns, so the whole gallery redraws after a
		// press.
		parent.getParentPanel().parentUpdateAll();

	}
	
	/**
	 * Handles moves with no button held. The polygon rubber band always follows the cursor. When
	 * control is held and the event reports the primary button, zoom boxes, vertex edits and
	 * whole-gate moves follow the mouse as in a drag.
	 */
	private void pmouseMoved (MouseEvent evt)
	{
		DoubleDouble dd = parent.nanoFilter.getGraphPoint(evt.getX(), evt.getY());
		double pointx = dd.x;
		double pointy = dd.y;
		
		// Moves the trailing polygon point to the cursor, so the next edge is shown before it is
		// clicked.
		if(parent.mouseMode == NanoGraph.MouseMode.POLYGON && parent.getCurrentNanoGate() != null) 
		{
			if (!parent.canMoveGates) {return;}
			
			parent.getCurrentNanoGate().updateLastPoint(pointx, pointy);
			parent.getParentPanel().parentUpdateAll();
		}
		if( evt.isControlDown() && evt.getButton() == MouseButton.PRIMARY)
		{
			if((parent.mouseMode == NanoGraph.MouseMode.ZOOM || parent.mouseMode == NanoGraph.MouseMode.RECTANGLE || parent.mouseMode == NanoGraph.MouseMode.HORIZONTAL) && evt.getButton() == MouseButton.PRIMARY)
            {
				parent.zoomx2 = (int)(evt.getX());
	        	parent.zoomy2 = (int)(evt.getY());
            } else if(parent.mouseMode == NanoGraph.MouseMode.EDITVERTEX && parent.getCurrentNanoGate() != null) 
			{
				if (!parent.canMoveGates) {return;}
			
				parent.getCurrentNanoGate().polygon.adjust(parent.currentVertex, pointx, pointy);
				parent.getParentPanel().parentUpdateAll();
			} else if(parent.mouseMode == NanoGraph.MouseMode.NORMAL && parent.getCurrentNanoGate() != null) 
			{
				if (!parent.canMoveGates) {return;}
				// clickx and clicky of 0 mean there is no reference point yet; a NORMAL release
				// resets them to 0. The first move only records the position, and later moves
				// translate the gate by the difference. On a log axis the step is in log10 units,
				// so a move from 10 to 100 shifts the gate by 1.
				if(parent.clickx != 0 && parent.clicky != 0)//if we have already clicked, translate polygon from last click position
				{ 
					double dx = pointx-parent.clickx;
					double dy = pointy-parent.clicky;
					if (parent.nanoFilter.isXlog())
						dx = Math.log10(pointx)-Math.log10(parent.clickx);
					if (parent.nanoFilter.isYlog())
						dy = Math.log10(pointy)-Math.log10(parent.clicky);
					parent.getCurrentNanoGate().translate(dx, dy, parent.nanoFilter.isXlog(), parent.nanoFilter.isYlog());
					parent.getParentPanel().parentUpdateAll();
				} 
				parent.clickx = pointx;
				parent.clicky = pointy;
			}
		}
	}
	
	/**
	 * Handles drags by mode. ZOOM, RECTANGLE and HORIZONTAL update the second corner. EDITVERTEX
	 * moves one vertex or one rectangle corner. NORMAL moves the current gate, and LABEL moves its
	 * label. The pixel limits below are x 0 to 309 and y 0 to 304.
	 */
	private void pmouseDragged(MouseEvent evt)
	{
		// Direction names for the codes returned by calcMousDir; "up" means a larger graph y.
		int LUP=0; // up and to the left of the origin
		int UP=1;
		int RUP=2; // up and to the right of the origin
		int RIGHT=3;
		int RDOWN=4; // etc.
		int DOWN=5;
		int LDOWN=6;
		int LEFT=7;
		int DIRECTION;
		
		DoubleDouble dragMousPos = parent.nanoFilter.getGraphPoint(evt.getX(), evt.getY());
		
		// drags outside the plot area are ignored unless zooming
		if(!(evt.getX() > 309 || evt.getX() < 0 ||
				evt.getY() > 304 || evt.getY() < 0) || parent.mouseMode == NanoGraph.MouseMode.ZOOM)
		{
			double pointx = dragMousPos.x;
			double pointy = dragMousPos.y;
			
			// The second corner in pixels. drawZoomBox and drawActiveGate draw from the two
			// corners on the next repaint.
			if((parent.mouseMode == NanoGraph.MouseMode.ZOOM || parent.mouseMode == NanoGraph.MouseMode.RECTANGLE || parent.mouseMode == NanoGraph.MouseMode.HORIZONTAL) && evt.getButton() == MouseButton.PRIMARY)
	        {
				parent.zoomx2 = (int)(evt.getX());
	        	parent.zoomy2 = (int)(evt.getY());
	        } else if(parent.mouseMode == NanoGraph.MouseMode.EDITVERTEX && parent.getCurrentNanoGate() != null) 
			{
				if (!parent.canMoveGates) {return;}

				// For any gate other than a rectangle, only the grabbed vertex moves.
				if(parent.getCurrentNanoGate().getGateType() != NanoGate.GateType.RECTANGLE)
				{
					 parent.getCurrentNanoGate().adjust(parent.currentVertex, pointx, pointy);
					 
					 // A horizontal gate keeps its left end in polygon.xpoints[0] and its right
					 // end in polygon.ypoints[0], the same way drawGates reads them. leftEnd1d and
					 // rightEnd1d are therefore refreshed from there after the adjust.
					 if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.HORIZONTAL) {
						 parent.getCurrentNanoGate().leftEnd1d = parent.getCurrentNanoGate().polygon.xpoints[0];
						 parent.getCurrentNanoGate().rightEnd1d = parent.getCurrentNanoGate().polygon.ypoints[0];
					 }
				} else 
				{
					// A rectangle must stay axis-aligned. updateCornerVertices refreshes the four
					// corner indices, then the grabbed corner and its two neighbours move
					// together. Index 4 is then reset to index 0, because the rectangle is stored
					// as a closed ring of five points.
					parent.updateCornerVertices();
					DIRECTION=calcMousDir(prevMous, dragMousPos);
					prevMous=dragMousPos;
					
					// When the grabbed corner reaches the opposite edge while still moving across
					// it, the grab passes to the neighbouring corner so the drag continues.
					// Example: dragging the top-left corner right until pointx equals the gate's x
					// max, with direction RIGHT, switches currentVertex to tRight. The test is
					// exact equality in graph values.
					if(parent.currentVertex==parent.tLeft)
					{
						parent.getCurrentNanoGate().adjust(parent.bLeft, pointx, parent.getCurrentNanoGate().getGateYMin());
						parent.getCurrentNanoGate().adjust(parent.tRight, parent.getCurrentNanoGate().getGateXMax(), pointy);
						parent.getCurrentNanoGate().adjust(parent.tLeft, pointx, pointy);
						parent.getCurrentNanoGate().polygon.ypoints[4]=parent.getCurrentNanoGate().polygon.ypoints[0];  // repeating start/end point
						parent.getCurrentNanoGate().polygon.xpoints[4]=parent.getCurrentNanoGate().polygon.xpoints[0];
						if(pointx==parent.getCurrentNanoGate().getGateXMax() && (DIRECTION==RIGHT || DIRECTION==RUP || DIRECTION==RDOWN))
						{
						  parent.currentVertex=parent.tRight;
						}
						if(pointy==parent.getCurrentNanoGate().getGateYMin() && (DIRECTION==DOWN || DIRECTION==LDOWN || DIRECTION==RDOWN))
						{
						  parent.currentVertex=parent.bLeft;
						}
						
					}
					else if(parent.currentVertex==parent.bLeft)
					{
						parent.getCurrentNanoGate().adjust(parent.tLeft, pointx, parent.getCurrentNanoGate().getGateYMax());
						parent.getCurrentNanoGate().adjust(parent.bRight, parent.getCurrentNanoGate().getGateXMax(), pointy);
						parent.getCurrentNanoGate().adjust(parent.bLeft, pointx, pointy);
						parent.getCurrentNanoGate().polygon.ypoints[4]=parent.getCurrentNanoGate().polygon.ypoints[0];  // repeating start/end point
						parent.getCurrentNanoGate().polygon.xpoints[4]=parent.getCurrentNanoGate().polygon.xpoints[0];
						if(pointx==parent.getCurrentNanoGate().getGateXMax() && (DIRECTION==RIGHT || DIRECTION==RUP || DIRECTION==RDOWN))
						{
							parent.currentVertex=parent.bRight;
						}
						if(pointy==parent.getCurrentNanoGate().getGateYMax() && (DIRECTION==UP || DIRECTION==LUP || DIRECTION==RUP))
						{
							parent.currentVertex=parent.tLeft;
						}
					}
					else if(parent.currentVertex==parent.bRight)
					{
						parent.getCurrentNanoGate().adjust(parent.tRight, pointx, parent.getCurrentNanoGate().getGateYMax());
						parent.getCurrentNanoGate().adjust(parent.bLeft, parent.getCurrentNanoGate().getGateXMin(), pointy);
						parent.getCurrentNanoGate().adjust(parent.bRight, pointx, pointy);
						parent.getCurrentNanoGate().polygon.ypoints[4]=parent.getCurrentNanoGate().polygon.ypoints[0];  // repeating start/end point
						parent.getCurrentNanoGate().polygon.xpoints[4]=parent.getCurrentNanoGate().polygon.xpoints[0];
						if(pointx==parent.getCurrentNanoGate().getGateXMin() && (DIRECTION==LEFT || DIRECTION==LUP || DIRECTION==LDOWN))
						{
							parent.currentVertex=parent.bLeft;
						}
						if(pointy==parent.getCurrentNanoGate().getGateYMax() && (DIRECTION==UP || DIRECTION==LUP || DIRECTION==RUP))
						{
							parent.currentVertex=parent.tRight;
						}
					}
					else if(parent.currentVertex==parent.tRight)
					{
						parent.getCurrentNanoGate().adjust(parent.bRight, pointx, parent.getCurrentNanoGate().getGateYMin());
						parent.getCurrentNanoGate().adjust(parent.tLeft, parent.getCurrentNanoGate().getGateXMin(), pointy);
						parent.getCurrentNanoGate().adjust(parent.tRight, pointx, pointy);
						parent.getCurrentNanoGate().polygon.ypoints[4]=parent.getCurrentNanoGate().polygon.ypoints[0];  // repeating start/end point
						parent.getCurrentNanoGate().polygon.xpoints[4]=parent.getCurrentNanoGate().polygon.xpoints[0];
						if(pointx==parent.getCurrentNanoGate().getGateXMin() && (DIRECTION==LEFT || DIRECTION==LUP || DIRECTION==LDOWN))
						{
							parent.currentVertex=parent.tLeft;
						}
						if(pointy==parent.getCurrentNanoGate().getGateYMin() && (DIRECTION==DOWN || DIRECTION==LDOWN || DIRECTION==RDOWN))
						{
							parent.currentVertex=parent.bRight;
						}
					}
				}
				// Every vertex-drag event refreshes all panels.
				parent.getParentPanel().parentUpdateAll();
			} else if(parent.mouseMode == NanoGraph.MouseMode.NORMAL && parent.getCurrentNanoGate() != null) 
			{
				// moves gate where cursor is from last click position
				if (!parent.canMoveGates) {return;}
				// Horizontal gates move using the distances stored at press time, and vertical and
				// quad gates use their own move methods. Other gates translate by the step since
				// the last event, but only once a reference point exists (clickx and clicky
				// non-zero).
				double px = pointx;
				double py = pointy;
				double dx=pointx-parent.clickx;
				double dy=pointy-parent.clicky;
				if (parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.HORIZONTAL)
				{
					parent.getCurrentNanoGate().adjustEntire1D(pointx, pointy, parent.leftDistance, parent.rightDistance, parent.nanoFilter.isXlog(), parent.getCurrentNanoGate().getGateType());
				} else if (parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.VERTICAL )
				{
					parent.getCurrentNanoGate().vertGateMove(px, parent);
				} else if (parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.QUAD)
				{
					parent.getCurrentNanoGate().quadGateMove(px, py, parent);
				} else if (parent.clickx!=0 && parent.clicky!=0) // if there are other gate types and if the user previously clicked on the graph, move gate
				{
					if (parent.nanoFilter.isXlog())
						dx = Math.log10(pointx)-Math.log10(parent.clickx);
					if (parent.nanoFilter.isYlog())
						dy = Math.log10(pointy)-Math.log10(parent.clicky);
					parent.getCurrentNanoGate().translate(dx, dy, parent.nanoFilter.isXlog(), parent.nanoFilter.isYlog());
				}
				// The reference point moves to this event even for gate types that ignore it, so
				// the next step is measured from here.
				parent.clickx=pointx; parent.clicky=pointy; // updating the last clicked position
				parent.getParentPanel().parentUpdateAll();
			} else if(parent.mouseMode == NanoGraph.MouseMode.LABEL && parent.getCurrentNanoGate() != null) 
			{
				// Label drags do not refresh the gallery here; the release handler refreshes once
				// the drag ends.
				parent.getCurrentNanoGate().moveLabel(evt.getX(), evt.getY(), parent.nanoFilter, this);
			}
		
		}
	}
	/**
	 * Finishes what the press started. It applies a zoom, names and registers a new gate, or ends
	 * a vertex or label edit, then may show a context menu and refreshes. Any RuntimeException
	 * resets the current plot's drawing state and asks the user to re-draw the gate.
	 */
	private void pmouseReleased(MouseEvent evt) {
		try {
			int mouse_button = -1;
			// The button mapping is the same as on press: the secondary button, or control with a
			// non-primary button, counts as 3.
			if(evt.getButton() == MouseButton.PRIMARY) {
				mouse_button = 1;
			}else if(evt.getButton() == MouseButton.SECONDARY) {
				mouse_button = 3;
			}else if(evt.isControlDown()) {
				mouse_button = 3;
			}
			// zooming
			if (parent.mouseMode == NanoGraph.MouseMode.ZOOM && mouse_button == 1) {
				parent.mouseMode = NanoGraph.MouseMode.NORMAL;
				parent.getParentPanel().enableButton("zoom");
				// The corners are sorted so zoomx1 is the left edge and zoomy1 the lower edge.
				// Pixel y grows downward, so zoomy1 holds the larger pixel value, which maps to
				// the smaller graph y.
				if (parent.zoomx1 > parent.zoomx2) {
					int temp = parent.zoomx2;
					parent.zoomx2 = parent.zoomx1;
					parent.zoomx1 = temp;
				}
				if (parent.zoomy1 < parent.zoomy2) {
					int temp = parent.zoomy2;
					parent.zoomy2 = parent.zoomy1;
					parent.zoomy1 = temp;
				}
				DoubleDouble releasePos = new DoubleDouble(evt.getX(),evt.getY());
				// A click zoom trims 10% of the current range off each side of a linear axis.
				double linearPctZoomX = .1 * (parent.nanoFilter.getXmax() - parent.nanoFilter.getXmin());
				double linearPctZoomY = .1 * (parent.nanoFilter.getYmax() - parent.nanoFilter.getYmin());
				// The current bounds are pushed before anything changes, so the zoom list holds
				// the view that this zoom replaces.
				GraphCornerPts zoomSetting = new GraphCornerPts(parent.nanoFilter.getXmin(), parent.nanoFilter.getXmax(), parent.nanoFilter.getYmin(), parent.nanoFilter.getYmax(), parent.histoHeight, pointScaleSettings);
				parent.getZoomList().push(zoomSetting);

				// A press and release less than 10 pixels apart in both directions count as a
				// click, which zooms in on the current view. Otherwise the dragged box becomes the
				// new view.
				if (Math.abs(clickPos.x - releasePos.x) < 10 && Math.abs(clickPos.y - releasePos.y) < 10) {

					DoubleDouble centerScrn = parent.nanoFilter.getGraphPoint(evt.getX(), evt.getY());
					// For a log x axis, centerScrn.x becomes log10(x) + minLog, so in both
					// branches diff works out to log10(x) minus the log midpoint. The window
					// shrinks 10% at each end and shifts by diff toward the click. Example: x 10
					// to 100000 (log 1 to 5) clicked at 10000 gives diff = 4 - 3 = 1, new log
					// bounds 2.4 and 5.6, about 251 and 398107 before clamping.
					if (parent.nanoFilter.xlog) {
						double maxLog = Math.log10(parent.nanoFilter.getXmax());
						double minLog = Math.log10(parent.nanoFilter.getXmin());
						double halfLog = (maxLog - minLog) / 2;
						double half = halfLog + minLog;
						double logPctZoomX = (maxLog - minLog) * 0.1;
						centerScrn.x = Math.log10(centerScrn.x) + minLog;
						if (centerScrn.x >= half) {
							double diff = centerScrn.x - half - minLog;
							double min = minLog + logPctZoomX + diff;
							double max = maxLog - logPctZoomX + diff;
							min = Math.pow(10, min);
							max = Math.pow(10, max);
							// The bounds are clamped to at least 1 and at most
							// NanoPlotterPanel.MAX_BOUNDS. They are stored as doubles in the
							// refresh points and truncated to int in the filter.
							if (min < 1)
								min = 1;
							if (max > NanoPlotterPanel.MAX_BOUNDS)
								max = NanoPlotterPanel.MAX_BOUNDS;
							parent.zoomRefreshA.x = min;
							parent.zoomRefreshB.x = max;
							parent.nanoFilter.setXMin((int) min);
							parent.nanoFilter.setXMax((int) max);
						} else {
							double diff = half - centerScrn.x - minLog;
							double min = minLog + logPctZoomX - diff;
							double max = maxLog - logPctZoomX - diff;
							min = Math.pow(10, min);
							max = Math.pow(10, max);
							if (min < 1)
								min = 1;
							if (max > NanoPlotterPanel.MAX_BOUNDS)
								max = NanoPlotterPanel.MAX_BOUNDS;
							parent.zoomRefreshA.x = min;
							parent.zoomRefreshB.x = max;
							parent.nanoFilter.setXMin((int) min);
							parent.nanoFilter.setXMax((int) max);
						}
					} else {
						// The linear trim applies whenever the range is positive. Example: 0 to
						// 1000 loses 100 on each side and becomes 100 to 900.
						if (linearPctZoomX
								+ parent.nanoFilter.getXmin() < parent.nanoFilter.getXmax() - linearPctZoomX) {
							parent.zoomRefreshA.x = linearPctZoomX
									+ parent.nanoFilter.getXmin();
							parent.zoomRefreshB.x = parent.nanoFilter.getXmax()
									- linearPctZoomX;
							parent.nanoFilter.setXMin((int) (linearPctZoomX + parent.nanoFilter
									.getXmin()));
							parent.nanoFilter.setXMax((int) (parent.nanoFilter.getXmax() - linearPctZoomX));
						}
					}
					// The y axis uses the same arithmetic as x, testing the midpoint with >
					// instead of >=; both branches give the same result.
					if (parent.nanoFilter.ylog) {
						double maxLog = Math.log10(parent.nanoFilter.getYmax());
						double minLog = Math.log10(parent.nanoFilter.getYmin());
						double halfLog = (maxLog - minLog) / 2;
						double half = halfLog + minLog;
						double logPctZoomY = (maxLog - minLog) * 0.1;
						centerScrn.y = Math.log10(centerScrn.y) + minLog;
						if (centerScrn.y > half) {
							double diff = centerScrn.y - half - minLog;
							double min = minLog + logPctZoomY + diff;
							double max = maxLog - logPctZoomY + diff;
							min = Math.pow(10, min);
							max = Math.pow(10, max);
							if (min < 1)
								min = 1;
							if (max > NanoPlotterPanel.MAX_BOUNDS)
								max = NanoPlotterPanel.MAX_BOUNDS;
							parent.zoomRefreshA.y = min;
							parent.zoomRefreshB.y = max;
							parent.nanoFilter.setYMin((int) min);
							parent.nanoFilter.setYMax((int) max);
						} else {
							double diff = half - centerScrn.y - minLog;
							double min = minLog + logPctZoomY - diff;
							double max = maxLog - logPctZoomY - diff;
							min = Math.pow(10, min);
							max = Math.pow(10, max);
							if (min < 1)
								min = 1;
							if (max > NanoPlotterPanel.MAX_BOUNDS)
								max = NanoPlotterPanel.MAX_BOUNDS;
							parent.zoomRefreshA.y = min;
							parent.zoomRefreshB.y = max;
							parent.nanoFilter.setYMin((int)min);
							parent.nanoFilter.setYMax((int)max);
						}
					} else {
						if (linearPctZoomY
								+ parent.nanoFilter.getYmin() < parent.nanoFilter.getYmax() - linearPctZoomY) {
							parent.zoomRefreshA.y = linearPctZoomY
									+ parent.nanoFilter.getYmin();
							parent.zoomRefreshB.y = parent.nanoFilter.getYmax()
									- linearPctZoomY;
							parent.nanoFilter.setYMin((int) (linearPctZoomY + parent.nanoFilter
									.getYmin()));
							parent.nanoFilter.setYMax((int) (parent.nanoFilter.getYmax() - linearPctZoomY));
						}
					}
				} else {
					// Box zoom: corner A gives the new minimums and corner B the new maximums,
					// each truncated to int before it is stored in the filter.
					parent.zoomRefreshA = parent.nanoFilter.getGraphPoint(parent.zoomx1, parent.zoomy1);
					parent.zoomRefreshB = parent.nanoFilter.getGraphPoint(parent.zoomx2, parent.zoomy2);
					parent.nanoFilter.setXMin((int)parent.zoomRefreshA.x);
					parent.nanoFilter.setYMax((int)parent.zoomRefreshB.y);
					parent.nanoFilter.setXMax((int)parent.zoomRefreshB.x);
					parent.nanoFilter.setYMin((int)parent.zoomRefreshA.y);
				}
				// Clearing the corners stops drawZoomBox from drawing. Clearing gateMoved makes
				// the label methods place every label afresh for the new view.
				parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;
				parent.isMaxZoom = false;
				parent.isZoomed = true;
				parent.zoomUse = false;
				parent.updateZoom();
				for (NanoGate gate : parent.nanoFilter.getGates()) {
					gate.gateMoved = false;
				}
				this.parent.getParentPanel().parentUpdateAll();
			}
			// adding new rectangular gate
			else if (parent.mouseMode == NanoGraph.MouseMode.RECTANGLE
					&& mouse_button == 1) {
				if (!parent.canMoveGates) return;
				String gate_name = null;
				parent.getCurrentNanoGate().gateID = parent
						.getParentPanel().parentGallery.gateID;
				this.parent.getParentPanel().parentGallery.closeBlockingWindows();
				gate_name = HelperMethods.JFXInputDialog("Name gate", null, "Gate name: ", "R"
						+ this.parent.getParentPanel().parentGallery.gateID);
				while (isDuplicateGateName(parent.getCurrentNanoGate(),
						gate_name)) {
					gate_name = HelperMethods.JFXInputDialog(
							"Gate Name Already In Use, Please Choose Another", null, "Gate name: ",
							"R" + this.parent.getParentPanel().parentGallery.gateID);
				}
				if (gate_name == null) {
					parent.setCurrentNanoGate(null);
					parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;
					parent.mouseMode = NanoGraph.MouseMode.NORMAL;
					parent.getParentPanel().enableButton("rgate");
					parent.getParentPanel().enableButton("gate");
					parent.getParentPanel().enableButton("1Dgate");
					parent.getParentPanel().enableButton("vertGate");
					parent.recGateUse = false;
					repaint();
					return;
				} else {
					// The ID counter advances only when a name is accepted, so a cancelled
					// rectangle does not use up an ID.
					parent.getParentPanel().parentGallery.gateID++;
					parent.getCurrentNanoGate().setName(gate_name);
				}

				DoubleDouble a = parent.nanoFilter.getGraphPoint(parent.zoomx1,	parent.zoomy1);
				DoubleDouble b = parent.nanoFilter.getGraphPoint(parent.zoomx2,	parent.zoomy2);

				double x = a.x;
				double y = a.y;
				double x2 = b.x;
				double y2 = b.y;

				// The corners are sorted so (x, y) is the lower-left and (x2, y2) the upper-right
				// corner in graph values.
				if (x > x2) {
					double temp = x;
					x = x2;
					x2 = temp;
				}
				if (y > y2) {
					double temp = y;
					y = y2;
					y2 = temp;
				}

				// Five points in the order top-left, bottom-left, bottom-right, top-right,
				// top-left. The repeated point closes the shape, which is why corner drags keep
				// index 4 equal to index 0 and why calcRectEllipLabel centres the label between
				// index 0 and index 3.
				parent.getCurrentNanoGate().addPoint(x, y2);
				parent.getCurrentNanoGate().addPoint(x, y);
				parent.getCurrentNanoGate().addPoint(x2, y);
				parent.getCurrentNanoGate().addPoint(x2, y2);
				parent.getCurrentNanoGate().addPoint(x, y2);

				parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;

				// The gate is registered with the owner GUI and the filter, and the buttons that
				// were disabled while drawing are enabled again.
				this.parent.getParentPanel().getOwner().getGates().add(parent.getCurrentNanoGate());

				parent.getCurrentNanoGate().setGateType(NanoGate.GateType.RECTANGLE);

				parent.mouseMode = NanoGraph.MouseMode.NORMAL;
				parent.getParentPanel().enableButton("rgate");
				parent.getParentPanel().enableButton("gate");
				parent.getParentPanel().enableButton("1Dgate");
				parent.getParentPanel().enableButton("vertGate");

				parent.nanoFilter.addGate(parent.getCurrentNanoGate());
				parent.recGateUse = false;
				parent.setCurrentNanoGate(null);
			} 
			// adding horizontal (1D) gate
			else if (parent.mouseMode == NanoGraph.MouseMode.HORIZONTAL
					&& mouse_button == 1) {
				// A new horizontal gate is named like a rectangle but with an "H" prefix. Its
				// right end is then taken from the release x.
				if (!parent.canMoveGates) return;
				String gate_name;
				parent.getCurrentNanoGate().gateID = parent
						.getParentPanel().parentGallery.gateID;

				this.parent.getParentPanel().parentGallery.closeBlockingWindows();
				gate_name = HelperMethods.JFXInputDialog("Name gate", null, "Gate name: ", "H"
						+ this.parent.getParentPanel().parentGallery.gateID);
				while (isDuplicateGateName(parent.getCurrentNanoGate(),
						gate_name)) {
					gate_name = HelperMethods.JFXInputDialog(
							"Gate Name Already In Use, Please Choose Another", null, "Gate name: ",
							"H" + this.parent.getParentPanel().parentGallery.gateID);
				}
				if (gate_name != null) {
					parent.getParentPanel().parentGallery.gateID++;
					parent.getCurrentNanoGate().setName(gate_name);
				} 
				else {
					parent.setCurrentNanoGate(null);
					parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;
					parent.mouseMode = NanoGraph.MouseMode.NORMAL;
					parent.getParentPanel().enableButton("rgate");
					parent.getParentPanel().enableButton("gate");
					parent.getParentPanel().enableButton("1Dgate");
					parent.getParentPanel().enableButton("vertGate");
					parent.oneDGateUse = false;
					repaint();
					return;
				}
				
				DoubleDouble end = parent.nanoFilter.getGraphPoint(evt.getX(), evt.getY());
				parent.getCurrentNanoGate().update1DMax(end.x);

				parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;

				parent.mouseMode = NanoGraph.MouseMode.NORMAL;

				parent.getParentPanel().enableButton("rgate");
				parent.getParentPanel().enableButton("gate");
				parent.getParentPanel().enableButton("1Dgate");
				parent.getParentPanel().enableButton("vertGate");

				this.parent.getParentPanel().getOwner().getGates().add(parent.getCurrentNanoGate());
				// The gate is also added to the owner's overlay gates, but only when the graph's
				// filter list is not empty.
				if (!parent.getFilterList().isEmpty()) {
					this.parent.getParentPanel().getOwner().getOverlayGates().add(parent.getCurrentNanoGate());
				}
				parent.nanoFilter.addGate(parent.getCurrentNanoGate());

				//Swap left and right if they are opposite
				if (parent.getCurrentNanoGate().leftEnd1d > parent.getCurrentNanoGate().rightEnd1d) {
					double temp = parent.getCurrentNanoGate().leftEnd1d;
					parent.getCurrentNanoGate().leftEnd1d = parent.getCurrentNanoGate().rightEnd1d;
					parent.getCurrentNanoGate().rightEnd1d = temp;
				}

				parent.oneDGateUse = false;

				parent.setCurrentNanoGate(null);

			} 
			// ending vertex moving mode
			else if (parent.mouseMode == NanoGraph.MouseMode.EDITVERTEX
					&& mouse_button == 1) {
				// Ending a vertex edit deselects the gate and clears the vertex.
				parent.mouseMode = NanoGraph.MouseMode.NORMAL;
				parent.setCurrentNanoGate(null);
				parent.currentVertex = -1;
			} 
			// adding quad gate
			else if (parent.mouseMode == NanoGraph.MouseMode.QUAD
					&& mouse_button == 1) {
				// A new quad gate gets one grid dialog with the four sub-gate names prefilled,
				// where OK returns 0. On a clash the same grid is shown again, so the user's edits
				// are kept.
				if (!parent.canMoveGates) return;
					parent.getParentPanel().parentGallery.closeBlockingWindows();
					GridPane grid = new GridPane();
					TextField uL = new TextField(parent.getCurrentNanoGate().upperLeft.getName());
					TextField uR = new TextField(parent.getCurrentNanoGate().upperRight.getName());
					TextField lL = new TextField(parent.getCurrentNanoGate().lowerLeft.getName());
					TextField lR = new TextField(parent.getCurrentNanoGate().lowerRight.getName());
					grid.setHgap(10);
					grid.setVgap(10);
					grid.add(new Label("Upper Left Name : "), 0, 0);
					grid.add(uL, 1, 0);
					grid.add(new Label("Upper Right Name : "), 3, 0);
					grid.add(uR, 4, 0);
					grid.add(new Label("Lower Left Name : "), 0, 1);
					grid.add(lL, 1, 1);
					grid.add(new Label("Lower Right Name : "), 3, 1);
					grid.add(lR, 4, 1);

					int n = HelperMethods.JFXTwoOptionSelectWithGrid("Name Gates", null, null, grid, "OK", "Cancel");
					// Re-prompt until the names are unique or the dialog is cancelled
					boolean passedDupCheck = false;
					while(!passedDupCheck) {
						if(isDuplicateQuadGateName(parent.getCurrentNanoGate(), uL.getText(), uR.getText(), lL.getText(), lR.getText())) {
							n = HelperMethods.JFXTwoOptionSelectWithGrid("Name Gates", null, null, grid, "OK", "Cancel");
							if(n == 0) continue;
							else break;
						}else {
							passedDupCheck = true;
							continue;
						}
					}
					// Any answer other than OK lowers the gallery's gateID counter by 4 and drops
					// the gate. The vertical branch lowers it by 2.
					if (n !=  0) {
						parent.setCurrentNanoGate(null);
						parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;
						parent.mouseMode = NanoGraph.MouseMode.NORMAL;
						parent.getParentPanel().enableButton("rgate");
						parent.getParentPanel().enableButton("gate");
						parent.getParentPanel().enableButton("1Dgate");
						parent.getParentPanel().enableButton("vertGate");
						parent.quadGateUse = false;
						parent.getParentPanel().parentGallery.gateID -= 4;
						repaint();
						return;
					} else {
						//Pass all checks before assigning last value:
						parent.getCurrentNanoGate().upperLeft.setName(uL.getText());
						parent.getCurrentNanoGate().upperRight.setName(uR.getText());
						parent.getCurrentNanoGate().lowerLeft.setName(lL.getText());
						parent.getCurrentNanoGate().lowerRight.setName(lR.getText());
						parent.quadGateCount++;
					}

				// The quad's one point is the press position. quadAddGates then sets up its sub
				// gates before the gate is added to the filter and the owner.
				DoubleDouble a = parent.nanoFilter.getGraphPoint(parent.zoomx1,	parent.zoomy1);

				double x = a.x;
				double y = a.y;

				parent.getCurrentNanoGate().addPoint(x, y);

				parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;
				parent.getCurrentNanoGate().quadAddGates(parent.getParentPanel());
				parent.nanoFilter.addGate(parent.getCurrentNanoGate());

				this.parent.getParentPanel().getOwner().getGates().add(parent.getCurrentNanoGate());

				parent.mouseMode = NanoGraph.MouseMode.NORMAL;
				parent.getParentPanel().enableButton("rgate");
				parent.getParentPanel().enableButton("gate");
				parent.getParentPanel().enableButton("1Dgate");
				parent.getParentPanel().enableButton("vertGate");
				parent.quadGateUse = false;
				parent.setCurrentNanoGate(null);
				parent.currentVertex = -1;
			}
			// adding vertical (biax) gates
			else if (parent.mouseMode == NanoGraph.MouseMode.VERTICAL
					&& mouse_button == 1) {
				// A new vertical gate needs two names that no other gate uses and that differ from
				// each other, ignoring case. Unlike the horizontal gate, it is always added to the
				// overlay gates.
				if (!parent.canMoveGates) return;
					parent.getParentPanel().parentGallery.closeBlockingWindows();
					GridPane grid = new GridPane();
					TextField leftGate = new TextField(parent.getCurrentNanoGate().leftGate.getName());
					TextField rightGate = new TextField(parent.getCurrentNanoGate().rightGate.getName());
					grid.setHgap(10);
					grid.setVgap(10);
					grid.add(new Label("Left Gate Name : "), 0, 0);
					grid.add(leftGate, 1, 0);
					grid.add(new Label("Right Gate Name : "), 0, 1);
					grid.add(rightGate, 1, 1);
					
					int n = HelperMethods.JFXTwoOptionSelectWithGrid("Name Gates", null, null, grid, "OK", "Cancel");
					boolean passedDupCheck = false;
					while(!passedDupCheck) {
						if(isDuplicateGateName(parent.getCurrentNanoGate(), leftGate.getText()) || isDuplicateGateName(parent.getCurrentNanoGate(), rightGate.getText()) || leftGate.getText().equalsIgnoreCase(rightGate.getText())){
							n = HelperMethods.JFXTwoOptionSelectWithGrid("Name Gates", null, null, grid, "OK", "Cancel");
							if(n == 0) continue;
							else break;
						}else {
							passedDupCheck = true;
							continue;
						}
					}
					if (n !=  0) {
						parent.setCurrentNanoGate(null);
						parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;
						parent.mouseMode = NanoGraph.MouseMode.NORMAL;
						parent.getParentPanel().enableButton("rgate");
						parent.getParentPanel().enableButton("gate");
						parent.getParentPanel().enableButton("1Dgate");
						parent.getParentPanel().enableButton("vertGate");
						parent.vertGateUse = false;
						parent.getParentPanel().parentGallery.gateID -= 2;
						repaint();
						return;
					} else {
						//Pass all checks before assigning last value:
						parent.getCurrentNanoGate().leftGate.setName(leftGate.getText());
						parent.getCurrentNanoGate().rightGate.setName(rightGate.getText());
						parent.vertGateCount++;
					}


				parent.zoomx1 = parent.zoomx2 = parent.zoomy1 = parent.zoomy2 = -1;
				parent.getCurrentNanoGate().vertAddGates(parent.getParentPanel());
				parent.nanoFilter.addGate(parent.getCurrentNanoGate());

				this.parent.getParentPanel().getOwner().getGates().add(parent.getCurrentNanoGate());
				this.parent.getParentPanel().getOwner().getOverlayGates().add(parent.getCurrentNanoGate());

				parent.mouseMode = NanoGraph.MouseMode.NORMAL;
				parent.getParentPanel().enableButton("rgate");
				parent.getParentPanel().enableButton("gate");
				parent.getParentPanel().enableButton("1Dgate");
				parent.getParentPanel().enableButton("vertGate");
				parent.setCurrentNanoGate(null);
			} 
			// releasing in normal mode clears gate-drawing state
			else if (parent.mouseMode == NanoGraph.MouseMode.NORMAL
					&& mouse_button == 1) {

				// Clears the drawing flags for this plot's kind and zeroes clickx and clicky.
				// Zeroing them is what makes the next move or drag record a fresh reference point.
				if (is1DGraph) {
					parent.oneDGateUse = false;
					parent.vertGateUse = false;
				} else {
					parent.recGateUse = false;
					parent.polyGateUse = false;
					parent.quadGateUse = false;
				}

				parent.setCurrentNanoGate(null);
				parent.currentVertex = -1;
				parent.clickx = parent.clicky = 0.0;

			} 
			else if (parent.mouseMode == NanoGraph.MouseMode.LABEL && parent.getCurrentNanoGate() != null) {
				// Every gate of the owner is told to hold its label, not only the one being
				// dragged.
				for(NanoGate gate: parent.getParentPanel().getOwner().getGates()) {
					gate.holdLabel();
					gate.isLabelMove = false;
				}
				parent.mouseMode = NanoGraph.MouseMode.NORMAL;
				parent.setCurrentNanoGate(null);
				parent.currentVertex = -1;
			}
			// Runs after the mode dispatch, so a release that just finished a gate can also open a
			// menu. The gate menu is shown when a gate is still current, and the graph menu
			// otherwise. The secondary button counts too: some platforms flag the popup trigger on
			// the press only.
			if ((evt.isPopupTrigger() || mouse_button == 3 || evt.isControlDown())
					&& parent.mouseMode == NanoGraph.MouseMode.NORMAL
					&& parent.nanoFilter != null 
					&& !parent.getParentPanel().isManualCompPlot()) {
				if(parent.getCurrentNanoGate() == null) {
					gmenu.show((Node)evt.getTarget(), evt.getSceneX(), evt.getSceneY());
				}else {
					gateMenu.show((Node)evt.getTarget(), evt.getSceneX(), evt.getSceneY());
				}
			}
			// Reached unless a branch returned early, for a locked plot or a cancelled name. The
			// shared mShouldUpdateFilters flag is raised and the cursor goes back to the default.
			parent.updateZoom();
			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
			parent.getParentPanel().getOwner().getGUIScene().setCursor(Cursor.DEFAULT);
			parent.getParentPanel().parentUpdateAll();
			parent.repaint();
		}catch (RuntimeException ex) {
			// Recovery works on whichever plot the gallery reports as current, which may not be
			// this one. It leaves that plot in NORMAL mode with no corners, drawing flags or
			// current gate, re-enables its buttons and shows a message.
			UtilityMethods.printStackTrace(ex);
			NanoGallery gallery = NanoGUI.returnGUI().getGalleryUsed();
			if (gallery.getCurrent_plot() != null && gallery.getCurrent_plot().getNanoFilter() != null) {
				if(!gallery.getCurrent_plot().isActivePlot() || gallery.getCurrent_plot().getNanoGraph() == null) {
					return;
				}
				gallery.getCurrent_plot().getNanoGraph().mouseMode = NanoGraph.MouseMode.NORMAL;
				gallery.getCurrent_plot().getNanoGraph().zoomx1 = -1;
				gallery.getCurrent_plot().getNanoGraph().zoomx2 = -1;
				gallery.getCurrent_plot().getNanoGraph().zoomy1 = -1;
				gallery.getCurrent_plot().getNanoGraph().zoomy2 = -1;
				gallery.getCurrent_plot().getNanoGraph().zoomUse = false;
				gallery.getCurrent_plot().getNanoGraph().undoZoomUse = false;
				gallery.getCurrent_plot().getNanoGraph().recGateUse = false;
				gallery.getCurrent_plot().getNanoGraph().oneDGateUse = false;
				gallery.getCurrent_plot().getNanoGraph().polyGateUse = false;
				gallery.getCurrent_plot().getNanoGraph().vertGateUse = false;
				gallery.getCurrent_plot().getNanoGraph().quadGateUse = false;
				gallery.getCurrent_plot().getNanoGraph().setCurrentNanoGate(null);
				NanoGUI.returnGUI().getGUIScene().setCursor(Cursor.DEFAULT);
			}
			gallery.getCurrent_plot().getNanoGraph().setCurrentNanoGate(null);
			gallery.repaint();
			if (gallery.getCurrent_plot().getNanoFilter() != null) {
				gallery.getCurrent_plot().enabledAllButtons();
			}
			HelperMethods.getInstance().JFXInformationDialogModal("Failed to calculate gate bounds, please re-draw gate");
		}
	}

    /**
     * Stores the 1D arrays and scale for the next draw, keeping references rather than copies.
     * Only the selected cell is written under the monitor that draw1DGraph reads it with. A null
     * ps means no cell is highlighted.
     */
    public void construct1D(final int[] colArray, final int[] red, final int[] green, final int[] blue, final double colMax, final Point ps) {
        this.colArray = colArray;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.colMax = colMax;

        synchronized (this) {
            selectedSingleCell = ps;
        }
    }

    /**
     * The 2D counterpart: the grid arrays and enlarge flags are kept by reference, and a non-null
     * ps is drawn as a red dot.
     */
    public void construct2D(final int[][] colArray2, final int[][] red2, final int[][] green2, final int[][] blue2, final boolean[][] large2, final double colMax, final Point ps) {
        this.colArray2 = colArray2;
        this.red2 = red2;
        this.green2 = green2;
        this.blue2 = blue2;
        this.large2 = large2;
        this.colMax = colMax;

        synchronized (this) {
            selectedSingleCell = ps;
        }
    }

    /**
     * True when another gate in the owner GUI's list already has this name, ignoring case. The
     * list is cloned, so removing the gate and its sub gates leaves the owner's list intact, and a
     * gate keeping its own name is not a clash. Example: with "R1" present, "r1" is a duplicate; a
     * null name matches nothing and returns false.
     */
    private boolean isDuplicateGateName(final NanoGate nanoGate, final String name) {
        final ArrayList<NanoGate> gates = (ArrayList<NanoGate>) NanoGUI.returnGUI().getGates().clone();

        // Sub-gates of the gate being checked don't count as duplicates
        if (nanoGate.getGateType().equals(NanoGate.GateType.QUAD)) {
            gates.remove(nanoGate.lowerLeft);
            gates.remove(nanoGate.lowerRight);
            gates.remove(nanoGate.upperLeft);
            gates.remove(nanoGate.upperRight);
        } else if (nanoGate.getGateType().equals(NanoGate.GateType.VERTICAL)) {
            gates.remove(nanoGate.leftGate);
            gates.remove(nanoGate.rightGate);
        }

        gates.remove(nanoGate);

        for (NanoGate gate : gates) {
            if (gate.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each of the four names must be unused elsewhere, and then a set catches repeats among the
     * four. That set check is exact, so "Q1" and "q1" pass it even though the gate-list check
     * ignores case.
     */
    private boolean isDuplicateQuadGateName(final NanoGate nanoGate, final String uL, final String uR, final String lL, final String lR) {
        if (isDuplicateGateName(nanoGate, uL) || isDuplicateGateName(nanoGate, uR) || isDuplicateGateName(nanoGate, lL) || isDuplicateGateName(nanoGate, lR)) {
            return true;
        }

        final ArrayList<String> names = new ArrayList<>();
        names.add(uL);
        names.add(uR);
        names.add(lL);
        names.add(lR);
        final Set<String> tempSet = new HashSet<>();
        for (String str : names) {
            if (!tempSet.add(str)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Replaces the first entry whose node equals the given node, or appends a new entry. While a
     * draw is running (isDraw true) it does nothing.
     */
    private void addGraphData(final OverlayGraphData gD2, final NanoFilter node) {
        if (!isDraw) {
            for (OverlayGraphData gD : gDList) {
                if (gD.getNode().equals(node)) {
                    final int x = gDList.indexOf(gD);
                    gDList.set(x, gD2);
                    return;
                }

            }
            gDList.add(gD2);
        }
    }

    /**
     * Wraps one filter's 1D histogram arrays, its three maxima and its fill flag as an overlay
     * entry.
     */
    public void constructAndAddGraphData(final int[] h, final int[] hr, final int[] hg, final int[] hb, final double maxh, final double normalMax, final double unscaledMax, final NanoFilter node) {
        final OverlayGraphData gD = new OverlayGraphData(h, hr, hg, hb, maxh, normalMax, unscaledMax, node.isFill(), node);
        addGraphData(gD, node);
    }

    /**
     * The 2D counterpart: grid counts, colour sums, enlarge flags and the maximum.
     */
    public void constructAndAdd2DGraphData(final int[][] h, final int[][] hr, final int[][] hg, final int[][] hb, final boolean[][] hl, final double maxh, final NanoFilter node) {
        final OverlayGraphData gD = new OverlayGraphData(h, hr, hg, hb, hl, maxh, node.isFill(), node);
        addGraphData(gD, node);
    }

    /**
     * Empties the overlays; drawData then fills an overlay plot light gray until data is added
     * again.
     */
    public void clearGraphData() {
        gDList.clear();
    }

    /**
     * Draws every overlay's histogram over one white background, each in its filter's points
     * colour, as filled columns or as a line, followed by any smoothing, the grid lines and the
     * optional legend. It does nothing when the parent's points are not ready or another overlay
     * draw is running.
     */
    private void draw1DMultiGraph() {
        if (parent.mPointsCalculated && !isDraw) {
            writeableImage = new WritableImage((int) getWidth(), (int) getHeight());

            graphicsContext.setFill(javafx.scene.paint.Color.WHITE);
            graphicsContext.fillRect(0, 0, getWidth(), getHeight());

            for (OverlayGraphData gD : gDList) {
                final ArrayList<Point> dougPeucker = new ArrayList<>();

                graphicsContext.setStroke(convertToFXColor(gD.getNode().getPointsColor()));
                isDraw = true;
                for (int i = 0; i < gD.getColArray().length; i++) {
                    double col = 0;

                    if (!normalizeLine) {
                        final int count = gD.getColArray()[i];
                        // The bin's height as a fraction. Example: a count of 50 with colMax 200
                        // on a 300-pixel canvas gives 0.25, a 75-pixel column and a yVal of 225.
                        col = (count / gD.getColMax());
                    } else {
                        // Normalising scales counts by unscaledMax / localMax when the two differ.
                        // For example, 1000 / 500 doubles a count of 30 to 60, which is still
                        // divided by colMax.
                        double normalization = gD.getUnscaledMax() / gD.getLocalMax();
                        int count = 0;
                        double max = 0;

                        if (gD.getLocalMax() != gD.getUnscaledMax()) {
                            count = (int) (gD.getColArray()[i] * normalization);
                            max = gD.getColMax();
                        } else {
                            count = gD.getColArray()[i];
                            max = gD.getColMax();
                        }

                        col = (count / max);
                    }

                    final int col2 = (int) (col * getHeight());
                    yVal[i] = (int) (getHeight() - col2);
                    dougPeucker.add(new Point(i, yVal[i]));

                    // The first two bins get no strokes. Fill mode draws a column from the bin top
                    // down to the bottom, skipping empty bins. Line mode joins each bin to the
                    // previous one only when their heights differ.
                    if (i > 1 && !toggleSmoothLines) {
                        if (gD.getNode().isFill()) {
                            if (getHeight() - col2 != getHeight()) {
                                graphicsContext.strokeLine(i, getHeight() - col2, i, getHeight());
                            }
                        } else {
                            if (yVal[i - 1] != yVal[i]) {
                                graphicsContext.strokeLine(i - 1, yVal[i - 1], i, yVal[i]);

                            }
                        }

                    }
                }
                // Smoothing replaces each point's y with an exponential moving average over the
                // bins in order, truncated to int, using alpha = 1 - curEpsilon / maxEpsilon; a
                // smaller alpha smooths more. Example: setSmoothEpison(50) gives curEpsilon 19.5
                // and alpha 0.5125.
                if (toggleSmoothLines && !dougPeucker.isEmpty()) {
                    final ExponentialMovingAverage eMA = new ExponentialMovingAverage(1 - (curEpsilon / maxEpsilon));

                    for (int i = 0; i < dougPeucker.size(); i++) {
                        dougPeucker.get(i).y = (int) eMA.average(dougPeucker.get(i).getY());

                    }

                    final ArrayList<Point> reduced;

                    if (curEpsilon / maxEpsilon > 0.5) {
                        reduced = dougPeucker;
                    } else {
                        reduced = dougPeucker;
                    }

                    // Each smoothed pair is joined by a line. In fill mode the columns under that
                    // segment are filled too, using the line through the two points. Example: (4,
                    // 100) and (5, 120) give slope 20 and intercept 20, so column 4 fills from y
                    // 100 down.
                    for (int i = 1; i < reduced.size(); i++) {
                        graphicsContext.strokeLine((int) reduced.get(i - 1).getX(), (int) reduced.get(i - 1).getY(), (int) reduced.get(i).getX(), (int) reduced.get(i).getY());
                        if (gD.getNode().isFill()) {
                            graphicsContext.strokeLine((int) reduced.get(i - 1).getX(), (int) reduced.get(i - 1).getY(), (int) reduced.get(i - 1).getX(), writeableImage.getHeight());

                            // Fill the area below the segment between the two points
                            double slope = (reduced.get(i).getY() - reduced.get(i - 1).getY()) / (reduced.get(i).getX() - reduced.get(i - 1).getX());
                            final int yPos = (int) (reduced.get(i).getY() - slope * reduced.get(i).getX());

                            for (int j = (int) (reduced.get(i - 1).getX()); j < (int) (reduced.get(i).getX()); j++) {
                                final int y = (int) (slope * j) + yPos;
                                graphicsContext.strokeLine(j, y, j, getHeight());
                            }
                        }
                    }
                }
            }

            // Legend names run from the last filter to the first, 17 pixels apart, starting at y
            // 45.
            drawGridLines(true);

            if (isLegend) {
                int k = 0;
                for (int i = parent.filterList.size() - 1; i >= 0; i--) {
                    final NanoFilter node = parent.filterList.get(i);
                    graphicsContext.setFill(convertToFXColor(node.getPointsColor()));
                    graphicsContext.fillText(node.getSourceFCS().getFileName(), 5, 45 + k);
                    k += 17;
                }
            }

            // Lets addGraphData accept data again.
            isDraw = false;
        }
    }

    /**
     * Draws the single-file histogram: each bin as a column in the average colour of its events,
     * or as a filled smoothed profile when smoothing is on. It then marks the selected cell in red
     * and draws the grid.
     */
    private void draw1DGraph() {
        if (!parent.mPointsCalculated) {
            return;
        }

        writeableImage = new WritableImage((int) getWidth(), (int) getHeight());
        boolean hasSingleCell = false;
        Point copiedSingleCell;

        // The selection is copied once under the monitor, so the check and the drawing below use
        // the same point.
        synchronized (this) {
            if (selectedSingleCell != null) {
                copiedSingleCell = selectedSingleCell;
            } else {
                copiedSingleCell = null;
            }
        }

        if (copiedSingleCell != null) {
            hasSingleCell = true;
        }

        graphicsContext.setFill(javafx.scene.paint.Color.WHITE);
        graphicsContext.fillRect(0, 0, getWidth(), getHeight());
        final ArrayList<Point> dougPeucker = new ArrayList<>();
        if (colArray != null) {
            for (int i = 0; i < colArray.length; i++) {
                final int count = colArray[i];
                final int col = (int) (count * getHeight() / colMax);
                // Empty bins keep translucent black but draw nothing, because their height is 0.
                javafx.scene.paint.Color c = convertToFXColor(0, 0, 0, 200);

                if (count > 0) {
                    try {
                        // The bin's average event colour at alpha 200. Example: 4 events with a
                        // red sum of 800 give red 200. java.awt.Color throws
                        // IllegalArgumentException for a component outside 0 to 255; the bin is
                        // then logged, drawn in the default colour and left out of the smoothed
                        // profile.
                        final Color tempColor = new Color(red[i] / count, green[i] / count, blue[i] / count, 200);
                        c = convertColor(tempColor);
                        yVal[i] = (int) (getHeight() - col);
                        dougPeucker.add(new Point(i, yVal[i]));
                    } catch (final IllegalArgumentException ex) {
                        log.error("The Count At The Time of the IllegalArgumentException from color: " + count);
                        log.error(ex.toString());
                    }
                }
                graphicsContext.setFill(c);
                graphicsContext.setStroke(c);

                // No column is drawn when smoothing is on or the bin is empty.
                if (!toggleSmoothLines && (getHeight() - col != getHeight())) {
                    graphicsContext.strokeLine(i, getHeight() - col, i, getHeight());
                }
            }
        }

        // Only non-empty bins were collected, so the smoothed profile bridges across empty bins.
        // Single-file smoothing is always drawn filled.
        if (toggleSmoothLines && !dougPeucker.isEmpty()) {
            final ExponentialMovingAverage eMA = new ExponentialMovingAverage(1 - (curEpsilon / maxEpsilon));

            for (int i = 0; i < dougPeucker.size(); i++) {
                dougPeucker.get(i).y = (int) eMA.average(dougPeucker.get(i).y);
            }

            final ArrayList<Point> reduced;

            if (curEpsilon / maxEpsilon > 0.5) {
                reduced = dougPeucker;
            } else {
                reduced = dougPeucker;
            }

            for (int i = 1; i < reduced.size(); i++) {
                graphicsContext.strokeLine((int) (reduced.get(i - 1).getX()), (int) reduced.get(i - 1).getY(), (int) (reduced.get(i - 1).getX()), writeableImage.getHeight());

                // Fill the area below the segment between the two points
                double slope = (reduced.get(i).getY() - reduced.get(i - 1).getY()) / (reduced.get(i).getX() - reduced.get(i - 1).getX());
                final int yPos = (int) (reduced.get(i).getY() - slope * reduced.get(i).getX());

                for (int j = (int) (reduced.get(i - 1).getX()); j < (int) (reduced.get(i).getX()); j++) {
                    final int y = (int) (slope * j) + yPos;
                    graphicsContext.strokeLine(j, y, j, writeableImage.getHeight());
                }
            }
        }

        // The selected cell is marked by two red columns at x and x - 1, with its y scaled like a
        // bin count.
        if (hasSingleCell) {
            final javafx.scene.paint.Color c = javafx.scene.paint.Color.RED;
            graphicsContext.setFill(c);
            graphicsContext.setStroke(c);

            graphicsContext.strokeLine(copiedSingleCell.getX(), (int) (writeableImage.getHeight() - (copiedSingleCell.getY() * writeableImage.getHeight() / colMax)), copiedSingleCell.getX(), writeableImage.getHeight());
            graphicsContext.strokeLine(copiedSingleCell.getX() - 1, (int) (writeableImage.getHeight() - (copiedSingleCell.getY() * writeableImage.getHeight() / colMax)), copiedSingleCell.getX() - 1, writeableImage.getHeight());
        }

        drawGridLines(true);
    }

    /**
     * Loads cell (i, j) into the shared scratch fields. Each channel fraction is the colour sum
     * divided by count * 256. Example: 2 events with a red sum of 400 give 400 / 512 ≈ 0.78. For
     * an empty cell the float division by zero gives infinite or NaN values, but every caller
     * checks count and skips such cells before painting.
     */
    private void prepareRGBValueFromPoint(int i, int j) {
        count = colArray2[i][j];
        frac = (float) count / (float) colMax;

        countr = red2[i][j];
        countg = green2[i][j];
        countb = blue2[i][j];

        fracr = (float) countr / (count * 256);
        fracg = (float) countg / (count * 256);
        fracb = (float) countb / (count * 256);

        // The channels change only when colMax > 3, and are then clamped to 0 to 1.
        if (colMax > 3) {
            rc = Math.min(1, Math.max(0, fracr));
            gc = Math.min(1, Math.max(0, fracg));
            bc = Math.min(1, Math.max(0, fracb));
        }
    }

    /**
     * Paints a point one size step larger than the normal point at the same scale. NONE gives a
     * 5-pixel plus, THREE_TIMES a 13-pixel shape 5 pixels across, and FIVE_TIMES a 29-pixel shape
     * 7 pixels across, all centred on row height - j - 1. Opacity is min(1, frac * 0.7 + 0.5), so
     * frac 0.2 gives 0.64. The margin checks keep the shape inside the grid, so cells too close to
     * an edge paint nothing.
     */
    private void dotEnlargedPoint(int i, int j, PixelWriter pwt, PointScale pointScale) {

        final Color c = new Color(rc, gc, bc, Math.min(1, frac * 0.7f + 0.5f));
        final javafx.scene.paint.Color fxColor = convertColor(c);

        if (pointScale == PointScale.NONE && i >= 1 && i < red2.length - 1 && j >= 1 && j < red2[i].length - 1) {
            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor(i, (int) (writeableImage.getHeight() - j), fxColor);

            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 2), fxColor);
            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j - 1), fxColor);


        }

        if (pointScale == PointScale.THREE_TIMES && i >= 2 && i < red2.length - 2 && j >= 2 && j < red2[i].length - 2) {
            pwt.setColor(i, (int) (writeableImage.getHeight() - j + 1), fxColor);
            pwt.setColor(i, (int) (writeableImage.getHeight() - j), fxColor);

            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 2), fxColor);

            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 3), fxColor);

            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor((i - 2), (int) (writeableImage.getHeight() - j - 1), fxColor);

            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor((i + 2), (int) (writeableImage.getHeight() - j - 1), fxColor);
            ////////////////////////////////////////
            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j - 2), fxColor);
            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j), fxColor);

            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j - 2), fxColor);
            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j), fxColor);
        }
        if (pointScale == PointScale.FIVE_TIMES && i >= 3 && i < red2.length - 3 && j >= 3 && j < red2[i].length - 3) {


            pwt.setColor(i, (int) (writeableImage.getHeight() - j + 2), fxColor);
            pwt.setColor(i, (int) (writeableImage.getHeight() - j + 1), fxColor);
            pwt.setColor(i, (int) (writeableImage.getHeight() - j), fxColor);
            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 1), fxColor);

            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 2), fxColor);
            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 3), fxColor);
            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 4), fxColor);

            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor((i - 2), (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor((i - 3), (int) (writeableImage.getHeight() - j - 1), fxColor);

            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor((i + 2), (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor((i + 3), (int) (writeableImage.getHeight() - j - 1), fxColor);
            ////////////////////////////////////////
            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j - 3), fxColor);
            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j - 2), fxColor);
            pwt.setColor((i - 2), (int) (writeableImage.getHeight() - j - 2), fxColor);
            pwt.setColor((i - 2), (int) (writeableImage.getHeight() - j - 3), fxColor);

            pwt.setColor((i + 2), (int) (writeableImage.getHeight() - j - 3), fxColor);
            pwt.setColor((i + 2), (int) (writeableImage.getHeight() - j - 2), fxColor);
            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j - 2), fxColor);
            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j - 3), fxColor);
            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j), fxColor);
            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j + 1), fxColor);
            pwt.setColor((i - 2), (int) (writeableImage.getHeight() - j + 1), fxColor);
            pwt.setColor((i - 2), (int) (writeableImage.getHeight() - j), fxColor);

            pwt.setColor((i + 2), (int) (writeableImage.getHeight() - j), fxColor);
            pwt.setColor((i + 2), (int) (writeableImage.getHeight() - j + 1), fxColor);
            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j + 1), fxColor);
            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j), fxColor);
        }
    }
	
	// ------------------------------------------------------------------------------------
	
	/**
	 * Draw enlarged points
	 * 
	 * @param i Current x-value that should be drawn
	 * @param j Current y-value that should be drawn
	 * @param pwt Pixel writer to render the points onto
	 * @param gD The graphData for which we are drawing
	 * @param pointScale What point scale we should draw these points at
	 */
	private void dotEnlargedPoint(int i, int j, PixelWriter pwt, OverlayGraphData gD, PointScale pointScale) {
		// Build color
		Color c = new Color(rc, gc, bc, Math.min(1.0f, frac*0.7f + 0.5f));
		// Get FX color
		javafx.scene.paint.Color fxColor = convertColor(c);
		// Use custom color instead?
		if (gD.getNode().isCustomColor) {
			// A filter with a custom colour paints its points in that colour instead of the cell's
			// average colour.
			fxColor = gD.getNode().getColor();
		}
		
		// Same shapes as the single-graph version, but the bounds come from this overlay's own
		// grid, and cells too close to an edge return early.
		if (pointScale == PointScale.NONE) {
			if (i < 1 || i >= gD.getRed2().length-1 || j < 1 || j >= gD.getRed2()[i].length-1)
				return;
			
			pwt.setColor(i, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j - 2), fxColor);
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 1), fxColor);
		}
		else if (pointScale == PointScale.THREE_TIMES) {
			if (i < 2 || i >= gD.getRed2().length-2 || j < 2 || j >= gD.getRed2()[i].length-2)
				return;
			
			pwt.setColor(i, (int)(writeableImage.getHeight() - j+1), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j-1), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j-2), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j-3), fxColor);
			
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i-2, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i+2, (int)(writeableImage.getHeight() - j - 1), fxColor);
			
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 2), fxColor);
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 2), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j), fxColor);
		}
		else if (pointScale == PointScale.FIVE_TIMES) {
			if (i < 3 || i >= gD.getRed2().length-3 || j < 3 || j >= gD.getRed2()[i].length-3)
				return;
			
			pwt.setColor(i, (int)(writeableImage.getHeight() - j+2), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j+1), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j-1), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j-2), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j-3), fxColor);
			pwt.setColor(i, (int)(writeableImage.getHeight() - j-4), fxColor);
			
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i-2, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i-3, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i+2, (int)(writeableImage.getHeight() - j - 1), fxColor);
			pwt.setColor(i+3, (int)(writeableImage.getHeight() - j - 1), fxColor);
			
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 3), fxColor);
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 2), fxColor);
			pwt.setColor(i-2, (int)(writeableImage.getHeight() - j - 2), fxColor);
			pwt.setColor(i-2, (int)(writeableImage.getHeight() - j - 3), fxColor);
			pwt.setColor(i+2, (int)(writeableImage.getHeight() - j - 3), fxColor);
			pwt.setColor(i+2, (int)(writeableImage.getHeight() - j - 2), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 2), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 3), fxColor);
			
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j), fxColor);
			pwt.setColor(i-1, (int)(writeableImage.getHeight() - j + 1), fxColor);
			pwt.setColor(i-2, (int)(writeableImage.getHeight() - j + 1), fxColor);
			pwt.setColor(i-2, (int)(writeableImage.getHeight() - j), fxColor);
			pwt.setColor(i+2, (int)(writeableImage.getHeight() - j), fxColor);
			pwt.setColor(i+2, (int)(writeableImage.getHeight() - j + 1), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j + 1), fxColor);
			pwt.setColor(i+1, (int)(writeableImage.getHeight() - j), fxColor);
		}
	}

	/**
	 * Draw 2D contour graph
	 * 
	 * @param smoothContoursGrp Contour lines to draw, grouped by plane
	 */
	private void draw2DContourGraph(ArrayList<ArrayList<ArrayList<Line>>> smoothContoursGrp) {
		// Contours are stroked straight onto the canvas. The new image only supplies the width and
		// height used for the bounds test and the y flip.
		if (!parent.mPointsCalculated)
			return;
		// Create image
		writeableImage = new WritableImage((int)getWidth(), (int)getHeight());
		
		// Set background
		graphicsContext.setFill(javafx.scene.paint.Color.WHITE);
		graphicsContext.fillRect(0, 0, getWidth(), getHeight());
		
		// How many plots shall we draw?
		int plots = smoothContoursGrp.size();
		// Default drawing color
		javafx.scene.paint.Color c = new javafx.scene.paint.Color(0,0,0,.8); // Black
		graphicsContext.setFill(c);
		
		// Color counter; jumps to the light blue color if only two planes
		int colorCtr = 0;
		// Go through each plane
		for(int k=(smoothContoursGrp.size()-1); k>=0; k--) {
			// Get next plane
			ArrayList<ArrayList<Line>> contourPlane = smoothContoursGrp.get(k);
			javafx.scene.paint.Color d;
			// Planes are coloured in draw order, starting from the last plane: red, orange,
			// yellow, light green, then blue with alpha 255 / (colorCtr * (k + 1)). With exactly
			// two planes the counter goes from 98 to 99, so the second plane drawn is light blue.
			// Example: with six planes, the last two drawn get alphas 31 and 51.
			if (colorCtr == 0) {
				d = convertToFXColor(255, 0, 0, 127);  // Red
				if(plots == 2) colorCtr = 98;
			} else if (colorCtr == 1) d = convertToFXColor(255, 140, 0, 153);  // Orange
			else if (colorCtr == 2)   d = convertToFXColor(240, 230, 140, 255);  // yellow
			else if (colorCtr == 3)   d = convertToFXColor(140, 240, 50, 255);  // light green
			else if (colorCtr == 99)  d = convertToFXColor(100, 246, 255, 255); // light blue
			else                      d = convertToFXColor(0, 180, 255, 255/(colorCtr*(k+1)));  // blue
			
			// Iterate through each element in this plane
			for(int j=(contourPlane.size()-1); j>=0; j--) {
				// Get next array
				ArrayList<Line> contourLinesArr = contourPlane.get(j);
				
				// Iterate through each element in this array
				for (Line drawLine: contourLinesArr) {
					graphicsContext.setFill(d);
					graphicsContext.setStroke(d);
				    // A line is drawn only when both ends lie strictly inside the image on both
				    // axes; a line touching or crossing an edge is dropped, not clipped. y is
				    // flipped so larger values sit higher.
				    if (
				    		drawLine.x1 > 0 && drawLine.x1 < writeableImage.getWidth() &&
				    		drawLine.x2 > 0 && drawLine.x2 < writeableImage.getWidth() &&
				    		drawLine.y1 > 0 && drawLine.y1 < writeableImage.getHeight() &&
				    		drawLine.y2 > 0 && drawLine.y2 < writeableImage.getHeight()
				    	) {
				    	graphicsContext.strokeLine(
				    			drawLine.x1, 
				    			writeableImage.getHeight() - drawLine.y1, 
				    			drawLine.x2, 
				    			writeableImage.getHeight()-drawLine.y2);
				    }
				}
			}
			
			// Increment color counter
			colorCtr++;
		}
		
		// Draw grid lines if we should
		drawGridLines(false);
	}
	
	/**
	 * Draw 2D unknown graph
	 * 
	 * @param pointScale What scale to use to draw the points at 
	 */
	private void draw2DGraph(PointScale pointScale) {
		if (!parent.mPointsCalculated)
			return;
		// Create image
		writeableImage = new WritableImage((int)getWidth(), (int)getHeight());
		// create Pixel writer
		PixelWriter pwt = writeableImage.getPixelWriter();
		
		// Set background
		graphicsContext.setFill(javafx.scene.paint.Color.WHITE);
		// Points are written into a fresh, transparent image that is then composited over this
		// white fill, so untouched pixels show as white.
		graphicsContext.fillRect(0, 0, getWidth(), getHeight());
		
		// Selected single cell
		Point copiedSingleCell = null;
		boolean hasSingleCell = false;
		
		synchronized (this) {
			if (selectedSingleCell != null) {
				copiedSingleCell = selectedSingleCell;
			}
		}
		
		if (copiedSingleCell != null) {
			hasSingleCell = true;
		}
		
		// Each scale has its own loop. Its start and end margins of 1, 2 or 3 cells match how far
		// that scale's point shape reaches, so no pixel is written outside the grid.
		if (PointScale.THREE_TIMES == pointScale) {
			// Go through all x-axis values
			for (int i=1; i < red2.length-1; i++)  {
				// Go through all y-axis values
				for (int j=1; j < red2[i].length-1; j++) {
					// See if we have any points at this RGB value
					prepareRGBValueFromPoint(i, j);
					// No points
					if (count == 0) {
						continue;
					}
					
					// Draw big
					if (large2[i][j] && !parent.getParentPanel().getIncludeEnlargedGate()) {
						// Cells flagged in large2 are drawn one size larger, but only while the
						// panel's includeEnlargedGate is false.
						dotEnlargedPoint(i, j, pwt, pointScale);
					} else {
						// Draw
						Color c = new Color(rc, gc, bc, Math.min(1.0f, frac*0.7f + 0.5f));
						javafx.scene.paint.Color fxColor = convertColor(c);
						// A normal THREE_TIMES point is a 5-pixel plus centred on row height - j -
						// 1.
						pwt.setColor(i, (int)(writeableImage.getHeight() - j - 1), fxColor);
						pwt.setColor(i, (int)(writeableImage.getHeight() - j), fxColor);
						pwt.setColor(i, (int)(writeableImage.getHeight() - j - 2), fxColor);
						pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 1), fxColor);
						pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 1), fxColor);
					}
				}
			}
			
			// Push to front
			graphicsContext.drawImage(writeableImage, 0, 0);
			
			// If there is a single cell selected, redraw its point in red
			if (hasSingleCell) {
				javafx.scene.paint.Color c = javafx.scene.paint.Color.RED;
				graphicsContext.setFill(c);
				int size = 8;
				// The selected cell is an 8-pixel red dot drawn over the composited image, centred
				// on the cell's point row.
				graphicsContext.fillOval(copiedSingleCell.getX()-size/2, writeableImage.getHeight() - copiedSingleCell.getY()-size/2-1, size, size);
			}
		}
		else if (PointScale.FIVE_TIMES == pointScale) {
			// Go through all x-axis values
			for (int i=2; i < red2.length-2; i++)  {
				// Go through all y-axis values
				for (int j=2; j < red2[i].length-2; j++) {
					// See if we have any points at this RGB value
					prepareRGBValueFromPoint(i, j);
					// No points
					if (count == 0) {
						continue;
					}
					
					// Draw big
					if (large2[i][j] && !parent.getParentPanel().getIncludeEnlargedGate()) {
						dotEnlargedPoint(i, j, pwt, pointScale);
					} else {
						// Draw
						Color c = new Color(rc, gc, bc, Math.min(1.0f, frac*0.7f + 0.5f));
						javafx.scene.paint.Color fxColor = convertColor(c);
						// Normal FIVE_TIMES points use the 13-pixel shape that THREE_TIMES uses
						// for enlarged cells.
						pwt.setColor(i, (int)(writeableImage.getHeight() - j+1), fxColor);
						pwt.setColor(i, (int)(writeableImage.getHeight() - j), fxColor);
						pwt.setColor(i, (int)(writeableImage.getHeight() - j-1), fxColor);
						pwt.setColor(i, (int)(writeableImage.getHeight() - j-2), fxColor);
						pwt.setColor(i, (int)(writeableImage.getHeight() - j-3), fxColor);
						
						pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 1), fxColor);
						pwt.setColor(i-2, (int)(writeableImage.getHeight() - j - 1), fxColor);
						pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 1), fxColor);
						pwt.setColor(i+2, (int)(writeableImage.getHeight() - j - 1), fxColor);
						
						pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 2), fxColor);
						pwt.setColor(i-1, (int)(writeableImage.getHeight() - j), fxColor);
						pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 2), fxColor);
						pwt.setColor(i+1, (int)(writeableImage.getHeight() - j), fxColor);
					}
				}
			}
			
			// Push to front
			graphicsContext.drawImage(writeableImage, 0, 0);
			
			// If there is a single cell selected, redraw its point in red
			if (hasSingleCell) {
				javafx.scene.paint.Color c = javafx.scene.paint.Color.RED;
				graphicsContext.setFill(c);
				int size = 8;
				graphicsContext.fillOval(copiedSingleCell.getX()-size/2, writeableImage.getHeight() - copiedSingleCell.getY()-size/2-1, size, size);
			}
		}
		else if (PointScale.SEVEN_TIMES == pointScale) {
			// Go through all x-axis values
			for (int i=3; i < red2.length-3; i++)  {
				// Go through all y-axis values
				for (int j=3; j < red2[i].length-3; j++) {
					// See if we have any points at this RGB value
					prepareRGBValueFromPoint(i, j);
					// No points
					if (count == 0) {
						continue;
					}
					
					// Draw
					Color c = new Color(rc, gc, bc, Math.min(1.0f, frac*0.7f + 0.5f));
					// SEVEN_TIMES has no enlarged variant: every point uses the 29-pixel shape, 7
					// pixels across, whatever large2 says.
					javafx.scene.paint.Color fxColor = convertColor(c);
					pwt.setColor(i, (int)(writeableImage.getHeight() - j+2), fxColor);
					pwt.setColor(i, (int)(writeableImage.getHeight() - j+1), fxColor);
					pwt.setColor(i, (int)(writeableImage.getHeight() - j), fxColor);
					pwt.setColor(i, (int)(writeableImage.getHeight() - j-1), fxColor);
					pwt.setColor(i, (int)(writeableImage.getHeight() - j-2), fxColor);
					pwt.setColor(i, (int)(writeableImage.getHeight() - j-3), fxColor);
					pwt.setColor(i, (int)(writeableImage.getHeight() - j-4), fxColor);
					
					pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 1), fxColor);
					pwt.setColor(i-2, (int)(writeableImage.getHeight() - j - 1), fxColor);
					pwt.setColor(i-3, (int)(writeableImage.getHeight() - j - 1), fxColor);
					pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 1), fxColor);
					pwt.setColor(i+2, (int)(writeableImage.getHeight() - j - 1), fxColor);
					pwt.setColor(i+3, (int)(writeableImage.getHeight() - j - 1), fxColor);
					
					pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 3), fxColor);
					pwt.setColor(i-1, (int)(writeableImage.getHeight() - j - 2), fxColor);
					pwt.setColor(i-2, (int)(writeableImage.getHeight() - j - 2), fxColor);
					pwt.setColor(i-2, (int)(writeableImage.getHeight() - j - 3), fxColor);
					pwt.setColor(i+2, (int)(writeableImage.getHeight() - j - 3), fxColor);
					pwt.setColor(i+2, (int)(writeableImage.getHeight() - j - 2), fxColor);
					pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 2), fxColor);
					pwt.setColor(i+1, (int)(writeableImage.getHeight() - j - 3), fxColor);
					
					pwt.setColor(i-1, (int)(writeableImage.getHeight() - j), fxColor);
					pwt.setColor(i-1, (int)(writeableImage.getHeight() - j + 1), fxColor);
					pwt.setColor(i-2, (int)(writeableImage.getHeight() - j + 1), fxColor);
					pwt.setColor(i-2, (int)(writeableImage.getHeight() - j), fxColor);
					pwt.setColor(i+2, (int)(writeableImage.getHeight() - j), fxColor);
					pwt.setColor(i+2, (int)(writeableImage.getHeight() - j + 1), fxColor);
					pwt.setColor(i+1, (int)(writeableImage.getHeight() - j + 1), fxColor);
					pwt.setColor(i+1, (int)(writeableImage.getHeight() - j), fxColor);
				}
			}
			
			// Push to front
			graphicsContext.drawImage(writeableImage, 0, 0);
			
			// If there is a single cell selected, redraw its point in red
			if (hasSingleCell) {
				javafx.scene.paint.Color c = javafx.scene.paint.Color.RED;
				graphicsContext.setFill(c);
				int size = 8;
				graphicsContext.fillOval(copiedSingleCell.getX()-size/2, writeableImage.getHeight() - copiedSingleCell.getY()-size/2-1, size, size);
			}
		}
		else {
			// Go through all x-axis values
			for (int i=0; i < red2.length; i++)  {
				// Go through all y-axis values
				for (int j=0; j < red2[i].length; j++) {
					// See if we have any points at this RGB value
					prepareRGBValueFromPoint(i, j);
					// No points
					if (count == 0) {
						continue;
					}
					
					// Draw big
					if (large2[i][j] && !parent.getParentPanel().getIncludeEnlargedGate())
						dotEnlargedPoint(i, j, pwt, pointScale);
					else {
						// Draw
						Color c = new Color(rc, gc, bc, Math.min(1.0f, frac*0.7f + 0.5f));
						javafx.scene.paint.Color fxColor = convertColor(c);
						// At NONE, points are single pixels on row height - j - 1, so cell j = 0
						// lands on the bottom row.
						pwt.setColor(i, (int)(writeableImage.getHeight() - j - 1), fxColor);
					}
				}
			}
			
			// Push to front
			graphicsContext.drawImage(writeableImage, 0, 0);
			
			// If there is a single cell selected, redraw its point in red
			if (hasSingleCell) {
				javafx.scene.paint.Color c = javafx.scene.paint.Color.RED;
				graphicsContext.setFill(c);
				int size = 7;
				// At NONE the selected cell is marked with a 7-pixel dot instead of 8.
				graphicsContext.fillOval(copiedSingleCell.getX()-size/2, writeableImage.getHeight() - copiedSingleCell.getY()-size/2, size, size);
			}
		}
		
		// Draw grid lines if we should
		drawGridLines(false);
	}

    /**
     * Draws every overlay's grid into one image. For each overlay, the shared grid fields and
     * colMax are switched to that overlay's arrays so prepareRGBValueFromPoint reads them. Later
     * overlays overwrite earlier ones where their points share pixels. The image is then
     * composited, the grid lines drawn and the legend added.
     */
    private void draw2DMultiGraph(PointScale pointScale) {
        if (!parent.mPointsCalculated) {
            return;
        }

        writeableImage = new WritableImage((int) this.getWidth(), (int) this.getHeight());
        PixelWriter pwt = writeableImage.getPixelWriter();
        graphicsContext.setFill(javafx.scene.paint.Color.WHITE);
        graphicsContext.fillRect(0, 0, this.getWidth(), this.getHeight());

        javafx.scene.paint.Color fxColor;

        for (OverlayGraphData gD : gDList) {
            graphicsContext.setStroke(convertToFXColor(gD.getNode().getPointsColor()));
            isDraw = true;

            // After the loop these fields still hold the last overlay's data.
            colArray2 = gD.getColArray2();
            red2 = gD.getRed2();
            green2 = gD.getGreen2();
            blue2 = gD.getBlue2();
            large2 = gD.getLarge2();
            colMax = gD.getColMax();

            // image rows are flipped so that y grows upwards
            if (PointScale.THREE_TIMES == pointScale) {
                for (int i = 1; i < gD.getRed2().length - 1; i++) {
                    for (int j = 1; j < gD.getRed2()[i].length - 1; j++) {
                        prepareRGBValueFromPoint(i, j);

                        if (count == 0) {
                            continue;
                        }

                        // As in the single-graph painter, flagged cells are enlarged only while
                        // includeEnlargedGate is false.
                        if (large2[i][j] && !this.parent.getParentPanel().getIncludeEnlargedGate()) {
                            dotEnlargedPoint(i, j, pwt, gD, pointScale);
                        } else {
                            Color c = new Color(rc, gc, bc, Math.min(1, (frac * .7f) + .5f));
                            fxColor = convertColor(c);

                            // A custom filter colour replaces the cell's average colour for normal
                            // points as well.
                            if (gD.getNode().isCustomColor) {
                                fxColor = gD.getNode().getColor();
                            }
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 1), fxColor);
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j), fxColor);
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 2), fxColor);
                            pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j - 1), fxColor);
                            pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        }
                    }
                }
            } else if (PointScale.FIVE_TIMES == pointScale) {
                for (int i = 2; i < gD.getRed2().length - 2; i++) {
                    for (int j = 2; j < gD.getRed2()[i].length - 2; j++) {
                        prepareRGBValueFromPoint(i, j);

                        if (count == 0) {
                            continue;
                        }

                        if (large2[i][j] && !this.parent.getParentPanel().getIncludeEnlargedGate()) {
                            dotEnlargedPoint(i, j, pwt, gD, pointScale);
                        } else {
                            Color c = new Color(rc, gc, bc, Math.min(1, (frac * .7f) + .5f));
                            fxColor = convertColor(c);

                            if (gD.getNode().isCustomColor) {
                                fxColor = gD.getNode().getColor();
                            }
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j + 1), fxColor);

                            //vertical line
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j), fxColor);
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 1), fxColor);
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 2), fxColor);
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 3), fxColor);

                            //extended
                            pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j - 1), fxColor);
                            pwt.setColor(i - 2, (int) (writeableImage.getHeight() - j - 1), fxColor);
                            pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j - 1), fxColor);
                            pwt.setColor(i + 2, (int) (writeableImage.getHeight() - j - 1), fxColor);
                            //additional width extension
                            pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j - 2), fxColor);
                            pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j), fxColor);
                            pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j - 2), fxColor);
                            pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j), fxColor);
                        }
                    }
                }
            } else if (PointScale.SEVEN_TIMES == pointScale) {
                // As in draw2DGraph, SEVEN_TIMES has no enlarged variant.
                for (int i = 3; i < gD.getRed2().length - 3; i++) {
                    for (int j = 3; j < gD.getRed2()[i].length - 3; j++) {
                        prepareRGBValueFromPoint(i, j);

                        if (count == 0) {
                            continue;
                        }

                        Color c = new Color(rc, gc, bc, Math.min(1, (frac * .7f) + .5f));
                        fxColor = convertColor(c);

                        if (gD.getNode().isCustomColor) {
                            fxColor = gD.getNode().getColor();
                        }

                        pwt.setColor(i, (int) (writeableImage.getHeight() - j + 2), fxColor);

                        pwt.setColor(i, (int) (writeableImage.getHeight() - j + 1), fxColor);
                        pwt.setColor(i, (int) (writeableImage.getHeight() - j), fxColor);
                        pwt.setColor(i, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        pwt.setColor(i, (int) (writeableImage.getHeight() - j - 2), fxColor);
                        pwt.setColor(i, (int) (writeableImage.getHeight() - j - 3), fxColor);
                        pwt.setColor(i, (int) (writeableImage.getHeight() - j - 4), fxColor);

                        //extended
                        pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        pwt.setColor(i - 2, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        pwt.setColor(i - 3, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        pwt.setColor(i + 2, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        pwt.setColor(i + 3, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        //additional width extension
                        pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j - 3), fxColor);
                        pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j - 2), fxColor);
                        pwt.setColor(i - 2, (int) (writeableImage.getHeight() - j - 2), fxColor);
                        pwt.setColor(i - 2, (int) (writeableImage.getHeight() - j - 3), fxColor);

                        pwt.setColor(i + 2, (int) (writeableImage.getHeight() - j - 3), fxColor);
                        pwt.setColor(i + 2, (int) (writeableImage.getHeight() - j - 2), fxColor);
                        pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j - 2), fxColor);
                        pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j - 3), fxColor);

                        pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j), fxColor);
                        pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j + 1), fxColor);
                        pwt.setColor(i - 2, (int) (writeableImage.getHeight() - j + 1), fxColor);
                        pwt.setColor(i - 2, (int) (writeableImage.getHeight() - j), fxColor);

                        pwt.setColor(i + 2, (int) (writeableImage.getHeight() - j), fxColor);
                        pwt.setColor(i + 2, (int) (writeableImage.getHeight() - j + 1), fxColor);
                        pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j + 1), fxColor);
                        pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j), fxColor);
                    }
                }
            } else {
                // NONE, and any other scale, walks the whole grid and writes single pixels.
                for (int i = 0; i < gD.getRed2().length; i++) {
                    for (int j = 0; j < gD.getRed2()[i].length; j++) {
                        prepareRGBValueFromPoint(i, j);

                        if (count == 0) {
                            continue;
                        }

                        if (large2[i][j] && !this.parent.getParentPanel().getIncludeEnlargedGate()) {
                            dotEnlargedPoint(i, j, pwt, gD, pointScale);
                        } else {
                            Color c = new Color(rc, gc, bc, Math.min(1, (frac * .7f) + .5f));
                            fxColor = convertColor(c);

                            if (gD.getNode().isCustomColor) {
                                fxColor = gD.getNode().getColor();
                            }
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        }
                    }
                }
            }
        }

        // Push to front
        graphicsContext.drawImage(writeableImage, 0, 0);

        // The grid lines and the legend are drawn over all overlays' points.
        drawGridLines(false);

        if (isLegend) {
            int k = 0;
            for (int i = this.parent.filterList.size() - 1; i >= 0; i--) {
                NanoFilter node = this.parent.filterList.get(i);
                graphicsContext.setFill(convertToFXColor(node.getPointsColor()));
                graphicsContext.fillText(node.getSourceFCS().getFileName(), 5, 45 + k);
                k = k + 17;
            }
        }

        isDraw = false;

    }

    /**
     * Draws nothing unless the toggle is on. Vertical lines go at the x-axis panel's tick pixels
     * and horizontal lines at the y-axis panel's. 1D plots also get lines at 25% and 75% of the
     * height, which is 75 and 225 on a 300-pixel canvas.
     */
    private void drawGridLines(boolean is1D) {
        if (toggleGridLine) {
            graphicsContext.setFill(convertToFXColor(NANO_BLUE_TRANS));
            graphicsContext.setStroke(convertToFXColor(NANO_BLUE_TRANS));

            // x-axis
            for (Integer i : this.parent.getXAxisPanel().getxAxisTicks()) {
                graphicsContext.strokeLine((i), 0, (i), this.getHeight());
            }

            // y-axis
            for (Integer i : this.parent.getYAxisPanel().getyAxisTicks()) {
                graphicsContext.strokeLine(0, i, this.getWidth(), i);
            }

            if (is1D) {
                // horizontal lines for 1D
                graphicsContext.strokeLine(0, (int) (0.25 * this.getHeight()), this.getWidth(), (int) (0.25 * this.getHeight()));
                graphicsContext.strokeLine(0, (int) (0.75 * this.getHeight()), this.getWidth(), (int) (0.75 * this.getHeight()));
            }
        }
    }
	
	
	/**
	 * Rectangle and polygon gates are drawn only when both parameters match this plot. Horizontal
	 * and vertical gates are drawn only on 1D plots of their own x parameter. Quad gates are drawn
	 * on any plot. The current gate is drawn in green.
	 */
	private void drawGates(){
		/**
		 * Methods to draw outline of gates (after gates are created by the user), labeled the gates (with percentage),
		 * and appropriately change the color of the gate depending on selection
		 * 
		 */
		for(NanoGate gate:parent.nanoFilter.getGates()){
			if(gate.getGateType()==GateType.RECTANGLE&&!gate.isSubGate){
				
				if(gate.getXParameterType()==parent.nanoFilter.getXParameter()&&gate.getYParameterType().equals(parent.nanoFilter.getYParameter())){
					
					
					
					double[] xs=new double[gate.polygon.getNpoints()];
					double[] ys=new double[gate.polygon.getNpoints()];
					
					
					for(int j=0;j<gate.polygon.getNpoints();j++){
						//Convert the gate vertex from data coordinates to image coordinates
						double x=gate.polygon.xpoints[j];
						double y=gate.polygon.ypoints[j];
						
						
						// Converts data to pixels: on a linear axis (x - xmin) / (xmax - xmin) *
						// width, and on a log axis the same formula on log10 values. Example: x
						// 500 with a range of 0 to 1000 on a 300-pixel image gives 150; on a log
						// axis from 10 to 10000, x 100 gives (2 - 1) / 3 * 300 = 100. Pixel y is
						// then flipped.
						double xmin2=parent.nanoFilter.getXmin();
						double ymin2=parent.nanoFilter.getYmin();
						double xmax2=parent.nanoFilter.getXmax();
						double ymax2=parent.nanoFilter.getYmax();
						int hx;
						if(parent.nanoFilter.xlog){
							xmin2=Math.log10(parent.nanoFilter.getXmin());
							xmax2=Math.log10(parent.nanoFilter.getXmax());
							double x2=Math.log10(x);
							double f=(x2-xmin2)/(xmax2-xmin2);
							hx=(int) (f*writeableImage.getWidth());
						}else{
							hx=(int) ((x-xmin2)/(xmax2-xmin2)*writeableImage.getWidth());
						}
			
				
						int hy;
						if(parent.nanoFilter.ylog){	
							ymin2=Math.log10(parent.nanoFilter.getYmin());
							ymax2=Math.log10(parent.nanoFilter.getYmax());
							double y2=Math.log10(y);
							double f=(y2-ymin2)/(ymax2-ymin2);
							hy=(int) (f*writeableImage.getHeight());
						}else{
							hy=(int) ((y-ymin2)/(ymax2-ymin2)*writeableImage.getHeight());
						}
					
						xs[j]=hx;
						ys[j]=writeableImage.getHeight()-hy;
					}
					
					// The label reads the name plus the percentage to one decimal, for example "R1
					// (12.5%)".
					String gateName=String.format("%s (%3.1f%%)", gate.getName(),gate.getGatePct());
					gate.gateLabel.setString(gateName);
					
					
					//Paints outline of the gate
					if(gate!=parent.getCurrentNanoGate()){
						graphicsContext.setFill(convertToFXColor(gate.color));
						graphicsContext.setStroke(convertToFXColor(gate.color));
					}else{
						graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
						graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
					}
					
					graphicsContext.strokePolygon(xs, ys, xs.length);
					
					//Paint circles at the corners of the gate
					for(int i=1;i<xs.length;i++){
						// Corner dots start at index 1, because index 4 repeats index 0.
						graphicsContext.fillOval(xs[i]-3, ys[i]-3, 6, 6);
					}
					
					//Colours for the shaded region of the gate
					if(gate!=parent.getCurrentNanoGate()){
						graphicsContext.setFill(convertToFXColor(new Color(200,200,250,200)));
						graphicsContext.setStroke(convertToFXColor(new Color(200,200,250,200)));
					}else{
						graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
						graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
					}
					
					// Integer copies of the corner pixels, which calcRectEllipLabel uses to
					// position the label.
					int[] intXs=new int[xs.length];
					int[] intYs=new int[ys.length];
					
					for(int i=0;i<intXs.length;i++){
						intXs[i]=(int)xs[i];
					}
					for(int i=0;i<intYs.length;i++){
						intYs[i]=(int)ys[i];
					}
					
					
					GateLabelStatus gLS=calcRectEllipLabel(gate,intXs,intYs);
				
					//Draw name of gate and percent of data within gate
					if(gLS.isVisible()){
						gate.gateLabel.setVisible(true);
						graphicsContext.setFill(convertToFXColor(gate.color));
						graphicsContext.fillText(gate.gateLabel.getString(), (int)gLS.getX(), (int)gLS.getY());
					}else{
						gate.gateLabel.setVisible(false);
					}
				}
			}else if(gate.getGateType()==GateType.POLYGON){
				// Starts false; calcPolyLabel sets it when it places or keeps the label.
				boolean isVis = false;
				if(gate.getXParameterType()==parent.nanoFilter.getXParameter()&&gate.getYParameterType().equals(parent.nanoFilter.getYParameter())){

					double[] xs=new double[gate.polygon.getNpoints()];
					double[] ys=new double[gate.polygon.getNpoints()];

					for(int j=0;j<gate.polygon.getNpoints();j++){
						//Convert the gate vertex from data coordinates to canvas coordinates
						double x=gate.polygon.xpoints[j];
						double y=gate.polygon.ypoints[j];
						
						double xmin2=parent.nanoFilter.getXmin();
						double ymin2=parent.nanoFilter.getYmin();
						double xmax2=parent.nanoFilter.getXmax();
						double ymax2=parent.nanoFilter.getYmax();
						int hx;
						if(parent.nanoFilter.xlog){
							xmin2=Math.log10(parent.nanoFilter.getXmin());
							xmax2=Math.log10(parent.nanoFilter.getXmax());
							double x2=Math.log10(x);
							double f=(x2-xmin2)/(xmax2-xmin2);
							hx=(int) (f*getWidth());
						}else{
							hx=(int) ((x-xmin2)/(xmax2-xmin2)*getWidth());
						}
		

						int hy;
						if(parent.nanoFilter.ylog){	
							ymin2=Math.log10(parent.nanoFilter.getYmin());
							ymax2=Math.log10(parent.nanoFilter.getYmax());
							double y2=Math.log10(y);
							double f=(y2-ymin2)/(ymax2-ymin2);
							hy=(int) (f*getHeight());
						}else{
							hy=(int) ((y-ymin2)/(ymax2-ymin2)*getHeight());
						}

						xs[j]=hx;
						ys[j]=(int)(getHeight()-hy);
					}

					String gateName=String.format("%s (%3.1f%%)", gate.getName(),gate.getGatePct());
					gate.gateLabel.setString(gateName);
					
					//Paints outline of the gate
					if(gate!=parent.getCurrentNanoGate()){
						graphicsContext.setFill(convertToFXColor(gate.color));
						graphicsContext.setStroke(convertToFXColor(gate.color));
					}else{
						graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
						graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
					}
					
					graphicsContext.strokePolygon(xs,ys,xs.length);
					
					//Paint circles at each corner of the gate
					for(int i=0;i<xs.length;i++){
						graphicsContext.fillOval(xs[i]-3, ys[i]-3, 6, 6);
					}
						
					//Colours for the shaded region of the gate
					if(gate!=parent.getCurrentNanoGate()){
						graphicsContext.setFill(convertToFXColor(200, 200, 250, 200));
						graphicsContext.setStroke(convertToFXColor(200, 200, 250, 200));
					}else{
						graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
						graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
					}
					
					GateLabelStatus gLS=calcPolyLabel(gate, isVis, xs, ys);
					
					//Draw name of gate and percent of data within gate
					if(gLS.isVisible()){
						gate.gateLabel.setVisible(true);
						graphicsContext.setFill(convertToFXColor(gate.color));
						graphicsContext.fillText(gate.gateLabel.getString(), (int)gLS.getX(), (int)gLS.getY());
					}else{
						gate.gateLabel.setVisible(false);
					}
				}
			}else if(gate.getGateType()==GateType.HORIZONTAL&&!gate.isSubGate){
				if(parent.nanoFilter.getYParameter().isPresent()){
					//horizontal gate not on current 1D display
				}else{
					
					// A horizontal gate's ends come from polygon.xpoints[0] and
					// polygon.ypoints[0], and height1D is already a pixel row, so only x is
					// converted.
					if(parent.nanoFilter.getXParameter().equals(gate.getXParameterType())){
						//1D horizontal gate
						double low=gate.polygon.xpoints[0];
						double high=gate.polygon.ypoints[0];
						int gatey=(int)gate.height1D;
						
						int hx1=0, hx2=0;
						double xmin2=parent.nanoFilter.getXmin();
						double xmax2=parent.nanoFilter.getXmax();
						if(parent.nanoFilter.xlog){
							xmin2=Math.log10(parent.nanoFilter.getXmin());
							xmax2=Math.log10(parent.nanoFilter.getXmax());
							double x=Math.log10(low);
							double f=(x-xmin2)/(xmax2-xmin2);
							hx1=(int) (f*writeableImage.getWidth());
							double x2=Math.log10(high);
							double f2=(x2-xmin2)/(xmax2-xmin2);
							hx2=(int) (f2*writeableImage.getWidth());
						}else{
							hx1=(int) ((low-xmin2)/(xmax2-xmin2)*writeableImage.getWidth());
							hx2=(int) ((high-xmin2)/(xmax2-xmin2)*writeableImage.getWidth());
						}
					
					//Paints the 1D horizontal gate
					if(gate!=parent.getCurrentNanoGate()){
						graphicsContext.setFill(convertToFXColor(gate.color));
						graphicsContext.setStroke(convertToFXColor(gate.color));
					}else{
						graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
						graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
					}
					// The bar has 10-pixel end ticks and a dot at its middle.
					graphicsContext.strokeLine(hx1, gatey, hx2, gatey);
					graphicsContext.strokeLine(hx1, gatey-5, hx1, gatey+5);
					graphicsContext.strokeLine(hx2, gatey-5, hx2, gatey+5);
					graphicsContext.fillOval((hx2-hx1)/2+hx1-3, gatey-3, 6, 6);
					
					calcHoriLabel(gate,hx1,hx2,gatey);
					}else{
						//horizontal gate not on current 1D display
					}
				}
			}else if(gate.getGateType()==GateType.VERTICAL){
				if(parent.nanoFilter.getYParameter().isPresent()){
					//vertical gate not on current 1D display
				}else{
					// xPos1D is truncated to an int before it is converted to a pixel column.
					// calcVertLabel then draws the line and both labels.
					if(parent.nanoFilter.getXParameter().equals(gate.getXParameterType())){
						//1D vertical gate
						int gatex=(int)gate.xPos1D;
						
						double xmin2=parent.nanoFilter.getXmin();
						double xmax2=parent.nanoFilter.getXmax();
						if(parent.nanoFilter.xlog){
							xmin2=Math.log10(parent.nanoFilter.getXmin());
							xmax2=Math.log10(parent.nanoFilter.getXmax());
							double x=Math.log10(gatex);
							double f=(x-xmin2)/(xmax2-xmin2);
							gatex=(int) (f*writeableImage.getWidth());
						}else{
							gatex=(int) ((gatex-xmin2)/(xmax2-xmin2)*writeableImage.getWidth());
						}
					
					calcVertLabel(gate,gatex);
					}else{
						//vertical gate not on current 1D display
					}
				}
			}else if(gate.getGateType()==GateType.QUAD){
				
				
				// A quad gate is a crosshair through its centre, spanning the full width and
				// height, with a dot where the lines cross.
				double x=gate.centerX;
				double y=gate.centerY;
				
				double xmin2=parent.nanoFilter.getXmin();
				double xmax2=parent.nanoFilter.getXmax();
				double ymin2=parent.nanoFilter.getYmin();
				double ymax2=parent.nanoFilter.getYmax();
				int xWid;
				int yHei;
				double f;
				if(parent.nanoFilter.xlog){
					xmin2=Math.log10(parent.nanoFilter.getXmin());
					xmax2=Math.log10(parent.nanoFilter.getXmax());
					double x2=Math.log10(x);
					f=(x2-xmin2)/(xmax2-xmin2);
					xWid=(int) (f*getWidth());
				}else{
					xWid=(int) ((x-xmin2)/(xmax2-xmin2)*getWidth());
				}
	
		
				if(parent.nanoFilter.ylog){	
					ymin2=Math.log10(parent.nanoFilter.getYmin());
					ymax2=Math.log10(parent.nanoFilter.getYmax());
					double y2=Math.log10(y);
					f=(y2-ymin2)/(ymax2-ymin2);
					yHei=(int) (f*getHeight());
				}else{
					yHei=(int) ((y-ymin2)/(ymax2-ymin2)*getHeight());
				}
				
				
				if(gate!=parent.getCurrentNanoGate()){
					graphicsContext.setFill(convertToFXColor(gate.color));
					graphicsContext.setStroke(convertToFXColor(gate.color));
				}else{
					graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
					graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
				}	
				graphicsContext.strokeLine(xWid, 0, xWid, getHeight());
				graphicsContext.strokeLine(0, getHeight()-yHei, getWidth(), getHeight()-yHei);
				graphicsContext.fillOval(xWid-3, getHeight()-yHei-3, 6,6);
				if(gate!=parent.getCurrentNanoGate()){
					graphicsContext.setFill(convertToFXColor(200, 200, 250, 200));
				}else{
					graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
				}
				calcQuadLabel(gate);
			}
		}
	}
	
	private void drawActiveGate(){
		/**
		 * Draw the gate where the corners and lines of the gate are drawn in green, so
		 * it stands out more for the user
		 */
		graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
		graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
		// Draws the current gate over the others. Rectangles and polygons use strokePolyline,
		// which does not close the shape, so an unfinished polygon shows as an open path ending at
		// the cursor.
		if(parent.getCurrentNanoGate()!=null){
			NanoGate gate=parent.getCurrentNanoGate();
			if(gate.getGateType()==GateType.RECTANGLE||gate.getGateType()==GateType.POLYGON){
				double[] xs=new double[gate.polygon.getNpoints()];
				double[] ys=new double[gate.polygon.getNpoints()];

				for(int j=0;j<gate.polygon.getNpoints();j++){
					//Convert the gate vertex from data coordinates to canvas coordinates
					double x=gate.polygon.xpoints[j];
					double y=gate.polygon.ypoints[j];
					double xmin2=parent.nanoFilter.getXmin();
					double ymin2=parent.nanoFilter.getYmin();
					double xmax2=parent.nanoFilter.getXmax();
					double ymax2=parent.nanoFilter.getYmax();
					int hx;
					if(parent.nanoFilter.xlog){
						xmin2=Math.log10(parent.nanoFilter.getXmin());
						xmax2=Math.log10(parent.nanoFilter.getXmax());
						double x2=Math.log10(x);
						double f=(x2-xmin2)/(xmax2-xmin2);
						hx=(int) (f*getWidth());
					}else{
						hx=(int) ((x-xmin2)/(xmax2-xmin2)*getWidth());
					}
		

					int hy;
					if(parent.nanoFilter.ylog){	
						ymin2=Math.log10(parent.nanoFilter.getYmin());
						ymax2=Math.log10(parent.nanoFilter.getYmax());
						double y2=Math.log10(y);
						double f=(y2-ymin2)/(ymax2-ymin2);
						hy=(int) (f*getHeight());
					}else{
						hy=(int) ((y-ymin2)/(ymax2-ymin2)*getHeight());
					}

					xs[j]=hx;
					ys[j]=(int) getHeight()-hy;
				}

				// While a vertex is being edited it gets a 7-pixel dot; the 6-pixel dots drawn
				// afterwards cover the rest.
				if(parent.currentVertex!=-1){
					//Draw a bigger circle at the corner that is currently being dragged
					for(int i=0;i<xs.length;i++){
						if(i==parent.currentVertex){
							graphicsContext.fillOval(xs[i]-3, ys[i]-3, 7, 7);
						}else{
							graphicsContext.fillOval(xs[i]-1, ys[i]-1, 3, 3);
						}
					}
				}
				graphicsContext.strokePolyline(xs, ys, xs.length);
				for(int i=0;i<xs.length;i++){
					graphicsContext.fillOval(xs[i]-3, ys[i]-3, 6, 6);
				}
			}else if(gate.getGateType()==GateType.HORIZONTAL){
				// 1D shapes are drawn from the zoom corner pixels rather than from gate values. A
				// horizontal gate is a bar at the press height with end ticks, a vertical gate a
				// line from y 0 to 304, and a quad gate a crosshair reaching x 309.
				graphicsContext.strokeLine(parent.zoomx1, parent.zoomy1, parent.zoomx2, parent.zoomy1);
				graphicsContext.strokeLine(parent.zoomx1, parent.zoomy1-5, parent.zoomx1, parent.zoomy1+5);
				graphicsContext.strokeLine(parent.zoomx2, parent.zoomy1-5, parent.zoomx2, parent.zoomy1+5);
			}else if(gate.getGateType()==GateType.VERTICAL){
				graphicsContext.strokeLine(parent.zoomx1, 0, parent.zoomx1, 304);
			}else if(gate.getGateType()==GateType.QUAD){
				graphicsContext.strokeLine(parent.zoomx1, 0, parent.zoomx1, 304);
				graphicsContext.strokeLine(0, parent.zoomy1, 309, parent.zoomy1);
			}
		}
	}
	
	/**
	 * Method for determining where the label is on a rect or ellipse gate.
	 * @param gate
	 * @param xs
	 * @param ys
	 * @return x,y of the label (i.e. top,left of string)
	 */
	private GateLabelStatus calcRectEllipLabel(NanoGate gate, int[] xs, int[] ys){
		int stringX = 0;
		int stringY = 0;
		
		// Stays true unless no rule below can place the label.
		boolean isVis = true;
		
		// The stored position is kept while the label is being dragged or after the gate has
		// moved. Otherwise (default zoom, full zoom or a reset) the label goes 5 pixels above the
		// middle of the top edge, between corners 0 and 3, and is stored in graph values so later
		// zooms follow it. Example: top corners at x 100 and 200 with y 50 put the label at (150,
		// 45).
		if((!parent.getParentPanel().isInitialDefaultZoom && (gate.gateLabel.isMoving() || !parent.isMaxZoom) &&
				! isResetLabel) || gate.gateMoved){
			if(gate.gateLabel.isMoving()){
				stringX = gate.gateLabel.getLabelPixelX();
				stringY = gate.gateLabel.getLabelPixelY();
				
				isResetLabel = false;
				gate.gateMoved = true;
			}
		}else{
			gate.gateLabel.setLabelPixelX(xs[0]+((xs[3] - xs[0]) / 2));
			stringX = xs[0]+((xs[3] - xs[0]) / 2);
			
			gate.gateLabel.setLabelPixelY(ys[0] - 5);
			stringY = ys[0] - 5;
			
			DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
			gate.gateLabel.setLabelGraphX(converted.x);
			gate.gateLabel.setLabelGraphY(converted.y);
		}
		//line check for label in view
		DoubleDouble clickPt;
		// A stored graph position that is in view is turned back into pixels; at full zoom an
		// unmoved label is first moved 15 graph units lower. Pixel y is then kept between 20 and
		// 300: values below 10 become 20 and values above 304 become 300.
		if (isWithinGraph(gate.gateLabel.getLabelGraphX(), gate.gateLabel.getLabelGraphY()) && !isResetLabel) {
			if(! gate.gateMoved && parent.isMaxZoom){
				clickPt = parent.getNanoFilter().getClickPoint(gate.gateLabel.getLabelGraphX(), gate.gateLabel.getLabelGraphY() -15);
			}else{
				clickPt = parent.getNanoFilter().getClickPoint(gate.gateLabel.getLabelGraphX(), gate.gateLabel.getLabelGraphY());
			}
			gate.updateLabelPixelXY((int) clickPt.x, (int) clickPt.y, gate.gateLabel);
			stringX = gate.gateLabel.getLabelPixelX();   
			stringY = gate.gateLabel.getLabelPixelY();
			
			if(stringY < 10){
				stringY = 20;
			}
			if(stringY > 304){
				stringY = 300;
			}
			gate.gateLabel.setLabelW(46);
			gate.gateLabel.setLabelH(13);	
		}else{
			// A label that is out of view while zoomed moves beside the first corner inside the
			// pixel area, checking corners 0 to 3 in order, each with its own offset. For corners
			// 0 and 3 it stays at least 30 pixels below the top of the view.
			if(!parent.isMaxZoom && !gate.gateLabel.isMoving()){
				if(isWithinPixel(xs[0], ys[0])){
					
					DoubleDouble viewMax = parent.nanoFilter.getClickPoint(parent.getNanoFilter().getXmax(), parent.getNanoFilter().getYmax());
					
					gate.gateLabel.setLabelPixelX(xs[0] + 5);
					stringX = xs[0] + 5;
					gate.gateLabel.setLabelPixelY(Math.max(ys[0] - 15, ((int) viewMax.y) + 30));
					stringY = ys[0] - 15;
					
					DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
					gate.gateLabel.setLabelGraphX(converted.x);
					gate.gateLabel.setLabelGraphY(converted.y);
				}else{
					if(isWithinPixel(xs[1], ys[1])){

						gate.gateLabel.setLabelPixelX(xs[1] + 15);
						stringX = xs[1] + 15;
						gate.gateLabel.setLabelPixelY(ys[1] +35);
						stringY = ys[1] +35;
						
						DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
						gate.gateLabel.setLabelGraphX(converted.x);
						gate.gateLabel.setLabelGraphY(converted.y);
					}else{
						if(isWithinPixel(xs[2], ys[2])){

							gate.gateLabel.setLabelPixelX(xs[2]+5);
							stringX = xs[2]+5;
							gate.gateLabel.setLabelPixelY(ys[2] + 35);
							stringY = ys[2] +35;
							
							DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
							gate.gateLabel.setLabelGraphX(converted.x);
							gate.gateLabel.setLabelGraphY(converted.y);						
						}else{
							if(isWithinPixel(xs[3], ys[3])){
								
								DoubleDouble viewMax = parent.nanoFilter.getClickPoint(parent.getNanoFilter().getXmax(), parent.getNanoFilter().getYmax());
								
								gate.gateLabel.setLabelPixelX(xs[3] +5);
								stringX = xs[3] + 5;
								
								gate.gateLabel.setLabelPixelY(Math.max(ys[3] - 15, ((int) viewMax.y) + 30));
								stringY = ys[3] - 15;
								
								DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
								gate.gateLabel.setLabelGraphX(converted.x);
								gate.gateLabel.setLabelGraphY(converted.y);
							}else if(gate.polygon.xpoints[0] > parent.getNanoFilter().getXmin() && gate.polygon.xpoints[0] < parent.getNanoFilter().getXmax() && gate.polygon.ypoints[0] > parent.getNanoFilter().getYmax() &&
									gate.polygon.xpoints[1] > parent.getNanoFilter().getXmin() && gate.polygon.xpoints[1] < parent.getNanoFilter().getXmax() && gate.polygon.ypoints[1] < parent.getNanoFilter().getYmin()){
								gate.gateLabel.setLabelPixelX(xs[0] + 5 + 7);
								stringX = xs[0] + 5 + 7;
								if(xs[0] + 5 + 7 >200){
									gate.gateLabel.setLabelPixelX(xs[0] - 5 - 7);
									stringX = xs[0] - 5 - 7;
								}
								gate.gateLabel.setLabelPixelY(25);
								stringY = 25;
								
								DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
								gate.gateLabel.setLabelGraphX(converted.x);
								gate.gateLabel.setLabelGraphY(converted.y);
							}else if(gate.polygon.xpoints[3] > parent.getNanoFilter().getXmin() && gate.polygon.xpoints[3] < parent.getNanoFilter().getXmax() && gate.polygon.ypoints[3] > parent.getNanoFilter().getYmax() &&
									gate.polygon.xpoints[2] > parent.getNanoFilter().getXmin() && gate.polygon.xpoints[2] < parent.getNanoFilter().getXmax() && gate.polygon.ypoints[2] < parent.getNanoFilter().getYmin()){

								DoubleDouble viewMax = parent.nanoFilter.getClickPoint(parent.getNanoFilter().getXmax(), parent.getNanoFilter().getYmax());
								
								gate.gateLabel.setLabelPixelX(xs[3] + 5 + 7);
								stringX = xs[3] + 5 + 7;
								if(xs[3] + 5 + 7 >200){
									gate.gateLabel.setLabelPixelX(xs[3] - 5 - 7);
									stringX = xs[3] - 5 - 7;
								}
								gate.gateLabel.setLabelPixelY(((int) viewMax.y) + 30);
								stringY = ((int) viewMax.y) + 30;
								
								DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
								gate.gateLabel.setLabelGraphX(converted.x);
								gate.gateLabel.setLabelGraphY(converted.y);
							}else if(gate.polygon.ypoints[0] > parent.getNanoFilter().getYmin() && gate.polygon.ypoints[0] < parent.getNanoFilter().getYmax() && gate.polygon.xpoints[0] < parent.getNanoFilter().getXmin() &&
									gate.polygon.ypoints[3] > parent.getNanoFilter().getYmin() && gate.polygon.ypoints[3] < parent.getNanoFilter().getYmax() && gate.polygon.xpoints[3] > parent.getNanoFilter().getXmax()){
								gate.gateLabel.setLabelPixelX(150);
								stringX = 150;
								gate.gateLabel.setLabelPixelY(ys[0] - 5);
								stringY = ys[0] - 5;
								
								DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
								gate.gateLabel.setLabelGraphX(converted.x);
								gate.gateLabel.setLabelGraphY(converted.y);
							}else if(gate.polygon.ypoints[1] > parent.getNanoFilter().getYmin() && gate.polygon.ypoints[1] < parent.getNanoFilter().getYmax() && gate.polygon.xpoints[1] < parent.getNanoFilter().getXmin() &&
									gate.polygon.ypoints[2] > parent.getNanoFilter().getYmin() && gate.polygon.ypoints[2] < parent.getNanoFilter().getYmax() && gate.polygon.xpoints[2] > parent.getNanoFilter().getXmax()){
								gate.gateLabel.setLabelPixelX(150);
								stringX = 150;
								gate.gateLabel.setLabelPixelY(ys[1] - 5);
								stringY = ys[1] - 5;
								
								DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
								gate.gateLabel.setLabelGraphX(converted.x);
								gate.gateLabel.setLabelGraphY(converted.y);
							}else{
								// no exit point in view: the label is not drawn
								gate.gateLabel.setVisible(false);
								isVis = false;
							}
							
						}	
					}
				}	
				// The position returned is read back from the label, so a hidden label returns its
				// old position.
				stringX = gate.gateLabel.getLabelPixelX();
				stringY = gate.gateLabel.getLabelPixelY();

				if(stringY < 10){
					stringY = 20;
				}
				if(stringY > 304){
					stringY = 300;
				}
			}
			isResetLabel = false;
		}
		
		DoubleDouble pos = new DoubleDouble(stringX, stringY);
		return new GateLabelStatus(pos, isVis);
	}

	/**
	 * Method for determining where the label is on a polygon gate.
	 * @param gate
	 * @param isVis
	 * @param xs2
	 * @param ys2
	 * @return x,y position of label (i.e. top,left of string)
	 */
	private GateLabelStatus calcPolyLabel(NanoGate gate, boolean isVis, 
			double[] xs2, double[] ys2) {
		double stringX = 0;
		double stringY = 0;
		
		// With default or full zoom, or after a reset, and the gate unmoved, the label goes next
		// to the first vertex inside the pixel area: 5 right and 15 up, but no higher than 30
		// pixels below the top of the view. Example: vertex (100, 50) with the view top at 0 gives
		// (105, 35).
		if ((parent.getParentPanel().isInitialDefaultZoom || (!gate.gateLabel.isMoving() && parent.isMaxZoom) ||
				isResetLabel) && ! gate.gateMoved) {
			for (int k = 0; k < xs2.length; k++) {
				if (isWithinPixel(xs2[k], ys2[k])) { 
					//put label at exit point
					DoubleDouble viewMax = parent.nanoFilter.getClickPoint(parent.getNanoFilter().getXmax(), parent.getNanoFilter().getYmax());

					gate.gateLabel.setLabelPixelX(((int) xs2[k]) + 5);
					stringX = xs2[k] + 5;
					gate.gateLabel.setLabelPixelY(Math.max((((int) ys2[k]) - 15), ((int) viewMax.y) + 30));
					stringY = ys2[k] - 15;
					
					isVis = true;
					
					DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
					gate.gateLabel.setLabelGraphX(converted.x);
					gate.gateLabel.setLabelGraphY(converted.y);
					break;
				}
			}
		}else {
			// A label being dragged keeps its pixel position and marks the gate as moved, so later
			// draws keep the dragged spot.
			if (gate.gateLabel.isMoving()) {
				stringX = gate.gateLabel.getLabelPixelX();
				stringY = gate.gateLabel.getLabelPixelY();

				isResetLabel = false;
				isVis = true;
				gate.gateMoved = true;
			}
		}

		//line check for label in view
		if (isWithinGraph(gate.gateLabel.getLabelGraphX(), gate.gateLabel.getLabelGraphY()) && !isResetLabel) {
			DoubleDouble clickPt;
			if(! gate.gateMoved && parent.isMaxZoom){
				clickPt = parent.getNanoFilter().getClickPoint(gate.gateLabel.getLabelGraphX(), gate.gateLabel.getLabelGraphY() -15);
			}else{
				clickPt = parent.getNanoFilter().getClickPoint(gate.gateLabel.getLabelGraphX(), gate.gateLabel.getLabelGraphY());
			}
			
			gate.updateLabelPixelXY((int) clickPt.x, (int) clickPt.y, gate.gateLabel);
			
			isVis = true;
			stringX = gate.gateLabel.getLabelPixelX();
			stringY = gate.gateLabel.getLabelPixelY();

			if(stringY < 10){
				stringY = 20;
			}
			if(stringY > 304){
				stringY = 300;
			}
		}else{
			// When out of view while zoomed and not being dragged, the label moves to the first
			// vertex inside the pixel area.
			if(!parent.isMaxZoom && !gate.gateLabel.isMoving()){
				for(int k = 0; k < xs2.length; k++){
					if(isWithinPixel(xs2[k], ys2[k])){ 

						DoubleDouble viewMax = parent.nanoFilter.getClickPoint(parent.getNanoFilter().getXmax(), parent.getNanoFilter().getYmax());
						
						gate.gateLabel.setLabelPixelX(((int) xs2[k]) +5);
						stringX = xs2[k] + 5;
						gate.gateLabel.setLabelPixelY(Math.max((((int) ys2[k]) - 15),((int) viewMax.y) + 30));
						stringY = ys2[k] - 15;
						
						DoubleDouble converted = parent.nanoFilter.getGraphPoint(gate.gateLabel.getLabelPixelX(), gate.gateLabel.getLabelPixelY());
						gate.gateLabel.setLabelGraphX(converted.x);
						gate.gateLabel.setLabelGraphY(converted.y);
						
						isVis = true;
						break;
					}
				}
			}
			isResetLabel = false;
		}
		
		// Whatever happened above, the returned position is the stored pixel position with y kept
		// between 20 and 300; the branches differ only in isVis.
		stringX = gate.gateLabel.getLabelPixelX();
		stringY = gate.gateLabel.getLabelPixelY();
		if(stringY < 10){
			stringY = 20;
		}
		if(stringY > 304){
			stringY = 300;
		}

		// The hit-box size is set after placement, so it applies to the next interaction with the
		// label.
		gate.gateLabel.setLabelW(46);
		gate.gateLabel.setLabelH(13);
		
		DoubleDouble pos = new DoubleDouble(stringX, stringY);
		return new GateLabelStatus(pos, isVis);
	}

	/**
	 * Lays out and draws the four quadrant labels of a quad gate, each "name (pct%)" in its sub
	 * gate's colour. While the gate is unmoved, the labels sit at the image corners and each
	 * anchor is also stored in graph values. A label is drawn only while its quadrant overlaps the
	 * view.
	 */
	private void calcQuadLabel(NanoGate gate) {

		// graph coordinates of a label's anchor point
		DoubleDouble gatePt1;

		final double uLGatePercent = gate.upperLeft.getGatePct();
		final String uLGateStr = String.format("%s (%3.1f%%)", gate.upperLeft.getName(), uLGatePercent);

		final double uRGatePercent = gate.upperRight.getGatePct();
		final String uRGateStr = String.format("%s (%3.1f%%)", gate.upperRight.getName(), uRGatePercent);

		final double dLGatePercent = gate.lowerLeft.getGatePct();
		final String dLGateStr = String.format("%s (%3.1f%%)", gate.lowerLeft.getName(), dLGatePercent);

		final double dRGatePercent = gate.lowerRight.getGatePct();
		final String dRGateStr = String.format("%s (%3.1f%%)", gate.lowerRight.getName(), dRGatePercent);

		// ---------------- Set the X,Y label data ---------------------

		if (!gate.gateMoved) {
			// pixel point of the view's max X,Y
			final DoubleDouble viewMax = parent.nanoFilter
					.getClickPoint(parent.getNanoFilter().getXmax(), parent.getNanoFilter().getYmax());
			// When not zoomed, the labels sit at fixed corner positions, and the right-hand text
			// is right-aligned using AVERAGE_PIX_PER_CHAR.
			if (!parent.isZoomed) {
				// --------- Upper Left ---------
				gate.upperLeftLabel.setLabelPixelX(7);
				gate.upperLeftLabel.setLabelPixelY(2);
				// String starting point slightly down and to right of gate label
				gate.upperLeftLabel.setStringX(10);
				gate.upperLeftLabel.setStringY(17);
				gatePt1 = parent.nanoFilter.getGraphPoint(gate.upperLeftLabel.getLabelPixelX(),
						gate.upperLeftLabel.getLabelPixelY());
				gate.upperLeftLabel.setLabelGraphX(gatePt1.x);
				gate.upperLeftLabel.setLabelGraphY(gatePt1.y);

				// ---------- Upper Right ---------
				gate.upperRightLabel.setLabelPixelX((int) writeableImage.getWidth() - 10);
				gate.upperRightLabel.setLabelPixelY(2);
				// String starting point down and to left of gate label, shifted by the text length
				gate.upperRightLabel
						.setStringX((int) writeableImage.getWidth() - uRGateStr.length() * AVERAGE_PIX_PER_CHAR);
				gate.upperRightLabel.setStringY(17);
				// Right-hand anchors are offset by the label width and lower ones by the label
				// height, using the sizes set at the end of the previous call.
				gatePt1 = parent.nanoFilter
						.getGraphPoint(gate.upperRightLabel.getLabelPixelX() + gate.upperRightLabel.getLabelW(),
								gate.upperRightLabel.getLabelPixelY());
				gate.upperRightLabel.setLabelGraphX(gatePt1.x);
				gate.upperRightLabel.setLabelGraphY(gatePt1.y);

				// ---------- Lower Left ---------
				gate.lowerLeftLabel.setLabelPixelX(7);
				gate.lowerLeftLabel.setLabelPixelY((int) writeableImage.getHeight() - 20);
				// String starting point slightly down and to right of gate label
				gate.lowerLeftLabel.setStringX(10);
				gate.lowerLeftLabel.setStringY((int) writeableImage.getHeight() - 5);
				gatePt1 = parent.nanoFilter.getGraphPoint(gate.lowerLeftLabel.getLabelPixelX(),
						gate.lowerLeftLabel.getLabelPixelY() + gate.lowerLeftLabel.getLabelH());
				gate.lowerLeftLabel.setLabelGraphX(gatePt1.x);
				gate.lowerLeftLabel.setLabelGraphY(gatePt1.y);

				// ---------- Lower Right ---------
				gate.lowerRightLabel.setLabelPixelX((int) writeableImage.getWidth() - 10);
				gate.lowerRightLabel.setLabelPixelY((int) writeableImage.getHeight() - 20);
				// String starting point down and to left of gate label, shifted by the text length
				gate.lowerRightLabel
						.setStringX((int) writeableImage.getWidth() - dRGateStr.length() * AVERAGE_PIX_PER_CHAR);
				gate.lowerRightLabel.setStringY((int) writeableImage.getHeight() - 5);
				gatePt1 = parent.nanoFilter
						.getGraphPoint(gate.lowerRightLabel.getLabelPixelX() + gate.lowerRightLabel.getLabelW(),
								gate.lowerRightLabel.getLabelPixelY() + gate.lowerRightLabel.getLabelH());
				gate.lowerRightLabel.setLabelGraphX(gatePt1.x);
				gate.lowerRightLabel.setLabelGraphY(gatePt1.y);
			}
			else {
				// --------- Upper Left ---------
				gate.upperLeftLabel.setLabelPixelX((int) viewMax.x);
				gate.upperLeftLabel.setLabelPixelY((int) viewMax.y);
				// String starting point near the top left corner
				gate.upperLeftLabel.setStringX(10);
				gate.upperLeftLabel.setStringY(17);
				gatePt1 = parent.nanoFilter.getGraphPoint(gate.upperLeftLabel.getLabelPixelX(),
						gate.upperLeftLabel.getLabelPixelY());
				gate.upperLeftLabel.setLabelGraphX(gatePt1.x);
				gate.upperLeftLabel.setLabelGraphY(gatePt1.y);

				// ---------- Upper Right ---------
				gate.upperRightLabel.setLabelPixelX((int) writeableImage.getWidth() - 10);
				gate.upperRightLabel.setLabelPixelY((int) viewMax.y);
				// String starting point near the top right corner
				gate.upperRightLabel.setStringX((int) writeableImage.getWidth() - 70);
				gate.upperRightLabel.setStringY(17);
				gatePt1 = parent.nanoFilter
						.getGraphPoint(gate.upperRightLabel.getLabelPixelX() + gate.upperRightLabel.getLabelW(),
								gate.upperRightLabel.getLabelPixelY());
				gate.upperRightLabel.setLabelGraphX(gatePt1.x);
				gate.upperRightLabel.setLabelGraphY(gatePt1.y);

				// ---------- Lower Left ---------
				gate.lowerLeftLabel.setLabelPixelX((int) viewMax.x);
				gate.lowerLeftLabel.setLabelPixelY((int) writeableImage.getHeight() - 10);
				// String starting point near the bottom left corner
				gate.lowerLeftLabel.setStringX(10);
				gate.lowerLeftLabel.setStringY((int) writeableImage.getHeight() - 5);
				gatePt1 = parent.nanoFilter.getGraphPoint(gate.lowerLeftLabel.getLabelPixelX(),
						gate.lowerLeftLabel.getLabelPixelY() + gate.lowerLeftLabel.getLabelH());
				gate.lowerLeftLabel.setLabelGraphX(gatePt1.x);
				gate.lowerLeftLabel.setLabelGraphY(gatePt1.y);

				// ---------- Lower Right ---------
				gate.lowerRightLabel.setLabelPixelX((int) writeableImage.getWidth() - 10);
				gate.lowerRightLabel.setLabelPixelY((int) writeableImage.getHeight() - 5);
				// String starting point near the bottom right corner
				gate.lowerRightLabel.setStringX((int) writeableImage.getWidth() - 70);
				gate.lowerRightLabel.setStringY((int) writeableImage.getHeight() - 5);
				gatePt1 = parent.nanoFilter
						.getGraphPoint(gate.lowerRightLabel.getLabelPixelX() + gate.lowerRightLabel.getLabelW(),
								gate.lowerRightLabel.getLabelPixelY() + gate.lowerRightLabel.getLabelH());
				gate.lowerRightLabel.setLabelGraphX(gatePt1.x);
				gate.lowerRightLabel.setLabelGraphY(gatePt1.y);
			}
		}
		// Visibility is decided by checkGateInView for each quadrant. The all-hidden branch gives
		// the same result the per-quadrant checks would.
		if (!checkGateInView(gate.upperLeft)
				&& !checkGateInView(gate.upperRight)
				&& !checkGateInView(gate.lowerLeft)
				&& !checkGateInView(gate.lowerRight)) {
			gate.upperLeftLabel.setVisible(false);
			gate.upperRightLabel.setVisible(false);
			gate.lowerLeftLabel.setVisible(false);
			gate.lowerRightLabel.setVisible(false);
		}
		else {
			// if a gate is in view, check each of these
			if (checkGateInView(gate.upperLeft)) {
				gate.upperLeftLabel.setVisible(true);
			}
			else {
				gate.upperLeftLabel.setVisible(false);
			}
			if (checkGateInView(gate.upperRight)) {
				gate.upperRightLabel.setVisible(true);
			}
			else {
				gate.upperRightLabel.setVisible(false);
			}
			if (checkGateInView(gate.lowerLeft)) {
				gate.lowerLeftLabel.setVisible(true);
			}
			else {
				gate.lowerLeftLabel.setVisible(false);
			}
			if (checkGateInView(gate.lowerRight)) {
				gate.lowerRightLabel.setVisible(true);
			}
			else {
				gate.lowerRightLabel.setVisible(false);
			}
		}
		// set the data for moving the label
		gate.upperLeftLabel.setLabelW(20);
		gate.upperLeftLabel.setLabelH(18);
		gate.upperRightLabel.setLabelW(20);
		gate.upperRightLabel.setLabelH(18);
		gate.lowerLeftLabel.setLabelW(30);
		gate.lowerLeftLabel.setLabelH(18);
		gate.lowerRightLabel.setLabelW(30);
		gate.lowerRightLabel.setLabelH(18);

		if (gate.upperLeftLabel.isVisible()) {
			graphicsContext.setFill(convertToFXColor(gate.upperLeft.color));
			graphicsContext.fillText(uLGateStr, gate.upperLeftLabel.getStringX(), gate.upperLeftLabel.getStringY());
		}
		if (gate.upperRightLabel.isVisible()) {
			graphicsContext.setFill(convertToFXColor(gate.upperRight.color));
			graphicsContext.fillText(uRGateStr, gate.upperRightLabel.getStringX(), gate.upperRightLabel.getStringY());
		}
		if (gate.lowerLeftLabel.isVisible()) {
			graphicsContext.setFill(convertToFXColor(gate.lowerLeft.color));
			graphicsContext.fillText(dLGateStr, gate.lowerLeftLabel.getStringX(), gate.lowerLeftLabel.getStringY());
		}
		if (gate.lowerRightLabel.isVisible()) {
			graphicsContext.setFill(convertToFXColor(gate.lowerRight.color));
			graphicsContext.fillText(dRGateStr, gate.lowerRightLabel.getStringX(), gate.lowerRightLabel.getStringY());
		}
	}

	/**
	 * Draws a vertical gate's full-height line with a dot at mid-height, then its left and right
	 * labels near the top corners; the right-hand text reads "(pct%) name". After the gate has
	 * moved, the labels follow a drag. Each label shows only while its side overlaps the view.
	 */
	private void calcVertLabel(NanoGate gate, int gatex) {

		final double lGatePercent = gate.leftGate.getGatePct();
		final double rGatePercent = gate.rightGate.getGatePct();
		final String leftSideGate = String.format("%s (%3.1f%%)", gate.leftGate.getName(), lGatePercent);
		final String rightSideGate = String.format("(%3.1f%%) %s", rGatePercent, gate.rightGate.getName());

		if (gate != parent.getCurrentNanoGate()) {
			graphicsContext.setFill(convertToFXColor(gate.color));
			graphicsContext.setStroke(convertToFXColor(gate.color));
		}
		else {
			graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
			graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
		}
		graphicsContext.strokeLine(gatex, 0, gatex, getHeight());
		graphicsContext.fillOval(gatex - 3, getHeight() / 2.0, 6.0, 6.0);

		if (gate != parent.getCurrentNanoGate()) {
			graphicsContext.setFill(convertToFXColor(200, 200, 250, 200));
			graphicsContext.setStroke(convertToFXColor(200, 200, 250, 200));
		}
		else {
			graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
			graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
		}
		// set gate markers at top of graph window
		if (!gate.gateMoved) {
			// ---------- Left -----------

			gate.leftLabel.setLabelPixelX(7);
			gate.leftLabel.setLabelPixelY(2);
			// String starting point slightly down and to right of gate label
			gate.leftLabel.setStringX(10);
			gate.leftLabel.setStringY(17);
			DoubleDouble gatePt = parent.nanoFilter.getGraphPoint(gate.leftLabel.getLabelPixelX() + gate.leftLabel.getLabelW()/2,
					gate.leftLabel.getLabelPixelY());
			gate.leftLabel.setLabelGraphX(gatePt.x);
			gate.leftLabel.setLabelGraphY(gatePt.y);
			// ---------- Right ----------
			gate.rightLabel.setLabelPixelX((int) writeableImage.getWidth() - 10);
			gate.rightLabel.setLabelPixelY(2);
			// String starting point down and to left of gate label
			gate.rightLabel
					.setStringX((int) writeableImage.getWidth() - 70);
			gate.rightLabel.setStringY(17);
			gatePt = parent.nanoFilter.getGraphPoint(gate.rightLabel.getLabelPixelX() + gate.rightLabel.getLabelW()/2,
					gate.rightLabel.getLabelPixelY());
			gate.rightLabel.setLabelGraphX(gatePt.x);
			gate.rightLabel.setLabelGraphY(gatePt.y);

		}
		else if (gate.rightLabel.isMoving() || gate.leftLabel.isMoving()) {
			gate.rightLabel.setStringX(gate.rightLabel.getLabelPixelX());
			gate.rightLabel.setStringY(Math.max(gate.rightLabel.getLabelPixelY() + 15, 15));
			gate.leftLabel.setStringX(gate.leftLabel.getLabelPixelX());
			gate.leftLabel.setStringY(Math.max(gate.leftLabel.getLabelPixelY() + 15, 15));
		}

		if (!checkGateInView(gate.leftGate)
				&& !checkGateInView(gate.rightGate)) {
			gate.rightLabel.setVisible(false);
			gate.leftLabel.setVisible(false);
		}
		else {
			if (checkGateInView(gate.leftGate)) {
				gate.leftLabel.setVisible(true);
			}
			else {
				gate.leftLabel.setVisible(false);
			}
			if (checkGateInView(gate.rightGate)) {
				gate.rightLabel.setVisible(true);
			}
			else {
				gate.rightLabel.setVisible(false);
			}
		}
		// Both hit boxes are 18 by 15.
		gate.leftLabel.setLabelW(18);
		gate.leftLabel.setLabelH(15);
		gate.rightLabel.setLabelW(18);
		gate.rightLabel.setLabelH(15);
		if (gate.leftLabel.isVisible()) {
			graphicsContext.setFill(convertToFXColor(gate.leftGate.color));
			graphicsContext.fillText(leftSideGate, gate.leftLabel.getStringX(), gate.leftLabel.getStringY());
		}
		if (gate.rightLabel.isVisible()) {
			graphicsContext.setFill(convertToFXColor(gate.rightGate.color));
			graphicsContext.fillText(rightSideGate, gate.rightLabel.getStringX(), gate.rightLabel.getStringY());
		}
	}

	/**
	 * Places and draws a horizontal gate's label. For an unmoved gate, the label box is centred 22
	 * pixels left of the bar's middle and 28 pixels above it (at least y 15). Example: ends at 100
	 * and 200 with the bar at height 200 give a box at (128, 172). The label is drawn only while
	 * its stored graph x is in view, 20 pixels right of stringX and 15 below the box.
	 */
	private void calcHoriLabel(NanoGate gate, int hx1, int hx2, int gatey) {
		final String gateName = String.format("%s (%3.1f%%)", gate.getName(), gate.getGatePct());
		gate.gateLabel.setString(gateName);

		if (gate != parent.getCurrentNanoGate()) {
			graphicsContext.setFill(convertToFXColor(200, 200, 250, 200));
		}
		else {
			graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
		}

		int stringX = 0;
		int stringY = 0;

		if (!gate.gateMoved) {
			gate.gateLabel.setLabelPixelX((hx1 + hx2) / 2 - 22);
			gate.gateLabel.setLabelPixelY(Math.max(gatey - 28, 15));
			// compute the pixel location of where the string should start when it is not
			// being moved
			stringX = (hx1 + hx2) / 2 - 22;
			stringY = Math.max(gatey - 15, 30);
			final DoubleDouble converted = parent.nanoFilter.getGraphPoint(
					gate.gateLabel.getLabelPixelX(),
					gate.gateLabel.getLabelPixelY());
			gate.gateLabel.setLabelGraphX(converted.x);
			gate.gateLabel.setLabelGraphY(converted.y);
		}
		else if (gate.gateLabel.isMoving()) {
			stringX = gate.gateLabel.getLabelPixelX();
			stringY = Math.max(gate.gateLabel.getLabelPixelY() + 15, 15);
		}
		// On a 1D plot isWithinGraph checks only x.
		if (isWithinGraph(gate.gateLabel.getLabelGraphX(), gate.gateLabel.getLabelGraphY())) {
			DoubleDouble clickPt = parent.getNanoFilter()
					.getClickPoint(gate.gateLabel.getLabelGraphX(), gate.gateLabel.getLabelGraphY());
			gate.updateLabelPixelXY((int) clickPt.x, (int) gate.gateLabel.getLabelGraphY(), gate.gateLabel);
			stringX = gate.gateLabel.getLabelPixelX();
			stringY = Math.max(gate.gateLabel.getLabelPixelY() + 15, 15);
			gate.gateLabel.setLabelW(46);
			gate.gateLabel.setLabelH(13);
			graphicsContext.setFill(convertToFXColor(gate.color));
			graphicsContext.fillText(gate.gateLabel.getString(), stringX + 20, stringY);
			gate.gateLabel.setVisible(true);
		}
		else {
			gate.gateLabel.setVisible(false);
		}
	}

	/**
	 * Draws the drag box only while all four corners are set (none is -1), in gray for ZOOM and
	 * green for RECTANGLE. x is clamped to 0 through width + 64 and y to 0 through the height.
	 */
	private void drawZoomBox() {
		if (parent.zoomx1 != -1 && parent.zoomy1 != -1 && parent.zoomx2 != -1 && parent.zoomy2 != -1) {
			if (parent.mouseMode == NanoGraph.MouseMode.ZOOM || parent.mouseMode == NanoGraph.MouseMode.RECTANGLE) {
				if (parent.mouseMode == NanoGraph.MouseMode.ZOOM) {
					graphicsContext.setFill(javafx.scene.paint.Color.GRAY);
					graphicsContext.setStroke(javafx.scene.paint.Color.GRAY);
				}
				else {
					graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
					graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
				}
				final int zx1 = Math.max(0, Math.min(parent.zoomx1, parent.zoomx2));
				final int zx2 = (int) Math.min(getWidth()+64.0, Math.max(parent.zoomx1, parent.zoomx2));
				final int zy1 = Math.max(0, Math.min(parent.zoomy1, parent.zoomy2));
				final int zy2 = (int) Math.min(getHeight(), Math.max(parent.zoomy1, parent.zoomy2));
				graphicsContext.strokeRect(zx1, zy1, zx2 - zx1, zy2 - zy1);
			}
		}
	}

	/**
	 * True when x is within the view's x range widened by 1 on each side, and on 2D plots when y
	 * is too; 1D plots ignore y. Example: with a view of 0 to 100, x = -0.5 counts as inside.
	 */
	private boolean isWithinGraph(double x, double y) {
		if (x + 1 > parent.getNanoFilter().getXmin()
				&& x - 1 < parent.getNanoFilter().getXmax()) {
			if (!(parent.getNanoFilter().getYParameter().isPresent())) {
				return true;
			}
			else if (y + 1 > parent.getNanoFilter().getYmin()
					&& y - 1 < parent.getNanoFilter().getYmax()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A pixel test: x from -1 to 299 and, on 2D plots, y from 0 to 300, both inclusive.
	 */
	private boolean isWithinPixel(double x, double y) {
		if (x + 1 >= 0
				&& x + 1 <= 300.0) {
			if (!(parent.getNanoFilter().getYParameter().isPresent())) {
				return true;
			}
			else if (y >= 0
					&& y <= 300.0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells whether a quadrant or side sub gate overlaps the view by comparing its edges with the
	 * view bounds; any other gate type gives false. Example: an upper-left quadrant whose x max is
	 * at or left of the view's x min is out of view.
	 */
	private boolean checkGateInView(NanoGate gate) {
		if (gate.subGateType == NanoGate.SubGateType.UPLEFT) {
			if (gate.getGateXMax() <= parent.getNanoFilter().getXmin()
					|| gate.getGateYMin() >= parent.getNanoFilter().getYmax()) {
				return false;
			}
			else {
				return true;
			}
		}
		else if (gate.subGateType == NanoGate.SubGateType.UPRIGHT) {
			if (gate.getGateXMin() >= parent.getNanoFilter().getXmax()
					|| gate.getGateYMin() >= parent.getNanoFilter().getYmax()) {
				return false;
			}
			else {
				return true;
			}
		}
		else if (gate.subGateType == NanoGate.SubGateType.LOWLEFT) {
			if (gate.getGateXMax() <= parent.getNanoFilter().getXmin()
					|| gate.getGateYMax() <= parent.getNanoFilter().getYmin()) {
				return false;
			}
			else {
				return true;
			}
		}
		else if (gate.subGateType == NanoGate.SubGateType.LOWRIGHT) {
			if (gate.getGateXMin() >= parent.getNanoFilter().getXmax()
					|| gate.getGateYMax() <= parent.getNanoFilter().getYmin()) {
				return false;
			}
			else {
				return true;
			}
		}
		else if (gate.subGateType == NanoGate.SubGateType.LEFT) {
			// A left side is visible while its right end is at or right of the view's x min. A
			// right side is visible while its left end is left of the view's x max.
			if (gate.rightEnd1d >= parent.getNanoFilter().getXmin()) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (gate.subGateType == NanoGate.SubGateType.RIGHT) {
			if (gate.leftEnd1d >= parent.getNanoFilter().getXmax()) {
				return false;
			}
			else {
				return true;
			}
		}
		return false;
	}

    /**
     * This is called when the user stops drawing the polygon
     */
    private void finishPolygon() {

        // set the ID of the gate.
        parent.getCurrentNanoGate().gateID = parent.getParentPanel().parentGallery.gateID;
        // Blocking windows are closed before the name dialog opens, as in the other naming paths.
        parent.getParentPanel().parentGallery.closeBlockingWindows();

        String gate_name = HelperMethods.JFXInputDialog("Name gate", null, "Gate name: ", "P"
                + parent.getParentPanel().parentGallery.gateID);

        // Cancel drops the polygon, leaves polygon mode and re-enables the buttons without
        // advancing the ID counter.
        if (gate_name == null) {
            parent.setCurrentNanoGate(null);
            parent.zoomx1 = -1;
            parent.zoomx2 = -1;
            parent.zoomy1 = -1;
            parent.zoomy2 = -1;
            parent.mouseMode = NanoGraph.MouseMode.NORMAL;
            parent.getParentPanel().enableButton("rgate");
            parent.getParentPanel().enableButton("gate");
            parent.getParentPanel().enableButton("1Dgate");
            parent.getParentPanel().enableButton("vertGate");
            parent.polyGateUse = false;
            return;
        }

        parent.getCurrentNanoGate().setGateType(NanoGate.GateType.POLYGON);
        parent.getParentPanel().parentGallery.gateID++;

        // set the name of the gate as per the user dialog
        parent.getCurrentNanoGate().setName(gate_name);

        // Set polygon gate's current mouse pos to first point to make polygon complete.
        parent.getCurrentNanoGate().updateLastPoint(parent.getCurrentNanoGate().polygon.xpoints[0],
                parent.getCurrentNanoGate().polygon.ypoints[0]);

        // adds the gate to the owner's gates
        parent.getParentPanel().getOwner().getGates().add(parent.getCurrentNanoGate());

        // adds the gate to the filter
        parent.nanoFilter.addGate(parent.getCurrentNanoGate());

        // reset the current nanogate
        parent.setCurrentNanoGate(null);

        // return to normal mouse mode (gate created now)
        parent.mouseMode = NanoGraph.MouseMode.NORMAL;

        // enable buttons which were disabled
        parent.getParentPanel().enableButton("rgate");
        parent.getParentPanel().enableButton("gate");
        parent.getParentPanel().enableButton("1Dgate");
        parent.getParentPanel().enableButton("vertGate");

        // adds to parent panel and refresh all
        parent.getParentPanel().parentUpdateAll();

        // The drawing flag is cleared last, after the refresh.
        parent.polyGateUse = false;
    }

    /**
     * The function will determine the point scale for the graph
     *
     * @return enum representing the scale
     */
    private synchronized PointScale determinePointsScale() {
        // This panel's Plot Specs choice wins, then the global setting in NanoGUIModel. Only when
        // both are NONE does the displayed point count decide. Example: 150 points give
        // FIVE_TIMES, 20 give SEVEN_TIMES, and 751 or 0 give NONE.
        if (!pointScaleSettings.equals(PointScale.NONE)) {
            return pointScaleSettings;
        }
        if (!NanoGUIModel.getPointScaleSettings().equals(PointScale.NONE)) {
            return NanoGUIModel.getPointScaleSettings();
        }
        if (parent.getNanoFilter().getCurrentlyDisplayedPointsAmount() == 0) {
            return PointScale.NONE;
        }
        int pointAmount = parent.getNanoFilter().getCurrentlyDisplayedPointsAmount();
        if (0 < pointAmount && pointAmount <= POINTS_AMOUNT_TO_SCALE_UP_INTO_SEVEN_TIMES) {
            return PointScale.SEVEN_TIMES;
        } else if (0 < pointAmount && pointAmount <= POINTS_AMOUNT_TO_SCALE_UP_INTO_FIVE_TIMES) {
            return PointScale.FIVE_TIMES;
        } else if (0 < pointAmount && pointAmount <= POINTS_AMOUNT_TO_SCALE_UP_INTO_THREE_TIMES) {
            return PointScale.THREE_TIMES;
        } else {
            return PointScale.NONE;
        }
    }

    /**
     * Redraws in layers: the data first (its painters refill the background), then the optional
     * blue tint, the saved gates, the gate being drawn or edited, and the zoom box on top. When
     * drawData returns early on an empty overlay, the gates are still drawn over the gray.
     */
    public void repaint() {

        drawData();

        if (highlightBlue) {
            graphicsContext.setFill(convertToFXColor(NANO_BLUE_TRANS));
            graphicsContext.fillRect(0, 0, this.getWidth(), this.getHeight());
        }

        drawGates();
        drawActiveGate();
        drawZoomBox();
    }

    /**
     * Main GraphPanel refresh/update function.
     *
     * The function will check for: 1D graphs
     *
     * 2D contour graphs
     *
     * 1D and 2D multi overlay, filled gray if there is no overlay data
     */
    private void drawData() {

        if (is1DGraph) {
            // A non-overlay 1D plot draws the single file. An overlay with no data is filled light
            // gray and draws nothing else.
            if (!parent.getParentPanel().getIsOverlay()) {
                draw1DGraph();
            } else {
                if (gDList.isEmpty()) {
                    graphicsContext.setFill(javafx.scene.paint.Color.LIGHTGRAY);
                    graphicsContext.fillRect(0, 0, getWidth(), getHeight());
                    return;
                }
                draw1DMultiGraph();
            }
        } else {
            // The contour check comes before the overlay check, so a loaded contour map takes
            // priority on 2D plots.
            if (isContour && isContourLoaded) {
                draw2DContourGraph(contourMap);
            } else if (!parent.getParentPanel().getIsOverlay()) {
                draw2DGraph(determinePointsScale());
            } else {

                // no overlay data to draw
                if (gDList.isEmpty()) {
                    graphicsContext.setFill(javafx.scene.paint.Color.LIGHTGRAY);
                    graphicsContext.fillRect(0, 0, getWidth(), getHeight());
                    return;
                }
                draw2DMultiGraph(determinePointsScale());
            }
        }

    }

    public double getSmoothEpison() {
        return curEpsilon;
    }

    /**
     * Stores the value as given, without the percentage conversion that setSmoothEpison applies.
     */
    public void setSmoothEpisonDirectly(double d) {
        curEpsilon = d;
    }

    /**
     * Maps a 0 to 100 percentage onto 0 to maxEpsilon - 1: 50 gives 0.5 * 39 = 19.5. It does not
     * repaint.
     */
    public void setSmoothEpison(double d) {
        d = (d / 100) * (maxEpsilon - 1);
        curEpsilon = d;
    }

    public double getSmoothPctConverter() {
        return binInterval;
    }

    /**
     * Only binInterval changes. maxEpsilon and curEpsilon were derived from it at construction and
     * are not recomputed here.
     */
    public void setSmoothPctConverter(double smoothPctConverter) {
        this.binInterval = smoothPctConverter;
    }

    public boolean isToggleGridLine() {
        return toggleGridLine;
    }

    public void setToggleGridLine(boolean toggleGridLine) {
        this.toggleGridLine = toggleGridLine;
    }

    /**
     * Converter
     *
     * Converts an AWT color to a FX color
     *
     * @param awtColor the color
     * @return the FX colored version
     */
    private javafx.scene.paint.Color convertToFXColor(final Color awtColor) {
        // An AWT colour's hashCode is its packed ARGB value, so each distinct colour has its own
        // key.
        final int hashCode = awtColor.hashCode();
        // if we already converted it, pull it from the map
        if (colorMap.containsKey(hashCode)) {
            return colorMap.get(hashCode);
        }
        // compute the out
        final javafx.scene.paint.Color fxColor = convertColor(awtColor);
        // store it in the map
        colorMap.put(hashCode, fxColor);
        // return it
        return fxColor;
    }

    /**
     * Converts the color from the specified components (0-255)
     *
     * @param red red component
     * @param green green component
     * @param blue blue component
     * @param opacity alpha component
     * @return the FX color
     */
    private javafx.scene.paint.Color convertToFXColor(final int red, final int green, final int blue, final int opacity) {
        // This overload keys the shared cache by Objects.hash of the four components. AWT Color
        // rejects any component outside 0 to 255.
        final int hashCode = Objects.hash(red, green, blue, opacity);
        if (colorMap.containsKey(hashCode)) {
            return colorMap.get(hashCode);
        }
        final Color awtColor = new Color(red, green, blue, opacity);
        final javafx.scene.paint.Color fxColor = convertColor(awtColor);
        colorMap.put(hashCode, fxColor);
        return fxColor;
    }

    /**
     * Helper function
     *
     * Converts an AWT color (swing) to a JavaFx color
     *
     * @param awtColor the AWT color
     * @return the FX color
     */
    private static javafx.scene.paint.Color convertColor(final Color awtColor) {
        final int r = awtColor.getRed();
        final int g = awtColor.getGreen();
        final int b = awtColor.getBlue();
        final int a = awtColor.getAlpha();
        // Scales alpha from 0-255 to an opacity of 0-1: alpha 200 becomes about 0.784.
        final double opacity = a / 255.0;
        return javafx.scene.paint.Color.rgb(r, g, b, opacity);
    }

    /**
     *
     * Direct accessor the the menu item which contains the checkbox for the
     * toggling of the contour lines
     *
     * @return menu item
     */
    public CheckMenuItem getSmoothLines() {
        return smoothLines;
    }

    /**
     * Direct accessor to the sub menu item within the graph menu which contains
     * the contour size and such.
     *
     * @return menu item
     */
    public MenuItem getSmoothLinesOptions() {
        return smoothLinesOptions;
    }

    /**
     * Sets whether the plot is drawn with a translucent blue highlight.
     *
     * @param highlightBlue true to highlight the plot
     */
    public void setHighlightBlue(boolean highlightBlue) {
        // The highlight takes effect at the next repaint.
        this.highlightBlue = highlightBlue;
    }

    // MOUSE EVENTS
    private void onMouseReleased(MouseEvent evt) {
        pmouseReleased(evt);
    }

    private void onMousePressed(MouseEvent evt) {
        pmousePressed(evt);
    }

    private void onMouseMoved(MouseEvent evt) {
        pmouseMoved(evt);
    }

    private void onMouseDragged(MouseEvent evt) {
        pmouseDragged(evt);
    }

    /**
     * Ask for confirmation, then delete all plots and gates.
     */
    private static void confirmDeleteAllPlots(NanoGraph parent, ActionEvent e) {
        // 0 is "Yes"; any other answer leaves all plots and gates in place.
        int rtn = HelperMethods.JFXTwoOptionSelect("Potential Side Effects Continue?", null, "Do you want to delete all plots and gates?", "Yes", "No");
        if (rtn == 0) {
            parent.getParentPanel().parentGallery.deleteAllPlots();
        }
    }

    /**
     * Create new plotter (a duplicate of this one).
     */
    private static void duplicateCurrentPlot(NanoGraph parent, ActionEvent e) {
        // Passes all of the filter's gates, a null gate and true, whereas the double-click copy
        // passes a chosen gate and false.
        parent.getParentPanel().parentGallery.duplicatePlotter(parent.getParentPanel(), null, parent.nanoFilter.getGates(), true);
    }

    private void showSmoothDialog(ActionEvent e) {
        // Marks the dialog as modified before showing it, unlike the toggle path. The repaint
        // after it returns draws with whatever smoothing value is now set.
        dlg.setModified(true);
        dlg.showDialog();
        repaint();

    }

    /**
     * toggleSmoothLines The following is if we are toggling the smooth lines on
     * and off
     */
    private void toggleSmoothLinesAction(ActionEvent e) {
        // Turning smoothing on enables the options item, shows the dialog as unmodified and
        // repaints. Turning it off only disables the item, so the smoothed look stays until the
        // next repaint.
        toggleSmoothLines = smoothLines.isSelected();
        if (toggleSmoothLines) {
            smoothLinesOptions.setDisable(false);
            dlg.setModified(false);
            dlg.showDialog();
            repaint();
        } else {
            smoothLinesOptions.setDisable(true);
        }
    }

    /**
     * toggleNormalize
     *
     * @param e the action event
     */
    private void toggleNormalizeAction(ActionEvent e) {
        // Only the flag changes; the overlay redraws with it at the next repaint.
        normalizeLine = normalizeLines.isSelected();
    }

    // plot menu - toggle gridlines in plot
    private void toggleGridAction(ActionEvent e) {
        toggleGridLine = gridLines.isSelected();
    }
    
    // plot menu - click Specs, dialog for plot specs
    private void showPlotSpecsDialog(NanoGraph parent, ActionEvent e) {

        // The local dlg here hides the smoothing-dialog field of the same name. The dialog is
        // prefilled with the current bounds, maxOverrideVal and this panel's point scale; null
        // specs mean it was cancelled.
        PlotSpecsDialogFX dlg = new PlotSpecsDialogFX(parent, new GraphCornerPts(parent.nanoFilter.getXmin(),
                parent.nanoFilter.getXmax(),
                parent.nanoFilter.getYmin(),
                parent.nanoFilter.getYmax(),
                (int) parent.maxOverrideVal,
                pointScaleSettings),
                NanoGUIModel.getPointsToDisplay());
        dlg.showDialog();
        if (dlg.getGraphSpecs() == null) {
            return;
        }
        // For a 1D plot, the view pushed on the zoom list keeps highestEventCount as its histogram
        // height; 2D plots store 0.
        int histoHeight = 0;
        if (!parent.nanoFilter.getYParameter().isPresent()) {
            histoHeight = parent.highestEventCount;
        }
        // push the parent zoom settings into graph corner points
        GraphCornerPts zoomSetting = new GraphCornerPts(parent.nanoFilter.getXmin(),
                parent.nanoFilter.getXmax(),
                parent.nanoFilter.getYmin(),
                parent.nanoFilter.getYmax(),
                histoHeight,
                pointScaleSettings);
        // push it on a stack
        parent.getZoomList().push(zoomSetting);

        // get the new settings from the dialog
        GraphCornerPts newSpecs = dlg.getGraphSpecs();

        if (!parent.nanoFilter.getYParameter().isPresent()) {
            newSpecs.setHistoHeight(newSpecs.getYmax());
        }
        newSpecs.setHistoHeight(histoHeight);

        // reset the parent zoom params
        parent.nanoFilter.setXMin(newSpecs.getXmin());
        // The new bounds go to the filter and the refresh points. zoomPlotSpecsCleanup then
        // finishes the change before the repaint.
        parent.nanoFilter.setXMax(newSpecs.getXmax());
        parent.nanoFilter.setYMin(newSpecs.getYmin());
        parent.nanoFilter.setYMax(newSpecs.getYmax());

        // set the refresh parameters in the parent graph
        parent.zoomRefreshA.x = newSpecs.getXmin();
        parent.zoomRefreshB.x = newSpecs.getXmax();
        parent.zoomRefreshA.y = newSpecs.getYmin();
        parent.zoomRefreshB.y = newSpecs.getYmax();

        // The chosen scale becomes this panel's override for determinePointsScale.
        pointScaleSettings = dlg.getGraphSpecs().getPointScale();

        // let the parent finish the plot specs change
        parent.zoomPlotSpecsCleanup();

        // force repaint
        repaint();
    }

    // save image to file
    private static void saveImageToFile(NanoGraph parent, ActionEvent e) {
        // Writes a PNG with ImageIO. A null file means the user cancelled. A write failure shows a
        // message and prints the stack trace.
        BufferedImage img = parent.getCopyImage(true, true);
        File output = Dialogs.getSaveFileFX(".png", "Select Location");
        if (output == null) {
            return;
        }
        try {
            ImageIO.write(img, "png", output);
        } catch (IOException e1) {
            HelperMethods.getInstance().JFXInformationDialogModal("Invalid filename, or location permission.  If problem persists, contact support@company.example");
            UtilityMethods.printStackTrace(e1);
        }
    }

    // copy image to system clipboard
    private static void copyImageFull(NanoGraph parent, ActionEvent e) {
        // ImageSelection wraps the image for the AWT system clipboard. The null owner means no
        // lost-ownership callback.
        ImageSelection imgSel = new ImageSelection(parent.getCopyImage(true, true));
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
    }

    // copy image to system clipboard
    private static void copyImageGated(NanoGraph parent, ActionEvent e) {
        ImageSelection imgSel = new ImageSelection(parent.getCopyImage(true, false));
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
    }

    // copy image to system clipboard
    private static void copyImagePlain(NanoGraph parent, ActionEvent e) {
        ImageSelection imgSel = new ImageSelection(parent.getCopyImage(false, false));
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
    }

    /**
     * Rename the gates.
     */
    private void renameGates(NanoGraph parent, ActionEvent e) {
        // Does nothing without a current gate. Quad and vertical gates use the same grid dialogs
        // and duplicate checks as creation and apply the names only on OK.
        if (parent.getCurrentNanoGate() != null) {
            String newName = "";
            if (parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.QUAD) {
                parent.getParentPanel().parentGallery.closeBlockingWindows();
                final GridPane grid = new GridPane();

                final TextField uL = new TextField(parent.getCurrentNanoGate().upperLeft.getName());
                final TextField uR = new TextField(parent.getCurrentNanoGate().upperRight.getName());
                final TextField lL = new TextField(parent.getCurrentNanoGate().lowerLeft.getName());
                final TextField lR = new TextField(parent.getCurrentNanoGate().lowerRight.getName());

                grid.setHgap(10);
                grid.setVgap(10);
                grid.add(new Label("Upper Left Name : "), 0, 0);
                grid.add(uL, 1, 0);
                grid.add(new Label("Upper Right Name : "), 3, 0);
                grid.add(uR, 4, 0);
                grid.add(new Label("Lower Left Name : "), 0, 1);
                grid.add(lL, 1, 1);
                grid.add(new Label("Lower Right Name : "), 3, 1);
                grid.add(lR, 4, 1);

                int n = HelperMethods.JFXTwoOptionSelectWithGrid("Name Gates", null, null, grid, "OK", "Cancel");
                boolean passedDupCheck = false;
                boolean duplicate;
                while (!passedDupCheck) {
                    duplicate = isDuplicateQuadGateName(parent.getCurrentNanoGate(), uL.getText(), uR.getText(), lL.getText(), lR.getText());
                    if (!duplicate) {
                        passedDupCheck = true;
                    } else {
                        n = HelperMethods.JFXTwoOptionSelectWithGrid("Name Gates", null, null, grid, "OK", "Cancel");
                        if (n != 0) {
                            break;
                        }
                    }
                }
                if (n == 0) {
                    parent.getCurrentNanoGate().upperLeft.setName(uL.getText());
                    parent.getCurrentNanoGate().upperRight.setName(uR.getText());
                    parent.getCurrentNanoGate().lowerLeft.setName(lL.getText());
                    parent.getCurrentNanoGate().lowerRight.setName(lR.getText());
                }
            } else if (parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.VERTICAL) {
                parent.getParentPanel().parentGallery.closeBlockingWindows();
                final GridPane grid = new GridPane();
                final TextField leftGate = new TextField(parent.getCurrentNanoGate().leftGate.getName());
                final TextField rightGate = new TextField(parent.getCurrentNanoGate().rightGate.getName());

                grid.setHgap(10);
                grid.setVgap(10);
                grid.add(new Label("Left Gate Name : "), 0, 0);
                grid.add(leftGate, 1, 0);
                grid.add(new Label("Right Gate Name : "), 0, 1);
                grid.add(rightGate, 1, 1);

                int n = HelperMethods.JFXTwoOptionSelectWithGrid("Name Gates", null, null, grid, "OK", "Cancel");
                boolean passedDupCheck = false;
                boolean duplicate;
                while (!passedDupCheck) {
                    duplicate = isDuplicateGateName(parent.getCurrentNanoGate(), leftGate.getText());
                    duplicate = duplicate || isDuplicateGateName(parent.getCurrentNanoGate(), rightGate.getText());
                    duplicate = duplicate || leftGate.getText().equalsIgnoreCase(rightGate.getText());
                    if (!duplicate) {
                        passedDupCheck = true;
                    } else {
                        n = HelperMethods.JFXTwoOptionSelectWithGrid("Name Gates", null, null, grid, "OK", "Cancel");
                        if (n != 0) {
                            break;
                        }
                    }
                }
                if (n == 0) {
                    parent.getCurrentNanoGate().leftGate.setName(leftGate.getText());
                    parent.getCurrentNanoGate().rightGate.setName(rightGate.getText());
                }
            } else {
                // Other gates are asked until the name is non-empty. A clash asks again with the
                // rejected name prefilled, and cancel (null) leaves the name unchanged. The gate's
                // current name is accepted, because the gate itself is excluded from the duplicate
                // check.
                while (newName.length() == 0) {
                    newName = HelperMethods.JFXInputDialog("Rename", null, "Rename Gate: ", parent.getCurrentNanoGate().getName());
                    while (isDuplicateGateName(parent.getCurrentNanoGate(), newName)) {
                        newName = HelperMethods.JFXInputDialog("Gate Name Already In Use, Please Choose Another", null, "Rename Gate: ", newName);
                    }
                    if (newName == null) {
                        return;
                    }
                }
                parent.getCurrentNanoGate().setName(newName);
            }
            // force a refresh on all panels, tables, etc.
            parent.getParentPanel().parentUpdateAll();
            repaint();
        }
    }

	/**
	 * Deletes the current gate, after confirmation if other gates depend on it. It removes the
	 * gate from sorting, from the owner and from the panel, and deletes the sub gates of compound
	 * types. It then tells every plot that the include-gates set changed and repaints.
	 */
	private void handleDeleteGate(NanoGraph parent, ActionEvent e)
	{
		if(parent.getCurrentNanoGate() != null)
		{
			boolean cancelDelete = false;
			// Confirmation is asked only when the gate reference model reports dependent gates;
			// any answer other than "Yes" cancels.
			if (this.gui.getGalleryUsed().getGateRefModel().reverseLookupChildren(parent.getCurrentNanoGate())) {
				int rtn = HelperMethods.JFXTwoOptionSelect("Potential Side Effects Continue?", null, "Deleting this gate will also change other gates which are dependent on this gate.  Continue?", "Yes", "No");
				if (rtn == 0) {
					cancelDelete = false;
				} else {
					cancelDelete = true;
				}
			}
			if (cancelDelete) {
				return;
			}
			SortingControlsModel sortingControlsModel = gui.getSortingControlsController().getModel();
			// check sort stage
			if (sortingControlsModel.getG1Gates().contains(parent.getCurrentNanoGate())) {
				if (sortingControlsModel.getG1Gates().size() > 1) {
					sortingControlsModel.getG1Gates().remove(parent.getCurrentNanoGate());
				}
			} else if (sortingControlsModel.getG2Gates().contains(parent.getCurrentNanoGate())) {
				if (sortingControlsModel.getG2Gates().size() > 1) {
					sortingControlsModel.getG2Gates().remove(parent.getCurrentNanoGate());
				}
			} else if (sortingControlsModel.getG3Gates().contains(parent.getCurrentNanoGate())) {
				if (sortingControlsModel.getG3Gates().size() > 1) {
					sortingControlsModel.getG3Gates().remove(parent.getCurrentNanoGate());
				}
			} else if (sortingControlsModel.getG4Gates().contains(parent.getCurrentNanoGate())) {
				if (sortingControlsModel.getG4Gates().size() > 1) {
					sortingControlsModel.getG4Gates().remove(parent.getCurrentNanoGate());
				}
			} else {
				if (sortingControlsModel.getG5Gates().contains(parent.getCurrentNanoGate())) {
					if (sortingControlsModel.getG5Gates().size() > 1) {
						sortingControlsModel.getG5Gates().remove(parent.getCurrentNanoGate());
					}
				}
			}									
					
			// Compound gates delete their sub gates first and reset the graph's counter and
			// drawing flag for that type.
			if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.VERTICAL)
			{
				parent.getCurrentNanoGate().vertDeleteGates(gui, parent.getParentPanel().parentGallery);
				parent.vertGateCount = 0;
				parent.vertGateUse = false;
				
			}
			else if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.QUAD)
			{
				parent.getCurrentNanoGate().quadDeleteGates(gui, parent.getParentPanel().parentGallery);
				parent.quadGateCount = 0;
				parent.quadGateUse = false; 
			}
			
			// Each removal call reads the gate from the parent, so the current gate is cleared
			// only after all of them have run.
			parent.getParentPanel().setIncludeEnlargedGate(false);
			parent.getParentPanel().getOwner().getGates().remove(parent.getCurrentNanoGate());
			parent.getParentPanel().getOwner().getSortingControlsController().deleteSortGate(parent.getCurrentNanoGate());
			parent.getParentPanel().parentDeleteGate(parent.getCurrentNanoGate());
			parent.getParentPanel().getOwner().getSortingControlsController().clearNGS(null);
			parent.setCurrentNanoGate(null);
			parent.getParentPanel().parentUpdateAll();
			
			for(final NanoPlotterPanel plot : NanoGallery.plots)
			{
				plot.topGraphPanel.notifyIncludeGatesChanged();
			}
			repaint();
		}
	}

	
	/**
	 * For quad and vertical gates, the chosen sub gate becomes the current gate and stays
	 * selected; cancelling that choice returns before the colour dialog. A null colour from the
	 * chooser changes nothing; otherwise the gate is recoloured and registered with the gallery's
	 * coloured-gate model.
	 */
	private void handleColorGate(NanoGraph parent, ActionEvent e)
	{
		if(parent.getCurrentNanoGate() == null)
			return;
		
		//If it is a quad gate, we need to select which gate to apply the color to
		if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.QUAD)
		{
			
			int n = HelperMethods.JFXFourOptionSelect("Color your gates!", null, "Which gate to apply color to?", "Upper Left", "Upper Right", "Lower Left", "Lower Right", "Cancel");
			
			if (n==0)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().upperLeft);
			}
			else if (n==1)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().upperRight);
			}
			else if (n==2)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().lowerLeft);
			}
			else if (n==3)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().lowerRight);
			}
			else
			{
				return;
			}
		}
		else if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.VERTICAL)
		{
			
			int n = HelperMethods.JFXThreeOptionSelect("Color your gates!", null, "Which gate to apply color to?", "Left", "Right", "Cancel");
			
			if (n==0)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().leftGate);
			}
			else if (n==1)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().rightGate);
			}
			else
			{
				return;
			}
		}

		NanoColorEditorFX colorChooser = new NanoColorEditorFX();
		colorChooser.showDialog();
		Color chosenColor = colorChooser.getSelectedColor();
			
		if(chosenColor == null)
			return;
		
		parent.getCurrentNanoGate().setC(chosenColor);
		
		parent.getParentPanel().getOwner().getGalleryUsed().getColoredGateModel().addColoredGate(parent.getCurrentNanoGate());
		
		parent.getParentPanel().parentUpdateAll();
		
		repaint();
	}
	
	
	/**
	 * Resets the gate, and each sub gate of a compound gate, to black and removes them from the
	 * coloured-gate model. The method is static and does not repaint, so the change shows at the
	 * next refresh.
	 */
	private static void handleClearColor(NanoGraph parent, ActionEvent e)
	{
		if(parent.getCurrentNanoGate() == null)
			return;
		
		parent.getCurrentNanoGate().setC(Color.BLACK);
		if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.QUAD)
		{
			
			parent.getParentPanel().getOwner().getGalleryUsed().getColoredGateModel().removeColoredGate(parent.getCurrentNanoGate().lowerLeft);
			parent.getCurrentNanoGate().lowerLeft.setC(Color.BLACK);
			parent.getParentPanel().getOwner().getGalleryUsed().getColoredGateModel().removeColoredGate(parent.getCurrentNanoGate().lowerRight);
			parent.getCurrentNanoGate().lowerRight.setC(Color.BLACK);
			parent.getParentPanel().getOwner().getGalleryUsed().getColoredGateModel().removeColoredGate(parent.getCurrentNanoGate().upperLeft);
			parent.getCurrentNanoGate().upperLeft.setC(Color.BLACK);
			parent.getParentPanel().getOwner().getGalleryUsed().getColoredGateModel().removeColoredGate(parent.getCurrentNanoGate().upperRight);
			parent.getCurrentNanoGate().upperRight.setC(Color.BLACK);
		}
		else if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.VERTICAL)
		{
			parent.getParentPanel().getOwner().getGalleryUsed().getColoredGateModel().removeColoredGate(parent.getCurrentNanoGate().leftGate);
			parent.getCurrentNanoGate().leftGate.setC(Color.BLACK);
			parent.getParentPanel().getOwner().getGalleryUsed().getColoredGateModel().removeColoredGate(parent.getCurrentNanoGate().rightGate);
			parent.getCurrentNanoGate().rightGate.setC(Color.BLACK);
		}
		parent.getCurrentNanoGate().setC(Color.BLACK);
		parent.getParentPanel().getOwner().getGalleryUsed().getColoredGateModel().removeColoredGate(parent.getCurrentNanoGate());
	}


	
	/**
	 * Uses the same sub-gate choice as colouring. The gate is flagged larger, its plotter's
	 * includeEnlargedGate is set to true, and it is registered in the enlarged-gate model before
	 * the refresh.
	 */
	private void handleEnlargeGate(NanoGraph parent, ActionEvent e)
	{
		if(parent.getCurrentNanoGate() == null)
			return;
		
		
		
		//If it is a quad gate, we need to select which gate to make larger
		if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.QUAD)
		{
			
			int n = HelperMethods.JFXFourOptionSelect("Make larger your gates!", null, "Which gate to make points larger?", "Upper Left", "Upper Right", "Lower Left", "Lower Right", "Cancel");
			
			if (n==0)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().upperLeft);
			}
			else if (n==1)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().upperRight);
			}
			else if (n==2)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().lowerLeft);
			}
			else if (n==3)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().lowerRight);
			}
			else
			{
				return;
			}
		}
		else if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.VERTICAL)
		{
		
			int n = HelperMethods.JFXThreeOptionSelect("Make larger your gates!", null, "Which gate to make points larger?", "Left", "Right", "Cancel");
			
			if (n==0)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().leftGate);
			}
			else if (n==1)
			{
				parent.setCurrentNanoGate(parent.getCurrentNanoGate().rightGate);
			}
			else
			{
				return;
			}
		}
		
		parent.getCurrentNanoGate().setLarger(true);
		parent.getCurrentNanoGate().plotter.setIncludeEnlargedGate(true);
		
		parent.getParentPanel().getOwner().getGalleryUsed().getEnlargedGateModel().addEnlargedGate(parent.getCurrentNanoGate());
			
		parent.getParentPanel().parentUpdateAll();
			
		repaint();
	}
	
	/**
	 * Clears the enlarge flag on the gate and on each sub gate of a compound gate, removes them
	 * from the enlarged-gate model and sets this panel's includeEnlargedGate to false before
	 * refreshing.
	 */
	private static void handleClearEnlarge(NanoGraph parent, ActionEvent e)
	{
		if(parent.getCurrentNanoGate() == null)
			return;
		
		parent.getCurrentNanoGate().setLarger(false);
		
		if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.QUAD)
		{
			
			parent.getParentPanel().getOwner().getGalleryUsed().getEnlargedGateModel().removeEnlargedGate(parent.getCurrentNanoGate().lowerLeft);
			parent.getCurrentNanoGate().lowerLeft.setLarger(false);
			parent.getParentPanel().getOwner().getGalleryUsed().getEnlargedGateModel().removeEnlargedGate(parent.getCurrentNanoGate().lowerRight);
			parent.getCurrentNanoGate().lowerRight.setLarger(false);
			parent.getParentPanel().getOwner().getGalleryUsed().getEnlargedGateModel().removeEnlargedGate(parent.getCurrentNanoGate().upperLeft);
			parent.getCurrentNanoGate().upperLeft.setLarger(false);
			parent.getParentPanel().getOwner().getGalleryUsed().getEnlargedGateModel().removeEnlargedGate(parent.getCurrentNanoGate().upperRight);
			parent.getCurrentNanoGate().upperRight.setLarger(false);
		}
		else if(parent.getCurrentNanoGate().getGateType() == NanoGate.GateType.VERTICAL)
		{
			parent.getParentPanel().getOwner().getGalleryUsed().getEnlargedGateModel().removeEnlargedGate(parent.getCurrentNanoGate().leftGate);
			parent.getCurrentNanoGate().leftGate.setLarger(false);
			parent.getParentPanel().getOwner().getGalleryUsed().getEnlargedGateModel().removeEnlargedGate(parent.getCurrentNanoGate().rightGate);
			parent.getCurrentNanoGate().rightGate.setLarger(false);
		}
		
		parent.getCurrentNanoGate().setLarger(false);
		parent.getParentPanel().setIncludeEnlargedGate(false);
		
		parent.getParentPanel().getOwner().getGalleryUsed().getEnlargedGateModel().removeEnlargedGate(parent.getCurrentNanoGate());		
		parent.getParentPanel().parentUpdateAll();
	}
	/**
	 * A class for keeping calculations for exponential moving averages.
	 * Calling `average` with a number registers the number and returns
	 * the current exponential moving average of the numbers registered
	 * so far.
	 */
	private class ExponentialMovingAverage
	{
		// Weight between 0 and 1 to assign to the current
		// value of measurement.
		private double alpha;
		/**
		 * Null until the first value arrives; that first value is returned unchanged and seeds the
		 * average.
		 */
		private Double oldValue;
		
		/**
		 * In this class, alpha is 1 - curEpsilon / maxEpsilon: 0.999375 at construction, down to
		 * 0.025 at a 100% smoothing setting.
		 */
		public ExponentialMovingAverage(double alpha)
		{
			this.alpha = alpha;
		}
		
		public double average(double value)
		{
			if (oldValue == null)
			{
				oldValue = value;
				return value;
			}
			
			// Each later value moves the average by alpha times the gap. Example: with alpha 0.5,
			// 100 then 200 gives 150, and another 200 gives 175; alpha 1 returns each value
			// unchanged.
			double newValue = oldValue + alpha * (value - oldValue);
			oldValue = newValue;
			return newValue;
		}
	}
}
