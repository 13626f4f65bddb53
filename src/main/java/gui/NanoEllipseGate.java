/*
 * Models a rotatable ellipse gate drawn with the mouse on a plot. The ellipse is kept as an
 * unrotated Ellipse2D anchored at rotatePos, plus an angle, four axis-end handles and a center.
 * calculateEllipse derives the angle, the handles and the rotation transform from the anchor and a
 * second point. Press, drag and release reshape or move the ellipse, and release writes the handle
 * positions, converted by the parent's plotter filter, into parent.polygon. ellipseEquationValue,
 * the normalized rotated-ellipse equation, drives click tests, containment and the boundary
 * sampling used for min/max bounds, while isMoving holds off updateZoomPosition during a gesture.
 */
package gui;

import graphing.DoubleDouble;
import graphing.DoublePolygon;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import model.data.NanoGate;

import utilities.Constants;

public class NanoEllipseGate {
    /**
     * Owning gate: its polygon receives the converted handle coordinates and its plotter converts
     * between pixel and graph coordinates.
     */
    private NanoGate parent;
    /**
     * Rotation about (rotatePosX, rotatePosY) applied to dataEllipse when drawing; a body drag
     * also adds a translation to it.
     */
    private AffineTransform ellipTransform = null;
    /**
     * Cached result of getEllipseDraw; contains reads it, so it stays null until getEllipseDraw or
     * setEllipse has run.
     */
    private Shape drawEllipse = null;
    /**
     * Unrotated ellipse: left edge at rotatePosX, vertically centred on rotatePosY, width
     * majorAxis, height minorAxis.
     */
    private Ellipse2D.Double dataEllipse;
    private boolean isComplete = false;
    /**
     * Anchor pixel: the unrotated left vertex and the pivot of every rotation in this class.
     */
    private int rotatePosX = -2;
    private int rotatePosY = -2;
    /**
     * Second point of the initial drag, kept so loadInPoints can enlarge a too-small ellipse from
     * it.
     */
    private int endX = -1;
    private int endY = -1;
    /**
     * Rotation in radians from the +x axis toward +y (downward on screen), derived in
     * calculateEllipse.
     */
    private double angle;

    /**
     * Five handles in fixed order a1, a2, b1, b2, center; loadInPoints and release copy them by
     * index into parent.polygon, and updateZoomPosition reads its arrays in the same order.
     */
    private ArrayList<Point2D> ellipNodes;
    /**
     * a1/a2 are the major-axis ends and b1/b2 the minor-axis ends; the Point fields move during a
     * drag while the Base fields keep the positions from the last layout or release.
     */
    private Point2D a1Point;
    private Point2D a2Point;
    private Point2D b1Point;
    private Point2D b2Point;
    private Point2D center;
    private Point2D a1Base;
    private Point2D a2Base;
    private Point2D b1Base;
    private Point2D b2Base;
    private Point2D baseCenter;

    /**
     * Full axis lengths in pixels, not semi-axes; ellipseEquationValue halves them.
     */
    private double majorAxis;
    private double minorAxis;

    /**
     * Used as a distance helper: getDistanceToSegment with a zero-length segment gives
     * point-to-point distance.
     */
    private DoublePolygon distCalculator = new DoublePolygon();
    /**
     * Pixels near the boundary found by calcCircumEllipsePoints and then read by calcMinMaxs.
     */
    private ArrayList<Point2D> circumPtList = new ArrayList<>();

    /**
     * Builds the ellipse from a drag: the major axis is the drag length and the minor axis a third
     * of it. For example, start (100,100) and end (130,140) give a major axis of 50 and a minor
     * axis of about 16.7. The ellipse then registers itself with the parent polygon.
     */
    public NanoEllipseGate(NanoGate parent, int startX, int startY, int endX, int endY) {
        this.parent = parent;
        this.rotatePosX = startX;
        this.rotatePosY = startY;
        this.endX = endX;
        this.endY = endY;
        majorAxis = getHypotenuse(Math.abs(startX - endX), Math.abs(startY - endY));
        minorAxis = majorAxis / 3;
        calculateEllipse(endX, endY, false, false);
        parent.polygon.setEllipse(this);
        parent.polygon.setIsEllipse(true);
    }

