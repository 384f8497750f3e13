/*
 * Holds the video options of a stream (resolution, bitrate, frame rate, key frame interval, and
 * camera switches for front camera, auto focus, torch and crop) as a plain mutable bean. Instances
 * start from fixed defaults, from another instance, or from explicit values, and the setters then
 * change single fields without any checks.
 */
package net.lanvarel.nanoStream.streamer;

public class VideoSettings {

    private Resolution resolution;
    private int bitrate;
    private int frameRate;
    private int keyFrameInterval;

    private boolean useFrontCamera;
    private boolean useAutoFocus;
    private boolean useTorch;
    private boolean crop;

    /**
     * Each call creates a new Resolution object, so instances built with defaults never share one.
     */
    public VideoSettings() {
        this.resolution = new Resolution(640, 360);
        this.bitrate = 300000; // 300 KBit/s
        this.frameRate = 15; // 15 fps
        this.keyFrameInterval = 5;
        this.useFrontCamera = false;
        this.useAutoFocus = true; // camera will try to focus automatically
        this.useTorch = false; // activate camera torch
        this.crop = true;
    }

    /**
     * Copies field by field through the getters. The copy holds the same Resolution reference as
     * the source, not a new object, so both instances refer to one Resolution. A null source
     * throws a NullPointerException on the first getter call.
     */
    public VideoSettings(VideoSettings otherSettings) {
        this.resolution = otherSettings.getResolution();
        this.bitrate = otherSettings.getBitrate();
        this.frameRate = otherSettings.getFrameRate();
        this.keyFrameInterval = otherSettings.getKeyFrameInterval();
        this.useFrontCamera = otherSettings.isUseFrontCamera();
        this.useAutoFocus = otherSettings.isUseAutoFocus();
        this.useTorch = otherSettings.isUseTorch();
        this.crop = otherSettings.isCrop();
    }

    /**
     * Stores the arguments as given, with no range checks; res may be null and is not copied.
     */
    public VideoSettings(Resolution res, int bitrate, int frameRate, int keyFrameInterval, boolean useFrontCamera, boolean useAutoFocus, boolean useTorch, boolean crop) {
        this.resolution = res;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.keyFrameInterval = keyFrameInterval;
        this.useFrontCamera = useFrontCamera;
        this.useAutoFocus = useAutoFocus;
        this.useTorch = useTorch;
        this.crop = crop;

    }

    public Resolution getResolution() {
        return resolution;
    }

    public void setResolution(Resolution res) {
        this.resolution = res;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * Accepts any int, including zero or negative values; nothing here limits the range.
     */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public void setKeyFrameInterval(int keyFrameInterval) {
        this.keyFrameInterval = keyFrameInterval;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    public boolean isUseAutoFocus() {
        return useAutoFocus;
    }

    public void setUseAutoFocus(boolean useAutoFocus) {
        this.useAutoFocus = useAutoFocus;
    }

    public boolean isUseTorch() {
        return useTorch;
    }

    public void setUseTorch(boolean useTorch) {
        this.useTorch = useTorch;
    }

    public boolean isCrop() {
        return crop;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }
}
