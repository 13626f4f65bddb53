package gui;

import contour.IsoPoint;
import contour.Line;
import contour.LineSmoother;

import controller.wolf.ApplicationLaserCombo;

import data.structure.GateReferenceModel;
import data.structure.RunDataHousing;

import enums.Laser;

import graphing.DoubleDouble;
import graphing.FCSSetting;
import graphing.ModifiedPoint;

import java.awt.Point;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

import model.data.AbstractLaserComboTypeParameters;
import model.data.DataAwareIteratorInterface;
import model.data.EventDataIteratorInterface;
import model.data.FCSFacade;
import model.data.IFCSFacade;
import model.data.NanoFCS;
import model.data.NanoGate;
import model.data.NullFCSFacade;
import model.data.ParameterType;
import model.data.TemplateParameterTypesUtility;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.Constants;

/**
 * Plot filter for one graph. It holds the axis parameters and ranges, the gates drawn on the
 * graph, the include gates that decide which events reach it, and the point lists derived from the
 * source FCS. Methods that change gates or include gates synchronize on this instance.
 */
public class NanoFilter implements Cloneable {
	private static final Logger log = LogManager.getLogger(NanoFilter.class);
	protected volatile ArrayList<NanoGate> gates; // a list of all the gates
																// visible on
																// this graph
	private volatile ArrayList<NanoGate> includeGates;

	protected final GateReferenceModel mGateRefModel;

	protected volatile ArrayList<ModifiedPoint> points; // the points of the
															// current file that
															// lie in all the
															// include gates
	private ReentrantReadWriteLock pointsLock = new ReentrantReadWriteLock();
	/**
	 * Written only under the write lock of pointsLock in setAllDataPoints and read under the read
	 * lock in updateDisplayedPoints.
	 */
	private volatile ArrayList<ModifiedPoint> mAllDataPoints;

	/**
	 * Replaced by a new list on every calculateAllPoints call, never appended to across calls.
	 */
	protected volatile ArrayList<ModifiedPoint> mAllCalculatedPoints;
	/**
	 * The part of mAllDataPoints that lies strictly inside both axis ranges. It stays null until
	 * updateDisplayedPoints runs after data points exist.
	 */
	private volatile List<ModifiedPoint> mDisplayedPointsOfFCS;
	private ArrayList<IncludedGatesListener> includeGateObservers;
	protected volatile int mPlotID;
	public boolean xlog = true; // If true, make the x axis logarithmic.
	public boolean ylog = true; // If true, make the y axis logarithmic.
	private int xmin; // the minimum x value on this chart
	private int ymin; // the minimum y value on this chart
	private int xmax; // the max x value on this chart
	private int ymax; // the max y value

	private ParameterType xParameterType;
	private Optional<ParameterType> yParameterType;
	private boolean mIsDensity; // should this filter be a density plot?
	public boolean isCustomColor = false;
	private Color dotColor; // if this filter uses plain dots, what color should
							// they be
	private HashSet<Point> dupContourRecord; // grid cells already visited while
												// tracing the contours of one
												// level
	private ApplicationLaserCombo appLaserCombo;
	public double localMax = 0; // local max for filter
	private IFCSFacade sourceFcsFacade;
	private boolean isFill;
	private java.awt.Color selectedPointColor;
	private int[][] graphPanelGrid;
	private GraphPanel graphPanel;
	/**
	 * The max passed to loadContourGraph is overwritten by contourFilter, when it finds a filtered
	 * max, before the thresholds are derived from it.
	 */
	private double contourMaxHeight;
	public boolean loaded = false;

	/**
	 * Starts from FSC height on x and BSC height on y, with a placeholder FCS named "Empty" as the
	 * source. A non-integer "minimum" or "maximum" config value throws NumberFormatException here.
	 */
	public NanoFilter(GateReferenceModel gateRefModel, RunDataHousing housing, ApplicationLaserCombo appLaserCombo, boolean is1DOverlayPlot) {
		this.appLaserCombo = appLaserCombo;
		mGateRefModel = Objects.requireNonNull(gateRefModel);
		gates = new ArrayList<NanoGate>();
		includeGates = new ArrayList<NanoGate>();
		includeGateObservers = new ArrayList<IncludedGatesListener>();

		xParameterType = appLaserCombo.getCurrentLaserComboParameters().getFSCHeightParameter();
		yParameterType = Optional.of(appLaserCombo.getCurrentLaserComboParameters().getBSCHeightParameter());

		sourceFcsFacade = FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(new NanoFCS("Empty", Constants.EVENT_PARAMETERS_GEN_1, new FCSSetting(), housing, Laser.FREQ_488_NM.frequency(), 0));
		sourceFcsFacade.initializeMaxesToDefault();

		if (is1DOverlayPlot) {
			changeXParameter(NanoPlotterPanel.get1DOverlayPlotXAxisIndex(appLaserCombo));
		}

		xmax = Integer.parseInt(HelperMethods.getConfigSetting("maximum"));
		ymax = Integer.parseInt(HelperMethods.getConfigSetting("maximum"));
		xmin = Integer.parseInt(HelperMethods.getConfigSetting("minimum"));
		ymin = Integer.parseInt(HelperMethods.getConfigSetting("minimum"));

		// mAllDataPoints is still null at this point, so this leaves the displayed list null.
		updateDisplayedPoints();
	}

