/*
 * Drives the LogIn activity in Robolectric against a login gateway the build brings up, and checks
 * which screen each login opens and with which extras, which dialogs failures show, what the
 * activity keeps in default shared preferences, and its tabs and menu. Each test builds a fresh
 * activity with start, types and clicks through login, then uses waitFor to pick up an
 * asynchronous result: the next started activity or the latest alert dialog. Results may be posted
 * to the main looper, so waitFor keeps idling it while polling. DeviceKeyStore.install runs before
 * every test, ahead of any activity.
 */
package air.AndroidBroadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.AndroidBroadcaster.activities.About;
import air.AndroidBroadcaster.activities.Channels;
import air.AndroidBroadcaster.activities.LogIn;
import air.AndroidBroadcaster.activities.MainActivity3;
import air.AndroidBroadcaster.util.PreferenceEnum;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The login screen against the gateway's stand-in (stubs/gateway), which the build starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class LogInTest {

    // Runs before each test, so every activity built here is created after DeviceKeyStore.install.
    @Before
    public void deviceKeyStore() {
        DeviceKeyStore.install();
    }

    // Polls result until it gives a non-null value or 20 seconds pass, idling the main looper and
    // sleeping 20 ms between tries. On timeout it returns the last value, null, and leaves the
    // caller's assertion to fail. TallyTest also uses it, turning boolean conditions into
    // true-or-null suppliers.
    static <T> T waitFor(Supplier<T> result) {
        long end = System.currentTimeMillis() + 20000;
        T value;
        while ((value = result.get()) == null && System.currentTimeMillis() < end) {
            // Running queued main-looper tasks lets callbacks posted from background work reach
            // the activity; without this the supplier could wait out the full 20 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        return value;
    }

    private static LogIn start() {
        // setup takes the activity through create, start and resume, so its views exist and any
        // work done in onCreate, such as storing the stream name, has already happened.
        return Robolectric.buildActivity(LogIn.class).setup().get();
    }

    // Fills the name and password fields and clicks login, returning the same activity so the call
    // can feed straight into started.
    private static LogIn login(LogIn activity, String name, String password) {
        ((EditText) activity.findViewById(R.id.editTextName)).setText(name);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
        return activity;
    }

    private static Intent started(LogIn activity) {
        // getNextStartedActivity consumes the intent it returns, so a second call gives the
        // following one or null.
        return waitFor(() -> shadowOf(activity).getNextStartedActivity());
    }

    private static String dialogAfter(Runnable action) {
        // Clearing the recorded dialogs first means getLatestAlertDialog can only return a dialog
        // shown by action, not one left from an earlier step in the same test.
        ShadowAlertDialog.reset();
        action.run();
        AlertDialog dialog = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void firstStartStoresStreamName() {
        start();
        String name = PreferenceManager.getDefaultSharedPreferences(nanoStreamApp.getAppContext())
                .getString(PreferenceEnum.PREF_CODE_KEY.getValue(), "");
        // The pattern needs "android_" followed by exactly nine lowercase hex digits: a suffix
        // like 0a1b2c3d4 passes, while an uppercase or ten-digit one fails.
        assertTrue(name, name.matches("android_[0-9a-f]{9}"));
    }

    @Test
    public void oneChannelOpensBroadcastScreen() {
        // An account with a single channel goes straight to MainActivity3, receiving the channel's
        // endpoints and ids as string extras along with the channel XML.
        Intent intent = started(login(start(), "one@example.com", "secret"));
        assertEquals(MainActivity3.class.getName(), intent.getComponent().getClassName());
        assertEquals("rtmp://localhost/live", intent.getStringExtra("rtmpUrl"));
        assertEquals("Studio One", intent.getStringExtra("channelName"));
        assertEquals("11", intent.getStringExtra("channelId"));
        assertEquals("7", intent.getStringExtra("studioId"));
        assertEquals("http://localhost:8080/sub", intent.getStringExtra("tally"));
        assertEquals("rtmp://localhost/intercom", intent.getStringExtra("intercom"));
        assertTrue(intent.getStringExtra("channelXml").contains("Studio One"));
    }

    @Test
    public void severalChannelsOpenChannelList() {
        // With more than one channel the login opens Channels instead, which gets the whole
        // channel XML.
        Intent intent = started(login(start(), "many@example.com", "secret"));
        assertEquals(Channels.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("channelXml").contains("Sports Field"));
    }

    @Test
    public void betaSuffixGoesToBetaGateway() {
        // The name carries a -beta suffix; the login must still be answered and land on
        // MainActivity3.
        Intent intent = started(login(start(), "beta@example.com-beta", "secret"));
        assertEquals(MainActivity3.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void failedLoginsShowDialogs() {
        // A single activity serves all three attempts, which is why dialogAfter resets the dialog
        // record before each click.
        LogIn activity = start();
        assertEquals("Login failed. Please check your email or password.",
                dialogAfter(() -> login(activity, "one@example.com", "wrong")));
        // The password check is case-sensitive: the uppercase form of the right password is
        // refused like a wrong one.
        assertEquals("Login failed. Please check your email or password.",
                dialogAfter(() -> login(activity, "one@example.com", "SECRET")));
        // Correct credentials for an account with no channels give their own message, distinct
        // from the bad-credentials one.
        assertEquals("Unfortunately, your account does not have any channels. Please login using the website and check your channel settings.",
                dialogAfter(() -> login(activity, "none@example.com", "secret")));
    }

    @Test
    public void streamtagLogin() {
        LogIn activity = start();
        EditText streamTag = (EditText) activity.findViewById(R.id.streamtag);
        streamTag.setText("#studio-tag");
        activity.findViewById(R.id.streamtagloginbutton).performClick();
        // The leading '#' is removed from the field's own text, and the tag leads to the same
        // channel as the single-channel account.
        Intent intent = started(activity);
        assertEquals("studio-tag", streamTag.getText().toString());
        assertEquals("Studio One", intent.getStringExtra("channelName"));

        // A space makes the tag invalid, so a dialog appears and no activity starts.
        streamTag.setText("studio tag");
        assertEquals("Invalid Streamtag", dialogAfter(() -> activity.findViewById(R.id.streamtagloginbutton).performClick()));
        // assertNull holds only because started already consumed the first intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveSwitchKeepsLoginForNextStart() {
        // With the save switch left as it starts, a successful login keeps the name and password
        // in default preferences.
        started(login(start(), "one@example.com", "secret"));
        // the password is stored encrypted
        String stored = PreferenceManager.getDefaultSharedPreferences(nanoStreamApp.getAppContext()).getString("password", "");
        // Only an empty value or one containing the plain password fails this check.
        assertFalse(stored, stored.isEmpty() || stored.contains("secret"));
        // A new activity fills both fields back in, turning the stored password back into its
        // plain form.
        LogIn next = start();
        assertEquals("one@example.com", ((EditText) next.findViewById(R.id.editTextName)).getText().toString());
        assertEquals("secret", ((EditText) next.findViewById(R.id.editTextPassword)).getText().toString());

        ((Switch) next.findViewById(R.id.switch1)).setChecked(false);
        // Unchecking the switch, with no further login, is enough to change the next start: it
        // shows an empty name and the switch stays off.
        LogIn third = start();
        assertEquals("", ((EditText) third.findViewById(R.id.editTextName)).getText().toString());
        assertFalse(((Switch) third.findViewById(R.id.switch1)).isChecked());
    }

    @Test
    public void registerAndResetOpenWebPages() {
        LogIn activity = start();
        // Both buttons start their view intents synchronously on click, so no waitFor is needed:
        // button opens the registration page and button2 the password reset page.
        activity.findViewById(R.id.button).performClick();
        Intent register = shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.button2).performClick();
        Intent reset = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals("http://app.streamhub.example/#/authentication/register", register.getDataString());
        assertEquals(Intent.ACTION_VIEW, reset.getAction());
        assertEquals("http://app.streamhub.example/#/authentication/forgot-credentials", reset.getDataString());
    }

    @Test
    public void tabsAndAboutMenu() {
        LogIn activity = start();
        // Tab titles and switching only work because the class's @Config puts RealTabHost in place
        // of Robolectric's own TabHost shadows.
        TabHost tabHost = (TabHost) activity.findViewById(R.id.tabHost);
        assertEquals("Login", ((TextView) tabHost.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).getText().toString());
        assertEquals("Streamtag", ((TextView) tabHost.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.title)).getText().toString());
        // Switching to the second tab shows the streamtag field and hides the name field.
        tabHost.setCurrentTab(1);
        assertTrue(activity.findViewById(R.id.streamtag).isShown());
        assertFalse(activity.findViewById(R.id.editTextName).isShown());

        // A PopupMenu's empty menu gives onCreateOptionsMenu something to inflate into;
        // performIdentifierAction then fires the settings item as a tap would.
        Menu menu = new PopupMenu(activity, tabHost).getMenu();
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.action_settings, 0);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        // About is built from the very intent LogIn started, and its text view must show the app
        // name and version.
        TextView text = (TextView) Robolectric.buildActivity(About.class, about).setup().get().findViewById(R.id.textView);
        assertEquals("Broadcaster 1.0", text.getText().toString());
    }
}
