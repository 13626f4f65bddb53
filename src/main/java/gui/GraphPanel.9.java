package gui;

import graphing.DoubleDouble;

import java.awt.Color;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.WritableImage;
import model.data.NanoGate;

/**
 * Canvas that draws gate labels, gate lines and the zoom box, converting between pixel and graph
 * coordinates through the parent's nanoFilter.
 */
public class GraphPanel extends Canvas {

	/**
	 * Must be set before the label methods run, since they read its width and height.
	 */
	protected WritableImage writeableImage = null;

	private final GraphicsContext graphicsContext = getGraphicsContext2D();

	public NanoGraph parent;

	/**
	 * Lays out, shows or hides, and draws the four quadrant labels of a quad gate. Needs
	 * writeableImage and parent set beforehand.
	 */
	private void calcQuadLabel(NanoGate gate) {

		// graph coordinates of a label's anchor point
		DoubleDouble gatePt1;

		final double uLGatePercent = gate.upperLeft.getGatePct();
		// The label reads as name plus percentage to one decimal; for example, 12.345 gives
		// "(12.3%)".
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
						.setStringX((int) writeableImage.getWidth() - uRGateStr.length() * 6);
				gate.upperRightLabel.setStringY(17);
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
						.setStringX((int) writeableImage.getWidth() - dRGateStr.length() * 6);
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
		// A label is shown only if its sub-gate region reaches into the current view; when none
		// do, all four are hidden.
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
		// Draws the vertical gate line over the full height with a 6 px marker dot centred on it
		// horizontally, its top at mid-height. The current gate is drawn in green.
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
			// Converts the label's horizontal centre, not its left edge, to graph coordinates.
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
			// While a label is dragged, the text follows it 15 px below its top and is kept at y
			// >= 15; for example, a label at y = -5 gives max(10, 15) = 15.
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

	private void calcHoriLabel(NanoGate gate, int hx1, int hx2, int gatey) {
		final String gateName = String.format("%s (%3.1f%%)", gate.getName(), gate.getGatePct());
		gate.gateLabel.setString(gateName);

		if (gate != parent.getCurrentNanoGate()) {
			graphicsContext.setFill(convertToFXColor(200, 200, 250, 200));
		}
		else {
			graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
		}

		// The zero defaults are never drawn, because text is only drawn in the in-graph branch
		// below, which sets both values again.
		int stringX = 0;
		int stringY = 0;

		if (!gate.gateMoved) {
			// Centres the 46 px wide label over the span, 22 px left of the midpoint; for example,
			// hx1 = 100 and hx2 = 200 give 128. The label sits 28 px above the gate line but never
			// above y = 15.
			gate.gateLabel.setLabelPixelX((hx1 + hx2) / 2 - 22);
			gate.gateLabel.setLabelPixelY(Math.max(gatey - 28, 15));
			// compute the pixel location of where the string should start when it is not
			// being moved
			stringX = (hx1 + hx2) / 2 - 22;
			// The text baseline sits 15 px above the gate line and never above y = 30, so the text
			// does not run off the top edge.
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
		if (isWithinGraph(gate.gateLabel.getLabelGraphX(), gate.gateLabel.getLabelGraphY())) {
			DoubleDouble clickPt = parent.getNanoFilter()
					.getClickPoint(gate.gateLabel.getLabelGraphX(), gate.gateLabel.getLabelGraphY());
			// Rebuilds the label's pixel position from its stored graph position, so a label keeps
			// its place on the data when the view pans or zooms.
			gate.updateLabelPixelXY((int) clickPt.x, (int) gate.gateLabel.getLabelGraphY(), gate.gateLabel);
			stringX = gate.gateLabel.getLabelPixelX();
			stringY = Math.max(gate.gateLabel.getLabelPixelY() + 15, 15);
			gate.gateLabel.setLabelW(46);
			gate.gateLabel.setLabelH(13);
			graphicsContext.setFill(convertToFXColor(gate.color));
			// The text starts 20 px right of the label's pixel X.
			graphicsContext.fillText(gate.gateLabel.getString(), stringX + 20, stringY);
			gate.gateLabel.setVisible(true);
		}
		else {
			gate.gateLabel.setVisible(false);
		}
	}

	private void drawZoomBox() {
		// -1 marks an unset zoom corner, so the box is drawn only after both corners exist.
		if (parent.zoomx1 != -1 && parent.zoomy1 != -1 && parent.zoomx2 != -1 && parent.zoomy2 != -1) {
			if (parent.mouseMode == NanoGraph.MouseMode.ZOOM || parent.mouseMode == NanoGraph.MouseMode.RECTANGLE) {
				// Gray marks a zoom box and green marks a rectangle gate being drawn.
				if (parent.mouseMode == NanoGraph.MouseMode.ZOOM) {
					graphicsContext.setFill(javafx.scene.paint.Color.GRAY);
					graphicsContext.setStroke(javafx.scene.paint.Color.GRAY);
				}
				else {
					graphicsContext.setFill(javafx.scene.paint.Color.GREEN);
					graphicsContext.setStroke(javafx.scene.paint.Color.GREEN);
				}
				// Min/max puts the corners in order, so the box works whatever direction the mouse
				// is dragged. Left and top are clamped to 0, the bottom to the canvas height, and
				// the right to the width plus 64.
				final int zx1 = Math.max(0, Math.min(parent.zoomx1, parent.zoomx2));
				final int zx2 = (int) Math.min(getWidth()+64.0, Math.max(parent.zoomx1, parent.zoomx2));
				final int zy1 = Math.max(0, Math.min(parent.zoomy1, parent.zoomy2));
				final int zy2 = (int) Math.min(getHeight(), Math.max(parent.zoomy1, parent.zoomy2));
				graphicsContext.strokeRect(zx1, zy1, zx2 - zx1, zy2 - zy1);
			}
		}
	}

	/**
	 * Tests a graph point against the view range with a tolerance of 1 graph unit on each side.
	 * With no Y parameter the filter is 1-D, so only X is checked.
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
	 * Returns whether any part of a sub-gate's region lies inside the filter's current axis range.
	 * Touching a view edge counts as out of view for the quadrant types. Unknown types return
	 * false.
	 */
	private boolean checkGateInView(NanoGate gate) {
		if (gate.subGateType == NanoGate.SubGateType.UPLEFT) {
			// An upper-left region extends left and up from its corner, so it is out of view only
			// when it ends at or left of xmin or starts at or above ymax.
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
			// A left gate is in view while its right end is at or right of xmin. An end exactly on
			// xmin counts as in view, unlike the quadrant checks.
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
}
