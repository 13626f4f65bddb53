package data.structure;

public class PacketCounter
{
  /**
   * Running peak packet count and the count at the last reset.
   */
  private static int mPeakPacketCount, mPriorPeakPacketCount;

  public static synchronized void addToPeakPacketCount(long aPeakPacketCount)
  {
    // The += narrows the long to int.
    mPeakPacketCount += aPeakPacketCount;
  }

  public static synchronized int getPeakPacketCount()
  {
    // Counts since the last reset; the running total is never cleared.
    return mPeakPacketCount - mPriorPeakPacketCount;
  }

  public static synchronized void resetCounts()
  {
    mPriorPeakPacketCount = mPeakPacketCount;
  }
}
