package gui;

import contour.Line;
import data.structure.NanoGUIModel;

import dialogs.Dialogs;

import enums.PointScale;
import graphing.ImageSelection;
import gui_controller.PlotSpecsDialogFX;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javafx.event.ActionEvent;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

import javax.imageio.ImageIO;
import model.data.NanoGate;

import overlay.OverlayGraphData;

import utilities.UtilityMethods;

/**
 *
 * This is the graph itself, a panel with additional features such as grids and
 * gating logic
 *
 */
public class GraphPanel extends Canvas {

    // is the graph 1D
    public boolean is1DGraph;

    // has the user requested gridlines?
    private boolean toggleGridLine;

    // has the user requested we draw their data as contour lines?
    public boolean toggleSmoothLines;

    // dialog for editing the contours
    public SmoothSpecsDialogFX dlg;

    // the user specifies an interval
    private double binInterval = 1;

    // largest smoothing epsilon
    private double maxEpsilon = maxBinSize / binInterval;

    // current smoothing epsilon
    private double curEpsilon = binInterval / maxEpsilon;

    // JavaFX GraphicsContext used for drawing
    private final GraphicsContext graphicsContext = getGraphicsContext2D();

    // fetch the parent window
    public NanoGraph parent;

    // this is a checkbox in a menu for toggling gridlines
    protected CheckMenuItem gridLines;

    // this is a checkbox in a menu for daraw contours
    protected CheckMenuItem smoothLines;

    // this is a checkbox in a menu for normalizing lines
    private CheckMenuItem normalizeLines;

    // this menu option lets the user access the specification dialog
    protected MenuItem smoothLinesOptions;

    // is normalize lines enabled
    private boolean normalizeLine;

    // translucent blue used to highlight the plot as a visual cue
    private static final Color NANO_BLUE_TRANS = new Color(27, 117, 188, 80);

    // point scale chosen for this plot
    private PointScale pointScaleSettings = PointScale.NONE;

    // cache for the color mapping
    private final ConcurrentHashMap<Integer, javafx.scene.paint.Color> colorMap = new ConcurrentHashMap<>();

    // overlay graph data drawn on this plot
    public ArrayList<OverlayGraphData> gDList = new ArrayList<OverlayGraphData>();

    // is this a contour graph
    public boolean isContour;

    // has the contour data been loaded successfully
    public boolean isContourLoaded;

    // actual contour data
    public ArrayList<ArrayList<ArrayList<Line>>> contourMap = new ArrayList<ArrayList<ArrayList<Line>>>();

    // should the plot be highlighted blue
    private boolean highlightBlue = false;

    /**
     * This is called when the user stops drawing the polygon
     */
    private void finishPolygon() {

        // set the ID of the gate.
        parent.getCurrentNanoGate().gateID = parent.getParentPanel().parentGallery.gateID;
        // Other blocking windows are closed before the gate name prompt is shown.
        parent.getParentPanel().parentGallery.closeBlockingWindows();

        // The default name is "P" followed by the gate ID that was just assigned.
        String gate_name = HelperMethods.JFXInputDialog("Name gate", null, "Gate name: ", "P"
                + parent.getParentPanel().parentGallery.gateID);

        // A cancelled prompt discards the gate, clears the zoom corners to -1, and returns the
        // mouse to normal mode with the gate buttons enabled again. The gate ID is not
        // incremented, so the next gate reuses it.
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

        // The gate is registered with the owner and the filter before the current gate is cleared,
        // because both calls read it from parent.
        parent.getCurrentNanoGate().setGateType(NanoGate.GateType.POLYGON);
        // The shared gate ID only advances once a gate has actually been named.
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
        // These buttons are enabled again in the same set as on the cancel path.
        parent.getParentPanel().enableButton("gate");
        parent.getParentPanel().enableButton("1Dgate");
        parent.getParentPanel().enableButton("vertGate");

        // adds to parent panel and refresh all
        parent.getParentPanel().parentUpdateAll();

        // Polygon gating is switched off last, after the gate is registered and every panel has
        // been refreshed.
        parent.polyGateUse = false;
    }

