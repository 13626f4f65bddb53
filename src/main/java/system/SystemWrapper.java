/*
 * Lazily built singleton whose exit call ends the JVM with the given status; the holder class
 * creates it on first getInstance.
 */
package system;

public class SystemWrapper
{
	private SystemWrapper()
	{
	}

	private static final class InstanceHolder
	{
		static final SystemWrapper instance = new SystemWrapper();
	}

	public static SystemWrapper getInstance()
	{
		return SystemWrapper.InstanceHolder.instance;
	}

	//this method wraps the System.exit(int) method.
	public void exit(int status)
	{
		System.exit(status);
	}
}
