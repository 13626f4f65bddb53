package controller.chipAlignment;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Observable;
import java.util.Observer;

/**
 * Caches the last BufferedImage pushed by the observable source.
 */
public class CamImageObserver implements Observer {
	
	/**
	 * Static, so all instances share one latest image.
	 */
	private static volatile BufferedImage mCameraImage;
	
	private final int mCameraInterval = 100; // ms
	private final long mStartTime = System.currentTimeMillis();
	private volatile long mLatestUpdateTime;
	
	/**
	 * @param large If true, shall return a large image of resolution 1280x960
	 * @return The latest image from the camera
	 * @throws InterruptedException if interrupted while waiting for a new image
	 */
	public BufferedImage getCameraImage(final boolean large) throws InterruptedException {
		// wait until the camera image is updated
		final long current = System.currentTimeMillis() - mStartTime;
		// Waits for a frame stamped more than 100 ms after this call began. There is no timeout if
		// no frames arrive.
		while (mLatestUpdateTime <= current + mCameraInterval) {
			Thread.sleep(10);
		}
		// The scaled copy replaces the cached image unless a newer frame has arrived, so later
		// calls get 1280x960 until the next update.
		final BufferedImage image = mCameraImage;
		if (large && (image.getWidth() != 1280 || image.getHeight() != 960)) {
			final BufferedImage newImage = new BufferedImage(1280, 960, image.getType());
			
			final Graphics g = newImage.getGraphics();
			g.drawImage(image, 0, 0, 1280, 960, null);
			g.dispose();
			synchronized (CamImageObserver.class) {
				if (mCameraImage == image) {
					mCameraImage = newImage;
				}
			}
			return newImage;
		}
		return image;
	}
	
	public void update(final Observable o, final Object arg){
        if (arg instanceof BufferedImage){
            //receive data from subject
        	synchronized (CamImageObserver.class) {
        		mCameraImage = (BufferedImage)arg;
        	}
        	// Stamped on the same mStartTime clock that getCameraImage compares against.
        	mLatestUpdateTime = System.currentTimeMillis() - mStartTime;
       
        }

	}
}