    /**
     * Rebuilds the ellipse from saved handles. The right point, shifted by (xOffset, yOffset),
     * becomes calculateEllipse's second point with isDuplicate set, so the angle, center and
     * top/bottom points passed in are replaced by values derived from the left and right points.
     */
    public NanoEllipseGate(NanoGate parent,
                           Point2D center,
                           double majorAxis,
                           double minorAxis,
                           double angle,
                           Point2D widthClickPosL,
                           Point2D widthClickPosR,
                           Point2D heighClickPosT,
                           Point2D heighClickPosB) {
        this.parent = parent;
        this.rotatePosX = (int) widthClickPosL.getX();
        this.rotatePosY = (int) widthClickPosL.getY();
        this.center = center;
        this.majorAxis = majorAxis;
        this.minorAxis = minorAxis;
        this.angle = angle;

        this.a1Point = widthClickPosL;
        this.a2Point = widthClickPosR;
        this.b1Point = heighClickPosT;
        this.b2Point = heighClickPosB;

        calculateEllipse((int) widthClickPosR.getX() + xOffset, (int) widthClickPosR.getY() + yOffset, false, true);
    }
	
	/*---------------------------------------------------------------------------------------------------------
	 *  	LOAD IN POINTS
	 * ---------------------------------------------------------------------------------------------------------*/

    public void loadInPoints(){
        // Finalizes a newly drawn ellipse. A major axis under 15 pixels is enlarged by moving the
        // end point 25 pixels right and down and recalculating: a drag from (100,100) to (105,108)
        // becomes one to (130,133), with a major axis of about 40.3.
        if(majorAxis < 15) {
            endX += 25;
            endY += 25;
            majorAxis = getHypotenuse(Math.abs(rotatePosX - endX), Math.abs(rotatePosY - endY));
            minorAxis = majorAxis / 3;
            calculateEllipse(endX, endY, false, false);
        }

        // Slope of the major axis taken from its base ends. A vertical axis divides by zero and
        // gives an infinite slope, which also passes the test below.
        double slope = (a1Base.getY() - a2Base.getY()) / (a1Base.getX() - a2Base.getX());

        // A slope steeper than 5 (about 79 degrees) swaps the a and b handles and the two axis
        // lengths, re-anchors at the new a1 and recalculates from the new a2.
        if(slope < -5 || slope > 5){
            Point2D temp = this.a1Point;
            this.a1Point = b1Point;
            b1Point = temp;
            temp = a1Base;
            a1Base = b1Base;
            b1Base = temp;

            temp = this.a2Point;
            this.a2Point = b2Point;
            b2Point = temp;
            temp = a2Base;
            a2Base = b2Base;
            b2Base = temp;

            double temp2 = minorAxis;
            minorAxis = majorAxis;
            majorAxis = temp2;
            this.rotatePosX = (int)a1Point.getX();
            this.rotatePosY = (int)a1Point.getY();
            calculateEllipse((int) a2Point.getX(), (int) a2Point.getY(), false, false);
        }

        // The polygon is resized to exactly five entries, one per handle, each converted from
        // pixels to graph coordinates by getGraphPoint.
        parent.polygon.npoints = 5;
        parent.polygon.xpoints = new double[5];
        parent.polygon.ypoints = new double[5];

        for (int j = 0; j < parent.polygon.getNpoints(); j++){
            Point2D node = ellipNodes.get(j);
            DoubleDouble convert = parent.plotter.getNanoFilter().getGraphPoint(node.getX(), node.getY());
            parent.polygon.xpoints[j] = convert.x;
            parent.polygon.ypoints[j] = convert.y;
        }

        parent.polygon.setEllipse(this);
        parent.polygon.setIsEllipse(true);

        isComplete = true;
    }
    /*---------------------------------------------------------------------------------------------------------
     *  	INITIAL ELLIPSE CALCULATION MANIPULATION
     * ---------------------------------------------------------------------------------------------------------*/
    private int xOffset = 2;
    /**
     * Handles are usually placed shifted up-left by (xOffset, yOffset) pixels from the computed
     * geometry; the isDuplicate branch and center are not shifted.
     */
    private int yOffset = 3;

