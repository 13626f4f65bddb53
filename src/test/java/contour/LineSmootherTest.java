/*
 * Checks LineSmoother.smoothLine on a closed square contour and on an open two-segment one,
 * comparing exact coordinates of the returned lines.
 */
package contour;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LineSmootherTest
{
    private static Line line(int x1, int y1, int x2, int y2)
    {
        return new Line(new Point(x1, y1), new Point(x2, y2));
    }

    private static void assertLine(double x1, double y1, double x2, double y2, Line l)
    {
        // A single list comparison shows all four coordinates in one failure message.
        assertEquals(Arrays.asList(x1, y1, x2, y2), Arrays.asList(l.x1, l.y1, l.x2, l.y2));
    }

    @Test
    void cornersOfAClosedContourArePulledInwardAndOpenEndsStay()
    {
        // The last line ends where the first starts, so the contour counts as closed.
        ArrayList<Line> square = new ArrayList<>(List.of(line(0, 0, 3, 0), line(3, 0, 3, 3), line(3, 3, 0, 3), line(0, 3, 0, 0)));
        List<Line> smoothed = LineSmoother.smoothLine(square);
        assertEquals(4, smoothed.size());
        // Each corner of the 3 × 3 square moves one unit inward on both axes: (0,0) to (1,1),
        // (3,0) to (2,1), (3,3) to (2,2), (0,3) to (1,2).
        assertLine(1, 1, 2, 1, smoothed.get(0));
        assertLine(2, 1, 2, 2, smoothed.get(1));
        assertLine(1, 2, 1, 1, smoothed.get(3));

        // a traced contour with a gap: its two ends don't move
        ArrayList<Line> open = new ArrayList<>(List.of(line(0, 0, 3, 0), line(3, 0, 3, 3)));
        smoothed = LineSmoother.smoothLine(open);
        // Only the shared corner (3,0) moves to (2,1); the ends (0,0) and (3,3) stay.
        assertLine(0, 0, 2, 1, smoothed.get(0));
        assertLine(2, 1, 3, 3, smoothed.get(1));
        // The input's first line is unchanged, so smoothLine returns new lines instead of editing
        // the given ones.
        assertLine(0, 0, 3, 0, open.get(0));
    }
}
