package gui;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Robot;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the computer from sleeping or locking during long runs: while the pointer rests, it is
 * nudged one pixel and put back once a minute. Where no pointer can be driven (a headless or
 * virtual display without one) it does nothing.
 */
public class MouseJiggler extends Thread
{
	private static final Logger log = LogManager.getLogger(MouseJiggler.class);
	private static final long INTERVAL_MS = 60_000;

	public MouseJiggler()
	{
		super("MouseJiggler");
		setDaemon(true);
	}

	@Override
	public void run()
	{
		Robot robot;
		try
		{
			if (GraphicsEnvironment.isHeadless())
			{
				return;
			}
			robot = new Robot();
		}
		catch (Exception e)
		{
			log.info("Mouse jiggler not available: " + e.getMessage());
			return;
		}
		Point last = null;
		while (!isInterrupted())
		{
			try
			{
				Thread.sleep(INTERVAL_MS);
			}
			catch (InterruptedException e)
			{
				return;
			}
			PointerInfo pointer = MouseInfo.getPointerInfo();
			if (pointer == null)
			{
				continue;
			}
			Point now = pointer.getLocation();
			if (now.equals(last))
			{
				robot.mouseMove(now.x + 1, now.y);
				robot.mouseMove(now.x, now.y);
			}
			last = now;
		}
	}
}
