/*
 * Ties each setting to the key string under which it is stored in the shared preferences. getValue
 * is used for lookups and equalsValue for comparing a changed key.
 */
package air.AndroidBroadcaster.util;

/**
 * The keys of the app's preferences; xml/settings uses the same strings.
 */
public enum PreferenceEnum {
	PREF_CODE_KEY("pref_streaming_code"),
	PREF_CAM_POSITION("pref_cam_position"),
	PREF_BITRATE_KEY("pref_bitrate"),
	PREF_FPS_KEY("pref_fps"),
	PREF_RESOLUTION_KEY("pref_resolution"),
	PREF_URI_KEY("pref_streaming_server"),
	PREF_AUTH_USER_KEY("pref_auth_name"),
	PREF_AUTH_PASS_KEY("pref_auth_passwd"),
	PREF_ABC_MODE("pref_abc_mode"),
	PREF_INTERCOM("pref_intercom"),
	PREF_AUTOFOCUS("pref_autofocus"),
	PREF_FOCUS_ON_TOUCH("pref_focus_on_touch");

	private final String value;

	PreferenceEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public boolean equalsValue(String key) {
		// The comparison is case-sensitive, and a null key gives false.
		return value.equals(key);
	}
}
