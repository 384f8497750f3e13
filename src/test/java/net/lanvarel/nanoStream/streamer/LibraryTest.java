/*
 * Runs the library's device probing, adaptive bitrate control and licence refusal under
 * Robolectric's MediaCodec shadows, with no device. registerEncoder puts in one fake H.264 encoder
 * and an echoing decoder, so each probe sees only the codec behaviour the test chose;
 * StreamingTest reuses it to register its own encoders. The bitrate test first builds a refused
 * nanoStream, because the control reads log settings that constructor leaves behind.
 */
package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The streaming library's calls, behind its licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The same name goes into the codec list and into the shadow encoder table, so the library
     * finds the encoder it lists.
     */
    static final String ENCODER = "OMX.test.h264.encoder";
    /**
     * Luma size of a 320x240 frame, 76800 bytes; the chroma that follows is half of that.
     */
    private static final int SIZE_Y = 320 * 240;

    /**
     * Registers a device H.264 encoder (semi-planar input) that does what codec does, and a decoder
     * that hands back what it gets.
     */
    static void registerEncoder(ShadowMediaCodec.CodecConfig.Codec codec) {
        registerEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, codec);
    }

    /**
     * Each call replaces every codec registered before, so only one encoder and one decoder exist
     * afterwards.
     */
    static void registerEncoder(int colorFormat, ShadowMediaCodec.CodecConfig.Codec codec) {
        // Clearing both the codec list and the shadow codecs keeps the previous call's encoder
        // from being found by the next probe.
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(ENCODER).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setColorFormats(new int[] {colorFormat})
                        .build())
                .build());
        // 4 << 20 gives 4 MiB input and output buffers, far above one 320x240 frame.
        ShadowMediaCodec.addEncoder(ENCODER, new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20, codec));
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20, (in, out) -> out.put(in)));
    }

    /**
     * Copies exactly SIZE_Y bytes from the current position and moves both buffers on; input
     * shorter than that throws a BufferUnderflowException.
     */
    private static void copyLuma(ByteBuffer in, ByteBuffer out) {
        for (int i = 0; i < SIZE_Y; i++) {
            out.put(in.get());
        }
    }

    @Test
    public void devicePropertiesFollowTheEncoder() {
        registerEncoder((in, out) -> out.put(in));
        // An encoder that copies its input unchanged is expected to need no flags.
        assertEquals(DeviceProperties.FLAG_NONE, nanoStream.getDeviceProperties().getFlags());

        // an encoder that takes the chroma pairs as V, U
        registerEncoder((in, out) -> {
            copyLuma(in, out);
            // Swaps each chroma pair, so U,V in comes out V,U; a trailing odd byte is dropped.
            while (in.remaining() >= 2) {
                byte first = in.get();
                out.put(in.get());
                out.put(first);
            }
        });
        assertEquals(DeviceProperties.FLAG_VENC_VU, nanoStream.getDeviceProperties().getFlags());

        // an encoder that reads its chroma from the next 2048-byte boundary
        registerEncoder((in, out) -> {
            int start = in.position();
            copyLuma(in, out);
            // The next 2048 boundary after the luma: (76800 + 2047) & ~2047 = 77824, 1024 bytes
            // past the luma. Math.min keeps the position inside the limit, since Buffer.position
            // throws past it.
            in.position(Math.min(in.limit(), start + ((SIZE_Y + 2047) & ~2047)));
            for (int i = 0; i < SIZE_Y / 2; i++) {
                // Input that ends before the boundary is padded with zeros, so the output is
                // always a full frame.
                out.put(in.hasRemaining() ? in.get() : 0);
            }
        });
        assertEquals(DeviceProperties.FLAG_VENC_2K, nanoStream.getDeviceProperties().getFlags());

        // With the codec list emptied, the probe has no encoder and is expected to throw.
        ShadowMediaCodecList.reset();
        try {
            nanoStream.getDeviceProperties();
            fail("no encoder, no properties");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void adaptiveBitrateFollowsSendBuffer() throws Exception {
        try {
            new nanoStream(new nanoStreamSettings());
        } catch (NanostreamException refused) {
            // the refused constructor has still taken its log settings, which the control reads
        }
        AdaptiveBitrateControlSettings settings = new AdaptiveBitrateControlSettings(
                AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP);
        AdaptiveBitrateControl control = new AdaptiveBitrateControl(settings, 1000000, 65536, 25);
        int recommended = 0;
        // Only the last of the five recommendations is checked.
        for (int i = 0; i < 5; i++) {
            // a send buffer four fifths full, while 600 kbit/s go out
            recommended = control.GetRecommendedBitrate(new NanostreamEvent(1, 0, 1000, 800, 600000, 25));
        }
        assertTrue(recommended >= settings.GetMinimumBitrate() && recommended < 1000000);
        // Integer arithmetic: 25 * 200000 / 500000 = 10, so the framerate is expected to scale
        // with bitrate against 500 kbit/s.
        assertEquals(25 * 200000 / 500000, control.GetRecommendedFramerate(200000));
        // At 600 kbit/s, above 500 kbit/s, the full 25 fps is expected.
        assertEquals(25, control.GetRecommendedFramerate(600000));
        // The scaled value would be 25 * 50000 / 500000 = 2, so the default minimum framerate is
        // expected instead.
        assertEquals(AdaptiveBitrateControlSettings.DEFAULT_MIN_FRAMERATE, control.GetRecommendedFramerate(50000));
        AdaptiveBitrateControl floored = new AdaptiveBitrateControl(new AdaptiveBitrateControlSettings(
                AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP, 50000, 2000000, 50, 15),
                1000000, 65536, 30);
        // Scaling would give 30 * 100000 / 500000 = 6; the test expects 15, the last settings
        // argument, as the floor.
        assertEquals(15, floored.GetRecommendedFramerate(100000));

        // Reset reuses the same control; an empty send buffer with 1.1 Mbit/s going out is
        // expected to raise the bitrate above its start, within the maximum.
        control.Reset(settings, 1000000, 65536, 25);
        for (int i = 0; i < 5; i++) {
            recommended = control.GetRecommendedBitrate(new NanostreamEvent(1, 0, 1000, 0, 1100000, 25));
        }
        assertTrue(recommended > 1000000 && recommended <= settings.GetMaximumBitrate());

        AdaptiveBitrateControl disabled = new AdaptiveBitrateControl(new AdaptiveBitrateControlSettings(
                AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.DISABLED), 1000000, 65536, 25);
        // A disabled control is expected to recommend 0 even with the buffer 900 of 1000 full.
        assertEquals(0, disabled.GetRecommendedBitrate(new NanostreamEvent(1, 0, 1000, 900, 600000, 25)));
    }

    @Test
    public void licenceCheckRefusesSettings() {
        // without adaptive bitrate settings too
        nanoStreamSettings noAbc = new nanoStreamSettings();
        // A null adaptive bitrate setting must not get past the licence check in some other way.
        noAbc.setAbcSettings(null);
        for (nanoStreamSettings settings : new nanoStreamSettings[] {new nanoStreamSettings(), noAbc}) {
            try {
                new nanoStream(settings);
                fail("the licence check refuses");
            } catch (NanostreamException e) {
                assertEquals(nanoResults.N_LICENSE_INVALID, e.getCode());
                assertEquals("License check failed - License invalid", e.toString());
            }
            // The refused constructor leaves the static stream null, so no stream remains after
            // the failure.
            assertNull(nanoStream.rtmpStream);
        }
    }
}
