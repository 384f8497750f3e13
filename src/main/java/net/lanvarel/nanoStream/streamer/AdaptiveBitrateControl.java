package net.lanvarel.nanoStream.streamer;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Turns output buffer reports (statistics events) into recommended video bitrate, audio bitrate
 * and framerate. Param1 is the buffer size, param2 the buffer fillness, param3 the output bitrate.
 */
public class AdaptiveBitrateControl {

	// Set to true if the encoding buffer has to be flushed.
	// Will be reset by GetRecommendedBitrate if not set before
	private boolean m_FlushBuffer;
	
	private final double LIMIT_BITRATE_INC = 0.05;
	
	private final double LIMIT_BITRATE_DEC = 0.1;
	// Target buffer fillness
	private final double DESIRED_BUFFER_FILLNESS = 0.075;
	
	private final int NUM_SAMPLES_USED = 5;
	// determines at which point (on scaling up) max framerate can be used (by calculating scale factor)
	private final int FRAME_RATE_SCALE_MAX_BITRATE = 500000;
	
	// Desired framerate that can be degraded if bitrate is low
	private int m_desiredFramerate;
	
	private int m_framerateLast;
	
	private int m_InvokeCount;
	
	private AdaptiveBitrateControlSettings m_settings;

	private int m_VideoBitrate;
	
	private int m_AudioBitrate;
	
	private int m_VideoBitrateLast;
	
	private int m_SampleCount;
	
	private double m_BufferFillnessSum;
	
	private double m_OutputBitrateSum;
	
	private long m_AccumulatedBitrate;
	
	private int m_MaxAchievedOutputBitrate;
	
	private double m_sampleFillness;

	public AdaptiveBitrateControl(AdaptiveBitrateControlSettings settings, int videoBitrate, int audioBitrate, int desiredFramerate) {
		Reset(settings, videoBitrate, audioBitrate, desiredFramerate);
	}

	/**
	 * Keeps the current video bitrate, audio bitrate and desired framerate, and restarts the
	 * averages and counters from them.
	 */
	public void Reset(AdaptiveBitrateControlSettings settings) {
		m_settings = settings;
		m_SampleCount = 0;
		m_BufferFillnessSum = 0.0;
		m_OutputBitrateSum = 0.0;
		m_MaxAchievedOutputBitrate = m_VideoBitrate;
		m_VideoBitrateLast = m_VideoBitrate;
		m_AccumulatedBitrate = 0;
		m_InvokeCount = 0;
		m_FlushBuffer = false;
		m_sampleFillness = 0;
		m_framerateLast = m_desiredFramerate;
		
	}

	public void Reset(AdaptiveBitrateControlSettings settings, int videoBitrate, int audioBitrate, int desiredFramerate) {
		m_settings = settings;
		m_SampleCount = 0;
		m_BufferFillnessSum = 0.0;
		m_OutputBitrateSum = 0.0;
		m_MaxAchievedOutputBitrate = videoBitrate;
		m_VideoBitrateLast = videoBitrate;
		m_VideoBitrate = videoBitrate;
		m_AudioBitrate = audioBitrate;
		m_AccumulatedBitrate = 0;
		m_InvokeCount = 0;
		m_FlushBuffer = false;
		m_sampleFillness = 0;
		m_desiredFramerate = desiredFramerate;
		m_framerateLast = m_desiredFramerate;
		
	}
	public boolean GetFlushBuffer() {
		return m_FlushBuffer;
	}
	/**
	 * Returns 0, meaning no recommendation, for null inputs, other events or DISABLED mode. 32 *
	 * 1024 is 32768.
	 */
	public int GetRecommendedAudioBitrate(NanostreamEvent streamerEvent) {
		int adaptiveAudioBitrate = 0;
		
		if (m_settings != null && streamerEvent != null) {
			if (streamerEvent.GetType() == NanostreamEvent.TYPE_RTMP_STATISTICS
					&& streamerEvent.GetCode() == NanostreamEvent.CODE_RTMP_STATISTICS) {
				if (m_settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE
						|| m_settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP
						|| m_settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.FRAME_DROP) {
					
					// if audio + video bitrate is less than 300 kbits/s use 32 kbits, otherwise 64 kbits
					long combinedBitrate = streamerEvent.GetParam3();
					if (combinedBitrate < 300000) {
						adaptiveAudioBitrate = 32 * 1024;
					} else {
						adaptiveAudioBitrate = 64 * 1024;
					}
				}
			}
		}
		return adaptiveAudioBitrate;
	}
	
