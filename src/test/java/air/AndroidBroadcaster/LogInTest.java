package air.AndroidBroadcaster;

import static org.junit.Assert.assertTrue;

import air.AndroidBroadcaster.activities.LogIn;
import air.AndroidBroadcaster.util.PreferenceEnum;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {

    @Test
    public void firstStartStoresStreamName() {
        Robolectric.buildActivity(LogIn.class).setup();
        String name = PreferenceManager.getDefaultSharedPreferences(nanoStreamApp.getAppContext())
                .getString(PreferenceEnum.PREF_CODE_KEY.getValue(), "");
        assertTrue(name, name.matches("android_[0-9a-f]{9}"));
    }
}
