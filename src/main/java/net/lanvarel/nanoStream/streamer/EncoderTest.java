/*
 * start picks the first H.264 encoder and its first accepted input format, planar or semi-planar.
 * It sends one solid-colour frame through encoder and decoder, with the chroma right after the
 * luma. If the decoded chroma matches in neither order, the trial is repeated with 2048-byte
 * aligned planes, and that result replaces the first only when it matches. start must run before
 * the getters mean anything; until then they give false and the DeviceProperties from its
 * no-argument constructor.
 */
package net.lanvarel.nanoStream.streamer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import net.lanvarel.nanoStream.streamer.Logging.LogLevel;

/**
 * Trial encode that tells how the device's H.264 encoder reads its input. A frame of known
 * colours goes through the encoder and back through the decoder; the chroma that comes out shows
 * whether the encoder takes its chroma planes in VU order (FLAG_VENC_VU) and whether it only finds
 * them when they are aligned to 2048 bytes (FLAG_VENC_2K), as VideoEncoder lays them out.
 */
class EncoderTest {

    private static final String VIDEO_MIME_TYPE = "video/avc";
    /**
     * The byte boundary on which each chroma plane starts in the aligned layout.
     */
    private static final int MEM_ALIGN = 2048;
    /**
     * Given in microseconds, as MediaCodec expects, so each dequeue waits at most 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    // BT.601 values of a saturated blue: a colour whose U and V differ, so a swap shows.
    private static final byte TEST_Y = 41;
    private static final byte TEST_U = (byte) 240;
    private static final byte TEST_V = 110;

    private boolean testIsValid = false;
    private DeviceProperties deviceProperties = new DeviceProperties();
    private int width;
    private int height;
    /**
     * Zero means no accepted format was found, since neither of the two accepted format constants
     * is zero.
     */
    private int colorFormat;

    /**
     * Runs the trial encode. Throws RuntimeException when the device has no H.264 encoder.
     */
    public void start(int width, int height) throws Exception {
        this.width = width;
        this.height = height;
        MediaCodecInfo codecInfo = findEncoder();
        if (codecInfo == null) {
            throw new RuntimeException("No H.264 encoder found.");
        }
        colorFormat = 0;
        for (int format : codecInfo.getCapabilitiesForType(VIDEO_MIME_TYPE).colorFormats) {
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                colorFormat = format;
                break;
            }
        }
        if (colorFormat == 0) {
            throw new RuntimeException("The H.264 encoder takes no YUV420 input.");
        }