	/**
	 * Returns 0 when no change is recommended. That covers null inputs, other events and DISABLED
	 * mode. It also covers calls between sample cycles, the 5%-10% dead band, or already being at
	 * the maximum.
	 */
	public int GetRecommendedBitrate(NanostreamEvent streamerEvent) {
		int recommendedBitrate = 0;
		
		// Both are reset on every call, so GetFlushBuffer reflects only the latest call.
		m_FlushBuffer = false;
		m_sampleFillness = 0;
		
		if (m_settings != null && streamerEvent != null) {
			if (streamerEvent.GetType() == NanostreamEvent.TYPE_RTMP_STATISTICS
					&& streamerEvent.GetCode() == NanostreamEvent.CODE_RTMP_STATISTICS) {
				if (m_settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE
						|| m_settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP
						|| m_settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.FRAME_DROP) {
					
					long outputBufferSize = streamerEvent.GetParam1();
					long outputBufferFillness = streamerEvent.GetParam2();
					long outputBitrate = streamerEvent.GetParam3();
					
					double avgFillness = 0.0;
					
					// The count cycles 1..5; resetting before the increment makes every fifth call
					// reach the check below.
					if (m_SampleCount == NUM_SAMPLES_USED) {
						m_SampleCount = 0;
					} 
					m_SampleCount++;
					// A zero or negative size counts as an empty buffer, which avoids division by
					// zero.
					if (outputBufferSize < 1) {
						m_sampleFillness = 0.0;
						avgFillness = 0.0;
					} else {
						avgFillness = outputBufferFillness;
						avgFillness /= outputBufferSize;
						m_sampleFillness = avgFillness;
					}
					// exponential moving averages of buffer fillness and output bitrate
					m_sampleFillness -= m_BufferFillnessSum;
					// After the subtraction the sample holds its deviation from the average, and
					// the > 0.2 test below uses that. With weight 1/8, average 0.10 and sample
					// 0.50 give deviation 0.40 and a new average of 0.15.
					m_BufferFillnessSum += ((m_sampleFillness) / 8.0);
					
					double curBitrate = outputBitrate;
					m_AccumulatedBitrate += outputBitrate;
					curBitrate -= m_OutputBitrateSum;
					m_OutputBitrateSum += curBitrate / 8.0;
					
					// Used only for debugging in controled environemnt.
					m_InvokeCount++;
					
					// Report every 5th call to guarantee some stability.
					// Except if the sample fillness rises sharply above the average (> 0.2), then act immediately without delay.
					if (m_SampleCount == NUM_SAMPLES_USED || (m_sampleFillness > 0.2)) {
						
						
						double bufferFillness = m_BufferFillnessSum;
						
						// get the (approximate) outputBitrate WITHOUT audio;
						//  this works if the actual audiobitrate is encoded in m_AudioBitrate; the difference makes no real difference
						double usedOutputBitrate = m_OutputBitrateSum - m_AudioBitrate;
						// Clamped so that output below the audio bitrate does not yield a negative
						// video share.
						if (usedOutputBitrate < 0.0) {
							usedOutputBitrate = 0.0;
						}
						
						//	Average buffer is below 5% => bitrate can be increased.
						int oldBitrate = m_VideoBitrateLast;
						// Between 0.05 and 0.1 inclusive the bitrate is left unchanged and 0 is
						// returned.
						if (bufferFillness < 0.05) {
							//	NO INCREASE in BITRATE WHEN ALREADY AT MAX or when the current sample is filling up.
							if (oldBitrate < m_settings.GetMaximumBitrate() && m_sampleFillness < 0.05) {
								// The increment is oldBitrate * (0.075 - average), so between 2.5%
								// and 7.5%. For example, 1,000,000 at an average of 0.02 gives
								// 55,000.
								int nBitrateInc = 0;
								int nBitrate = oldBitrate;
								// Track the highest output bitrate achieved so far.
								if (usedOutputBitrate > m_MaxAchievedOutputBitrate) {
									m_MaxAchievedOutputBitrate = (int) usedOutputBitrate;
								}
								
								//	Calc how much increase the bitrate
								double earlierBitrateRatio = oldBitrate;
								earlierBitrateRatio /= m_MaxAchievedOutputBitrate;
								earlierBitrateRatio = Math.pow(earlierBitrateRatio, 10);
								if (earlierBitrateRatio < 1.0) {
									earlierBitrateRatio = 1.0;
								} else { 
									earlierBitrateRatio = 1/ earlierBitrateRatio;
								} 
								// increase bitrate
								nBitrateInc = (int)(oldBitrate *  (DESIRED_BUFFER_FILLNESS - bufferFillness) );
								
								// increments below 50 are applied without scaling
								if (nBitrateInc < 50) {
									nBitrate += nBitrateInc;
								} else  {
									nBitrate += (int)(nBitrateInc * earlierBitrateRatio);
								}
								if (nBitrate > m_settings.GetMaximumBitrate()) { 
									nBitrate = m_settings.GetMaximumBitrate();
								}
								recommendedBitrate = nBitrate;
								m_VideoBitrateLast = nBitrate; 
							}
						//	Average buffer is higher than 10% => bitrate should be decreased.
						} else if  (bufferFillness > 0.1) {
							//	decrement is proportional to how far the fillness exceeds the desired level
							double decrement;
							decrement = oldBitrate;
							decrement *= (bufferFillness - DESIRED_BUFFER_FILLNESS);
							
							// Example: old 1,000,000 at average 0.30 drops by 225,000 to 775,000.
							// With 600,000 used output it is then averaged to 687,500.
							int nNewBitrate = (int) (oldBitrate - decrement);
							
							if (usedOutputBitrate > m_MaxAchievedOutputBitrate) {
								m_MaxAchievedOutputBitrate = (int) usedOutputBitrate;
							} else if (m_MaxAchievedOutputBitrate == m_VideoBitrate) {
								if (usedOutputBitrate < m_VideoBitrate) {
									m_MaxAchievedOutputBitrate = (int) usedOutputBitrate;
								}
							}
							// Newly calculated Bitrate is still above the used output bitrate
							if (nNewBitrate > usedOutputBitrate) {
								nNewBitrate = (int)((nNewBitrate + usedOutputBitrate) / 2);
							}
							if (nNewBitrate < m_settings.GetMinimumBitrate()) {
								nNewBitrate = m_settings.GetMinimumBitrate();
							}
							recommendedBitrate = nNewBitrate;
							m_VideoBitrateLast = nNewBitrate; 
							Log.d("ABCBITRATE" , "2 : "+ recommendedBitrate);
							
							// This is the new bitrate as a whole percent of the old: 687,500 of
							// 1,000,000 gives 68. With the default threshold of 50, a flush is
							// requested only below half the old bitrate and above the minimum.
							double bitrateRatio = (nNewBitrate * 100.0) / oldBitrate;
							int flushThreshold = (int)(bitrateRatio);
							if (nNewBitrate > m_settings.GetMinimumBitrate()
									&& flushThreshold < m_settings.GetFlushBufferThreshold()) {
								m_FlushBuffer = true;
							}
						}
						
						// When debug mode is on, each recommendation cycle appends a line to
						// adaptiveBitrate.log under the log path.
						int debugMode = nanoStream.getLogSettings().getDebugMode();
						if (debugMode > 0) {
							
							String path = nanoStream.getLogSettings().getLogPath();
							Writer writer = null;
							String filename = path+"/adaptiveBitrate.log";
							try {
								writer = new BufferedWriter(new OutputStreamWriter(
								          new FileOutputStream(filename, true), "utf-8"));
								String logEntry = "avgbuf: "+ String.format("%.2f", 100.0*bufferFillness ) + ", samplbuf: " + String.format("%.2f", ((double)outputBufferFillness/outputBufferSize)*100.0 ) + ", bitrate: "+ oldBitrate + ", new bitrate: "+ m_VideoBitrateLast + "\n";
								writer.write(logEntry);
							} catch (IOException ex) {
								ex.printStackTrace();
							} finally {
								// If opening the file failed, writer is null and the resulting
								// exception is swallowed here.
								try {writer.close();} catch (Exception ignored) {}
							}
						} // end debug
					} // end if m_SampleCount == NUM_SAMPLES_USED
					
				} // end if m_settings.GetMode()
			} // end if streamerEvent.GetType()
		} // end if m_settings != null && streamerEvent
		  // return the recommended bitrate
		return recommendedBitrate;
	}

