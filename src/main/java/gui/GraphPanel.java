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

public class GraphPanel extends Canvas {
	private static final Logger log = LogManager.getLogger(GraphPanel.class);
	protected WritableImage writeableImage = null;

	public boolean is1DGraph;
	private boolean toggleGridLine;
	public boolean toggleSmoothLines;

	public SmoothSpecsDialogFX dlg;

	private double binInterval = 1;
	private double maxBinSize = 40;
	/**
	 * Initialisers run in order, so these derived values must stay below their inputs. With the
	 * defaults, maxEpsilon = 40 / 1 = 40 and curEpsilon = 1 / 40 = 0.025.
	 */
	private double maxEpsilon = maxBinSize / binInterval;
	private double curEpsilon = binInterval / maxEpsilon;

	private final GraphicsContext graphicsContext = this.getGraphicsContext2D();

	private double colMax;
	private volatile Point selectedSingleCell;
	public NanoGraph parent;
	public ContextMenu gmenu;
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

	private int[] colArray;
	private int[] red;
	private int[] green;
	private int[] blue;
	private boolean normalizeLine;

	private int[][] colArray2;
	private int[][] red2;
	private int[][] green2;
	private int[][] blue2;
	private boolean[][] large2;
	private NanoGUI gui_2;
	public boolean isResetLabel;
	private static final int POINTS_AMOUNT_TO_SCALE_UP_INTO_SEVEN_TIMES = 20;
	private static final int POINTS_AMOUNT_TO_SCALE_UP_INTO_FIVE_TIMES = 300;
	private static final int POINTS_AMOUNT_TO_SCALE_UP_INTO_THREE_TIMES = 750;

	private static final Color NANO_BLUE_TRANS = new Color(27, 117, 188, 80);

	private static final int AVERAGE_PIX_PER_CHAR = 6;
	private PointScale pointScaleSettings = PointScale.NONE;

	private final ConcurrentHashMap<Integer, javafx.scene.paint.Color> colorMap = new ConcurrentHashMap<>();

	private DoubleDouble clickPos;

	private DoubleDouble prevMous;
	public boolean isLegend = false;
	private boolean isDraw = false;

	public ArrayList<OverlayGraphData> gDList = new ArrayList<OverlayGraphData>();

	public int[] yVal = new int[309];
	private int count;
	private float frac;
	private float fracr;
	private float fracg;
	private float fracb;
	private int countr;
	private int countg;
	private int countb;
	private float rc = 0;
	private float gc = 0;
	private float bc = 0;

	public boolean isContour;
	public boolean isContourLoaded;
	public ArrayList<ArrayList<ArrayList<Line>>> contourMap = new ArrayList<ArrayList<ArrayList<Line>>>();
	private boolean highlightBlue = false;

