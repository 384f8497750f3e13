/*
 * Checked exception with an integer code; a null message is kept as an empty string for toString,
 * while getMessage returns what the superclass stores.
 */
package net.lanvarel.nanoStream.streamer;

public class NanostreamException extends Exception {
	private static final long serialVersionUID = -5334612670504927650L;
	
	private String m_message;
	private int  m_code;
	
	private NanostreamException() {};
	
	public NanostreamException(int aCode, String aMessage) {
		super(aMessage);
		if(aMessage != null) {
			m_message = aMessage;
		} else {
			m_message = "";
		}
		m_code = aCode;
	}
	
	
	public int getCode() { return m_code; };
	
	@Override
	public String toString() {
		return m_message;
	}
}
