/*
 * A single-method callback: every event, whatever its kind, arrives through onNanostreamEvent.
 */
package net.lanvarel.nanoStream.streamer;

/**
 * Receives the events of the streamer: status, statistics and quality events.
 */
public interface NanostreamEventListener {

	void onNanostreamEvent(NanostreamEvent event);
}