    /**
     * Recomputes dataEllipse, a1/a2, b1/b2, center, angle, transform and node list from the anchor
     * and the second point (MouseX, MouseY). majorAxis, minorAxis and rotatePos must already be
     * set. isSwitchMajorVertexes true would skip the dataEllipse and a1/a2 step, and isDuplicate
     * picks raw or offset coordinates for a1/a2.
     */
    private void calculateEllipse(int MouseX, int MouseY, boolean isSwitchMajorVertexes, boolean isDuplicate) {
        if (!isSwitchMajorVertexes) {
            dataEllipse = new Ellipse2D.Double(rotatePosX, rotatePosY - minorAxis / 2, majorAxis, minorAxis);

            if (isDuplicate) {
                a1Point = new Point2D.Double(rotatePosX , rotatePosY);
                a1Base = new Point2D.Double(rotatePosX, rotatePosY);
                a2Point = new Point2D.Double(MouseX, MouseY);
                a2Base = new Point2D.Double(MouseX, MouseY);

                // Swaps so that a1 is the leftmost major vertex, with its Base copy swapped
                // alongside.
                if (a1Point.getX() > a2Point.getX()) {
                    Point2D temp = this.a1Point;

                    this.a1Point = a2Point;
                    a2Point = temp;
                    temp = this.a1Base;

                    a1Base = a2Base;
                    a2Base = temp;
                }
            } else {
                a1Point = new Point2D.Double(rotatePosX - xOffset, rotatePosY - yOffset);
                a1Base = new Point2D.Double(rotatePosX - xOffset, rotatePosY - yOffset);
                a2Point = new Point2D.Double(MouseX - xOffset, MouseY - yOffset);
                a2Base = new Point2D.Double(MouseX - xOffset, MouseY - yOffset);

                if (a1Point.getX() > a2Point.getX()) {
                    Point2D temp = a1Point;

                    a1Point = a2Point;
                    a2Point = temp;
                    temp = a1Base;

                    a1Base = a2Base;
                    a2Base = temp;
                }
            }
        }

        // The reference line points left from the anchor. Subtracting the two atan2 results,
        // removing pi and negating yields the direction of the user line. Example: a mouse 10
        // right and 10 down gives atan2(-10,-10) = -3pi/4, so the angle is pi/4.
        Line2D baseLine = new Line2D.Double(rotatePosX, rotatePosY, rotatePosX - 10, rotatePosY);
        Line2D userLine = new Line2D.Double(rotatePosX, rotatePosY, MouseX, MouseY);
        angle = angleBetween2Lines(baseLine, userLine);
        angle -= Math.PI;
        angle = -angle;

        //Calculate b1 point
        b1Point = new Point2D.Double(rotatePosX + majorAxis / 2, rotatePosY + minorAxis / 2);
        // b1 starts at the unrotated minor vertex below the midpoint (screen y grows downward) and
        // is rotated about the anchor; findRotatedPos truncates to whole pixels.
        Point2D coVert = findRotatedPos(b1Point, angle);
        b1Point = new Point2D.Double(coVert.getX() - xOffset, coVert.getY() - yOffset);
        b1Base = new Point2D.Double(coVert.getX() - xOffset, coVert.getY() - yOffset);

        //Calculate b2 point
        b2Point = new Point2D.Double(rotatePosX + majorAxis / 2, rotatePosY - minorAxis / 2);
        coVert = findRotatedPos(b2Point, angle);
        b2Point = new Point2D.Double(coVert.getX() - xOffset, coVert.getY() - yOffset);
        b2Base = new Point2D.Double(coVert.getX() - xOffset, coVert.getY() - yOffset);

        //Calculate center point
        center = new Point2D.Double(rotatePosX + majorAxis / 2, rotatePosY);
        // The center is rotated from the unrotated midpoint with no offset, so it sits on the
        // drawn ellipse's center up to truncation.
        coVert = findRotatedPos(center, angle);
        center = new Point2D.Double(coVert.getX(), coVert.getY());
        baseCenter = new Point2D.Double(coVert.getX(), coVert.getY());

        ellipTransform = new AffineTransform();
        // Rotates by the same angle about the same anchor as the handles, so the drawn shape lines
        // up with them.
        ellipTransform.rotate(angle, rotatePosX, rotatePosY);

        ellipNodes = new ArrayList<>();
        updateEllipseNodes();
    }

    /*---------------------------------------------------------------------------------------------------------
     *  	RESHAPE EVENTS
     * ---------------------------------------------------------------------------------------------------------*/
    private boolean abortMove = false;
    private Point2D selectedNode;
    private boolean nodeClicked = false;

