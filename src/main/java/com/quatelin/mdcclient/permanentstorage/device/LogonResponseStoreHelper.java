package com.quatelin.mdcclient.permanentstorage.device;

import android.util.Log;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.LogonResponseMessage;
import com.quatelin.mdcclient.lib.enumerations.RMSerializeEnum;

/**
 * Helper that saves and retrieves the previous logon response on the SDCard. 
 *
 */
public class LogonResponseStoreHelper extends SDCardHelper 
{
	private static LogonResponseStoreHelper m_Instance;
	public static final int NUM_OF_ELEMENTS = 1;
	private LogonResponseMessage m_previousResponse;
	/**
	 * Static method to return the singleton 
	 * @return singleton instance of this class 
	 */
	private static LogonResponseStoreHelper getHelperInstance()
	{
		if( m_Instance == null )
		{
			m_Instance = new LogonResponseStoreHelper();
		}
		return m_Instance;
	}
	/**
	 * Private constructor to eventually make this the singleton instance
	 */
	private LogonResponseStoreHelper()
	{
		this(MainAnchorPoint.getAnchor(), MainAnchorPoint.getExternalLogonResponse() , MainAnchorPoint.getSerializedFileNameLogonResponse() );
	}

	/**
	 * Constructor.   All configuration parameters are up to the implementation to set. 
	 * @param anchor a MainAnchorPoint with configuration data to be used for encryption
	 * @param filepath the path to the file 
	 * @param filename the filename to get data from
	 */
	private LogonResponseStoreHelper(MainAnchorPoint anchor, String filepath, String filename)
	{
		/**
		 * MainAnchorPoint anchor, String filepath, String filename, int typeConfig,char delimiter, int numElements
		 */
		super(anchor, filepath, filename, RMSerializeEnum.TYPE_LOGON, '\u000e', NUM_OF_ELEMENTS);
		m_Charset = "US-ASCII";
	}

	/**
	 * Writes the previous response to the data store. 
	 * @param logonResponse a String response from the server. 
	 * @return true if successful, false if not. 
	 */
	@Override
	public boolean write(String logonResponse)
	{
		return super.write(logonResponse);
	}

	/**
	 * Reads the previous response from the data store. 
	 * @return a String array containing (hopefully) the expected data. 
	 */
	@Override
	public String[] read() 
	{ 
		return super.read(); 
	}
	
	/**
	 * Tries to write the previous response into the sdcard. 
	 * If the write was unsuccessful, the failure is logged. 
	 * @param logonResponse the previous response from the device. 
	 */
	public static void setPreviousResponse( String logonResponse )
	{
		try
		{
			synchronized( LogonResponseStoreHelper.getHelperInstance() )
			{
				LogonResponseStoreHelper.getHelperInstance().write(logonResponse);
				if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0 )
					RMLogger.getInstance().log(getHelperInstance(),"Writing previousResponse: " + logonResponse,RMLogger.DEBUG_CAT_INFO);
			}
		}
		catch( Exception e )
		{
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0 )
				RMLogger.getInstance().log(getHelperInstance(),"exception caught trying to write logon response to file!",RMLogger.DEBUG_CAT_ERROR);
		}
	}
	/**
	 * Returns the cached previous response. If none is cached yet, a background 
	 * thread is started to read it from the sdcard, and the current (possibly null) 
	 * value is returned. 
	 * @return the cached previous response, or null if not available. 
	 */
	public static LogonResponseMessage getPreviousResponse()
	{
		synchronized (LogonResponseStoreHelper.getHelperInstance())
		{
			if( getHelperInstance().m_previousResponse == null )
			{
				try
				{

					final String tag = "testing123"; 
					Log.i(tag, "trying to start thread for previous response info");
					Runnable t = () -> {
						String[] responseString;
						LogonResponseStoreHelper m_helper = new LogonResponseStoreHelper();
						responseString = m_helper.read();
						// nothing stored yet
						if( responseString == null || responseString.length == 0 )
							return;
						LogonResponseMessage loaded = new LogonResponseMessage( responseString[0], MainAnchorPoint.getAnchor() );
						synchronized( LogonResponseStoreHelper.getHelperInstance() )
						{
							getHelperInstance().m_previousResponse = loaded;
						}
						RMLogger.getInstance().i(LogonResponseStoreHelper.class, "Reading previousResponse: " + responseString[0]);
						Log.i(tag, "Reading previous response: " + responseString[0] );
					};
					Thread readStoreHelper = new Thread( t );
					readStoreHelper.start();
					Log.i(tag, "Thread should be started");
				}
				catch( Exception e )
				{
					if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0 )
						RMLogger.getInstance().log(LogonResponseStoreHelper.class,"caught exception during fallback connection checking!\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR );
					return null;
				}
			}
			return getHelperInstance().m_previousResponse;
		}
	}
}
