package net.dortavo.rtmp.jni;

import android.util.Log;

import java.nio.ByteBuffer;

import net.lanvarel.nanoStream.streamer.NanostreamEvent;
import net.lanvarel.nanoStream.streamer.NanostreamEventListener;

/**
 * Java side of the native RTMP and MP4 streamer. Prepare caches the settings in fields so that
 * Init and updateResolution can pass them again to the native init calls.
 */
public class RTMPStream {

    private boolean isPrepared = false;
    private String m_strUri;
    private String m_strStreamname;
    private boolean m_bHaveVideo;
    private boolean m_bHaveAudio;
    private int m_iVideoWidth;
    private int m_iVideoHeight;
    private int m_iVideoFramerate;
    private int m_iVideoBitrate;
    private int m_iAudioSampleRate;
    private int m_iAudioBitrate;
    private int m_iAudioChannels;
    private String m_strAuthUser;
    private String m_strAuthPass;
    private boolean m_bSendRtmp;
    private boolean m_bBackupMp4;
    private String m_mp4RecordPath;
    private NanostreamEventListener listener;

    public native int Create(String url, String streamname, int width, int height, int fps, int bitrate);

    protected native int StartStreaming();

    protected native int StopStreaming();

    public native int SwapVideoUVDirect(ByteBuffer frameData, int width, int height, int previewFormat, int cameraOrientation);

    public native int SetLogLevel(int iloglevel);

    public native int PutAudio(byte[] audioData, int length, long nanotime, int channel, int volume);

    public native int PutVideo(byte[] videoData, int length, long nanotime, int cropsize, int rotation);

    public native int cropTo(int oSize, int cropTo, int scale, int yRowSize, int vuRowSize, byte[] y, byte[] vu);

    public native int FlushBuffer();

    public native int Close();

    public native int Release();

    protected native int nInitRtmp(String strUrl, String strStreamname, boolean bHaveVideo, int iWidth, int iHeight, int iFps, int iVideoBitrate, boolean bHaveAudio, int iSampleRate, int iAudioBrate, int iAudioChannels, String strAuthUser, String strAuthPass);

    protected native int nInitMp4(String strFile, boolean bHaveVideo, int iWidth, int iHeight, int iFps, int iVideoBitrate, boolean bHaveAudio, int iSampleRate, int iAudioBrate, int iAudioChannels);


    static {
        // Loads the native library once, when the class is initialised. If the library cannot be
        // found, loading the class fails and none of the native methods can be used.
        System.loadLibrary("RTMPStream");
    }

    /**
     * Prepare the Stream
     *
     * @param strUri        RTMP stream Url
     * @param strStreamName RTMP Stream name
     * @param bHaveVideo    if video should be streamed
     * @param iWidth        Width of Video
     * @param iHeight       Height of video
     * @param iFps          Frames per second
     * @param iVideoBitrate Video Bitrate
     * @param bHaveAudio    Audio enabled yes or no
     * @param iSampleRate   Sample Rate of audio
     * @param iAudioBitrate AudioBitrate
     * @param iAudioChannel Audio Channel
     * @param strAuthUser   Authentication user
     * @param strAuthPass   AUTHENTICATION password
     */
    public void Prepare(String strUri, String strStreamName, boolean bHaveVideo, int iWidth, int iHeight, int iFps, int iVideoBitrate, boolean bHaveAudio, int iSampleRate, int iAudioBitrate, int iAudioChannel, String strAuthUser, String strAuthPass, boolean bSendRtmp, boolean bRecordMp4, String strFileName, NanostreamEventListener l) {
        // Only stores values and marks the object prepared. No native call happens here, so
        // nothing is checked yet.
        m_strUri = strUri;
        m_strStreamname = strStreamName;
        m_bHaveVideo = bHaveVideo;
        m_bHaveAudio = bHaveAudio;
        m_bBackupMp4 = bRecordMp4;
        m_bSendRtmp = bSendRtmp;
        m_iVideoWidth = iWidth;
        m_iVideoHeight = iHeight;
        m_iVideoFramerate = iFps;
        m_iVideoBitrate = iVideoBitrate;
        m_iAudioSampleRate = iSampleRate;
        m_iAudioBitrate = iAudioBitrate;
        m_iAudioChannels = iAudioChannel;
        m_strAuthUser = strAuthUser;
        m_strAuthPass = strAuthPass;
        m_mp4RecordPath = strFileName;

        isPrepared = true;

        // The listener is replaced on every call, and a null turns off status and statistics
        // events.
        this.listener = l;
    }

    /**
     * Init the stream.
     */
    public int Init() {
        // Guards the no-argument Init, which has no values of its own and relies on an earlier
        // Prepare.
        if (!isPrepared) {
            throw new RuntimeException(new IllegalStateException("You need to prepare the stream data before using this method."));
        }
        int iRet = 0;
        if (m_bSendRtmp)
            iRet = this.nInitRtmp(m_strUri, m_strStreamname, m_bHaveVideo, m_iVideoWidth, m_iVideoHeight, m_iVideoFramerate, m_iVideoBitrate, m_bHaveAudio, m_iAudioSampleRate, m_iAudioBitrate, m_iAudioChannels, m_strAuthUser, m_strAuthPass);
        // When MP4 backup is on, its result replaces the RTMP result, so the returned code
        // reflects only the MP4 init.
        if (m_bBackupMp4)
            iRet = this.nInitMp4(m_mp4RecordPath, m_bHaveVideo, m_iVideoWidth, m_iVideoHeight, m_iVideoFramerate, m_iVideoBitrate, m_bHaveAudio, m_iAudioSampleRate, m_iAudioBitrate, m_iAudioChannels);
        return iRet;
    }

