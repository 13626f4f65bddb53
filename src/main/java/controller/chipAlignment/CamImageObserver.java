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
	private long mLatestUpdateTime;
	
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
		// The scaled copy replaces the cached image, so later calls get 1280x960 until the next
		// update.
		if (large && (mCameraImage.getWidth() != 1280 || mCameraImage.getHeight() != 960)) {
			final BufferedImage newImage = new BufferedImage(1280, 960, mCameraImage.getType());
			
			final Graphics g = newImage.getGraphics();
			g.drawImage(mCameraImage, 0, 0, 1280, 960, null);
			g.dispose();
			mCameraImage = newImage;
		}
		return mCameraImage;
	}
	
	public void update(final Observable o, final Object arg){
        if (arg instanceof BufferedImage){
            //receive data from subject
        	mCameraImage = (BufferedImage)arg;
        	// Stamped on the same mStartTime clock that getCameraImage compares against.
        	mLatestUpdateTime = System.currentTimeMillis() - mStartTime;
       
        }

	}
}
