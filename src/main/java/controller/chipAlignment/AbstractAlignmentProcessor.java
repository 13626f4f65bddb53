package controller.chipAlignment;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import model.chipAlignment.ChipAlignmentModel;

import utilities.UtilityMethods;

/**
 * this class represents the controller and image processing for chip alignment AND interlocking of microWELL stacks facing one another
 *  
 */
public abstract class AbstractAlignmentProcessor implements IAutoAlignmentProcessor, Runnable {
	
	/**
	 * Whether or not to print debug messages about triangle detection.
	 */
	protected static final boolean DEBUG_TRIANGLE_DETECTION = false;
	
	/**
	 * If true, search the right z-plane for a marker. Otherwise, default to finding the left z-plane's
	 * marker.
	 */
	protected static final boolean PDMS_SEARCH_RIGHT_Z_MARKER = false;
	
	/**
	 * 400 pixels, used as the vertical offset for the position of alert messages.
	 */
	protected static final int FOUR_HUNDRED_PIXELS = 400;
	
	protected static final float SMALL_JUMP = 0.08f;
	
	/**
	 * A constant for the precision of doubles, used for comparisons of doubles.
	 */
	protected static final double DOUBLE_CLOSE_ENOUGH = 1e-4;
	
	/**
	 * Used by findZRoughly to avoid stopping too close to one wall.
	 */
	protected static final float DISTANCE_BETWEEN_WALLS = 0.2f;
	
	/**
	 * used in findZroughly to account for any rules about when to trust its recommendations
	 * (x direction).
	 */
	protected static final float DISTANCE_Z_TO_XY_APPROX_X = .05f;
	
	/**
	 * used in findZroughly to account for any rules about when to trust its recommendations
	 * (y direction).
	 */
	protected static final float DISTANCE_Z_TO_XY_APPROX_Y = .5f;
	/**
	 * used in Find Zroughly to decided how far to go in Y and X when looking for buddy chip
	 */
	protected static final float DISTANCE_TO_BUDDY = .45f;
	/**
	 * used in finding zroughly in the InZMotion
	 */
	protected static final int DETECT_BUDDY_ATTEMPTS = 4;
	/**
	 * wait this long when we bring the buddy in, and we re-determine the background.
	 */
	protected static final int WAIT_FOR_BUDDY = 1000;
	
	/**
	 * Determines whether or not images are saved after each move.
	 */
	protected static final boolean SAVE_IMAGE_AFTER_MOVE = false;
	
	/**
	 * Chip label used when no other label is known.
	 */
	protected static final String DEFAULT_CHIP_LABEL = "unknown";
	
	/**
	 * Image processor used for the alignment images.
	 */
	protected ImageProcessor imgP;
	
	/**
	 * Assigned the ServoCameraCoordinator built around the communicator passed in, so servo calls
	 * made through this field go through the coordinator rather than straight to that
	 * communicator.
	 */
	protected IServoCommunicator servoCommunicator;
	
	/**
	 * holds copies of the data that is needed for alignments
	 */
	protected ChipAlignmentModel appData;
	
	/**
	 * Whether or not only the z position is to be found.
	 */
	protected final boolean findZOnly = false;
	
	/**
	 * Used for chip imageProcessor's findContours.
	 * pass in the median of the valid background pixels to the auto Exposure
	 * Controller looking number.
	 */
	protected double medianForExposureAlg;
	
	protected CamImageObserver camThread;
	
	/**
	 * An IniProcessor is used to modify the multiple microwell stacks parameters file, for example.
	 */
	protected INIProcessor iniP;
	
	protected ChipAlignmentControllerInterface chipAlignmentController;
	
	protected IWebInterfaceController iwic;
	
	
	protected ServoCameraCoordinator servoCam;
	
	protected final ImageJProcessor imJP = new ImageJProcessor();
	
	/**
	 * Labels the microwell stack chip being imaged.
	 */
	protected String chipLabel = "";

	protected BatchProcessor<?> mBatchProcessor;
	
	/**
	 * Marker corresponding to the Xy origin location being searched for.
	 */
	protected float[] XYMARKER;
	
	protected boolean usingAutoExposure;
	
	/**
	 * The communicator passed in is not stored directly; only the coordinator that wraps it with
	 * the camera thread is kept.
	 */
	public AbstractAlignmentProcessor(IServoCommunicator sCon, ChipAlignmentModel mModel, CamImageObserver camThread, INIProcessor iniP, ChipAlignmentControllerInterface chipAlignmentController, IWebInterfaceController iwic) {
		imgP = new ImageProcessor(false, false, "images2/");
		this.appData = mModel;
		this.camThread = camThread;
		this.iniP = iniP;
		this.chipAlignmentController = chipAlignmentController;
		this.iwic = iwic;
		servoCam = new ServoCameraCoordinator(sCon, camThread);
		this.servoCommunicator = servoCam;
		
		// Alerts are centred horizontally and placed 400 pixels above the vertical centre; for
		// example, a 1920x1080 screen gives 960, 140.
		alertXPostition = UtilityMethods.getScreenWidth()/2;
		alertYPostition=(UtilityMethods.getScreenHeight()/2) - FOUR_HUNDRED_PIXELS;
	}
    /**
     * make a copy of an image
     * @param image
     * @return the copy
     */
    public static BufferedImage copyImage(BufferedImage image){    	
        // The copy is always 3-byte BGR whatever the source type, so any alpha channel is not
        // kept.
        BufferedImage copy = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_3BYTE_BGR);
        
        Graphics g = copy.getGraphics();
        g.drawImage(image,0,0,null);
        // Releases the graphics context as soon as the drawing is done.
        g.dispose();
        return copy;
    }
    
    /**
     * waits while the alignment is stopped, then returns a large camera image.
     * @return the camera image
     * @throws InterruptedException
     */
    protected BufferedImage getCamImage() throws InterruptedException {
        return getCamImage(true);
    }
	
	/**
	 * Blocks while the alignment is stopped, polling the stop flag once a second; an interrupt
	 * while waiting throws InterruptedException.
	 */
	protected BufferedImage getCamImage(boolean large) throws InterruptedException {
		while(appData.getStopAlign())
			Thread.sleep(1000);
		return camThread.getCameraImage(large);
	}
	
	/**
	 * horizontal screen position for alert messages
	 */
	protected int alertXPostition;
	
	/**
	 * vertical screen position for alert messages
	 */
	protected int alertYPostition;
}
