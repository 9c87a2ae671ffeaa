/*
 * Static helpers with no shared state: a timed monitor wait, a thread tag and a length cap for log
 * lines, and conversions of load and size figures to MiB.
 */
package com.talrazo.cassandra.util;

import com.datastax.driver.core.Statement;

/**
 * Helpers shared by the wrapper and the operations: waits, log text and size conversions.
 */
public class Utility
{
	/**
	 * 1024 * 1024 is computed as an int and widened, so divisions by it are floating point:
	 * 5242880 bytes gives 5.0.
	 */
	private static final double BYTES_IN_MEGABYTE = 1024 * 1024;

	/**
	 * Waits on the lock's monitor for up to the given milliseconds.
	 */
	public static void waitLock(Object lock, Long waitMillis)
	{
		synchronized (lock)
		{
			try
			{
				// Object.wait(0) waits until notified, and a notify or a spurious wakeup ends the
				// wait early. A null waitMillis fails on unboxing.
				lock.wait(waitMillis);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag that wait cleared, so callers can still see it.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Names the current thread for a log line.
	 */
	public static String threadPrint()
	{
		return "[" + Thread.currentThread().getName() + "] ";
	}

	/**
	 * The statement's text, cut to CassandraConstants.queryPrintlength characters.
	 */
	public static String truncateQuery(Statement query)
	{
		String text = String.valueOf(query);
		return text.length() > CassandraConstants.queryPrintlength ? text.substring(0, CassandraConstants.queryPrintlength) : text;
	}

	/**
	 * Turns a node load as NodeProbe.getLoadMap() gives it, such as "66.51 KiB", into MiB.
	 */
	public static double getNodeLoadSizeInMegaBytes(String load)
	{
		// Example: "1.5 GiB" splits into 1.5 and GiB and gives 1536. "2048" with no unit is taken
		// as bytes and gives about 0.002.
		String[] parts = load.trim().split("\\s+");
		double value = Double.parseDouble(parts[0]);
		String unit = parts.length > 1 ? parts[1] : "bytes";
		switch (unit)
		{
			case "KiB":
				return value / 1024;
			case "MiB":
				return value;
			case "GiB":
				return value * 1024;
			case "TiB":
				return value * 1024 * 1024;
			default:
				return value / BYTES_IN_MEGABYTE;
		}
	}

	public static double convertTablesLoadSizeInMbFromBytes(long bytes)
	{
		return bytes / BYTES_IN_MEGABYTE;
	}
}
