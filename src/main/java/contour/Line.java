package contour;

import java.awt.Point;

/**
 * One segment of a contour, from (x1, y1) to (x2, y2) in contour grid cells.
 */
public class Line {
	public double x1;
	public double y1;
	public double x2;
	public double y2;

	public Line(Point start, Point end) {
		this(start.x, start.y, end.x, end.y);
	}

	public Line(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}
}
