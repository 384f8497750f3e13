package net.lanvarel.nanoStream.streamer;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import net.dortavo.rtmp.jni.RTMPStream;

/**
 * nanoStream - Video Streaming for Android
 *
 * Class for high-performance video streaming using RTMP for Android.
 * Developers should keep to the public api of the nanoStream class.
 *
 * To use the stream SDK follow this simple workflow:
 *   - instantiate: nanoStream(...)
 *   - setDeviceProperties(...)
 *   - init()
 *   - start()
 *   - stop()
 *   - instantiate: nanoStream(...)
 *
 * When finished do not forget to call:  nanoStream.release();
 *
 */
public class nanoStream implements NanostreamEventListener {

	public static final class Version {
		/** Full Version */
		public static final String fullVersion = "2.7.5.3";
		/** major version & sdk level */
		public static final String majorVersion = "2.7";

		private Version() {}

		/**
		 * Test is SDK version is equal to a given version
		 * */
		public boolean equals(String v) {
			// This overloads equals(String) rather than overriding equals(Object). Any prefix of
			// fullVersion matches, so "2", "2.7" and "2.7.5" all return true. v must not be null,
			// because startsWith throws on null.
			return majorVersion.equals(v) || fullVersion.startsWith(v) || fullVersion.equals(v);
		}
	};

	/**
	 * Reads the static video encoder each time it is called. Results change after release(), and
	 * an empty result is returned when there is no video.
	 */
	public class Capabilities {
		public Resolution[] listAvailableVideoResolutions () {
			return (vEncoder != null ? vEncoder.listResolutions() : new Resolution[0]);
		}
		public List<Integer> listAvailableVideoFramerates() {
			return (vEncoder != null ? vEncoder.listFramerates() : new ArrayList<Integer>());
		}

		private Capabilities() {}
	};

	public enum Rotation {
		/** 0 degrees rotation */
		ROTATION_0 (0),
		/** 90 degrees rotation */
	    ROTATION_90 (90),
		/** 180 degrees rotation */
		ROTATION_180 (180),
		/** 270 degrees rotation */
		ROTATION_270 (270);

		private int value;
		Rotation(int val) { this.value = val; }

		public int getDegrees() { return value; }

		@Override
		public String toString() {
			String s = "unknown";
			// Maps the degree value to an orientation name. 0 is landscape right and 90 is
			// portrait.
			switch(value) {
			case 0: s = "LandscapeRight"; break;
			case 90: s = "Portrait"; break;
			case 180: s = "LandscapeLeft"; break;
			case 270: s = "PortraitUpsideDown"; break;
			}
			return s;
		}
	};


    /**
     * Applies new encoder settings off the event thread. A 0 passed to a constructor becomes null,
     * which is handed to the encoder as "no value" for that setting.
     */
    private class ApplySettingsRunnable implements Runnable {
         private Integer m_framerate = null;
         private Integer m_bitrate = null;
         private Integer m_audioBitrate = null;
         private boolean m_forceframerate;

         public ApplySettingsRunnable(int bitrate, int framerate, boolean forceframerate)
         {
             if (framerate != 0)
             {
                 m_framerate = Integer.valueOf(framerate);
             }
             if (bitrate != 0)
             {
                 m_bitrate = Integer.valueOf(bitrate);
             }

             m_forceframerate = forceframerate;
         }

         public ApplySettingsRunnable(int bitrate, int framerate, boolean forceframerate, int audio_bitrate) {
             if (framerate != 0) {
                 m_framerate = Integer.valueOf(framerate);
             }
             if (bitrate != 0) {
                 m_bitrate = Integer.valueOf(bitrate);
             }
             if (audio_bitrate != 0) {
                 m_audioBitrate = Integer.valueOf(audio_bitrate);
             }
             m_forceframerate = forceframerate;
         }

         @Override
         public void run()
         {
             // Audio settings are applied only when a video encoder exists and audio ABC is
             // enabled.
             // Read once, since release() may clear the static encoders meanwhile.
             VideoEncoder video = vEncoder;
             AudioEncoder audio = aEncoder;
             if (video != null) {
                 video.applySettings(m_bitrate, m_framerate, m_forceframerate);
                 if (ENABLE_ABC_AUDIO && audio != null) {
                     audio.applySettings(m_audioBitrate);
                 }
             }
         }
    }

    private Capabilities nanoStreamCapabilities;
	private NanostreamEventListener listener;
	private EncoderState state;
	/**
	 * Focus lock is enabled by default; the ABC audio flag is taken from the ABC settings in the
	 * constructor.
	 */
	private boolean haveVideo, haveAudio, ENABLE_FOCUS_LOCK = true;
	private boolean ENABLE_ABC_AUDIO = false;
	private boolean ENABLE_VIDEO_ROTATE_90_270 = false;

	/**
	 * Static, so shared by every instance of the class. The single-instance check in the
	 * constructor relies on this.
	 */
	private static VideoEncoder vEncoder = null;
	private static AudioEncoder aEncoder = null;
	private static Logging.LogSettings logSettings;
    protected static RTMPStream rtmpStream =null;
	private  AdaptiveBitrateControl abcControl;
    private  AdaptiveBitrateControlSettings abcSettings;

