/*
 * Captures camera preview frames, reshapes them into the YUV layout the chosen H.264 MediaCodec
 * encoder takes, and hands each encoded buffer to a native RTMPStream object. The object moves
 * through EncoderState values: the constructor probes the camera (CREATED), init configures and
 * starts the codec (INITIALIZED), start opens the camera and launches the output thread (RUNNING),
 * and stop or deallocate end in STOPPED, after which init must run again. Frames enter on the
 * camera callback thread under lockInput and leave on the StreamingRunnable thread under
 * lockOutput. Every codec or camera rebuild takes lockInput before lockOutput. The SurfaceHolder
 * callback also opens and closes the camera as the preview surface comes and goes.
 */
package net.lanvarel.nanoStream.streamer;

import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import net.lanvarel.nanoStream.streamer.Logging.LogLevel;
import net.dortavo.rtmp.jni.RTMPStream;

class VideoEncoder {
    public static final boolean ALLOW_CAMSWITCH_ONTHEFLY = true;
    public static final boolean BUFFER_OPTIMIZATION = true;
    private static final int COLOR_FormatSurface = 0x7F000789;
    public static final boolean ENABLE_CAMERA_ORIENTATION = true;
    public static final boolean ENABLE_FOCUS = true;
    public static final boolean ENABLE_ROTATION90 = false;
    public static final boolean ENABLE_ZOOM = true;
    /**
     * getCroppedHeight rounds cropped heights to a multiple of this value, so 8 here gives heights
     * such as 360 or 240.
     */
    public static final int ENCODING_HEIGHT_ALIGNMENT = 8;
    public static final boolean FRAMERATE_OPTIMIZATION = true;
    /**
     * Raw camera parameter key that setupCamera reads before changing it, so the old value can be
     * written back if the new parameter set is refused.
     */
    private static final String KEY_VIDEO_SIZE = "video-size";
    private static final String VIDEO_MIME_TYPE = "video/avc";
    /**
     * Static lists shared by all instances, filled once by the first constructor that finds them
     * null; isOnTheFlyCameraSwitchingAllowed compares against them.
     */
    private static List<Resolution> camBack;
    private static List<Resolution> camFront;
    private static VideoEncoder singleton = null;
    /**
     * Static camera index handed to Camera.open: 0 or 1. Each constructor overwrites it for every
     * instance, and rotateCamera toggles it.
     */
    private static int currentCam = 0;
    /**
     * bitRate and frameRate are the values the next codec build uses; initBitRate and
     * initFrameRate are what init restores them to.
     */
    protected int bitRate;
    protected int frameRate;
    private Camera cam;
    private int iFrameInterval;
    private boolean doCrop;
    private boolean useAutoFocus;
    private boolean hasZoom;
    private int currentZoom;
    private int maxZoomFactor;
    private List<Integer> zoomRatios;
    private int numOfFocusAreas;
    /**
     * configWidth and configHeight hold the size asked for, currentWidth and currentHeight the
     * camera preview size actually chosen, and encoderWidth and encoderHeight the codec frame
     * size, whose height may be cropped.
     */
    private int configWidth;
    private int configHeight;
    private int currentWidth;
    private int currentHeight;
    private int encoderWidth;
    private int encoderHeight;
    private DeviceProperties deviceProperties;
    private SurfaceHolder holder;
    private HolderCallback holderCallback;
    private Thread stream;
    private MediaCodec videoCodec;
    /**
     * Both arrays belong to the current codec instance and are fetched again after every rebuild;
     * outputBuffers is also refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private EncoderState state;
    private long startedAt;
    /**
     * Milliseconds between startedAt and the last codec rebuild. It is subtracted from input
     * timestamps so a fresh codec starts near zero and added back to output timestamps so the
     * stream timeline keeps running.
     */
    private long encoderTimeOffset;
    private RTMPStream nativeStream;
    private final StreamingRunnable streamingRunnable;
    private final PreviewFrameCallback previewFrameCallback;
    private final CameraErrorCallback cameraErrorCallback;
    /**
     * lockInput guards queuing frames into the codec and lockOutput guards draining it; code that
     * takes both takes lockInput first.
     */
    private final ReentrantLock lockInput;
    private final ReentrantLock lockOutput;
    /**
     * Last display orientation handed to setCameraOrientation. setupCamera reapplies it to each
     * new camera, and a value of 180 makes preProcessBuffer turn every frame around.
     */
    private int camDegrees;
    /**
     * cameraColorFormat holds an ImageFormat constant, while encoderColorFormat holds a
     * MediaCodecInfo color constant; 0 in either means none was set.
     */
    private int cameraColorFormat;
    private int encoderColorFormat;
    private String encoderCodecName;
    private boolean torchEnabled;
    /**
     * Order of preference when matching the codec's reported color formats; earlier entries win no
     * matter where the codec lists them.
     */
    private int[] preferredEncoderColorFormats;
    /**
     * When true, onPreviewFrame drops frames that arrive faster than frameRate allows.
     */
    private boolean forceFramerate;
    private int frameCount;
    /**
     * Preview callback buffers, all frameBufferSize bytes long. startCamera keeps them while the
     * preview size stays the same and hands the same arrays back to each camera.
     */
    private byte[][] frameBuffer;
    private int frameBufferSize;
    private int initBitRate;
    private int initFrameRate;
    private Matrix mMatrix;

    /**
     * @param USE_FRONT_CAMERA     use the front camera
     * @param WIDTH                width of video
     * @param HEIGHT               height of video
     * @param BITRATE              bitrate of video
     * @param FRAMERATE            framerate of video
     * @param KEYFRAME_INTERVAL    interval between keyframes in seconds
     * @param PREVIEW_HOLDER       holder where to attach the camera preview
     * @param USE_AUTOFOCUS        use autofocus
     * @param USE_TORCH            switch the torch on
     * @param CROP                 crop video
     */
    protected VideoEncoder(boolean USE_FRONT_CAMERA,
                           int WIDTH, int HEIGHT,
                           int BITRATE, int FRAMERATE, int KEYFRAME_INTERVAL,
                           SurfaceHolder PREVIEW_HOLDER,
                           boolean USE_AUTOFOCUS,
                           boolean USE_TORCH,
                           boolean CROP) {
        // The constructor opens camera hardware twice: once to find the nearest preview size and
        // zoom limits, and, only for the first instance, to fill the static resolution lists.
        Logging.log(Logging.LogLevel.INFO, this.getClass().getName(), "constructor");

        // define default values
        bitRate = 300000;
        frameRate = 15;
        iFrameInterval = 5;

        doCrop = false;
        useAutoFocus = false;
        hasZoom = false;
        currentZoom = 0;
        maxZoomFactor = 0;
        zoomRatios = null;
        numOfFocusAreas = 0;
        configWidth = 320;
        configHeight = 240;
        currentWidth = 0;
        currentHeight = 0;

        encoderWidth = 0;
        encoderHeight = 0;

        stream = null;
        startedAt = 0;
        encoderTimeOffset = 0;

        lockInput = new ReentrantLock();
        lockOutput = new ReentrantLock();

        camDegrees = 0;

        preferredEncoderColorFormats = new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
                MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar};

        forceFramerate = true;
        frameCount = 0;
        frameBuffer = null;
        frameBufferSize = 0;

        // Because currentCam is static, this choice also changes which camera any other live
        // instance reopens.
        if (USE_FRONT_CAMERA) {
            currentCam = 1;
        } else {
            currentCam = 0;
        }

        initBitRate = BITRATE;
        initFrameRate = FRAMERATE;
        bitRate = BITRATE;
        frameRate = FRAMERATE;
        iFrameInterval = KEYFRAME_INTERVAL;

        // All three sizes begin at the request. The camera probe below may replace the preview
        // size, and encoderHeight may be cut for cropping.
        currentWidth = WIDTH;
        configWidth = WIDTH;
        encoderWidth = WIDTH;
        currentHeight = HEIGHT;
        configHeight = HEIGHT;
        encoderHeight = HEIGHT;

        //crop the height to 16:9
        if (CROP) {
            // For example, WIDTH 640 and HEIGHT 480 give an encoder height of 640 * 9 / 16 = 360.
            encoderHeight = getCroppedHeight(encoderWidth, encoderHeight);
        }

        // A keyframe interval outside 1 to 10 seconds, such as 0 or 12, falls back to 5.
        if (iFrameInterval > 10 || iFrameInterval < 1) {
            iFrameInterval = 5;
        }

        Camera internCam = null;
        // If opening or querying the camera fails, the requested size and the zoom defaults stay,
        // and any camera that did open is still released below.
        try {
            //check if camera supports resolutions
            internCam = Camera.open(currentCam);
            int[] res = checkPreviewSize(internCam.getParameters(), WIDTH, HEIGHT);
            currentWidth = res[0];
            currentHeight = res[1];
            // These zoom values come from the probe camera. setupCamera reads them again from the
            // camera that is actually used.
            hasZoom = internCam.getParameters().isZoomSupported();
            maxZoomFactor = internCam.getParameters().getMaxZoom();
            zoomRatios = internCam.getParameters().getZoomRatios();
        } catch (Exception e) {
            Logging.log(LogLevel.INFO, this.getClass().getName(), "Constructor: Failed to open camera to check available resolutions");
        }

        if (internCam != null) {
            internCam.release();
        }

        // Only stored here; init is what registers the surface callback on it.
        this.holder = PREVIEW_HOLDER;

        streamingRunnable = new StreamingRunnable();

        state = EncoderState.CREATED;

        previewFrameCallback = new PreviewFrameCallback();
        cameraErrorCallback = new CameraErrorCallback();

        cameraColorFormat = 0;
        encoderColorFormat = 0;
        encoderCodecName = "";

        // No camera is open yet; setupCamera turns the torch on with the camera.
        torchEnabled = USE_TORCH;

        doCrop = CROP;
        useAutoFocus = USE_AUTOFOCUS;

        mMatrix = new Matrix();