    /**
     * The function will determine the point scale for the graph
     *
     * @return enum representing the scale
     */
    private synchronized PointScale determinePointsScale() {
        // The point scale is chosen by priority: this plot's own setting first, then the global
        // setting, then a scale derived from how many points are shown.
        if (!pointScaleSettings.equals(PointScale.NONE)) {
            return pointScaleSettings;
        }
        if (!NanoGUIModel.getPointScaleSettings().equals(PointScale.NONE)) {
            return NanoGUIModel.getPointScaleSettings();
        }
        // No points on display means no enlargement. The checks below rely on the count being
        // positive, so a negative count also ends in NONE.
        if (parent.getNanoFilter().getCurrentlyDisplayedPointsAmount() == 0) {
            return PointScale.NONE;
        }
        int pointAmount = parent.getNanoFilter().getCurrentlyDisplayedPointsAmount();
        // Fewer points get bigger markers. For example, 15 points give SEVEN_TIMES, 250 give
        // FIVE_TIMES, 600 give THREE_TIMES, and 1000 give NONE.
        if (0 < pointAmount && pointAmount <= 20) {
            return PointScale.SEVEN_TIMES;
        } else if (0 < pointAmount && pointAmount <= 300) {
            return PointScale.FIVE_TIMES;
        } else if (0 < pointAmount && pointAmount <= 750) {
            return PointScale.THREE_TIMES;
        } else {
            return PointScale.NONE;
        }
    }

    public void repaint() {

        // drawData comes first because the layers painted after it draw on top of the data.
        drawData();

        // The highlight is drawn over the data but under the gates, active gate and zoom box.
        // Those are painted afterwards and stay untinted.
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
            if (!parent.getParentPanel().getIsOverlay()) {
                draw1DGraph();
            } else {
                // An overlay with no graph data fills the plot light gray and returns without
                // drawing any data.
                if (gDList.isEmpty()) {
                    graphicsContext.setFill(javafx.scene.paint.Color.LIGHTGRAY);
                    graphicsContext.fillRect(0, 0, getWidth(), getHeight());
                    return;
                }
                draw1DMultiGraph();
            }
        } else {
            // A contour map is drawn only once it has been loaded. Until then a 2D plot falls
            // through to the point or overlay drawing.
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
     * Stores the epsilon as given, without the percentage scaling done in setSmoothEpison.
     */
    public void setSmoothEpisonDirectly(double d) {
        curEpsilon = d;
    }

    public void setSmoothEpison(double d) {
        // Maps a percentage to an epsilon from 0 up to maxEpsilon - 1. For example, with
        // maxEpsilon 11, 50 gives 5.
        d = (d / 100) * (maxEpsilon - 1);
        curEpsilon = d;
    }

    public double getSmoothPctConverter() {
        return binInterval;
    }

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
        // Converted colors are cached by the AWT color's hash, so each distinct color is converted
        // only once.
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
        // Components are hashed into a key of the same cache, so no AWT Color is built when the
        // key is already present.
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
        // AWT alpha runs from 0 to 255 and FX opacity from 0.0 to 1.0. For example, an alpha of 80
        // becomes about 0.31.
        final double opacity = a / 255.0;
        final javafx.scene.paint.Color fxColor = javafx.scene.paint.Color.rgb(r, g, b, opacity);
        return fxColor;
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
        int rtn = HelperMethods.JFXTwoOptionSelect("Potential Side Effects Continue?", null, "Do you want to delete all plots and gates?", "Yes", "No");
        // Option 0 is "Yes". Any other answer leaves the plots and gates in place.
        if (rtn == 0) {
            parent.getParentPanel().parentGallery.deleteAllPlots();
        }
    }

    /**
     * Create new plotter (a duplicate of this one).
     */
    private static void duplicateCurrentPlot(NanoGraph parent, ActionEvent e) {
        // The duplicate is given this plot's current gates from the filter.
        parent.getParentPanel().parentGallery.duplicatePlotter(parent.getParentPanel(), null, parent.nanoFilter.getGates(), true);
    }

    private void showSmoothDialog(ActionEvent e) {
        dlg.setModified(true);
        dlg.showDialog();
        // The plot is repainted after the dialog so that the new contour settings are drawn.
        repaint();

    }

    /**
     * toggleSmoothLines The following is if we are toggling the smooth lines on
     * and off
     */
    private void toggleSmoothLinesAction(ActionEvent e) {
        // The options menu item is only enabled while smoothing is on. Turning smoothing on opens
        // the spec dialog at once.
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
        normalizeLine = normalizeLines.isSelected();
    }

    // plot menu - toggle gridlines in plot
    private void toggleGridAction(ActionEvent e) {
        toggleGridLine = gridLines.isSelected();
    }
    
