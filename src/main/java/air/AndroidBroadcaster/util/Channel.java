/*
 * Carries the identifiers, title and RTMP address of one channel, plus its Tally and Intercom
 * objects. Every field starts null and is filled through the setters.
 */
package air.AndroidBroadcaster.util;

/**
 * A channel of the channel list, as parsed from the gateway's XML.
 */
public class Channel {
	private String stream;
	private String rtmp;
	private String id;
	private String title;
	private String studioId;
	/**
	 * Held by reference, so changes made to this Tally object are visible through every holder of
	 * it.
	 */
	private Tally tally;
	private Intercom intercom;

	public void setStream(String stream) {
		this.stream = stream;
	}
	public String getRtmp() {
		return rtmp;
	}
	public void setRtmp(String rtmp) {
		this.rtmp = rtmp;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getStudioId() {
		return studioId;
	}
	public void setStudioId(String studioId) {
		this.studioId = studioId;
	}
	public Tally getTally() {
		return tally;
	}
	public void setTally(Tally tally) {
		this.tally = tally;
	}
	public Intercom getIntercom() {
		return intercom;
	}
	public void setIntercom(Intercom intercom) {
		this.intercom = intercom;
	}
}
