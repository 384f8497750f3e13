/*
 * Sets the single text view of the about layout to the app name, a space and the package's version
 * name, and inflates the about menu.
 */
package air.AndroidBroadcaster.activities;

import air.AndroidBroadcaster.R;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Starts empty, so a failed package lookup leaves the app name followed by a space rather
		// than the word null.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.textView)).setText(getString(R.string.app_name) + " " + version);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.about, menu);
		return true;
	}
}
