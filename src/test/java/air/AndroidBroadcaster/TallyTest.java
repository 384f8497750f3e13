/*
 * Runs LongPolling against an nchan server the build starts: each test subscribes on a channel,
 * publishes through the server's publish path and checks what reaches the OnMessageListener. The
 * listener puts every message into a thread-safe list and counts deliveries that happen off the
 * main looper, so tests can check both the order and the thread. awaitSubscriber polls until the
 * server reports the subscriber, which has to happen before publishing so no message is sent
 * before the poll is open. One test stops and restarts the server through shell commands run in
 * the working directory.
 */
package air.AndroidBroadcaster;

import static air.AndroidBroadcaster.LogInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.AndroidBroadcaster.activities.MainActivity3;
import air.AndroidBroadcaster.tools.LongPolling;

import android.os.Looper;
import android.view.View;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tally light's LongPolling client against the tally server's stand-in (nchan, stubs/nginx.conf).
 */
@RunWith(RobolectricTestRunner.class)
public class TallyTest {
    /**
     * The base for both the subscribe and publish paths.
     */
    private static final String TALLY = "http://localhost:8080";

    /**
     * The listener may be called on other threads while the test thread reads the list, hence a
     * concurrent list.
     */
    private final List<Object> messages = new CopyOnWriteArrayList<>();
    private final AtomicInteger offMainThread = new AtomicInteger();

    /**
     * All three overloads go through add and store the message as received, so its type shows
     * which overload ran.
     */
    private final LongPolling.OnMessageListener listener = new LongPolling.OnMessageListener() {
        @Override
        public void onMessage(JSONObject response) {
            add(response);
        }

        @Override
        public void onMessage(JSONArray response) {
            add(response);
        }

        @Override
        public void onMessage(String response) {
            add(response);
        }

        private void add(Object message) {
            // Any call away from the main looper is counted; the tests expect zero.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                offMainThread.incrementAndGet();
            }
            messages.add(message);
        }
    };

    /**
     * Sends the body only when it is non-null; for a status of 400 or above it reads the error
     * stream, and a missing stream gives an empty string.
     */
    private static String request(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static void awaitSubscriber(String channel) {
        assertNotNull(waitFor(() -> {
            try {
                // Returns true or null so that waitFor keeps polling; a failed request, such as
                // one made while the server is still down, also counts as not ready.
                return request("GET", TALLY + "/pub/" + channel, null).contains("subscribers: 1") ? true : null;
            } catch (Exception e) {
                return null;
            }
        }));
    }

    private static void publish(String channel, String message) throws Exception {
        request("POST", TALLY + "/pub/" + channel, message);
    }

    private static void stubs(String command) throws Exception {
        // inheritIO sends the command's output to the test log, and the command must exit with 0.
        assertEquals(0, new ProcessBuilder("bash", "-c", command).inheritIO().start().waitFor());
    }

    @Test
    public void messagesArriveInOrderOnMainThread() throws Exception {
        String channel = "studio_one_android_x";
        LongPolling polling = new LongPolling(RuntimeEnvironment.getApplication(), TALLY + "/sub", channel, listener);
        polling.connect();
        awaitSubscriber(channel);
        publish(channel, "on");
        publish(channel, "off");
        // The third message is JSON text and must arrive parsed as a JSONObject, while the plain
        // words stay strings.
        publish(channel, "{\"state\":\"on\"}");
        assertNotNull(waitFor(() -> messages.size() == 3 ? true : null));
        assertEquals("on", messages.get(0));
        assertEquals("off", messages.get(1));
        assertEquals("on", ((JSONObject) messages.get(2)).getString("state"));
        // Deliveries are posted to the main looper, and waitFor idling it is what lets them run.
        assertEquals(0, offMainThread.get());

        // After disconnecting, the sleeps and the final idle give a late message every chance to
        // arrive; the count must stay at 3.
        polling.disconnect();
        Thread.sleep(300);
        publish(channel, "late");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, messages.size());
    }

    @Test
    public void broadcastScreenTakesTallyWithoutLibrary() throws Exception {
        // the licence check refused the library, so nothing is encoding
        MainActivity3 activity = MainActivity3Test.open().get();
        // awaitSubscriber then confirms that the activity subscribed under this channel name.
        activity.startTallyLight();
        String channel = "studio_one_android_UUID";
        awaitSubscriber(channel);
        publish(channel, "on");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Even after an "on" message is delivered and the looper idled, the online indicator stays
        // GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.online).getVisibility());
        // Stopping leaves no subscriber on the server for later tests.
        activity.stopTallyLight();
    }

    @Test
    public void reconnectsWhenServerIsBack() throws Exception {
        String channel = "studio_two_android_y";
        AtomicInteger reconnects = new AtomicInteger();
        LongPolling polling = new LongPolling(RuntimeEnvironment.getApplication(), TALLY + "/sub", channel, listener);
        // The lambda counts each call and always returns true, because the incremented count is
        // positive.
        polling.setOnReconnectListener(() -> reconnects.incrementAndGet() > 0);
        try {
            // The ';' means the sleep runs even if the stop fails, and bash -c exits with the
            // sleep's status, so this assertion does not show that the server stopped.
            stubs("nginx -p \"$PWD/\" -c stubs/nginx.conf -s stop; sleep 1");
            polling.connect();
            // With the server down for 1.5 seconds, at least one reconnect must have been
            // attempted.
            Thread.sleep(1500);
            assertTrue(reconnects.get() > 0);
        } finally {
            // Runs even when the assertion fails, so later tests find the server running again.
            stubs("bash stubs/start");
        }
        // The same LongPolling must subscribe again without help once the server is back; the
        // message arriving proves it recovered.
        awaitSubscriber(channel);
        publish(channel, "on");
        assertNotNull(waitFor(() -> messages.contains("on") ? true : null));
        polling.disconnect();
    }
}