    /**
     * Starts a gesture: clears moved and nodeClicked and sets isMoving. The first handle in list
     * order within 14 pixels of the press is selected; for example, a handle at (50,50) and a
     * press at (60,58) are about 12.8 apart. Returning false makes the drag move the whole
     * ellipse.
     */
    public boolean onMousePressedEllipse(int mouseX, int mouseY) {
        nodeClicked = false;
        moved = false;
        distCalculator = new DoublePolygon();
        isMoving = true;

        for (Point2D node : ellipNodes) {
            double dist = distCalculator.getDistanceToSegment(node.getX(), node.getY(), node.getX(), node.getY(), mouseX, mouseY);
            if (dist <= 14) {
                nodeClicked = true;
                selectedNode = node;
                return true;
            }
        }
        return false;
    }

    private boolean moved = false;
    private int expPosX;
    private int expPosY;
    private double expMajor;
    private double expMinor;

    /**
     * Resizes when a handle was grabbed and translates otherwise; either way the node list is
     * rebuilt afterward from the current point objects.
     */
    public void onMouseDragEllipse(double mouseX, double mouseY, double xMov, double yMov) {
        if (nodeClicked) {
            expandEllipse(mouseX, mouseY, xMov, yMov);
        } else {
            dragEllipse(xMov, yMov);
        }
        moved = true;
        updateEllipseNodes();
    }

    /**
     * Resizes by changing the minor axis only. Grabbing a major vertex first swaps the a and b
     * roles, so the grabbed direction becomes the minor axis. The new minor axis is the cursor's
     * distance from baseCenter plus half the old minor: a minor of 20 and a cursor 30 pixels away
     * give 40.
     */
    private void expandEllipse(double mouseX, double mouseY, double xDist, double yDist) {
        ellipTransform = new AffineTransform();
        ellipTransform.translate(0, 0);
        ellipTransform.rotate(angle, rotatePosX, rotatePosY);

        //CONVERT AXIS AND RESHAPE ELLIPSE (Always use a1 and b1 points)
        if (selectedNode == a2Point || selectedNode == a1Point) {
            Point2D temp = this.a1Point;

            this.a1Point = b1Point;
            b1Point = temp;
            temp = this.a1Base;
            a1Base = b1Base;
            b1Base = temp;

            temp = this.a2Point;
            this.a2Point = b2Point;
            b2Point = temp;
            temp = this.a2Base;
            a2Base = b2Base;
            b2Base = temp;

            double temp2 = minorAxis;
            minorAxis = majorAxis;
            majorAxis = temp2;
            this.rotatePosX = (int) a1Point.getX();
            this.rotatePosY = (int) a1Point.getY();
            calculateEllipse((int) a2Point.getX(), (int) a2Point.getY(), false, false);
        }
        selectedNode = b1Point;

        if (selectedNode == b1Point || selectedNode == b2Point) {
                // Each coordinate difference is truncated to int before getHypotenuse, and the
                // result is truncated again.
                int dragDist = (int) getHypotenuse((int) Math.abs(mouseX - baseCenter.getX()), (int) Math.abs(mouseY - baseCenter.getY()));
                minorAxis = dragDist + minorAxis / 2;

                // dataEllipse and the exp* values, which release commits, change only while both
                // axes exceed 5 pixels; minorAxis itself is already updated above.
                if (minorAxis > 5 && 5 < majorAxis) {
                dataEllipse = new Ellipse2D.Double(rotatePosX, rotatePosY - minorAxis / 2, majorAxis, minorAxis);

                expPosX = rotatePosX;
                expPosY = rotatePosY;
                expMajor = majorAxis;
                expMinor = minorAxis;
            }
        }
    }

    /**
     * Offset frozen when a drag first reaches an edge and reused while bounded, so the ellipse
     * stops there instead of following the cursor.
     */
    private double xBound = 0;
    private double yBound = 0;
    private boolean xBounded, yBounded;

