/*
 * Captures 16-bit stereo PCM from the microphone at 44100 Hz, encodes it to AAC-LC with a
 * MediaCodec and hands each encoded frame to an RTMPStream. The order of calls is init, then
 * start, then stop or release: init builds the recorder and codec, starts the codec and caches its
 * buffer arrays. start launches two threads, one feeding recorded PCM into codec input buffers and
 * one draining encoded output to the native stream. The worker loops share the codec, recorder and
 * buffer arrays with applySettings, which rebuilds them while holding both locks, and every public
 * transition is gated by the state field.
 */
package net.lanvarel.nanoStream.streamer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import net.lanvarel.nanoStream.streamer.Logging.LogLevel;
import net.dortavo.rtmp.jni.RTMPStream;

class AudioEncoder {

	/**
	 * Shared by the recorder and the codec format, so the captured PCM and the encoded stream use
	 * one rate.
	 */
	private static final int SAMPLE_RATE = 44100;
	
	private static final String MIME_TYPE = "audio/mp4a-latm";
    
	/**
	 * Set only by getInstance and cleared by release; objects built with the protected constructor
	 * are never stored here.
	 */
	private static AudioEncoder singleton = null;
	
    public MediaCodec audioEncoder;                                  
    public AudioRecord    	recorder; 
    
    private int channels = 2;
    
    /**
     * Static, so every instance shares it; initEncoder reads it at each codec set-up, so a new
     * value takes effect only on the next init or applySettings.
     */
    private static int bitRate = 65536;
    
    private Thread stream = null;
    private Thread record = null;
    
    private StreamRunnable   streamer;
    private AudioEncodingRunnable encoder;
    
    /**
     * Wall-clock milliseconds taken at start; input presentation times are measured from it.
     */
    private long startedAt = 0L;
    
    private RTMPStream nativeStream;
    
    private boolean muted = false; 
    
    /**
     * Checked by init, start, stop, update and applySettings to reject calls made in the wrong
     * phase.
     */
    private EncoderState state;
    
    /**
     * Cached after the codec starts; the record thread indexes it with the indices from
     * dequeueInputBuffer.
     */
    private ByteBuffer[] inputBuffers;
    
    /**
     * Refreshed by the stream thread on INFO_OUTPUT_BUFFERS_CHANGED and by applySettings after a
     * rebuild.
     */
    private ByteBuffer[] outputBuffers;
    
    // Fair, so that applySettings gets them between two passes of the worker loops.
    private final ReentrantLock lockInput = new ReentrantLock(true);
    
    private final ReentrantLock lockOutput = new ReentrantLock(true);
    
    // supported encoder bitrates in bit/s
    public int[] SupportedAudioBitrates =   
    {
        32 << 10,
        64 << 10,
        128 << 10,
    };
    
	/**
	 * Leaves channels at 2 and bitRate at whatever the static currently holds.
	 */
	private AudioEncoder(){
		
		this.state = EncoderState.CREATED;
	}
	
	protected AudioEncoder(int CHANNELS, int BITRATE, int SAMPLERATE){
        channels = CHANNELS;
		this.state = EncoderState.CREATED;
        // pick the first supported bitrate whose 1.5-fold exceeds the requested one
        for(int bitrate: SupportedAudioBitrates)
        {
            // Example: a request of 50000 skips 32768 (limit 49152) and picks 65536 (limit 98304).
            // Requests of 196608 or more match nothing and leave bitRate unchanged.
            if(BITRATE < bitrate + (bitrate >> 1))
            {
                bitRate = bitrate;
                break;
            }
        }
	}
	
    /**
     * Builds a CREATED encoder lazily; after release clears the field, the next call returns a
     * fresh instance.
     */
    public static AudioEncoder getInstance() {
    	
    	if(singleton == null){
    		
    		singleton = new AudioEncoder();
    	}
    	
    	return singleton;
    }

