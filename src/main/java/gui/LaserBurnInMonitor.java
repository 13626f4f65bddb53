package gui;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import controller.chipAlignment.IServoCommunicator;
import data.structure.SingleCellSettings;
import enums.WaveLength;
import model.LaserBurnInCartridgeInfo;
import view.chipAlignment.ChipAlignmentGUI;

/**
 * Moves the chip along Y, by the move amount, each time the second laser has burned the same
 * spot of a cartridge for the move interval, until the cartridge has moved its allowed number of
 * times. Alignment leaves the channel that many move amounts ahead of the calibrated center, so
 * the moves step back through it. During a single-cell run the move waits for the next plate.
 */
public class LaserBurnInMonitor
{
	private static final Logger log = LogManager.getLogger(LaserBurnInMonitor.class);

	private static int moveIntervalInSeconds = 600;
	private static float moveAmount = 0.01f;
	private static float originalYPos;
	private static float originalSortingDelayA;
	private static float originalSortingDelayC;
	private static LaserBurnInCartridgeInfo laserBurnInCartridgeInfo = new LaserBurnInCartridgeInfo();

	private final ScheduledThreadPoolExecutor executor;
	private final SingleCellSettings singleCellSettings;
	private final HardwareConnectionController hardwareConnectionController;
	private ScheduledFuture<?> task;

	public LaserBurnInMonitor(ScheduledThreadPoolExecutor executor, LaserBurnInCartridgeInfo cartridgeInfo,
			SingleCellSettings singleCellSettings, HardwareConnectionController hardwareConnectionController)
	{
		this.executor = executor;
		this.singleCellSettings = singleCellSettings;
		this.hardwareConnectionController = hardwareConnectionController;
		laserBurnInCartridgeInfo = cartridgeInfo;
	}

	public static ScheduledThreadPoolExecutor buildScheduledThreadPoolExecutor()
	{
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
			Thread t = new Thread(r, "LaserBurnInMonitor");
			t.setDaemon(true);
			return t;
		});
		executor.setRemoveOnCancelPolicy(true);
		return executor;
	}

	/**
	 * Checks every period whether the chip is due to move. A monitor already running goes on.
	 */
	public synchronized void start(long period, TimeUnit unit)
	{
		if (task == null || task.isDone())
		{
			task = executor.scheduleAtFixedRate(() -> {
				if (!singleCellSettings.isSingleCellOn())
				{
					moveIfDue();
				}
			}, period, period, unit);
		}
	}

	public synchronized void stop()
	{
		if (task != null)
		{
			task.cancel(false);
			task = null;
		}
	}

	/**
	 * A single-cell run moves the chip between plates only.
	 */
	public void moveOnNewPlate()
	{
		executor.execute(this::moveIfDue);
	}

	private void moveIfDue()
	{
		LaserBurnInCartridgeInfo info = laserBurnInCartridgeInfo;
		if (info.getLaser() != WaveLength.FOUR_ZERO_FIVE || !hardwareConnectionController.isSorterConnected()
				|| info.hasCartridgeMovedAllowedTimes() || info.getLaserOnElapsedTimeInSeconds() < moveIntervalInSeconds)
		{
			return;
		}
		try
		{
			IServoCommunicator servo = ChipAlignmentGUI.getController().getServoCom();
			info.updateLastMoveTime();
			info.resetLaserOnElapsedTime();
			float y = getCurrentCenterChannel()[1];
			log.info("Laser burn-in: moving Y to " + y + " (move " + info.getCurrentNumberOfMovements() + ")");
			servo.moveAbsolute(servo.getYAxis(), y);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (Exception e)
		{
			log.error("Laser burn-in move failed", e);
		}
	}

	/**
	 * The calibrated center channel, with Y stepped back by the moves made on this cartridge.
	 */
	public static float[] getCurrentCenterChannel()
	{
		float[] position = ChipAlignmentGUI.getController().getModel().getCalibratedCenterChannel();
		position[1] = originalYPos - moveAmount * laserBurnInCartridgeInfo.getCurrentNumberOfMovements();
		return position;
	}

	public static LaserBurnInCartridgeInfo getLaserBurnInCartridgeInfo()
	{
		return laserBurnInCartridgeInfo;
	}

	public static int getMoveIntervalInSeconds()
	{
		return moveIntervalInSeconds;
	}

	public static void setMoveIntervalInSeconds(Integer seconds)
	{
		moveIntervalInSeconds = seconds;
	}

	public static float getMoveAmount()
	{
		return moveAmount;
	}

	public static void setMoveAmount(float amount)
	{
		moveAmount = amount;
	}

	public static void setOriginalYPos(float yPos)
	{
		originalYPos = yPos;
	}

	public static void setOriginalSortingDelayA(float delay)
	{
		originalSortingDelayA = delay;
	}

	public static void setOriginalSortingDelayC(float delay)
	{
		originalSortingDelayC = delay;
	}
}