    /**
     * Modes of nanoStream
     *
     *	CREATED -> after instantiate
     *  INITIALIZED -> after init()
     *  RUNNING -> after start()
     *  STOPPED -> after stop()
     */
    public enum EncoderState { CREATED, INITIALIZED, RUNNING, STOPPED, VOID };


    /**
     * get Version information @see nanoStream.Version
     * @return Version structure of the nanoStream SDK
     */
	public static Version getVersion() {
		return new Version();
	}


	/**
	* Query nanoStream capabilities for video encoding (resolutions + framerates)
	* @return struct of device properties
	*         throws RuntimeException if test failed
	*/
	public static DeviceProperties getDeviceProperties() throws RuntimeException {
        // Runs a trial encode at 320x240. Any exception or an invalid test result ends in a
        // RuntimeException without a message.
        DeviceProperties ret = null;
        try {
            EncoderTest enc = new EncoderTest();
            enc.start(320, 240);
            if (enc.getTestIsValid()) {
                ret = enc.getDeviceProperties();
            }
        } catch(Exception e) {
        }

        if (ret == null)
            throw new RuntimeException();

        return ret;
    }

	 /** use this constructor for custom nanoStream Configurations
	   * @param HAVE_VIDEO           use video, set to false if instance is only used for audio
	   * @param USE_FRONT_CAMERA     set to true to use the front camera
	   * @param VIDEO_WIDTH          width of the video in pixels
	   * @param VIDEO_HEIGHT         height of video in pixels
	   * @param VIDEO_BITRATE          video bit rate in bit/s
	   * @param VIDEO_FRAMERATE        video frame rate in fps
	   * @param VIDEO_KEYFRAME_INTERVAL	interval between keyframes
	   * @param VIDEO_USE_AUTOFOCUS		enable autofocus
	   * @param VIDEO_USE_TORCH		enable torch
	   * @param VIDEO_CROP crop the video
	   * @param PREVIEW_HOLDER play video on this surface
	   * @param HAVE_AUDIO           use audio, set to false if instance is only used for video
	   * @param AUDIO_CHANNELS       number of audio channels
	   * @param AUDIO_BITRATE          audio bit rate in bit/s
	   * @param AUDIO_SAMPLE_RATE      audio sample rate in Hz
	   * @param LICENSE              licence key
	   * @param STREAM_URL           url of stream on server
	   * @param STREAM_NAME          name of stream on server
	   * @param AUTH_USER            authentication user name
	   * @param AUTH_PASSWORD        authentication password
	   * @param EVENT_LISTENER 		listener for RTMP events
	   * @param ABC_SETTINGS adaptive bit rate settings  @see AdaptiveBitrateControlSettings
	   * @param LOG_SETTINGS log settings @see Logging.LogSettings
	   * @param SEND_RTMP           flag to determine if streamer sends RTMP data to target server
	   * @param BACKUP_MP4       flag to determine if backup stream is stored in local mp4 file
	   * @param MP4_BACKUP_PATH         file path for mp4 backup stream. ex "/sdcard/captured.mp4"
	   *
	   * @throws NanostreamException if an error occurs
	   */
	    public nanoStream(
				    boolean HAVE_VIDEO, boolean USE_FRONT_CAMERA, int VIDEO_WIDTH, int VIDEO_HEIGHT, int VIDEO_BITRATE, int VIDEO_FRAMERATE, int VIDEO_KEYFRAME_INTERVAL,
            		boolean VIDEO_USE_AUTOFOCUS, boolean VIDEO_USE_TORCH, boolean VIDEO_CROP, SurfaceHolder PREVIEW_HOLDER,
						boolean HAVE_AUDIO, int AUDIO_CHANNELS, int AUDIO_BITRATE, int AUDIO_SAMPLE_RATE,
						String LICENSE, String STREAM_URL, String STREAM_NAME, String AUTH_USER, String AUTH_PASSWORD,
						NanostreamEventListener EVENT_LISTENER,
						AdaptiveBitrateControlSettings ABC_SETTINGS,

						Logging.LogSettings LOG_SETTINGS, boolean SEND_RTMP, boolean BACKUP_MP4, String MP4_BACKUP_PATH

						)
	   throws NanostreamException
      {
			// Failures while gathering and logging system info are ignored, so they never stop
			// construction.
			try {
				Logging.setApplicationLogLevel(LOG_SETTINGS.getLogLevel());

				// log system infos and sdk version
				String info = "System Info: ";

				info += "\n Manufacturer: " + android.os.Build.MANUFACTURER;
				info += "\n Brand: " + android.os.Build.BRAND;
				info += "\n Android: " + android.os.Build.VERSION.RELEASE;
				info += "\n OS: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
				info += "\n API Level: " + android.os.Build.VERSION.SDK;
				info += "\n Model: " + android.os.Build.MODEL;
				info += "\n Device: " + android.os.Build.DEVICE;
				info += "\n Product: " + android.os.Build.PRODUCT;
				info += "\n CPU: " + android.os.Build.CPU_ABI + " / " + android.os.Build.CPU_ABI2;
				info += "\n Board: " + android.os.Build.BOARD;
				info += "\n Id: " + android.os.Build.ID;
				info += "\n Hardware: " + android.os.Build.HARDWARE;
				info += "\n Serial: " + android.os.Build.SERIAL;
				info += "\n Fingerprint: " + android.os.Build.FINGERPRINT;
				info += "\n Display: " + android.os.Build.DISPLAY;

                info += "\n Stream SDK: "+ Version.majorVersion;
                info += ".5.3";

				Logging.log(Logging.LogLevel.ERROR, getClass().getName(), info);
			} catch(Exception e) {}

			// Encoders and the RTMP stream are static, so only one nanoStream may hold them at a
			// time. This check runs before any field is set, and release() must null them before
			// another instance can be constructed.
			if (vEncoder != null || aEncoder != null || rtmpStream != null) {
				throw new RuntimeException(new IllegalAccessException("Cannot create more than one instance!"));
			}

			// Null ABC_SETTINGS turn the adaptive bitrate control off, audio included.
			ENABLE_ABC_AUDIO = ABC_SETTINGS != null && ABC_SETTINGS.isAudioABCEnabled();

			haveVideo 	 = HAVE_VIDEO;
			haveAudio 	 = HAVE_AUDIO;
			logSettings = LOG_SETTINGS;

			// create a network stream
			if ( haveVideo || haveAudio  ) {
	        	rtmpStream = new RTMPStream();
	        	int result = 0;
	        	try {
		        	String LOG_FILEPATH = LOG_SETTINGS.getLogPath()+"/"+LOG_SETTINGS.getLogFileName();
		        	result = rtmpStream.Create(LICENSE, LOG_FILEPATH, LOG_SETTINGS.getNativeLogLevel(), LOG_SETTINGS.getLogEnabled(), SEND_RTMP?1:0, BACKUP_MP4?1:0);
	        	} catch(Exception e) {
	        		/* do nothing */
	        	}

                // 102 disables the mp4 backup, 101 and 102 are not fatal
                if (result == 102) {
                    BACKUP_MP4 = false;
                }

				// Any result other than 0, 101 or 102 is fatal. The flags are cleared and
				// rtmpStream is set back to null so the single-instance check lets a later
				// constructor try again. No encoder has been created yet at this point.
				if (result != 0 && 102 != result && 101 != result ) {
					haveVideo = false;
					haveAudio = false;
					rtmpStream = null;

					throw new NanostreamException(result, nanoResults.GetDescription(result));
				}

                int sendWidth = VIDEO_WIDTH;
                int sendHeight = VIDEO_HEIGHT;
                if (VIDEO_CROP) {
                    // Only the native layer receives the cropped height. VideoEncoder below still
                    // gets the full VIDEO_HEIGHT together with the VIDEO_CROP flag.
                    sendHeight = VideoEncoder.getCroppedHeight(sendWidth, sendHeight); // the native layer needs the cropped height
                }

                // Passing this registers the instance as the native event listener, so stream
                // events arrive in onNanostreamEvent.
                rtmpStream.Prepare(STREAM_URL, STREAM_NAME, HAVE_VIDEO, VIDEO_WIDTH, sendHeight, VIDEO_FRAMERATE, VIDEO_BITRATE,
									 HAVE_AUDIO, AUDIO_SAMPLE_RATE, AUDIO_BITRATE, AUDIO_CHANNELS,
									 AUTH_USER, AUTH_PASSWORD, SEND_RTMP, BACKUP_MP4, MP4_BACKUP_PATH, this);
			}


			if ( haveAudio  ) {
				aEncoder = new AudioEncoder( AUDIO_CHANNELS, AUDIO_BITRATE, AUDIO_SAMPLE_RATE);
			}

			if ( haveVideo  ) {
				try {
					vEncoder = new VideoEncoder(USE_FRONT_CAMERA, VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_BITRATE, VIDEO_FRAMERATE, VIDEO_KEYFRAME_INTERVAL, PREVIEW_HOLDER, VIDEO_USE_AUTOFOCUS, VIDEO_USE_TORCH, VIDEO_CROP);
				} catch (RuntimeException e) {
					// As for a fatal Create result, the static references are cleared so that a
					// later constructor passes the single-instance check.
					aEncoder = null;
					if (rtmpStream != null) {
						rtmpStream.Release();
						rtmpStream = null;
					}
					throw e;
				}
			}

			listener = EVENT_LISTENER;
			// The only place a Capabilities instance is created, since its constructor is private.
			nanoStreamCapabilities = this.new Capabilities();
			state = EncoderState.CREATED;

			abcSettings = ABC_SETTINGS;
			if (haveVideo  && abcSettings != null) {
				int audioBitrate = 0;
				if (haveAudio) {
					// The audio bitrate is passed to the bitrate control only when audio is
					// enabled, otherwise 0.
					audioBitrate = AUDIO_BITRATE;
				}
				abcControl = new AdaptiveBitrateControl(ABC_SETTINGS, VIDEO_BITRATE, audioBitrate, VIDEO_FRAMERATE);
			}
		}


