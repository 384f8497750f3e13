/*
 * Handles uncaught thread exceptions with an empty callback that discards them.
 */
package air.AndroidBroadcaster;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler handler = null;

    public void uncaughtException(Thread thread, Throwable ex) {
    }
}
