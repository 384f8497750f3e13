/*
 * Drives VideoEncoder, AudioEncoder and RTMPStream end to end against a local RTMP server, whose
 * statistics page the tests read back. setUp registers fake H.264 and AAC encoders that count
 * their frames and note silence, and gives the back camera zoom, focus and torch parameters; the
 * Microphone shadow feeds a steady non-zero tone. stream() always goes Prepare, encoder init,
 * Init, start, then forty preview frames, and stop() undoes it in the order encoders then Close.
 * Events arrive on other threads, so the tests poll with waitFor rather than assert at once.
 */
package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.view.SurfaceView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.dortavo.rtmp.jni.RTMPStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Streaming behind the licence: the encoders, driven directly, hand their output through the
 * native layer's stand-in to the RTMP server's stand-in (stubs/nginx.conf).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StreamingTest.Microphone.class)
public class StreamingTest {
    /**
     * The fake video encoder's first output, written before any frame.
     */
    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x02, (byte) 0x80,
            (byte) 0xbf, (byte) 0xe5, (byte) 0xc0, 0x44, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    /**
     * The fake audio encoder's first output, ahead of its frames.
     */
    private static final byte[] AUDIO_SPECIFIC_CONFIG = {0x12, 0x10};

    /**
     * Events are added from the stream's threads while tests iterate, so a copy-on-write list
     * keeps the iteration from failing.
     */
    private final List<NanostreamEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Set by the AAC encoder after each input buffer; true only when that whole buffer was zero.
     */
    private final AtomicBoolean silence = new AtomicBoolean();
    /**
     * Both counters also pick the config output: index 0 returns the config, every later index a
     * frame.
     */
    private final AtomicInteger videoFrames = new AtomicInteger();
    private final AtomicInteger audioFrames = new AtomicInteger();
    private ShadowSurfaceView.FakeSurfaceHolder preview;
    private VideoEncoder video;
    private AudioEncoder audio;
    private RTMPStream rtmp;

