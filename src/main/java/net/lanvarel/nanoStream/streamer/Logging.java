package net.lanvarel.nanoStream.streamer;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Wraps Android Log with a replaceable output per level and a process-wide minimum level for
 * application messages.
 */
public class Logging {
	
	/**
	 * Declaration order is the severity order. log() compares ordinals, so reordering the
	 * constants changes what gets filtered.
	 */
	public enum LogLevel { 
		
		VERBOSE(new Logger(){

			@Override
			public int log(String aTag, String aMsg) {

				return Log.v(aTag, aMsg);
			}

			@Override
			public int log(String aTag, String aMsg, Throwable tr) {

				return Log.v(aTag, aMsg, tr);
			}
		} ),
		DEBUG(new Logger(){

			@Override
			public int log(String aTag, String aMsg) {

				return Log.d(aTag, aMsg);
			}

			@Override
			public int log(String aTag, String aMsg, Throwable tr) {

				return Log.d(aTag, aMsg, tr);
			}		
		} ), 
		INFO(new Logger(){

			@Override
			public int log(String aTag, String aMsg) {

				return Log.i(aTag, aMsg);
			}

			@Override
			public int log(String aTag, String aMsg, Throwable tr) {

				return Log.i(aTag, aMsg, tr);
			}		
		} ),
		WARN(new Logger(){

			@Override
			public int log(String aTag, String aMsg) {

				return Log.w(aTag, aMsg);
			}

			@Override
			public int log(String aTag, String aMsg, Throwable tr) {

				return Log.w(aTag, aMsg, tr);
			}		
		} ),
		ERROR(new Logger(){

			@Override
			public int log(String aTag, String aMsg) {

				return Log.e(aTag, aMsg);
			}

			@Override
			public int log(String aTag, String aMsg, Throwable tr) {

				return Log.e(aTag, aMsg, tr);
			}		
		} ),
		ASSERT(new Logger(){

			@Override
			public int log(String aTag, String aMsg) {

				return Log.println(Log.ASSERT, aTag, aMsg);
			}

			@Override
			public int log(String aTag, String aMsg, Throwable tr) {

				// Log.println takes no Throwable, so ASSERT writes only the message and tr is not
				// printed.
				return Log.println(Log.ASSERT, aTag, aMsg);
			}		
		} );
		
		private LogLevel(Logger log){
			
			m_logger = log;
		}
		
		private Logger m_logger;

		private int log(String aTag, String aMsg) {
			
			return m_logger.log(aTag, aMsg);
		}
		
		private int log(String aTag, String aMsg, Throwable tr){
			
		     return m_logger.log(aTag, aMsg, tr);
		}
		
		/**
		 * Sets the internal logger mechanic.
		 * 
		 * @param log
		 * 	Your own logger implementation
		 */
		public void setLogger(Logger log){
			
			// Enum constants are shared across the process, so this replaces the output for that
			// level for every caller.
			m_logger = log;
		}
		
		public interface Logger
		{
			public int log(String aTag, String aMsg);
			public int log(String aTag, String aMsg, Throwable tr);
		};
	};


	public static class LogSettings
	{
		public LogSettings()
		{
			File sdCard = new File(Environment.getExternalStorageDirectory(), "");
		    if(sdCard != null)
		    {
		    	m_logPath = Uri.fromFile(sdCard).toString();
		    	m_logFileName = "RTMPStream.log";
		    	// Defaults are file RTMPStream.log, level ERROR and logging enabled.
		    	m_logLevel = LogLevel.ERROR;
		    	m_logEnabled = 1;
		    }else{
		    	Log.d("LogSettings","logging disabled!");
		    	m_logPath = "";
		    	m_logFileName = "";
		    	m_logLevel = LogLevel.ERROR;
		    	m_logEnabled = 0;
		    	
		    }
		    m_debugMode = 0;
		}
		  
