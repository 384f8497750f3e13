package air.AndroidBroadcaster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import air.AndroidBroadcaster.activities.MainActivity3;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivity3Test {

    @Test
    public void licenceRefusal() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity3.class)
                .putExtra("rtmpUrl", "rtmp://localhost/live").putExtra("channelName", "Studio One")
                .putExtra("channelId", "11").putExtra("studioId", "7")
                .putExtra("tally", "http://localhost:8080/sub").putExtra("intercom", "rtmp://localhost/intercom");
        MainActivity3 activity = Robolectric.buildActivity(MainActivity3.class, intent).setup().get();
        assertEquals("License check failed - License invalid", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.findViewById(R.id.micro).performClick();
        assertEquals("nanoStream failed to initialize", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertEquals("nanoStream failed to initialize", ShadowToast.getTextOfLatestToast());
    }
}
