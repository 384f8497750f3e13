/*
 * Uncaught-exception handler whose empty callback ignores every reported exception.
 */
package air.AndroidBroadcaster;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler{

	public void uncaughtException(Thread thread, Throwable ex) {
	}
	

}