		public LogSettings(LogLevel aLvl, int aEnable)
		{
			File sdCard = new File(Environment.getExternalStorageDirectory(), "");
		    if(sdCard != null)
		    {
		    	m_logPath = Uri.fromFile(sdCard).toString();
		    	m_logFileName = "RTMPStream.log";
		    	m_logLevel = aLvl;
		    	m_logEnabled = aEnable;
		    }else{
		    	Log.d("LogSettings","logging disabled!");
		    	m_logPath = "";
		    	m_logFileName = "";
		    	m_logLevel = LogLevel.WARN;
		    	m_logEnabled = 0;
		    	
		    }
		    m_debugMode = 0;
		}
			
		public LogSettings(String aPath, String aName, LogLevel aLvl, int aEnable)
		{
			m_logPath = aPath;
			m_logFileName = aName;
			m_logLevel = aLvl;
			m_logEnabled = aEnable;
			m_debugMode = 0;
			Log.d("LogSettings","LogPath: " + m_logPath + " LogName: " + m_logFileName + " LogLevel: " + m_logLevel +" LogEnabled: " + m_logEnabled);
		}
		
		public LogSettings(String aPath, String aName, LogLevel aLvl, int aEnable, int aDebug)
		{
			m_logPath = aPath;
			m_logFileName = aName;
			m_logLevel = aLvl;
			m_logEnabled = aEnable;
			m_debugMode = aDebug;
			Log.d("LogSettings","LogPath: " + m_logPath + " LogName: " + m_logFileName + " LogLevel: " + m_logLevel +" LogEnabled: " + m_logEnabled);
		}
		
		public LogSettings(LogSettings a)
		{
			m_logPath = a.getLogPath();
			m_logFileName = a.getLogFileName();
			m_logLevel = a.getLogLevel();
			m_logEnabled = a.getLogEnabled();
			m_debugMode = a.getDebugMode();
		}
		
		/**
		 * Native numbering runs the other way from ordinals: 3 is ASSERT and 9 is VERBOSE, with 8
		 * unused. A null level makes the switch throw NullPointerException.
		 */
		public static int a2nLogLevel (LogLevel aLvl)
		{
			int nLogLevel = 0;
			switch (aLvl)
			{
			case   VERBOSE:
				nLogLevel = NATIVE_LOG_LEVEL_VERBOSE;
				break;
			case   DEBUG:
				nLogLevel = NATIVE_LOG_LEVEL_DEBUG;
				break;
			case   INFO:
				nLogLevel = NATIVE_LOG_LEVEL_INFO;
				break;
			case   WARN:
				nLogLevel = NATIVE_LOG_LEVEL_WARN;
				break;
			case   ERROR:
				nLogLevel = NATIVE_LOG_LEVEL_ERROR;
				break;
			case   ASSERT:
				nLogLevel = NATIVE_LOG_LEVEL_ASSERT;
				break;
			default:
				nLogLevel = NATIVE_LOG_LEVEL_ASSERT;
				break;
			}
			Log.d("LogSettings", "a2nLogLevel: a: "+ aLvl + " n: " + nLogLevel);
			return nLogLevel;
		}
		
		/**
		 * Numbers outside the table, including 8, map to ASSERT.
		 */
		@SuppressWarnings("unused")
		private static LogLevel n2aLogLevel (int aLvl)
		{
			LogLevel logLevel = LogLevel.ASSERT;
			switch (aLvl)
			{
			case   NATIVE_LOG_LEVEL_VERBOSE:
				logLevel = LogLevel.VERBOSE;
				break;
			case   NATIVE_LOG_LEVEL_DEBUG:
				logLevel = LogLevel.DEBUG;
				break;
			case   NATIVE_LOG_LEVEL_INFO:
				logLevel = LogLevel.INFO;
				break;
			case   NATIVE_LOG_LEVEL_WARN:
				logLevel = LogLevel.WARN;
				break;
			case   NATIVE_LOG_LEVEL_ERROR:
				logLevel = LogLevel.ERROR;
				break;
			case   NATIVE_LOG_LEVEL_ASSERT:
				logLevel = LogLevel.ASSERT;
				break;
			default:
				logLevel = LogLevel.ASSERT;
				break;
			}
			return logLevel;
		}