    /**
     * Moves the whole ellipse. Offsets are added to the Base positions, which change only on
     * release, so they act as totals since the press; they are scaled to 90 percent first.
     */
    private void dragEllipse(double xMov, double yMov) {
        xMov *= .9;
        yMov *= .9;

        // The ellipse is rebuilt at the unmoved anchor; the translation lives in ellipTransform.
        dataEllipse = new Ellipse2D.Double(rotatePosX, rotatePosY - minorAxis / 2, majorAxis, minorAxis);

        //BOUNDING
        if (a1Base.getX() + xMov >= Constants.graphWidth || a2Base.getX() + xMov >= Constants.graphWidth || b1Base.getX() + xMov >= Constants.graphWidth || b2Base.getX() + xMov >= Constants.graphWidth) {
            if (!xBounded) {
                xMov -= 5;
                xBounded = true;
                xBound = xMov;
            }
        } else {
            if (a1Base.getX() + xMov <= 1 || a2Base.getX() + xMov <= 1 || b1Base.getX() + xMov <= 1 || b2Base.getX() + xMov <= 1) {
                if (!xBounded) {
                    xMov += 5;
                    xBounded = true;
                    xBound = xMov;
                }
            } else xBounded = false;
        }
        if (a1Base.getY() + yMov >= Constants.graphHeight || a2Base.getY() + yMov >= Constants.graphHeight || b1Base.getY() + yMov >= Constants.graphHeight || b2Base.getY() + yMov >= Constants.graphHeight) {
            if (!yBounded) {
                yMov -= 5;
                yBounded = true;
                yBound = yMov;
            }
        } else {
            if (a1Base.getY() + yMov <= 1 || a2Base.getY() + yMov <= 1 || b1Base.getY() + yMov <= 1 || b2Base.getY() + yMov <= 1) {
                if (!yBounded) {
                    yMov += 5;
                    yBounded = true;
                    yBound = yMov;
                }
            } else yBounded = false;
        }

        if (xBounded) xMov = xBound;
        if (yBounded) yMov = yBound;

        //TRANSLATE ALL POINTS BASED ON PREVIOUS POINT
        ellipTransform = new AffineTransform();
        // In AffineTransform the later rotate is applied to the shape first and the translation
        // after it, so the rotated ellipse is shifted as a whole.
        ellipTransform.translate(xMov, yMov);
        ellipTransform.rotate(angle, rotatePosX, rotatePosY);

        // The center moves too, so click and containment tests follow the dragged ellipse.
        a1Point = new Point2D.Double((a1Base.getX() + xMov), a1Base.getY() + yMov);
        a2Point = new Point2D.Double((a2Base.getX() + xMov), a2Base.getY() + yMov);
        b1Point = new Point2D.Double((b1Base.getX() + xMov), b1Base.getY() + yMov);
        b2Point = new Point2D.Double((b2Base.getX() + xMov), b2Base.getY() + yMov);
        center = new Point2D.Double((baseCenter.getX() + xMov), baseCenter.getY() + yMov);
    }

