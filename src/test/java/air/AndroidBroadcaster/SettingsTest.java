/*
 * Checks that settings picked in PreferenceActivity reach MainActivity3, both in an instance
 * already running when the choice is made and in one opened afterwards. The settings screen builds
 * its resolution and frame-rate lists from intent extras, values set through ListPreference go to
 * default shared preferences, and the activity's private fields are read by reflection. A garbage
 * collection is forced before choosing: if a listener were held only weakly it would be lost, and
 * the running instance would keep its old values.
 */
package air.AndroidBroadcaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import air.AndroidBroadcaster.activities.MainActivity3;
import air.AndroidBroadcaster.activities.PreferenceActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import net.lanvarel.nanoStream.streamer.AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode;
import net.lanvarel.nanoStream.streamer.Resolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * setAccessible lifts the private check; primitive fields come back boxed, so comparing them
     * with an int literal works through assertEquals(Object, Object).
     */
    private static Object field(MainActivity3 activity, String name) throws Exception {
        Field field = MainActivity3.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    /**
     * setValue stores the value and notifies listeners the same way a user's pick would.
     */
    private static void choose(PreferenceActivity settings, String key, String value) {
        ((ListPreference) settings.findPreference(key)).setValue(value);
    }

    @Test
    public void chosenSettingsReachBroadcastScreen() throws Exception {
        MainActivity3 running = MainActivity3Test.open().get();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceActivity.class)
                .putExtra("de.lanvarel.streamer.VideoEncoder.resolutions", new Resolution[] {new Resolution(640, 360), new Resolution(1280, 720)})
                .putIntegerArrayListExtra("de.lanvarel.streamer.VideoEncoder.fps", new ArrayList<>(Arrays.asList(15, 25, 30)));
        // Resolutions appear as entries in WIDTHxHEIGHT form, and frame rates as plain numbers.
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        assertArrayEquals(new CharSequence[] {"640x360", "1280x720"},
                ((ListPreference) settings.findPreference("pref_resolution")).getEntries());
        assertArrayEquals(new CharSequence[] {"15", "25", "30"},
                ((ListPreference) settings.findPreference("pref_fps")).getEntryValues());

        // SharedPreferences holds its listeners weakly: a listener that nothing else holds is gone
        System.gc();
        choose(settings, "pref_resolution", "640x360");
        choose(settings, "pref_bitrate", "1000000");
        choose(settings, "pref_fps", "15");
        // As checked below, "2" is expected to become FRAME_DROP, and an intercom value of "0"
        // means usingIntercom is false.
        choose(settings, "pref_abc_mode", "2");
        choose(settings, "pref_intercom", "0");
        // Lets any listener work posted to the main looper run before the fields are read.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("640x360", prefs.getString("pref_resolution", null));
        assertEquals("1000000", prefs.getString("pref_bitrate", null));

        // The same values must hold for the running instance, which can only have learned them
        // through a listener, and for a fresh one that reads them at start.
        for (MainActivity3 activity : new MainActivity3[] {running, MainActivity3Test.open().get()}) {
            assertEquals(640, field(activity, "width"));
            assertEquals(360, field(activity, "height"));
            assertEquals(1000000, field(activity, "bitRate"));
            assertEquals(15, field(activity, "frameRate"));
            assertEquals(AdaptiveBitrateControlMode.FRAME_DROP, field(activity, "abcMode"));
            assertEquals(false, field(activity, "usingIntercom"));
        }
    }
}
