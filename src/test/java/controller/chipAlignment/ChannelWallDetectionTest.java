package controller.chipAlignment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ChannelWallDetectionTest
{
    @Test
    void aDarkWallRightOfTheCentreIsFoundAtTheColumnWhereItWasDrawn()
    {
        // A camera frame: bright chip, one dark 80-pixel channel wall starting at column 900.
        BufferedImage frame = new BufferedImage(1280, 960, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = frame.createGraphics();
        g.setColor(new Color(200, 200, 200));
        g.fillRect(0, 0, 1280, 960);
        g.setColor(new Color(40, 40, 40));
        g.fillRect(900, 0, 80, 960);
        g.dispose();

        // OpenCV (median filter, grey conversion) runs on the natives here.
        ImageProcessor imgP = new ImageProcessor();
        int[] walls = imgP.detectChannelWall(frame);

        assertEquals(1, walls.length);
        assertEquals(900, walls[0], 2);
        assertEquals(1, AutoAlignmentProcessorGen2.whereIsChannelWallWithoutMovement(imgP, frame));
    }

    @Test
    void theTriangleSearchBoxBlurKeepsAnEvenFrameAsBrightAsItWas()
    {
        // An even grey frame, blurred with the radius the triangle detection uses.
        BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = frame.createGraphics();
        g.setColor(new Color(120, 120, 120));
        g.fillRect(0, 0, 64, 48);
        g.dispose();

        BufferedImage smooth = new ImageProcessor().smooth(frame, 11);

        assertEquals(120, smooth.getRGB(32, 24) & 0xFF);
    }

    @Test
    void aPolygonFileEndingInAnEmptyLineLoadsAllItsPolygons() throws Exception
    {
        // Two polygons, the file saved with an empty last line.
        Path file = Files.createTempFile("polygons", ".txt");
        Files.writeString(file, "1 150 100\n1 300 100\n1 150 200\n2 250 300\n2 500 450\n2 100 450\n\n");

        ImageJProcessor imJP = new ImageJProcessor();
        imJP.loadPolygonsFromFile(file.toString());
        Files.delete(file);

        assertEquals(2, imJP.getNumberOfPolygons());
        assertEquals(3, imJP.getPolygonXVertices(1).length);
    }
}
