/*
 * Stores the application context statically in onCreate, so code without a context can fetch it;
 * before that, getAppContext returns null.
 */
package air.AndroidBroadcaster;

import android.app.Application;
import android.content.Context;

/**
 * The application; it hands out the application context that the activities read their
 * preferences from.
 */
public class nanoStreamApp extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		nanoStreamApp.context = getApplicationContext();
	}

	public static Context getAppContext() {
		return nanoStreamApp.context;
	}
}
