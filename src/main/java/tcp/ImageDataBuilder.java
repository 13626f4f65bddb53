package tcp;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fills the pixels of a camera frame (type 0x06) into the TYPE_3BYTE_BGR image ReceiveImage keeps.
 * Layout: 00 06 | rows i32 | cols i32 | pixels, where the pixels are one JPEG file of cols x rows
 * (colour or grey), so a 1280 x 960 frame stays under the 1 MiB frame limit.
 */
public class ImageDataBuilder {
	private static final Logger log = LogManager.getLogger(ImageDataBuilder.class);

	static final int HEADER_LENGTH = 10;

	private static ImageDataBuilder _instance;

	private ImageDataBuilder() {
	}

	public static synchronized ImageDataBuilder getInstance() {
		if (_instance == null)
			_instance = new ImageDataBuilder();
		return _instance;
	}

	/**
	 * Decodes the frame and writes it as B, G, R bytes, row by row, into buffer (rows x cols x 3).
	 * A frame that does not decode leaves the buffer as it was.
	 */
	public void fillDataBuffer(DataBuffer buffer, byte[] packet, int rows, int cols) {
		BufferedImage frame;
		try {
			frame = ImageIO.read(new ByteArrayInputStream(packet, HEADER_LENGTH, packet.length - HEADER_LENGTH));
		} catch (IOException e) {
			frame = null;
		}
		if (frame == null) {
			log.warn("Camera frame could not be decoded, " + packet.length + " bytes");
			return;
		}
		BufferedImage bgr = new BufferedImage(cols, rows, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = bgr.createGraphics();
		g.drawImage(frame, 0, 0, null);
		g.dispose();
		byte[] pixels = ((DataBufferByte) bgr.getRaster().getDataBuffer()).getData();
		byte[] target = ((DataBufferByte) buffer).getData();
		System.arraycopy(pixels, 0, target, 0, Math.min(pixels.length, target.length));
	}
}