	/**
	 * gnr sets whether this is a 1D graph. The parent's panel must already have an owner, because
	 * the constructor dereferences it.
	 */
	public GraphPanel(boolean gnr, NanoGraph _parent, int w, int h) {
		super(w, h);
		is1DGraph = gnr;
		parent = _parent;
		isResetLabel = false;
		gui_2 = ((NanoGraph) parent).getParentPanel().getOwner();

		// Context menu for gates
		gateMenu = new ContextMenu();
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

		reducePoints.setOnAction(e -> _lambda$new$0(_parent, e));

		enlargePoints.setOnAction(e -> _lambda$new$1(_parent, e));

		removeColors.setOnAction(e -> _lambda$new$2(_parent, e));

		colorPoints.setOnAction(e -> _lambda$new$3(_parent, e));

		deleteGate.setOnAction(e -> _lambda$new$4(_parent, e));

		renameGate.setOnAction(e -> _lambda$new$5(_parent, e));

		// Popup menu to do with background of graph
		gmenu = new ContextMenu();
		copyMI = new MenuItem("Copy plot to clipboard");
		gmenu.getItems().add(copyMI);

		copyMI.setOnAction(e -> _lambda$new$6(_parent, e));

		copyMIE = new MenuItem("Copy plot + gates to clipboard");
		gmenu.getItems().add(copyMIE);

		copyMIE.setOnAction(e -> _lambda$new$7(_parent, e));

		copyMIT = new MenuItem("Copy plot + gates + file name to clipboard");
		gmenu.getItems().add(copyMIT);

		copyMIT.setOnAction(e -> _lambda$new$8(_parent, e));

		saveImgFile = new MenuItem("Save Plot Image");
		gmenu.getItems().add(saveImgFile);

		saveImgFile.setOnAction(e -> _lambda$new$9(_parent, e));

		plotSpecsMenuItem = new MenuItem("Plot Specs");
		gmenu.getItems().add(plotSpecsMenuItem);

		plotSpecsMenuItem.setOnAction(e -> _lambda$new$10(_parent, e));

		gridLines = new CheckMenuItem("Toggle Gridlines");
		gmenu.getItems().add(gridLines);

		gridLines.setOnAction(e -> _lambda$new$11(e));

		// Not added to the menu
		normalizeLines = new CheckMenuItem("Normalize Lines (Beta)");

		normalizeLines.setOnAction(e -> _lambda$new$12(e));

		dlg = new SmoothSpecsDialogFX(this, ((NanoGraph)parent).getParentPanel().getOwner());

		smoothLines = new CheckMenuItem("Smooth Lines");

		// Smoothing items appear only on overlay panels. The options item starts disabled.
		if (((NanoGraph)parent).getParentPanel().getIsOverlay()) gmenu.getItems().add(smoothLines);

		smoothLines.setOnAction(e -> _lambda$new$13(e));

		smoothLinesOptions = new MenuItem("Modify Smoothing Factor");

		smoothLinesOptions.setDisable(true);

		if (((NanoGraph)parent).getParentPanel().getIsOverlay()) gmenu.getItems().add(smoothLinesOptions);

		smoothLinesOptions.setOnAction(e -> _lambda$new$14(e));

		duplicatePlots = new MenuItem("Duplicate plot");
		gmenu.getItems().add(duplicatePlots);

		duplicatePlots.setOnAction(e -> _lambda$new$15(_parent, e));

		deletePlots = new MenuItem("Delete all plots");
		gmenu.getItems().add(deletePlots);

		deletePlots.setOnAction(e -> _lambda$new$16(_parent, e));

		this.setOnMouseDragged(evt -> _lambda$new$17(evt));

		this.setOnMouseMoved(evt -> _lambda$new$18(evt));

		this.setOnMousePressed(evt -> _lambda$new$19(evt));

		this.setOnMouseReleased(evt -> _lambda$new$20(evt));

		// Click, enter and exit handlers are cleared, so only press, drag, move and release are
		// handled here.
		this.setOnMouseClicked(null);
		this.setOnMouseEntered(null);
		this.setOnMouseExited(null);

	}