		/**
		 * Creates new nanoStream object using video and audio settings objects.
		 *
		 * @throws NanostreamException if an error occurs
		 */
		public nanoStream(boolean haveVideo, VideoSettings vSettings, SurfaceHolder previewHolder, boolean haveAudio,
						AudioSettings aSettings, String license, String streamUrl, String streamName, String authUser,
						String authPassword, NanostreamEventListener eventListener, AdaptiveBitrateControlSettings abcSettings,
						Logging.LogSettings logSettings, boolean sendRtmp, boolean recordMp4, String mp4Path) throws NanostreamException {

			this(haveVideo, vSettings.isUseFrontCamera(), vSettings.getResolution().w, vSettings.getResolution().h,
					vSettings.getBitrate(), vSettings.getFrameRate(), vSettings.getKeyFrameInterval(),
					vSettings.isUseAutoFocus(), vSettings.isUseTorch(), vSettings.isCrop(), previewHolder,
					haveAudio, aSettings.getChannels(), aSettings.getBitrate(), aSettings.getSamplerate(),
					license, streamUrl, streamName, authUser, authPassword, eventListener, abcSettings,
					logSettings, sendRtmp, recordMp4, mp4Path);
		}


	    /**
 	   * Creates new nanoStream object using a nanoStreamSettings object.
 	   *
 	   * @param settings            Configuration for nanoStream.
 	   * @throws NanostreamException if an error occurs
 	   */
		public nanoStream(nanoStreamSettings settings) throws NanostreamException {
			this(settings.isHaveVideo(), settings.getVideoSettings(), settings.getPreviewHolder(),
					settings.isHaveAudio(),  settings.getAudioSettings(),
					settings.getLisense(),  settings.getStreamUrl(), settings.getStreamName(), settings.getAuthUser(), settings.getAuthPassword(),
					settings.getEventListener(), settings.getAbcSettings(),
					settings.getLogSettings(), settings.isSendRtmp(), settings.isRecordMp4(), settings.getMp4Path());
		}