		//native loglevel definitions	
		static final int NATIVE_LOG_LEVEL_ASSERT	= 3;
		static final int NATIVE_LOG_LEVEL_ERROR 	= 4;
		static final int NATIVE_LOG_LEVEL_WARN 		= 5;
		static final int NATIVE_LOG_LEVEL_INFO 		= 6;
		static final int NATIVE_LOG_LEVEL_DEBUG 	= 7;
		static final int NATIVE_LOG_LEVEL_VERBOSE 	= 9;
			
		void  setLogPath(String aPath) { m_logPath = aPath; }
		void  setLogFileName(String aName) { m_logFileName = aName; }
		void  setLogLevel(LogLevel aLvl) { m_logLevel = aLvl; }
		void  setLogEnable(int aEnable) { m_logEnabled = aEnable; }
		void  setDebugMode(int aMode) {  m_debugMode = aMode; }
			
		String  getLogPath() { return m_logPath; }
		String  getLogFileName() { return m_logFileName; }
		LogLevel  getLogLevel() { return m_logLevel; }
		int  getNativeLogLevel() { return a2nLogLevel(m_logLevel); }
		int  getLogEnabled() { return m_logEnabled; }
		int  getDebugMode() { return m_debugMode; }
		
		private String m_logPath;
		private String m_logFileName;
		private LogLevel m_logLevel;
		private int m_logEnabled;
		private int m_debugMode;
	};

	/**
	 * The client logger loglevel. If a message has a lower loglevel it will never be displayed.
	 */
	private static LogLevel applicationLoglevel = LogLevel.VERBOSE;
	
	/**
	 * The native logger loglevel.
	 */
	private static LogLevel nativeLogLevel = LogLevel.VERBOSE;
	
	/**
	 * Sets the client logger loglevel.
	 * 
	 * @param loglevel 
	 * 	The wanted {@link LogLevel}
	 */
	public static void setApplicationLogLevel(LogLevel loglevel) {
		
		applicationLoglevel = loglevel;
	}
	
	/**
	 * Sets the native logger loglevel.
	 * 
	 * @param loglevel 
	 * 	The wanted {@link LogLevel}
	 */
	public static void setNativeLogLevel(LogLevel loglevel) {
		
		nativeLogLevel = loglevel;
		// The level is always stored, but it reaches the native side only if a stream exists at
		// this moment.
		if(nanoStream.rtmpStream != null){
			
			nanoStream.rtmpStream.SetLogLevel(LogSettings.a2nLogLevel(nativeLogLevel));
		}
	}
	
	/**
	 * Gets the client logger loglevel.
	 * 
	 * @return
	 * 	The current {@link LogLevel} of the client logger
	 */
	public static LogLevel getApplicationLogLevel() {
	
		return applicationLoglevel;
	}
	
	/**
	 * Gets the native logger loglevel.
	 * 
	 * @return
	 * 	The current {@link LogLevel} of the native logger
	 */
	public static LogLevel getNativeLogLevel() {

		// Returns the level set by setNativeLogLevel.
		return nativeLogLevel;
	}
	
	/**
	 * Logs a given message to the Logcat with a specified {@link LogLevel} and tag.
	 * 
	 * @param loglevel 
	 * 	The log level of the messages
	 * @param tag 
	 * 	String defining by whom the message has been logged
	 * @param message
	 *  	The log message
	 */
	public static void log(LogLevel loglevel, String tag, String message){	
		
		// Example: with the application level at WARN, VERBOSE, DEBUG and INFO messages are
		// dropped, while WARN, ERROR and ASSERT pass through.
		if(loglevel.ordinal() >= applicationLoglevel.ordinal())
			loglevel.log(tag, message);
	}
	
	/**
	 * Logs a given message to the Logcat with a specified {@link LogLevel} and tag.
	 * 
	 * @param loglevel 
	 * 	The log level of the messages
	 * @param tag 
	 * 	String defining by whom the message has been logged
	 * @param message
	 *  	The log message
	 * @param ex
	 * 	The exception to log along with the message.
	 */
	public static void log(LogLevel loglevel, String tag, String message, Throwable ex){	
		
		if(loglevel.ordinal() >= applicationLoglevel.ordinal())
			loglevel.log(tag, message, ex);
	}
}
