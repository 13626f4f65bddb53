package system;

/**
 * Wraps the Thread methods the processors and the TCP client sleep with, so callers hold one
 * instance handed to them.
 */
public class ThreadHelperMethods
{
	public void sleep(int millis) throws InterruptedException
	{
		Thread.sleep(millis);
	}
}
