/*
 * Robolectric tests of the intercom path. MainActivity3, opened through MainActivity3Test.open,
 * starts IntercomService with the stream URL. The service reports its connection through Red,
 * Yellow and Green state broadcasts, which the activity shows as a coloured indicator. Other tests
 * start the service alone and drive it with volume commands, headset plug broadcasts and audio
 * focus changes, then read the AudioManager, the recorded broadcasts and the player's volume
 * field.
 */
package air.AndroidBroadcaster;

import static air.AndroidBroadcaster.LogInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.AndroidBroadcaster.activities.MainActivity3;
import air.AndroidBroadcaster.services.IntercomService;
import air.AndroidBroadcaster.util.PreferenceEnum;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The intercom: MainActivity3 starts IntercomService, whose player (the FFmpegMediaPlayer stand-in)
 * opens the RTMP server's intercom stream.
 */
@RunWith(RobolectricTestRunner.class)
public class IntercomTest {

    private static int indicator(MainActivity3 activity) {
        // Tells the indicator's colour by the drawable resource it was created from, as recorded
        // by the Robolectric shadow.
        return shadowOf(((ImageView) activity.findViewById(R.id.intercom_indicator)).getDrawable()).getCreatedFromResId();
    }

    private static ServiceController<IntercomService> startService(String url) {
        // Runs create and then onStartCommand with flags 0 and start id 1, as a start with that
        // intent would.
        return Robolectric.buildService(IntercomService.class, new Intent().putExtra("url", url)).create().startCommand(0, 1);
    }

    private static float playerVolume(IntercomService service) throws Exception {
        // Reads private fields by name, so renaming mMediaPlayer in IntercomService or volume in
        // the player class breaks this helper.
        Field player = IntercomService.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        Object mediaPlayer = player.get(service);
        Field volume = mediaPlayer.getClass().getDeclaredField("volume");
        volume.setAccessible(true);
        return volume.getFloat(mediaPlayer);
    }

    private static AudioManager audioManager() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void broadcastScreenStartsIntercomAndShowsItsState() {
        ActivityController<MainActivity3> controller = MainActivity3Test.open();
        MainActivity3 activity = controller.get();
        // The service is only recorded as started, not run; it is built by hand below from the
        // same intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(IntercomService.class.getName(), started.getComponent().getClassName());
        assertEquals("rtmp://localhost/intercom/maketv_intercom_7_11", started.getStringExtra("url"));
        assertEquals("Intercom", ((TextView) activity.findViewById(R.id.intercom_title)).getText().toString());
        // The indicator is red until the service reports anything.
        assertEquals(R.drawable.point_rot, indicator(activity));

        ServiceController<IntercomService> service = Robolectric.buildService(IntercomService.class, started).create().startCommand(0, 1);
        assertTrue(sentState(IntercomService.State.Yellow));
        // The lambda gives true once the indicator turns green and null until then, and the
        // assertion needs a non-null result from waitFor.
        assertNotNull(waitFor(() -> indicator(activity) == R.drawable.point_green ? true : null));
        assertNotNull(service.get().onBind(started));
        // A state broadcast sent from outside the service still moves the indicator, so the
        // activity follows the broadcasts rather than the service object.
        activity.sendBroadcast(new Intent(IntercomService.State.Yellow.action));
        // Receivers run on the main looper, which Robolectric only advances when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.point_yellow, indicator(activity));

        // Pausing and stopping the activity must stop the service.
        controller.pause().stop();
        assertEquals(IntercomService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void intercomSettingOffLeavesServiceUnstarted() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PreferenceEnum.PREF_INTERCOM.getValue(), "0").commit();
        MainActivity3 activity = MainActivity3Test.open().get();
        assertEquals("Intercom off", ((TextView) activity.findViewById(R.id.intercom_title)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void serverDownStaysRedAndRetriesAfter15Seconds() throws Exception {
        // Port 1 on localhost plays the down server.
        startService("rtmp://localhost:1/intercom/maketv_intercom_7_11");
        Intent red = new Intent(IntercomService.State.Red.action);
        assertNotNull(waitFor(() -> {
            java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            return sent.get(sent.size() - 1).getAction().equals(red.getAction()) ? true : null;
        }));
        // Cleared, so the checks below see only broadcasts sent after the first Red.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // Four seconds of looper time must not yet bring a retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(sentState(IntercomService.State.Yellow));

        // the service counts the 15 s on the wall clock
        Thread.sleep(15500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(sentState(IntercomService.State.Yellow));
    }

    private static boolean sentState(IntercomService.State state) {
        // Scans every broadcast recorded since the start or the last clear, not just the latest
        // one.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (state.action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void volumeCommandsAndHeadset() {
        startService("rtmp://localhost/intercom/maketv_intercom_7_11");
        AudioManager am = audioManager();
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // At the maximum, Up must leave the volume where it is.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(IntercomService.VolumeCommand.Up.action));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(IntercomService.VolumeCommand.Down.action));
        shadowOf(Looper.getMainLooper()).idle();
        // Down lowers the music volume by exactly one step.
        assertEquals(max - 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(IntercomService.VolumeCommand.Down.action));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(IntercomService.VolumeCommand.Show.action));
        shadowOf(Looper.getMainLooper()).idle();
        // Down at 0 stays at 0, and Show leaves the level unchanged.
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // the ringer's volume is not the music's
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_RING)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 5).putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // State 1 means a headset was plugged in, which turns the speakerphone off; state 0 turns
        // it back on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(am.isSpeakerphoneOn());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(am.isSpeakerphoneOn());
    }

    @Test
    public void audioFocusFadesPlayerVolume() throws Exception {
        IntercomService service = startService("rtmp://localhost/intercom/maketv_intercom_7_11").get();
        assertNotNull(waitFor(() -> sentState(IntercomService.State.Green) ? true : null));
        // The listener the service passed with its last focus request, called directly below to
        // deliver focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager()).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // After 100 ms of looper time the fade is under way, so the volume lies strictly between 0
        // and 1; after another second it has reached 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        float during = playerVolume(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(during > 0f && during < 1f);
        assertEquals(0f, playerVolume(service), 0.001f);

        // Regaining focus brings the player back to full volume within a second.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, playerVolume(service), 0.001f);
    }
}
