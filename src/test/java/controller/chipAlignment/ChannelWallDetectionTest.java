package controller.chipAlignment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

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
}