		/**
	    * simpler constructor for most configurations of nanoStream
	    *
	    * @param USE_FRONT_CAMERA     set this to true if you want to use the front camera
	    * @param VIDEO_WIDTH          width of the video in pixels
	    * @param VIDEO_HEIGHT         height of video in pixels
	    * @param VIDEO_BIT_RATE           video bit rate in bit/s
	    * @param VIDEO_FRAME_RATE         video frame rate in fps
	    * @param PREVIEW_HOLDER       play video on this surface
	    * @param AUDIO_CHANNELS       number of audio channels
	    * @param LICENSE          licence key
	    * @param STREAM_URL             url of stream on server
	    * @param STREAM_NAME                name of stream on server
	    * @param AUTH_USER              authentication user name
	    * @param AUTH_PASSWORD          authentication password
	    * @param EVENT_LISTENER            listener for RTMP events
	    * @param ABC_SETTINGS adaptive bit rate settings @see AdaptiveBitrateControlSettings
	    * @param LOG_SETTINGS write Log files @see Logging.LogSettings
	    *
	    * @throws NanostreamException if an error occurs
	    */
		public nanoStream(boolean USE_FRONT_CAMERA, int VIDEO_WIDTH, int VIDEO_HEIGHT, int VIDEO_BIT_RATE, int VIDEO_FRAME_RATE, SurfaceHolder PREVIEW_HOLDER, int AUDIO_CHANNELS,
						String LICENSE, String STREAM_URL, String STREAM_NAME, String AUTH_USER, String AUTH_PASSWORD, NanostreamEventListener EVENT_LISTENER,
						AdaptiveBitrateControlSettings ABC_SETTINGS, Logging.LogSettings LOG_SETTINGS  ) throws NanostreamException {

			// Fixed defaults: keyframe interval 5, autofocus on, torch off, no crop, audio always
			// on at 65536 bit/s and 44100 Hz, RTMP sending on, no MP4 backup.
			this(true, USE_FRONT_CAMERA, VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_BIT_RATE, VIDEO_FRAME_RATE, 5, true, false, false, PREVIEW_HOLDER,
					true, AUDIO_CHANNELS, 1024*64, 44100,
					LICENSE, STREAM_URL, STREAM_NAME, AUTH_USER, AUTH_PASSWORD, EVENT_LISTENER, ABC_SETTINGS,
					LOG_SETTINGS, true, false, "");
		}

