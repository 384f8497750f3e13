/*
 * Loads the settings screen from xml/settings. When the launching intent carries the camera's
 * resolutions and frame rates, it replaces the choices of the two list preferences with them.
 * Without those extras, the lists keep whatever the XML defines.
 */
package air.AndroidBroadcaster.activities;

import air.AndroidBroadcaster.R;
import air.AndroidBroadcaster.util.PreferenceEnum;

import android.os.Bundle;
import android.os.Parcelable;
import android.preference.ListPreference;

import java.util.ArrayList;

import net.lanvarel.nanoStream.streamer.Resolution;

/**
 * The settings screen. The resolution and frame-rate lists are those the camera offers, handed
 * in by MainActivity3.showSettings.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		// The extra names must match what the launching code puts into the intent. Every element
		// must be a Resolution, or the cast below throws ClassCastException.
		Parcelable[] resolutions = getIntent().getParcelableArrayExtra("de.lanvarel.streamer.VideoEncoder.resolutions");
		if (resolutions != null) {
			String[] sizes = new String[resolutions.length];
			for (int i = 0; i < resolutions.length; i++) {
				Resolution resolution = (Resolution) resolutions[i];
				// A 1280 by 720 resolution becomes "1280x720".
				sizes[i] = resolution.w + "x" + resolution.h;
			}
			setEntries(PreferenceEnum.PREF_RESOLUTION_KEY, sizes);
		}

		ArrayList<Integer> framerates = getIntent().getIntegerArrayListExtra("de.lanvarel.streamer.VideoEncoder.fps");
		if (framerates != null) {
			String[] rates = new String[framerates.size()];
			for (int i = 0; i < rates.length; i++) {
				rates[i] = String.valueOf(framerates.get(i));
			}
			setEntries(PreferenceEnum.PREF_FPS_KEY, rates);
		}
	}

	/**
	 * The same array serves as labels and as stored values, so the saved preference is the shown
	 * text, such as "30" for a frame rate.
	 */
	private void setEntries(PreferenceEnum key, String[] values) {
		ListPreference list = (ListPreference) findPreference(key.getValue());
		list.setEntries(values);
		list.setEntryValues(values);
	}
}
