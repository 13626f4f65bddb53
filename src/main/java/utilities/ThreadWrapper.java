/*
 * Lazily created singleton, built by the holder class on first getInstance call, exposing
 * Thread.getAllStackTraces as an instance method.
 */
package utilities;

import java.util.Map;

public class ThreadWrapper
{
  private ThreadWrapper()
  {
  }

  private static final class InstanceHolder
  {
    static final ThreadWrapper instance = new ThreadWrapper();
  }

  public static ThreadWrapper getInstance()
  {
    return ThreadWrapper.InstanceHolder.instance;
  }

  //this method wraps the Thread.getAllStackTraces() method.
  public Map<Thread, StackTraceElement[]> getAllStackTraces()
  {
    return Thread.getAllStackTraces();
  }
}