		/**
	    * simpler constructor for most configurations of nanoStream
	    *
	    * @param HAVE_VIDEO           use video, set to false if instance is only used for audio
	    * @param USE_FRONT_CAMERA     set this to true if you want to use the front camera
	    * @param VIDEO_WIDTH          width of the video in pixels
	    * @param VIDEO_HEIGHT         height of video in pixels
	    * @param VIDEO_BITRATE      video bit rate in bit/s
	    * @param VIDEO_FRAMERATE     video frame rate in fps
	    * @param VIDEO_KEYFRAME_INTERVAL	interval between keyframes
	    * @param VIDEO_USE_AUTOFOCUS		enable autofocus
	    * @param VIDEO_USE_TORCH		enable torch
	    * @param VIDEO_CROP crop the video
	    * @param PREVIEW_HOLDER       play video on this surface
	    * @param HAVE_AUDIO           use audio, set to false if instance is only used for video
	    * @param AUDIO_CHANNELS       number of audio channels
	    * @param AUDIO_BITRATE          audio bit rate in bit/s
	    * @param AUDIO_SAMPLE_RATE      audio sample rate in Hz
	    * @param LICENSE          licence key
	    * @param STREAM_URL             url of stream on server
	    * @param STREAM_NAME                name of stream on server
	    * @param AUTH_USER              authentication user name
	    * @param AUTH_PASSWORD          authentication password
	    * @param EVENT_LISTENER            listener for RTMP events
	    * @param ABC_SETTINGS adaptive bit rate settings @see AdaptiveBitrateControlSettings
	    *
	    * @throws NanostreamException if an error occurs
	    */
		public nanoStream(boolean HAVE_VIDEO, boolean USE_FRONT_CAMERA, int VIDEO_WIDTH, int VIDEO_HEIGHT, int VIDEO_BITRATE, int VIDEO_FRAMERATE, int VIDEO_KEYFRAME_INTERVAL,
						boolean VIDEO_USE_AUTOFOCUS, boolean VIDEO_USE_TORCH, boolean VIDEO_CROP, SurfaceHolder PREVIEW_HOLDER,
						boolean HAVE_AUDIO, int AUDIO_CHANNELS, int AUDIO_BITRATE, int AUDIO_SAMPLE_RATE,
						String LICENSE, String STREAM_URL, String STREAM_NAME, String AUTH_USER, String AUTH_PASSWORD,
						NanostreamEventListener EVENT_LISTENER , AdaptiveBitrateControlSettings ABC_SETTINGS  ) throws NanostreamException {

			// Uses default log settings, sends RTMP and writes no MP4 backup.
			this(HAVE_VIDEO, USE_FRONT_CAMERA, VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_BITRATE, VIDEO_FRAMERATE, VIDEO_KEYFRAME_INTERVAL, VIDEO_USE_AUTOFOCUS, VIDEO_USE_TORCH, VIDEO_CROP, PREVIEW_HOLDER,
					HAVE_AUDIO, AUDIO_CHANNELS, AUDIO_BITRATE, AUDIO_SAMPLE_RATE,
					LICENSE, STREAM_URL, STREAM_NAME, AUTH_USER, AUTH_PASSWORD, EVENT_LISTENER, ABC_SETTINGS,
					new Logging.LogSettings(), true, false, "");
		}



		/**
	    * simpler constructor for most configurations of nanoStream
	    *
	    * @param HAVE_VIDEO           use video, set to false if instance is only used for audio
	    * @param USE_FRONT_CAMERA     set this to true if you want to use the front camera
	    * @param VIDEO_WIDTH          width of the video in pixels
	    * @param VIDEO_HEIGHT         height of video in pixels
	    * @param VIDEO_BITRATE          video bit rate in bit/s
	    * @param VIDEO_FRAMERATE        video frame rate in fps
	    * @param VIDEO_KEYFRAME_INTERVAL	interval between keyframes
	    * @param VIDEO_USE_AUTOFOCUS		enable autofocus
	    * @param VIDEO_USE_TORCH		enable torch
	    * @param VIDEO_CROP crop the video
	    * @param PREVIEW_HOLDER       play video on this surface
	    * @param HAVE_AUDIO           use audio, set to false if instance is only used for video
	    * @param AUDIO_CHANNELS       number of audio channels
	    * @param AUDIO_BITRATE          audio bit rate in bit/s
	    * @param AUDIO_SAMPLE_RATE      audio sample rate in Hz
	    * @param LICENSE          licence key
	    * @param STREAM_URL             url of stream on server
	    * @param STREAM_NAME                name of stream on server
	    * @param AUTH_USER              authentication user name
	    * @param AUTH_PASSWORD          authentication password
	    * @param EVENT_LISTENER            listener for RTMP events
	    * @param ABC_SETTINGS adaptive bit rate settings @see AdaptiveBitrateControlSettings
	    * @param LOG_SETTINGS log settings
	    *
	    * @throws NanostreamException if an error occurs
	    */
		public nanoStream(boolean HAVE_VIDEO, boolean USE_FRONT_CAMERA, int VIDEO_WIDTH, int VIDEO_HEIGHT, int VIDEO_BITRATE, int VIDEO_FRAMERATE, int VIDEO_KEYFRAME_INTERVAL,
						boolean VIDEO_USE_AUTOFOCUS, boolean VIDEO_USE_TORCH, boolean VIDEO_CROP, SurfaceHolder PREVIEW_HOLDER,
						boolean HAVE_AUDIO, int AUDIO_CHANNELS, int AUDIO_BITRATE, int AUDIO_SAMPLE_RATE,
						String LICENSE, String STREAM_URL, String STREAM_NAME, String AUTH_USER, String AUTH_PASSWORD,
						NanostreamEventListener EVENT_LISTENER , AdaptiveBitrateControlSettings ABC_SETTINGS, Logging.LogSettings LOG_SETTINGS ) throws NanostreamException {

			// Sends RTMP and writes no MP4 backup.
			this(HAVE_VIDEO, USE_FRONT_CAMERA, VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_BITRATE, VIDEO_FRAMERATE, VIDEO_KEYFRAME_INTERVAL, VIDEO_USE_AUTOFOCUS, VIDEO_USE_TORCH, VIDEO_CROP, PREVIEW_HOLDER,
					HAVE_AUDIO, AUDIO_CHANNELS, AUDIO_BITRATE, AUDIO_SAMPLE_RATE,
					LICENSE, STREAM_URL, STREAM_NAME, AUTH_USER, AUTH_PASSWORD, EVENT_LISTENER, ABC_SETTINGS,
					LOG_SETTINGS, true, false, "");
		}

