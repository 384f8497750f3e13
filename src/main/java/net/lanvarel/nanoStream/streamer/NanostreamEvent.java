/*
 * Carries an event's type, code and four long parameters, and GetDescription turns type and code
 * into text. A code means something only together with its type: CODE_RTMP_STATISTICS and
 * CODE_STREAM_STARTED are both 0.
 */
package net.lanvarel.nanoStream.streamer;

public class NanostreamEvent {
	
	 /* event types */
	public static final int TYPE_RTMP_STATUS = 0;
	public static final int TYPE_RTMP_STATISTICS = 1;
	public static final int TYPE_RTMP_QUALITY = 2;

	/* event codes */
	public static final int CODE_RTMP_STATISTICS = 0;
	
	public static final int CODE_STREAM_STARTED = 0;
	public static final int CODE_STREAM_STOPPED = 1;
	public static final int CODE_STREAM_ERROR_CONNECT = 2;
	public static final int CODE_STREAM_ERROR = 3;
	
	private int m_type;
	private int m_code;
	private long m_param1;
	private long m_param2;
	private long m_param3;
	private long m_param4;
	
	/**
	 * All four parameters are set to 0.
	 */
	public NanostreamEvent(int aType, int aCode) {
		this(aType, aCode, 0, 0, 0, 0);
	}
	
	public NanostreamEvent(int aType, int aCode, long aParam1, long aParam2, long aParam3, long aParam4) {
		m_type = aType;
		m_code = aCode;
		m_param1 = aParam1;
		m_param2 = aParam2;
		m_param3 = aParam3;
		m_param4 = aParam4;
	}
	
	public int GetType() { return m_type; };
	public int GetCode() { return m_code; };
	public long GetParam1() { return m_param1; };
	public long GetParam2() { return m_param2; };
	public long GetParam3() { return m_param3; };
	public long GetParam4() { return m_param4; };
	/**
	 * Codes are looked up only for TYPE_RTMP_STATUS; the other two types ignore the code. Example:
	 * type 0 with code 2 gives "Stream Error Connect", type 1 with any code gives "RTMP
	 * Statistics", and type 5 gives "Unknown Event Type".
	 */
	public String GetDescription() { 
		String szDesc;
		if(m_type == TYPE_RTMP_STATUS) {
			switch(m_code) {
			case CODE_STREAM_STARTED:
				szDesc = "Stream Started"; break;
			case CODE_STREAM_STOPPED:
				szDesc = "Stream Stopped"; break;
			case CODE_STREAM_ERROR_CONNECT:
				szDesc = "Stream Error Connect"; break;
			case CODE_STREAM_ERROR:
				szDesc = "Stream Error"; break;
			default:
				szDesc = "Unknown Event Status"; break;
			}
		} else if(TYPE_RTMP_STATISTICS == m_type) {
				szDesc = "RTMP Statistics";
		} else if(TYPE_RTMP_QUALITY == m_type) {
			szDesc = "Quality Statistics";
		} else {
			szDesc = "Unknown Event Type";
		}
		return szDesc; 
	} 
}
