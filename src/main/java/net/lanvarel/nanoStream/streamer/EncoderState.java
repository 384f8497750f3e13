package net.lanvarel.nanoStream.streamer;

/**
 * AudioEncoder moves from CREATED to INITIALIZED to RUNNING to STOPPED. init accepts any state
 * except INITIALIZED and RUNNING.
 */
public enum EncoderState {
	/**
	 * The state after creating a new encoder instance. Starting the encoder in this state throws a RuntimeException.
	 */
	CREATED,
	/**
	 * The state after the encoder was initialized; the encoder can now be started.
	 */
	INITIALIZED, 
	/**
	 * The state while the encoder is started and encoding.
	 */
	RUNNING, 
	/**
	 * The state after the encoder was stopped or released. Starting the encoder in this state throws a RuntimeException.
	 */
	STOPPED,
	/**
	 * The state after an error occurred during initialization.
	 */
	VOID;
}
