/*
 * Opens MainActivity3 with the extras a one-channel login passes and checks its behaviour while
 * the streaming library's licence check refuses. It covers the full-screen window, the toasts from
 * the stream controls, and the network, signal, battery and bitrate indicators driven by system
 * broadcasts and stream events. Indicators are set by changing Robolectric's shadows of system
 * services, sending the broadcast the activity listens for, then idling the main looper so
 * registered receivers run before the assertions. channelIntent and open are shared with
 * SettingsTest and TallyTest.
 */
package air.AndroidBroadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.AndroidBroadcaster.activities.MainActivity3;
import air.AndroidBroadcaster.services.IntercomService;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.lanvarel.nanoStream.streamer.NanostreamEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * The broadcast screen as LogIn opens it, with the streaming library's licence check refusing.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivity3Test {

    /**
     * Only the intercom extra varies; the other extras are fixed to the single-channel values
     * LogInTest expects a login to pass.
     */
    static Intent channelIntent(String intercom) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity3.class)
                .putExtra("rtmpUrl", "rtmp://localhost/live").putExtra("channelName", "Studio One")
                .putExtra("channelId", "11").putExtra("studioId", "7")
                .putExtra("tally", "http://localhost:8080/sub").putExtra("intercom", intercom);
    }

    static ActivityController<MainActivity3> open() {
        // setup runs the activity through to resumed, so the receivers it registers during its
        // lifecycle are live when a test sends broadcasts.
        return Robolectric.buildActivity(MainActivity3.class, channelIntent("rtmp://localhost/intercom")).setup();
    }

    /**
     * Sets or clears the active network, announces the change with CONNECTIVITY_ACTION and idles
     * the looper. When connected is false no active network is set, which the activity reports as
     * "no connection".
     */
    private static void connect(MainActivity3 activity, int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The NetworkInfo gets the given type (TYPE_WIFI or TYPE_MOBILE), subtype 0 and is marked
        // available and connected.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED) : null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered through the main looper, so without this idle the views would
        // still show the previous state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensFullScreenAndLicenceRefuses() {
        MainActivity3 activity = open().get();
        // Tests the FLAG_FULLSCREEN bit among all the window's flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.findViewById(R.id.video) instanceof ImageButton);
        // The licence toast is already shown by the time setup returns.
        assertEquals("License check failed - License invalid", ShadowToast.getTextOfLatestToast());

        // Resetting makes the next assertion see the click's toast rather than the licence toast.
        ShadowToast.reset();
        // With the library refused, the microphone button and the camera key both report the same
        // failure.
        activity.findViewById(R.id.micro).performClick();
        assertEquals("nanoStream failed to initialize", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertEquals("nanoStream failed to initialize", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkIndicator() {
        MainActivity3 activity = open().get();
        TextView status = (TextView) activity.findViewById(R.id.connectionStatus);
        ImageView signal = (ImageView) activity.findViewById(R.id.wifi_status_bitmap);

        // Robolectric's WifiManager gives the signal level from a percentage, 100 by default
        connect(activity, ConnectivityManager.TYPE_WIFI, true);
        assertEquals("Wifi", status.getText().toString());
        assertEquals(R.drawable.wifi_3, shadowOf(signal.getDrawable()).getCreatedFromResId());

        // A lower percentage lowers the level WifiManager reports, and the broadcast is resent so
        // the activity reads it again and drops to one bar.
        ShadowWifiManager.setSignalLevelInPercent(0.4f);
        connect(activity, ConnectivityManager.TYPE_WIFI, true);
        assertEquals(R.drawable.wifi_1, shadowOf(signal.getDrawable()).getCreatedFromResId());

        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        // On mobile the status text shows the network type's name.
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_HSDPA);
        connect(activity, ConnectivityManager.TYPE_MOBILE, true);
        assertEquals("HSDPA", status.getText().toString());
        // GSM readings in dBm: -51 is ASU 31, -103 ASU 5, -113 ASU 0 and -99 ASU 7
        int[][] readings = {{-51, R.drawable.wifi_3}, {-103, R.drawable.wifi_1}, {-113, R.drawable.wifi}, {-99, R.drawable.wifi_1}};
        for (int[] reading : readings) {
            // No connectivity broadcast is sent here; the new strength reaches the activity
            // through the telephony shadow once the looper is idled.
            telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                    List.of(CellSignalStrengthGsmBuilder.newBuilder().setRssi(reading[0]).build())).build());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(reading[1], shadowOf(signal.getDrawable()).getCreatedFromResId());
        }

        connect(activity, ConnectivityManager.TYPE_MOBILE, false);
        assertEquals("no connection", status.getText().toString());
    }

    @Test
    public void streamEventsShowAsToastsAndSpeed() {
        MainActivity3 activity = open().get();
        TextView speed = (TextView) activity.findViewById(R.id.speed);
        // onNanostreamEvent is called directly on the test thread; an RTMP status event with the
        // connect-error code is shown as a toast.
        activity.onNanostreamEvent(new NanostreamEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_ERROR_CONNECT));
        assertEquals("Stream Error Connect", ShadowToast.getTextOfLatestToast());

        // Across the three quality events only the third argument changes while the fifth stays at
        // 2000000: 1500000 shows as 1.5 MBit/s in yellow, 1900000 turns the text green, and 0
        // gives 0.0 MBit/s in red.
        activity.onNanostreamEvent(new NanostreamEvent(NanostreamEvent.TYPE_RTMP_QUALITY, 0, 1500000, 0, 2000000, 25));
        assertEquals("1.5 MBit/s, 25 fps", speed.getText().toString());
        assertEquals(Color.parseColor("#EEF435"), speed.getCurrentTextColor());
        activity.onNanostreamEvent(new NanostreamEvent(NanostreamEvent.TYPE_RTMP_QUALITY, 0, 1900000, 0, 2000000, 25));
        assertEquals(Color.parseColor("#00FF00"), speed.getCurrentTextColor());
        activity.onNanostreamEvent(new NanostreamEvent(NanostreamEvent.TYPE_RTMP_QUALITY, 0, 0, 0, 2000000, 15));
        assertEquals("0.0 MBit/s, 15 fps", speed.getText().toString());
        assertEquals(Color.parseColor("#FF0000"), speed.getCurrentTextColor());
    }

    @Test
    public void batteryIndicator() {
        MainActivity3 activity = open().get();
        // No EXTRA_SCALE is sent, and the text shows the level as given.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("57%", ((TextView) activity.findViewById(R.id.batteryStatus)).getText().toString());
    }

    @Test
    public void volumeKeysGoToIntercomAndBackFinishes() {
        MainActivity3 activity = open().get();
        // Both key presses must return true, meaning the activity consumes them itself.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        // The application shadow records every broadcast sent; only the last two are checked, and
        // they must be up then down, in the order the keys were pressed.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int count = broadcasts.size();
        assertEquals(IntercomService.VolumeCommand.Up.action, broadcasts.get(count - 2).getAction());
        assertEquals(IntercomService.VolumeCommand.Down.action, broadcasts.get(count - 1).getAction());

        // Back finishes the activity outright rather than leaving it running.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