        /**
     	*  Initialize nanoStream encoder.
     	*
     	* @throws NanostreamException if an error occurs
     	* @throws IllegalArgumentException if an argument is invalid.
     	* @throws IllegalStateException if an operation is not allowed
     	*/
        public void init() throws NanostreamException, IllegalArgumentException, IllegalStateException {

			// initialize native encoders
			if ( haveVideo ) {
				// Requires the constructor to have created the encoders. Must run before start().
				vEncoder.init( rtmpStream );
			}

			if ( haveAudio ) {
				aEncoder.init( rtmpStream );
			}

			state = EncoderState.INITIALIZED;
        }

		/**
		 * Start internal streams and native encoders and connect to streaming server
		 *
		 * @throws NanostreamException if an error occurs
		 */
		public void start() throws NanostreamException {

			// Resets the bitrate control on every start, so a restart begins from the configured
			// settings rather than from the last recommendation.
			if (abcControl != null) {
				abcControl.Reset(abcSettings);
			}


			// Start connecting, fails if there is no network stream
			int result = nanoResults.N_NOT_INITIALIZED;
			if(rtmpStream != null) {
				result = rtmpStream.Init();
			}

			if ( result != nanoResults.N_OK ) {
				throw new NanostreamException(result, nanoResults.GetDescription(result));
			}

			// Start encoding, audio and video share the same start time
			long StartTimeOffset = System.currentTimeMillis();

			if ( haveVideo && vEncoder != null) {
				// Each encoder starts only if its media type is enabled and the encoder exists.
				vEncoder.start(StartTimeOffset);
			}

			if ( haveAudio && aEncoder != null) {
				aEncoder.start(StartTimeOffset);
			}

			// update state
			state = EncoderState.RUNNING;
		}

		/**
		 * Stop streams and writing to file, but maintain codec state and do not release codecs
		 **/
		public void stop() {
			// stop encoding threads
			if ( haveVideo && vEncoder != null) {
				vEncoder.stop();
			}

			if ( haveAudio && aEncoder != null ) {
				aEncoder.stop();
			}

			// close rtmp connection
			rtmpStream.Close();

			// update state
			state = EncoderState.STOPPED;
		}

		/**
		 * Stop encoding (if necessary), close the stream, release encoder(s), set all references to null, so the nanoStream is ready be garbage-collected
		 **/
		public void release() {

			// The streams are stopped first only when running. After stop() the state is STOPPED,
			// so no second stop happens here.
			if( state.equals((EncoderState.RUNNING)) ) {
				stop();
			}

			// release encoders
			if ( vEncoder != null ) {
				vEncoder.release();
			}

			if ( aEncoder != null ) {
				aEncoder.release();
			}

			// Clearing the static references lets a new nanoStream pass the single-instance check.
			vEncoder = null;
			aEncoder = null;

			// close rtmp connection
			rtmpStream.Close();
			rtmpStream.Release();
			rtmpStream = null;
		}

		/**
		 * Applies the device properties to the video encoder.
		 *
		 * @param props device properties
		 * @throws IllegalStateException if the video encoder was not created
		 */
		public void setDeviceProperties(DeviceProperties props) throws IllegalStateException {

			// Valid only after constructing with video enabled, and before release().
			if (vEncoder == null){
				throw new IllegalStateException (new NullPointerException("Encoder not initialized"));
			}

			vEncoder.setDeviceProperties(props);
		}

		/**
		 * Checks the nanoStream state, usually only used internally.
		 */
		public boolean hasState(EncoderState s) {
			return s.equals(state);
		}

		/**
		 * Toggle between the front and the back camera, no matter what is the current state.
		 *
		 * @throws NanostreamException if an error occurs
		 */
		public void rotateCamera() throws NanostreamException {
			if ( haveVideo && vEncoder != null ) {
				vEncoder.rotateCamera();
			}
		}

