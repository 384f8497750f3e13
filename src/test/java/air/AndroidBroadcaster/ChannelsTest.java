/*
 * Robolectric tests of the Channels activity, which gets its channel XML through the "channelXml"
 * extra read from stub files on disk. They check the listed titles and the intent a tapped channel
 * starts, and the immediate start when only one channel is listed. They also check the return to
 * LogIn when there is no XML and the error toast for text that does not parse.
 */
package air.AndroidBroadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.AndroidBroadcaster.activities.Channels;
import air.AndroidBroadcaster.activities.LogIn;
import air.AndroidBroadcaster.activities.MainActivity3;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    /**
     * The path is relative to the working directory of the test run; a null name leaves the extra
     * out entirely.
     */
    private static Channels start(String channelFile) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Channels.class);
        if (channelFile != null) {
            intent.putExtra("channelXml", new String(Files.readAllBytes(Paths.get("stubs/gateway/channels", channelFile))));
        }
        // setup drives the activity through create, start and resume, so any activity started in
        // those steps is already recorded.
        return Robolectric.buildActivity(Channels.class, intent).setup().get();
    }

    @Test
    public void listsChannelsAndOpensTappedOne() throws Exception {
        Channels activity = start("many.xml");
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        TextView second = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("Sports Field", second.getText().toString());

        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity3.class.getName(), intent.getComponent().getClassName());
        // These ids and the empty tally are the values expected for the second channel of
        // many.xml.
        assertEquals("22", intent.getStringExtra("channelId"));
        assertEquals("8", intent.getStringExtra("studioId"));
        assertEquals("", intent.getStringExtra("tally"));

        shadowOf(list).performItemClick(2);
        // Tapping the third channel of many.xml is expected to start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void oneChannelOpensAtOnce() throws Exception {
        Channels activity = start("one.xml");
        // With only one channel, the next screen starts without any tap.
        assertEquals("Studio One", shadowOf(activity).getNextStartedActivity().getStringExtra("channelName"));
    }

    @Test
    public void withoutChannelsGoesBackOrComplains() throws Exception {
        Channels activity = start(null);
        assertEquals(LogIn.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Text that is not XML still opens the activity, which then shows the error toast.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Channels.class).putExtra("channelXml", "not xml");
        Robolectric.buildActivity(Channels.class, intent).setup();
        assertEquals("Error while loading data from the server.", ShadowToast.getTextOfLatestToast());
    }
}
