/*
 * Only the first of the URLs passed to execute is fetched, on the task's background thread, and
 * the whole body is read before it is returned.
 */
package air.AndroidBroadcaster.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the URL given to execute in the background and hands the body to onPostExecute. A
 * failed fetch hands on an empty string, which the callers cannot parse.
 */
public class NetworkAsyncTask extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			// Both timeouts are in milliseconds, so a silent server ends the fetch after 15
			// seconds of connecting or of waiting for data.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					body.write(buffer, 0, read);
				}
				return body.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e("NetworkAsyncTask", "fetch failed", e);
			return "";
		}
	}
}
