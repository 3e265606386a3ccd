/*
 * Reads heap figures from the JVM Runtime on each call and keeps the latest reading in the
 * matching static field.
 */
package com.ixdera.Util;

public class MemoryUtil {

	static long maxMemory;
	static long totalMemory;
	static long freeMemory;
	
	/**
	 * 50*1024*1024 = 52,428,800 bytes.
	 */
	public static long fiftyM = 50*1024*1024;
	
	public static long getMaxMemory() {
		return maxMemory = Runtime.getRuntime().maxMemory();
	}
	
	public static long getTotalMemory() {
		return totalMemory = Runtime.getRuntime().totalMemory();
	}
	
	public static long getFreeMemory() {
		return freeMemory = Runtime.getRuntime().freeMemory();
	}
}
