/*
 * Lets the calling thread lower itself to Android's background scheduling priority.
 */
package com.mx.brisarex.async;

public class ProcessUtils
{
	  private static final String LOGTAG = "ProcessUtils";

	  public static void lowerThreadPriority()
	  {
		  android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
	  }
}