	/**
	 * plotDefinitionString uses the space-separated layout that saveSelf writes: 3 and 4 are the
	 * log flags, 5 to 8 are xmin, ymin, xmax and ymax, 10 is the plot ID and 11 is the plot name.
	 * A name that contains spaces shifts every later field.
	 */
	public NanoFilter(IFCSFacade sourceFCSFacade, GateReferenceModel gateRefModel, NanoPlotterPanel plotter, String plotDefinitionString, ApplicationLaserCombo appLaserCombo) {
		this.appLaserCombo = appLaserCombo;

		mGateRefModel = Objects.requireNonNull(gateRefModel);

		sourceFcsFacade = sourceFCSFacade;
		// The config defaults are set before parsing. If a number fails to parse, the fields
		// parsed before it keep their new values and the rest keep these defaults.
		xmin = Integer.parseInt(HelperMethods.getConfigSetting("minimum"));
		ymin = Integer.parseInt(HelperMethods.getConfigSetting("minimum"));
		xmax = Integer.parseInt(HelperMethods.getConfigSetting("maximum"));
		ymax = Integer.parseInt(HelperMethods.getConfigSetting("maximum"));
		gates = new ArrayList<NanoGate>();
		includeGates = new ArrayList<NanoGate>();
		includeGateObservers = new ArrayList<IncludedGatesListener>();

		try {
			String[] split = plotDefinitionString.split(" ");

			TemplateParameterTypesUtility.ParameterTypeAxes axisParameterType = TemplateParameterTypesUtility.getAxisParameterType(this.appLaserCombo.getCurrentLaserComboParameters(), plotDefinitionString);

			if (axisParameterType.getXParameterType().isPresent()) {
				xParameterType = axisParameterType.getXParameterType().get();
			} else {
				xParameterType = appLaserCombo.getCurrentLaserComboParameters().getFSCHeightParameter();
			}

			yParameterType = axisParameterType.getYParameterType();

			xlog = Boolean.parseBoolean(split[3]);
			ylog = Boolean.parseBoolean(split[4]);
			xmin = Integer.parseInt(split[5]);
			ymin = Integer.parseInt(split[6]);
			xmax = Integer.parseInt(split[7]);
			ymax = Integer.parseInt(split[8]);
			plotter.plotID = Integer.parseInt(split[10]);
			mPlotID = plotter.plotID;

			plotter.plotName = split[11];
		} catch (NumberFormatException e) {
			log.error("Error loading in NanoFilter with line: " + plotDefinitionString);
		}

		// Keeps the gallery's global plot ID at least as large as the ID of any loaded plot.
		if (plotter.getParentGallery().getGlobalPlotID() < plotter.plotID) {
			plotter.getParentGallery().setGlobalPlotID(plotter.plotID);
		}

		sourceFcsFacade.initializeMaxesToDefault();
		updateDisplayedPoints();
	}

	public Color getColor() {
		return dotColor;
	}

	public void setColor(Color c) {
		dotColor = c;
	}

	public boolean isFill() {
		return isFill;
	}

	public void setFill(boolean isFill) {
		this.isFill = isFill;
	}

	public void setPointsColor(java.awt.Color color) {
		selectedPointColor = color;
	}

	public java.awt.Color getPointsColor() {
		return selectedPointColor;
	}

	/**
	 * Only standalone gates and split or quad leaders are counted and written. The count in the
	 * header must equal the number of gate entries that follow it. The plot type is "None" when
	 * the contour and density flags are both set or both clear, and yindex is -1 when there is no
	 * y parameter.
	 */
	public void saveSelf(PrintWriter pw, int plotID, String plotName, NanoGraph grf) {
		int gateEntries = 0;
		for (NanoGate g : gates) {
			if (g.subGateType == NanoGate.SubGateType.NONE || g.subGateType == NanoGate.SubGateType.SPLITLEADER || g.subGateType == NanoGate.SubGateType.QUADLEADER) {
				gateEntries++;
			}
		}
		String plotType = "None";

		if (grf.isContour && !mIsDensity) {
			plotType = "Contour";
		} else if (!grf.isContour && mIsDensity) {
			plotType = "Density";
		}
		int xindex = xParameterType.getPaddedIndex();

		int yindex = -1;
		if (yParameterType.isPresent()) {
			yindex = yParameterType.get().getPaddedIndex();
		}

		pw.println(String.format("NanoFilter %d %d %b %b %d %d %d %d %d %d %s %s", xindex, yindex, xlog, ylog, xmin, ymin, xmax, ymax, gateEntries, plotID, plotName, plotType));

		for (NanoGate g : gates) {
			if (g.subGateType == NanoGate.SubGateType.NONE || g.subGateType == NanoGate.SubGateType.SPLITLEADER || g.subGateType == NanoGate.SubGateType.QUADLEADER) {
				g.saveSelf(pw);
			}
		}
	}

	/**
	 * Writes nothing when there are no include gates. Otherwise it writes "Include <plotID> "
	 * followed by the sanitized gate names.
	 */
	public void saveNestedGates(PrintWriter pw, int plotID) {
		if (includeGates.size() > 0) {
			pw.print("Include " + plotID + " ");
			for (NanoGate g : includeGates) {
				pw.print(g.getSanitizedName() + " ");
			}
			pw.println("\n");
		}
	}

	/**
	 * gatesToLoad must not exceed gates.size(), or get(i) throws IndexOutOfBoundsException.
	 */
	public void ellipseGateConstructor(int gatesToLoad) {
		for (int i = 0; i < gatesToLoad; i++) {
			if (gates.get(i).ellipseGate != null && gates.get(i).isEllipse()) {
				gates.get(i).ellipseGate.loadInPoints();
			}
		}
	}

	/**
	 * Stores the grid and graph panel used for the contour calculation.
	 * 
	 * @param grid
	 *            - the grid of event counts; it is copied
	 * @param graphPanel2
	 *            - the panel that receives the contour lines
	 * @param max
	 *            - the initial contour max height
	 */
	public void loadContourGraph(int[][] grid, GraphPanel graphPanel2, double max) {
		graphPanel = graphPanel2;
		contourMaxHeight = max;
		graphPanelGrid = Arrays.stream(grid).map(int[]::clone).toArray(int[][]::new);
		loaded = true;
	}