    /**
     * Init the stream.
     *
     * @param strUri        RTMP stream Url
     * @param strStreamName RTMP Stream name
     * @param bHaveVideo    if video should be streamed
     * @param iWidth        Width of Video
     * @param iHeight       Height of video
     * @param iFps          Frames per second
     * @param iVideoBitrate Video Bitrate
     * @param bHaveAudio    Audio enabled yes or no
     * @param iSampleRate   Sample Rate of audio
     * @param iAudioBitrate AudioBitrate
     * @param iAudioChannel Audio Channel
     * @param strAuthUser   Authentication user
     * @param strAuthPass   AUTHENTICATION password
     */
    public int Init(String strUri, String strStreamName, boolean bHaveVideo, int iWidth, int iHeight, int iFps, int iVideoBitrate, boolean bHaveAudio, int iSampleRate, int iAudioBitrate, int iAudioChannel, String strAuthUser, String strAuthPass) {
        // Sets up RTMP only: sending on, recording off, and an empty file name.
        return Init(strUri, strStreamName, bHaveVideo, iWidth, iHeight, iFps, iVideoBitrate, bHaveAudio, iSampleRate, iAudioBitrate, iAudioChannel, strAuthUser, strAuthPass, true, false, "");
    }

    /**
     * Init the stream.
     *
     * @param strUri        RTMP stream Url
     * @param strStreamName RTMP Stream name
     * @param bHaveVideo    if video should be streamed
     * @param iWidth        Width of Video
     * @param iHeight       Height of video
     * @param iFps          Frames per second
     * @param iVideoBitrate Video Bitrate
     * @param bHaveAudio    Audio enabled yes or no
     * @param iSampleRate   Sample Rate of audio
     * @param iAudioBitrate AudioBitrate
     * @param iAudioChannel Audio Channel
     * @param strAuthUser   Authentication user
     * @param strAuthPass   AUTHENTICATION password
     * @param bSendRtmp     If stream should be send via rtmp.
     * @param bRecordMp4    if mp4 should be recorder.
     * @param strFileName   Path to output file.
     */
    public int Init(String strUri, String strStreamName, boolean bHaveVideo, int iWidth, int iHeight, int iFps, int iVideoBitrate, boolean bHaveAudio, int iSampleRate, int iAudioBitrate, int iAudioChannel, String strAuthUser, String strAuthPass, boolean bSendRtmp, boolean bRecordMp4, String strFileName) {
        // Prepare is called with the listener set earlier, so events go on reaching it.
        this.Prepare(strUri, strStreamName, bHaveVideo, iWidth, iHeight, iFps, iVideoBitrate, bHaveAudio, iSampleRate, iAudioBitrate, iAudioChannel, strAuthUser, strAuthPass, bSendRtmp, bRecordMp4, strFileName, this.listener);
        // Stays 0 (N_OK) when both flags are false, because then neither native init runs. When
        // both flags are true, the MP4 result is the one returned.
        int iRet = 0;
        if (bSendRtmp)
            iRet = this.nInitRtmp(strUri, strStreamName, bHaveVideo, iWidth, iHeight, iFps, iVideoBitrate, bHaveAudio, iSampleRate, iAudioBitrate, iAudioChannel, strAuthUser, strAuthPass);
        if (bRecordMp4)
            iRet = this.nInitMp4(strFileName, bHaveVideo, iWidth, iHeight, iFps, iVideoBitrate, bHaveAudio, iSampleRate, iAudioBitrate, iAudioChannel);
        return iRet;
    }

    /**
     * updates the width and height and initialises the stream again.
     *
     * @param iWidth  New Width of Video.
     * @param iHeight New Height of Video
     */
    public void updateResolution(int iWidth, int iHeight) {
        // Only width and height change, and all other cached settings and the listener are reused.
        // The init result is not passed back to the caller.
        m_iVideoWidth = iWidth;
        m_iVideoHeight = iHeight;

        this.Init(m_strUri, m_strStreamname, m_bHaveVideo, m_iVideoWidth, m_iVideoHeight, m_iVideoFramerate, m_iVideoBitrate, m_bHaveAudio, m_iAudioSampleRate, m_iAudioBitrate, m_iAudioChannels, m_strAuthUser, m_strAuthPass, m_bSendRtmp, m_bBackupMp4, m_mp4RecordPath);
    }

    /**
     * Called with a status number of the stream and forwards it to the listener as a status event.
     *
     * @param iStatus Status Number of the Stream
     */
    public void StatusCallback(int iStatus) {
        // Logs every status before the null check, so statuses still appear in the log when no
        // listener is set.
        Log.d("StatusCallback", "status : " + iStatus);
        if (listener != null) {
            listener.onNanostreamEvent(new NanostreamEvent(NanostreamEvent.TYPE_RTMP_STATUS, iStatus));
        }
    }

    public void StatisticsCallback(int statusLen, int fillness, long bitrate) {
        Log.d("StatisticsCallback", "output_buffer_size: " + statusLen);
        Log.d("StatisticsCallback", "output_buffer_fillness: " + fillness);
        Log.d("StatisticsCallback", "output_bitrate: " + bitrate);
        // The last event value is the frame rate set by Prepare, not a measured one.
        if (listener != null) {
            listener.onNanostreamEvent(new NanostreamEvent(NanostreamEvent.TYPE_RTMP_STATISTICS, NanostreamEvent.CODE_RTMP_STATISTICS, statusLen, fillness, bitrate, m_iVideoFramerate));
        }
    }


    public void setUri(String strUri) {
        this.m_strUri = strUri;
    }

    public boolean isSendRtmp() {
        return m_bSendRtmp;
    }

    public boolean isBackupMp4() {
        return m_bBackupMp4;
    }
}