	/**
	 * Accepts CREATED, STOPPED or VOID. Only IllegalStateException and IllegalArgumentException
	 * from initEncoder move the state to VOID; any other throwable propagates with the state
	 * unchanged.
	 */
	public void init(RTMPStream rtmpStream) {

		if(state.equals(EncoderState.INITIALIZED))
			throw new RuntimeException(new IllegalStateException("AudioEncoder is already initialized."));
		
		if(state.equals(EncoderState.RUNNING))
			throw new RuntimeException(new IllegalStateException("AudioEncoder is already started."));
    	
    	this.nativeStream = rtmpStream;
		
		try {
			
			initEncoder(); 
		} catch (IllegalStateException e) {
			
			Logging.log(LogLevel.ERROR, "Init AudioEncoder", e.getMessage());
			this.state = EncoderState.VOID;
			throw e;
		} catch (IllegalArgumentException e) {
			
			Logging.log(LogLevel.ERROR, "Init AudioEncoder", e.getMessage());
			this.state = EncoderState.VOID;
			throw e;
		}
		
		// The codec must be started before its buffer arrays are read, and the worker threads
		// index into those arrays.
		audioEncoder.start();
    	inputBuffers = audioEncoder.getInputBuffers();
    	outputBuffers = audioEncoder.getOutputBuffers();
		this.state = EncoderState.INITIALIZED;
	}
	
	/**
	 * The recorder is created with the minimum buffer size for the fixed format but not started;
	 * the record thread or applySettings starts it.
	 */
	private void initEncoder() throws IllegalStateException, IllegalArgumentException{
		 
        try {
        	
    	    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
    	            AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, 
    	            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT));
        
