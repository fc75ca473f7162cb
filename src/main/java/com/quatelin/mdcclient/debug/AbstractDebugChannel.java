package com.quatelin.mdcclient.debug;

import com.quatelin.mdcclient.lib.utils.UsefulTools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * <p>
 * This class defines a single debug channel to which messages can be
 * passed to be written to the channel. This class is abstract as there
 * can be multiple implementations/extensions.
 * 
 */

public abstract class AbstractDebugChannel {

	/**
	 * The base class never sets this flag; subclasses open and close it. While it is false,
	 * getLevelsAccepted reports 0.
	 */
	protected boolean isOpen = false;
	
	/** This is the formatter responsible for converting the long time stamps
	    into time strings that can be printed to the log. */
	
	private DateFormat m_dateFormatter = new SimpleDateFormat("HH:mm:ss:SSS");
	
	private String name;
	
	/**
	 * Each bit within this number corresponds to one of the debugging
	 * levels accepted by this channel. Bit 63, the most significant bit,
	 * is not a debug level; it is always set.
	 * 
	 */
	
	private long debugBits;
	
	/**
	 * This constructor specifies the set of debugging levels for
	 * which the debugging channel will accept data.  It is called
	 * by subclasses using the parent signature 'super(long)'.
	 * 
	 * @param debugLevelsToAccept This is a bit field indicating the bits of this debugging channel.
	 */
	
	protected AbstractDebugChannel(long debugLevelsToAccept){
		
		// The time zone is applied only when the logger gives a non-empty ID; otherwise stamps use
		// the default zone. An unrecognized ID makes TimeZone.getTimeZone return GMT rather than
		// throw.
		if (RMLogger.getInstance().getLogTimeStampZoneStringID() != null && RMLogger.getInstance().getLogTimeStampZoneStringID().length() > 0) {
			try{
				m_dateFormatter.setTimeZone(TimeZone.getTimeZone(RMLogger.getInstance().getLogTimeStampZoneStringID()));
			}
			catch (Exception e){
				System.out.println("Specified device time zone not found. " + UsefulTools.getExceptionStackTrace(e));
			}
		}
		
		// Bit 63 is always set, so the stored bits are never zero. For example, accepting 0x8
		// stores 0x8000000000000008.
		debugBits = 0x8000000000000000L | debugLevelsToAccept;
	}
	
	/**
	 * This will return true for the debug levels you specified in
	 * the constructor
	 * OR IN setLevelsAccepted(long). 
	 * 
	 * @param caller This is the object which is telling the debug channel 
	 * 				 to log.
	 * @param debugLevel This is a bit field; all of its bits must be 
	 * 					 accepted by this channel to trigger a log.
	 * @return <b>TRUE</b> if the specified <em>debugLevel</em> ANDed with
	 *         this class' code is <em>debugLevel</em> itself, and 
	 *         <b>FALSE</b> otherwise.
	 */
	
	protected boolean interestedInLogging(Object caller, long debugLevel){
		boolean interested = false;
		// Every bit of the requested level must be accepted. With accepted bits 0xA, level 0x8
		// passes, 0xC fails, and level 0 always passes.
		if ((debugBits & debugLevel) == debugLevel){
			interested = true;
		}
		return interested;
	}
	
	/**
	 * This will return true for the debug levels you specified in
	 * the constructor
	 * OR IN setLevelsAccepted(long). 
	 * 
	 * @param caller This is the class which is telling the debug channel 
	 * 				 to log.
	 * @param debugLevel This is a bit field; all of its bits must be 
	 * 					 accepted by this channel to trigger a log.
	 * @return <b>TRUE</b> if the specified <em>debugLevel</em> ANDed with
	 *         this class' code is <em>debugLevel</em> itself, and 
	 *         <b>FALSE</b> otherwise.
	 */
	
	protected boolean interestedInLogging(Class caller, long debugLevel){
		boolean interested = false;
		if ((debugBits & debugLevel) == debugLevel){
			interested = true;
		}
		return interested;
	}
							  
	/**
	 * This will return true for the debug levels you specified in
	 * the constructor
	 * OR IN setLevelsAccepted(long). 
	 * 
	 * @param caller This is the name of the object which is telling the debug channel 
	 * 				 to log.
	 * @param debugLevel This is a bit field; all of its bits must be 
	 * 					 accepted by this channel to trigger a log.
	 * @return <b>TRUE</b> if the specified <em>debugLevel</em> ANDed with
	 *         this class' code is <em>debugLevel</em> itself, and 
	 *         <b>FALSE</b> otherwise.
	 */
	
	protected final boolean interestedInLogging(String caller, long debugLevel){
		boolean interested = false;
		// This overload is final, so subclasses that override the Object overload do not change
		// the test for String callers.
		if ((debugBits & debugLevel) == debugLevel){
			interested = true;
		}
		return interested;
	}

