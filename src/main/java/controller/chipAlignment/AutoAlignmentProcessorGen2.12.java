package controller.chipAlignment;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoAlignmentProcessorGen2 extends AbstractAlignmentProcessor
{

	private static final Logger log = LogManager.getLogger(AutoAlignmentProcessorGen2.class.getName());

	/**
	 * Detects if there is a triangle on the image and moves so it is at the center of the
	 * camera image
	 * @return True if triangle is present
	 * @throws InterruptedException If servos cannot move
	 */
	private boolean detectTriangle() throws InterruptedException
	{
		BufferedImage img = getCamImage();

		BufferedImage debug = copyImage(img);
		float amount = 0;
		Point triangle = imgP.detectTriangleDiagonal(img);
		if (triangle != null)
		{
			log.info("Triangle at " + triangle.x + ", " + triangle.y);
			amount = imgP.computeSharpnessTriangle(img, triangle, debug);
		}
		else
		{
			log.info("Did not find triangle");
		}
		// amount stays 0 when no triangle is detected, so passing this threshold also means
		// triangle is non-null when it is used below.
		boolean foundTriangle = amount > 3500;
		log.info("Triangle amount = " + amount);

		if (foundTriangle)
		{
			servoCommunicator.moveXYRelativeCameraSpace(triangle.x, triangle.y);
			imgP.captureImage(getCamImage(),
							  "Detected Triangle Normal X=" + servoCommunicator.getXPos() + ", Y="
							  + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
			return true;
		}
		return false;
	}

	/**
	 * Detects if there is a zmarker present in the center of the image and moves so it aligns
	 * with center of image
	 * @return True if ZMarker is found
	 * @throws InterruptedException if servos cannot move
	 */
	private boolean detectZMarker() throws InterruptedException
	{
		int[] targetPos = null;
		BufferedImage img = getCamImage();
		targetPos = imgP.detectZMarker(img);
		// A two-element result is treated as the reference marker: center on it, step Y by -0.23
		// and detect again. Any other non-null result is centered on directly.
		if (targetPos != null && targetPos.length == 2)
		{
			log.trace("Found reference marker. Moving up .23 to look for actual ZMarker");
			servoCommunicator.moveXYRelativeCameraSpace(targetPos[0], targetPos[1]);
			servoCommunicator.moveRelative(servoCommunicator.getYAxis(), -0.23f);
			img = getCamImage();
			targetPos = imgP.detectZMarker(img);
		}
		// After the Y step this tests the second detection, not the first.
		if (targetPos != null)
		{
			servoCommunicator.moveXYRelativeCameraSpace(targetPos[0], targetPos[1]);
			imgP.captureImage(getCamImage(),
							  "Detected ZMarker Normal X=" + servoCommunicator.getXPos() + ", Y="
							  + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
			return true;
		}
		return false;
	}

	/**
	 * Finds either buddy ZMarker, if there is one
	 * @param xPos not used
	 * @return 0: Found the left buddy marker, 1: Found the right buddy marker, -1: Did not find
	 * either buddy marker
	 * @throws InterruptedException if motors cannot be moved
	 */
	private int findBuddy(float xPos) throws InterruptedException
	{

		BufferedImage image = getCamImage();

		//compute what side the buddy zmarker may be on from the detected channel walls
		int[] foundWalls = imgP.detectChannelWall(image);
		int foundLeft = 0;
		int foundRight = 0;
		for (int index = 0; foundWalls != null && index < foundWalls.length; index++)
		{
			// Walls below 590 count as left and walls above 690 as right. Walls from 590 to 690
			// count for neither side.
			if (foundWalls[index] < 590)
			{
				log.trace("Found wall at " + foundWalls[index]);
				foundLeft++;
			}
			else if (foundWalls[index] > 690)
			{
				log.trace("Found wall at " + foundWalls[index]);
				foundRight++;
			}
		}

		// A tie, including no walls or a null result, checks the right buddy first.
		if (foundLeft > foundRight)
		{
			log.trace("Wall on the left so check left buddy ZMarker first");
			if (checkLeftZMarker())
			{
				return 0;
			}
			if (checkRightZMarker())
			{
				return 1;
			}
		}
		else
		{
			log.trace("Wall on the right so check right buddy ZMarker first");
			if (checkRightZMarker())
			{
				return 1;
			}
			if (checkLeftZMarker())
			{
				return 0;
			}
		}
		return -1;
	}

	/**
	 * Moves in a pattern looking for the left buddy ZMarker
	 * @return True if found left buddy ZMarker
	 * @throws InterruptedException If camera is unable to move
	 */
	private boolean checkLeftZMarker() throws InterruptedException
	{
		// The absolute start is kept so a failed search can return exactly to it rather than
		// undoing each relative step.
		final float startingPosition[] = servoCommunicator.getPos();
		final float ZMarkerSizeX = 0.37f;
		final float ZMarkerSizeXSmall = 0.08f;
		// Search path: one 0.37 step, then 0.08 after each of the three images. The last image is
		// taken at 0.37 + 2×0.08 = 0.53 from the start, and the search ends at 0.61 before moving
		// back.
		servoCommunicator.moveRelative(servoCommunicator.getXAxis(), -ZMarkerSizeX);

		for (int postime = 0; postime < 3; postime++)
		{
			BufferedImage image = getCamImage();
			imgP.captureImage(image,
							  "Check Left buddy X=" + servoCommunicator.getXPos() + ", Y="
							  + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
			int[] target = imgP.detectZMarker(image);
			if (target != null && target.length != 2)
			{
				servoCommunicator.moveXYRelativeCameraSpace(target[0], target[1]);
				imgP.captureImage(image,
								  "Check Left buddy found X=" + servoCommunicator.getXPos() + ", Y="
								  + servoCommunicator.getYPos() + ", Z="
								  + servoCommunicator.getZPos());
				return true;
			}
			if (postime != 3)
			{
				servoCommunicator.moveRelative(servoCommunicator.getXAxis(), -ZMarkerSizeXSmall);
			}
		}

		servoCommunicator.moveAllAbsolute(startingPosition[0], startingPosition[1],
										  startingPosition[2]);
		imgP.captureImage(getCamImage(),
						  "Check Left buddy fail X=" + servoCommunicator.getXPos() + ", Y="
						  + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
		return false;
	}

	/**
	 * Moves in a pattern looking for the right buddy ZMarker
	 * @return True if found right buddy ZMarker
	 * @throws InterruptedException If camera is unable to move
	 */
	private boolean checkRightZMarker() throws InterruptedException
	{
		final float startingPosition[] = servoCommunicator.getPos();
		final float ZMarkerSizeX = 0.37f;
		final float ZMarkerSizeXSmall = 0.08f;
		// Mirrors checkLeftZMarker in the +X direction, with the same 0.37 and 0.08 steps.
		servoCommunicator.moveRelative(servoCommunicator.getXAxis(), ZMarkerSizeX);
		for (int postime = 0; postime < 3; postime++)
		{
			BufferedImage image = getCamImage();
			imgP.captureImage(image,
							  "Check Right buddy X=" + servoCommunicator.getXPos() + ", Y="
							  + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
			int[] target = imgP.detectZMarker(image);
			if (target != null && target.length != 2)
			{
				servoCommunicator.moveXYRelativeCameraSpace(target[0], target[1]);
				imgP.captureImage(image,
								  "Check Right buddy found X=" + servoCommunicator.getXPos() + ", Y="
								  + servoCommunicator.getYPos() + ", Z="
								  + servoCommunicator.getZPos());
				return true;
			}
			if (postime != 3)
			{
				servoCommunicator.moveRelative(servoCommunicator.getXAxis(), ZMarkerSizeXSmall);
			}
		}
		servoCommunicator.moveAllAbsolute(startingPosition[0], startingPosition[1],
										  startingPosition[2]);
		imgP.captureImage(getCamImage(),
						  "Check Right buddy fail X=" + servoCommunicator.getXPos() + ", Y="
						  + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
		return false;
	}

	/**
	 * Detect if there is a XY Marker present in the center of the image and move so it is
	 * centered on that area
	 * @return True if XY Marker is found
	 * @throws InterruptedException If servos cannot move
	 */
	private boolean detectXYMarker(boolean leftorright) throws InterruptedException
	{
		int[] targetPos = null;
		BufferedImage img = getCamImage();
		imgP.captureImage(getCamImage(),
						  "Detecting XY X=" + servoCommunicator.getXPos() + ", Y="
						  + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
		targetPos = imgP.detectXYMarker(img, leftorright);
		if (targetPos != null)
		{
			servoCommunicator.moveXYRelativeCameraSpace(targetPos[0], targetPos[1]);
			imgP.captureImage(getCamImage(),
							  "Detected XY X=" + servoCommunicator.getXPos() + ", Y="
							  + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
			return true;
		}
		return false;
	}

	/**
	 * Detect if there is a XY Marker present in the center of the image and move so it is
	 * centered on that area
	 * @return True if XY Marker is found and then center on it
	 * @throws InterruptedException If servos cannot move
	 */
	private boolean detectAndCenterOnXYMarkerNew(boolean leftorright) throws InterruptedException
	{
		// Reset first so that a failed search leaves XYMARKER as zeros and not a stale position.
		XYMARKER = new float[3];
		BufferedImage img = getCamImage();
		int[] targetPos = imgP.detectXYMarker(img, leftorright);
		if (targetPos != null)
		{
			servoCommunicator.moveXYRelativeCameraSpace(targetPos[0], targetPos[1]);
			// Net offset of -0.01 in X and Y, so every later correction step is a positive move
			// toward the marker.
			servoCommunicator.moveAllRelative(-0.03f, -0.03f, 0);
			servoCommunicator.moveAllRelative(0.02f, 0.02f, 0);
			float x = 0.002f;
			float y = 0.002f;
			// There is no iteration limit. The loop ends only when both axes reach zero step or
			// the marker is lost.
			while (true)
			{
				img = getCamImage();
				targetPos = imgP.detectXYMarker(img, leftorright);
				if (targetPos != null)
				{
					int diffx = targetPos[0] - (img.getWidth() / 2);
					int diffy = targetPos[1] - (img.getHeight() / 2);
					// Order matters: each smaller threshold overrides the one before. A gap over
					// 16 px keeps the previous step (0.002 at first), 16 px or less gives 0.0006,
					// 8 or less gives 0.0003, and 1 or less stops that axis.
					if (diffx <= 16)
					{
						x = 0.0006f;
					}
					if (diffy <= 16)
					{
						y = 0.0006f;
					}
					if (diffx <= 8)
					{
						x = 0.0003f;
					}
					if (diffy <= 8)
					{
						y = 0.0003f;
					}
					if (diffx <= 1)
					{
						x = 0;
					}
					if (diffy <= 1)
					{
						y = 0;
					}
					if (x == 0 && y == 0)
					{
						XYMARKER = servoCommunicator.getPos();
						return true;
					}
					servoCommunicator.moveAllRelative(x, y, 0);
				}
				else
				{
					return false;
				}
			}
		}
		return false;

	}

	/**
	 * Same fine centering as detectAndCenterOnXYMarkerNew. Here the coarse move uses elements 2
	 * and 3 of the detection, and the fine loop uses elements 0 and 1.
	 */
	private boolean detectAndCenterOnXYMarkerCOC() throws InterruptedException
	{
		XYMARKER = new float[3];
		BufferedImage img = getCamImage();
		int[] targetPos = imgP.detectXYMarkerCOC(img, false);
		// If the first detection fails, no coarse move is made, but the fine loop still runs from
		// the current position.
		if (targetPos != null)
		{
			servoCommunicator.moveAllRelative(-0.03f, -0.03f, 0);
			servoCommunicator.moveAllRelative(0.02f, 0.02f, 0);
			servoCommunicator.moveXYRelativeCameraSpace(targetPos[2], targetPos[3]);
		}
		float x = 0.002f;
		float y = 0.002f;
		while (true)
		{
			img = getCamImage();
			targetPos = imgP.detectXYMarkerCOC(img, false);
			if (targetPos != null)
			{
				int diffx = targetPos[0] - (img.getWidth() / 2);
				int diffy = targetPos[1] - (img.getHeight() / 2);
				if (diffx <= 16)
				{
					x = 0.0006f;
				}
				if (diffy <= 16)
				{
					y = 0.0006f;
				}
				if (diffx <= 8)
				{
					x = 0.0003f;
				}
				if (diffy <= 8)
				{
					y = 0.0003f;
				}
				if (diffx <= 1)
				{
					x = 0;
				}
				if (diffy <= 1)
				{
					y = 0;
				}
				if (x == 0 && y == 0)
				{
					XYMARKER = servoCommunicator.getPos();
					return true;
				}
				servoCommunicator.moveAllRelative(x, y, 0);
			}
			else
			{
				return false;
			}
		}
	}

	public Object[] cocChipFocus() throws InterruptedException
	{
		// Stage 0 steps 0.01 and stage 1 steps 0.001. Each sweep first drops 11 steps, then takes
		// 21 images one step apart, sampling -10 to +10 steps around the start. For stage 0 that
		// is -0.10 to +0.10.
		final int times = 21;
		final float[] zPos = new float[times];
		int best;

		Object[] raw_result = new Object[3];
		int[][] result = new int[times][4]; // result : score of each direction
		HashMap<Integer, Integer> top_score = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> bot_score = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> left_score = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> right_score = new HashMap<Integer, Integer>();
		int[] total_score = new int[times];
		int[] top_chart = new int[times];
		int[] bot_chart = new int[times];
		int[] left_chart = new int[times];
		int[] right_chart = new int[times];

		float[] offset = {0.01f, 0.001f};
		for (int stage = 0; stage <= 1; stage++)
		{
			do
			{
				// move zPos to many different possible focus depth
				servoCommunicator.moveRelative(servoCommunicator.getZAxis(),
											   -1 * offset[stage] * (times / 2 + 1));
				for (int i = 0; i < times; i++)
				{
					servoCommunicator.moveRelative(servoCommunicator.getZAxis(), offset[stage]);
					zPos[i] = servoCommunicator.getZPos();
					raw_result = imgP.calcSharpnessOfCoCMarker(getCamImage());
					result[i] = (int[]) raw_result[0];

					// sharpness score of the 4 sides of the CoC Marker
					top_score.put(i, result[i][0]);
					bot_score.put(i, result[i][1]);
					left_score.put(i, result[i][2]);
					right_score.put(i, result[i][3]);
				}

				// reset score and chart
				total_score = new int[times];
				top_chart = new int[times];
				bot_chart = new int[times];
				left_chart = new int[times];
				right_chart = new int[times];

				// sort and rank 4 sides of CoC Marker
				Iterator itr_top = AlignmentUtil.sortByValue(top_score).iterator();
				int top_cnt = 0;
				while (itr_top.hasNext())
				{
					int index = (int) itr_top.next();
					total_score[index] += top_cnt++;
					top_chart[index] = top_cnt;
				}
				Iterator itr_bot = AlignmentUtil.sortByValue(bot_score).iterator();
				int bot_cnt = 0;
				while (itr_bot.hasNext())
				{
					int index = (int) itr_bot.next();
					total_score[index] += bot_cnt++;
					bot_chart[index] = bot_cnt;
				}
				Iterator itr_left = AlignmentUtil.sortByValue(left_score).iterator();
				int left_cnt = 0;
				while (itr_left.hasNext())
				{
					int index = (int) itr_left.next();
					total_score[index] += left_cnt++;
					left_chart[index] = left_cnt;
				}
				Iterator itr_right = AlignmentUtil.sortByValue(right_score).iterator();
				int right_cnt = 0;
				while (itr_right.hasNext())
				{
					int index = (int) itr_right.next();
					total_score[index] += right_cnt++;
					right_chart[index] = right_cnt;
				}

				best = 0;
				for (int i = 1; i < total_score.length; i++)
				{
					// A strict comparison means ties keep the lowest index.
					if (total_score[i] > total_score[best])
					{
						best = i;
					}
				}
				servoCommunicator.moveAbsolute(servoCommunicator.getZAxis(), zPos[best]);
			} while (best == times - 1 || best == 0);
		}

		// The returned scores are measured again at the final focus, not taken from the sweep.
		raw_result = imgP.calcSharpnessOfCoCMarker(getCamImage());
		return raw_result;
	}

	/**
	 * First looks for an XY marker to align, if there is no XY marker then looks for a
	 * triangle
	 * @return True if either an XY marker or a triangle is found
	 */
	private boolean detectTriangleOrXY() throws InterruptedException
	{
		// Short-circuit evaluation means the triangle search runs only when no XY marker is found.
		// The XY search always uses leftorright = true.
		return detectXYMarker(true) || detectTriangle();
	}

	public void autoAlign()
	{

	}

	public void manuallyAlign()
	{

	}
}