        // Camera.open here is outside any try, so a camera that cannot be opened makes the
        // constructor throw. Only the first instance pays this cost, because the lists are static.
        if (camBack == null || camFront == null) {
            camBack = new ArrayList<Resolution>();
            camFront = new ArrayList<Resolution>();
            //prepare cam
            Camera c;
            c = Camera.open(0);
            Collections.addAll(camBack, listResolutions(c));
            c.release();
            if (Camera.getNumberOfCameras() > 1) {
                c = Camera.open(1);
                Collections.addAll(camFront, listResolutions(c));
                c.release();
            } else {
                //no second camera. add dummy to only selectable resolution
                camFront.add(new Resolution(0, 0));
            }
        }

    }

    public void setDeviceProperties(DeviceProperties deviceProperties) {
        this.deviceProperties = deviceProperties;
    }

    //derive the height from Width to get to 16:9
    protected static int getCroppedHeight(final int oldWidth, final int oldHeight) {
        // Rounds width * 9 / 16 to the nearest multiple of 8, with halves rounding up. Examples:
        // width 400 gives 225, remainder 1, so 224. Width 424 gives 238, remainder 6, so 240.
        // Width 1 gives 0, which becomes 8. The result is then capped at oldHeight, so 320x176
        // yields 176 and not the rounded 184; the output is 16:9 only when the source is tall
        // enough.
        int newHeight = oldWidth * 9 / 16;
        //round the height to the nearest multiple of ENCODING_HEIGHT_ALIGNMENT
        final int ENCODING_HEIGHT_ALIGNMENT_MOD = newHeight % ENCODING_HEIGHT_ALIGNMENT;
        if (ENCODING_HEIGHT_ALIGNMENT_MOD != 0) {
            final int ENCODING_HEIGHT_ALIGNMENT_DIV2 = ENCODING_HEIGHT_ALIGNMENT >> 1;
            if (ENCODING_HEIGHT_ALIGNMENT_MOD >= ENCODING_HEIGHT_ALIGNMENT_DIV2) {
                newHeight += ENCODING_HEIGHT_ALIGNMENT - ENCODING_HEIGHT_ALIGNMENT_MOD;
            } else {
                newHeight -= ENCODING_HEIGHT_ALIGNMENT_MOD;
            }
        }

        // ensure that new height is greater than 0 and usable by codec
        newHeight = newHeight > 0 ? newHeight : ENCODING_HEIGHT_ALIGNMENT;
        // ensure that new height is smaller or equal to the old height
        newHeight = Math.min(newHeight, oldHeight);

        return newHeight;
    }

    /**
     * Proceeds only from CREATED or STOPPED. Both locks are held so that no frame is queued and no
     * output is drained while the codec is created. Each codec step has its own try, so a failure
     * is logged rather than thrown. The state becomes INITIALIZED only when the buffer arrays are
     * fetched; otherwise it stays as it was.
     */
    public void init(RTMPStream nativeInterface) {
        lockInput.lock();
        try {
            lockOutput.lock();
            try {
                Logging.log(LogLevel.INFO, this.getClass().getName(), "init");

                //check if we can begin initiation if not an error would be thrown
                if (state.equals(EncoderState.RUNNING)) {
                    throw new RuntimeException(new IllegalStateException("VideoEncoder already started."));
                }
                if (state.equals(EncoderState.INITIALIZED)) {
                    throw new RuntimeException(new IllegalStateException("VideoEncoder already initialized."));
                }
                if (state.equals(EncoderState.INITIALIZED)) {
                    throw new RuntimeException(new IllegalStateException("VideoEncoder already initialized."));
                }

                nativeStream = nativeInterface;

                // Rates set by applySettings are discarded here; only update() changes the initial
                // values.
                bitRate = initBitRate;
                frameRate = initFrameRate;

                Logging.log(Logging.LogLevel.DEBUG, "Init", currentWidth + "x" + currentHeight + ":" + frameRate + "fps:" + bitRate);

                // Any earlier callback is removed first, so the holder never carries two of this
                // encoder's callbacks at once.
                if (holder != null) {
                    if (holderCallback != null) {
                        holder.removeCallback(holderCallback);
                        holderCallback = null;
                    }
                    holderCallback = new HolderCallback();
                    holder.addCallback(holderCallback);

                    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                }

                try {
                    initEncoder();
                } catch (Exception e) {
                    Logging.log(LogLevel.ERROR, "VideoCodec", "InitEncoder threw exception", e);
                }

                // If initEncoder left videoCodec null, the NullPointerException from this call and
                // from the buffer fetch below are both caught and logged, and the state does not
                // advance.
                try {
                    videoCodec.start();
                } catch (Exception e) {
                    Logging.log(LogLevel.ERROR, "VideoCodec", "Start threw exception", e);
                }

                try {
                    inputBuffers = videoCodec.getInputBuffers();
                    outputBuffers = videoCodec.getOutputBuffers();
                    state = EncoderState.INITIALIZED;
                } catch (Exception e) {
                    Logging.log(LogLevel.ERROR, "VideoCodec", "Get buffers threw exception.");
                }
            } finally {
                lockOutput.unlock();
            }
        } finally {
            lockInput.unlock();
        }
    }

    /**
     * Tears down whatever is running, since both stop and deallocate end in STOPPED, so the
     * condition below always holds afterwards. A value of 0 or less keeps the old setting. The new
     * size reaches the camera at the next setupCamera, and the codec at the next init; update
     * itself does not restart anything.
     */
    protected void update(int width, int height, int bitrate, int fps) {
        //stop or deallocate first, so the new values can be applied
        if (state == EncoderState.RUNNING) {
            stop();
        } else if (state == EncoderState.INITIALIZED) {
            deallocate();
        }

        if (state == EncoderState.CREATED || state == EncoderState.STOPPED) {
            if (bitrate > 0) {
                this.bitRate = bitrate;
                this.initBitRate = bitrate;
            }

            if (fps > 0) {
                this.frameRate = fps;
                this.initFrameRate = fps;
            }

            //calculate new size with given values
            if (width > 0) {
                currentWidth = width;
                configWidth = width;
            }
            if (height > 0) {
                currentHeight = height;
                configHeight = height;
            }
        }
    }

    /**
     * The encoder size is rebuilt from the current preview size every time, so a changed preview
     * size or crop flag takes effect here. It first tries the codec name and color format that
     * worked before. Only if that fails does it scan the codec list.
     */
    private void initEncoder() {
        encoderWidth = currentWidth;
        encoderHeight = currentHeight;
        if (doCrop) {
            //crop the height to 16:9
            encoderHeight = getCroppedHeight(encoderWidth, encoderHeight);
        }

        Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "initEncoder: " + encoderWidth + "x" + encoderHeight);

        MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, encoderWidth, encoderHeight);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

        // Default color format, overwritten below when the codec reports one from
        // preferredEncoderColorFormats.
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

        boolean oldEncoder = false;
        if (encoderColorFormat != 0 && !"".equalsIgnoreCase(encoderCodecName)) {
            try {
                videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderColorFormat);
                videoCodec = MediaCodec.createByCodecName(encoderCodecName);
                videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                oldEncoder = true;
                Logging.log(LogLevel.INFO, "VideoEncoder", "Initialized video encoder using old values");
            } catch (Exception e) {
                Logging.log(LogLevel.INFO, "VideoEncoder", "Failed to initialize using old encoder values", e);
            }
        }

        if (!oldEncoder) {
            // Cleared so the loops below can use 0 to mean that no preferred format has matched
            // yet.
            encoderColorFormat = 0;

            int numCodecs = MediaCodecList.getCodecCount();
            MediaCodecInfo codecInfo = null;
            int[] colorFormats = null;
            boolean found = false;
            // Takes the first encoder that lists video/avc, skipping the one codec named in the
            // check below. found is set before creation is tried, so a failed creation still ends
            // the scan.
            for (int i = 0; i < numCodecs && !found; i++) {
                codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (!codecInfo.isEncoder() || codecInfo.getName().equals("OMX.google.h264.encoder")) {
                    //no software encoder
                    continue;
                }
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    if (!type.equals(VIDEO_MIME_TYPE)) {
                        continue;
                    }
                    found = true;

                    try {
                        String codecName = codecInfo.getName();
                        encoderCodecName = codecName;
                        if (encoderCodecName != null) {
                            Logging.log(LogLevel.INFO, "VideoEncoder", "Encoder : " + encoderCodecName);
                        }
                        videoCodec = MediaCodec.createByCodecName(codecName);

                        MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(VIDEO_MIME_TYPE);
                        Logging.log(LogLevel.INFO, "VideoEncoder", "Capabilities: " + cap + ", colorFormats: " + Arrays.toString(cap.colorFormats));
                        colorFormats = cap.colorFormats;

                    } catch (Exception e) {
                        Logging.log(LogLevel.ERROR, "VideoEncoder", "Failed creating encoder", e);
                    }
                    break;

                }
            }

            // Fallback when the scan made no codec: the platform picks any AVC encoder, and
            // colorFormats stays null so the default format set above is kept.
            if (videoCodec == null) {
                try {
                    videoCodec = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
                } catch (Exception e) {
                    Logging.log(LogLevel.ERROR, "VideoEncoder", "Failed creating encoder", e);
                }
            }


            if (colorFormats != null) {
                // The outer loop walks the preference list, so preference order decides. For
                // example, a codec listing Planar before SemiPlanar still gets SemiPlanar.
                for (int prefFormat : preferredEncoderColorFormats) {
                    for (int colorFormat : colorFormats) {
                        if (colorFormat == prefFormat) {
                            encoderColorFormat = colorFormat;
                            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderColorFormat);
                            Logging.log(LogLevel.INFO, "VideoEncoder", "Found preferred color format: " + encoderColorFormat);
                            break;
                        }
                    }
                    if (encoderColorFormat != 0) {
                        break;
                    }
                }
            }

            if (encoderColorFormat == 0) {
                Logging.log(LogLevel.ERROR, "VideoEncoder", "Could not find suitable color format, trying standard mediaformat");
            }


            try {
                Logging.log(LogLevel.INFO, "VideoEncoder", "Resolution: " + encoderWidth + "x" + encoderHeight);
                // The scaling mode is set before configure, which is the order this call needs.
                videoCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                Logging.log(LogLevel.ERROR, "VideoCodec", "Could not find suitable color format", e);
            }
        }
    }

    /**
     * ********************************** CAMERA *****************************************
     */
    protected Camera.Parameters getCurrentCameraParameters() {
        if (cam != null) {
            return cam.getParameters();
        } else {
            throw new IllegalStateException(new NullPointerException("There is no camera, yet."));
        }
    }

    /**
     * Starts the camera preview and the output thread
     */
    public void start(long startedTimestamp) {
        if (state.equals(EncoderState.CREATED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder is not initialized yet. Call init() before starting."));
        } else if (state.equals(EncoderState.STOPPED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder has been stoped recently. Call init() before starting again."));
        } else if (state.equals(EncoderState.RUNNING)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder already started."));
        }

        if (state.equals(EncoderState.STOPPED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder has been stoped recently. Call init() before starting again."));
        } else if (state.equals(EncoderState.RUNNING)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder already started."));
        }
        Logging.log(Logging.LogLevel.INFO, this.getClass().getName(), "starting");

        startedAt = startedTimestamp;
        encoderTimeOffset = 0;
        frameCount = 0;

        if (cam == null) {
            try {
                createCamera();
                setupCamera();
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.ERROR, this.getClass().getName(), "start: Failed to get camera device", e);
            }
        }

        if (cam != null) {
            startCamera(previewFrameCallback, cameraErrorCallback);
        }

        // The runnable's flag is reset before the thread starts, so a runnable stopped earlier
        // loops again.
        if (stream == null) {
            streamingRunnable.start();
            stream = new Thread(streamingRunnable);
            stream.start();
        } else {
            Logging.log(Logging.LogLevel.DEBUG, "Output-Thread", "Der Thread wurde bereits gestartet");
        }

        state = EncoderState.RUNNING;

        Logging.log(Logging.LogLevel.INFO, this.getClass().getName(), "started");
    }

    /**
     * A new bitrate or framerate takes effect at once only while RUNNING, by rebuilding the codec.
     * Otherwise it waits for the next configuration, and init replaces it with the initial values.
     * forceFramerate can only be switched on here; setForceFramerate turns it off.
     */
    public void applySettings(Integer bitrate, Integer framerate, Boolean forceFramerate) {
        // The new values are stored before locking, so even when the method returns early, the
        // next initEncoder uses them.
        if (framerate != null) {
            this.frameRate = framerate;
        }
        if (bitrate != null) {
            this.bitRate = bitrate;
        }
        if (forceFramerate != null && forceFramerate) {
            this.forceFramerate = forceFramerate;
        }


        lockInput.lock();
        try {
            lockOutput.lock();
            try {
                // The codec can only be rebuilt safely here because both locks keep the frame and
                // output threads out until the new buffers are in place.
                if (!state.equals(EncoderState.RUNNING)) {
                    return;
                }

                if (cam != null) {
                    // Removing the callback stops frames from reaching the codec while it is
                    // rebuilt.
                    cam.setPreviewCallback(null);
                }

                try {
                    videoCodec.stop();
                    videoCodec.release();
                } catch (Exception e) {
                    Logging.log(LogLevel.ERROR, "applyBitrate", "MediaCodec::stop threw exception", e);
                }

                try {
                    initEncoder();
                } catch (Exception e) {
                    Logging.log(LogLevel.ERROR, "applyBitrate", "InitEncoder threw exception", e);
                }

                try {
                    videoCodec.start();
                } catch (Exception e) {
                    Logging.log(LogLevel.ERROR, "applyBitrate", "MediaCodec::start threw exception", e);
                }

                // For example, a rebuild 10 s after start makes the offset 10000 ms. New input
                // timestamps start again near 0, and flushBufferToOutput adds the 10000 back.
                encoderTimeOffset = System.currentTimeMillis() - startedAt;
                frameCount = 0;
                inputBuffers = videoCodec.getInputBuffers();
                outputBuffers = videoCodec.getOutputBuffers();

                if (cam != null) {
                    // This is a new callback instance, so the frame-drop history starts from zero.
                    // Removing the callback above dropped the queued buffers, so they go back too.
                    for (byte[] buffer : frameBuffer) {
                        cam.addCallbackBuffer(buffer);
                    }
                    cam.setPreviewCallbackWithBuffer(new PreviewFrameCallback());
                }
            } finally {
                lockOutput.unlock();
            }
        } finally {
            lockInput.unlock();
        }
    }

    /**
     * Closes the camera and releases the encoder of an initialized encoder that is not running.
     */
    public void deallocate() {
        if (state.equals(EncoderState.RUNNING)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder is started. Better call stop()."));
        } else if (state.equals(EncoderState.STOPPED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder is stopped. No need to deallocate."));
        } else if (state.equals(EncoderState.CREATED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder is not initialized yet. No need to deallocate."));
        }

        closeCamera();

        if (videoCodec != null) {
            try {
                videoCodec.stop();
            } catch (IllegalStateException e) {
            }
            videoCodec.release();
            videoCodec = null;
        }

        state = EncoderState.STOPPED;
    }

    /**
     * Stops the output thread and the encoder
     */
    public void stop() {
        lockInput.lock();
        try {
            lockOutput.lock();
            try {
                if (state.equals(EncoderState.CREATED) || state.equals(EncoderState.INITIALIZED)) {
                    throw new IllegalStateException("VideoEncoder is not started yet.");
                } else if (state.equals(EncoderState.STOPPED)) {
                    throw new IllegalStateException("VideoEncoder is already stopped.");
                }

                Logging.log(Logging.LogLevel.INFO, this.getClass().getName(), "Stopping");

                if (cam != null) {
                    cam.setPreviewCallback(null);
                    cam.setErrorCallback(null);
                }

                // The output thread uses tryLock with a 5 ms timeout. While this method holds
                // lockOutput, it keeps failing to get the lock, sees the stopped flag and ends.
                // That is what lets the busy wait below finish.
                streamingRunnable.stop();

                while (stream != null && stream.isAlive()) {
                }

                if (videoCodec != null) {
                    videoCodec.stop();
                    videoCodec.release();
                }

                stream = null;

                state = EncoderState.STOPPED;

                Logging.log(Logging.LogLevel.INFO, this.getClass().getName(), "Stopped");
            } finally {
                lockOutput.unlock();
            }
        } finally {
            lockInput.unlock();
        }
    }

    /**
     * Leaves the object STOPPED with no camera and no codec reference, whichever state it started
     * in, and clears the static singleton field.
     */
    public void release() {
        Logging.log(Logging.LogLevel.INFO, this.getClass().getName(), "Releasing");

        if (is(EncoderState.RUNNING)) {
            stop();
        } else if (is(EncoderState.INITIALIZED)) {
            deallocate();
        }

        closeCamera();
        videoCodec = null;

        state = EncoderState.STOPPED;

        singleton = null;

        Logging.log(LogLevel.INFO, this.getClass().getName(), "Released");
    }

    /**
     * Switches between front and back camera at runtime. The camera is closed and opened again.
     */
    public void rotateCamera() throws NanostreamException {
        if (Camera.getNumberOfCameras() < 2) {
            throw new NanostreamException(nanoResults.N_CAMERA_NOSECOND, nanoResults.GetDescription(nanoResults.N_CAMERA_NOSECOND));
        }
        Logging.log(Logging.LogLevel.INFO, this.getClass().getName(), "Flipping cam");

        boolean init = false;

        closeCamera();


        if (currentCam == 0) {
            currentCam = 1;
        } else {
            currentCam = 0;
        }

        createCamera();
        setupCamera();

        if (is(EncoderState.RUNNING)) {
            startCamera(previewFrameCallback, cameraErrorCallback);
        } else {
            startCamera(null, cameraErrorCallback);
        }

        if (init) {
            init(nativeStream);
        }
    }

    public void setCameraPreview(SurfaceHolder holder) {
        Logging.log(LogLevel.INFO, this.getClass().getName(), "camera preview set");
        this.holder = holder;
    }

    public boolean is(EncoderState e) {
        return this.state.equals(e);
    }

    /**
     * Keeps preview sizes whose width is a multiple of 16 and height a multiple of 8, up to
     * 1280x720. If the smallest kept size is not first, the whole list is reversed. For example,
     * [1280x720, 640x480, 320x240] finds the smallest at position 2 and becomes [320x240, 640x480,
     * 1280x720], while a list already in ascending order stays unchanged. An unopened camera
     * yields an empty array.
     */
    public Resolution[] listResolutions() {
        if (cam != null) {
            List<Resolution> possible = new ArrayList<Resolution>();
            List<Camera.Size> sizes = cam.getParameters().getSupportedPreviewSizes();


            // the sizes are not necessarily listed largest first,
            // so look for the smallest format
            Camera.Size lastSmallest = null; //the smallest format
            int lastSmallestPos = 0;    //its position in the list
            int i = 0;
            for (Camera.Size sz : sizes) {
                if (sz.width % 16 == 0 && sz.height % 8 == 0 && sz.width <= 1280 && sz.height <= 720) {
                    possible.add(new Resolution(sz.width, sz.height));

                    if (lastSmallest == null || lastSmallest.height > sz.height || lastSmallest.width > sz.width) {
                        lastSmallest = sz;
                        lastSmallestPos = i;
                    }
                    i++;
                }

            }
            if (lastSmallestPos > 0) {
                //reverse the order so the smallest come first
                Collections.reverse(possible);
            }

            Resolution[] res = new Resolution[possible.size()];
            return possible.toArray(res);
        } else {
            return new Resolution[0];
        }
    }

    /**
     * Same filtering and ordering as the method above, but for a camera passed in, which is how
     * the constructor fills the static lists from probe cameras.
     */
    public Resolution[] listResolutions(Camera cam) {
        if (cam != null) {
            List<Resolution> possible = new ArrayList<Resolution>();
            List<Camera.Size> sizes = cam.getParameters().getSupportedPreviewSizes();


            // the sizes are not necessarily listed largest first,
            // so look for the smallest format
            Camera.Size lastSmallest = null; //the smallest format
            int lastSmallestPos = 0;    //its position in the list
            int i = 0;
            for (Camera.Size sz : sizes) {
                if (sz.width % 16 == 0 && sz.height % 8 == 0 && sz.width <= 1280 && sz.height <= 720) {
                    possible.add(new Resolution(sz.width, sz.height));

                    if (lastSmallest == null || lastSmallest.height > sz.height || lastSmallest.width > sz.width) {
                        lastSmallest = sz;
                        lastSmallestPos = i;
                    }
                    i++;
                }

            }
            if (lastSmallestPos > 0) {
                //reverse the order so the smallest come first
                Collections.reverse(possible);
            }

            Resolution[] res = new Resolution[possible.size()];
            return possible.toArray(res);
        } else {
            return new Resolution[0];
        }
    }

    /**
     * Needs an open camera; with cam null this throws NullPointerException.
     */
    public List<Integer> listFramerates() {
        return this.cam.getParameters().getSupportedPreviewFrameRates();
    }

    public boolean hasZoom() {
        return hasZoom;
    }

    /**
     * Steps one zoom index at a time, never beyond 0 or maxZoomFactor; both methods need an open
     * camera.
     */
    public void zoomIn() {
        if (cam.getParameters().getZoom() < maxZoomFactor) {
            zoomTo(cam.getParameters().getZoom() + 1);
        }
    }

    public void zoomOut() {
        if (cam.getParameters().getZoom() > 0) {
            zoomTo(cam.getParameters().getZoom() - 1);
        }
    }

    /**
     * try to change the new value of zoom
     *
     * @param newZoomFactor
     * @return the value after check if it was posible to change the zoom
     */
    private int zoomTo(int newZoomFactor) {
        // Returns -1 below zero and -2 above maxZoomFactor, without touching the camera. Otherwise
        // currentZoom keeps the new index, so closeCamera and setupCamera can carry it to a
        // reopened camera, and the camera's own zoom value is returned.
        if (newZoomFactor < 0) {
            return -1;
        } else if (newZoomFactor > maxZoomFactor) {
            return -2;
        } else {
            Logging.log(Logging.LogLevel.INFO, "Zoom", "newZoom: " + newZoomFactor + " oldZoom: " + cam.getParameters().getZoom());
            if (newZoomFactor != cam.getParameters().getZoom() && cam != null && hasZoom) {
                Camera.Parameters params = cam.getParameters();
                params.setZoom(newZoomFactor);
                currentZoom = params.getZoom();
                try {
                    cam.setParameters(params);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            return cam.getParameters().getZoom();
        }

    }

    public int getMaxZoomFactor() {
        return this.maxZoomFactor;
    }

    public List<Integer> getZoomRatios() {
        return zoomRatios;
    }

    public int getZoom() {
        if (cam != null && cam.getParameters().isZoomSupported()) {
            return cam.getParameters().getZoom();
        }
        return 0;
    }

    public int setZoom(int zoom) {
        return zoomTo(zoom);
    }

    public int getMaxNumFocusAreas() {
        return numOfFocusAreas;
    }

    /**
     * Maps camera focus coordinates, which run from -1000 to 1000 on both axes, into view pixels:
     * mirror, rotate, scale by half the view size over 1000, then shift to the view centre. For
     * example, with no mirror, rotation 0 and a 640x480 view, the driver point (1000, 1000)
     * becomes (1000 * 0.32 + 320, 1000 * 0.24 + 240) = (640, 480).
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation, int viewWidth, int viewHeight) {

        matrix.setScale(mirror ? -1 : 1, 1);

        matrix.postRotate(displayOrientation);

        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);

        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    /**
     * max is tested first, so when max is below min the result is max. For example, an area 150
     * wide in a 100-wide preview gets max -50, and left becomes -50.
     */
    public static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    public static void rectFToRect(RectF rectF, Rect rect) {
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /**
     * Inverts the driver-to-view matrix into mMatrix so that a tap rectangle in view pixels can be
     * turned into driver coordinates. The rotation is always 180, and mirroring applies to camera
     * index 1. For example, a 100 focus size with multiple 1.5 gives a 150x150 box. A tap at (50,
     * 50) on the back camera in a 640x480 preview clamps to (0, 0, 150, 150), which maps to (531,
     * 375, 1000, 1000).
     */
    private void calculateTapArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, Rect rect) {
        if (this.mMatrix != null) {
            Matrix matrix = new Matrix();
            prepareMatrix(matrix, currentCam == 1, 180, previewWidth, previewHeight);

            // Need mMatrix for conversion from View coordinates to camera coordinates.
            matrix.invert(mMatrix);
        }

        int areaWidth = (int) (focusWidth * areaMultiple);
        int areaHeight = (int) (focusHeight * areaMultiple);
        int left = clamp(x - areaWidth / 2, 0, previewWidth - areaWidth);
        int top = clamp(y - areaHeight / 2, 0, previewHeight - areaHeight);
        RectF rectF = new RectF(left, top, left + areaWidth, top + areaHeight);

        mMatrix.mapRect(rectF);

        rectFToRect(rectF, rect);
    }

    /**
     * Does nothing unless setupCamera found that the camera supports focus areas. Focus is
     * cancelled and auto mode is committed before the area is set. After a successful focus, the
     * callback clears the areas and returns to continuous video focus, or to auto focus when that
     * is not offered.
     */
    public void setFocusArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, int weight) {
        if (numOfFocusAreas > 0) {
            Rect rect = new Rect();
            calculateTapArea(focusWidth, focusHeight, areaMultiple, x, y, previewWidth, previewHeight, rect);

            //remove old settings
            cam.cancelAutoFocus();

            //set new ones
            Camera.Parameters params = cam.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            if (params.getMaxNumDetectedFaces() < 1) {
                try {
                    cam.stopFaceDetection();
                } catch (Exception e) {
                    Log.d("VideoEncoder", e.getMessage(), e);
                }
            }

            cam.setParameters(params);

            // This change is only committed by the setParameters call in the area branch below.
            if (params.isAutoExposureLockSupported()) {
                params.setAutoExposureLock(false);
            }

            if (!params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) &&
                    !params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO) &&
                    !params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) &&
                    !params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) &&
                    !params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_FIXED)) {

                cam.autoFocus(null);
            } else {
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();

                // The same single weighted rectangle is used for metering when the camera supports
                // metering areas.
                focusAreas.add(new Camera.Area(rect, weight));

                //set driver focus area to fixed value
                params.setFocusAreas(focusAreas);

                if (params.getMaxNumMeteringAreas() > 0) {
                    params.setMeteringAreas(focusAreas);
                }

                try {
                    cam.setParameters(params);

                    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            Log.d("VideoEncoder", "autofocus complete: " + success);
                            if (success) {
                                Camera.Parameters param = camera.getParameters();

                                param.setFocusAreas(null);
                                param.setMeteringAreas(null);
                                List<String> focusModes = param.getSupportedFocusModes();
                                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                                    Logging.log(Logging.LogLevel.DEBUG, "VideoEncoder", "set Focus Mode to FOCUS_MODE_CONTINUOS_VIDEO");
                                    param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                    Logging.log(Logging.LogLevel.DEBUG, "VideoEncoder", "set Focus Mode to FOCUS_MODE_AUTO");
                                    param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                }

                                try {
                                    camera.setParameters(param);
                                } catch (RuntimeException e) {
                                    Logging.log(Logging.LogLevel.DEBUG, "VieoEncoder", "Failed to set Camera Parameters onAutoFocus callback", e);
                                }
                            }
                        }
                    };

                    try {
                        cam.autoFocus(autoFocusCallback);
                        Log.d("VideoEncoder", "autofocus started");
                    } catch (RuntimeException e) {
                        // Calling the callback with false means no parameters are changed, so the
                        // focus areas just set stay in place.
                        autoFocusCallback.onAutoFocus(false, cam);
                        Log.e("VideoEncoder", "runtime exception from autoFocus");
                        e.printStackTrace();
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Clearing the focus areas lets the camera choose its own focus targets; without focus-area
     * support this does nothing.
     */
    public void setDriverIsFreeToSelectFocusTargets() {
        if (numOfFocusAreas > 0) {
            Camera.Parameters params = cam.getParameters();
            params.setFocusAreas(null);
            cam.setParameters(params);
        }
    }

    /**
     * Returns a new array holding the first length bytes of input in reverse order; for example,
     * [1, 2, 3] becomes [3, 2, 1]. For a row-major plane, reversing the bytes turns the image
     * through 180 degrees.
     */
    public byte[] rotatePlane(byte[] input, int length, int type) {
        byte[] output = new byte[length];
        int pos = length - 1;
        for (int i = 0; i < length; i++) {
            output[i] = input[pos--];
        }

        return output;
    }

    public byte[] rotate(byte[] frame) {
        // tmp wraps the caller's array, so the puts below overwrite the input frame with the
        // rotated data before it is copied into newBuffer. Formats other than the two handled
        // return the input unchanged.
        ByteBuffer tmp = ByteBuffer.wrap(frame);

        tmp.clear();

        byte[] newBuffer = frame;

        if (cameraColorFormat == ImageFormat.YV12) {
            newBuffer = new byte[frame.length];
            byte[] y_buffer = new byte[frame.length / 2];
            byte[] v_buffer = new byte[frame.length / 4];
            byte[] u_buffer = new byte[frame.length / 4];

            tmp.get(y_buffer, 0, frame.length / 2);
            tmp.get(v_buffer, 0, frame.length / 4);
            tmp.get(u_buffer, 0, frame.length / 4);

            rotatePlane(y_buffer, y_buffer.length, 1);
            rotatePlane(v_buffer, v_buffer.length, 1);
            rotatePlane(u_buffer, u_buffer.length, 1);

            tmp.clear();
            tmp.put(y_buffer);
            tmp.put(v_buffer);
            tmp.put(u_buffer);

            tmp.clear();
            tmp.get(newBuffer);
        } else if (cameraColorFormat == ImageFormat.NV21) {
            newBuffer = new byte[frame.length];
            // NV21 holds two thirds luma and one third interleaved chroma. For 640x480 the frame
            // is 460800 bytes: 307200 of Y and 153600 of chroma.
            byte[] y_buffer = new byte[frame.length / 3 * 2];
            byte[] uv_buffer = new byte[frame.length / 3];

            tmp.position(0);
            tmp.get(y_buffer);
            tmp.get(uv_buffer);

            y_buffer = rotatePlane(y_buffer, y_buffer.length, 1);

            // Reversing the interleaved chroma both turns it around and flips the byte order in
            // each pair, so VU pairs come out as UV. preProcessBuffer allows for this by flipping
            // swapUV.
            uv_buffer = rotatePlane(uv_buffer, uv_buffer.length, 1);

            tmp.clear();
            tmp.put(y_buffer);
            tmp.put(uv_buffer);

            tmp.clear();

            tmp.get(newBuffer);

        }
        return newBuffer;
    }

    /**
     * Only NV21 is handled; for any other format the result is an all-zero array the size of the
     * input. Each output row is one source column read from the bottom row up, which turns the
     * image clockwise and yields a currentHeight x currentWidth frame. Chroma pairs are taken from
     * even columns, reading from the last chroma row upward. For a 4x2 luma plane, column 0 gives
     * frame[4] and then frame[0].
     */
    public byte[] rotate90(byte[] frame, boolean swapUV) {
        final int cameraColorFormat = this.cameraColorFormat;
        byte[] newFrame = new byte[frame.length];
        try {
            if (cameraColorFormat == ImageFormat.NV21) {
                int offsetU = 1;
                int offsetV = 0;
                if (swapUV) {
                    //swap UV without changing buffer content
                    offsetU = 0;
                    offsetV = 1;
                }

                int count = 0;
                int countUV = currentWidth * currentHeight;
                int uvOffset = countUV;
                int uvStart = frame.length - currentWidth;
                int srcStart = (currentHeight - 1) * currentWidth;
                for (int j = 0; j < currentWidth; j++) {
                    // srcStart + j is column j of the bottom luma row, and each step back by
                    // currentWidth moves one row up until row 0.
                    for (int i = j + srcStart; i >= 0; i -= currentWidth) {
                        newFrame[count++] = frame[i];
                    }
                    if (j % 2 == 0) {
                        for (int i = (uvStart + j); i >= uvOffset; i -= currentWidth) {
                            newFrame[countUV++] = frame[i + offsetU];
                            newFrame[countUV++] = frame[i + offsetV];
                        }
                    }


                }
            }
        } catch (Exception e) {
            Logging.log(LogLevel.ERROR, e.getClass().toString(), e.getMessage());
        }
        return newFrame;
    }

    /**
     * The mirror of rotate90: each output row is one source column, from the rightmost column
     * leftward, read top to bottom, which turns the image counter-clockwise. Chroma pairs come
     * from odd j, starting at the pair beginning at column currentWidth - 1 - j of the first
     * chroma row. For a 4x2 luma plane, j 0 gives frame[3] and then frame[7].
     */
    public byte[] rotate270(byte[] frame, boolean swapUV) {
        final int cameraColorFormat = this.cameraColorFormat;
        byte[] newFrame = new byte[frame.length];
        try {

            if (cameraColorFormat == ImageFormat.NV21) {
                int offsetU = 1;
                int offsetV = 0;
                if (swapUV) {
                    //swap UV without changing buffer content
                    offsetU = 0;
                    offsetV = 1;
                }
                int count = 0;
                int countUV = currentWidth * currentHeight;
                int uvOffset = countUV;
                int uvStart = uvOffset + currentWidth - 1;
                int srcStart = currentWidth - 1;

                for (int j = 0; j < currentWidth; ++j) {
                    for (int i = srcStart - j; i < uvOffset; i += currentWidth) {
                        newFrame[count++] = frame[i];
                    }
                    if (j % 2 != 0) {
                        for (int i = uvStart - j; i < frame.length; i += currentWidth) {
                            newFrame[countUV++] = frame[i + offsetU];
                            newFrame[countUV++] = frame[i + offsetV];
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logging.log(LogLevel.ERROR, e.getClass().toString(), e.getMessage());
        }
        return newFrame;
    }

    /**
     * *************************** START CAMERA *****************************
     */

    private void createCamera() {
        if (cam != null) {
            closeCamera();
        }

        Logging.log(LogLevel.INFO, this.getClass().getName(), "createCamera");

        //if a camobj is given, don't create a new one!
        try {
            if (cam == null) {
                cam = Camera.open(currentCam);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            cam.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // closeCamera removes the surface callback, which this camera needs so that it is closed
        // when the surface goes.
        if (holder != null && holderCallback == null) {
            holderCallback = new HolderCallback();
            holder.addCallback(holderCallback);
        }
    }

    /**
     * Builds one parameter set for the open camera and commits it with a single setParameters
     * call: NV21 format, nearest preview size, fps range, recording hint, focus mode, video-size
     * and the saved zoom. Needs cam to be open. Zoom and focus-area limits are read back
     * afterwards, and the stored display orientation and torch are reapplied to the new camera.
     */
    private void setupCamera() {
        Logging.log(LogLevel.INFO, this.getClass().getName(), "setupCamera");

        //set color format
        cameraColorFormat = 0;
        Camera.Parameters params = cam.getParameters();

        setColorFormat(params);

        // A non-positive result falls back to the configured size, so the preview size set below
        // is never zero.
        int[] resPreview = checkPreviewSize(params, configWidth, configHeight);
        if (resPreview[0] > 0 && resPreview[1] > 0) {
            currentWidth = resPreview[0];
            currentHeight = resPreview[1];
        } else {
            currentWidth = configWidth;
            currentHeight = configHeight;
        }
        params.setPreviewSize(currentWidth, currentHeight);

        // Saved before any change, for the retry below.
        String strVideoSize = params.get(KEY_VIDEO_SIZE);

        //set framerate
        setClosestFramerate(params, frameRate);

        //optimize params
        params.setRecordingHint(true);


        List<String> focusModes = params.getSupportedFocusModes();
        // Without autofocus the mode preference is fixed, then infinity, then auto. With autofocus
        // it is continuous video, then auto. If none is offered, the camera's current mode stays.
        if (!useAutoFocus) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                Logging.log(Logging.LogLevel.DEBUG, "VideoEncoder", "set Focus Mode to FOCUS_MODE_FIXED");
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                Logging.log(Logging.LogLevel.DEBUG, "VideoEncoder", "set Focus Mode to FOCUS_MODE_INFINITY");
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                //disable autofocus
                Logging.log(Logging.LogLevel.DEBUG, "VideoEncoder", "Failed to disable autofocus set FocusMode to FOCUS_MODE_AUTO");
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        } else {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                Logging.log(Logging.LogLevel.DEBUG, "VideoEncoder", "set Focus Mode to FOCUS_MODE_CONTINUOS_VIDEO");
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                Logging.log(Logging.LogLevel.DEBUG, "VideoEncoder", "set Focus Mode to FOCUS_MODE_AUTO");
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }

        // checkVideoSize returns 0x0 when no recording size fits, and in that case video-size is
        // left as the camera had it.
        int[] resVideo = checkVideoSize(params, currentWidth, currentHeight);
        if (resVideo[0] > 0 && resVideo[1] > 0) {
            String strVideoSizeNew = Integer.toString(resVideo[0]) + "x" + Integer.toString(resVideo[1]);
            params.set(KEY_VIDEO_SIZE, strVideoSizeNew);
        }

        boolean setParametersFailed = false;
        params.setZoom(currentZoom);
        try {
            cam.setParameters(params);
        } catch (Exception e) {
            Logging.log(LogLevel.ERROR, "VideoEncoder", "Setting camera parameters failed", e);
            setParametersFailed = true;
        }


        // The retry puts back only the saved video-size and sends every other setting again. It
        // happens only when the camera reported a video-size to begin with.
        if (setParametersFailed && strVideoSize != null) {
            //try setting old video size
            params.set(KEY_VIDEO_SIZE, strVideoSize);

            try {
                cam.setParameters(params);
            } catch (Exception e) {
                Logging.log(LogLevel.ERROR, "VideoEncoder", "Setting camera parameters failed", e);
            }
        }

        // Zoom is switched off when the ratio list cannot be parsed or is missing, so zoom
        // controls go by hasZoom.
        this.hasZoom = params.isZoomSupported();
        if (this.hasZoom) {
            this.maxZoomFactor = params.getMaxZoom();
            try {
                this.zoomRatios = params.getZoomRatios();
            } catch (NumberFormatException e) {
                e.printStackTrace();
                this.hasZoom = false;
            }

            if (this.zoomRatios == null) {
                this.hasZoom = false;
            }
        }
        this.numOfFocusAreas = params.getMaxNumFocusAreas();

        setCameraOrientation(this.camDegrees);
        enableTorch(torchEnabled);
    }

    /**
     * A failure to read parameters is taken as the camera being held elsewhere and thrown as
     * CameraAlreadyInUseException. Buffers are queued before the callback is set, so the first
     * frames have somewhere to land. A null previewCallback shows the preview without handing
     * frames to the encoder.
     */
    private void startCamera(PreviewFrameCallback previewCallback, CameraErrorCallback errorCallback) throws CameraAlreadyInUseException {
        Logging.log(Logging.LogLevel.INFO, this.getClass().getName(), "startCamera");

        Camera.Parameters params;
        try {
            params = cam.getParameters();
            params.setZoom(currentZoom);

        } catch (RuntimeException e) {
            throw new CameraAlreadyInUseException(e);
        }
        // Buffer size comes from the preview size the camera holds now, which setupCamera may have
        // changed, so a new size leads to new buffers.
        int bufSize = calculateBufferSize(cameraColorFormat, params.getPreviewSize().width, params.getPreviewSize().height);
        Logging.log(LogLevel.ERROR, "VideoEncoder", "Calculated Buffer Size: " + String.valueOf(bufSize));
        if (frameBuffer == null ||  //first round
                (frameBuffer.length == 0) ||
                bufSize != frameBufferSize) {
            allocateFreeMemory(15, bufSize);
        }

        for(byte[] buffer : frameBuffer)
        {
            cam.addCallbackBuffer(buffer);
        }

        cam.setPreviewCallbackWithBuffer(previewCallback);
        cam.setErrorCallback(errorCallback);
        cam.startPreview();

        // The preview size is read back so later frame layout code uses what the camera really
        // delivers.
        Camera.Size currentSize = params.getPreviewSize();
        if (currentSize.width > 0 && currentSize.height > 0) {
            currentWidth = currentSize.width;
            currentHeight = currentSize.height;
        }
        Logging.log(Logging.LogLevel.INFO, this.getClass().getName(), "Camera.Parameters: " + params.flatten());
    }

    //try to allocate as much memory for frame buffer
    //start with 15 buffers and divide by 2 if given memory isn't enough
    private void allocateFreeMemory(int bufCount, int bufSize) {
        // Tries 15 buffers. On OutOfMemoryError it tries again with the count halved and rounded,
        // so the attempts are 15, 8, then 4, and the error from the 4-buffer attempt is thrown.
        // frameBufferSize changes only when an allocation succeeds.
        try {
            //try to allocate memory
            frameBuffer = new byte[bufCount][bufSize];

            //set allocated bufferSize if successfully allocated
            if (frameBuffer != null) {
                frameBufferSize = bufSize;
            }
        } catch (OutOfMemoryError mem) {
            if(bufCount < 5){//give up below 5 buffers
                throw mem;
            }
            Logging.log(LogLevel.INFO, "MEMORY", "Out of memory at " + bufCount + " with " + bufSize + " byte.", mem);
            allocateFreeMemory((int) Math.round(bufCount / 2.0), bufSize);
        }


    }

    /**
     * Rounds the width up to a multiple of 16 and the height up to a multiple of 8, then takes 1.5
     * bytes per pixel for YUV 4:2:0. For example, 640x480 gives 460800 bytes, and 200x150 becomes
     * 208x152, giving 47424 bytes. With a buffer-size alignment of 1, the last rounding step never
     * changes the value.
     */
    private int calculateBufferSize(int colorFormat, int width, int height) {
        final int iAlignmentWidth = 16;
        final int iAlignmentHeight = 8;
        final int iAlignmentBuffersize = 1;
        int iAlignedWidth = width;
        int iAlignedHeight = height;
        if (width % iAlignmentWidth != 0) {
            iAlignedWidth = (width / iAlignmentWidth + 1) * iAlignmentWidth;
        }
        if (height % iAlignmentHeight != 0) {
            iAlignedHeight = (height / iAlignmentHeight + 1) * iAlignmentHeight;
        }
        int iAlignedBuffersize = iAlignedWidth * iAlignedHeight * 3 / 2;
        if (iAlignedBuffersize % iAlignmentBuffersize != 0) {
            iAlignedBuffersize = (iAlignedBuffersize / iAlignmentBuffersize + 1) * iAlignmentBuffersize;
        }

        return iAlignedBuffersize;
    }


    /**
     * close the camera so other camera clients can access it.
     */
    private void closeCamera() {
        // Both locks are held so that no frame is queued or drained while the camera goes away.
        // Removing holderCallback means init or the next createCamera registers a new one.
        lockInput.lock();
        try {
            lockOutput.lock();
            try {
                Logging.log(LogLevel.INFO, this.getClass().getName(), "closeCamera");
                if (holder != null && holderCallback != null) {
                    holder.removeCallback(holderCallback);
                    holderCallback = null;
                }
                // The zoom is saved before release so setupCamera and startCamera can give the
                // next camera the same zoom.
                if (cam != null) {
                    cam.stopPreview();
                    cam.setPreviewCallback(null);
                    cam.setErrorCallback(null);
                    currentZoom = cam.getParameters().getZoom();
                    try {
                        cam.setPreviewDisplay(null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Logging.log(Logging.LogLevel.ERROR, "CAMERA", "RELEASING CAMERA");
                    cam.release();
                    cam = null;
                }
            } finally {
                lockOutput.unlock();
            }
        } finally {
            lockInput.unlock();
        }
    }

    /**
     * Chooses the narrowest supported range containing the target, since the Camera API gives fps
     * ranges scaled by 1000. If none contains it, it chooses the range whose nearer end is
     * closest. Once a containing range is found, minDifference is 0, so no outside range can
     * replace it. For example, 15 fps with [15000, 15000] and [7500, 30000] picks [15000, 15000].
     * With only [24000, 30000] it picks that, 9000 away. An empty list or an exception leaves
     * params alone and returns false.
     */
    public boolean setClosestFramerate(Camera.Parameters params, int framerate) {
        boolean result = false;

        try {
            //current best values
            int minFramerate = 0;
            int maxFramerate = 0;

            //temporary - current values

            int rangeMin;
            int rangeMax;
            int rangeDiff;

            //since found ranges are overlapping the smallest is better it leads
            //to better fits
            int smallestRange = Integer.MAX_VALUE;

            //for fps that are outside of the range
            int difference = 0;
            int minDifference = Integer.MAX_VALUE;

            // the supported ranges are given in frames per 1000 seconds
            framerate = framerate * 1000;

            List<int[]> listFramerates = params.getSupportedPreviewFpsRange();

            for (int[] range : listFramerates) {
                rangeMin = range[0];
                rangeMax = range[1];

                if (framerate >= rangeMin && framerate <= rangeMax) {
                    //inside fps range of cam - so take smaller range (because more precision)
                    rangeDiff = Math.abs(rangeMax - rangeMin);
                    if (smallestRange > rangeDiff) {
                        //take smaller range and reset difference
                        smallestRange = rangeDiff;
                        minFramerate = rangeMin;
                        maxFramerate = rangeMax;
                        difference = 0;
                        minDifference = 0;
                    }

                } else if (framerate > rangeMax) {
                    //outside of framerate range
                    difference = framerate - rangeMax;
                    if (minDifference > difference) {
                        minDifference = difference;
                        minFramerate = rangeMin;
                        maxFramerate = rangeMax;
                    }

                } else if (framerate < rangeMin) {
                    //outside of framerate range
                    difference = rangeMin - framerate;
                    if (minDifference > difference) {
                        minDifference = difference;
                        minFramerate = rangeMin;
                        maxFramerate = rangeMax;
                    }
                }
            }

            if (minFramerate >= 0 && maxFramerate > 0) {
                params.setPreviewFpsRange(minFramerate, maxFramerate);
                result = true;
            }
        } catch (Exception e) {
            Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Get supported framerates threw exception", e);
        }

        return result;
    }

    /**
     * Always asks for NV21. cameraColorFormat is updated only if the parameter object accepts the
     * format.
     */
    public boolean setColorFormat(Camera.Parameters params) {
        boolean result = false;
        int colorFormat;

        //nv21 is for now the only case, where we can pass
        //the buffers directly to the input without modification
        //since the encoderColorFormats are only 420semiplanar, 420packedsemiplanar,
        //420planar, 420packedplanar.
        //but for 420planar, 420packedplanar we have to swap a plane, before we can use them
        colorFormat = ImageFormat.NV21;

        try {
            params.setPreviewFormat(colorFormat);
            cameraColorFormat = colorFormat;
            result = true;
        } catch (Exception e) {
            Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Camera.Parameters.setPreviewFormat threw exception", e);
        }

        return result;
    }

    /*
     * Set correct width and height of the cam parameters and restart the encoder.
     */
    public boolean setRightResolution(Camera.Parameters params, int w, int h) {

        // Sets the nearest preview size into params without committing it. It rebuilds the codec,
        // holding lockInput, only if lockOutput is free right now; otherwise only the size fields
        // change. Always returns true.
        Logging.log(LogLevel.INFO, this.getClass().getName(), "Setting Resolution");
        int res[] = checkPreviewSize(params, w, h);
        currentWidth = res[0];
        currentHeight = res[1];
        Logging.log(LogLevel.INFO, this.getClass().getName(), "Got resolution : " + currentWidth + " " + currentHeight);
        params.setPreviewSize(currentWidth, currentHeight);


        Logging.log(LogLevel.INFO, this.getClass().getName(), "Setting Outputformat");

        // lockInput keeps frames from being queued into the codec while it is rebuilt.
        lockInput.lock();
        try {
            if (lockOutput.tryLock()) {
                try {
                    try {
                        videoCodec.stop();
                    } catch (Exception e) {
                        Logging.log(LogLevel.ERROR, "setResolution", "MediaCodec::stop threw exception", e);
                    }
                    try {
                        initEncoder();
                    } catch (Exception e) {
                        Logging.log(LogLevel.ERROR, "setResolution", "InitEncoder threw exception", e);
                    }
                    try {
                        videoCodec.start();
                    } catch (Exception e) {
                        Logging.log(LogLevel.ERROR, "setResolution", "MediaCodec::start threw exception", e);
                    }

                    encoderTimeOffset = System.currentTimeMillis() - startedAt;
                    frameCount = 0;
                    inputBuffers = videoCodec.getInputBuffers();
                    outputBuffers = videoCodec.getOutputBuffers();
                } finally {
                    lockOutput.unlock();
                }
            }
        } finally {
            lockInput.unlock();
        }
        return true;
    }

    /**
     * Needs an open camera; it reads that camera's current parameters.
     */
    public int[] checkPreviewSize(int w, int h) {
        Logging.log(LogLevel.INFO, this.getClass().getName(), "Looking for suitable preview size");
        Camera.Parameters params = cam.getParameters();
        return checkPreviewSize(params, w, h);
    }

    /**
     * Returns the request unchanged when it is supported exactly, or when the camera gives no
     * list. Otherwise it returns the supported size with the smallest squared distance in width
     * and height. The product is computed in long to keep it from overflowing. For example,
     * 640x360 against 640x480, 720x480 and 320x240 gives distances 14400, 20800 and 116800, so
     * 640x480 is picked. On a tie, the earlier size is kept.
     */
    public int[] checkPreviewSize(Camera.Parameters params, int w, int h) {

        Logging.log(LogLevel.INFO, this.getClass().getName(), "Looking for suitable preview size");

        //the result of this method should be in any case a
        //valid resolution (equals or approximately)
        int[] res = new int[]{w, h};

        List<Camera.Size> supportedPreviewSize = params.getSupportedPreviewSizes();
        if (supportedPreviewSize != null) {
            //check if camera supports exactly given size
            boolean exactMatch = false;
            for (int i = 0; i < supportedPreviewSize.size(); i++) {
                Camera.Size size = supportedPreviewSize.get(i);
                if (size != null && (size.width > 0 && size.height > 0)) {
                    if (size.width == w && size.height == h) {
                        exactMatch = true;
                        break;
                    }
                }
            }

            if (!exactMatch) {
                //find new size
                int bestW = 0;
                int bestH = 0;

                long currSizeDiff;
                long bestSizeDiff = -1;


                for (int i = 0; i < supportedPreviewSize.size(); i++) {
                    Camera.Size size = supportedPreviewSize.get(i);
                    if (size != null && (size.width > 0 && size.height > 0)) {

                        //try to minimize difference
                        currSizeDiff = (size.width - w) * (long) (size.width - w) + (size.height - h) * (long) (size.height - h);
                        if (0 > bestSizeDiff || currSizeDiff < bestSizeDiff) {
                            //save attributes of new best fitting size
                            bestW = size.width;
                            bestH = size.height;
                            bestSizeDiff = currSizeDiff;

                            res[0] = bestW;
                            res[1] = bestH;
                        }
                    }
                }
            }

        }
        return res;
    }

    /**
     * Returns {0, 0} unless a recording size fits. An exact match wins; otherwise it takes the
     * size at least as wide as the preview whose aspect ratio differs by less than 0.2, choosing
     * the closest. For example, preview 800x600 (1.333) with sizes 1280x720 (1.778) and 1024x768
     * (1.333) picks 1024x768, while 640x480 is skipped for being narrower.
     */
    public int[] checkVideoSize(Camera.Parameters params, int w, int h) {

        Logging.log(LogLevel.INFO, this.getClass().getName(), "Looking for suitable video size");
        int[] res = new int[]{0, 0};

        List<Camera.Size> supportedVideoSize = params.getSupportedVideoSizes();
        if (supportedVideoSize != null && w > 0 && h > 0) {
            //check if camera supports exactly given size
            boolean exactMatch = false;
            for (int i = 0; i < supportedVideoSize.size(); i++) {
                Camera.Size size = supportedVideoSize.get(i);
                if (size != null && (size.width > 0 && size.height > 0)) {
                    if (size.height == h && size.width == w) {
                        exactMatch = true;
                        res[0] = w;
                        res[1] = h;
                        break;
                    }
                }
            }

            if (!exactMatch) {
                double dblAspectPreview = (double) w / (double) h;
                double dblAspectVideo;
                double dblAspectCurrDiff;
                double dblAspectBestDiff = 0.2;
                // find new size with the closest aspect ratio
                for (int i = 0; i < supportedVideoSize.size(); i++) {
                    Camera.Size size = supportedVideoSize.get(i);
                    if (size != null && (size.width > 0 && size.height > 0) && size.width >= w) {
                        // try to minimize difference
                        dblAspectVideo = (double) size.width / (double) size.height;
                        dblAspectCurrDiff = Math.abs(dblAspectPreview - dblAspectVideo);
                        if (dblAspectCurrDiff < dblAspectBestDiff) {
                            // save attributes of new best fitting size
                            dblAspectBestDiff = dblAspectCurrDiff;
                            res[0] = size.width;
                            res[1] = size.height;
                        }
                    }
                }
            }
        }
        return res;
    }

    protected void setForceFramerate(boolean forceFramerate) {
        this.forceFramerate = forceFramerate;
    }

    protected boolean forcesFramerate() {
        return forceFramerate;
    }

    protected boolean isTorchEnabled() {
        return torchEnabled;
    }

    /**
     * Without an open camera nothing changes, not even torchEnabled. If the camera refuses the
     * flash mode, the error is logged and torchEnabled keeps its old value.
     */
    protected void enableTorch(boolean isEnabled) {
        if (cam != null) {
            Camera.Parameters params = cam.getParameters();
            if (isEnabled) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            try {
                cam.setParameters(params);
                torchEnabled = isEnabled;
            } catch (Exception e) {
                Logging.log(LogLevel.DEBUG, "Camera: ", "Not able to enable torch", e);
            }
        }
    }

    /**
     * Load all available camera capabilities (resolution and framerate) and store them in the shared preferences.
     *
     * @param storage
     * @param fpsID
     * @param resolutionID
     * @throws CameraAlreadyInUseException
     */
    protected static void loadCameraCapabilities(SharedPreferences storage, String fpsID, String resolutionID) throws CameraAlreadyInUseException {
        try {
            SharedPreferences.Editor editor = storage.edit();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                if (storage.contains(resolutionID + i) || storage.contains(fpsID + i)) {
                    continue;
                }

                Camera cam = Camera.open(i);
                if (!storage.contains(resolutionID + i)) {
                    List<Camera.Size> previewSize = cam.getParameters().getSupportedPreviewSizes();
                    SortedSet<String> parceableSizes = new TreeSet<String>();
                    for (Camera.Size sz : previewSize) {
                        if (sz.width <= 1280 && sz.height <= 720) {
                            parceableSizes.add(sz.width + "x" + sz.height);
                        }
                    }
                    editor.putStringSet(resolutionID + i, parceableSizes);
                    editor.commit();
                }
                if (!storage.contains(fpsID + i)) {
                    List<Integer> framerates = cam.getParameters().getSupportedPreviewFrameRates();
                    SortedSet<String> parceableFps = new TreeSet<String>();
                    for (Integer fps : framerates) {
                        parceableFps.add(fps.toString());
                    }
                    editor.putStringSet(fpsID + i, parceableFps);
                    editor.commit();
                }

                cam.release();
            }
        } catch (IllegalStateException e) {
            throw new CameraAlreadyInUseException(e);

        } catch (RuntimeException e) {
            throw new CameraAlreadyInUseException(e);
        }
    }

    /**
     * The angle is stored even with no camera open, so setupCamera applies it later; it also
     * decides whether frames are turned 180 degrees before encoding.
     */
    public void setCameraOrientation(int degrees) {
        Logging.log(LogLevel.INFO, this.getClass().getName(), "degrees = " + degrees);


        this.camDegrees = degrees;

        if (cam != null) {
            cam.setDisplayOrientation(degrees);
        }
    }

    /**
     * Returns true only if both static lists hold a resolution with matching fields. With a single
     * camera, the front list holds only the 0x0 placeholder, so real resolutions return false. The
     * lists must already be filled by a constructor.
     */
    public boolean isOnTheFlyCameraSwitchingAllowed(Resolution r) {
        boolean backHasRes = false;
        boolean frontHasRes = false;
        for (int i = 0; i < camBack.size(); i++) {
            if (camBack.get(i).h == r.h && camBack.get(i).w == r.w) {
                backHasRes = true;
                break;
            }
        }

        for (int i = 0; i < camFront.size(); i++) {
            if (camFront.get(i).h == r.h && camFront.get(i).w == r.w) {
                frontHasRes = true;
                break;
            }
        }
        return backHasRes && frontHasRes;

    }

    /**
     * These color-effect accessors return null when no camera is open, and setColorEffect then
     * does nothing; a refused effect is only printed.
     */
    public List<String> getSupportedColorEffects() {
        return cam != null ? cam.getParameters().getSupportedColorEffects() : null;
    }

    public String getColorEffect() {
        return cam != null ? cam.getParameters().getColorEffect() : null;
    }

    public void setColorEffect(String value) {
        if (cam != null) {
            Camera.Parameters params = cam.getParameters();
            params.setColorEffect(value);
            try {
                cam.setParameters(params);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ties the camera to the preview surface: it opens on create, applies parameters and starts a
     * preview on change, with frame delivery only while RUNNING, and closes on destroy.
     */
    private class HolderCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logging.log(LogLevel.INFO, this.getClass().getName(), "surfaceCreated");
            createCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Logging.log(LogLevel.INFO, this.getClass().getName(), "surfaceChanged");
            //check if camera is already open
            if (cam != null) {
                // Errors here are printed rather than thrown, so a bad camera setup does not end
                // the surface callback.
                try {
                    setupCamera();
                    startCamera(is(EncoderState.RUNNING) ? previewFrameCallback : null, cameraErrorCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logging.log(LogLevel.INFO, this.getClass().getName(), "surfaceDestroyed");
            closeCamera();
        }

    }

    private class PreviewFrameCallback implements Camera.PreviewCallback {
        /**
         * Timestamps, in milliseconds on the same scale as onPreviewFrame, of the last three
         * frames queued and the last frame dropped. A new instance starts them all at 0.
         */
        private long lastFrameCoded;
        private long lastFrameCodedMinus1;
        private long lastFrameCodedMinus2;
        private long lastFrameDropped;


        public PreviewFrameCallback() {
            lastFrameCoded = 0;
            lastFrameCodedMinus1 = 0;
            lastFrameCodedMinus2 = 0;
            lastFrameDropped = 0;
        }

        /**
         * Returns either the camera array itself or a new array, so callers must not assume a
         * copy. The steps run in order: centre crop when the preview is taller than the encoder
         * frame, a 180 degree turn, and then chroma reordering to match the encoder's planar or
         * semi-planar input. Any other encoder format passes the frame through without conversion.
         */
        private byte[] preProcessBuffer(byte[] data, boolean doCrop, int rotateDegrees, boolean swapUVPlanes) {
            long startTime = System.nanoTime();
            byte[] processBuffer = data;
            boolean swapUV = swapUVPlanes;
            if (doCrop && currentHeight != encoderHeight) {
                //crop the height to the encoder height, centered
                processBuffer = new byte[encoderWidth * encoderHeight * 3 / 2];
                int newLength = processBuffer.length;
                int oldLength = data.length;

                int oldPlaneSize = currentHeight * currentWidth;
                int offsetHeight = (currentHeight - encoderHeight) / 2;
                int offset = offsetHeight * currentWidth;
                int uvOffsetHeight = offsetHeight / 2;

                long pos = 0; //position where we are putting data

                //copy the cropped Y plane, then the chroma data
                ByteBuffer _tmpBuffer = ByteBuffer.wrap(data);
                _tmpBuffer.clear();
                int planeSize = encoderHeight * encoderWidth;
                _tmpBuffer.position(offset);
                _tmpBuffer.get(processBuffer, 0, planeSize);

                if (cameraColorFormat == ImageFormat.YV12) {
                    //copy from semiplanar to have same color format
                    for (long i = (oldPlaneSize + (uvOffsetHeight / 2) * currentWidth) + 1; i <= (oldPlaneSize + (uvOffsetHeight / 2) * currentWidth + currentWidth * (encoderHeight / 4)); i++, pos += 2) {
                        processBuffer[(int) pos] = data[(int) i];
                        processBuffer[(int) (pos + 1)] = data[(int) (i + (oldPlaneSize / 4))];
                    }
                } else {
                    //just copy the rest of the buffer

                    int partialPlaneSize = oldPlaneSize + currentWidth * uvOffsetHeight;
                    int partialCroppedPlaneSize = encoderWidth * (encoderHeight / 2);
                    _tmpBuffer.position(partialPlaneSize);
                    _tmpBuffer.get(processBuffer, planeSize, partialCroppedPlaneSize);
                }
            }

            boolean isOutputPlanar = (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == encoderColorFormat || MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar == encoderColorFormat);
            boolean isOutputSemiPlanar = (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == encoderColorFormat ||
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar == encoderColorFormat ||
                    MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar == encoderColorFormat);

            if (180 == rotateDegrees) {
                processBuffer = rotate(processBuffer);
                if (ImageFormat.NV21 == cameraColorFormat) {
                    //the chroma byte order is reversed by the rotation
                    if (swapUV) {
                        swapUV = false;
                    } else {
                        swapUV = true;
                    }
                }
            }
            if (ImageFormat.NV21 == cameraColorFormat && isOutputSemiPlanar) {
                if (swapUV) {
                    //do nothing
                } else {
                    //swap vu to uv
                    byte tmp;
                    // The swap runs in place, so an uncropped, unturned frame is changed inside
                    // the camera's own buffer. For 460800 bytes the pairs start at 307200.
                    int offset = processBuffer.length * 2 / 3;
                    for (int i = offset; i < processBuffer.length; i += 2) {
                        tmp = processBuffer[i];
                        processBuffer[i] = processBuffer[i + 1];
                        processBuffer[i + 1] = tmp;
                    }
                }
            } else {
                ByteBuffer _processBuffer = ByteBuffer.allocate(processBuffer.length);
                if (ImageFormat.YV12 == cameraColorFormat && isOutputPlanar) {
                    //convert from semiplanar to planar

                    int lengthU = processBuffer.length / 6;
                    int offsetU = lengthU * 4;
                    int lengthY = offsetU;
                    int offsetV = lengthU * 5;


                    _processBuffer.put(processBuffer, 0, lengthY);

                    if (swapUV) {
                        _processBuffer.put(processBuffer, offsetU, lengthU);
                        _processBuffer.put(processBuffer, offsetV, lengthU);

                    } else {
                        _processBuffer.put(processBuffer, offsetV, lengthU);
                        _processBuffer.put(processBuffer, offsetU, lengthU);
                    }
                    processBuffer = _processBuffer.array();

                } else if (ImageFormat.NV21 == cameraColorFormat && isOutputPlanar) {
                    //convert from NV21 (semiplanar) to planar

                    int lengthU = processBuffer.length / 6;
                    int offsetU = lengthU * 4;
                    int lengthY = offsetU;
                    int offsetV = lengthU * 5;

                    _processBuffer.put(processBuffer, 0, lengthY);
                    // The chroma pairs start right after Y, at offsetU.
                    if (swapUV) {
                        // In NV21 the even-offset chroma bytes are V and the odd ones are U. With
                        // swapUV the V plane is written first; otherwise U comes first, followed
                        // by V.
                        for (int i = offsetU; i < processBuffer.length; i += 2) {
                            _processBuffer.put(processBuffer, i, 1);
                        }
                        for (int i = offsetU + 1; i < processBuffer.length; i += 2) {
                            _processBuffer.put(processBuffer, i, 1);
                        }

                    } else {
                        for (int i = offsetU + 1; i < processBuffer.length; i += 2) {
                            _processBuffer.put(processBuffer, i, 1);
                        }
                        for (int i = offsetU; i < processBuffer.length; i += 2) {
                            _processBuffer.put(processBuffer, i, 1);
                        }
                    }
                    processBuffer = _processBuffer.array();
                }
            }
            long endTime = System.nanoTime();
            Logging.log(LogLevel.DEBUG, "preProcessBuffer", "duration : " + (endTime - startTime));
            return processBuffer;
        }


        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            if (data == null) {
                Logging.log(Logging.LogLevel.DEBUG, "onPreviewFrame", "Error - Received null buffer from camera - returning");
                return;
            }

            try {
                //get the next processable inputBuffer
                if (!lockInput.tryLock(5, TimeUnit.MILLISECONDS)) return;
                try {
                    long timeStamp;
                    int inputIndex = -1;
                    boolean skipFrame = false;
                    final int framerate = frameRate;
                    // Whole milliseconds per frame: 15 fps gives 66 and 30 fps gives 33. A
                    // frameRate of 0 throws here, and the frame is only logged by the catch
                    // below.
                    final int frameTime = 1000 / framerate;

                    // Measured from start, minus the offset of the last rebuild, so it matches the
                    // time scale of the current codec.
                    timeStamp = System.currentTimeMillis() - startedAt - encoderTimeOffset;

                    //check the last 3 frames to see whether we are exceeding the frame rate - only drop this frame if we're exceeding the rate
                    //for the last couple of frames
                    if (forceFramerate) {
                        Logging.log(LogLevel.DEBUG, "ABC", "Last : " + lastFrameCoded + " Current : " + timeStamp + " Time per Frame : " + (1000.0 / frameRate) + " with Framerate : " + framerate);

                        //shouldn't be. but it is
                        if (lastFrameDropped > timeStamp) {
                            lastFrameDropped = timeStamp;
                        }

                        if (lastFrameCodedMinus1 > lastFrameCoded) {
                            lastFrameCodedMinus1 = 0;
                        }

                        if (lastFrameCodedMinus2 > lastFrameCoded) {
                            lastFrameCodedMinus2 = 0;
                        }

                        // A frame is dropped only when the last three coded frames are all closer
                        // than one, two and three frame times. For example, at 30 fps (33 ms) with
                        // frames coded at 100, 130 and 160 and a new one at 180, the gaps 20, 50
                        // and 80 are all under 33, 66 and 99, so it is dropped.
                        if (0 < lastFrameCoded && lastFrameCoded <= timeStamp) {
                            if (timeStamp - lastFrameCoded < frameTime &&
                                    timeStamp - lastFrameCodedMinus1 < frameTime * 2 &&
                                    timeStamp - lastFrameCodedMinus2 < frameTime * 3) {

                                Logging.log(Logging.LogLevel.DEBUG, "DROPFRAME", " " + (timeStamp - lastFrameCoded));
                                skipFrame = true;
                            } else {
                                skipFrame = false;
                            }
                        } else {
                            skipFrame = false;
                        }
                        if (skipFrame) {
                            lastFrameDropped = timeStamp;
                        }
                    }

                    //dequeue only if this frame would not be exceeding the frame rate - if it's not, we do not even check for a buffer
                    if (!skipFrame) {
                        // A timeout of 0 never waits; when no input buffer is free, the frame
                        // counts as dropped.
                        inputIndex = videoCodec.dequeueInputBuffer(0);
                        skipFrame = inputIndex == -1 || inputIndex < 0;
                        if (skipFrame) {
                            Logging.log(Logging.LogLevel.DEBUG, "DROPFRAME", "Failed to get codec input buffer");
                            lastFrameDropped = timeStamp;
                        }
                    }

                    //only proceed if this frame would not be dropped
                    if (!skipFrame) {
                        //update lastFrames
                        lastFrameCodedMinus2 = lastFrameCodedMinus1;
                        lastFrameCodedMinus1 = lastFrameCoded;
                        lastFrameCoded = timeStamp;

                        Logging.log(Logging.LogLevel.VERBOSE, this.getClass().getName(), "Camera Color: " + cameraColorFormat + ", Encoder Color: " + encoderColorFormat);

                        //decide whether the chroma planes have to be swapped
                        boolean swapUVPlanes = deviceProperties != null && (deviceProperties.getFlags() & DeviceProperties.FLAG_VENC_VU) != 0;

                        byte[] processData = preProcessBuffer(data, doCrop, camDegrees, swapUVPlanes);

                        ByteBuffer inputBuffer = inputBuffers[inputIndex];
                        inputBuffer.clear();

                        Logging.log(LogLevel.VERBOSE, this.getClass().getName(), "Encoder Buffer Capacity: " + inputBuffer.capacity());


                        Logging.log(LogLevel.DEBUG, "preProcessBuffer", "buffer len :" + processData.length);
                        inputBuffer.position(0);

                        boolean isOutputPlanar = (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == encoderColorFormat || MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar == encoderColorFormat);
                        boolean isOutputSemiPlanar = (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == encoderColorFormat ||
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar == encoderColorFormat ||
                                MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar == encoderColorFormat);

                        boolean didCopyBuffer = false;

                        //align the chroma planes to 2048 bytes if the device needs it
                        boolean doAlign2K = deviceProperties != null && (deviceProperties.getFlags() & DeviceProperties.FLAG_VENC_2K) != 0;


                        // doAlign2K is FLAG_VENC_2K of the device flags. Padding applies only to the
                        // listed planar and semi-planar encoder formats.
                        if ((isOutputPlanar || isOutputSemiPlanar) && doAlign2K) {
                            //get size of Y, U and V plane
                            final int sizeY = encoderWidth * encoderHeight;
                            int sizeU = sizeY / 4;
                            int sizeV = sizeY / 4;

                            int alignedFullResY = sizeY;
                            //get size of unsigned padding number for aligning U and V plane e.g. 2048 - 500 % 2048 = 1548
                            int MEM_ALIGN = 2048;
                            int paddingFullY = (MEM_ALIGN - (alignedFullResY % MEM_ALIGN)) & (MEM_ALIGN - 1);
                            alignedFullResY = alignedFullResY + paddingFullY + sizeU;

                            int paddingFullU = (MEM_ALIGN - (alignedFullResY % MEM_ALIGN)) & (MEM_ALIGN - 1);

                            int sizeYUV = sizeY;

                            //only copy aligned if the destination buffer is big enough
                            if (isOutputPlanar) {
                                sizeYUV += paddingFullY + sizeU + paddingFullU + sizeV;
                                if (sizeYUV <= inputBuffer.capacity()) {
                                    inputBuffer.put(processData, 0, sizeY);
                                    inputBuffer.position(sizeY + paddingFullY);
                                    inputBuffer.put(processData, sizeY, sizeU);
                                    inputBuffer.position(sizeY + paddingFullY + sizeU + paddingFullU);
                                    inputBuffer.put(processData, sizeY + sizeU, sizeV);
                                    didCopyBuffer = true;
                                }
                            } else if (isOutputSemiPlanar) {
                                int sizeUV = sizeU + sizeV; //necessary for semi planar
                                sizeYUV += paddingFullY + sizeUV;
                                if (sizeYUV <= inputBuffer.capacity()) {
                                    inputBuffer.put(processData, 0, sizeY);
                                    inputBuffer.position(sizeY + paddingFullY);
                                    inputBuffer.put(processData, sizeY, sizeUV);
                                    didCopyBuffer = true;
                                }
                            }
                        }

                        if (!didCopyBuffer) {
                            //copy buffer without padding
                            inputBuffer.put(processData);
                        }

                        try {
                            // The size queued is how far the puts advanced, padding included. The
                            // presentation time is read from the clock again and converted to
                            // microseconds.
                            videoCodec.queueInputBuffer(inputIndex, 0, inputBuffer.position(), (System.currentTimeMillis() - startedAt - encoderTimeOffset) * 1000, 0);
                        } catch (IllegalStateException e) {
                            //drop this frame
                        }
                    }
                } catch (Exception e) {
                    Logging.log(LogLevel.ERROR, "VIDEO", "ERROR", e);
                } finally {
                    lockInput.unlock();
                }
            } catch (Exception e) {
                Logging.log(LogLevel.ERROR, "VIDEO", "ERROR", e);
            } finally {
                camera.addCallbackBuffer(data);
            }
        }
    }

    /**
     * Unchecked, so start and rotateCamera can pass it on without declaring it.
     */
    public static class CameraAlreadyInUseException extends RuntimeException {

        public CameraAlreadyInUseException() {
            super();
        }

        public CameraAlreadyInUseException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public CameraAlreadyInUseException(String detailMessage) {
            super(detailMessage);
        }

        public CameraAlreadyInUseException(Throwable throwable) {
            super(throwable);
        }

    }

    private class CameraErrorCallback implements Camera.ErrorCallback {

        @Override
        public void onError(int error, Camera camera) {

        }
    }

    /**
     * Drains encoded output on its own thread until stop sets the volatile flag, which the
     * starting thread writes and this thread reads.
     */
    private class StreamingRunnable implements Runnable {

        private volatile boolean stopped;

        public StreamingRunnable() {
            this.stopped = false;
        }

        @Override
        public void run() {
            while (!stopped) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                try {

                    // tryLock with a timeout, rather than lock, lets the loop keep checking the
                    // stopped flag while a rebuild or stop holds lockOutput.
                    if (lockOutput.tryLock(5, TimeUnit.MILLISECONDS)) {
                        try {

                            int outIndex = -1; //timeout
                            boolean skipFrame = false;
                            try {
                                // Waits at most 5000 microseconds for output. An
                                // IllegalStateException, which the codec throws when it is stopped
                                // or released during a rebuild, just skips this pass.
                                outIndex = videoCodec.dequeueOutputBuffer(info, 5000);
                            } catch (IllegalStateException e) {
                                skipFrame = true;
                            }
                            if (!skipFrame) {
                                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                    //if no outputbuffer is available nothing to do here
                                    skipFrame = true;
                                } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                    outputBuffers = videoCodec.getOutputBuffers();
                                    Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "INFO_OUTPUT_BUFFERS_CHANGED");
                                    skipFrame = true;
                                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                    MediaFormat format = videoCodec.getOutputFormat();
                                    Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "INFO_OUTPUT_FORMAT_CHANGED:  " + format.toString());
                                    skipFrame = true;
                                } else if (outIndex < 0) {
                                    //not provided, skipping
                                    Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Unexpected value for output buffer index.");
                                    skipFrame = true;
                                }
                            }

                            if (!skipFrame) {
                                flushBufferToOutput(outIndex, info);
                            }
                        } finally {
                            lockOutput.unlock();
                        }
                    }
                } catch (Exception e) {
                    Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Caught exception during encoded frame output.");
                    e.printStackTrace();
                }
            }
        }

        /**
         * Copies info.size bytes from info.offset. The timestamp sent is presentationTimeUs in
         * milliseconds plus encoderTimeOffset; for example, 2000000 us after a rebuild at 10000 ms
         * gives 12000. The codec buffer is returned even when it held no data, so the codec does
         * not run out of output buffers.
         */
        public void flushBufferToOutput(int bufferIndex, MediaCodec.BufferInfo info) {
            ByteBuffer outputBuffer = outputBuffers[bufferIndex];

            outputBuffer.position(info.offset);

            if (info.size > 0) {
                byte[] outData = new byte[info.size];
                outputBuffer.get(outData, 0, info.size);
                nativeStream.PutVideo(outData, info.size, info.presentationTimeUs / 1000 + encoderTimeOffset,
                        nativeStream.isSendRtmp() ? 1 : 0,
                        nativeStream.isBackupMp4() ? 1 : 0);
            } else {
                Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Unexpected value for BufferInfo offset/size. Skipping buffer.");
            }

            outputBuffer.clear();
            // false releases the buffer without rendering, since the codec was configured with no
            // output surface.
            videoCodec.releaseOutputBuffer(bufferIndex, false);
        }

        public void stop() {
            this.stopped = true;
        }

        public void start() {
            this.stopped = false;
        }

    }

}