    /**
     * Commits a gesture. With no movement, only isMoving and the bound flags are cleared. A resize
     * rebuilds the handles from the exp* values; a body move re-anchors at the moved a1. Both then
     * snapshot the Base points and write the polygon.
     */
    public void onMouseReleaseEllipse(int x, int y) {

        int roundingOffset = 3;

        if (abortMove) {
            abortMove = false;
            return;
        }

        if (moved) {
            if (nodeClicked) {
                rotatePosX = expPosX;

                if (selectedNode == a1Point || selectedNode == a2Point) {
                    // Projects expPosX onto the line through the base major vertices and adds the
                    // 3-pixel roundingOffset to get the anchor's y.
                    double slope = (a1Base.getY() - a2Base.getY()) / (a1Base.getX() - a2Base.getX());
                    double yIntercept = a1Base.getY() - slope * a1Base.getX();
                    rotatePosY = (int) (slope * expPosX + yIntercept) + roundingOffset;
                } else {
                    rotatePosY = expPosY;
                }

                // Only the left and bottom edges are clamped here.
                if (rotatePosX < 0) {
                    rotatePosX = 0;
                }

                if (rotatePosY > Constants.graphHeight) {
                    rotatePosY = Constants.graphHeight;
                }

                majorAxis = expMajor;
                minorAxis = expMinor;

                if (selectedNode == a1Point || selectedNode == a2Point) {
                    ellipTransform = new AffineTransform();
                    ellipTransform.translate(0, 0);
                }

                // a1 is placed exactly at the anchor, while b1, b2 and a2 get the usual up-left
                // offset after rotation.
                a1Point = new Point2D.Double(rotatePosX, rotatePosY);


                //Calculate b1 point
                b1Point = new Point2D.Double(rotatePosX + expMajor / 2, rotatePosY + expMinor / 2);
                Point2D coVert = findRotatedPos(b1Point, angle);
                b1Point = new Point2D.Double(coVert.getX() - xOffset, coVert.getY() - yOffset);

                //Calculate b2 point
                b2Point = new Point2D.Double(rotatePosX + expMajor / 2, rotatePosY - expMinor / 2);
                coVert = findRotatedPos(b2Point, angle);
                b2Point = new Point2D.Double(coVert.getX() - xOffset, coVert.getY() - yOffset);

                //Calculate a2 point
                a2Point = new Point2D.Double(rotatePosX + expMajor, rotatePosY + roundingOffset);
                // a2 starts a full major axis right of the anchor and roundingOffset pixels lower,
                // then is rotated about the anchor.
                coVert = findRotatedPos(a2Point, angle);
                a2Point = new Point2D.Double(coVert.getX() - xOffset, coVert.getY() - yOffset);

                updateEllipseNodes();

            } else {
                // dataEllipse is rebuilt at the pre-move anchor before the anchor is moved to the
                // dragged a1, truncated to int.
                dataEllipse = new Ellipse2D.Double(rotatePosX, rotatePosY - minorAxis / 2, majorAxis, minorAxis);
                this.rotatePosX = (int)a1Point.getX();
                this.rotatePosY = (int)a1Point.getY();
            }

            // Snapshots the current positions as Base points so the next drag measures its offsets
            // from here.
            baseCenter = new Point2D.Double(center.getX(), center.getY());
            a1Base = new Point2D.Double(a1Point.getX(), a1Point.getY());
            a2Base = new Point2D.Double(a2Point.getX(), a2Point.getY());
            b1Base = new Point2D.Double(b1Point.getX(), b1Point.getY());
            b2Base = new Point2D.Double(b2Point.getX(), b2Point.getY());

            // Converts each handle with getEllipseGraphPoint into the polygon arrays by index, so
            // those arrays must already hold at least five entries, as loadInPoints sets up.
            for (int j = 0; j < ellipNodes.size(); j++) {
                Point2D node = ellipNodes.get(j);
                DoubleDouble convert = parent.plotter.getNanoFilter().getEllipseGraphPoint(node.getX(), node.getY());
                parent.polygon.xpoints[j] = convert.x;
                parent.polygon.ypoints[j] = convert.y;
            }
        }
        // isMoving and the bound flags are cleared on every release.
        isMoving = false;
        if (xBounded) xBounded = false;
        if (yBounded) yBounded = false;
    }

    /*---------------------------------------------------------------------------------------------------------
     *  	ZOOM PANEL UPDATE
     * ---------------------------------------------------------------------------------------------------------*/
    private boolean isMoving = false;

    /**
     * Ignored during a gesture. Otherwise index 0 to 3 set a1, a2, b1, b2 and any later index sets
     * center, moving the existing point objects in place. The method then re-anchors at a1,
     * measures the axes as the a1-a2 and b1-b2 distances, and recalculates. ys must be at least as
     * long as xs.
     */
    public void updateZoomPosition(int[] xs, int[] ys) {
        if (isMoving) {/*nothing*/} else {
            for (int i = 0; i < xs.length; i++) {
                DoubleDouble pt = new DoubleDouble(xs[i], ys[i]);
                if (i == 0) {
                    a1Point.setLocation(pt.x, pt.y);
                } else if (i == 1) {
                    a2Point.setLocation(pt.x, pt.y);
                } else if (i == 2) {
                    b1Point.setLocation(pt.x, pt.y);
                } else if (i == 3) {
                    b2Point.setLocation(pt.x, pt.y);
                } else {
                    center.setLocation(pt.x, pt.y);
                }
            }

            this.rotatePosX = (int)a1Point.getX();
            this.rotatePosY = (int)a1Point.getY();
            majorAxis = distCalculator.getDistanceToSegment(a1Point.getX(), a1Point.getY(), a1Point.getX(), a1Point.getY(), a2Point.getX(), a2Point.getY());
            minorAxis = distCalculator.getDistanceToSegment(b1Point.getX(), b1Point.getY(), b1Point.getX(), b1Point.getY(), b2Point.getX(), b2Point.getY());

            // The recalculation replaces all five handle objects with new ones, so the center just
            // written is overwritten by the derived center.
            calculateEllipse((int) a2Point.getX(), (int) a2Point.getY(), false, false);
        }
    }