    @Before
    public void setUp() {
        // Camera 0 faces back and camera 1 front; the rotation test expects camera 1 after
        // rotating.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);

        // an H.264 encoder: codec config first, then a key frame every tenth frame
        LibraryTest.registerEncoder((in, out) -> {
            int frame = videoFrames.getAndIncrement();
            if (frame == 0) {
                out.put(SPS_PPS);
                return;
            }
            // Frames 1, 11, 21 and so on get the 0x65 byte, which the comment above counts as key
            // frames; all others get 0x41.
            out.put(new byte[] {0, 0, 0, 1, (byte) (frame % 10 == 1 ? 0x65 : 0x41)});
            byte[] payload = new byte[300];
            // Copies at most 300 input bytes; the rest of the payload stays zero when the input is
            // shorter.
            in.get(payload, 0, Math.min(payload.length, in.remaining()));
            out.put(payload);
        });
        // an AAC encoder: AudioSpecificConfig first, then frames; it notes whether its input was silence
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            boolean silent = true;
            while (in.hasRemaining()) {
                // One non-zero byte makes the buffer count as sound; the microphone always gives
                // 0x40, so silence means the encoder's input was zeroed.
                silent &= in.get() == 0;
            }
            silence.set(silent);
            out.put(audioFrames.getAndIncrement() == 0 ? AUDIO_SPECIFIC_CONFIG : new byte[120]);
        }));

        // the back camera can zoom, focus on an area and light its torch
        Camera backCamera = Camera.open(0);
        Camera.Parameters parameters = backCamera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "4");
        parameters.set("zoom-ratios", "100,150,200,250,300");
        parameters.set("max-num-focus-areas", "1");
        parameters.set("focus-mode-values", "auto,continuous-video");
        parameters.set("flash-mode-values", "off,torch");
        backCamera.setParameters(parameters);
        // Released so the camera is free when VideoEncoder opens it.
        backCamera.release();

        rtmp = new RTMPStream();
        SurfaceView surface = new SurfaceView(RuntimeEnvironment.getApplication());
        // Kept so a test can later emit a surface change on the preview.
        preview = shadowOf(surface).getFakeSurfaceHolder();
        // with the torch on from the start
        video = new VideoEncoder(false, 320, 240, 300000, 15, 1, surface.getHolder(), true, true, false);
        // Channels, bitrate and sample rate match the 2, 65536 and 44100 that stream() passes to
        // Prepare.
        audio = new AudioEncoder(2, 65536, 44100);
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never started streaming.
        video.release();
        audio.release();
        rtmp.Release();
    }

    /**
     * A microphone that always hears the same tone. Robolectric's own AudioRecord shadow gives a
     * minimum buffer size for stereo that stereo frames do not fill, which AudioRecord refuses.
     */
    @Implements(AudioRecord.class)
    public static class Microphone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
            // audioFormat is ignored and two bytes per sample are assumed: 44100 / 10 * 2 * 2 =
            // 17640 bytes, 100 ms of 16-bit stereo, which stereo frames fill exactly.
            return sampleRateInHz / 10 * channelCount * 2;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.SUCCESS;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0x40);
            // Each read blocks for 23 ms, so the recording thread neither spins nor floods the
            // encoder.
            sleep(23);
            return sizeInBytes;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test at once instead of being lost.
            throw new AssertionError(e);
        }
    }

    /**
     * Polls every 100 ms until the supplier gives non-null, for at most 15 seconds; on timeout it
     * returns the last null, so callers assert non-null.
     */
    private static <T> T waitFor(Supplier<T> result) {
        long end = System.currentTimeMillis() + 15000;
        T value;
        while ((value = result.get()) == null && System.currentTimeMillis() < end) {
            sleep(100);
        }
        return value;
    }

    private Camera camera() throws Exception {
        // The encoder's camera is read through reflection each time, because rotation and surface
        // changes may replace it.
        Field cam = VideoEncoder.class.getDeclaredField("cam");
        cam.setAccessible(true);
        return (Camera) cam.get(video);
    }

    /** The RTMP server's statistics of the stream of that name, or null while it has none. */
    private static String serverStream(String name) {
        try (InputStream in = new URL("http://localhost:8080/stat").openStream()) {
            String stat = new String(in.readAllBytes(), "UTF-8");
            int at = stat.indexOf("<name>" + name + "</name>");
            // The slice runs from the stream's name to the closing stream tag; a missing closing
            // tag gives indexOf -1, which makes substring throw and ends up as null.
            return at < 0 ? null : stat.substring(at, stat.indexOf("</stream>", at));
        } catch (Exception e) {
            // An unreachable server or a failed read counts as no stream yet, so waitFor keeps
            // polling.
            return null;
        }
    }

    private void stream(String name) throws Exception {
        stream(name, true, false, "");
    }

    private void stream(String name, boolean sendRtmp, boolean backupMp4, String mp4File) throws Exception {
        rtmp.Prepare("rtmp://localhost/live", name, true, 320, 240, 15, 300000, true, 44100, 65536, 2, "", "",
                sendRtmp, backupMp4, mp4File, events::add);
        // Both encoders need the stream before Init, which must return N_OK for the test to go on.
        video.init(rtmp);
        audio.init(rtmp);
        assertEquals(nanoResults.N_OK, rtmp.Init());
        long start = System.currentTimeMillis();
        // One start time for both encoders gives audio and video the same clock base.
        video.start(start);
        audio.start(start);
        Camera camera = camera();
        // Forty frames 70 ms apart, about 2.8 s at roughly 14 fps, near the 15 fps passed to
        // Prepare.
        for (int i = 0; i < 40; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
            sleep(70);
        }
    }

    /**
     * Encoders stop before Close so nothing is put into a closed stream.
     */
    private void stop() {
        video.stop();
        audio.stop();
        rtmp.Close();
    }

    @Test
    public void streamsVideoAndAudioToServer() throws Exception {
        // A name unique to this run keeps statistics left from earlier runs from matching.
        String name = "android_" + Long.toHexString(System.nanoTime());
        stream(name);
        String onServer = waitFor(() -> {
            String stat = serverStream(name);
            // Polls until the server lists both a video and an audio track for the stream.
            return stat != null && stat.contains("<video>") && stat.contains("<audio>") ? stat : null;
        });
        assertNotNull(onServer);
        assertTrue(onServer, onServer.contains("H264") && onServer.contains("AAC"));
        assertNotNull(waitFor(() -> {
            for (NanostreamEvent event : events) {
                // Waits for a statistics event whose third parameter is above zero.
                if (event.GetType() == NanostreamEvent.TYPE_RTMP_STATISTICS && event.GetParam3() > 0) {
                    return event;
                }
            }
            return null;
        }));
        assertEquals(NanostreamEvent.CODE_STREAM_STARTED, events.get(0).GetCode());

        stop();
        // The same RTMPStream is prepared again after Close, so a closed stream must accept a new
        // one.
        String second = name + "_again";
        stream(second);
        assertNotNull(waitFor(() -> serverStream(second)));
        stop();
    }

    @Test
    public void backupGoesToMp4File() throws Exception {
        File mp4 = new File("target/backup.mp4");
        // Deleting first keeps a file from an earlier run from passing the check.
        mp4.delete();
        // send RTMP off: an MP4-only recording
        stream("android_backup", false, true, mp4.getPath());
        // With sending off, the server must never learn of the stream.
        assertNull(serverStream("android_backup"));
        stop();
        // ISO-8859-1 maps each byte to one character, so the MP4 box names can be found as text.
        String content = new String(Files.readAllBytes(mp4.toPath()), "ISO-8859-1");
        assertTrue(content.contains("ftyp") && content.contains("moov") && content.contains("avcC"));
    }

    @Test
    public void flushDropsUnsentData() {
        rtmp.Prepare("rtmp://localhost/live", "android_flush", true, 320, 240, 15, 300000, true, 44100, 65536, 2, "", "",
                true, false, "", events::add);
        assertEquals(nanoResults.N_OK, rtmp.Init());
        // frames before any codec config are kept until the stream's header can be written
        for (int i = 0; i < 3; i++) {
            // Three 1000-byte frames with no codec config before them, so the buffer should report
            // 3000 bytes held.
            rtmp.PutVideo(new byte[1000], 1000, i * 66, 1, 0);
        }
        assertNotNull(waitFor(() -> statistics(fillness -> fillness == 3000)));
        rtmp.FlushBuffer();
        // Clearing drops the events from before the flush, some of which may already show a fill
        // of 0 from before the frames were put.
        events.clear();
        assertNotNull(waitFor(() -> statistics(fillness -> fillness == 0)));
    }

    /**
     * Returns the first statistics event whose second parameter, the buffer fill, passes the test,
     * or null.
     */
    private NanostreamEvent statistics(java.util.function.LongPredicate fillness) {
        for (NanostreamEvent event : events) {
            if (event.GetType() == NanostreamEvent.TYPE_RTMP_STATISTICS && fillness.test(event.GetParam2())) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void controlsActOnCameraAndMicrophone() throws Exception {
        stream("android_controls");
        Camera camera = camera();
        // The torch is on because the encoder was built with it lit.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        video.enableTorch(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        video.enableTorch(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // setZoom is expected to return the zoom index it applied, here 2, within the max-zoom of
        // 4.
        assertEquals(2, video.setZoom(2));
        assertEquals(2, camera.getParameters().getZoom());
        video.setFocusArea(200, 200, 3.0f, 100, 100, 320, 240, 1);
        // One area, matching max-num-focus-areas, and an autofocus request are expected.
        assertEquals(1, camera.getParameters().getFocusAreas().size());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        audio.setMute(true);
        // Muting should make the AAC encoder see all-zero input; unmuting should bring the tone
        // back.
        assertNotNull(waitFor(() -> silence.get() ? true : null));
        audio.setMute(false);
        assertNotNull(waitFor(() -> silence.get() ? null : true));

        video.rotateCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        stop();
    }

    @Test
    public void changesWhileStreamingKeepItFlowing() throws Exception {
        stream("android_changes");
        // a new audio bitrate: a new recorder takes over the microphone
        AudioRecord before = audio.recorder;
        audio.applySettings(32768);
        // The old recorder must be released, leaving it uninitialized, while the new one records.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, before.getState());
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, audio.recorder.getRecordingState());
        int audioBefore = audioFrames.get();
        // More than five new AAC outputs show audio still flowing after the switch.
        assertNotNull(waitFor(() -> audioFrames.get() > audioBefore + 5 ? true : null));

        // the preview surface changes: frames still reach the encoder
        preview.emitSurfaceChanged(ImageFormat.NV21, 320, 240);
        int videoBefore = videoFrames.get();
        for (int i = 0; i < 5; i++) {
            // The camera is looked up again because the surface change may have reopened it.
            shadowOf(camera()).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
            sleep(70);
        }
        assertTrue(videoFrames.get() > videoBefore);
        stop();
    }

    @Test
    public void planarEncoderGetsPlanarFrames() throws Exception {
        AtomicReference<byte[]> input = new AtomicReference<>();
        // Registering the planar encoder clears every codec, the AAC encoder too, so it is
        // registered again below.
        LibraryTest.registerEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, (in, out) -> {
            byte[] frame = new byte[in.remaining()];
            in.get(frame);
            input.set(frame);
            out.put(SPS_PPS);
        });
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(AUDIO_SPECIFIC_CONFIG)));
        stream("android_planar");
        // NV21: luma 1, then the chroma pairs V 2, U 3
        int sizeY = 320 * 240;
        byte[] nv21 = new byte[sizeY * 3 / 2];
        Arrays.fill(nv21, 0, sizeY, (byte) 1);
        for (int i = sizeY; i < nv21.length; i += 2) {
            nv21[i] = 2;
            nv21[i + 1] = 3;
        }
        shadowOf(camera()).invokePreviewCallback(nv21);
        // Read straight after the callback with no waiting, so the frame must reach the encoder
        // within it.
        byte[] planar = input.get();
        byte[] expected = new byte[nv21.length];
        Arrays.fill(expected, 0, sizeY, (byte) 1);
        // Planar order puts U before V: luma fills 0 to 76800, U (3) fills 76800 to 96000, V (2)
        // fills 96000 to 115200, each chroma plane a quarter of the luma.
        Arrays.fill(expected, sizeY, sizeY * 5 / 4, (byte) 3);
        Arrays.fill(expected, sizeY * 5 / 4, nv21.length, (byte) 2);
        assertTrue(Arrays.equals(expected, planar));
        stop();
    }

    @Test
    public void resolutionUpdateKeepsReportingEvents() {
        rtmp.Prepare("rtmp://localhost/live", "android_resize", true, 320, 240, 15, 300000, true, 44100, 65536, 2, "", "",
                true, false, "", events::add);
        // Called before Init, the resolution change must still leave the started event first.
        rtmp.updateResolution(320, 240);
        assertEquals(NanostreamEvent.CODE_STREAM_STARTED, events.get(0).GetCode());
    }

    @Test
    public void unreachableServerFailsToConnect() {
        // Nothing listens on port 1, so Init should fail at the TCP connect and report that as its
        // first event.
        rtmp.Prepare("rtmp://localhost:1/live", "nobody", true, 320, 240, 15, 300000, true, 44100, 65536, 2, "", "",
                true, false, "", events::add);
        assertEquals(nanoResults.N_TCP_CONNECT_FAILED, rtmp.Init());
        assertEquals(NanostreamEvent.CODE_STREAM_ERROR_CONNECT, events.get(0).GetCode());
    }
}
