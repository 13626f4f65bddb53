/*
 * Draws a gray rounded rectangle from four lines and four quarter arcs, leaving a gap in the top
 * edge centered under a title text. Each shape is added to the given pane only when it isn't null.
 */
package utilities;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Line;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Text;

public class GuiWidgets
{
  private static final int RADIUS = 7;

  private GuiWidgets()
  {
  }

  public static void drawBorderWithTitle(int x1, int y1, int x2, int y2, String title, Pane pane, int whitespace)
  {
    //240 pix / 48 chars = 5pix/char
    int textPixLen = title.length() * 5;
    Line lowerHLine = createLine(x1 + RADIUS, y2, x2 - RADIUS, y2);
    int titleCenter = x1 + (x2 - x1) / 2;
    int titleX = titleCenter - textPixLen / 2;
    int titleY = y1 + 4;
    // The gap in the top edge spans whitespace pixels centered on titleCenter; a negative value
    // gives no gap.
    int space = whitespace < 0 ? 0 : whitespace / 2;

    // Each corner arc spans 90 degrees from its start angle: 90 for upper-left, 0 for upper-right,
    // 180 for lower-left and 270 for lower-right.
    Arc upperLFArc = createArc(x1 + RADIUS, y1 + RADIUS, 90, 90, RADIUS);
    Line upperLFHLine = createLine(x1 + RADIUS, y1, titleCenter - space, y1);

    Line upperRTHLine = createLine(titleCenter + space, y1, x2 - RADIUS, y1);
    Arc upperRTArc = createArc(x2 - RADIUS, y1 + RADIUS, 0, 90, RADIUS);

    Arc lowerLFArc = createArc(x1 + RADIUS, y2 - RADIUS, 180, 90, RADIUS);
    Arc lowerRTArc = createArc(x2 - RADIUS, y2 - RADIUS, 270, 90, RADIUS);

    Line leftVLine = createLine(x1, y1 + RADIUS, x1, y2 - RADIUS);
    Line rightVLine = createLine(x2, y1 + RADIUS, x2, y2 - RADIUS);


    if (pane != null)
    {
      pane.getChildren().addAll(new Node[]{upperLFArc, upperRTArc, lowerLFArc, lowerRTArc, lowerHLine, upperLFHLine, upperRTHLine, leftVLine, rightVLine});
    }
    Text t = new Text();
    t.setText(title);
    t.setX(titleX);
    t.setY(titleY);
    t.setStrokeType(StrokeType.OUTSIDE);
    t.setStrokeWidth(0);

    if (pane != null)
    {
      pane.getChildren().add(t);
    }
  }

  private static Arc createArc(int centerX, int centerY, int startAng, int finishAng, int rad)
  {
    Arc arc = new Arc(centerX, centerY, rad, rad, startAng, finishAng);
    arc.setStroke(Color.GRAY);
    arc.setFill(null);
    arc.setStrokeWidth(1);
    arc.setStrokeType(StrokeType.CENTERED);
    return arc;
  }

  private static Line createLine(int x1, int y1, int x2, int y2)
  {
    Line line = new Line(x1, y1, x2, y2);
    line.setStroke(Color.GRAY);
    line.setStrokeWidth(1);
    line.setStrokeType(StrokeType.CENTERED);
    return line;
  }
}
