package system;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Wraps the clock: the current local time formatted with a DateTimeFormatter pattern.
 */
public class DateTimeWrapper
{
	public String getNowTimestamp(String pattern)
	{
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
	}
}
