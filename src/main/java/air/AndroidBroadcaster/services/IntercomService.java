/*
 * Plays an audio stream from a URL in a background service and reports its progress as Red, Yellow
 * or Green broadcast intents. onStartCommand takes the URL, and startPlayer builds an
 * FFmpegMediaPlayer and prepares it asynchronously. The prepared, error and completion callbacks
 * then move the state on or tear the player down through stopPlayer. A handler started in onCreate
 * rebroadcasts the state every two seconds and restarts playback after fifteen seconds in Red
 * while a network is connected. The same handler fades the player volume toward a target that
 * audio focus changes set.
 */
package air.AndroidBroadcaster.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;

import wseemann.media.FFmpegMediaPlayer;

public class IntercomService extends Service {
    private static final String TAG = IntercomService.class.getName();

    /**
     * Volume intents this service listens for; each action is a shared prefix plus the lower-case
     * name, e.g. Up becomes the prefix followed by "up".
     */
    public enum VolumeCommand {
        Up("up"), Down("down"), Show("show");
        public String action;

        VolumeCommand(String p) {
            action = "air.AndroidBroadcaster.intercom.VolumeCommand." + p;
        }

        /**
         * Linear search over the values; returns null when no action matches, including for a null
         * argument.
         */
        public static VolumeCommand fromAction(String action) {
            for (VolumeCommand v : VolumeCommand.values()) {
                if (v.action.equals(action)) {
                    return v;
                }
            }
            return null;
        }
    }

    /**
     * Playback states, each broadcast as an intent whose action is the prefix plus the lower-case
     * name; Yellow is sent while preparing, Green once playing, and Red when the current player is
     * stopped.
     */
    public enum State {
        Red("red"), Yellow("yellow"), Green("green");
        public String action;

        State(String p) {
            action = "air.AndroidBroadcaster.intercom.State." + p;
        }

        /**
         * Same lookup as VolumeCommand.fromAction, returning null when nothing matches.
         */
        public static State fromAction(String action) {
            for (State v : State.values()) {
                if (v.action.equals(action)) {
                    return v;
                }
            }
            return null;
        }
    }

    /**
     * Negative message codes for the handler below: one steps the volume fade, the other drives
     * the periodic state broadcast and restart.
     */
    private static final int MESSAGE_FADE_VOLUME = -1;
    private static final int MESSAGE_BACKGROUND_CHECK = -2;
    private FFmpegMediaPlayer mMediaPlayer;
    /**
     * True once the current player has finished preparing; stopPlayer holds back the release of a
     * current player until this is set.
     */
    private boolean mMediaPlayerPrepared = false;
    /**
     * Static, so the count of created minus released players spans every instance of the service.
     * It rises in startPlayer and falls only when stopPlayer actually releases a player.
     */
    private static int mMediaPlayersRunning = 0;
    private String mCurrentURL;
    /**
     * Last start id, used by onUnbind to stop the service; it stays -1 until onStartCommand runs.
     */
    private int mServiceStartId = -1;
    /**
     * Volume percent, 0 to 100, that the fade moves toward.
     */
    private int mTargetVolume = 100;
    private ConnectivityManager mConnectivityManager;
    private State state = State.Red;
    /**
     * Time of the last real state change; the background check restarts playback only after more
     * than 15 s in Red.
     */
    private long millisStateChange = Calendar.getInstance().getTimeInMillis();