    /*---------------------------------------------------------------------------------------------------------
     *  	ELLIPSE NUMERICAL OPERATIONS
     * ---------------------------------------------------------------------------------------------------------*/

	/* (
				[(x − h) cos α + (y − k) sin α]2        [ (x − h) sin α − (y − k) cos α]2
		A  =   -------------------------+     -------------------------
						a 2                		   b 2 
			)
	*/

    private double ellipseEquationValue(double x, double y) {
        // Rotates (x,y) about the center into the ellipse's own axes and divides by the squared
        // semi-axes: 1 on the boundary, below 1 inside. With center (100,100), angle 0, axes 40
        // and 20, the point (110,100) gives 0.25.
        double left = Math.pow(Math.cos(angle) * (x - center.getX()) + Math.sin(angle) * (y - center.getY()), 2) / Math.pow(majorAxis / 2, 2);
        double right = Math.pow(Math.sin(angle) * (x - center.getX()) - Math.cos(angle) * (y - center.getY()), 2) / Math.pow(minorAxis / 2, 2);
        return left + right;
    }

    /**
     * Returns 0 when the normalized value is in [0.5, 1.3), near the outline, and 10000 otherwise.
     * In the example above, (110,100) gives 10000 and (120,100), at value 1, gives 0.
     */
    public double findClickDistance(int clickX, int clickY) {
        double total = ellipseEquationValue(clickX, clickY);
        if (total >= 1.3 || total < 0.5) return 10000;
        return 0;
    }

    /**
     * Takes data values: log axes are raised back to linear first, then converted to pixels by
     * getClickPoint. Points on the boundary count as inside.
     */
    public boolean isWithinEllipse(boolean xLog, boolean yLog, double x, double y) {
        if (xLog) x = Math.pow(10, x);
        if (yLog) y = Math.pow(10, y);

        DoubleDouble convert = parent.plotter.getNanoFilter().getClickPoint(x, y);
        x = convert.x;
        y = convert.y;

        double total = ellipseEquationValue(x, y);
        if (total <= 1) return true;
        return false;
    }

    /**
     * Scans every pixel of the graph area, width times height evaluations, and keeps those whose
     * normalized value lies strictly between 0.95 and 1.05.
     */
    public void calcCircumEllipsePoints() {
        circumPtList.clear();

        for (int x = 0; x < Constants.graphWidth; x++) {
            for (int y = 0; y < Constants.graphHeight; y++) {
                double total = ellipseEquationValue(x, y);
                if (total > 0.95 && total < 1.05) {
                    Point2D pt = new Point2D.Double(x, y);
                    circumPtList.add(pt);
                }
            }
        }
    }

    /**
     * Bounds in graph coordinates of the sampled boundary pixels. If no pixel qualifies, the
     * bounds keep their starting values, with max at -10000 and min at 100000000.
     */
    public void calcMinMaxs() {
        calcCircumEllipsePoints();

        parent.polygon.maxx = -10000;
        parent.polygon.maxy = -10000;
        parent.polygon.minx = 100000000;
        parent.polygon.miny = 100000000;

        for (Point2D pt : circumPtList) {
            DoubleDouble convert = parent.plotter.getNanoFilter().getGraphPoint(pt.getX(), pt.getY());
            if (convert.x > parent.polygon.maxx) parent.polygon.maxx = convert.x;
            if (convert.x < parent.polygon.minx) parent.polygon.minx = convert.x;
            if (convert.y > parent.polygon.maxy) parent.polygon.maxy = convert.y;
            if (convert.y < parent.polygon.miny) parent.polygon.miny = convert.y;
        }
    }

    /*---------------------------------------------------------------------------------------------------------
     *  	NUMERICAL UTILITIES
     *---------------------------------------------------------------------------------------------------------*/

    private Point2D findRotatedPos(Point2D vertex, double angle) {
        // Standard rotation of the vertex about the anchor, truncated toward zero to whole pixels.
        // Anchor (0,0), vertex (10,0) and angle pi/2 give (0,10), downward on screen.
        int coVertX = (int) (rotatePosX + (vertex.getX() - rotatePosX) * Math.cos(angle) - (vertex.getY() - rotatePosY) * Math.sin(angle));
        int coVertY = (int) (rotatePosY + (vertex.getX() - rotatePosX) * Math.sin(angle) + (vertex.getY() - rotatePosY) * Math.cos(angle));
        return new Point2D.Double(coVertX, coVertY);
    }

