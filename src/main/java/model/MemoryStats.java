/*
 * Holds a snapshot of JVM heap, physical memory and page-file figures, with Lombok @Data
 * generating accessors for the raw fields. Callers fill the fields through the generated setters.
 * Heap and physical figures are stored in bytes and converted to megabytes by dividing by
 * 1,000,000. The page-file figures are already in MB. Derived getters compute percentages and MB
 * values, and log() writes three info lines from them.
 */
package model;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public class MemoryStats
	{
	private static final Logger log = LogManager.getLogger( MemoryStats.class );

	private static final String FORMAT = "0.00";

	/**
	 * The three heap fields are byte counts; the MB getters below divide them by 1,000,000.
	 */
	private long heapMax;
	private long heapCommitted;
	private long heapUsed;

	private long totalPhysicalMemory;
	private long freePhysicalMemory;

	/**
	 * Unlike the fields above, these two are already in megabytes and are logged without
	 * conversion.
	 */
	private long pageFileSizeMB;
	private long pageFileUsageMB;

	public MemoryStats()
		{
		heapMax = 0;
		heapCommitted = 0;
		heapUsed = 0;

		totalPhysicalMemory = 0;
		freePhysicalMemory = 0;

		pageFileSizeMB = 0;
		pageFileUsageMB = 0;
		}

	/**
	 * Truncates toward zero: a total of 8,000,000,000 with 2,000,000,000 free gives 75. If the
	 * total is 0, the double division gives NaN, which the int cast turns into 0.
	 */
	public int getPhysicalMemoryUsedPct()
		{
		return (int) (((double) (totalPhysicalMemory - freePhysicalMemory) / (double) totalPhysicalMemory) * 100);
		}

	public int getHeapMemoryUsedPct()
		{
		// Like the method above, this has no zero guard; a heapMax of 0 yields 0 through NaN, or
		// Integer.MAX_VALUE through infinity when heapUsed is positive.
		return (int) (((double) heapUsed / (double) heapMax) * 100);
		}

	public int getPageFileUsagePct()
		{
		return (int) (((double) pageFileUsageMB / (double) pageFileSizeMB) * 100);
		}

	public float getHeapMaxMB()
		{
		return heapMax / 1000000f;
		}

	public float getAvailableHeapMB()
		{
		// Available heap is measured against the maximum, not the committed size.
		return getHeapMaxMB() - (heapUsed / 1000000f);
		}

	public float getHeapUsedMB()
		{
		return heapUsed / 1000000f;
		}

	public float getTotalPhysicalMemoryMB()
		{
		return totalPhysicalMemory / 1000000f;
		}

	public float getUsedPhysicalMemoryMB()
		{
		return getTotalPhysicalMemoryMB() - getFreePhysicalMemoryMB();
		}

	private float getFreePhysicalMemoryMB()
		{
		return freePhysicalMemory / 1000000f;
		}

	private float getAvailablePhysicalMemoryMB()
		{
		return getTotalPhysicalMemoryMB() - getUsedPhysicalMemoryMB();
		}

	public void log()
		{
		// Zero-guarded, unlike the int percent getters; a heap of 512,000,000 used of
		// 2,048,000,000 gives "25.00".
		float heapUsedPercent = getHeapMaxMB() != 0 ? getHeapUsedMB() / getHeapMaxMB() * 100f : 0;
		float heapAvailablePercent = getHeapMaxMB() != 0 ? getAvailableHeapMB() / getHeapMaxMB() * 100f : 0;

		String heapUsedPercentStr = String.format( "%.2f", heapUsedPercent );
		String heapMaxStr = String.format( "%.2f", getHeapMaxMB() );
		String heapAvailableStr = String.format( "%.2f", getAvailableHeapMB() );
		String heapUsedStr = String.format( "%.2f", getHeapUsedMB() );

		log.info( "HEAP MAX={}% ({} of {} MB), HEAP AVAILABLE={}% ({} OF {} MB)", heapUsedPercentStr, heapUsedStr,
						heapMaxStr, String.format( "%.2f", heapAvailablePercent ), heapAvailableStr, heapMaxStr );

		float percentPhysical = getTotalPhysicalMemoryMB() != 0
						? (getUsedPhysicalMemoryMB() / getTotalPhysicalMemoryMB()) * 100f : 0;

		String percentPhysicalStr = String.format( "%.2f", percentPhysical );
		String totalPhysicalMemoryStr = String.format( "%.2f", getTotalPhysicalMemoryMB() );
		String usedPhysicalMemoryStr = String.format( "%.2f", getUsedPhysicalMemoryMB() );

		// Uses the MB fields directly, so 1,024 of 4,096 MB logs 25.00%.
		float percentPageUsage = getPageFileSizeMB() != 0
						? ((float) getPageFileUsageMB() / (float) getPageFileSizeMB()) * 100f : 0;

		log.info( "PHYS Usage={}% ({} of {} MB)", percentPhysicalStr, usedPhysicalMemoryStr, totalPhysicalMemoryStr );
		log.info( "PAGE FILE USAGE={}% ({} of {} MB)", String.format( "%.2f", percentPageUsage ),
						String.format( "%.2f", (float) pageFileUsageMB ),
						String.format( "%.2f", (float) pageFileSizeMB ) );

		}

	}
