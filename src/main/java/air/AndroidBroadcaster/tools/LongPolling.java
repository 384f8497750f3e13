/*
 * A single worker thread loops on blocking GET requests. Each answer is read whole and posted to
 * the main looper, where its first character decides which listener overload receives it. The
 * Last-Modified and Etag headers of one answer are sent back as If-Modified-Since and
 * If-None-Match on the next request. connect starts the worker, and disconnect clears the shared
 * flag, aborts the request in progress and interrupts the thread.
 */
package air.AndroidBroadcaster.tools;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Long-polls a publish/subscribe server for the messages of one channel (GET url/channel, each
 * answer holding one message) and hands each message to the listener on the main thread.
 */
public class LongPolling {
	private static final String TAG = "LongPolling";

	public interface OnMessageListener {
		void onMessage(JSONObject response);

		void onMessage(JSONArray response);

		void onMessage(String response);
	}

	public interface OnReconnectListener {
		/**
		 * Asked after an error or a closed connection; polling goes on only when it answers true.
		 */
		boolean onReconnect();
	}

	private final Handler mainHandler;
	private final String url;
	private final OnMessageListener messageListener;
	private OnReconnectListener reconnectListener;
	/**
	 * Read by the worker, by the posted deliveries and by disconnect, hence volatile; clearing it
	 * is how a running loop learns to stop.
	 */
	private volatile boolean connected = false;
	/**
	 * Published so that disconnect, called on another thread, can abort the request the worker is
	 * blocked on.
	 */
	private volatile HttpURLConnection connection;
	private Thread thread;

	public LongPolling(Context context, String url, String channel, OnMessageListener listener) {
		this.mainHandler = new Handler(context.getMainLooper());
		this.url = url + "/" + channel;
		this.messageListener = listener;
	}

	public void setOnReconnectListener(OnReconnectListener listener) {
		this.reconnectListener = listener;
	}

	public synchronized void connect() {
		// A second call while polling is running does nothing, so at most one worker runs at a
		// time.
		if (connected) {
			return;
		}
		connected = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				poll();
			}
		}, TAG);
		thread.start();
	}

	public synchronized void disconnect() {
		connected = false;
		HttpURLConnection current = connection;
		if (current != null) {
			current.disconnect();
		}
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	private void poll() {
		String lastModified = null;
		String etag = null;
		while (connected) {
			try {
				HttpURLConnection current = (HttpURLConnection) new URL(url).openConnection();
				connection = current;
				if (lastModified != null) {
					current.setRequestProperty("If-Modified-Since", lastModified);
				}
				if (etag != null) {
					current.setRequestProperty("If-None-Match", etag);
				}
				int code = current.getResponseCode();
				// Any code other than 200, including 304 Not Modified, takes the error path below,
				// as does a failed read.
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("answer " + code);
				}
				String message = read(current.getInputStream());
				lastModified = current.getHeaderField("Last-Modified");
				etag = current.getHeaderField("Etag");
				current.disconnect();
				deliver(message);
			} catch (IOException e) {
				Log.d(TAG, "poll ended: " + e.getMessage());
				// Polling stops when disconnect has run, when no reconnect listener is set, or
				// when the listener answers false; otherwise the next request follows after one
				// second.
				if (!connected || reconnectListener == null || !reconnectListener.onReconnect()) {
					connected = false;
					return;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException interrupted) {
					return;
				}
			}
		}
	}

	private void deliver(final String message) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Drops messages that were still queued when disconnect ran before the main thread
				// reached them.
				if (!connected) {
					return;
				}
				String text = message.trim();
				try {
					if (text.startsWith("{")) {
						messageListener.onMessage(new JSONObject(text));
						return;
					}
					if (text.startsWith("[")) {
						messageListener.onMessage(new JSONArray(text));
						return;
					}
				} catch (JSONException e) {
					Log.d(TAG, "not JSON: " + text);
				}
				messageListener.onMessage(text);
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			// The whole body is gathered before decoding, so a UTF-8 character split across two
			// reads stays intact.
			return body.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
