/*
 * Draws a clickable map of the chip and turns mouse clicks on its regions into stage-move requests
 * to the chip-alignment controller. The constructor works out fixed pixel positions for a 250 by
 * 250 canvas and builds invisible hit-test polygons. Mouse handlers store the cursor position,
 * remember which polygon was pressed, and call polygonClicked when the button is released over
 * that same polygon. repaint rebuilds the whole picture each time: a canvas drawing of the chip
 * outline and markers, with the polygons overlaid to show hover, press or indicator states.
 * Observer updates change the mode flags and the enabled flag, then schedule a repaint.
 */
package view.chipAlignment;

import controller.chipAlignment.ChipAlignmentControllerInterface;

import enums.AlignmentMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChipMapView extends StackPane implements Observer {
	private static final Logger log = LogManager.getLogger(ChipMapView.class);

	private static final Color CHIP_COLOR = Color.rgb(100, 210, 220); // bright
																		// turquoise
	private static final Color CHANNEL_COLOR = Color.rgb(160, 220, 235); // light
																			// blue
	private static final Color INDICATOR_COLOR = Color.rgb(255, 255, 255, 0.117); // mostly
																					// transparent
																					// white
	private static final Color TRANSPARENT_COLOR = Color.rgb(0, 0, 0, 0.0);
	private static final Color INDICATOR_OUTLINE_COLOR = Color.rgb(255, 255, 255, 0.196); // less
																							// transparent
																							// white
	private static final Color HOVER_COLOR = Color.rgb(255, 255, 255, 0.705); // mostly
																				// opaque
																				// white
	private static final Color PRESSED_COLOR = Color.WHITE; // 100% white
	private static final Color CENTER_CHANNEL_HOVER_COLOR = Color.rgb(200, 255, 200); // light
																							// green
	private static final Color DISABLED_COLOR = Color.rgb(150, 150, 150, 0.588); // translucent
																					// gray

	private final Canvas canvas;
	/**
	 * Marker and channel sizes in pixels; they feed both the hit polygons and the canvas drawing,
	 * so changing one moves both.
	 */
	private final int centerChannelWidth = 50;
	private final int xyMarkerWidth = 8;
	private final int zMarkerWidth = 15;
	private final int zMarkerHeight = 10;
	private final int triangleMarkerHeight = 30;
	private class MousePoint {

		public double X = 0.0;
		public double Y = 0.0;

		public MousePoint() {}
	}

	/**
	 * Last cursor position seen by the moved or dragged handler; the press, release and repaint
	 * code all hit-test against this point.
	 */
	private final MousePoint mouseLocation = new MousePoint();
	/**
	 * Order matters: a press takes the first polygon in this list that contains the point, so
	 * overlapping regions go to the earlier entry.
	 */
	private final List<Polygon> selectionPolygons = new ArrayList<Polygon>();
	/**
	 * Regions that react in analysis mode; in that mode, releases over any other polygon do
	 * nothing.
	 */
	private final List<Polygon> AnalysisPolygons = new ArrayList<Polygon>();

	private final Polygon leftZMarker;
	private final Polygon rightZMarker;
	private final Polygon leftXYMarker;
	private final Polygon rightXYMarker;
	private final Polygon leftChamber;
	private final Polygon topLeftChamber;
	private final Polygon bottomLeftChamber;
	private final Polygon rightChamber;
	private final Polygon topRightChamber;
	private final Polygon bottomRightChamber;
	private final Polygon sortingJunction;
	private final Polygon centerChannel;

	// locations (coordinates) of various drawings on the chipMapView
	private final int xLeftChannel;
	private final int xRightChannel;
	private final int yZMarker;
	private final int yRef;
	private final int yXYMarker;
	private final int yBottomChannel;
	private final int ySorting; // start of bottom chambers (out of container)
	/**
	 * Extra horizontal slant, in pixels, for the outer walls of the two bottom outlet channels.
	 */
	private final int ratio;
	private final int yTopContainers;
	private final int canvasWidth;
	private final int canvasHeight;

	private final Group polygonGroup;
	/**
	 * Set only through update (ANALYSIS_PDMS sets it, GOLD and PDMS/COC/EPI/BUBBLE clear it); when
	 * true, the channel is drawn as a single vertical strip.
	 */
	public boolean analysisSortingJunction= false;


	/**
	 * Shows every hit polygon as a faint filled outline even when it is not hovered.
	 */
	private boolean DRAW_SELECTION_POLYGONS_OPTION = false; // middle mouse
															// button toggles
															// this option

	private boolean drawTriangleMarkers;
	/**
	 * Target of every move request; it must be set through addController before the first click
	 * reaches polygonClicked.
	 */
	private ChipAlignmentControllerInterface controller;
	/**
	 * False while the update messages report aligning or homing; it blocks hover, press
	 * highlighting and clicks, and greys out the map.
	 */
	private boolean enabled;
	private boolean mouseExited;
	/**
	 * Polygon under the cursor at the last non-middle press, or null; it is cleared on every
	 * release.
	 */
	private Polygon pressed;
	private boolean isAnalysis;

	/**
	 * Computes all positions once with integer arithmetic, builds the hit polygons, paints, and
	 * then installs the mouse handlers.
	 */
	public ChipMapView() {
		canvasHeight = 250;
		canvasWidth = 250;
		setPrefSize(canvasWidth, canvasHeight);

		polygonGroup = new Group();
		polygonGroup.prefWidth(canvasWidth);
		polygonGroup.prefHeight(canvasHeight);

		canvas = new Canvas();
		canvas.setWidth(canvasWidth);
		canvas.setHeight(canvasHeight);

		enabled = true;

		// define the drawing locations
		xLeftChannel = (canvasWidth / 2) - (centerChannelWidth / 2);
		// The channel spans x 100 to 150. yZMarker is 31 (250*2/16 = 31.25, truncated), yRef is
		// 78, yXYMarker is 125 and yBottomChannel is 171.
		xRightChannel = (canvasWidth / 2) + (centerChannelWidth / 2);
		yZMarker = ((canvasHeight * 2) / 16);
		yRef = ((canvasHeight * 5) / 16);
		yXYMarker = ((canvasHeight * 8) / 16);
		yBottomChannel = ((canvasHeight * 11) / 16);
		// ySorting is 186, so ratio below is 80/64, which is 1 after integer division;
		// yTopContainers is 171-100 = 71, which makes the diagonal walls rise at 45 degrees.
		ySorting = yBottomChannel + 15; // start of bottom chambers (out of
										// container)
		ratio = 80 / (canvasHeight - (ySorting));
		yTopContainers = yBottomChannel - (xLeftChannel);
		
		// define the polygons
		final double boxSize = 16;
		
		// left z marker
		leftZMarker = new Polygon();
		// Each hit box is the drawn marker grown by boxSize on every side: x 54..101, y 15..57,
		// around the 15x10 marker at (70,31).
		leftZMarker.getPoints().addAll(
				new Double[] {
						xLeftChannel - (zMarkerWidth * 2) - boxSize,
						yZMarker - boxSize,

						xLeftChannel - zMarkerWidth + boxSize,
						yZMarker - boxSize,

						xLeftChannel - zMarkerWidth + boxSize,
						yZMarker + zMarkerHeight + boxSize,

						xLeftChannel - (zMarkerWidth * 2) - boxSize,
						yZMarker + zMarkerHeight + boxSize,
		});

		// right z marker
		rightZMarker = new Polygon();
		// Mirror box x 149..196, y 15..57, around the right marker at (165,31).
		rightZMarker.getPoints().addAll(
				new Double[] {
						xRightChannel + zMarkerWidth - boxSize,
						yZMarker - boxSize,

						xRightChannel + (zMarkerWidth * 2) + boxSize,
						yZMarker - boxSize,

						xRightChannel + (zMarkerWidth * 2) + boxSize,
						yZMarker + zMarkerHeight + boxSize,

						xRightChannel + zMarkerWidth - boxSize,
						yZMarker + zMarkerHeight + boxSize, });

		// left xy marker
		leftXYMarker = new Polygon();
		// Box x 60..100, y 109..149, covering the left XY square at (84,125) with its label.
		leftXYMarker.getPoints()
				.addAll(new Double[] {
						(xLeftChannel - (5.0 * boxSize / 2.0)),
						yXYMarker - boxSize,

						(double) xLeftChannel, yXYMarker - boxSize,

						(double) xLeftChannel,
						yXYMarker + xyMarkerWidth + boxSize,

						(xLeftChannel - (5.0 * boxSize / 2.0)),
						yXYMarker + xyMarkerWidth + boxSize, });

		// right xy marker
		rightXYMarker = new Polygon();
		// Box x 150..190, y 109..149.
		rightXYMarker
				.getPoints()
				.addAll(new Double[] { (double) xRightChannel,
						yXYMarker - boxSize,

						(xRightChannel + (5.0 * boxSize / 2.0)),
						yXYMarker - boxSize,

						(xRightChannel + (5.0 * boxSize / 2.0)),
						yXYMarker + xyMarkerWidth + boxSize,
						(double) xRightChannel,
						yXYMarker + xyMarkerWidth + boxSize, });

		// left chamber 1
		leftChamber = new Polygon();
		// Corners x 100/52, y 155..202, before the shift below.
		leftChamber.getPoints()
				.addAll(new Double[] { (double) xLeftChannel,
						yBottomChannel - boxSize,

						(double) xLeftChannel, ySorting + boxSize,

						(double) xLeftChannel - (boxSize * 3),
						ySorting + boxSize,

						(double) xLeftChannel - (boxSize * 3),
						yBottomChannel - boxSize, });
		// Points are stored as x,y pairs, so even indices are x values; this moves the chamber 1
		// px left (x 51..99) so that it does not share the edge x=100 with sortingJunction.
		for (int i = 0; i < leftChamber.getPoints().size() / 2; i++) {
			leftChamber.getPoints().set(
					(i * 2),
					(leftChamber.getPoints().get(i * 2) - 1.0));
		}

		// top left chamber
		topLeftChamber = new Polygon();
		topLeftChamber.getPoints().setAll(leftChamber.getPoints());
		// Moves the chamber 47 px left and 48 px up, giving x 4..52, y 107..154.
		for (int i = 0; i < topLeftChamber.getPoints().size() / 2; i++) {
			topLeftChamber.getPoints().set(
					(i * 2),
					((topLeftChamber.getPoints().get(i * 2) - (boxSize * 3) + 1.0)));
			topLeftChamber.getPoints().set(
					(i * 2) + 1,
					((topLeftChamber.getPoints().get(i * 2 + 1) - (boxSize * 3))));
		}

		// bottom left chamber
		bottomLeftChamber = new Polygon();
		bottomLeftChamber.getPoints().setAll(leftChamber.getPoints());
		// Same x move as the top left chamber but y unchanged, giving x 4..52, y 155..202, beside
		// the first chamber.
		for (int i = 0; i < bottomLeftChamber.getPoints().size() / 2; i++) {
			bottomLeftChamber.getPoints().set(
					(i * 2),
					(bottomLeftChamber.getPoints().get(i * 2) - (boxSize * 3) + 1.0));
		}

		// right chamber 1
		rightChamber = new Polygon();
		rightChamber.getPoints()
				.addAll(new Double[] { (double) xRightChannel,
						yBottomChannel - boxSize,

						(double) xRightChannel + (boxSize * 3),
						yBottomChannel - boxSize,

						(double) xRightChannel + (boxSize * 3),
						ySorting + boxSize,

						(double) xRightChannel, ySorting + boxSize, });
		// Shifts x by 1 to x 151..199, clear of the junction edge at 150.
		for (int i = 0; i < rightChamber.getPoints().size() / 2; i++) {
			rightChamber.getPoints().set(
					(i * 2),
					(rightChamber.getPoints().get(i * 2) + 1.0));
		}

		// top right chamber
		topRightChamber = new Polygon();
		topRightChamber.getPoints().setAll(rightChamber.getPoints());
		// Moves the chamber 49 px right and 48 up: x 200..248, y 107..154.
		for (int i = 0; i < topRightChamber.getPoints().size() / 2; i++) {
			topRightChamber.getPoints().set(
					(i * 2),
					(topRightChamber.getPoints().get(i * 2) + (boxSize * 3) + 1.0));
			topRightChamber.getPoints().set(
					(i * 2) + 1,
					(topRightChamber.getPoints().get(i * 2 + 1) - (boxSize * 3)));
		}

		// bottom right chamber
		bottomRightChamber = new Polygon();
		bottomRightChamber.getPoints().setAll(rightChamber.getPoints());
		// Moves the chamber 49 px right and 48 down: x 200..248, y 203..250.
		for (int i = 0; i < bottomRightChamber.getPoints().size() / 2; i++) {
			bottomRightChamber.getPoints().set(
					(i * 2),
					(bottomRightChamber.getPoints().get(i * 2) + (boxSize * 3) + 1.0));
			bottomRightChamber.getPoints().set(
					(i * 2) + 1,
					(bottomRightChamber.getPoints().get(i * 2 + 1) + (boxSize * 3)));
		}

		// sorting junction
		sortingJunction = new Polygon();
		// Covers the channel width from y 155 to 202, the same vertical span as the side chambers.
		sortingJunction.getPoints()
				.addAll(new Double[] { (double) xLeftChannel,
						yBottomChannel - boxSize,

						(double) xRightChannel,
						yBottomChannel - boxSize,

						(double) xRightChannel, ySorting + boxSize,

						(double) xLeftChannel, ySorting + boxSize, });

		// center channel
		centerChannel = new Polygon();
		// Sits directly above the junction: x 100..150, y 107..155.
		centerChannel.getPoints().addAll(
				new Double[] {
						(double) xLeftChannel,
						yBottomChannel - boxSize,

						(double) xRightChannel,
						yBottomChannel - boxSize,

						(double) xRightChannel,
						yBottomChannel - (4.0 * boxSize),

						(double) xLeftChannel,
						yBottomChannel - (4.0 * boxSize), });


		// bottomLeftChamber (x 4..52) overlaps leftChamber (x 51..99) in the strip x 51..52;
		// because leftChamber comes first, a press there selects it.
		selectionPolygons.clear();
		selectionPolygons.add(leftZMarker);
		selectionPolygons.add(rightZMarker);
		selectionPolygons.add(leftXYMarker);
		selectionPolygons.add(rightXYMarker);
		selectionPolygons.add(sortingJunction);
		selectionPolygons.add(centerChannel);
		selectionPolygons.add(leftChamber);
		selectionPolygons.add(topLeftChamber);
		selectionPolygons.add(bottomLeftChamber);
		selectionPolygons.add(rightChamber);
		selectionPolygons.add(topRightChamber);
		selectionPolygons.add(bottomRightChamber);
	
		// Chambers are left out, so in analysis mode they stay transparent and never react.
		AnalysisPolygons.add(leftZMarker);
		AnalysisPolygons.add(rightZMarker);
		AnalysisPolygons.add(leftXYMarker);
		AnalysisPolygons.add(centerChannel);
		AnalysisPolygons.add(rightXYMarker);
		AnalysisPolygons.add(sortingJunction);
		
		// mouse action handling
		repaint(); // force a repaint when first initialized

		// Stores the cursor position and repaints so the hover highlight follows the cursor.
		setOnMouseMoved(e -> {
			mouseLocation.X = e.getX();
			// Every hit test uses this stored point, not the press or release event position, so
			// press and release both see the last moved or dragged location shifted 5 px down.
			mouseLocation.Y = e.getY() + 5.0; // adjust for hauntingly static
												// mouse cursor offset
			repaint();
		});
		// Dragging reuses the move handler, so the stored point keeps tracking the cursor while a
		// button is held.
		setOnMouseDragged(getOnMouseMoved());

		// Records the press target even when the map is disabled; the release handler checks
		// enabled.
		setOnMousePressed(e -> {
			pressed = null;
			// A middle press skips the hit test, so pressed stays null and the release only
			// toggles the indicator option.
			if (e.getButton() != MouseButton.MIDDLE) { // detect
				// if a selection polygon was clicked on
				for (final Polygon pol : selectionPolygons) {
					if (pol.contains(mouseLocation.X, mouseLocation.Y)) {
						pressed = pol;
						break;
					}
				}
			}

			repaint();

		});

		// A click counts only when the map is enabled and the release point is inside the pressed
		// polygon; dragging out of it cancels the click.
		setOnMouseReleased(e -> {
			if (enabled && pressed != null) {
				// only act if the mouse is released over the pressed polygon
				if (pressed.contains(mouseLocation.X, mouseLocation.Y)) {
					// In analysis mode, only members of AnalysisPolygons are passed on.
					if(isAnalysis){
						if(AnalysisPolygons.contains(pressed)){
							polygonClicked(pressed);
						}
					}else{
						polygonClicked(pressed);
					}

				}
			}
			pressed = null;

			// check if it was a middle mouse click
			if (e.getButton() == MouseButton.MIDDLE) {
				DRAW_SELECTION_POLYGONS_OPTION = !DRAW_SELECTION_POLYGONS_OPTION;
			}
			repaint();
		});

		// mouseExited suppresses the hover highlight, which would otherwise stay on the last
		// position stored.
		setOnMouseEntered(e -> {
			mouseExited = false;
			repaint();
		});

		setOnMouseExited(e -> {
			mouseExited = true;
			repaint();
		});

		// Children added later are drawn on top, so the polygon overlay covers the canvas.
		getChildren().addAll(canvas, polygonGroup);
	}

	/**
	 * Redraws everything from scratch. It reads the alignment mode through the static
	 * ChipAlignmentGUI controller rather than the controller field, so that controller and its
	 * model must already exist when the constructor calls this method.
	 */
	public void repaint() {
		final AlignmentMode alignMode = ChipAlignmentGUI.getController().getModel()
				.getAlignMode();
		final GraphicsContext gc = canvas.getGraphicsContext2D();
		gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
		// The same Polygon objects are re-added on each pass, with new fill colours.
		polygonGroup.getChildren().clear(); // clear the polygons from last
											// drawing, then add necessary ones
											// again later

		// draw the base chip chambers and channels
		gc.setLineWidth(2.0);
		gc.setFill(CHIP_COLOR);
		gc.fillRect(0, 0, canvasWidth, canvasHeight);
		gc.setFill(CHANNEL_COLOR);
		// Traced with the values above, the outline runs (100,0) (150,0) (150,171) (250,71)
		// (250,286) (150,186) (167,250) (150,250) (134,191) (134,250) (116,250) (116,191)
		// (100,250) (83,250) (100,186) (0,186) (0,71) (100,171). This is the vertical channel, two
		// 45-degree side containers and three bottom outlets.
		if(!analysisSortingJunction){
			double[] xPoints = { xLeftChannel, xRightChannel,xRightChannel,canvasWidth,canvasWidth,xRightChannel,xRightChannel+16+ratio,xRightChannel,xRightChannel-16,xRightChannel-16,xLeftChannel+16,xLeftChannel+16,xLeftChannel,xLeftChannel-16-ratio,xLeftChannel, 0, 0 , xLeftChannel};
			double[] yPoints = {0, 0, yBottomChannel,yTopContainers,ySorting+xLeftChannel,ySorting,canvasHeight,canvasHeight,ySorting+5,canvasHeight,canvasHeight,ySorting+5,canvasHeight,canvasHeight,ySorting,ySorting,yTopContainers,yBottomChannel };
			gc.fillPolygon(xPoints, yPoints, 18);
		}else{
			// Analysis layout: only the straight channel strip x 100..150 over the full height.
			double[] xPoints = { xLeftChannel, xRightChannel,xRightChannel,xLeftChannel};
			double[] yPoints = {0, 0, canvasHeight,canvasHeight };
			gc.fillPolygon(xPoints, yPoints, xPoints.length);
		}
		
		// Each polygon gets one state, checked in order: pressed, then hovered, then indicator,
		// then transparent. Hover and press fills do not set the stroke, so it keeps the value set
		// by an earlier pass.
		for (final Polygon pol : selectionPolygons) {
			if (isAnalysis) {
				// pressed
				if (pol == pressed && enabled) {
					// Non-analysis polygons are still added, but transparent, so they show
					// nothing.
					if (AnalysisPolygons.contains(pol)) {
						pol.setFill(PRESSED_COLOR);
						polygonGroup.getChildren().add(pol);
					} else {
						pol.setFill(TRANSPARENT_COLOR);
						polygonGroup.getChildren().add(pol);
					}

					// hover
				} else if (enabled && !mouseExited
						&& pol.contains(mouseLocation.X, mouseLocation.Y)) {

					if (AnalysisPolygons.contains(pol)) {
						if (pol == centerChannel) {
							pol.setFill(CENTER_CHANNEL_HOVER_COLOR);
						} else {
							pol.setFill(HOVER_COLOR);
						}
						polygonGroup.getChildren().add(pol);
					} else {
						pol.setFill(TRANSPARENT_COLOR);
						polygonGroup.getChildren().add(pol);
					}

				} else if (DRAW_SELECTION_POLYGONS_OPTION) {
					if (AnalysisPolygons.contains(pol)) {
						pol.setFill(INDICATOR_COLOR);
						pol.setStroke(INDICATOR_OUTLINE_COLOR);
						polygonGroup.getChildren().add(pol);
					} else {
						pol.setFill(TRANSPARENT_COLOR);
						pol.setStroke(TRANSPARENT_COLOR);
						polygonGroup.getChildren().add(pol);
					}

				} else if (!DRAW_SELECTION_POLYGONS_OPTION) {
					pol.setFill(TRANSPARENT_COLOR);
					pol.setStroke(TRANSPARENT_COLOR);
					polygonGroup.getChildren().add(pol);
				}
			} else {
				// pressed
				if (pol == pressed && enabled) {
					pol.setFill(PRESSED_COLOR);
					// && binds tighter than ||, so the polygon is shown when the mode is none of
					// COC, EPI or BUBBLE, or when it is not one of the two z markers or the right
					// XY marker.
					if (!alignMode.equals(AlignmentMode.COC)
							&& !alignMode.equals(AlignmentMode.EPI)
							&& !alignMode.equals(AlignmentMode.BUBBLE)
							|| (!pol.equals(leftZMarker)
									&& !pol.equals(rightZMarker) && !pol
										.equals(rightXYMarker))) {
						// in COC, EPI and BUBBLE modes, ignore the z-marker
						// and right xy marker polygons
						polygonGroup.getChildren().add(pol);
					}

					// hover
				} else if (enabled && !mouseExited
						&& pol.contains(mouseLocation.X, mouseLocation.Y)) {
					if (pol == centerChannel) {
						pol.setFill(CENTER_CHANNEL_HOVER_COLOR);
					} else {
						pol.setFill(HOVER_COLOR);
					}
					if (!alignMode.equals(AlignmentMode.COC)
							&& !alignMode.equals(AlignmentMode.EPI)
							&& !alignMode.equals(AlignmentMode.BUBBLE)
							|| (!pol.equals(leftZMarker)
									&& !pol.equals(rightZMarker) && !pol
										.equals(rightXYMarker))) {
						// in COC, EPI and BUBBLE modes, ignore the z-marker
						// and right xy marker polygons
						polygonGroup.getChildren().add(pol);
					}

				} else if (DRAW_SELECTION_POLYGONS_OPTION) {
					pol.setFill(INDICATOR_COLOR);
					pol.setStroke(INDICATOR_OUTLINE_COLOR);
					polygonGroup.getChildren().add(pol);
				} else if (!DRAW_SELECTION_POLYGONS_OPTION) {
					pol.setFill(TRANSPARENT_COLOR);
					pol.setStroke(TRANSPARENT_COLOR);
					polygonGroup.getChildren().add(pol);
				}
			}
		}

		// Black channel walls drawn over the fills; they match the vertices of the filled outline
		// above.
		gc.setStroke(Color.BLACK);
		gc.strokeRect(0, 0, canvasWidth, canvasHeight);
		if (!analysisSortingJunction) {
			gc.strokeLine(xLeftChannel, 0, xLeftChannel, yBottomChannel);
			gc.strokeLine(xRightChannel, 0, xRightChannel, yBottomChannel);
			gc.strokeLine(xLeftChannel, yBottomChannel, 0, yTopContainers);
			gc.strokeLine(xLeftChannel, ySorting, 0, ySorting);
			gc.strokeLine(xRightChannel, yBottomChannel, canvasWidth,
					yTopContainers);
			// With xRightChannel 150, this ends at (250,286), below the canvas, keeping the
			// 45-degree slope of the side container.
			gc.strokeLine(xRightChannel, ySorting, canvasWidth, ySorting
					+ (canvasWidth - xRightChannel));
			gc.strokeLine(
					xLeftChannel + 16,
					ySorting + 5,
					xLeftChannel + 16,
					canvasHeight);
			gc.strokeLine(
					xRightChannel - 16,
					ySorting + 5,
					xRightChannel - 16,
					canvasHeight);
			gc.strokeLine(
					xLeftChannel + 16,
					ySorting + 5,
					xLeftChannel,
					canvasHeight);
			gc.strokeLine(xLeftChannel, ySorting, xLeftChannel - 16 - ratio,
					canvasHeight);
			gc.strokeLine(
					xRightChannel - 16,
					ySorting + 5,
					xRightChannel,
					canvasHeight);
			gc.strokeLine(xRightChannel, ySorting, xRightChannel + 16 + ratio,
					canvasHeight);
		} else {
			gc.strokeLine(xLeftChannel, 0, xLeftChannel, canvasHeight);
			gc.strokeLine(xRightChannel, 0, xRightChannel, canvasHeight);

		}

		gc.setFill(Color.BLACK);
		gc.setFont(new Font(13.0));
		// The label lands at (69,120), just above the left XY square.
		gc.fillText("XY", xLeftChannel - xyMarkerWidth * 2 - 15, yXYMarker - 5);
		// The label is placed 20 px right of the right chamber's first x value: (171,181).
		if (rightChamber != null && rightChamber.getPoints() != null && !analysisSortingJunction) {
			gc.fillText(
					"PZT",
					rightChamber.getPoints().get(0) + 20,
					yBottomChannel + 10);
		}
		// The marker square is xyMarkerWidth on each side.
		gc.strokeRect(xLeftChannel - xyMarkerWidth * 2, yXYMarker, xyMarkerWidth, xyMarkerWidth);

		// The right XY square is drawn at (158,125), mirroring the left square at (84,125).
		if (alignMode == AlignmentMode.COC || alignMode == AlignmentMode.EPI
				|| alignMode == AlignmentMode.BUBBLE) {
			// do not draw the right xy marker in these alignment modes

		} else {
			// in all modes besides those in the above if-statement, draw the
			// right xy marker
			gc.strokeRect(xRightChannel + xyMarkerWidth, yXYMarker, xyMarkerWidth, xyMarkerWidth);
		}

		// draw the appropriate markers
		if (alignMode == null || alignMode == AlignmentMode.COC || alignMode == AlignmentMode.EPI
				|| alignMode == AlignmentMode.BUBBLE) {
			// do not draw the z markers or triangle markers
		} else {
			// if the triangle markers are enabled then draw them
			// otherwise draw the default Z-markers
			if (drawTriangleMarkers) {
				// always draw the z text
				gc.fillText("Z", xLeftChannel - zMarkerWidth * 2 - 10, yZMarker
						- triangleMarkerHeight / 2 + zMarkerHeight);
				// left
				gc.strokeLine(
						xLeftChannel - zMarkerWidth * 2,
						yZMarker - triangleMarkerHeight / 2,
						xLeftChannel - zMarkerWidth,
						yZMarker);
				// With these values, the left triangle has corners (70,16), (70,46) and (85,31);
				// the right one has corners (165,16), (165,46) and (180,31).
				gc.strokeLine(
						xLeftChannel - zMarkerWidth * 2,
						yZMarker + triangleMarkerHeight / 2,
						xLeftChannel - zMarkerWidth,
						yZMarker);
				gc.strokeLine(
						xLeftChannel - zMarkerWidth * 2,
						yZMarker - triangleMarkerHeight / 2,
						xLeftChannel - zMarkerWidth * 2,
						yZMarker + triangleMarkerHeight / 2);

				// right
				gc.strokeLine(
						xRightChannel + zMarkerWidth,
						yZMarker - triangleMarkerHeight / 2,
						xRightChannel + zMarkerWidth * 2,
						yZMarker);
				gc.strokeLine(
						xRightChannel + zMarkerWidth,
						yZMarker + triangleMarkerHeight / 2,
						xRightChannel + zMarkerWidth * 2,
						yZMarker);
				gc.strokeLine(
						xRightChannel + zMarkerWidth,
						yZMarker - triangleMarkerHeight / 2,
						xRightChannel + zMarkerWidth,
						yZMarker + triangleMarkerHeight / 2);
			} else {
				// default rectangular z-markers
				gc.fillText("Z", xLeftChannel - zMarkerWidth * 2 - 5, yZMarker
						- 5);
				// left
				gc.strokeRect(
						xLeftChannel - zMarkerWidth * 2,
						yZMarker,
						zMarkerWidth,
						zMarkerHeight);

				// The two rectangles sit at (70,31) and (165,31), each 15x10, inside the z hit
				// boxes.
				gc.strokeRect(
						xRightChannel + zMarkerWidth,
						yZMarker,
						zMarkerWidth,
						zMarkerHeight);

				// references, of sorts, for the left and right z-markers
				gc.strokeLine(
						xLeftChannel - zMarkerWidth,
						yRef,
						xLeftChannel - zMarkerWidth,
						yRef + zMarkerHeight);
				// Pairs of short lines from y 78 to 88: at x 85 and 79 on the left and at x 165
				// and 171 on the right.
				gc.strokeLine(
						xLeftChannel - zMarkerWidth - 6,
						yRef,
						xLeftChannel - zMarkerWidth - 6,
						yRef + zMarkerHeight);
				gc.strokeLine(
						xRightChannel + zMarkerWidth,
						yRef,
						xRightChannel + zMarkerWidth,
						yRef + zMarkerHeight);
				gc.strokeLine(
						xRightChannel + zMarkerWidth + 6,
						yRef,
						xRightChannel + zMarkerWidth + 6,
						yRef + zMarkerHeight);
			}

		}

		// Painted last on the canvas, so it greys the whole chip drawing; the polygon overlay
		// still sits above it.
		if (!enabled) {
			gc.setFill(DISABLED_COLOR);
			gc.fillRect(0, 0, canvasWidth, canvasHeight);
		}
	}

	public void addController(final ChipAlignmentControllerInterface control) {
		controller = control;
	}

	/**
	 * Turns a released polygon into one controller move call, using identity comparison against
	 * the fixed polygon fields.
	 */
	private void polygonClicked(final Polygon p) {

		// Read at click time through the static GUI controller; while it reports false, the click
		// is dropped silently.
		final boolean movementAllowed = ChipAlignmentGUI.getController()
				.getWolfCommunicator().isMovementAllowed();
		if (!movementAllowed)
			return; // don't do anything while movement is not allowed

		final AlignmentMode alignMode = ChipAlignmentGUI.getController().getModel()
				.getAlignMode();

		// The if-statement checks for COC, EPI or BUBBLE.
		// Under that umbrella, we ignore the z markers and the right xy marker
		if (alignMode == AlignmentMode.COC || alignMode == AlignmentMode.EPI || alignMode == AlignmentMode.BUBBLE) {
			// do nothing
		} else {
			// The z markers and the right XY marker only move the stage outside COC, EPI and
			// BUBBLE, which matches repaint hiding them in those modes.
			if (p == leftZMarker) {
				controller.chipMapViewMoveToLeftZMarker();
			} else if (p == rightZMarker) {
				controller.chipMapViewMoveToRightZMarker();
			}
			// Move to right xy marker only outside COC, EPI and BUBBLE modes
			if (p == rightXYMarker)
				controller.chipMapViewMoveToRightXYMarker();

		}
		// Move to left xy marker should be done in any mode
		if (p == leftXYMarker) {
			// The left XY marker, chambers, junction and centre channel map to their moves in
			// every mode.
			controller.chipMapViewMoveToLeftXYMarker();
		} else if (p == leftChamber) {
			controller.chipMapViewMoveToLeftChamber();
		} else if (p == topLeftChamber) {
			controller.chipMapViewMoveToTopLeftChamber();
		} else if (p == bottomLeftChamber) {
			controller.chipMapViewMoveToBottomLeftChamber();
		} else if (p == rightChamber) {
			controller.chipMapViewMoveToRightChamber();
		} else if (p == topRightChamber) {
			controller.chipMapViewMoveToTopRightChamber();
		} else if (p == bottomRightChamber) {
			controller.chipMapViewMoveToBottomRightChamber();
		} else if (p == sortingJunction) {
			controller.chipMapViewMoveToSortingJunction();
		} else if (p == centerChannel) {
			controller.moveToCalibratedCenterChannel();
		} else {
			log.error("ERROR! The selected polygon has no action tied to it in ChipMapView.polygonClicked");
		}
	}

	// a way to inform the view that alignModes have changed
	@Override
	public void update(final Observable o, final Object arg) {
		// AlignmentMode arguments switch the drawing flags; String arguments toggle enabled; any
		// other argument is ignored.
		if (arg instanceof AlignmentMode) {

			final AlignmentMode mode = (AlignmentMode) arg;

			// gold mode: default z-markers, no analysis
			if (mode == AlignmentMode.GOLD) {
				// GOLD shows rectangular z markers and the full chip layout.
				drawTriangleMarkers = false;
				analysisSortingJunction = false;
				isAnalysis = false;

			}

			// on PDMS, COC, EPI or BUBBLE mode: draw triangle markers
			else if (mode == AlignmentMode.PDMS || mode == AlignmentMode.COC
					|| mode == AlignmentMode.EPI || mode == AlignmentMode.BUBBLE) {
				// Triangles are set for all four modes, but repaint draws no z markers at all in
				// COC, EPI or BUBBLE, so they appear only in PDMS.
				drawTriangleMarkers = true;
				analysisSortingJunction = false;
				isAnalysis = false;

			}else if(mode == AlignmentMode.ANALYSIS_PDMS){
				// ANALYSIS_PDMS turns on both analysis behaviours: the reduced hit set and the
				// strip-only layout.
				isAnalysis = true;
				analysisSortingJunction = true;
				drawTriangleMarkers = true;
				
			}
			// on any other mode: leave the settings unchanged
			else {
				// do nothing
			}
			// Observers may be notified off the JavaFX application thread; runLater puts the
			// canvas and scene-graph changes on that thread.
			Platform.runLater(() -> {
				repaint();
			});
		} else if (arg instanceof String) {
			final String str = (String) arg;
			if (str.equals("aligningTrue")) {
				enabled = false;
			} else if (str.equals("aligningFalse")) {
				enabled = true;
			}
			// Aligning and homing messages both use the same enabled flag, so the most recent
			// message decides whether clicks are accepted.
			if (str.equals("isHoming")) {
				enabled = false;
			} else if (str.equals("notHoming")) {
				enabled = true;
			}

			Platform.runLater(() -> {
				repaint();
			});
		}
	}

}
