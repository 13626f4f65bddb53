/*
 * Encodes a picture as JPEG, left half red and right half blue, wraps it in a packet and checks
 * that ImageDataBuilder decodes it into a BGR raster where each half keeps its color.
 */
package tcp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImageDataBuilderTest
{
    @Test
    void aJpegFrameFillsTheBgrImage() throws Exception
    {
        int rows = 32, cols = 48;
        BufferedImage sent = new BufferedImage(cols, rows, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = sent.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, cols / 2, rows);
        g.setColor(Color.BLUE);
        g.fillRect(cols / 2, 0, cols / 2, rows);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(sent, "jpg", jpeg);
        // The packet is two header bytes, then rows and cols as big-endian ints, then the JPEG
        // bytes, so its size is 2 + 4 + 4 = 10 plus the JPEG length.
        byte[] packet = ByteBuffer.allocate(10 + jpeg.size()).put(new byte[] {0, 6}).putInt(rows).putInt(cols)
                .put(jpeg.toByteArray()).array();

        BufferedImage image = new BufferedImage(cols, rows, BufferedImage.TYPE_3BYTE_BGR);
        ImageDataBuilder.getInstance().fillDataBuffer(image.getRaster().getDataBuffer(), packet, rows, cols);

        // cols / 2 is 24, so x = 8 lies in the red half and x = 40 in the blue half. The pixel's
        // hex value is the failure message.
        assertTrue(near(image.getRGB(8, 16), Color.RED), Integer.toHexString(image.getRGB(8, 16)));
        assertTrue(near(image.getRGB(40, 16), Color.BLUE), Integer.toHexString(image.getRGB(40, 16)));
    }

    private static boolean near(int rgb, Color expected)
    {
        Color c = new Color(rgb);
        // JPEG is lossy, so each channel may differ from the drawn color by up to 23.
        return Math.abs(c.getRed() - expected.getRed()) < 24 && Math.abs(c.getGreen() - expected.getGreen()) < 24
                && Math.abs(c.getBlue() - expected.getBlue()) < 24;
    }
}
