/*
 * Only the no-argument constructor sets values and there are no setters, so every instance carries
 * the same three values.
 */
package net.lanvarel.nanoStream.streamer;

/**
 * Plain holder for the audio encoder settings.
 */
public class AudioSettings {

    private int channels;
    private int bitrate;
    private int samplerate;

    /**
     * The defaults give stereo at 65536 bit/s and 44100 Hz.
     */
    public AudioSettings() {
        this.channels = 2;
        this.bitrate = 65536; // 64 KBit/s
        this.samplerate = 44100;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getSamplerate() {
        return samplerate;
    }
}