	/**
	 * Returns a direction code from c towards p, 0 to 7 in steps around the compass, with 8 when p
	 * equals c. Diagonals are tested first because the single-axis tests would also match them.
	 * Any NaN coordinate makes every comparison false and yields 8.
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

	private void pmousePressed(MouseEvent evt) {
		// When another plot was current, this plot becomes current first and then the current gate
		// of whatever plot the gallery now reports is cleared. Swapping these calls would clear
		// the wrong plot.
		if (parent.getParentPanel().plotID != gui_2.getGalleryUsed().getCurrent_plot().plotID) {
			// Set self as current
			parent.getParentPanel().setSelfAsCurrent();

			gui_2.getGalleryUsed().getCurrent_plot().getNanoGraph().setCurrentNanoGate(null);
		} else {
			parent.getParentPanel().setSelfAsCurrent();
		}
		NanoGUI.returnGUI().requestFocus();

		DoubleDouble converted = parent.nanoFilter.getGraphPoint(evt.getX(), evt.getY());

		double pointx = converted.x;
		double pointy = converted.y;

		// -1 = none, 1 = left button, 3 = right button (or control-click)
		int mouse_button = -1;

		// Control counts as a right click only when the button is neither primary nor secondary.
		// Any other button leaves -1, which matches no drawing mode below.
		if (evt.getButton() == MouseButton.PRIMARY) {
			mouse_button = 1;
		} else if (evt.getButton() == MouseButton.SECONDARY) {
			mouse_button = 3;
		}

		else if (evt.isControlDown()) {
			mouse_button = 3;
		}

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
				if (parent.nanoFilter.getGates().size() > 0) {
					// The nearest non-sub gate wins, and on a tie the first one found is kept. If
					// every distance is infinite or no gate qualifies, best stays null.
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

					int clickMin = 7;
					int clickDist = 4;
					// A gate is picked only if it is the nearest non-sub gate, closer than
					// clickMin, and the panel allows moving gates. Otherwise the press falls
					// through to label dragging.
					if ((best != null) && (d < clickMin) && (parent.getParentPanel().canMoveGates) && (best.isSubGate == false)) {
						parent.setCurrentNanoGate(best);

						if (mouse_button == 1) {

							int closestVertex = 0;
							closestVertex = parent.getCurrentNanoGate().getClosestVertex((int) evt.getX(), (int) evt.getY(),
									parent.nanoFilter, clickDist);

							// A double click copies the gate to a new plot. For QUAD and VERTICAL
							// gates the user picks one sub gate, and any other dialog result
							// (Cancel) leaves subChoice null so nothing is copied.
							if (evt.getClickCount() == 2) {
								// Double click copies the gate (or a chosen sub gate) to a new plot
								if (NanoGate.GateType.QUAD == best.getGateType()) {
									String gate1 = best.upperLeft.getName();
									String gate2 = best.lowerLeft.getName();
									String gate3 = best.lowerRight.getName();
									String gate4 = best.upperRight.getName();

									String[] options = new String[]{gate1, gate2, gate3, gate4};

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

							// getClosestVertex codes 10, 20 and 30 are reset to vertex 0 and keep
							// NORMAL mode. Code 10 also records the press's distance to the 1D
							// gate ends, in decades when x is log. With ends 10 and 1000 and a
							// press at 100, both distances are 1.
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
								// prevMous is the graph-space anchor that later vertex moves are
								// measured from.
								prevMous = parent.nanoFilter.getGraphPoint(evt.getX(), evt.getY());
							}

							parent.currentVertex = closestVertex;
						}

					} else {
						// Only gates other than QUAD and VERTICAL can have their label dragged.
						// The first gate whose label is hit takes the press.
						for (NanoGate next : parent.nanoFilter.getGates()) {
							if ((next.getGateType() != NanoGate.GateType.QUAD) && (next.getGateType() != NanoGate.GateType.VERTICAL)) {
								boolean move = next.moveLabel(evt.getX(), evt.getY(), parent.nanoFilter, this);

								if (move) {
									parent.setCurrentNanoGate(next);
									parent.mouseMode = NanoGraph.MouseMode.LABEL;

									// This return, like the ones that hide a menu, skips the
									// parentUpdateAll call at the end.
									return;
								}
							}
						}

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
			clickPos = new DoubleDouble(evt.getX(), evt.getY());
			// Zoom keeps the press in screen pixels, not graph units; the release or drag handler
			// sees the same coordinates in clickPos and zoomx1/zoomy1.
			parent.zoomx1 = (int) evt.getX();
			parent.zoomy1 = (int) evt.getY();
		} else if ((parent.mouseMode == NanoGraph.MouseMode.POLYGON) && mouse_button == 1) {
			if (parent.canMoveGates == false)
				return;

			if (parent.getCurrentNanoGate() == null) {
				parent.setCurrentNanoGate(new NanoGate(parent.nanoFilter.getXParameter(), parent.nanoFilter.getYParameter(),
						"NewGate", 0, ((NanoGraph) parent).getParentPanel()));
			}

			// Closing is tested only once the polygon has more than two points. dx and dy are in
			// graph units, taken in log10 on a log axis, so the test works in the space the axis
			// is drawn in.
			if (parent.getCurrentNanoGate().polygon.getNpoints() > 2) {

				double dx = 0;
				double dy = 0;
				double rx = 0;
				double ry = 0;
				// traceslop for region

				if (parent.nanoFilter.xlog) {
					dx = Math.log10(parent.getCurrentNanoGate().polygon.xpoints[0]) - Math.log10(pointx);
					// On a log axis the slop is four pixels' worth of decades. For example, x from
					// 1 to 10000 on a 400 pixel wide canvas gives 4 * 4 / 400 = 0.04 decades.
					rx = 4 * (Math.log10(parent.nanoFilter.getXmax()) - Math.log10(parent.nanoFilter.getXmin()))
							/ this.getWidth();
				} else {
					dx = parent.getCurrentNanoGate().polygon.xpoints[0] - pointx;
					rx = (parent.nanoFilter.getXmax() - parent.nanoFilter.getXmin()) / (this.getHeight());
				}

				if (parent.nanoFilter.ylog) {
					dy = Math.log10(parent.getCurrentNanoGate().polygon.ypoints[0]) - Math.log10(pointy);
					ry = 4 * (Math.log10(parent.nanoFilter.getYmax()) - Math.log10(parent.nanoFilter.getYmin()))
							/ this.getHeight();
				} else {
					dy = parent.getCurrentNanoGate().polygon.ypoints[0] - pointy;
					ry = (parent.nanoFilter.getYmax() - parent.nanoFilter.getYmin()) / (this.getHeight());
				}
				double clickDist = (dx * dx + dy * dy);
				double registerDist = (rx * rx + ry * ry);

				// Both axes linear widen the squared closing radius tenfold, both log keep it as
				// is, and one of each doubles it.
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
					// A double click away from the first point closes the polygon only when it
					// already has more than three points. Otherwise the click adds nothing.
					if (parent.getCurrentNanoGate().polygon.getNpoints() > 3) {
						finishPolygon();
					}
				} else {
					if (parent.getCurrentNanoGate().polygon.getNpoints() == 0)
						parent.getCurrentNanoGate().polygon.addPoint(pointx, pointy);
					parent.getCurrentNanoGate().polygon.addPoint(pointx, pointy);
				}
			} else {
				// An empty polygon gets the first click twice, so it starts with two vertices at
				// that position.
				if (parent.getCurrentNanoGate().polygon.getNpoints() == 0)
					parent.getCurrentNanoGate().polygon.addPoint(pointx, pointy);
				parent.getCurrentNanoGate().polygon.addPoint(pointx, pointy);
			}

		} else if ((parent.mouseMode == NanoGraph.MouseMode.RECTANGLE) && mouse_button == 1) {
			if (parent.canMoveGates == false)
				return;

			// Rectangle, horizontal, vertical and quad gates are created only on the first press.
			// The pixel anchor for the drag is stored at that moment, and later presses leave the
			// existing gate alone.
			if (parent.getCurrentNanoGate() == null) {
				parent.setCurrentNanoGate(new NanoGate(parent.nanoFilter.getXParameter(), parent.nanoFilter.getYParameter(),
						"NewGate", 0, ((NanoGraph) parent).getParentPanel()));
				parent.getCurrentNanoGate().setGateType(NanoGate.GateType.RECTANGLE);

				parent.zoomx1 = (int) evt.getX();
				parent.zoomy1 = (int) evt.getY();
			}

		} else if ((parent.mouseMode == NanoGraph.MouseMode.HORIZONTAL) && mouse_button == 1) {
			if (parent.canMoveGates == false)
				return;
			if (parent.getCurrentNanoGate() == null) {
				parent.setCurrentNanoGate(new NanoGate(parent.nanoFilter.getXParameter(), pointx, pointy, "New1DGate",
						((NanoGraph) parent).getParentPanel()));
				parent.zoomx1 = (int) evt.getX();
				parent.zoomy1 = (int) evt.getY();
			}

		} else if ((parent.mouseMode == NanoGraph.MouseMode.VERTICAL) && mouse_button == 1) {
			if (parent.canMoveGates == false)
				return;
			if (parent.getCurrentNanoGate() == null) {
				parent.setCurrentNanoGate(new NanoGate("NewVertGate", pointx, parent.nanoFilter.getXParameter(),
						((NanoGraph) parent).getParentPanel()));
				parent.zoomx1 = (int) evt.getX();
				parent.zoomy1 = (int) evt.getY();
			}
		} else if ((parent.mouseMode == NanoGraph.MouseMode.QUAD) && mouse_button == 1) {
			if (parent.canMoveGates == false)
				return;
			if (parent.getCurrentNanoGate() == null) {
				parent.setCurrentNanoGate(new NanoGate("Quad", pointx, pointy, parent.nanoFilter.getXParameter(),
						parent.nanoFilter.getYParameter(), ((NanoGraph) parent).getParentPanel()));
				parent.zoomx1 = (int) evt.getX();
				parent.zoomy1 = (int) evt.getY();
			}
		}

		((NanoGraph) parent).getParentPanel().parentUpdateAll();

	}
}
