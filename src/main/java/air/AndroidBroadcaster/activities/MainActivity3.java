/*
 * Runs the full-screen camera streaming screen. It reads the RTMP target and the channel, studio,
 * tally and intercom identifiers from the launching intent, and loads encoder settings from the
 * default shared preferences. It builds a nanoStream encoder on each resume and stops and releases
 * it on each pause. Buttons and hardware keys drive mute, torch, camera switch, zoom, settings and
 * start/stop, and a confirmation dialog appears first when an action would interrupt a running
 * encoder. While the activity is started it registers network, battery and intercom-state
 * receivers and runs the intercom service; starting a stream also connects a long-polling tally
 * client that switches an on-air indicator.
 */
package air.AndroidBroadcaster.activities;

import air.AndroidBroadcaster.R;
import air.AndroidBroadcaster.interfaces.StreamingInterface;
import air.AndroidBroadcaster.interfaces.TallyLightInterface;
import air.AndroidBroadcaster.nanoStreamApp;
import air.AndroidBroadcaster.receiver.BatteryStatusReceiver;
import air.AndroidBroadcaster.receiver.NetworkChangeReceiver;
import air.AndroidBroadcaster.services.IntercomService;
import air.AndroidBroadcaster.tools.LongPolling;
import air.AndroidBroadcaster.ui.StreamPreview;
import air.AndroidBroadcaster.util.DefaultValues;
import air.AndroidBroadcaster.util.Helper;
import air.AndroidBroadcaster.util.PreferenceEnum;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.lanvarel.nanoStream.streamer.AdaptiveBitrateControlSettings;
import net.lanvarel.nanoStream.streamer.Logging;
import net.lanvarel.nanoStream.streamer.NanostreamEvent;
import net.lanvarel.nanoStream.streamer.NanostreamEventListener;
import net.lanvarel.nanoStream.streamer.NanostreamException;
import net.lanvarel.nanoStream.streamer.Resolution;
import net.lanvarel.nanoStream.streamer.nanoResults;
import net.lanvarel.nanoStream.streamer.nanoStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own encoder event listener, tally-light controller and streaming controller.
 * streamLib is null outside the onResume–onPause window and after a failed build, so the user
 * actions below check it before use.
 */
