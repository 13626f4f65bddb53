package contour;

import java.util.ArrayList;
import java.util.List;

/**
 * Smooths the staircase edges of a traced contour.
 */
public class LineSmoother {

	/**
	 * Moves every point where one segment ends and the next (the first, after the last) begins to
	 * the average of itself and the far ends of both segments. Points with no joining segment stay
	 * where they are, so gaps in the contour stay open and joined segments stay joined. Returns a
	 * new list of as many segments; the given list is left unchanged.
	 */
	public static List<Line> smoothLine(ArrayList<Line> lines) {
		int n = lines.size();
		ArrayList<Line> smoothed = new ArrayList<Line>(n);
		for (int i = 0; i < n; i++) {
			Line prev = lines.get((i + n - 1) % n);
			Line line = lines.get(i);
			Line next = lines.get((i + 1) % n);
			double x1 = line.x1, y1 = line.y1, x2 = line.x2, y2 = line.y2;
			if (prev.x2 == line.x1 && prev.y2 == line.y1) {
				x1 = (prev.x1 + line.x1 + line.x2) / 3;
				y1 = (prev.y1 + line.y1 + line.y2) / 3;
			}
			if (line.x2 == next.x1 && line.y2 == next.y1) {
				x2 = (line.x1 + line.x2 + next.x2) / 3;
				y2 = (line.y1 + line.y2 + next.y2) / 3;
			}
			smoothed.add(new Line(x1, y1, x2, y2));
		}
		return smoothed;
	}
}