	/**
	 * calculates the recommended framerate based on the bitrate <br>
	 * this is used to reduce the framerate to refrain from dropping the stream
	 * @param recommendedBitrate
	 * @return the recommended framerate for a given bitrate
	 */
	public int GetRecommendedFramerate(int recommendedBitrate) {
		
		// Returns 0 when any of the three inputs is not positive.
		int framerateToSet = 0;
		
		if (recommendedBitrate > 0 && m_VideoBitrate > 0 && m_desiredFramerate > 0)
		{
			//linear calculation of a framerate mainly for devices with a recommended low bitrate
			//a framerate down to the settings' minimum framerate is accepted
			
			int fullScaleUpperBitrate = Math.min(m_VideoBitrate, FRAME_RATE_SCALE_MAX_BITRATE);
			
			// The full rate applies from min(video bitrate, 500,000) up; below that it scales
			// linearly. Desired 25, video 2,000,000 and recommended 200,000 give 10. The product
			// uses a bitrate under 500,000, which keeps it well inside int range.
			if (recommendedBitrate >= fullScaleUpperBitrate) {
				framerateToSet = m_desiredFramerate;
			} else {
				framerateToSet = (m_desiredFramerate*recommendedBitrate)/fullScaleUpperBitrate;
				
				//don't scale down on next stream for only 1 framerate
				if(1==m_desiredFramerate-framerateToSet) {
					// Example: 24 of a desired 25 is raised back to 25.
					framerateToSet = m_desiredFramerate;
				}
				
				if (m_settings.GetMinimumFramerate() > framerateToSet) {
					framerateToSet = m_settings.GetMinimumFramerate();
				} else if (m_desiredFramerate < framerateToSet) {
					framerateToSet = m_desiredFramerate;
				}
				
				int debugMode = nanoStream.getLogSettings().getDebugMode();
				if (debugMode > 0) {

					String path = nanoStream.getLogSettings().getLogPath();
					Writer writer = null;
					String filename = path+"/adaptiveBitrate.log";
					try {
						writer = new BufferedWriter(new OutputStreamWriter(
								new FileOutputStream(filename, true), "utf-8"));	                    
						writer.write("recommendedFramerate: " + framerateToSet + ", desiredFramerate: " + m_desiredFramerate + "\n");
					} catch (IOException ex) {
						ex.printStackTrace();
					} finally {
						try {writer.close();} catch (Exception ignored) {}
					}
				} // end debug
			}
		}
		
		return framerateToSet;
	}

}