		/**
		 * Gets all nanoStream events from native layer and encoders, changes some of them and fires the modified nanoStream events to the listener.
		 */
		@Override
		@SuppressLint("UseValueOf")
		public void onNanostreamEvent(NanostreamEvent event) {
			// statistics events drive the Adaptive Bitrate Control (if configured).

			if (event.GetType() == NanostreamEvent.TYPE_RTMP_STATISTICS && abcSettings != null && abcControl != null) {
                switch(abcSettings.GetMode()) {
                     case QUALITY_DEGRADE: {
                         int bitrate = abcControl.GetRecommendedBitrate(event);
                         if (bitrate != 0) {

                             Logging.log(Logging.LogLevel.ERROR, getClass().getName(),
                                    String.valueOf(abcSettings.GetMode().name()) + ": RecBitrate: " + String.valueOf(bitrate));


                             // Only positive recommendations are applied. A nonzero negative value
                             // is logged but changes nothing.
                             if (bitrate > 0) {
                                 if (rtmpStream != null)	{
                                     // The native send buffer is flushed before the new bitrate
                                     // takes effect, only when the ABC control asks for it.
                                     if (abcControl.GetFlushBuffer())	{
                                         rtmpStream.FlushBuffer();
                                     }
                                 }
                                 Runnable abcr;
                                 if (ENABLE_ABC_AUDIO) {
                                     int audio_bitrate = abcControl.GetRecommendedAudioBitrate(event);
                                     abcr = new ApplySettingsRunnable(bitrate, 0, false, audio_bitrate);
                                 } else {
                                     abcr = new ApplySettingsRunnable(bitrate, 0, false);
                                 }

                                 // Settings are applied on a new thread so the event callback is
                                 // not held up by the encoder.
                                 new Thread(abcr).start();

                             }
                         }
                            break;
                     }
                     case FRAME_DROP:
                     {
                         int bitrate = abcControl.GetRecommendedBitrate(event);
                         abcControl.GetRecommendedFramerate(bitrate);
                         break;
                     }

                     case QUALITY_DEGRADE_AND_FRAME_DROP:
                     {
                           int bitrate = abcControl.GetRecommendedBitrate(event);
	                     int framerate = abcControl.GetRecommendedFramerate(bitrate);

	                     if (framerate != 0 && bitrate != 0) {

	                         Logging.log(Logging.LogLevel.ERROR, getClass().getName(),
	                                 String.valueOf(abcSettings.GetMode().name()) + ": RecBitrate: " + String.valueOf(bitrate));
	                         Logging.log(Logging.LogLevel.ERROR, getClass().getName(),
	                                 String.valueOf(abcSettings.GetMode().name()) + ": RecFramerate:" + String.valueOf(framerate));

	                         // Bitrate and framerate are both applied, with forceframerate set,
	                         // only when the framerate is positive.
	                         if (framerate > 0) {
                                 if (rtmpStream != null)	{
                                     if (abcControl.GetFlushBuffer())	{
                                         rtmpStream.FlushBuffer();
                                     }
                                 }
                                 Runnable abcr;
                                 if (ENABLE_ABC_AUDIO) {
                                     int audio_bitrate = abcControl.GetRecommendedAudioBitrate(event);
                                     abcr = new ApplySettingsRunnable(bitrate, framerate, true, audio_bitrate);
                                 } else {
                                     abcr = new ApplySettingsRunnable(bitrate, framerate, true);
                                 }

                                 new Thread(abcr).start();
	                         }
	                     }
                         break;
                     }
                }
            }

            // Statistics events are never passed on as they are. They are turned into a
            // quality event carrying 0, queued_times, queued_percent and the current
            // video bitrate and framerate. All other events are forwarded unchanged. Both paths
            // require listener to be non-null.
            if (event.GetType() == NanostreamEvent.TYPE_RTMP_STATISTICS) {

                long bytes = event.GetParam2();
                long max_bytes = event.GetParam1();
                long queued_times = event.GetParam3();

                // Queue fill is scaled by 100 twice, so it is in hundredths of a percent. Example:
                // bytes 512 of max_bytes 1024 gives 0.5 * 100 * 100 = 5000. If max_bytes is 0, the
                // double division yields Infinity, or NaN when bytes is also 0, and the cast
                // turns these into Long.MAX_VALUE or 0.
                long queued_percent = (long) (( ( (double)bytes / (double)max_bytes ) * 100.0 ) * 100.0);

                long bitrate = 0;
                long framerate = 0;
                if (vEncoder != null) {
                    // Read from the video encoder's fields. These stay 0 for an audio-only stream.
                    bitrate 	 = vEncoder.bitRate; 	// get bitrate from video encoder
                    framerate 	 = vEncoder.frameRate; 	// get framerate from video encoder
                }

                // forward as quality event
                NanostreamEvent  ev = new NanostreamEvent(NanostreamEvent.TYPE_RTMP_QUALITY, 0, queued_times, queued_percent, bitrate, framerate);
                listener.onNanostreamEvent(ev);
            } else {
                listener.onNanostreamEvent(event);
            }
        }

        /**
         * Returns a nanoStream.Capabilies object.
         *
         * @return A nanoStream.Capabilities object.
         */
        public Capabilities getCapabilities()
        {
            return nanoStreamCapabilities;
        }


        /**
         * Enable/disable torch mode
         *
         * @param on  true to enable. false to disable
         */
        public void toggleTorch(boolean on)
        {
        		if ( haveVideo && vEncoder != null )
        			vEncoder.enableTorch(on);
        }

        public boolean isTorchEnabled()
        {
    		if ( haveVideo && vEncoder != null )
    			return vEncoder.isTorchEnabled();
    		else
    			return false;
        }



        /**
         * Mute audio stream
         */
        public void muteAudio()
        {
        		if ( haveAudio && aEncoder != null )
        			aEncoder.setMute( true );
        }

        /**
         * Unmute audio stream
         */
        public void unmuteAudio()
        {
    		if ( haveAudio && aEncoder != null )
        		aEncoder.setMute( false );
        }

        public boolean isAudioMuted()
        {
        	if ( haveAudio && aEncoder != null)
        		return aEncoder.isMuted();
        	else
        		return false;
        }