	/**
	 * Builds the contour lines of the loaded grid with marching squares and
	 * hands them to the graph panel.
	 */
	public void calculateContourGraph() {
		// loadContourGraph must run first; otherwise this returns without producing any contours.
		if (!loaded) {
			log.debug("contour not loaded");
			return;
		}
		// This must run before the thresholds are built, because it median-filters graphPanelGrid
		// in place and sets contourMaxHeight. For example, a max of 400 gives thresholds 300, 200,
		// 100, 50 and 2.5, and the last level is always 1.
		contourFilter();
		// record threshold values
		double[] thresholdList = { contourMaxHeight * .75, contourMaxHeight * .5, contourMaxHeight * .25, contourMaxHeight * .125, contourMaxHeight * .00625, 1 };
		// mc iso point and save it
		ArrayList<IsoPoint[][]> contourMap = new ArrayList<IsoPoint[][]>();
		// temp arraylist for sorting mc iso points
		ArrayList<DoubleDouble> cornerCases = new ArrayList<DoubleDouble>();

		// iterate through threshold values
		for (int threshLvl = 0; threshLvl < thresholdList.length; threshLvl++) {
			// current threshold value
			double thresholdVal = thresholdList[threshLvl];

			// the filtered grid with a border below the thresholds, ready to
			// be processed by Marching Squares
			int[][] contourData = padData(graphPanelGrid, thresholdList);

			// Cleared for each level, so only the ambiguous cells of the current level get
			// resolved.
			cornerCases.clear();

			// each slot in contourPlane contains one of the 16 possible
			// Marching Squares cases
			IsoPoint[][] contourPlane = new IsoPoint[contourData.length - 1][contourData[0].length - 1];

			// iterate through all values in the data grid
			for (int row = 0; row < contourPlane.length; row++) {
				// contourPlane is one smaller than contourData in each direction, so row + 1 and
				// col + 1 always stay in range.
				for (int col = 0; col < contourPlane[0].length; col++) {
					IsoPoint isoPt = new IsoPoint();
					contourPlane[row][col] = isoPt;
					// determine which corners are below the current threshold
					// value
					// change determined value to binary: 0 - if below
					// threshold, 1 - if above
					int ll = contourData[row][col] < thresholdVal ? 0 : 1;
					// The corner weights ll=1, lr=2, ur=4 and ul=8 combine into a case from 0 to
					// 15. 0 means every corner is below the threshold and 15 means none is. When
					// only ll and ur are at or above the threshold the case is 5, and when only lr
					// and ul are it is 10; these are the two saddle cases.
					int lr = contourData[row + 1][col] < thresholdVal ? 0 : 2;
					int ur = contourData[row + 1][col + 1] < thresholdVal ? 0 : 4;
					int ul = contourData[row][col + 1] < thresholdVal ? 0 : 8;

					// get case value from binary
					int cellCase = ll | lr | ur | ul;

					// store case value in current position within
					// contourPlane
					contourPlane[row][col].caseValue = cellCase;

					// check if the current case value is one of the two
					// ambiguous cases
					if (cellCase == 5 || cellCase == 10) {
						// current case is an ambiguous case; store the cell's
						// position
						cornerCases.add(new DoubleDouble(row, col));
					}
				}
			}

			// sort out all ambiguous cases in current contourPlane
			for (DoubleDouble cCase : cornerCases) {
				// DoubleDouble stores the cell position as doubles, so it is cast back to grid
				// indices.
				int row = (int) cCase.x;
				int col = (int) cCase.y;

				int cellCase = contourPlane[row][col].caseValue;
				if (cellCase == 5 || cellCase == 10) {
					double center = (contourData[row][col] + contourData[row][col + 1] + contourData[row + 1][col + 1] + contourData[row + 1][col]) / 4.0;

					if (cellCase == 5 && center < thresholdVal) {
						contourPlane[row][col].reverse = true;
					} else if (cellCase == 10 && center < thresholdVal) {
						contourPlane[row][col].reverse = true;
					}
				}
			}

			// store the finished main grid into contourMap
			contourMap.add(contourPlane);
		}

		// contourMap holds the levels in threshold order, highest first, and contourCalculations
		// walks it from the end.
		contourCalculations(contourMap, graphPanel);
		// Set only after contourCalculations has assigned graphPanel.contourMap.
		graphPanel.isContourLoaded = true;
	}

	Runnable createContourRunnable() {
		return () -> calculateContourGraph();
	}

	/**
	 * Applies a 3x3 median filter to the grid and derives the contour max
	 * height from the rising maxima found while filtering.
	 */
	private void contourFilter() {
		// Edge cells are left unfiltered, and a grid narrower than 3 in either direction is not
		// filtered at all. Because medians are written back in place, the neighbourhood of a later
		// cell already contains filtered values from the rows above and the cells to its left.
		double tempMax = 0;
		Stack<Double> maxStack = new Stack<>();

		// Iterate through grid. Filter is not applied to the edges of the grid
		for (int row = 1; row < graphPanelGrid.length - 1; row++) {
			for (int col = 1; col < graphPanelGrid[0].length - 1; col++) {

				// "median" sorted list of the values of the current cell and
				// its eight neighbors
				double[] medianList = new double[9];

				// fill medianList with values of cell and its neighbors
				// door 1: tl
				medianList[0] = graphPanelGrid[row - 1][col - 1];
				// door 2: t
				medianList[1] = graphPanelGrid[row - 1][col];
				// door 3: tr
				medianList[2] = graphPanelGrid[row - 1][col + 1];
				// door 4: r
				medianList[3] = graphPanelGrid[row][col + 1];
				// door 5: l
				medianList[4] = graphPanelGrid[row][col - 1];
				// door 6: bl
				medianList[5] = graphPanelGrid[row + 1][col - 1];
				// door 7: br
				medianList[6] = graphPanelGrid[row + 1][col + 1];
				// door 8: b
				medianList[7] = graphPanelGrid[row + 1][col];
				// door 9: cell
				medianList[8] = graphPanelGrid[row][col];

				// sort the aforementioned values
				Arrays.sort(medianList);

				// store the median (the fifth of the nine sorted values) in
				// the original array
				graphPanelGrid[row][col] = (int) medianList[4];

				// An entry is pushed only when the value beats the running max, so the stack rises
				// strictly and its top is the overall filtered max.
				if (graphPanelGrid[row][col] > tempMax) {
					tempMax = graphPanelGrid[row][col];
					maxStack.push(tempMax);
				}
			}
		}

		int total = 0;
		double size = maxStack.size() * .10;

		if (!maxStack.isEmpty() && size <= 100) {
			size = 5;

			if (size <= 5) {
				size = 1;
			}
		}

		for (int i = 0; i < (int) size; i++) {
			total = (int) (total + maxStack.pop());
		}

		if (total / size >= 0) {
			contourMaxHeight = total / size;
		}
	}