        int flags = DeviceProperties.FLAG_NONE;
        byte[] output = trial(codecInfo.getName(), false);
        // The unaligned result is checked in both chroma orders before the aligned layout is
        // tried. When this first trial yields nothing, no aligned trial is made.
        if (output != null && !readsTestColour(output, false) && !readsTestColour(output, true)) {
            // the chroma was not found where it was put: try the 2K-aligned layout
            byte[] aligned = trial(codecInfo.getName(), true);
            if (aligned != null && (readsTestColour(aligned, false) || readsTestColour(aligned, true))) {
                flags |= DeviceProperties.FLAG_VENC_2K;
                // If the aligned trial does not match either, the unaligned output is kept and
                // judged below.
                output = aligned;
            }
        }
        if (output != null && readsTestColour(output, true)) {
            flags |= DeviceProperties.FLAG_VENC_VU;
        }
        // Validity only means that some decoded frame came out, not that its colours matched.
        testIsValid = output != null;
        deviceProperties = new DeviceProperties(flags);
        Logging.log(LogLevel.INFO, "EncoderTest", "valid: " + testIsValid + ", " + deviceProperties);
    }

    public boolean getTestIsValid() {
        return testIsValid;
    }

    public DeviceProperties getDeviceProperties() {
        return deviceProperties;
    }

    private static MediaCodecInfo findEncoder() {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            // Decoders are skipped; the first encoder in list order that names video/avc is
            // returned.
            if (!codecInfo.isEncoder()) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equals(VIDEO_MIME_TYPE)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Encodes one test frame, decodes what the encoder gives and returns the decoded frame, or
     * null when nothing came out.
     */
    private byte[] trial(String codecName, boolean align2K) throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 300000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);

        MediaCodec encoder = MediaCodec.createByCodecName(codecName);
        MediaCodec decoder = null;
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            // The decoder is created only after the encoder has produced a frame. The finally
            // block stops and releases both codecs even when a step throws.
            byte[] encoded = process(encoder, testFrame(align2K));
            if (encoded == null) {
                return null;
            }
            decoder = MediaCodec.createDecoderByType(VIDEO_MIME_TYPE);
            MediaFormat decoderFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
            decoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            decoder.configure(decoderFormat, null, null, 0);
            decoder.start();
            return process(decoder, encoded);
        } finally {
            encoder.stop();
            encoder.release();
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
        }
    }

    /**
     * Queues one buffer and returns the first output that is not codec config, or null.
     */
    private static byte[] process(MediaCodec codec, byte[] input) {
        int inputIndex = codec.dequeueInputBuffer(TIMEOUT_US);
        if (inputIndex < 0) {
            return null;
        }
        ByteBuffer inputBuffer = codec.getInputBuffers()[inputIndex];
        inputBuffer.clear();
        // An input larger than the codec's buffer is not split; the trial just yields nothing.
        if (input.length > inputBuffer.capacity()) {
            return null;
        }
        inputBuffer.put(input);
        codec.queueInputBuffer(inputIndex, 0, input.length, 0, 0);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Waits up to 50 times 10 ms, about half a second, for an output. Negative indices, such
        // as try-again or format and buffer changes, are skipped and count as tries.
        for (int tries = 0; tries < 50; tries++) {
            int outputIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (outputIndex < 0) {
                continue;
            }
            ByteBuffer outputBuffer = codec.getOutputBuffers()[outputIndex];
            byte[] data = new byte[info.size];
            outputBuffer.position(info.offset);
            outputBuffer.get(data);
            codec.releaseOutputBuffer(outputIndex, false);
            // Codec config buffers and empty buffers are released and skipped, so the caller only
            // gets frame data.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && data.length > 0) {
                return data;
            }
        }
        return null;
    }

    /**
     * A frame of the test colour in the encoder's colour format, U before V, the chroma planes
     * aligned to 2048 bytes when asked (as VideoEncoder does with FLAG_VENC_2K).
     */
    private byte[] testFrame(boolean align2K) {
        int sizeY = width * height;
        int sizeU = sizeY / 4;
        // For 320 by 240, the luma takes 76800 bytes, 1024 past a 2048 boundary, so paddingY is
        // 1024 and offsetU is 77824. The mask turns a full 2048 into 0 when the size is already
        // aligned.
        int paddingY = align2K ? (MEM_ALIGN - (sizeY % MEM_ALIGN)) & (MEM_ALIGN - 1) : 0;
        int offsetU = sizeY + paddingY;
        // Continuing the example for a planar format, U ends at 97024, 768 past a boundary, so
        // paddingU is 1280 and V starts at 98304, again a multiple of 2048. Semi-planar frames get
        // no padding here.
        int paddingU = align2K && isPlanar() ? (MEM_ALIGN - ((offsetU + sizeU) % MEM_ALIGN)) & (MEM_ALIGN - 1) : 0;
        byte[] frame = new byte[offsetU + sizeU + paddingU + sizeU];
        for (int i = 0; i < sizeY; i++) {
            frame[i] = TEST_Y;
        }
        for (int i = 0; i < sizeU; i++) {
            if (isPlanar()) {
                frame[offsetU + i] = TEST_U;
                frame[offsetU + sizeU + paddingU + i] = TEST_V;
            } else {
                frame[offsetU + 2 * i] = TEST_U;
                frame[offsetU + 2 * i + 1] = TEST_V;
            }
        }
        return frame;
    }

    /**
     * True when the decoded frame holds the test colour, with U and V swapped if asked, at both
     * ends of its chroma.
     */
    private boolean readsTestColour(byte[] frame, boolean swapped) {
        int sizeY = width * height;
        int sizeU = sizeY / 4;
        // The decoded frame is read with no padding and its chroma right after the luma; a frame
        // too short for that layout never matches.
        if (frame.length < sizeY + 2 * sizeU) {
            return false;
        }
        byte first = swapped ? TEST_V : TEST_U;
        byte second = swapped ? TEST_U : TEST_V;
        for (int sample : new int[] {0, sizeU - 1}) {
            boolean found = isPlanar()
                    ? near(frame[sizeY + sample], first) && near(frame[sizeY + sizeU + sample], second)
                    : near(frame[sizeY + 2 * sample], first) && near(frame[sizeY + 2 * sample + 1], second);
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private boolean isPlanar() {
        return colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    }

    private static boolean near(byte value, byte expected) {
        // Bytes are masked to 0 to 255 before comparing, since Java bytes are signed. 230 against
        // 240 differs by 10 and counts as near, while 224 against 240 differs by 16 and does not.
        return Math.abs((value & 0xff) - (expected & 0xff)) < 16;
    }
}