	/**
	 * This will return the bits set for this debug channel.  If you 
	 * want to only know if the channel is
	 * listening for a specific debug channel, use the
	 * <pre><code>interestedInLogging(Class, long)</code></pre>
	 * 
	 * @return If the debug channel is open, this will return the bits
	 * 		   you've set with the constructor or <em>setLevelsAccepted(long)</em>,
	 * 		   otherwise it will return 0.
	 */
	
	public long getLevelsAccepted(){
		// The bits are kept while closed, only reported as 0. interestedInLogging reads debugBits
		// directly and so ignores isOpen.
		if (isOpen){
			return debugBits;
		}
		else {
			return 0x0;
		}
	}
	
	/*
	 * This will set the debugging levels for which this channel
	 * will accept messages.  Bit 63 is always set in addition to
	 * the bits you set here.
	 * 
	 * @param debugLevel The bits for which the debug channel will accept
	 * 					 stuff to send to the channel to.
	 */
	
	public void setLevelsAccepted(long debugLevel){
		
		try {
			// The change is logged before debugBits is updated, so the message shows the old bits
			// and the new ones without bit 63. A logging failure does not stop the update.
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				RMLogger.getInstance().log(this,"Debug levels changed from " + Long.toHexString(debugBits) + " to " + Long.toHexString(debugLevel), RMLogger.DEBUG_CAT_INFO);
			}
		}
		catch (Exception e) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this,"Debug error: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
			}
		}
		
		// The same bit 63 rule as in the constructor applies.
		debugBits = 0x8000000000000000L | debugLevel;
	}
	
	/** 
	 * This will return the time passed formatted as HH:mm:ss:SSS.
	 * 
	 *
	 * @param milliseconds The time, in milliseconds, to convert to a string.
	 * @return A string representation of the time.
	 */
	
	protected String getFormattedTime(long milliseconds){
		// Only the time of day is printed, not the date. For example, 13:05:09:042.
		Date date = new Date(milliseconds);
		return m_dateFormatter.format(date);
	}
	
	protected void setName(String name) {
		this.name = name;
	}
	
	public String toString() {
		return (name != null) ? name : super.toString();
	}
	
	/**
	 * The base class has no folder, so callers must handle null here and from
	 * getPathsToLogFoldersFromOtherPgms.
	 */
	protected String getPathToLogFolder() {
		return null;
	}
	
	protected ArrayList<String> getPathsToLogFoldersFromOtherPgms() {
		return null;
	}
	
	protected boolean isOpen() {
		return this.isOpen;
	}
	
	/*
	 * Maps a debug level to the three-letter prefix printed in the log.
	 */
	protected String getFormattedDebugLevel(long debugLevel) {
		
		String prefixCategory = "UKN";
		
		// The first eleven tests mask off the top byte and need an exact match, so a combined
		// level fails all of them. For example, 0x8000000000000008 gives ERR, but 0x208 matches no
		// test and gives UKN.
		if ((debugLevel & 0x00ffffffffffffffL) == RMLogger.DEBUG_CAT_GPS) {
			prefixCategory = "GPS";
		}
		else if ((debugLevel & 0x00ffffffffffffffL) == RMLogger.DEBUG_CAT_FLOW) {
			prefixCategory = "FLW";
		}
		else if ((debugLevel & 0x00ffffffffffffffL) == RMLogger.DEBUG_CAT_MSG_INCOMING) {
			prefixCategory = "INC";
		}
		else if ((debugLevel & 0x00ffffffffffffffL) == RMLogger.DEBUG_CAT_MSG_OUTGOING) {
			prefixCategory = "OUT";
		}
		else if ((debugLevel & 0x00ffffffffffffffL) == RMLogger.DEBUG_CAT_WARN) {
			prefixCategory = "WRN";
		}
		else if ((debugLevel & 0x00ffffffffffffffL) == RMLogger.DEBUG_CAT_INFO) {
			prefixCategory = "INF";
		}
		else if ((debugLevel & 0x00ffffffffffffffL) == RMLogger.DEBUG_CAT_ERROR) {
			prefixCategory = "ERR";
		}
		else if ((debugLevel & 0x00ffffffffffffffL) == RMLogger.DEBUG_CAT_UI) {
			prefixCategory = "UIP";
		}
		else if ((debugLevel & 0x00ffffffffffffffL) == RMLogger.DEBUG_CAT_MUW_TREE) {
			prefixCategory = "TRE";
		}
		else if ((debugLevel & 0x00ffffffffffffffL) == RMLogger.DEBUG_CAT_LOG_FLUSH) {
			prefixCategory = "LGF";
		}
		else if ((debugLevel & 0x00ffffffffffffffL) == RMLogger.DEBUG_CAT_DEV_ONLY) {
			prefixCategory = "DEV";
		}
		else if ((debugLevel & 0x00ffffffffffffffL) == RMLogger.DEBUG_CAT_ACK) {
			prefixCategory = "ACK";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) == RMLogger.DEBUG_CAT_TARGET_ANALYSIS) {
			prefixCategory = "TAR";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_GPS_ANALYSIS) == RMLogger.DEBUG_CAT_GPS_ANALYSIS) {
			prefixCategory = "GAP";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_APC) == RMLogger.DEBUG_CAT_APC) {
			prefixCategory = "APC";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_PERIPHERALS) == RMLogger.DEBUG_CAT_PERIPHERALS) {
			prefixCategory = "PER";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_LOCATION) == RMLogger.DEBUG_CAT_LOCATION) {
			prefixCategory = "LOC";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_NMEA_PARSER) == RMLogger.DEBUG_CAT_NMEA_PARSER) {
			prefixCategory = "NME";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_J17) == RMLogger.DEBUG_CAT_J17) {
			prefixCategory = "J17";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_J17_OUT) == RMLogger.DEBUG_CAT_J17_OUT) {
			prefixCategory = "JOT";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_J17_IN) == RMLogger.DEBUG_CAT_J17_IN) {
			prefixCategory = "JIN";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_J17_DETAIL) == RMLogger.DEBUG_CAT_J17_DETAIL) {
			// 0x20000000 is tested before 0x08000000, so a level with both bits set prints JDT.
			prefixCategory = "JDT";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_THREAD_TIMING) == RMLogger.DEBUG_CAT_THREAD_TIMING) {
			prefixCategory = "THR";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_DG_INCOMING) == RMLogger.DEBUG_CAT_DG_INCOMING) {
			prefixCategory = "DGI";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_DG_OUTGOING) == RMLogger.DEBUG_CAT_DG_OUTGOING) {
			prefixCategory = "DGO";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_MW_DEVICE_INCOMING) == RMLogger.DEBUG_CAT_MW_DEVICE_INCOMING) {
			prefixCategory = "DIN";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_MW_DEVICE_OUTGOING) == RMLogger.DEBUG_CAT_MW_DEVICE_OUTGOING) {
			prefixCategory = "DOT";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_MW_SERVER_INCOMING) == RMLogger.DEBUG_CAT_MW_SERVER_INCOMING) {
			prefixCategory = "SIN";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_MW_SERVER_OUTGOING) == RMLogger.DEBUG_CAT_MW_SERVER_OUTGOING) {
			prefixCategory = "SOT";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_MEMORY) == RMLogger.DEBUG_CAT_MEMORY) {
			prefixCategory = "MEM";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_RFIDREADER) == RMLogger.DEBUG_CAT_RFIDREADER) {
			prefixCategory = "RFR";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_CUBIC) == RMLogger.DEBUG_CAT_CUBIC) {
			prefixCategory = "CBC";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_TARGET_DETAIL) == RMLogger.DEBUG_CAT_TARGET_DETAIL) {
			prefixCategory = "TAR";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_PTT) == RMLogger.DEBUG_CAT_PTT) {
			prefixCategory = "PTT";
		}
		else if ((debugLevel & 0x0000008000000000L) == 0x0000008000000000L) {
			prefixCategory = "BIN";
		}
		else if ((debugLevel & RMLogger.DEBUG_CAT_CALL_FLOW) == RMLogger.DEBUG_CAT_CALL_FLOW) {
			prefixCategory = "CFL";
		}
		
		// If no test matched, the prefix stays UKN.
		return prefixCategory;
	}
	
	/**
	 * This is the method a subclass must implement to write the data
	 * to its respective output.
	 * 
	 * @param c This is the object to print to the channel.
	 * @param message This is the string to print to the channel.
	 * @param debugLevel This is a bit which specifies the bit associated
	 * 					 to the message being printed.
	 * @param time This is a long containing milliseconds being printed.
	 */
	
	protected abstract void log(Object c, String message, long debugLevel, long time);
	
	/**
	 * This is the method a subclass must implement to write the data
	 * to its respective output.
	 * 
	 * @param c This is the class to print to the channel.
	 * @param message This is the string to print to the channel.
	 * @param debugLevel This is a bit which specifies the bit associated
	 * 					 to the message being printed.
	 * @param time This is a long containing milliseconds being printed.
	 */
	
	protected abstract void log(Class c, String message, long debugLevel, long time);
	
	/**
	 * This is the method a subclass must implement to write the data
	 * to its respective output.
	 * 
	 * @param c This is the string to print to name header field to the log statement.
	 * @param message This is the string to print to the channel.
	 * @param debugLevel This is a bit which specifies the bit associated
	 * 					 to the message being printed.
	 * @param time This is a long containing milliseconds being printed.
	 */
		
	protected abstract void log(String c, String message, long debugLevel, long time);
	
	/**
	 * This is the method a subclass must implement to handle all
	 * messages that are still cached.
	 */
	protected abstract void flush();
	
	/**
	 * This is the method a subclass must implement to shutdown
	 * a logging channel.
	 */
	protected abstract void close();
}
