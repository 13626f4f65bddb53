/*
 * Lazily creates one shared factory that builds BufferedImages, used by CameraImageView when
 * scaling camera frames.
 */
package view.chipAlignment;

import java.awt.image.BufferedImage;

public class BufferedImageFactory {
    private static BufferedImageFactory instance;

    public static BufferedImageFactory getInstance() {
        if (instance == null) {
            instance = new BufferedImageFactory();
        }
        return instance;
    }

    private BufferedImageFactory() {
        // noop
    }

    /**
     * Arguments are width then height, the reverse of CameraImageView.resize's parameter order.
     */
    public BufferedImage buildBufferedImage(final int width,
                                            final int height,
                                            final int imageType) {
        return new BufferedImage(width,
                                 height,
                                 imageType);
    }

}