        // Can throw IOException, which rethrow lets escape even though only unchecked exceptions
        // are declared.
        audioEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, channels);
        format.setString(MediaFormat.KEY_MIME, MIME_TYPE);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,	MediaCodecInfo.CodecProfileLevel.AACObjectLC); // AAC-LC
 
			audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		} catch (Throwable e) {
			// The recorder holds the microphone, so it goes with a failed codec set-up.
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			// rethrow never returns; the throw keeps the catch block from falling through.
			throw rethrow(e);
		}
	}

    /**
      * Stops or releases the current encoder; afterwards a positive bitrate is applied.
      * 
      * @param Bitrate to use for encoding, if bitrate is not positive the current one is kept.
      */

	protected void update (int Bitrate)  {

        // After stop or release the state is STOPPED, so the check below passes from RUNNING,
        // INITIALIZED and CREATED alike; in VOID the bitrate is kept. Unlike the constructor, the
        // value is not snapped to a supported rate: update(131072) on a running encoder stops it
        // and stores 131072.
        if (state == EncoderState.RUNNING){
            stop();
        }else if (state == EncoderState.INITIALIZED){
            release();
        }

        // apply bitrate if encoder is in CREATED or STOPPED state
        if((state == EncoderState.CREATED || state == EncoderState.STOPPED) && Bitrate > 0) {
            bitRate = Bitrate;
        }
    }

	/**
	 * Works from any state: the threads are waited for, then the recorder and codec are torn down,
	 * and the state becomes STOPPED. A second call finds both fields null and skips them.
	 */
	public void release() {
		
		if(is(EncoderState.RUNNING)){
			
			stop();
		}
		
		// wait for encoding threads to stop
		while ((record != null && record.isAlive()) || (stream != null && stream.isAlive()));
		
        if (recorder != null) {
        	try {
        		// AudioRecord.stop throws IllegalStateException when the recorder is
        		// uninitialized; it is ignored so the release still happens.
        		recorder.stop();
        	}catch (IllegalStateException e){
        		
        	}
            recorder.release();
            recorder = null;
        }

        if (audioEncoder != null) {
        audioEncoder.stop();             
        audioEncoder.release();          
        audioEncoder = null;
        }
        
		this.state = EncoderState.STOPPED;
		
		// Cleared even when this object did not come from getInstance.
		singleton = null;
	}
	
	public boolean is(EncoderState state){
		
		return this.state.equals(state);
	}
	
	/**
	 * startedTimestamp is in milliseconds, as it is subtracted from System.currentTimeMillis.
	 * CREATED, STOPPED and VOID are each rejected, so only an INITIALIZED encoder starts.
	 */
	public void start(long startedTimestamp) {
		
		if(state.equals(EncoderState.RUNNING))
			throw new RuntimeException(new IllegalStateException("AudioEncoder is already started."));
		
		if(state.equals(EncoderState.STOPPED) || state.equals(EncoderState.CREATED))
			throw new RuntimeException(new IllegalStateException("Initialize AudioEncoder before starting."));
		
		if(!state.equals(EncoderState.INITIALIZED))
			throw new RuntimeException(new IllegalStateException("AudioEncoder should be intialized to get started."));

		Logging.log(LogLevel.DEBUG, getClass().getName(), "Starting");
		
		encoder = new AudioEncodingRunnable();
    	streamer = new StreamRunnable();
    	record = new Thread(encoder);
    	stream = new Thread(streamer);
    	
    	// Set before the threads start, so the first queued buffers already measure from it.
    	startedAt = startedTimestamp;
    	
    	if (record != null && !record.isAlive()) {
            record.start();
		}
    	if (stream != null && !stream.isAlive()) {
    		 stream.start();
		}
        this.state = EncoderState.RUNNING;
	}

	/**
	 * The threads are flagged and waited for before the recorder and codec are released, because
	 * the loops call into both on every pass.
	 */
	public void stop() {
		
		if(!state.equals(EncoderState.RUNNING))
			throw new RuntimeException(new IllegalStateException("AudioEncoder is not started yet."));
		
    	if(encoder != null){
    		encoder.stop();
    	}
    	
    	if(streamer != null){
    		streamer.stop();
    	}
    	
   	 	while((record != null && record.isAlive()) || (stream != null && stream.isAlive())); // wait for encoding threads to stop
    	
   	 	// Nulling the threads lets a later release skip its wait.
   	 	record = null;
   	 	stream = null;

        if (recorder != null) {
        	try {
        		recorder.stop();
        	}catch (IllegalStateException e){
        		
        	}
            recorder.release();
            recorder = null;
        }
        if (audioEncoder != null) {
            audioEncoder.stop();             
            audioEncoder.release();          
            audioEncoder = null;
        }
        
    	this.state = EncoderState.STOPPED;	
	}
	
    /**
     * Muted audio still flows: the record thread zeroes each read buffer, so the stream keeps
     * timestamps and carries silence.
     */
    public void setMute(boolean b) {
    	
    	muted = b;
	}
    
    public boolean isMuted() {
    	
    	return muted;
	}

	/**
	 * Each pass holds lockInput, grabs an input buffer without waiting, reads up to 4096 bytes and
	 * queues them with a microsecond timestamp. Example: 2500 ms after startedAt the timestamp is
	 * 2,500,000.
	 */
	private class AudioEncodingRunnable implements Runnable {
	    	
	    	private volatile boolean stopped = false;
	    	
	        public void run() {
	        	
	        	try{
	            	
	        		// An IllegalStateException here is ignored, and the loop still runs.
	        		recorder.startRecording();
	        	} catch (IllegalStateException e) {
	        		
	        	}
	    		
	        	while(!stopped){
		        	
		        	// applySettings rebuilds codec and recorder under lockInput.
		        	lockInput.lock();
		        	try {
		        	// A timeout of 0 returns at once; a negative index skips the pass, and the
		        	// lock is dropped so applySettings can get in.
		        	int inputBufferIndex = audioEncoder.dequeueInputBuffer(0);
		        	if (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER && inputBufferIndex >= 0) {
						ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
					    ((Buffer) inputBuffer).clear();
					    // 4096 bytes are 1024 stereo 16-bit frames, about 23 ms at 44100 Hz.
					    int bufferSize = 4096;
					    byte[] values = new byte[bufferSize];
					    int bytesread = recorder.read(values, 0, bufferSize);
					    if(bytesread > 0){
							if(muted){
								
								// Zeroing after the read keeps the microphone drained, so timing
								// stays the same as unmuted.
								Arrays.fill(values, (byte) 0);
							}
					    	inputBuffer.put(values, 0, bytesread);
						    audioEncoder.queueInputBuffer(inputBufferIndex, 0,  bytesread, (System.currentTimeMillis() - startedAt)*1000, 0);
					    } else {
						    // A failed read hands the buffer back empty, so the codec does not run out of them.
						    audioEncoder.queueInputBuffer(inputBufferIndex, 0, 0, (System.currentTimeMillis() - startedAt)*1000, 0);
					    }
					}
		        	} finally {
		        		lockInput.unlock();
		        	}
		    	}
	        	
	        	try{
	        		
	        		recorder.stop();  
	        	} catch (IllegalStateException e) {
	        		
	        	}
	        }

	        public void stop(){

	        	stopped = true;
	        }
	    } 

	/**
	 * Each pass holds lockOutput and waits up to 5 ms for an encoded frame, copies it into a new
	 * array and passes it to the native stream with its time in milliseconds.
	 */
	private class StreamRunnable implements Runnable {
	    	
	    	private volatile boolean stopped = false;
	    	
	        public void run() {
	        	
	        	while(!stopped){
	        		
		        		// applySettings rebuilds the codec under lockOutput.
		        		lockOutput.lock();
		        		try {
						MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
				        int outputBufferIndex = audioEncoder.dequeueOutputBuffer(audioBufferInfo, 5000);
				        if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
				        	
				        	if(outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
				        		
				                outputBuffers = audioEncoder.getOutputBuffers();
				                // continue still runs the finally block, so the lock is released
				                // before the next pass.
				                continue;
				        	}else if( outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ){
				        		
				        		Logging.log(LogLevel.INFO, "AudioEncoder", "Format changed for any reason.");
				        		continue;
				        	}else if( outputBufferIndex < 0 ){
				        		
				        		Logging.log(LogLevel.INFO, "AudioEncoder", "Unexpected value for output buffer index.");
				        		continue;
				        	}
				        	
				            ByteBuffer outputbuffer = outputBuffers[outputBufferIndex];
				            byte[] data = new byte[audioBufferInfo.size];
				            outputbuffer.get(data);
				            
				            // presentationTimeUs / 1000 turns microseconds back into milliseconds,
				            // e.g. 2,500,000 becomes 2500; the last two arguments are 1 or 0 from
				            // the stream's flags.
				            nativeStream.PutAudio(data, data.length, (audioBufferInfo.presentationTimeUs / 1000), nativeStream.isSendRtmp()?1:0, nativeStream.isBackupMp4()?1:0);
				            
					        ((Buffer) outputbuffer).clear();
					        // false means no surface rendering; the buffer goes back to the codec
					        // for reuse.
					        audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
				            
				        } 
		        		} finally {
		        			lockOutput.unlock();
		        		}
	        	}
	        }

	        public void stop(){

	        	stopped = true;
	        }
	    } 

	/**
	 * A null bitrate keeps the current one, and the value is stored without snapping. Outside
	 * RUNNING only the bitrate changes, for the next init. While RUNNING, codec and recorder are
	 * rebuilt with it; each step logs its exception and goes on.
	 */
	public void applySettings(Integer bitrate){

		if(bitrate != null) {

			bitRate = bitrate;
		}
		// Locks are taken input first, then output, so any other code that needs both must use the
		// same order.
		lockInput.lock();
		try {
			lockOutput.lock();
			try {
				if(state.equals(EncoderState.RUNNING)) {
					try {
						audioEncoder.stop();
						audioEncoder.release();
						// initEncoder opens a new recorder, so the old one gives up the microphone.
						recorder.release();
					} catch (Exception e) {
						Logging.log(LogLevel.ERROR, "applyBitrate", "MediaCodec::stop threw exception", e);
					}
					try {
						initEncoder();
						recorder.startRecording();
					} catch (Exception e) {
						Logging.log(LogLevel.ERROR, "applyBitrate", "InitEncoder threw exception", e);
					}
					try {
						audioEncoder.start();
					} catch (Exception e) {
						Logging.log(LogLevel.ERROR, "applyBitrate", "MediaCodec::start threw exception", e);
					}
					inputBuffers = audioEncoder.getInputBuffers();
					outputBuffers = audioEncoder.getOutputBuffers();
					// The worker threads go on with the new codec and recorder, so the encoder stays RUNNING.
					this.state = EncoderState.RUNNING;
				}
			} finally {
				lockOutput.unlock();
			}
		} finally {
			lockInput.unlock();
		}
	}

	// rethrows any throwable unchecked
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erasure makes the cast to T do nothing at run time, so checked throwables are thrown as
		// they are; the RuntimeException return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}