public class MainActivity3 extends FragmentActivity implements
		NanostreamEventListener, TallyLightInterface,
		StreamingInterface {
	// streaming services
	private nanoStream streamLib;
	// GUI
	private StreamPreview surface;
	/**
	 * These toolbar views are looked up in onCreate. The click handlers cast micro, flash and
	 * video to ImageButton, so the layout must declare those three as ImageButton.
	 */
	private ImageView video, camera, options, micro, flash, wifiStatusBitmap;
	/**
	 * Its click handler flips the camera rotation between 0 and 180 degrees and stores the result
	 * for the active camera.
	 */
	ImageView refreshButton;
	/**
	 * Made visible only on devices that report both zoom keys. Tapping it sets the music stream
	 * volume to its current value with FLAG_SHOW_UI, which brings up the system volume panel
	 * without changing the level.
	 */
	ImageView volumeButton;
	/**
	 * Shown when the tally server sends "on" while the encoder runs. It is hidden again on stop,
	 * on opening settings, on leaving via the back dialog and when a camera switch ends the
	 * stream.
	 */
	private RelativeLayout onlineIndicator;
	private TextView connectionStatus;
	private TextView batteryStatus;
	private ImageView intercomIndicator;
	private TextView intercomTitle;
	private TextView time;
	private TextView speed;
	/**
	 * Visible while encoding unless the online indicator is showing; the tally listener keeps at
	 * most one of the two visible.
	 */
	private RelativeLayout streamingIndicator;
	// settings
	private Integer width = DefaultValues.width;
	/**
	 * width and height are replaced by loadPreferences from the "WxH" resolution preference before
	 * each encoder is built. The defaults only seed the fallback string used when that preference
	 * is missing.
	 */
	private Integer height = DefaultValues.height;
	/**
	 * Bitrate and frame rate are stored in preferences as strings and parsed with
	 * Integer.parseInt, so a stored value must be a plain decimal number.
	 */
	private Integer bitRate = DefaultValues.bitrate;
	private Integer frameRate = DefaultValues.fps;
	private String license = "YOUR_NANOSTREAM_LICENSE";
	/**
	 * Replaced in onCreate by the intent's "rtmpUrl" extra, which becomes an empty string when
	 * absent, and later by the URI preference listener.
	 */
	private String serverUrl = "rtmp://stream.example/stream/YOUR_STREAM_KEY";
	/**
	 * Overwritten from the code preference and appended to the tally subscription key in
	 * initializeTallyLight.
	 */
	private String streamName = "android_UUID";
	/**
	 * Credentials handed to the encoder constructor; they stay empty unless set in preferences.
	 */
	private String authUser = "";
	private String authPass = "";
	/**
	 * Chosen from a numeric preference: 0 disabled, 1 quality degrade, 2 frame drop, 3 both; any
	 * other number disables it.
	 */
	private AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode abcMode = AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.DISABLED;
	// indicating if we are using the front or back camera
	public boolean useFrontCamera = false;
	// timer
	private Timer timer;
	/**
	 * Created lazily by startTallyLight and dropped in onStop. It stays null when either the tally
	 * URL or the channel name is empty.
	 */
	private LongPolling longPolling;
	private NetworkChangeReceiver networkReceiver;
	private BatteryStatusReceiver batteryStatusReceiver;
	/**
	 * Both URLs are replaced in onCreate by intent extras that default to an empty string. An
	 * empty tally URL disables the tally light.
	 */
	private String tallyUrl = "http://tally.example/subscribe";
	private String intercomUrl = "rtmp://intercom.example/livexpq33";
	/**
	 * Channel and studio identifiers from the launching intent; they build the tally key and the
	 * intercom stream URL.
	 */
	private String channelName;
	private String channelId;
	private String studioId;
	/**
	 * Null until an encoder reports zoom with a non-empty ratio list. It then starts at 1 and the
	 * zoom keys step it by one between 0 and maxZoomFactor.
	 */
	Integer currentZoomFactor = null;
	int maxZoomFactor;
	List<Integer> zoomRatios;
	/**
	 * Loaded from preferences in onStart. It decides whether onStart launches the intercom service
	 * and whether onStop stops it.
	 */
	private boolean usingIntercom = true;
	/**
	 * Passed to the encoder constructor, so a change only takes effect when the next onResume
	 * builds a new encoder.
	 */
	private boolean autofocus = true;
	/**
	 * Read by setFocusOnTouchListener at resume time; when false, taps on the preview do nothing.
	 */
	private boolean focusOnTouch = true;
	/**
	 * The refresh button produces only ROTATION_0 and ROTATION_180. Encoder creation and camera
	 * switches read the stored per-camera value through getCameraRotationStatus rather than this
	 * field.
	 */
	private nanoStream.Rotation camRotation = nanoStream.Rotation.ROTATION_0;
	private PreferenceChangeListener preferenceChangeListener = new PreferenceChangeListener();

	/**
	 * Keeps the screen on, goes full screen, reads targets from the intent extras and wires the
	 * views. The encoder itself is built in onResume, not here. getExtras() must return a bundle,
	 * so the activity has to be launched with extras.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		getActionBar().hide();
		// get the server url from the last activity
		Bundle bundle = getIntent().getExtras();
		// Missing extras become empty strings. startIntercom uses them unchanged, and
		// initializeTallyLight tests them for emptiness.
		serverUrl = bundle.getString("rtmpUrl", "");
		channelName = bundle.getString("channelName", "");
		channelId = bundle.getString("channelId", "");
		studioId = bundle.getString("studioId", "");

		tallyUrl = bundle.getString("tally", "");
		intercomUrl = bundle.getString("intercom", "");

		surface = (StreamPreview) findViewById(R.id.surface);
		micro = (ImageView) findViewById(R.id.micro);
		flash = (ImageView) findViewById(R.id.flash);
		video = (ImageView) findViewById(R.id.video);
		camera = (ImageView) findViewById(R.id.camera);
		options = (ImageView) findViewById(R.id.options);
		refreshButton = (ImageView) findViewById(R.id.refreshButton);

		// Maps 0 or 90 to 180 and 180 or 270 to 0, so repeated taps alternate between 0 and 180.
		// The new rotation is applied to the live encoder and saved under the key of the current
		// camera.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (streamLib != null) {
					switch (camRotation) {
					case ROTATION_0:
						camRotation = nanoStream.Rotation.ROTATION_180;
						break;
					case ROTATION_90:
						camRotation = nanoStream.Rotation.ROTATION_180;
						break;
					case ROTATION_180:
						camRotation = nanoStream.Rotation.ROTATION_0;
						break;
					case ROTATION_270:
						camRotation = nanoStream.Rotation.ROTATION_0;
						break;
					}
					
					streamLib.setCameraRotation(camRotation);
					saveCameraRotationStatus();
				}
			}
		});

		volumeButton = (ImageView) findViewById(R.id.volumeButton);
		// The volume button is offered only when the key map reports both zoom keys.
		if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_ZOOM_IN)
				&& KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_ZOOM_OUT)) {
			volumeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
					am.setStreamVolume(AudioManager.STREAM_MUSIC,
							am.getStreamVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);
				}
			});
			volumeButton.setVisibility(View.VISIBLE);
		} else {
			volumeButton.setVisibility(View.GONE);
		}

		connectionStatus = (TextView) findViewById(R.id.connectionStatus);
		batteryStatus = (TextView) findViewById(R.id.batteryStatus);
		intercomIndicator = (ImageView) findViewById(R.id.intercom_indicator);
		intercomTitle = (TextView) findViewById(R.id.intercom_title);
		wifiStatusBitmap = (ImageView) findViewById(R.id.wifi_status_bitmap);
		time = (TextView) findViewById(R.id.time);
		speed = (TextView) findViewById(R.id.speed);
		onlineIndicator = (RelativeLayout) findViewById(R.id.online);
		// Both indicators start hidden; toggleStreaming and the tally listener show them.
		onlineIndicator.setVisibility(View.GONE);
		streamingIndicator = (RelativeLayout) findViewById(R.id.streaming);
		streamingIndicator.setVisibility(View.GONE);

		// initButtons reads the layout params of the views found above, so it must run after the
		// findViewById calls.
		initButtons();
		initStreamingInformations();

		// The listener updates the fields while the activity runs. SharedPreferences holds its
		// listeners weakly, so this activity keeps it in a field.
		PreferenceManager.getDefaultSharedPreferences(
				nanoStreamApp.getAppContext())
				.registerOnSharedPreferenceChangeListener(
						preferenceChangeListener);

	}

	
	/**
	 * Stores the rotation under "frontCamera" or "backCamera", writing 0 for ROTATION_0 and 1 for
	 * ROTATION_180. For 90 and 270 nothing is written and the previous value stays. commit()
	 * persists before returning, so a following getCameraRotationStatus reads the new value.
	 */
	private void saveCameraRotationStatus() {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		if (useFrontCamera) {
			switch (camRotation) {
				case ROTATION_0:
					editor.putInt("frontCamera", 0);
					break;
				case ROTATION_90:
					break;
				case ROTATION_180:
					editor.putInt("frontCamera", 1);
					break;
				case ROTATION_270:
					break;
			}
		} else {
			switch (camRotation) {
				case ROTATION_0:
					editor.putInt("backCamera", 0);
					break;
				case ROTATION_90:
					break;
				case ROTATION_180:
					editor.putInt("backCamera", 1);
					break;
				case ROTATION_270:
					break;
			}
		}
		editor.commit();
	}

	/**
	 * Inverse of saveCameraRotationStatus for the camera chosen by useFrontCamera. A stored 1 maps
	 * to ROTATION_180; 0, a missing key or any other number maps to ROTATION_0.
	 */
	private nanoStream.Rotation getCameraRotationStatus() {
		SharedPreferences prefs = getSharedPreferences();
		int rotationIndex;
		nanoStream.Rotation rotation;
		if (useFrontCamera) {
			rotationIndex = prefs.getInt("frontCamera", 0);
		} else {
			rotationIndex = prefs.getInt("backCamera", 0);
		}
		switch (rotationIndex) {
			case 0:
				rotation = nanoStream.Rotation.ROTATION_0;
				break;
				
			case 1:
				rotation = nanoStream.Rotation.ROTATION_180;
				break;
				default:
					rotation = nanoStream.Rotation.ROTATION_0;
					break;
		}
		return rotation;
	}

	
	/**
	 * Returns the application context's default preferences, the same store that loadPreferences,
	 * saveCamPosition and the change listener use.
	 */
	private SharedPreferences getSharedPreferences() {

		return PreferenceManager
				.getDefaultSharedPreferences(nanoStreamApp.getAppContext());
	}

	/**
	 * try drawing a rect for indicate the focus point
	 * 
	 * @param surface
	 *            the surface
	 * @param event
	 *            the touch event
	 */
	private void tryDrawing(SurfaceView surface, MotionEvent event) {
		Float eventX = event.getX();
		Float eventY = event.getY();

		int surfaceWidth = surface.getWidth();
		int surfaceHeight = surface.getHeight();

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.parseColor("#FFFFFFFF"));

		// A new ARGB_8888 bitmap the size of the surface is allocated on every touch; for a
		// 1920x1080 surface that is 1920*1080*4, about 8.3 million bytes.
		Bitmap bg = Bitmap.createBitmap(surfaceWidth, surfaceHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bg);
		final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.canvas);
		// The outline spans 100 px on each side of the touch point. For example, a tap at (300,
		// 400) outlines (200, 300) to (400, 500); parts outside the bitmap are clipped.
		canvas.drawRect(eventX - 100.0f, eventY - 100.0f, eventX + 100.0f,
				eventY + 100.0f, paint);
		relativeLayout.setBackgroundDrawable(new BitmapDrawable(bg));

		// The Handler binds to the calling thread's looper, which is the UI thread for touch
		// events, so the overlay is cleared there after 500 ms.
		Handler trackEndedHandler = new Handler();
		trackEndedHandler.postDelayed(new Runnable() {
			public void run() {
				relativeLayout.setBackgroundDrawable(null);
			}
		}, 500);

	}

	/**
	 * set an onTouch-Listener for tapping focus the region
	 */
	protected void setFocusOnTouchListener() {
		// Installs the listener only when the focusOnTouch preference is on. onResume calls this
		// after building the encoder, and onPause removes it again.
		if (focusOnTouch) {
			surface.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touches are ignored until an encoder exists and reports focus support.
					if (streamLib != null && streamLib.isFocusSupported()) {
						tryDrawing(surface, event);
						int surfaceWidth = surface.getWidth();
						int surfaceHeight = surface.getHeight();
						Float eventX = 0.0f;
						Float eventY = 0.0f;
						// With the stored rotation at ROTATION_0 the touch point is mirrored
						// through the surface centre. For example, a tap at (100, 50) on a
						// 1280x720 surface becomes (1180, 670); with ROTATION_180 the raw
						// coordinates are passed on.
						nanoStream.Rotation rotationStatus = getCameraRotationStatus();
						if(rotationStatus == nanoStream.Rotation.ROTATION_0){
							eventX = surfaceWidth - event.getX();
							eventY = surfaceHeight - event.getY();
						}else{
							eventX = event.getX();
							eventY = event.getY();
						}
						streamLib.setFocusArea(200, 200, 3.0f, eventX.intValue(), eventY.intValue(), surfaceWidth, surfaceHeight, 1);
					}
					// Returning false leaves the event unconsumed, so the view's own touch
					// handling still receives it.
					return false;
				}
			});
		}
	}

	protected void unsetFocusOnTouchListener() {
		surface.setOnTouchListener(null);
	}

	/**
	 * Builds the tally client only when both the tally URL and the channel name are non-empty. The
	 * subscription key is the channel name lower-cased with spaces turned into underscores, then
	 * "_" and the stream name; "Main Cam" with stream "abc" gives "main_cam_abc".
	 */
	@Override
	public void initializeTallyLight() {
		if (!tallyUrl.equals("") && !channelName.equals("")) {
			longPolling = new LongPolling(
					this,
					tallyUrl,
					channelName.replace(" ", "_").toLowerCase() + "_"
							+ streamName, longPollingOnMessageListener);
			longPolling.setOnReconnectListener(longPollingOnReconnectListener);
		}
	}

	@Override
	public void startTallyLight() {
		if (longPolling == null)
			initializeTallyLight();
		if (longPolling != null)
			longPolling.connect();
	}

	@Override
	public void stopTallyLight() {
		if (longPolling != null) {
			longPolling.disconnect();
		}
	}

	@Override
	public void destroyTallyLight() {
		if (longPolling != null) {
			longPolling = null;
		}
	}

	@Override
	public void initializeStreamingLibrary() {
		AdaptiveBitrateControlSettings abcSettings = new AdaptiveBitrateControlSettings(
				abcMode);
		// biggest logLevel: LogLevel.VERBOSE
		Logging.LogSettings logSettings = new Logging.LogSettings(Logging.LogLevel.VERBOSE, 1);
		try {
			if (streamLib == null) {
				// Audio is fixed at 2 channels, 128000 bit/s and 44100 Hz. Only the camera, size,
				// bitrate, frame rate, autofocus, target and credentials come from settings. The
				// holder of the StreamPreview is passed so the library can draw the preview into
				// it.
				streamLib = new nanoStream(true, // video - enable video encoder
						useFrontCamera, width, // resolution
						height, // resolution
						bitRate, // videoBittrate
						frameRate, // framerate
						2, // GOP
						autofocus, // use autofocus
						false, // use 3D
						false, // use ISO
						surface.getHolder(), // pass holder for SurfaceView used
												// for preview
						true, // auto-start encoding
						2, // audioChannels
						128000, // audioBitrate
						44100, // audioSampleRate
						license,
						serverUrl, // streaming url
						streamName, // stream name
						authUser,
						authPass, // authentication
						this, // NanostreamEventListener instance
						abcSettings, logSettings);
				
				// Confirms which focus mode the new encoder was built with.
				Toast.makeText(this, "Autofocus " + (autofocus ? "on" : "off"),
						Toast.LENGTH_SHORT).show();

				if (streamLib != null) {
					//camera rotation
					streamLib.setCameraRotation(getCameraRotationStatus());
					
					//zoom 
					if(streamLib.hasZoom()){
						// currentZoomFactor is set to 1 only when the ratio list is non-empty;
						// otherwise it keeps its previous value.
						maxZoomFactor = streamLib.getMaxZoomFactor();
						zoomRatios = streamLib.getZoomRatios();
						if(zoomRatios != null && zoomRatios.size() > 0){
							currentZoomFactor = 1;
						}
					}

					// init once - the SurfaceView holder has been created
					streamLib.init();

					// initialize GUI
					if (streamLib.isTorchEnabled()) {
						flash.setImageDrawable(getApplicationContext()
								.getResources().getDrawable(
										R.drawable.button_flash_on));
					} else {
						flash.setImageDrawable(getApplicationContext()
								.getResources().getDrawable(
										R.drawable.button_flash_off));
					}
					if (streamLib.isAudioMuted()) {
						micro.setImageDrawable(getApplicationContext()
								.getResources().getDrawable(
										R.drawable.button_micro_off));
					} else {
						micro.setImageDrawable(getApplicationContext()
								.getResources().getDrawable(
										R.drawable.button_micro_on));
					}
				}
			}

		} catch (NanostreamException en) {
			Toast.makeText(getApplicationContext(), en.toString(),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void destroyStreamingLibrary() {
		if (streamLib != null) {
			if (streamLib.hasState(nanoStream.EncoderState.RUNNING)) {
				streamLib.stop();
			}
			streamLib.release();
			streamLib = null;
		}
	}

	/**
	 * Catches and ignores the exception that unregisterReceiver throws for a receiver that is not
	 * registered, so onStop can unregister all three receivers without tracking which ones are
	 * registered.
	 */
	private void unregisterMyReceiver(BroadcastReceiver broadcastReceiver) {
		if (broadcastReceiver != null) {
			try {
				unregisterReceiver(broadcastReceiver);
			} catch (Exception ex) {
			}
		}
	}

	private AudioManager getAudioManager() {
		return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Sets the elapsed-time and speed labels to their idle text; stopTimer and stopSpeed restore
	 * the same values later.
	 */
	private void initStreamingInformations() {
		time.setText("00:00:00");
		speed.setText("0 MBit/s, 0 fps");
		speed.setTextColor(Color.parseColor("#FFFFFF"));
	}

	/**
	 * Sizes the four toolbar icons to 50 dp with right margins of 10 or 20 dp, converted to pixels
	 * for this display, and adds top or bottom margins on tablets; on a density-2.0 screen 50 dp
	 * is 100 px. It then attaches the click handlers.
	 */
	private void initButtons() {
		RelativeLayout.LayoutParams microParams = (RelativeLayout.LayoutParams) micro
				.getLayoutParams();
		RelativeLayout.LayoutParams flashParams = (RelativeLayout.LayoutParams) flash
				.getLayoutParams();
		RelativeLayout.LayoutParams cameraParams = (RelativeLayout.LayoutParams) camera
				.getLayoutParams();
		RelativeLayout.LayoutParams optionsParams = (RelativeLayout.LayoutParams) options
				.getLayoutParams();
		Resources r = getResources();
		Float iconWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				50f, r.getDisplayMetrics());
		Float iconWidth10 = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
		Float iconWidth20 = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());

		microParams.width = iconWidth.intValue();
		microParams.rightMargin = iconWidth10.intValue();
		flashParams.width = iconWidth.intValue();
		flashParams.rightMargin = iconWidth20.intValue();
		cameraParams.width = iconWidth.intValue();
		cameraParams.rightMargin = iconWidth20.intValue();
		optionsParams.width = iconWidth.intValue();
		optionsParams.rightMargin = iconWidth10.intValue();
		if (Helper.isTabletDevice(this)) {
			microParams.topMargin = iconWidth20.intValue();
			flashParams.topMargin = iconWidth10.intValue();
			cameraParams.bottomMargin = iconWidth10.intValue();
			optionsParams.bottomMargin = iconWidth20.intValue();
		}

		micro.setLayoutParams(microParams);
		flash.setLayoutParams(flashParams);
		camera.setLayoutParams(cameraParams);
		options.setLayoutParams(optionsParams);

		micro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleMicrophone((ImageButton) v);
			}
		});
		// Without the camera flash system feature the torch button is hidden and gets no handler.
		if (hasFlash()) {
			flash.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleTorch((ImageButton) v);
				}
			});
		} else
			flash.setVisibility(View.GONE);

		// The listener fields are initialized when the activity object is constructed, before
		// onCreate, so they are already non-null here.
		video.setOnClickListener(videoOnClickListener);
		camera.setOnClickListener(cameraOnClickListener);
		options.setOnClickListener(optionsOnClickListener);

	}

	/**
	 * Stopping a running stream needs confirmation; a stopped encoder is started at once. With no
	 * encoder the tap does nothing, with no toast.
	 */
	private View.OnClickListener videoOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (streamLib != null)
				if (streamLib.hasState(nanoStream.EncoderState.RUNNING)) {

					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
							MainActivity3.this);
					// set title
					dialogBuilder.setTitle("Stream will be stopped.");
					dialogBuilder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									toggleStreaming((ImageButton) v);
								}
							});
					dialogBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing
								}
							});
					dialogBuilder.create().show();
				} else {
					toggleStreaming((ImageButton) v);
				}
		}
	};

	/**
	 * Asks the library whether switching cameras at the current resolution can happen without a
	 * restart. Only a switch that would stop a running stream needs confirmation.
	 */
	private View.OnClickListener cameraOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (streamLib != null) {
				// automatically decides if camera can switch on the fly or must restart stream
				if (streamLib
						.isOnTheFlyCameraSwitchingAllowed(new Resolution(width,
								height))) {
					toggleCamera((ImageButton) v);
				} else {
					// when stream is running, let user confirm switching camera (=restarting stream)
					if (streamLib.hasState(nanoStream.EncoderState.RUNNING)) {
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
								MainActivity3.this);
						// set title
						dialogBuilder.setTitle("Stream will be stopped.");
						dialogBuilder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										toggleCamera((ImageButton) v);
									}
								});
						dialogBuilder.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// do nothing
									}
								});
						dialogBuilder.create().show();
					} else {
						toggleCamera((ImageButton) v);
					}
				}
			}
		}
	};

	/**
	 * Opening settings while encoding needs confirmation, because starting the settings activity
	 * pauses this one, and onPause stops and releases the encoder.
	 */
	private View.OnClickListener optionsOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (streamLib != null)
				if (streamLib.hasState(nanoStream.EncoderState.RUNNING)) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
							MainActivity3.this);
					// set title
					dialogBuilder.setTitle("Stream will be stopped.");
					dialogBuilder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showSettings();
								}
							});
					dialogBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing
								}
							});
					dialogBuilder.create().show();
				} else {
					showSettings();
				}
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		int keyCode = event.getKeyCode();

		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				changeVolume(IntercomService.VolumeCommand.Up);
				result = true;
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				changeVolume(IntercomService.VolumeCommand.Down);
				result = true;
				break;
			case KeyEvent.KEYCODE_CAMERA:
				if (video != null) {
					// Unlike the video button, the camera key stops a running stream without the
					// confirmation dialog.
					toggleStreaming((ImageButton) video);
				}
				result = true;
				break;
			case KeyEvent.KEYCODE_ZOOM_IN:
				if (streamLib != null) {
					if (streamLib.hasZoom()) {
						// For example, with maxZoomFactor 10 a press at 10 does nothing, while a
						// press at 3 sets the zoom to 4.
						if (currentZoomFactor + 1 <= maxZoomFactor){
							streamLib.setZoom(++currentZoomFactor);
						}
					}
				}
				result = true;
				break;
			case KeyEvent.KEYCODE_ZOOM_OUT:
				if (streamLib != null) {
					if (streamLib.hasZoom()) {
						// Zooming out stops at 0, no zoom.
						if (currentZoomFactor - 1  >= 0){
							streamLib.setZoom(--currentZoomFactor);
						}
					}
				}
				result = true;
				break;
			default:
				result = super.dispatchKeyEvent(event);
				break;
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;

	}

	/**
	 * Broadcasts the command's action string with no extras attached.
	 */
	public void changeVolume(IntercomService.VolumeCommand what) {
		sendBroadcast(new Intent(what.action));
	}

	/**
	 * Checks the system camera-flash feature, which decides whether initButtons shows the torch
	 * button.
	 */
	private boolean hasFlash() {
		return getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
	}

	@Override
	protected void onRestart() {
		Log.i(getClass().getName(), "restart");
		super.onRestart();
	}

	@Override
	public void onBackPressed() {
		if (streamLib != null) {
			if (streamLib.hasState(nanoStream.EncoderState.RUNNING)) {

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						MainActivity3.this);
				// set title
				dialogBuilder.setTitle("Stream will be stopped.");
				dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onlineIndicator.setVisibility(View.GONE);
						finish();
					}
				});
				dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
				dialogBuilder.create().show();
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onPause() {
		Log.i(getClass().getName(), "pause");
		destroyStreamingLibrary();
		unsetFocusOnTouchListener();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(getClass().getName(), "resume");
		loadPreferences();
		initializeStreamingLibrary();
		setFocusOnTouchListener();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(getClass().getName(), "start");
		loadPreferences();

		// The title stays "Intercom off" unless the intercom preference is on.
		intercomTitle.setText("Intercom off");
		if (usingIntercom) {
			startIntercom();
			intercomTitle.setText("Intercom");
		}

		// network status
		networkReceiver = new NetworkChangeReceiver(connectionStatus,
				wifiStatusBitmap);
		IntentFilter networkStateFilter = new IntentFilter();
		networkStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// RSSI changes are included so the Wi-Fi signal view updates without a connectivity
		// change.
		networkStateFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		registerReceiver(networkReceiver, networkStateFilter);

		// battery
		batteryStatusReceiver = new BatteryStatusReceiver(batteryStatus);
		IntentFilter intentFilterBattery = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryStatusReceiver, intentFilterBattery);

		// indicator intercom
		IntentFilter intentFilter = new IntentFilter();
		// Each intercom state has its own action string; mStatusListener maps the action back to
		// an indicator colour.
		intentFilter.addAction(IntercomService.State.Red.action);
		intentFilter.addAction(IntercomService.State.Yellow.action);
		intentFilter.addAction(IntercomService.State.Green.action);
		registerReceiver(mStatusListener, intentFilter);
	}

	private void stopIntercom() {
		// Stops the intercom service and sets the indicator to red.
		stopService(new Intent(this, IntercomService.class));
		setIntercomRed();
	}

	private void startIntercom() {
		// The service URL is the intercom base, "/maketv_intercom_", the studio id, "_" and the
		// channel id; base B with studio 7 and channel 3 gives "B/maketv_intercom_7_3". The
		// indicator is set red before the service is asked to start.
		Intent intent = new Intent(this, IntercomService.class);
		intent.putExtra(
				"url",
				intercomUrl + "/maketv_intercom_" + studioId + "_" + channelId);
		setIntercomRed();
		startService(intent);
	}

	@Override
	protected void onStop() {
		Log.i(getClass().getName(), "stop");
		if (usingIntercom) {
			stopIntercom();
		}
		unregisterMyReceiver(mStatusListener);
		unregisterMyReceiver(networkReceiver);
		unregisterMyReceiver(batteryStatusReceiver);
		stopTallyLight();
		destroyTallyLight();
		stopTimer();
		stopSpeed();

		if (video != null)
			video.setImageDrawable(getApplicationContext().getResources()
					.getDrawable(R.drawable.button_streaming_on));
		invalidateOptionsMenu();

		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			Log.i("MainActivity", "activity is finishing");
			Intent intentStopService = new Intent(this, IntercomService.class);
			stopService(intentStopService);
		}
	}

	/**
	 * Toggles the microphone: mutes or unmutes the audio.
	 */
	public void toggleMicrophone(ImageButton clicked) {
		if (streamLib == null) {
			toastMessage("nanoStream failed to initialize",
					Toast.LENGTH_LONG);
		} else {
			// Reads the library's mute state, flips it and sets the clicked icon to match the new
			// state.
			if (streamLib.isAudioMuted()) {
				streamLib.unmuteAudio();
				clicked.setImageDrawable(getResources().getDrawable(
						R.drawable.button_micro_on));
			} else {
				streamLib.muteAudio();
				clicked.setImageDrawable(getResources().getDrawable(
						R.drawable.button_micro_off));
			}
		}
	}

	/**
	 * Toggles the torch on or off.
	 */
	public void toggleTorch(ImageButton clicked) {
		if (streamLib == null) {
			toastMessage("nanoStream failed to initialize",
					Toast.LENGTH_LONG);
		} else {
			// Reads the torch state from the library, switches it to the opposite value and
			// updates the clicked icon.
			if (streamLib.isTorchEnabled()) {
				streamLib.toggleTorch(false);
				clicked.setImageDrawable(getResources().getDrawable(
						R.drawable.button_flash_off));
			} else {
				streamLib.toggleTorch(true);
				clicked.setImageDrawable(getResources().getDrawable(
						R.drawable.button_flash_on));
			}

		}
	}

	/**
	 * Toggles the streaming: stops streaming or starts streaming.
	 */
	public void toggleStreaming(ImageButton clicked) {
		// The start path needs a connected network, runs init() again when the encoder is STOPPED
		// or CREATED, then starts the encoder, the elapsed timer and the tally client. The stop
		// path resets the timer, the speed label, the tally client and both indicators. A
		// NanostreamException while starting is shown as a toast before the timer, tally client
		// and icon are changed.
		if (streamLib == null) {
			toastMessage("nanoStream failed to initialize",
					Toast.LENGTH_LONG);
		} else if (!streamLib.hasState(nanoStream.EncoderState.RUNNING)) {
			if (!isNetworkAvailable()) {
				toastMessage(
						"Cannot find available network. Please check your device settings.",
						Toast.LENGTH_LONG);
			} else {
				toastMessage("Starting...", Toast.LENGTH_SHORT);
				try {
					// if camera switching has taken place, we need new encoder
					// init again, so we invoke it here
					if (streamLib.hasState(nanoStream.EncoderState.STOPPED)
							|| streamLib.hasState(nanoStream.EncoderState.CREATED)) {
						Log.d("StreamToogle", "init");
						streamLib.init();
					}
					streamLib.start();
					startTimer();
					startTallyLight();
					streamingIndicator.setVisibility(View.VISIBLE);
					clicked.setImageDrawable(getResources().getDrawable(
							R.drawable.button_streaming_off));
				} catch (NanostreamException en) {
					Toast.makeText(getApplicationContext(), en.toString(),
							Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(getApplicationContext(), "Stopping...",
					Toast.LENGTH_SHORT).show();
			streamLib.stop();
			stopTimer();
			stopSpeed();
			clicked.setImageDrawable(getResources().getDrawable(
					R.drawable.button_streaming_on));
			stopTallyLight();
			streamingIndicator.setVisibility(View.GONE);
			onlineIndicator.setVisibility(View.GONE);
		}
	}

	public String formatMitNullenLinks(int value, int len) {
		// Left-pads the decimal string with zeros to at least len characters; (7, 2) gives "07"
		// and (123, 2) stays "123".
		String result = String.valueOf(value);
		while (result.length() < len) {
			result = "0" + result;
		}
		return result;
	}

	/**
	 * Toggles the input camera: front camera or back camera.
	 */
	public void toggleCamera(ImageButton clicked) {
		// Switches the camera in the library first, then flips useFrontCamera, saves it and
		// applies that camera's stored rotation. If the library throws, the flag is neither
		// flipped nor saved.
		if (streamLib == null) {
			toastMessage("nanoStream failed to initialize",
					Toast.LENGTH_LONG);
		} else {
			try {
				streamLib.rotateCamera();
				if (useFrontCamera) {
					useFrontCamera = false;
				} else {
					useFrontCamera = true;
				}
				saveCamPosition(useFrontCamera);
				streamLib.setCameraRotation(getCameraRotationStatus());
			} catch (NanostreamException e) {
				// A missing second camera is shown to the user with the library's description; other
				// errors are only printed.
				if (e.getCode() == nanoResults.N_CAMERA_NOSECOND) {
					toastMessage(nanoResults.GetDescription(nanoResults.N_CAMERA_NOSECOND),
							Toast.LENGTH_LONG);
				} else e.printStackTrace();
			}

			// A switch that needed a restart leaves the encoder not running, so the streaming UI
			// returns to idle.
			if (!streamLib.hasState(nanoStream.EncoderState.RUNNING)) {
				invalidateOptionsMenu();
				video.setImageDrawable(getApplicationContext().getResources()
						.getDrawable(R.drawable.button_streaming_on));
				stopTimer();
				stopSpeed();
				stopTallyLight();
				onlineIndicator.setVisibility(View.GONE);
				streamingIndicator.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows up the settings activity.
	 */
	public void showSettings() {
		// Stops the timer and hides the indicators, because the pause that follows ends the
		// stream. It passes the library's available resolutions and frame rates to
		// PreferenceActivity as extras. The cast requires listAvailableVideoFramerates to return
		// an ArrayList.
		if (streamLib == null) {
			toastMessage("nanoStream failed to initialize",
					Toast.LENGTH_LONG);
		} else {
			stopTimer();
			streamingIndicator.setVisibility(View.GONE);
			onlineIndicator.setVisibility(View.GONE);
			toastMessage("Showing Settings...", Toast.LENGTH_LONG);
			Intent intent = new Intent(this, PreferenceActivity.class);
			nanoStream.Capabilities capabilities = streamLib.getCapabilities();
			Resolution[] resolutions = capabilities
					.listAvailableVideoResolutions();
			intent.putExtra("de.lanvarel.streamer.VideoEncoder.resolutions",
					resolutions);

			ArrayList<Integer> fpsList = (ArrayList<Integer>) streamLib
					.getCapabilities().listAvailableVideoFramerates();
			intent.putIntegerArrayListExtra(
					"de.lanvarel.streamer.VideoEncoder.fps", fpsList);
			startActivity(intent);
		}
	}

	/**
	 * Each call stops the running timer and starts a new one whose counters begin at zero. The
	 * first tick runs immediately and shows 00:00:00, then every 1000 ms the display advances one
	 * second.
	 */
	private void startTimer() {
		stopTimer();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			// The counters live in the task, so each new timer counts from zero. Only the
			// UI-thread runnable reads and changes them.
			public Integer seconds = 0;
			public Integer minutes = 0;
			public Integer hours = 0;

			public void run() {
				MainActivity3.this.runOnUiThread(new Runnable() {
					public void run() {
						if (time != null && hours != null && minutes != null
								&& seconds != null) {
							time.setText(formatMitNullenLinks(hours, 2) + ":"
									+ formatMitNullenLinks(minutes, 2) + ":"
									+ formatMitNullenLinks(seconds, 2));
							seconds = seconds + 1;
							// Rollover example: after showing 00:00:59, seconds reaches 60 and
							// resets to 0 while minutes becomes 1, so the next tick shows
							// 00:01:00.
							if (seconds == 60) {
								seconds = 0;
								minutes++;
							}
							if (minutes == 60) {
								minutes = 0;
								hours++;
							}
						}
					}
				});
			}
		}, 0, 1000);
	}

	private void stopTimer() {
		// Cancels and forgets the timer, does nothing to it when none is running, and always
		// resets the label.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (time != null)
			time.setText("00:00:00");
	}

	private void stopSpeed() {
		// Restores the idle speed text and white colour that quality events replace.
		if (speed != null) {
			speed.setText("0 MBit/s, 0 fps");
			speed.setTextColor(Color.parseColor("#FFFFFF"));
		}

	}

	/**
	 * Convenience method for displaying toast messages.
	 * 
	 * @param message
	 * @param duration
	 */
	public void toastMessage(final String message, final int duration) {
		Toast.makeText(getApplicationContext(), message, duration).show();
	}

	/**
	 * Returns true if any network is connected. Requires the
	 * ACCESS_NETWORK_STATE permission - in your Manifest put
	 * at least this: <uses-permission
	 * android:name="android.permission.ACCESS_NETWORK_STATE" />
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
				.getSystemService(CONNECTIVITY_SERVICE);
		// Returns true at the first network whose state is CONNECTED; a null service or null list
		// gives false.
		if (connectivity != null) {
			// loop over all networks and look for a connected one
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	/**
	 * The method that handles all occurring events (connecting to a server, starting a stream, destroying ...)
	 */
	public void onNanostreamEvent(NanostreamEvent event) {
		runOnUiThread(new NotificationRunnable(event));
	}

	/**
	 * Captures one encoder event for the UI thread. Every event other than an RTMP quality event
	 * becomes a short toast of its description; quality events update the speed label instead.
	 */
	private class NotificationRunnable implements Runnable {

		private NanostreamEvent m_event;

		public NotificationRunnable(NanostreamEvent event) {
			m_event = event;
		}

		@Override
		public void run() {
			if(m_event.GetType() != NanostreamEvent.TYPE_RTMP_QUALITY)toastMessage(m_event.GetDescription(), Toast.LENGTH_SHORT);
			// quality events carry the streaming statistics
			if (m_event.GetType() == NanostreamEvent.TYPE_RTMP_QUALITY) {

				// Param1 is read as the current bitrate, param3 as the target bitrate and param4
				// as the frame rate shown.
				Long currentBitRate  = m_event.GetParam1();
				Long setBitRate = m_event.GetParam3();
				Long setFrameRate = m_event.GetParam4();

				
				
				// status is the current bitrate as a percentage of the target, using integer
				// division: 600000 of 1000000 gives 60, shown yellow. Below 50 is red and 80 or
				// more is green; a current bitrate of 0 leaves status at 0, so red.
				Long status = 0L;
				if (currentBitRate > 0)
					status = 100L * currentBitRate / setBitRate;
				if (status < 50)
					speed.setTextColor(Color.parseColor("#FF0000"));
				else if (status < 80)
					speed.setTextColor(Color.parseColor("#EEF435"));
				else
					speed.setTextColor(Color.parseColor("#00FF00"));

				// Converts bits per second to megabits, formatted with one decimal and an English
				// dot; 1200000 is shown as "1.2 MBit/s".
				Double mBitRate = currentBitRate / 1000.0 / 1000.0;

				DecimalFormat f = new DecimalFormat("#0.0",
						new DecimalFormatSymbols(Locale.ENGLISH));
				speed.setText(f.format(mBitRate) + " MBit/s, "
						+ setFrameRate.toString() + " fps");
			}
		}
	}

	/**
	 * Updates the camPosition to the specified camera position.
	 */
	private void saveCamPosition(boolean cameraPosition) {
		// Writing this key also fires preferenceChangeListener, which sets useFrontCamera to the
		// value just saved.
		Context context = nanoStreamApp.getAppContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PreferenceEnum.PREF_CAM_POSITION.getValue(),
				cameraPosition);
		editor.commit();
	}

	/**
	 * Fills the encoder and feature fields from the default preferences, using the current field
	 * values as fallbacks. The resolution string is split on "x", so "1280x720" gives width 1280
	 * and height 720.
	 */
	private void loadPreferences() {
		Context context = nanoStreamApp.getAppContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		bitRate = Integer.parseInt(prefs.getString(
				PreferenceEnum.PREF_BITRATE_KEY.getValue(),
				String.valueOf(bitRate)));
		frameRate = Integer.parseInt(prefs.getString(
				PreferenceEnum.PREF_FPS_KEY.getValue(),
				String.valueOf(frameRate)));
		String[] sizeParts = prefs.getString(
				PreferenceEnum.PREF_RESOLUTION_KEY.getValue(),
				(width + "x" + height)).split("x");
		width = Integer.parseInt(sizeParts[0]);
		height = Integer.parseInt(sizeParts[1]);
        streamName = prefs.getString(PreferenceEnum.PREF_CODE_KEY.getValue(),
                streamName);
        authUser = prefs.getString(PreferenceEnum.PREF_AUTH_USER_KEY.getValue(), authUser);
        authPass = prefs.getString(PreferenceEnum.PREF_AUTH_PASS_KEY.getValue(), authPass);

		useFrontCamera = prefs.getBoolean(
				PreferenceEnum.PREF_CAM_POSITION.getValue(),
				useFrontCamera);
		// A missing mode defaults to 3 here (quality degrade and frame drop), while the change
		// listener defaults to 0.
		switch (Integer.parseInt(prefs.getString(
				PreferenceEnum.PREF_ABC_MODE.getValue(), String.valueOf(3)))) {
		case 0:
			abcMode = AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.DISABLED;
			break;
		case 1:
			abcMode = AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE;
			break;
		case 2:
			abcMode = AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.FRAME_DROP;
			break;
		case 3:
			abcMode = AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP;
			break;
		default:
			abcMode = AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.DISABLED;
		}

		// These options are stored as strings; only "1" counts as on, and a missing key counts as
		// on.
		usingIntercom = prefs
				.getString(PreferenceEnum.PREF_INTERCOM.getValue(), "1")
				.equals("1");

		autofocus = prefs
				.getString(PreferenceEnum.PREF_AUTOFOCUS.getValue(), "1")
				.equals("1");

		focusOnTouch = prefs
				.getString(PreferenceEnum.PREF_FOCUS_ON_TOUCH.getValue(), "1")
				.equals("1");
	}

	/**
	 * Listening for changing preferences while streamer is running.
	 * 
	 */
	private class PreferenceChangeListener implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Updates only the field whose key changed. Encoder settings reach the library only when
		 * the next onResume builds a new encoder.
		 */
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			if (PreferenceEnum.PREF_RESOLUTION_KEY.equalsValue(key)) {
				String[] sizes = sharedPreferences.getString(key,
						width.toString() + "x" + height.toString()).split("x");
				// A value with more than one "x" is rejected with a RuntimeException wrapping an
				// IllegalArgumentException.
				if (sizes.length > 2) {
					throw new RuntimeException(
							new IllegalArgumentException("Wrong resolution value."));
				}
				width = Integer.parseInt(sizes[0]);
				height = Integer.parseInt(sizes[1]);
			}
			if (PreferenceEnum.PREF_BITRATE_KEY.equalsValue(key)) {
				String value = sharedPreferences.getString(key,
						bitRate.toString());
				bitRate = Integer.parseInt(value);
			}
			if (PreferenceEnum.PREF_FPS_KEY.equalsValue(key)) {
				frameRate = Integer.parseInt(sharedPreferences.getString(key,
						frameRate.toString()));
			}
			// The server URL is read only here and in onCreate, so a URL saved while this listener
			// is registered replaces the intent's value.
			if (PreferenceEnum.PREF_URI_KEY.equalsValue(key)) {
				serverUrl = sharedPreferences.getString(
						PreferenceEnum.PREF_URI_KEY.getValue(), serverUrl);
			}
			if (PreferenceEnum.PREF_CODE_KEY.equalsValue(key)) {
				streamName = sharedPreferences.getString(
						PreferenceEnum.PREF_CODE_KEY.getValue(), streamName);
			}
			if (PreferenceEnum.PREF_AUTH_USER_KEY.equalsValue(key)) {
				authUser = sharedPreferences.getString(PreferenceEnum.PREF_AUTH_USER_KEY.getValue(), authUser);
			}
			if (PreferenceEnum.PREF_AUTH_PASS_KEY.equalsValue(key)) {
				authPass = sharedPreferences.getString(PreferenceEnum.PREF_AUTH_PASS_KEY.getValue(), authPass);
			}
			if (PreferenceEnum.PREF_CAM_POSITION.equalsValue(key)) {
				useFrontCamera = sharedPreferences.getBoolean(
						PreferenceEnum.PREF_CAM_POSITION.getValue(),
						useFrontCamera);
			}
			if (PreferenceEnum.PREF_ABC_MODE.equalsValue(key)) {
				// A missing mode falls back to 0 here, which disables adaptive bitrate control.
				switch (Integer.parseInt(sharedPreferences.getString(
						PreferenceEnum.PREF_ABC_MODE.getValue(),
						String.valueOf(0)))) {
				case 0:
					abcMode = AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.DISABLED;
					break;
				case 1:
					abcMode = AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE;
					break;
				case 2:
					abcMode = AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.FRAME_DROP;
					break;
				case 3:
					abcMode = AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP;
					break;
				default:
					abcMode = AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.DISABLED;
				}
			}
			
			if (PreferenceEnum.PREF_AUTOFOCUS.equalsValue(key)) {
				autofocus = 
						sharedPreferences
						.getString(
								PreferenceEnum.PREF_AUTOFOCUS.getValue(),
								"1")
						.equals("1");
			}

			if (PreferenceEnum.PREF_FOCUS_ON_TOUCH.equalsValue(key)) {
				focusOnTouch = 
						sharedPreferences
						.getString(
								PreferenceEnum.PREF_FOCUS_ON_TOUCH.getValue(),
								"1")
						.equals("1");
			}

			if (PreferenceEnum.PREF_INTERCOM.equalsValue(key)) {
				usingIntercom = sharedPreferences
						.getString(PreferenceEnum.PREF_INTERCOM.getValue(), "1")
						.equals("1");
			}
		}
	}

	/**
	 * Its handlers change view visibility, so LongPolling must call them on the UI thread.
	 */
	private LongPolling.OnMessageListener longPollingOnMessageListener = new LongPolling.OnMessageListener() {

		@Override
		public void onMessage(JSONObject response) {
		}

		@Override
		public void onMessage(JSONArray response) {
		}

		@Override
		public void onMessage(String response) {

			// "on" while encoding shows the online indicator instead of the streaming one. Any
			// other message hides it, and the streaming indicator then follows the encoder state.
			// Without a library (released in onPause) nothing is encoding. JSON messages are
			// ignored.
			if (response.equals("on") && streamLib != null
					&& streamLib.hasState(nanoStream.EncoderState.RUNNING)) {
				onlineIndicator.setVisibility(View.VISIBLE);
				streamingIndicator.setVisibility(View.GONE);
			} else {
				onlineIndicator.setVisibility(View.GONE);

				if (streamLib != null && streamLib.hasState(nanoStream.EncoderState.RUNNING)) {
					streamingIndicator.setVisibility(View.VISIBLE);
				} else {
					streamingIndicator.setVisibility(View.GONE);
				}
			}

		}
	};

	/**
	 * Always answers true and only logs.
	 */
	private LongPolling.OnReconnectListener longPollingOnReconnectListener = new LongPolling.OnReconnectListener() {

		@Override
		public boolean onReconnect() {

			Log.d("reconect","ja");

			return true;
		}
	};

	/**
	 * Maps each intercom-state broadcast to the matching indicator colour. It is registered in
	 * onStart and unregistered in onStop.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			Log.d("MainActivity", "onReceive - " + action);

			switch (IntercomService.State.fromAction(intent.getAction())) {
			case Red:
				setIntercomRed();
				break;
			case Yellow:
				setIntercomYellow();
				break;
			case Green:
				setIntercomGreen();
				break;
			}
		};
	};

	/**
	 * These three setters do nothing before onCreate has found the indicator view; each logs the
	 * colour it sets.
	 */
	public void setIntercomGreen() {
		if (intercomIndicator != null) {
			Log.d("MultiPlayer MainActivity", "setIntercomGreen");
			intercomIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.point_green));
		}
	}

	public void setIntercomYellow() {
		if (intercomIndicator != null) {
			Log.d("MultiPlayer MainActivity", "setIntercomYellow");
			intercomIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.point_yellow));
		}
	}

	public void setIntercomRed() {
		if (intercomIndicator != null) {
			Log.d("MultiPlayer MainActivity", "setIntercomRed");
			intercomIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.point_rot));
		}
	}
}