	/**
	 * Surrounds the grid with a one-cell border whose value lies below the
	 * thresholds.
	 * 
	 * @param data
	 *            - the grid to pad
	 * @param levels
	 *            - the threshold values
	 * @return - the padded grid
	 */
	private int[][] padData(int[][] data, double[] levels) {
		// Needs at least one row. The result is (rows + 2) x (cols + 2) with the data at offset 1,
		// so every contour that reaches the grid edge closes on the border instead of running off
		// the grid.
		int rows = data.length;
		int cols = data[0].length;

		double superMinD = levels[0];
		int superMin = 0;
		for (int i = 1; i < levels.length; i++) {
			superMin = (int) Math.min(superMinD, levels[i]);
		}

		// place the border value just below the threshold minimum
		superMin--;

		int padded[][] = new int[rows + 2][cols + 2];

		// copy cols
		for (int i = 0; i < cols + 2; i++) {
			padded[0][i] = superMin;
			padded[rows + 1][i] = superMin;
		}

		// copy rows
		for (int i = 0; i < rows + 2; i++) {
			padded[i][0] = superMin;
			padded[i][cols + 1] = superMin;
		}

		// copy data points into nested array
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				padded[i + 1][j + 1] = data[i][j];
			}
		}

		return padded;
	}

	/**
	 * Traces the contour lines of every threshold level and stores them in the
	 * graph panel.
	 * 
	 * @param isoContourMap
	 *            - the marching squares cases of each threshold level
	 * @param graphPanel
	 *            - the panel that receives the contour lines
	 */
	public void contourCalculations(ArrayList<IsoPoint[][]> isoContourMap, GraphPanel graphPanel) {
		// start cell of the contour currently being traced
		Point startPoint = new Point(-1, -1);
		// contour lines of all levels
		ArrayList<ArrayList<ArrayList<Line>>> completeContourMap = new ArrayList<ArrayList<ArrayList<Line>>>();
		// contours with this many lines or fewer are dropped as noise
		int minimumContourSize = 20;

		// Levels are walked from last to first, so completeContourMap[0] belongs to the lowest
		// threshold (1). This is the reverse of thresholdList.
		for (int k = isoContourMap.size() - 1; k >= 0; k--) {
			// The visited set is per level and is kept in a field that iterateContourShape also
			// writes, so only one contour calculation may run on this filter at a time.
			dupContourRecord = new HashSet<Point>();

			// x,y hold the cell position while searching for the first cell
			// of a contour
			int x;
			int y;

			// the marching squares cases of the current level
			IsoPoint[][] preContourMap = isoContourMap.get(k);
			// the contours found on the current level
			ArrayList<ArrayList<Line>> completeContourPlane = new ArrayList<ArrayList<Line>>();

			// the lines of the contour currently being traced
			ArrayList<Line> contourLines = new ArrayList<Line>();
			startPoint = new Point(-1, -1);

			for (x = 0; x < preContourMap.length; x++) {
				for (y = 0; y < preContourMap[0].length; y++) {
					// skip cells that were already visited
					if (dupContourRecord.contains(new Point(x, y))) {
					} else if ((preContourMap[x][y].caseValue == 0 || preContourMap[x][y].caseValue == 15)) {
						// no contour passes through this cell
						dupContourRecord.add(new Point(x, y));
					} else {
						// a contour passes through this cell; trace it
						startPoint = new Point(x, y);
						// The same list is passed back in and filled in place. A cell with no
						// contour returns a new empty list instead.
						contourLines = iterateContourShape(preContourMap, startPoint, contourLines);

						// smooth out any rough edges
						contourLines = (ArrayList<Line>) LineSmoother.smoothLine(contourLines);

						if (!completeContourPlane.contains(contourLines)) {
							// Contours of minimumContourSize (20) lines or fewer are dropped.
							if (contourLines.size() > minimumContourSize) {
								// A copy is stored because contourLines is cleared and reused for
								// the next contour.
								ArrayList<Line> tempLines = (ArrayList<Line>) contourLines.clone();
								completeContourPlane.add(tempLines);
							}
							contourLines.clear();
						}
					}
				}
			}
			completeContourMap.add(completeContourPlane);
		}
		graphPanel.contourMap = completeContourMap;
	}

	/**
	 * Follows a contour from its start cell until it closes and adds its line
	 * segments.
	 * 
	 * @param contourPlane
	 *            - the marching squares cases of the current level
	 * @param startPoint
	 *            - the cell the contour starts at
	 * @param contourLines
	 *            - the list the line segments are added to
	 * @return - the contour's line segments, or an empty list if the start
	 *         cell has no contour
	 */
	private ArrayList<Line> iterateContourShape(IsoPoint[][] contourPlane, Point startPoint, ArrayList<Line> contourLines) {
		// prevPoint is the previous iteration's nextPoint and used to store
		// that value to allow nextPoint to store a new value
		Point prevPoint = startPoint;
		// nextPoint is the next spot for our possible line
		Point nextPoint = new Point(-1, -1);
		// The direction codes are 0 for j - 1, 1 for j + 1, 2 for i + 1 and 3 for i - 1. In the
		// saddle cases 5 and 10 the exit depends on the direction of the previous step.
		int prevDirection = -1;
		while (nextPoint.x != startPoint.x || nextPoint.y != startPoint.y) {
			int i = prevPoint.x;
			int j = prevPoint.y;

			int cell = contourPlane[i][j].caseValue;

			// The cell is marked visited so the caller's scan does not try to start a contour here
			// again.
			if (cell == 0 || cell == 15) {
				dupContourRecord.add(new Point(i, j));
				// not a point of contour
				return new ArrayList<Line>();
			} else {
				// pick the neighbouring cell the contour continues into
				if (cell == 2 || cell == 6 || cell == 14) {
					nextPoint = new Point(i, j - 1);
					prevDirection = 0;
				} else if (cell == 8 || cell == 9 || cell == 11) {
					nextPoint = new Point(i, j + 1);
					prevDirection = 1;
				} else if (cell == 12 || cell == 4 || cell == 13) {
					nextPoint = new Point(i + 1, j);
					prevDirection = 2;
				} else if (cell == 7 || cell == 1 || cell == 3) {
					nextPoint = new Point(i - 1, j);
					prevDirection = 3;
				} else if (cell == 5) {
					if (prevDirection == 1) {
						nextPoint = new Point(i - 1, j);
						prevDirection = 3;
					} else {
						nextPoint = new Point(i + 1, j);
						prevDirection = 2;
					}
				} else if (cell == 10) {
					if (prevDirection == 2) {
						nextPoint = new Point(i, j + 1);
						prevDirection = 1;
					} else {
						nextPoint = new Point(i, j - 1);
						prevDirection = 0;
					}
				}
			}

			dupContourRecord.add(new Point(i, j));

			// A segment is added only when the next cell has not been visited on this level.
			if (!dupContourRecord.contains(nextPoint)) {
				Line newLine = new Line(prevPoint, nextPoint);
				contourLines.add(newLine);
			}

			prevPoint = nextPoint;
		}
		dupContourRecord.add(nextPoint);
		return contourLines;
	}

	/**
	 * updates the x axis minimum
	 * 
	 * @param x
	 *            - the new x axis minimum. Will be overridden if it is greater
	 *            than the max x axis
	 */
	public void setXMin(int x) {
		// Each axis setter clamps against the opposite bound. To move a range of 10..100 to
		// 200..500, call setXMax(500) before setXMin(200); in the other order the min is clamped
		// to 100.
		xmin = Math.min(x, xmax);
	}

	/**
	 * updates the x axis max
	 * 
	 * @param x
	 *            - the new x axis max. Will be overridden if it is less than
	 *            the current min x.
	 */
	public void setXMax(int x) {
		xmax = Math.max(x, xmin);
	}

	/**
	 * updates the y axis minimum
	 * 
	 * @param y
	 *            - the new y axis minimum. Will be overridden if it is greater
	 *            than the max y axis
	 */
	public void setYMin(int y) {
		ymin = Math.min(y, ymax);
	}

	/**
	 * update the y axis max
	 * 
	 * @param y
	 *            - the new y axis max. Will be overridden if it is less than the
	 *            current min y.
	 */
	public void setYMax(int y) {
		ymax = Math.max(y, ymin);
	}

	/**
	 * Tells you if the x axis is logarithmic
	 * 
	 * @return - true if x axis is logarithmic, false if it is linear
	 */
	public boolean isXlog() {
		return xlog;
	}

	/**
	 * Allows you to change this filter from a logarithmic x axis to linear, or
	 * vice versa
	 * 
	 * @param xlog
	 *            - set to true if the x axis should be logarithmic, set to
	 *            false for linear
	 */
	public void setXlog(boolean xlog) {
		this.xlog = xlog;
	}

	/**
	 * Tells you if the y axis is logarithmic
	 * 
	 * @return true if this filter has a logarithmic y axis, false otherwise
	 */
	public boolean isYlog() {
		return ylog;
	}

	/**
	 * sets whether or not this filter has a logarithmic y axis or not
	 * 
	 * @param ylog
	 *            - true if the plot's y axis should be logarithmic, false for
	 *            linear
	 */
	public void setYlog(boolean ylog) {
		this.ylog = ylog;
	}

	/**
	 * An empty Optional passes through unchanged. Only a present parameter that is missing from
	 * the current laser combo is replaced by defaultValue.
	 */
	private Optional<ParameterType> checkIsParameterPresent(Optional<ParameterType> typeToCheck, ParameterType defaultValue) {
		List<ParameterType> allParameterTypes = Arrays.asList(appLaserCombo.getCurrentLaserComboParameters().getParameterTypes());
		if (typeToCheck.isPresent() && !allParameterTypes.contains(typeToCheck.get())) {
			return Optional.of(defaultValue);
		}
		return typeToCheck;
	}

	/**
	 * Gets the parameter that is on the x axis of this filter
	 * 
	 * @return - the parameter that is on the x axis of this filter
	 */
	public ParameterType getXParameter() {
		return xParameterType;
	}

	/**
	 * Gets the parameter that is on the y axis of this filter
	 * 
	 * @return - the parameter on the y axis of this filter
	 */
	public Optional<ParameterType> getYParameter() {
		return yParameterType;
	}

	/**
	 * Changes the parameter on the y axis of this filter
	 * 
	 * @param yParameterType
	 *            - the new parameter to put on the y axis
	 */
	public void changeYParameter(Optional<ParameterType> yParameterType) {
		// An empty Optional leaves the plot without a y parameter.
		this.yParameterType = checkIsParameterPresent(yParameterType, appLaserCombo.getCurrentLaserComboParameters().getBSCHeightParameter());
	}

	/**
	 * Changes the parameter for the x axis of this filter
	 * 
	 * @param xParameterType
	 *            - parameter to put on the x axis
	 */
	public void changeXParameter(ParameterType xParameterType) {
		// get() always finds a value here, because the input is Optional.of and the default
		// replaces only present values.
		this.xParameterType = checkIsParameterPresent(Optional.of(xParameterType), appLaserCombo.getCurrentLaserComboParameters().getFSCHeightParameter()).get();		
	}

	/**
	 * gets the list of gates on this filter
	 * 
	 * @return - a list of gates on this filter
	 */
	public ArrayList<NanoGate> getGates() {
		return gates;
	}

	/**
	 * Gets the list of included gates for this filter
	 * 
	 * @return - the list of included gates for this filter. Note that this
	 *         filter contains events that are in all of these gates.
	 */
	public ArrayList<NanoGate> getIncludeGates() {
		return includeGates;
	}

	/**
	 * gets the minimum x value for this filter
	 * 
	 * @return - the minimum x value for this filter
	 */
	public int getXmin() {
		return xmin;
	}

	/**
	 * gets the minimum y value for this filter
	 * 
	 * @return - the minimum y axis value for this filter
	 */
	public int getYmin() {
		return ymin;
	}

	/**
	 * gets the maximum x axis value of this filter
	 * 
	 * @return - the maximum x value for this filter
	 */
	public int getXmax() {
		return xmax;
	}

	/**
	 * gets the maximum y value of this filter
	 * 
	 * @return the maximum y value for this filter
	 */
	public int getYmax() {
		return ymax;
	}

	/**
	 * sets whether or not this filter should look like a density plot or not
	 * 
	 * @param density
	 *            - true if this filter should look like a density plot, false
	 *            otherwise
	 */
	public void setDensity(boolean density) {
		mIsDensity = density;
	}

	/**
	 * tells you if this looks like a density plot
	 * 
	 * @return true if this looks like a density plot, false otherwise
	 */
	public boolean getDensity() {
		return mIsDensity;
	}

	/**
	 * specifies which FCS to use on this filter, and ensures that this filter
	 * will plot against only the lasers that are still valid for its new FCS
	 * 
	 * @param selectedFCS
	 *            - the FCS to use for this filter
	 */
	public void setSourceFCS(IFCSFacade selectedFCS) {
		
		// Do nothing if it's setting to the same selectedFCS
		if (sourceFcsFacade == selectedFCS) {
			return;
		} else {
			sourceFcsFacade = selectedFCS;
		}

		// If selectedFCS is the NULL_INSTANCE, then there's no laserCombo to check, so just return
		if (NullFCSFacade.NULL_INSTANCE == selectedFCS) {
			return;
		}

		// Make sure the x parameter and y parameter are valid for the selectedLaserCombo
		AbstractLaserComboTypeParameters selectedLaserCombo = selectedFCS.getLaserCombo();
		List<ParameterType> selectedLaserComboParameterTypes = Arrays.asList(selectedLaserCombo.getParameterTypes());

		// If the x parameter is NOT in the selectedLaserCombo, then fall back to its FSC height parameter
		if (!selectedLaserComboParameterTypes.contains(getXParameter())) {
			changeXParameter(selectedLaserCombo.getFSCHeightParameter());
		}

		// If the y parameter is NOT in the selectedLaserCombo, then fall back to its BSC height parameter
		if (getYParameter().isPresent() && !selectedLaserComboParameterTypes.contains(getYParameter().get())) {
			changeYParameter(Optional.of(selectedLaserCombo.getBSCHeightParameter()));
		}
	}

	/**
	 * gets the FCS file that this filter's points comes from
	 * 
	 * @return - a file wrapper for the FCS file that this filter's points come
	 *         from
	 */
	public IFCSFacade getSourceFCS() {
		return sourceFcsFacade;
	}

	/**
	 * updates the percentages of the gates on this filter
	 */
	public void updateGatePercents() {
		// The loop runs over a copy of gates, so adding or removing gates while it runs does not
		// disturb it. The read lock is taken separately for each gate call. Quad gates and
		// non-vertical sub gates get no percentage here. For example, 250 gated points out of 1000
		// gives 25.0.
		@SuppressWarnings("unchecked")
		ArrayList<NanoGate> tempGates = (ArrayList<NanoGate>) gates.clone();
		for (NanoGate gate : tempGates) {
			if (gate.getGateType() == NanoGate.GateType.QUAD) {
				pointsLock.readLock().lock();
				try {
					gate.quadGatePoints(points);
				} finally {
					pointsLock.readLock().unlock();
				}
				continue;
			}

			if (gate.getGateType() == NanoGate.GateType.VERTICAL) {
				pointsLock.readLock().lock();
				try {
					gate.vertGatePoints(points);
				} finally {
					pointsLock.readLock().unlock();
				}
			} else if (!gate.isSubGate) {
				pointsLock.readLock().lock();
				try {
					gate.getGatedPoints(points);
				} finally {
					pointsLock.readLock().unlock();
				}
				double gatedPoints = gate.getGatedPointCount();
				gate.setGatePct(100 * (gatedPoints / (points.size())));
			}
		}
	}

	/**
	 * calculates and stores the points that appear on this graph, taking into
	 * account included gates
	 */
	public synchronized void calculateAllPoints() {
		// The list is presized only when include gates exist and the source has data. Because this
		// method is synchronized, include gates cannot be replaced by updateIncludeGates while it
		// runs.
		DataAwareIteratorInterface dataIterator = sourceFcsFacade.getEventDataIterator();
		int listInitialSize = (includeGates != null && includeGates.size() > 0 && dataIterator.hasNext()) ? dataIterator.getTotalNumberOfEvents() : 0;
		mAllCalculatedPoints = new ArrayList<ModifiedPoint>(listInitialSize);
		EventDataIteratorInterface gatedPointsIterator = mGateRefModel.calculateIntersectionGateLogic(dataIterator, includeGates);
		while (gatedPointsIterator.hasNext()) {
			gatedPointsIterator.becomeNext();
			mAllCalculatedPoints.add(gatedPointsIterator.getModifiedPoint());
		}
	}

	/**
	 * The list is built outside the lock and swapped in under the write lock, so readers see
	 * either the old list or the complete new one.
	 */
	public synchronized void cropThePointsByIntersectedGates(DataAwareIteratorInterface dataIterator) {
		ArrayList<ModifiedPoint> tempPoints = new ArrayList<ModifiedPoint>(dataIterator.getTotalNumberOfEvents());
		EventDataIteratorInterface gatedPointsIterator = mGateRefModel.calculateIntersectionGateLogic(dataIterator, includeGates);
		while (gatedPointsIterator.hasNext()) {
			gatedPointsIterator.becomeNext();
			tempPoints.add(gatedPointsIterator.getModifiedPoint());
		}
		pointsLock.writeLock().lock();
		try {
			points = tempPoints;
		} finally {
			pointsLock.writeLock().unlock();
		}
	}

	/**
	 * The read lock excludes setAllDataPoints while the filter runs. The displayed list is left
	 * unchanged while no data points exist.
	 */
	public void updateDisplayedPoints() {
		try {
			pointsLock.readLock().lock();
			if (mAllDataPoints != null) {
				mDisplayedPointsOfFCS = mAllDataPoints.stream()
						.filter(currentPoint -> isPointInPlot(currentPoint))
						.collect(Collectors.toList());
			}
		} finally {
			pointsLock.readLock().unlock();
		}
	}

	/**
	 * Both bounds are exclusive. With an x range of 1..100, x values 1 and 100 are dropped and 2
	 * to 99 are kept. Without a y parameter no point is displayed. A failing getValue is logged
	 * and the point is dropped.
	 */
	private boolean isPointInPlot(ModifiedPoint currentPoint) {
		// Return false early when there is no y axis parameter
		if (!yParameterType.isPresent()) {
			return false;
		}
		
		try {
			int currentPointXValue = currentPoint.getValue(xParameterType);
			boolean currentPointXValueIsInPlot = xmin < currentPointXValue && currentPointXValue < xmax;
			int currentPointYValue = currentPoint.getValue(yParameterType.get());
			boolean currentPointYValueIsInPlot = ymin < currentPointYValue && currentPointYValue < ymax;
			return currentPointXValueIsInPlot && currentPointYValueIsInPlot;
		} catch (Exception e) {
			log.warn("Unable to determine if Point In Plot", e);
			return false;
		}
	}
	

	/**
	 * Gets a copy of the points of this filter that lie in all the include
	 * gates.
	 * 
	 * @return - a copy of the points, or an empty list if there is no source
	 *         FCS or no points yet
	 */
	@Deprecated
	public ArrayList<ModifiedPoint> getPoints() {
		// The clone is shallow, so the returned list shares its ModifiedPoint objects with this
		// filter.
		if (sourceFcsFacade != NullFCSFacade.NULL_INSTANCE && points != null) {
			return (ArrayList<ModifiedPoint>) points.clone();
		}
		return new ArrayList<ModifiedPoint>();
	}

	/**
	 * updates the list of gates that should be included in this filter
	 * 
	 * @param newIncludeGates
	 *            - the new list of include gates. if this filter has points in
	 *            this graph contained in the new include gates, then the points
	 *            will appear, otherwise it won't.
	 */
	public synchronized void updateIncludeGates(List<NanoGate> newIncludeGates) {
		// A null argument is ignored, and an empty list clears every include gate. Each existing
		// gate gets the new include set as its parents, and then the observers are notified while
		// this monitor is still held.
		if (newIncludeGates == null) {
			return;
		}
		includeGates.clear();
		includeGates.addAll(newIncludeGates);

		for (NanoGate gate : gates) {
			mGateRefModel.updateParents(gate, includeGates.toArray(new NanoGate[0]));
		}

		for (IncludedGatesListener observer : includeGateObservers) {
			observer.notifyIncludeGatesChanged();
		}
	}

	public synchronized void addGate(NanoGate gate) {
		gates.add(gate);
		mGateRefModel.updateParents(gate, includeGates.toArray(new NanoGate[0]));
		// Gates with any colour other than black are also registered with the gallery's coloured
		// gate model.
		if (!java.awt.Color.BLACK.equals(gate.getC())) {
			NanoGUIGetter.getInstance().getNanoGUI().getGalleryUsed().getColoredGateModel().addColoredGate(gate);
		}
		if (gate.isEnlarged()) {
			NanoGUIGetter.getInstance().getNanoGUI().getGalleryUsed().getEnlargedGateModel().addEnlargedGate(gate);
		}
	}
	
	/**
	 * Appends without checking for duplicates. Unlike updateIncludeGates, it notifies the
	 * observers after releasing the monitor.
	 */
	public void loadTemplateNestedGate(NanoGate gate) {
		synchronized (this) {
			includeGates.add(gate);
			for (NanoGate existingGate : gates) {
				mGateRefModel.updateParents(existingGate, includeGates.toArray(new NanoGate[0]));
			}			
		}
		// notify the observers that the include gates changed
		for (IncludedGatesListener observer : includeGateObservers) {
			observer.notifyIncludeGatesChanged();
		}
	}

	public synchronized void removeGate(NanoGate gate) {
		gates.remove(gate);
		
		NanoGUIGetter.getInstance().getNanoGUI().getOverlayGates().remove(gate);
		
		mGateRefModel.removeGate(gate);
	}

	public int getAllCalculatedPointsSize() {
		if (mAllCalculatedPoints != null) {
			return mAllCalculatedPoints.size();
		} else {
			return 0;
		}
	}

	public int getPointsSize() {
		if (points != null) {
			return points.size();
		} else {
			return 0;
		}
	}

	public int getCurrentlyDisplayedPointsAmount() {
		if (mDisplayedPointsOfFCS != null) {
			return mDisplayedPointsOfFCS.size();
		} else {
			return 0;
		}
	}

	/**
	 * Converts a data value pair into pixel coordinates of the graph view.
	 * This is the inverse of getGraphPoint.
	 * 
	 * @param px
	 *            - x data value
	 * @param py
	 *            - y data value
	 * @return - a double double that contains the position that this point
	 *         would be located within this filters graph.
	 */
	public DoubleDouble getClickPoint(double px, double py) {
		// The plot area is 309 by 304 pixels, and y is flipped because pixel y grows downward. On
		// a linear x range of 0..1000, px = 500 gives 154. On a log range of 1..10000, px = 100
		// gives log 2 of 4, also 154. Log axes need a min above 0, since log10 of 0 or less is not
		// finite.
		int hx = 0;
		int hy = 0;
		double xmin2 = xmin;
		double ymin2 = ymin;
		double xmax2 = xmax;
		double ymax2 = ymax;
		if (xlog) {
			xmin2 = Math.log10(xmin);
			xmax2 = Math.log10(xmax);
			double x2 = Math.log10(px);
			double f = ((x2 - xmin2) / (xmax2 - xmin2));
			hx = (int) (f * Constants.graphWidth);
		} else {
			hx = (int) (((px - xmin2) / (xmax2 - xmin2)) * Constants.graphWidth);
		}
		if (ylog) {
			ymin2 = Math.log10(ymin);
			ymax2 = Math.log10(ymax);
			double y2 = Math.log10(py);
			double f = ((y2 - ymin2) / (ymax2 - ymin2));
			hy = (int) (f * Constants.graphHeight);
		} else {
			hy = (int) ((py - ymin2) / (ymax2 - ymin2) * Constants.graphHeight);
		}
		return new DoubleDouble(hx, Constants.graphHeight - hy);
	}

	/**
	 * Converts pixel coordinates of the graph view into data values, clamped
	 * to the axis range. This is the inverse of getClickPoint.
	 * 
	 * @param clickx
	 *            - x pixel coordinate
	 * @param clicky
	 *            - y pixel coordinate
	 * @return - a double double that contains the data values for this
	 *         position
	 */
	public DoubleDouble getGraphPoint(double clickx, double clicky) {
		// Fractions are clamped to 0..1, so clicks outside the plot map to the axis ends. On a
		// linear y range of 0..1000, clicky = 76 gives (304 - 76) / 304 = 0.75, which is 750.
		// Without a y parameter, clicky is returned unchanged.
		double maxpower;
		double minpower;
		double pointx = 0;
		double pointy = 0;
		if (xlog) {
			minpower = Math.log10(xmin);
			maxpower = Math.log10(xmax);
			double f1 = clickx / Constants.graphWidth;
			f1 = Math.min(1, Math.max(0, f1));
			pointx = Math.pow(10, f1 * (maxpower - minpower) + minpower);
		} else {
			minpower = xmin;
			maxpower = xmax;
			double f1 = clickx / Constants.graphWidth;
			f1 = Math.min(1, Math.max(0, f1));
			pointx = f1 * (maxpower - minpower) + minpower;
		}

		if (yParameterType.isPresent()) {
			if (ylog) {
				minpower = Math.log10(ymin);
				maxpower = Math.log10(ymax);
				double f1 = (Constants.graphHeight - clicky) / Constants.graphHeight;
				f1 = Math.min(1, Math.max(0, f1));
				pointy = Math.pow(10, f1 * (maxpower - minpower) + minpower);
			} else {
				minpower = (double) ymin;
				maxpower = (double) ymax;
				double f1 = (Constants.graphHeight - clicky) / Constants.graphHeight;
				f1 = Math.min(1, Math.max(0, f1));
				pointy = f1 * (maxpower - minpower) + minpower;
			}
		} else {
			pointy = clicky;
		}

		return new DoubleDouble(pointx, pointy);
	}

	/**
	 * Converts pixel coordinates of the graph view into data values like
	 * getGraphPoint, but without clamping to the axis range.
	 * 
	 * @param clickx
	 *            - x pixel coordinate
	 * @param clicky
	 *            - y pixel coordinate
	 * @return - a double double that contains the data values for this
	 *         position
	 */
	public DoubleDouble getEllipseGraphPoint(double clickx, double clicky) {
		// Same mapping as getGraphPoint but without clamping, so clicks beyond the plot
		// extrapolate past the axis ends.
		double maxpower;
		double minpower;
		double pointx = 0;
		double pointy = 0;
		if (xlog) {
			minpower = Math.log10(xmin);
			maxpower = Math.log10(xmax);
			double f1 = clickx / Constants.graphWidth;
			pointx = Math.pow(10, f1 * (maxpower - minpower) + minpower);
		} else {
			minpower = xmin;
			maxpower = xmax;
			double f1 = clickx / Constants.graphWidth;
			pointx = f1 * (maxpower - minpower) + minpower;
		}

		if ((yParameterType.isPresent()) == true) {
			if (ylog) {
				minpower = Math.log10(ymin);
				maxpower = Math.log10(ymax);
				double f1 = (Constants.graphHeight - clicky) / Constants.graphHeight;
				pointy = Math.pow(10, f1 * (maxpower - minpower) + minpower);
			} else {
				minpower = (double) ymin;
				maxpower = (double) ymax;
				double f1 = (Constants.graphHeight - clicky) / Constants.graphHeight;
				pointy = f1 * (maxpower - minpower) + minpower;
			}
		} else {
			pointy = clicky;
		}

		return new DoubleDouble(pointx, pointy);
	}

	/**
	 * Replaces the list of gates on this filter.
	 * 
	 * @param gates
	 *            - the new list of gates
	 */
	public void setGates(ArrayList<NanoGate> gates) {
		// The caller's list itself becomes this filter's gate list, so later changes made through
		// either reference show in both.
		this.gates = gates;
	}

	/**
	 * Consumes the iterator and holds the write lock for the whole read.
	 */
	public void setAllDataPoints(DataAwareIteratorInterface dataIterator) {
		try {
			pointsLock.writeLock().lock();
			mAllDataPoints = new ArrayList<ModifiedPoint>(dataIterator.getTotalNumberOfEvents());
			while (dataIterator.hasNext()) {
				dataIterator.becomeNext();
				mAllDataPoints.add(dataIterator.getModifiedPoint());
			}			
		} finally {
			pointsLock.writeLock().unlock();
		}
	}

	public void addObserver(IncludedGatesListener nanoFilterIncludedGatesObserver) {
		includeGateObservers.add(nanoFilterIncludedGatesObserver);
	}

	public void removeObserver(IncludedGatesListener nanoFilterIncludedGatesObserver) {
		includeGateObservers.remove(nanoFilterIncludedGatesObserver);
	}

	@Override
	public String toString() {
		return sourceFcsFacade.getFileName();
	}

	public ApplicationLaserCombo getAppLaserCombo() {
		return appLaserCombo;
	}
}