    // plot menu - click Specs, dialog for plot specs
    private void showPlotSpecsDialog(NanoGraph parent, ActionEvent e) {

        // maxOverrideVal is cast to int, so any fraction is cut off before it reaches the dialog.
        PlotSpecsDialogFX dlg = new PlotSpecsDialogFX(parent, new GraphCornerPts(parent.nanoFilter.getXmin(),
                parent.nanoFilter.getXmax(),
                parent.nanoFilter.getYmin(),
                parent.nanoFilter.getYmax(),
                (int) parent.maxOverrideVal,
                pointScaleSettings),
                NanoGUIModel.getPointsToDisplay());
        dlg.showDialog();
        // A null result means the dialog was cancelled. In that case nothing is pushed onto the
        // zoom stack and the filter ranges are left unchanged.
        if (dlg.getGraphSpecs() == null) {
            return;
        }
        // The histogram height is only taken from highestEventCount when there is no Y parameter,
        // which is the 1D case. It stays 0 for 2D plots.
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
        parent.nanoFilter.setXMax(newSpecs.getXmax());
        parent.nanoFilter.setYMin(newSpecs.getYmin());
        parent.nanoFilter.setYMax(newSpecs.getYmax());

        // set the refresh parameters in the parent graph
        parent.zoomRefreshA.x = newSpecs.getXmin();
        parent.zoomRefreshB.x = newSpecs.getXmax();
        parent.zoomRefreshA.y = newSpecs.getYmin();
        parent.zoomRefreshB.y = newSpecs.getYmax();

        // The point scale chosen in the dialog is stored on this plot, so it overrides the global
        // setting in determinePointsScale.
        pointScaleSettings = dlg.getGraphSpecs().getPointScale();

        // let the parent finish the plot specs change
        parent.zoomPlotSpecsCleanup();

        // force repaint
        repaint();
    }

    // save image to file
    private static void saveImageToFile(NanoGraph parent, ActionEvent e) {
        BufferedImage img = parent.getCopyImage(true, true);
        File output = Dialogs.getSaveFileFX(".png", "Select Location");
        // A null file means the save was cancelled, and nothing is written.
        if (output == null) {
            return;
        }
        // A write failure is reported to the user and logged, not thrown.
        try {
            ImageIO.write(img, "png", output);
        } catch (IOException e1) {
            HelperMethods.getInstance().JFXInformationDialogModal("Invalid filename, or location permission.  If problem persists, contact support@company.example");
            UtilityMethods.printStackTrace(e1);
        }
    }

    // copy image to system clipboard
    private static void copyImageFull(NanoGraph parent, ActionEvent e) {
        // The full copy passes true for both image flags.
        ImageSelection imgSel = new ImageSelection(parent.getCopyImage(true, true));
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
    }

    // copy image to system clipboard
    private static void copyImageGated(NanoGraph parent, ActionEvent e) {
        // The gated copy passes true then false.
        ImageSelection imgSel = new ImageSelection(parent.getCopyImage(true, false));
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
    }

    // copy image to system clipboard
    private static void copyImagePlain(NanoGraph parent, ActionEvent e) {
        // The plain copy passes false for both image flags.
        ImageSelection imgSel = new ImageSelection(parent.getCopyImage(false, false));
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
    }

    /**
     * Rename the gates.
     */
    private void renameGates(NanoGraph parent, ActionEvent e) {
        // Renaming does nothing unless a gate is currently selected.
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

                // Option 0 is OK. Any other result leaves the quad names unchanged.
                int n = HelperMethods.JFXTwoOptionSelectWithGrid("Name Gates", null, null, grid, "OK", "Cancel");
                boolean passedDupCheck = false;
                boolean duplicate;
                // The same grid is shown again on a duplicate, so the user's edits are kept.
                // Cancelling breaks out with n not 0, so nothing is applied.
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
                // The four names are set only after an OK with no duplicates found.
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
                    // Left and right must also differ from each other, ignoring case.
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
                // Both names are applied only after an OK that passed the duplicate checks.
                if (n == 0) {
                    parent.getCurrentNanoGate().leftGate.setName(leftGate.getText());
                    parent.getCurrentNanoGate().rightGate.setName(rightGate.getText());
                }
            } else {
                // For other gate types, the loop repeats until a non-empty name is entered. A null
                // result from the prompt ends the rename without changes.
                while (newName.length() == 0) {
                    newName = HelperMethods.JFXInputDialog("Rename", null, "Rename Gate: ", parent.getCurrentNanoGate().getName());
                    // The prompt is repeated with the rejected name prefilled for as long as the
                    // name is already in use.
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
}
