/*
 * Collects the options a streaming session is built from: whether video and audio are used and
 * their settings objects, the preview surface, license text, stream URL and name, login, event
 * listener, adaptive bitrate and logging settings, and whether to send over RTMP and record an MP4
 * file at a given path. It is a mutable bean with three constructors that differ in their
 * defaults, plus getters and setters that pass the stored references in and out without copying or
 * checks. The fields have package access, so other classes in this package can read or change them
 * without going through the accessors.
 */
package net.lanvarel.nanoStream.streamer;

import android.view.SurfaceHolder;

public class nanoStreamSettings {

    boolean haveVideo;
    VideoSettings vSettings;
    boolean haveAudio;
    AudioSettings aSettings;

    SurfaceHolder previewHolder;

    String lisense;
    String streamUrl;
    String streamName;
    String authUser;
    String authPassword;
    NanostreamEventListener eventListener;

    AdaptiveBitrateControlSettings abcSettings;

    Logging.LogSettings logSettings;

    /**
     * The two output flags are independent: both may be true, or both false, and nothing here
     * rejects the case where neither output is chosen.
     */
    boolean sendRtmp;
    boolean recordMp4;
    String mp4Path;

    /**
     * The thirteen-argument constructor sets mp4Path to an empty string, but this one leaves it
     * null, so code that reads the path must handle both. Each call creates new VideoSettings,
     * AudioSettings, bitrate-control and log settings objects, so instances built with defaults
     * share none of them.
     */
    public nanoStreamSettings() {
        this.haveVideo = true;
        this.vSettings = new VideoSettings();
        this.haveAudio = true;
        this.aSettings = new AudioSettings();
        this.previewHolder = null;
        this.lisense = null;
        this.streamUrl = null;
        this.streamName = null;
        this.authUser = null;
        this.authPassword = null;
        this.eventListener = null;
        this.abcSettings = new AdaptiveBitrateControlSettings(AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.DISABLED);
        this.logSettings = new Logging.LogSettings();

        this.sendRtmp = true;
        this.recordMp4 = false;
        this.mp4Path = null;
    }

    /**
     * Stores every argument by reference, without copying or validating it. Later changes the
     * caller makes to the passed VideoSettings, AudioSettings or other settings objects show
     * through this instance, and null arguments stay null.
     */
    public nanoStreamSettings(boolean haveVideo, VideoSettings vSettings, boolean haveAudio, AudioSettings aSettings, SurfaceHolder previewHolder, String lisense, String streamUrl, String streamName,
                              String authUser, String authPassword, NanostreamEventListener eventListener, AdaptiveBitrateControlSettings abcSettings, Logging.LogSettings logSettings, boolean sendRtmp, boolean recordMp4, String mp4Path) {
        this.haveVideo = haveVideo;
        this.vSettings = vSettings;
        this.haveAudio = haveAudio;
        this.aSettings = aSettings;
        this.previewHolder = previewHolder;
        this.lisense = lisense;
        this.streamUrl = streamUrl;
        this.streamName = streamName;
        this.authUser = authUser;
        this.authPassword = authPassword;
        this.eventListener = eventListener;
        this.abcSettings = abcSettings;
        this.logSettings = logSettings;

        this.sendRtmp = sendRtmp;
        this.recordMp4 = recordMp4;
        this.mp4Path = mp4Path;
    }

    /**
     * Works like the full constructor but fixes the output choice to RTMP sending only, with MP4
     * recording off and an empty mp4Path. These are the same three values that RTMPStream's
     * thirteen-argument Init passes.
     */
    public nanoStreamSettings(boolean haveVideo, VideoSettings vSettings, boolean haveAudio, AudioSettings aSettings, SurfaceHolder previewHolder, String lisense, String streamUrl, String streamName,
                              String authUser, String authPassword, NanostreamEventListener eventListener, AdaptiveBitrateControlSettings abcSettings, Logging.LogSettings logSettings) {
        this.haveVideo = haveVideo;
        this.vSettings = vSettings;
        this.haveAudio = haveAudio;
        this.aSettings = aSettings;
        this.previewHolder = previewHolder;
        this.lisense = lisense;
        this.streamUrl = streamUrl;
        this.streamName = streamName;
        this.authUser = authUser;
        this.authPassword = authPassword;
        this.eventListener = eventListener;
        this.abcSettings = abcSettings;
        this.logSettings = logSettings;

        this.sendRtmp = true;
        this.recordMp4 = false;
        this.mp4Path = "";
    }

    public boolean isHaveVideo() {
        return haveVideo;
    }

    public void setHaveVideo(boolean haveVideo) {
        this.haveVideo = haveVideo;
    }

    /**
     * Returns the stored object itself, so changes made through the returned reference change
     * these settings too.
     */
    public VideoSettings getVideoSettings() {
        return vSettings;
    }

    public void setVideoSettings(VideoSettings vSettings) {
        this.vSettings = vSettings;
    }

    public boolean isHaveAudio() {
        return haveAudio;
    }

    public void setHaveAudio(boolean haveAudio) {
        this.haveAudio = haveAudio;
    }

    public AudioSettings getAudioSettings() {
        return aSettings;
    }

    public void setAudioSettings(AudioSettings aSettings) {
        this.aSettings = aSettings;
    }

    public SurfaceHolder getPreviewHolder() {
        return previewHolder;
    }

    public void setPreviewHolder(SurfaceHolder previewHolder) {
        this.previewHolder = previewHolder;
    }

    public String getLisense() {
        return lisense;
    }

    public void setLisense(String lisense) {
        this.lisense = lisense;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public String getAuthUser() {
        return authUser;
    }

    public void setAuthUser(String authUser) {
        this.authUser = authUser;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public NanostreamEventListener getEventListener() {
        return eventListener;
    }

    /**
     * Replaces the listener reference; null is accepted and clears it.
     */
    public void setEventListener(NanostreamEventListener l) {
        this.eventListener = l;
    }

    public AdaptiveBitrateControlSettings getAbcSettings() {
        return abcSettings;
    }

    public void setAbcSettings(AdaptiveBitrateControlSettings abcSettings) {
        this.abcSettings = abcSettings;
    }

    public Logging.LogSettings getLogSettings() {
        return logSettings;
    }

    public void setLogSettings(Logging.LogSettings logSettings) {
        this.logSettings = logSettings;
    }

    public boolean isSendRtmp() {
        return sendRtmp;
    }

    public void setSendRtmp(boolean sendRtmp) {
        this.sendRtmp = sendRtmp;
    }

    public boolean isRecordMp4() {
        return recordMp4;
    }

    public void setRecordMp4(boolean recordMp4) {
        this.recordMp4 = recordMp4;
    }

    public String getMp4Path() {
        return mp4Path;
    }

    /**
     * No check ties this path to recordMp4, so the path is kept even when recording is off.
     */
    public void setMp4Path(String mp4Path) {
        this.mp4Path = mp4Path;
    }

}