    // manage when the HEADSET is plugged in or removed
    private BroadcastReceiver intercomHeadSetReceiver = new BroadcastReceiver() {

        // The state extra is 0 for unplugged and 1 for plugged; a missing or other value leaves
        // the speakerphone as it is.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // if the action has to do anything with the HEADSET PLUG
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                int microphone = intent.getIntExtra("microphone", -1);

                switch (state) {

                case 0:
                    Log.w(TAG, "Headset unplugged");
                    mAudioManager.setSpeakerphoneOn(true);
                    break;

                case 1:
                    Log.w(TAG, "Headset plugged");
                    mAudioManager.setSpeakerphoneOn(false);
                    if (microphone == 1) {
                        Log.w(TAG, "Headset has microphone");
                    }
                    break;

                default:
                    break;

                }

            }
        }
    };

    private BroadcastReceiver mediaVolumeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                int newValue = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                int oldValue = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
                // Only the music stream's own changes are applied; other streams have other
                // scales. Missing extras both read 0, so nothing is applied.
                if (streamType == AudioManager.STREAM_MUSIC && newValue != oldValue) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newValue, AudioManager.FLAG_SHOW_UI);
                }
            }
        }
    };

    private BroadcastReceiver volumeBroadcastReceiver = new BroadcastReceiver() {
        // Handles the three VolumeCommand actions by moving the music stream one step between 0
        // and its maximum, showing the system volume UI each time. Show rewrites the current value
        // only to display that UI.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive " + action);
            int streamValue = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxStreamValue = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            switch (VolumeCommand.fromAction(intent.getAction())) {
            case Down:
                Log.w(TAG, "Volume Down");
                // Keeps the volume from going below 0, e.g. at 0 a Down does nothing.
                if (streamValue >= 1) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1,
                            AudioManager.FLAG_SHOW_UI);
                    Log.d(TAG, "Volume " + mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
                break;
            case Up:
                Log.w(TAG, "Volume Up");
                if (streamValue < maxStreamValue) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1,
                            AudioManager.FLAG_SHOW_UI);
                    Log.d(TAG, "Volume " + mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
                break;
            case Show:
                Log.w(TAG, "Volume Show");
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                        AudioManager.FLAG_SHOW_UI);
                break;
            }
        }
    };

    /* Handle messages sent back to us via a Handler */

    private Handler mMessageHandler = new Handler() {

        // The fade state lives in the handler: the volume moves 5 percent per message, with
        // messages 10 ms apart.
        private static final int VOLUME_STEP = 5;
        private int mCurrentVolume = 100;

        public void handleMessage(Message msg) {

            switch (msg.what) {
            case MESSAGE_FADE_VOLUME: {
                // Within one step of the target, snap to it and stop rescheduling. For example,
                // fading from 100 to 20 goes 95, 90, … 25, then 20, which is 16 messages over
                // about 150 ms.
                if (Math.abs(mTargetVolume - mCurrentVolume) <= VOLUME_STEP) {
                    mCurrentVolume = mTargetVolume;
                    Log.i(TAG, "Volume fade completed");
                } else {
                    if (mCurrentVolume < mTargetVolume) {
                        mCurrentVolume += VOLUME_STEP;
                    } else {
                        mCurrentVolume -= VOLUME_STEP;
                    }
                    sendEmptyMessageDelayed(MESSAGE_FADE_VOLUME, 10);
                }
                // Converts percent to the player's 0.0 to 1.0 scale, e.g. 20 becomes 0.2; skipped
                // while no player exists, though the fade still runs.
                float volFloat = (float) mCurrentVolume / 100;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(volFloat, volFloat);
                }
                break;
            }
            case MESSAGE_BACKGROUND_CHECK: {
                // The current state is rebroadcast every round, so listeners learn it even when it
                // has not changed.
                sendBroadcast(new Intent(state.action));

                long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
                long millisSinceStateChange = currentTimeInMillis - millisStateChange;

                Log.v(TAG, "----------------------------");
                Log.v(TAG, "Current state: " + String.valueOf(state));
                Log.v(TAG, "Background Check");
                Log.v(TAG, "currentUrl:" + mCurrentURL);
                Log.v(TAG, "currentTimeInMillis:" + currentTimeInMillis);
                Log.v(TAG, "millisStateChange:" + millisStateChange);
                Log.v(TAG, "millisSinceStateChange:" + millisSinceStateChange);
                Log.v(TAG, "isNetworkAvailable:" + (isNetworkAvailable() ? "yes" : "no"));

                // Restart only when a URL was given, the state has stayed Red for over 15,000 ms
                // and some network is connected; Yellow or Green players are left alone.
                if (mCurrentURL != null && state == State.Red && millisSinceStateChange > 1000 * 15 && isNetworkAvailable()) {
                    Log.i(TAG, "restarting Player");
                    startPlayer();
                }

                // Reschedules itself every 2 s for the life of the service; onDestroy removes the
                // pending message.
                sendEmptyMessageDelayed(MESSAGE_BACKGROUND_CHECK, 1000 * 2);
                break;
            }
            default:
                break;
            }
        }
    };

    /**
     * Bound clients get a Messenger over this same handler, so the messages they send arrive in
     * handleMessage.
     */
    private Messenger mMessenger = new Messenger(mMessageHandler);
    private AudioManager mAudioManager;

    /**
     * Focus changes only set the target, and the fade message then moves the player volume there.
     * Full or transient loss targets 0, ducking targets 20 and gain targets 100; unknown codes
     * return before any fade starts.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int change) {
            switch (change) {
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.v(TAG, "received AUDIOFOCUS_LOSS");
                mTargetVolume = 0;
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.v(TAG, "received AUDIOFOCUS_GAIN");
                mTargetVolume = 100;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.v(TAG, "received AUDIOFOCUS_LOSS_TRANSIENT");
                mTargetVolume = 0;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.v(TAG, "received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                mTargetVolume = 20;
                break;
            default:
                Log.e(TAG, "Unknown audio focus change code " + change);
                return;
            }
            mMessageHandler.sendEmptyMessage(MESSAGE_FADE_VOLUME);
        }
    };

    /**
     * Registers the three receivers and starts the background check loop, which runs from here on
     * whether or not a URL has been given.
     */
    public void onCreate() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(intercomHeadSetReceiver, headsetFilter);

        IntentFilter volumeCommandFilter = new IntentFilter();
        volumeCommandFilter.addAction(VolumeCommand.Up.action);
        volumeCommandFilter.addAction(VolumeCommand.Down.action);
        volumeCommandFilter.addAction(VolumeCommand.Show.action);
        registerReceiver(volumeBroadcastReceiver, volumeCommandFilter);

        IntentFilter volumeFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(mediaVolumeReceiver, volumeFilter);

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mMessageHandler.sendEmptyMessage(MESSAGE_BACKGROUND_CHECK);
    }

    /**
     * Gives up audio focus, unregisters the receivers and stops the player. It then clears queued
     * fade and check messages so the loop ends.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        unregisterReceiver(intercomHeadSetReceiver);
        unregisterReceiver(volumeBroadcastReceiver);
        unregisterReceiver(mediaVolumeReceiver);
        stopPlayer(mMediaPlayer);
        mMessageHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Each start replaces the URL with the intent's url extra and restarts playback.
     * START_REDELIVER_INTENT asks the system to deliver the same intent again if the service is
     * killed, so the URL comes back.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mServiceStartId = startId;

        mCurrentURL = intent.getStringExtra("url");
        Log.i(TAG, "onStartCommand with URL " + mCurrentURL);
        stopPlayer(mMediaPlayer);
        startPlayer();
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return mMessenger.getBinder();
    }

    /**
     * With no URL there is nothing to play, so the service stops itself; returning false means
     * onRebind will not be called.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        if (mCurrentURL == null) {
            stopSelf(mServiceStartId);
        }
        return false;
    }

    /**
     * Any previous player is stopped first, so only one player is current. The new player is
     * stored in mMediaPlayer before prepareAsync, so the prepared callback can tell whether it is
     * still the wanted one.
     */
    private synchronized void startPlayer() {
        stopPlayer(mMediaPlayer);

        Log.i(TAG, "startPlayer");
        FFmpegMediaPlayer player = null;
        try {
            player = new FFmpegMediaPlayer();
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(mCurrentURL);
            player.setOnPreparedListener(new FFmpegMediaPlayer.OnPreparedListener() {

                // A player that was replaced or stopped while preparing is released by
                // playerPrepared here instead of being started.
                @Override
                public void onPrepared(FFmpegMediaPlayer mp) {
                    Log.i(TAG, "onPrepared");
                    if (playerPrepared(mp)) {
                        mp.setOnCompletionListener(new FFmpegMediaPlayer.OnCompletionListener() {

                            public void onCompletion(FFmpegMediaPlayer mp) {
                                Log.i(TAG, "onCompletion");
                                stopPlayer(mp);
                            }
                        });

                        // Focus is requested before start. The target is reset to 100, so a fade
                        // left at 0 by an earlier focus loss ramps back up.
                        mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                        mp.start();
                        mTargetVolume = 100;
                        mMessageHandler.sendEmptyMessage(MESSAGE_FADE_VOLUME);
                        notifyChange(State.Green);
                    }

                }
            });

            // Set before prepareAsync, so that a source that does not answer turns the state Red.
            player.setOnErrorListener(new FFmpegMediaPlayer.OnErrorListener() {

                // Returning true marks the error handled. stopPlayer clears the current player and
                // sets Red, which lets the background check retry later.
                @Override
                public boolean onError(FFmpegMediaPlayer mp, int what, int extra) {
                    Log.i(TAG, String.format("onError: %d, %d", what, extra));
                    stopPlayer(mp);
                    return true;
                }
            });

            // Marked unprepared here; stopPlayer relies on this to hold back the release until
            // onPrepared.
            mMediaPlayer = player;
            mMediaPlayerPrepared = false;
            player.prepareAsync();

            // Counts the player as running and reports Yellow while it prepares.
            Log.i(TAG, "Started. Running: " + ++mMediaPlayersRunning);
            notifyChange(State.Yellow);

        } catch (IOException ex) {
            Log.e(TAG, "startPlayer", ex);
            player.release();
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "startPlayer", ex);
            player.release();
        }
    }

    /**
     * Runs from the prepared callback. The current player is marked prepared and true is returned;
     * any other player has been superseded, so it is released and false is returned.
     */
    private synchronized boolean playerPrepared(FFmpegMediaPlayer player) {
        boolean result = true;
        if (mMediaPlayer == player) {
            mMediaPlayerPrepared = true;
        } else {
            Log.i(TAG, "stopping prepared but unneeded player");
            stopPlayer(player);
            result = false;
        }
        return result;
    }

    /**
     * Releasing a current player that is still preparing is deferred: it is only detached. When it
     * later prepares, playerPrepared sees it is no longer current and releases it. Detaching the
     * current player always sends Red.
     */
    private synchronized void stopPlayer(FFmpegMediaPlayer player) {
        if (player != null) {
            Log.i(TAG, "stopPlayer");
            if (mMediaPlayer == player && !mMediaPlayerPrepared) {
                Log.i(TAG, "Waiting for player to be prepared before stopping");
            } else {
                player.release();
                Log.i(TAG, "Stopped. Running: " + --mMediaPlayersRunning);
            }

            if (mMediaPlayer == player) {
                notifyChange(State.Red);
                mMediaPlayerPrepared = false;
                mMediaPlayer = null;
            }
        }
    }

    /**
     * The timestamp moves only on a real change, so repeated calls with the same state do not
     * reset the 15 s restart wait; the broadcast still goes out on every call.
     */
    private void notifyChange(State what) {
        if (state != what) {
            Calendar cal = Calendar.getInstance();
            millisStateChange = cal.getTimeInMillis();
        }
        state = what;
        sendBroadcast(new Intent(what.action));
        Log.v(TAG, "notifyChange " + what.action);
    }

    /**
     * True if any network reports CONNECTED; false when there is no manager, no network list, or
     * none is connected.
     */
    private boolean isNetworkAvailable() {
        boolean result = false;
        if (mConnectivityManager != null) {
            NetworkInfo[] info = mConnectivityManager.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo networkInfo : info) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
