/*
 * Settings for adaptive bitrate control: the mode, the bitrate range, the flush threshold, the
 * minimum frame rate and an audio flag. The constructors clamp out-of-range arguments to defaults
 * instead of rejecting them. After construction, only the maximum bitrate can still change,
 * through SetMaximumBitrate.
 */
package net.lanvarel.nanoStream.streamer;

public class AdaptiveBitrateControlSettings {

	final public static int DEFAULT_MIN_BITRATE = 50000;
	final public static int DEFAULT_MAX_BITRATE = 2000000;
	/**
	 * A percentage; the constructor only keeps thresholds within 0 to 100.
	 */
	final public static int DEFAULT_FLUSH_BUFFER_THRESHOLD = 50;
	final public static int DEFAULT_MIN_FRAMERATE = 5;
	
	private boolean enableAudioAbc = false; 


	/**
	 * Each mode has a numeric value that getValue returns and toString maps to readable text.
	 */
	public static enum AdaptiveBitrateControlMode {
		
		DISABLED(0),
		QUALITY_DEGRADE(1),
		FRAME_DROP(2),
		QUALITY_DEGRADE_AND_FRAME_DROP(3);
		
		private int value;
		
		private AdaptiveBitrateControlMode(int value) {
			this.value = value;
		}
	
		public int getValue() {
			return this.value;
		}
		
		@Override
		public String toString() {
			String result = "unknown";
			
			switch (value)
			{
				case 0:
					result = "disabled";
					break;
				case 1:
					result = "quality degrade";
					break;
				case 2:
					result = "frame drop";
					break;
				case 3:
					result = "quality degrade and frame drop";
					break;
			}
			
			return result;
		}
	}
	
	private final AdaptiveBitrateControlMode mode;
	
	private final int minimumBitrate;
	/**
	 * Not final so that SetMaximumBitrate can change it after construction.
	 */
	private int maximumBitrate;
	private final int flushBufferThreshold;
	private final int minimumFramerate;
	
	public AdaptiveBitrateControlSettings(AdaptiveBitrateControlMode mode) {
		this(mode, DEFAULT_MIN_BITRATE, DEFAULT_MAX_BITRATE, DEFAULT_FLUSH_BUFFER_THRESHOLD, DEFAULT_MIN_FRAMERATE);
	}
	
	public AdaptiveBitrateControlSettings(AdaptiveBitrateControlMode mode, int minimumBitrate, int maximumBitrate, int flushBufferThreshold, int minimumFramerate) {
		
		// A minimum outside 50000 to 2000000 falls back to 50000; for example, 10000 becomes
		// 50000.
		if (minimumBitrate < DEFAULT_MIN_BITRATE || minimumBitrate > DEFAULT_MAX_BITRATE) {
			minimumBitrate = DEFAULT_MIN_BITRATE;
		}
		
		// The maximum is only raised to the minimum and never capped above; with minimum 50000, a
		// maximum of 30000 becomes 50000.
		if (maximumBitrate < minimumBitrate) {
			maximumBitrate = minimumBitrate;
		}
		
		if (flushBufferThreshold < 0 || flushBufferThreshold > 100) {
			flushBufferThreshold = DEFAULT_FLUSH_BUFFER_THRESHOLD;
		}
		
		// A minimum frame rate outside 5 to 60 falls back to 5.
		if (minimumFramerate < DEFAULT_MIN_FRAMERATE || minimumFramerate > 60) {
			minimumFramerate = DEFAULT_MIN_FRAMERATE;
		}
		
		if (minimumBitrate < DEFAULT_MIN_BITRATE || minimumBitrate > 10000000
				|| flushBufferThreshold < 0 || flushBufferThreshold > 100
				|| minimumFramerate < DEFAULT_MIN_FRAMERATE || minimumFramerate > 60) {
			
			throw new IllegalArgumentException();
		}
		
		this.mode = mode;
		this.minimumBitrate = minimumBitrate;
		this.maximumBitrate = maximumBitrate;
		this.flushBufferThreshold = flushBufferThreshold;
		this.minimumFramerate = minimumFramerate;
	}
	
	/**
	 * Runs the same clamping as the five-argument constructor, then stores the audio flag, which
	 * defaults to false otherwise.
	 */
	public AdaptiveBitrateControlSettings(AdaptiveBitrateControlMode mode, int minimumBitrate, int maximumBitrate, int flushBufferThreshold, int minimumFramerate, boolean enableAudioABC )  {
		this (mode, minimumBitrate, maximumBitrate, flushBufferThreshold, minimumFramerate);
		enableAudioAbc = enableAudioABC; 
		
	}
	
	public AdaptiveBitrateControlMode GetMode() {
		return mode;
	}

	public int GetMinimumBitrate() {
		return minimumBitrate;
	}
	
	public int GetMaximumBitrate() {
		return maximumBitrate;
	}
	
	public int GetFlushBufferThreshold() {
		return flushBufferThreshold;
	}
	
	public int GetMinimumFramerate() {
		return minimumFramerate;
	}
	
	public boolean isAudioABCEnabled() {
		return enableAudioAbc;
	}
	public void SetMaximumBitrate(int bitrate)
	{
		maximumBitrate = bitrate;
	}
}
