/*
 * Small static helpers that ask Android about the device: whether a network connection is up, and
 * whether the screen counts as a tablet. Neither keeps state, so they can be called in any order.
 * The tablet check needs an Activity, not just any Context, because it reads display metrics
 * through the activity's window manager.
 */
package air.AndroidBroadcaster.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;

public class Helper {
	
public static boolean isOnline(Context context)
{
    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    // getActiveNetworkInfo returns null when there is no default network, so the null test must
    // come before isConnected.
    if (networkInfo != null && networkInfo.isConnected()) {
        return true;
    } else {
        Log.d("onCreate", "No network connection available.");
        return false;
    }
}

public static boolean isTabletDevice(Context activityContext) {
    // Verifies if the Generalized Size of the device is XLARGE to be
    // considered a Tablet
    boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

    // If XLarge, checks if the Generalized Density is one of the accepted densities
    if (xlarge) {
        DisplayMetrics metrics = new DisplayMetrics();
        // A Context that is not an Activity makes this cast throw ClassCastException, so pass an
        // Activity here.
        Activity activity = (Activity) activityContext;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // MDPI=160, HDPI=240, TVDPI=213, XHDPI=320
        if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {

            return true;
        }

    }

    return false;
}
}