    private double angleBetween2Lines(Line2D line1, Line2D line2) {
        // Each angle is the direction from the line's second point to its first.
        double angle1 = Math.atan2(line1.getY1() - line1.getY2(), line1.getX1() - line1.getX2());
        double angle2 = Math.atan2(line2.getY1() - line2.getY2(), line2.getX1() - line2.getX2());
        return angle1 - angle2;
    }

    private double getHypotenuse(int width, int height) {
        // Takes ints, so callers truncate their distances before calling.
        return Math.sqrt(Math.pow(height, 2) + Math.pow(width, 2));
    }

    private void updateEllipseNodes() {
        // Empties and refills the list in fixed order. The list holds references, so replacing a
        // handle field needs another call here before the list reflects it.
        ellipNodes.removeAll(ellipNodes);
        ellipNodes.add(a1Point);
        ellipNodes.add(a2Point);
        ellipNodes.add(b1Point);
        ellipNodes.add(b2Point);
        ellipNodes.add(center);
    }

    /*---------------------------------------------------------------------------------------------------------
     *  	GET / SET METHODS
     *---------------------------------------------------------------------------------------------------------*/
    public boolean contains(double x, double y) {
        // Tests the last shape built by getEllipseDraw or set by setEllipse, including any drag
        // translation.
        return drawEllipse.contains(x, y);
    }

    public Shape getEllipseDraw() {
        // Rebuilt on every call from the current dataEllipse and transform.
        drawEllipse = ellipTransform.createTransformedShape(dataEllipse);
        return drawEllipse;
    }

    public Ellipse2D.Double getEllipseData() {
        return dataEllipse;
    }

    public void setEllipseData(Ellipse2D.Double ellip) {
        dataEllipse = ellip;
    }

    public void setEllipse(Shape shape) {
        drawEllipse = shape;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean isSet) {
        isComplete = isSet;
    }

    public int getRotatePosX() {
        return rotatePosX;
    }

    public int getRotatePosY() {
        return rotatePosY;
    }

    public void setRotatePosX(int rotatePosX) {
        this.rotatePosX = rotatePosX;
    }

    public void setRotatePosY(int rotatePosY) {
        this.rotatePosY = rotatePosY;
    }

    /**
     * Handle getters return the live point objects, which updateZoomPosition moves in place.
     */
    public Point2D getWidthClickPosL() {
        return a1Point;
    }

    public Point2D getWidthClickPosR() {
        return a2Point;
    }

    public Point2D getHeighClickPosT() {
        return b1Point;
    }

    public Point2D getHeighClickPosB() {
        return b2Point;
    }

    /**
     * Handle setters do not refresh ellipNodes; that happens only on drag, release or
     * recalculation.
     */
    public void setWidthClickPosL(Point2D widthClickPosL) {
        this.a1Point = widthClickPosL;
    }

    public void setWidthClickPosR(Point2D widthClickPosR) {
        this.a2Point = widthClickPosR;
    }

    public void setHeighClickPosT(Point2D heighClickPosT) {
        this.b1Point = heighClickPosT;
    }

    public void setHeighClickPosB(Point2D heighClickPosB) {
        this.b2Point = heighClickPosB;
    }

    public Point2D getCenter() {
        return center;
    }

    public void setCenter(Point2D center) {
        this.center = center;
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    /**
     * The live list, cleared and refilled by updateEllipseNodes.
     */
    public ArrayList<Point2D> getEllipNodes() {
        return ellipNodes;
    }

    /**
     * True from a press until its release, or as set by setMoving.
     */
    public boolean isMoving() {
        return this.isMoving;
    }

    public void setMoving(boolean isMoving) {
        this.isMoving = isMoving;
    }

    public double getMajorAxis() {
        return majorAxis;
    }

    public double getMinorAxis() {
        return minorAxis;
    }

    public void setMajorAxis(double majorAxis) {
        this.majorAxis = majorAxis;
    }

    public void setMinorAxis(double minorAxis) {
        this.minorAxis = minorAxis;
    }

    /**
     * Read by loadInPoints when it enlarges a small ellipse; the second constructor leaves them at
     * -1.
     */
    public int getEndX() {
        return endX;
    }

    public int getEndY() {
        return endY;
    }

    public void setEndX(int endX) {
        this.endX = endX;
    }

    public void setEndY(int endY) {
        this.endY = endY;
    }
}
