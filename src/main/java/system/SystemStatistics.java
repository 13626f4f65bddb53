package system;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks whether the Wolf still answers at the address of the TCP link after a link error, and
 * logs ping statistics for it.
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
}