        /**
         * abcControl exists only when video is enabled and ABC settings were given at
         * construction.
         */
        public void updateAdaptiveBitrateParameter(AdaptiveBitrateControlSettings abcSettings, int video_bit_rate, int audio_bit_rate, int frame_rate) {
        	abcControl.Reset(abcSettings, video_bit_rate, audio_bit_rate, frame_rate);
        }

        public void updateVideoParameter(int video_width, int video_height, int video_bit_rate, int video_frame_rate) {
        	if ( haveVideo && vEncoder != null ){

	        		// A running stream is stopped and stays stopped; it is not restarted after the
	        		// update. An initialized encoder is deallocated, updated and initialized
	        		// again. In the CREATED state only the parameters change.
	        		if ( state == EncoderState.RUNNING) stop();
				else
				if ( state == EncoderState.INITIALIZED) {
					try {
						vEncoder.deallocate();
					} catch (RuntimeException e) {
						throw new RuntimeException(e);
					}
				}

				vEncoder.update(video_width, video_height, video_bit_rate, video_frame_rate);

				// The state is read again after stop(). A stream that was RUNNING is now STOPPED,
				// so it is not re-initialized here.
				if ( state == EncoderState.INITIALIZED) {
					vEncoder.init(rtmpStream);
				}
        	}
        }

    public void updateAudioParameter(int audio_bit_rate) {
		if ( haveAudio && aEncoder != null ) {

	        		// Same sequence as for video, but the audio encoder is released rather than
	        		// deallocated before the update.
	        		if ( state == EncoderState.RUNNING) stop();
	        		else
			if ( state == EncoderState.INITIALIZED) aEncoder.release();


			aEncoder.update(audio_bit_rate);
	        		if ( state == EncoderState.INITIALIZED) aEncoder.init(rtmpStream);
		}

    }
    public static int getCroppedHeight(int w, int h) {
        Log.d("getCroppedHeight", "old : " + w + "x" + h);
        return VideoEncoder.getCroppedHeight(w,h);
    }


	public static void loadCameraCapabilities(SharedPreferences DEVICE_STORAGE, String MODEL_ID, String VERSION_ID )  throws VideoEncoder.CameraAlreadyInUseException {
		VideoEncoder.loadCameraCapabilities(DEVICE_STORAGE, MODEL_ID, VERSION_ID );
	}

	public static Logging.LogSettings getLogSettings()
	{
		return logSettings;
	}

	public void zoomIn() {
		if ( vEncoder != null )
			vEncoder.zoomIn();
	}

	public void zoomOut() {
		if ( vEncoder != null )
			vEncoder.zoomOut();
	}

	public boolean hasZoom() {
		if ( vEncoder != null )
			return vEncoder.hasZoom();
		return false;
	}

	public List<Integer> getZoomRatios() {
		if ( vEncoder != null )
			return vEncoder.getZoomRatios();
		// Returns null, not an empty list, when there is no video encoder.
		return null;
	}

	public int getMaxZoomFactor() {
		if ( vEncoder != null )
			return vEncoder.getMaxZoomFactor();
		return 0;
	}

	public int getZoom() {
		if ( vEncoder != null )
			return vEncoder.getZoom();
		return 0;
	}

	public int setZoom(int level) {
		if ( vEncoder != null )
			return vEncoder.setZoom(level);
		return 0;
	}

    public boolean isFocusSupported() {
        // Focus areas are offered only when focus lock is enabled and the camera reports at least
        // one focus area.
        if (!ENABLE_FOCUS_LOCK)
            return false;
        if (vEncoder == null)
            return false;
        return vEncoder.getMaxNumFocusAreas() > 0;
    }

	public void setFocusArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y,
                             int previewWidth, int previewHeight, int weight)
	{
        // Requests are silently ignored when focus areas are unsupported.
        if (vEncoder == null || !isFocusSupported())
            return;
		vEncoder.setFocusArea(focusWidth, focusHeight, areaMultiple, x, y, previewWidth, previewHeight, weight);
	}

	public boolean setCameraRotation(Rotation rotation)
	{
		// ENABLE_VIDEO_ROTATE_90_270 is false and never set in this class, so only 0 and 180
		// degrees reach the encoder.
		if (!ENABLE_VIDEO_ROTATE_90_270 && (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270))
			return false;

		if ( vEncoder != null && (Rotation.ROTATION_0 == rotation ||
								Rotation.ROTATION_90 == rotation ||
								Rotation.ROTATION_180 == rotation ||
								Rotation.ROTATION_270 == rotation) ) {

			vEncoder.setCameraOrientation(rotation.getDegrees());
			return true;
		}
		return false;
	}

	/**
	 * Requires a video encoder; there is no null check here.
	 */
	public boolean isOnTheFlyCameraSwitchingAllowed(Resolution r) {
		return vEncoder.isOnTheFlyCameraSwitchingAllowed( r );
	}

	public List<String> getSupportedColorEffects() {
    	  if ( vEncoder != null ) {
    		  return vEncoder.getSupportedColorEffects();
    	  }
    	  // Returns null, not an empty list, when there is no video encoder.
    	  return null;
	}

    public void setColorEffect( String effect ) {
  	  if ( vEncoder != null ) {
  		  vEncoder.setColorEffect(effect);
  	  }
    }
}
