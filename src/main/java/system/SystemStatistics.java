package system;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import javafx.application.Platform;
import javafx.stage.Screen;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.UtilityMethods;

/**
 * Checks whether the Wolf still answers at the address of the TCP link after a link error, and
 * logs ping statistics for it; and tells what the host computer is, for the log.
 */
public class SystemStatistics
{
	private static final Logger log = LogManager.getLogger(SystemStatistics.class);

	private static final int PING_TIMEOUT_MS = 1000;

	private static final int PING_COUNT = 4;

	private SystemStatistics()
	{
	}

	private static final class InstanceHolder
	{
		static final SystemStatistics instance = new SystemStatistics();
	}

	public static SystemStatistics getInstance()
	{
		return SystemStatistics.InstanceHolder.instance;
	}

	/**
	 * @return true if the address answers within one second (ICMP echo, or the TCP echo port
	 *         where ICMP is not permitted); false if it does not or cannot be resolved
	 */
	public boolean isWolfPingable(String ip)
	{
		try {
			return ip != null && InetAddress.getByName(ip).isReachable(PING_TIMEOUT_MS);
		} catch (IOException e) {
			log.error("Unable to ping Wolf at " + ip + ": " + e.toString());
			return false;
		}
	}

	/**
	 * Pings the address PING_COUNT times and logs how many answered and the round trip times.
	 */
	public void pingWolfStats(String ip)
	{
		int received = 0;
		long min = Long.MAX_VALUE;
		long max = 0;
		long total = 0;
		for (int i = 0; i < PING_COUNT; i++) {
			long start = System.nanoTime();
			if (isWolfPingable(ip)) {
				long ms = (System.nanoTime() - start) / 1_000_000;
				received++;
				min = Math.min(min, ms);
				max = Math.max(max, ms);
				total += ms;
			}
		}
		if (received == 0) {
			log.info("Ping statistics for Wolf " + ip + ": sent " + PING_COUNT + ", received 0 (100% loss)");
		} else {
			log.info("Ping statistics for Wolf " + ip + ": sent " + PING_COUNT + ", received " + received
					+ " (" + (100 * (PING_COUNT - received) / PING_COUNT) + "% loss), round trip min/avg/max = "
					+ min + "/" + (total / received) + "/" + max + " ms");
		}
	}

	/**
	 * How long the computer has been running, from the system's uptime counter.
	 */
	public String getPcOnTime()
	{
		try {
			String seconds = new String(Files.readAllBytes(Paths.get("/proc/uptime"))).split("\\s+")[0];
			return Duration.ofMillis((long) (Double.parseDouble(seconds) * UtilityMethods.MILLISECS_IN_SEC)).toString();
		} catch (IOException | RuntimeException e) {
			return Duration.ofMillis(ManagementFactory.getRuntimeMXBean().getUptime()).toString();
		}
	}

	public String getOsVersion()
	{
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}

	public String getJavaVersion()
	{
		return System.getProperty("java.version");
	}

	public String getImageVersion()
	{
		return readDmi("bios_version");
	}

	public String getImageDate()
	{
		return readDmi("bios_date");
	}

	public String getComputerManufacturer()
	{
		return readDmi("sys_vendor");
	}

	public String getComputerModel()
	{
		return readDmi("product_name");
	}

	public String getComputerSkuNumber()
	{
		return readDmi("product_sku");
	}

	public String getComputerSerialNumber()
	{
		return readDmi("product_serial");
	}

	/**
	 * A field of the computer's firmware table (DMI); empty where the system does not expose it.
	 */
	private String readDmi(String field)
	{
		try {
			return new String(Files.readAllBytes(Paths.get("/sys/class/dmi/id", field))).trim();
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Logs a warning when the display is scaled or smaller than the main window is laid out for.
	 */
	public void checkScreenResolutionSetting()
	{
		Platform.runLater(() -> {
			Screen screen = Screen.getPrimary();
			if (screen.getOutputScaleX() != 1.0 || screen.getBounds().getWidth() < 1280 || screen.getBounds().getHeight() < 720) {
				log.warn("Screen is " + screen.getBounds().getWidth() + "x" + screen.getBounds().getHeight() + " at scale "
						+ screen.getOutputScaleX() + "; the program is laid out for 1280x720 or more at scale 1");
			}
		});
	}
}
