package web;

/**
 * Timing of the WolfTracer's connectivity checks.
 */
public class EnvConfig {

	private static final EnvConfig CONFIG = new EnvConfig();

	private EnvConfig() {}

	public static EnvConfig getConfig() {
		return CONFIG;
	}

	/**
	 * Wait before connectivity check number retries (0 first): doubling from 100 ms, at most
	 * WolfTracer.MAX_WAIT_INTERVAL. The retry count is capped first: the doubling overflows a long
	 * past about 60 retries.
	 */
	public long getWaitTime(int retries) {
		return Math.min(WolfTracer.getWaitTimeExp(Math.min(retries, 16)), WolfTracer.MAX_WAIT_INTERVAL);
	}
}
