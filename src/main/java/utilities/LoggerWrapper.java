/*
 * Singleton whose error call forwards a message to a log4j logger named after this class; the
 * nested holder class creates the one instance when getInstance first runs.
 */
package utilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggerWrapper
{
	private static final Logger log = LogManager.getLogger(LoggerWrapper.class);

	private LoggerWrapper()
	{
	}

	private static final class InstanceHolder
	{
		static final LoggerWrapper instance = new LoggerWrapper();
	}

	public static LoggerWrapper getInstance()
	{
		return LoggerWrapper.InstanceHolder.instance;
	}

	//this method wraps the log4j Logger.error(String) method.
	public void error(String message)
	{
		log.error(message);
	}
}
