package com.quatelin.mdcclient.debug;

import android.util.Log;

/**
 * <p>
 * This class does the work of submitting all string data given to the console.
 * Note since this doesn't write to a file, <b>flush()</b> will throw all previous
 * data away, it does not push it the console.
 * 
 *
 */

public class ConsoleDebugChannel extends AbstractDebugChannel {   
    
	private final static String NEW_LINE = System.getProperty("line.separator");
	
    private StringBuffer bufferedOutput = new StringBuffer(1024);    
    
    /**	 
     * This creates a <code>ConsoleDebugChannel</code>.  
     * 
     * @param debugLevelsToAccept These are the debug levels which should be 
     * 							   allowed to be written to the console.<br>
     * 							   Note that this will always ensure the 
     * 							   ADB bit is cleared.
     */
    
    public ConsoleDebugChannel(long debugLevelsToAccept) {
    	
        // Bit 0x100000000 is cleared before the base adds bit 63. For example, 0x300000008 is
        // stored as 0x8000000200000008. The three-argument constructor passes the levels
        // unchanged.
        super(debugLevelsToAccept & (~(RMLogger.DEBUG_CAT_ADB)) );
        isOpen = true; // nothing about this can fail.
        
        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
    		RMLogger.getInstance().log(this,"Starting up console logging", RMLogger.DEBUG_CAT_FLOW);
    	}
    			
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0){
			RMLogger.getInstance().log(this,"The console was set to capture ADB with bit 0x0000000100000000, but the console must not capture ADB.", RMLogger.DEBUG_CAT_WARN);
		}
        
        bufferedOutput = new StringBuffer(4500);
    }
    
    /**     
     * This creates a <code>ConsoleDebugChannel</code> with a different
     * bufferSize.  
     * 
     * @param debugLevelsToAccept These are the debug levels which should be 
     * 							   allowed to be written to the console.
     * @param bufferSize		The initial capacity of the output buffer.
     * @param bufferWrite		Unused.
     */
    
    public ConsoleDebugChannel(long debugLevelsToAccept, int bufferSize, 
    						   int bufferWrite ){
        
        super(debugLevelsToAccept);
        isOpen = true; // nothing about this can fail.
        bufferedOutput = new StringBuffer(bufferSize);
        
    }
    
    
    protected boolean interestedInLogging(Object caller, long debugLevel){
    	boolean parentSaysYes = super.interestedInLogging(caller, debugLevel);
    	// Bit 0x200000000 must also be accepted. Because getLevelsAccepted is 0 while closed, a
    	// closed channel refuses everything.
    	boolean iSayYes = (getLevelsAccepted() & RMLogger.DEBUG_CAT_SYSTEM) == RMLogger.DEBUG_CAT_SYSTEM;
    	
    	if (iSayYes && parentSaysYes){
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    public void setLevelsAccepted(long debugLevel) {
    	// Only changes to bit 0x200000000 open or close the channel. Since a closed channel
    	// reports 0, any request with that bit set reopens it.
    	if ((((getLevelsAccepted() & RMLogger.DEBUG_CAT_SYSTEM) == 0x0L) && (debugLevel & RMLogger.DEBUG_CAT_SYSTEM) == RMLogger.DEBUG_CAT_SYSTEM)){
    		// they turned on a closed channel when sending setLevelsAccepted(long)
    		super.setLevelsAccepted(debugLevel);
    		isOpen = true;
    		
    		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
        		RMLogger.getInstance().log(this,"Starting up console logging", RMLogger.DEBUG_CAT_FLOW);
        	}
    	}
        else if (((getLevelsAccepted() & RMLogger.DEBUG_CAT_SYSTEM) == RMLogger.DEBUG_CAT_SYSTEM) && ((debugLevel & RMLogger.DEBUG_CAT_SYSTEM) == 0x0L)){
        	// They turned off the logger, shutdown the connection.
        	if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
        		RMLogger.getInstance().log(this,"Shutting down console logging", RMLogger.DEBUG_CAT_FLOW);
        	}
        	// The buffer is flushed before the channel is marked closed. For this channel,
        	// flushing discards the text.
        	flush();
    		isOpen = false;
    		super.setLevelsAccepted(debugLevel);
        }
        else {
        	// Perhaps they turned on a different channel or turned off another channel
    		super.setLevelsAccepted(debugLevel);
    	}
    }
    
    protected void log(Object o, String message, long debugLevel, long time) {
    	// The caller must not be null, since its class names the log line.
    	log(o.getClass(), message, debugLevel, time);
    }

    protected void log(Class c, String message, long debugLevel, long time) {
    	String formattedLogMessage = getFormattedTime(time) + " "+ getFormattedDebugLevel(debugLevel) + "[" +
		c.getSimpleName() + "]" + message;
    	writeLog(formattedLogMessage);
    	
    	// The Android level is chosen by exact equality, so 8 goes to Log.e, 4 to Log.w, and
    	// anything with extra bits to Log.i. Android logging happens even while the channel is
    	// closed.
    	if( debugLevel == RMLogger.DEBUG_CAT_ERROR ) {
    		Log.e(getFormattedDebugLevel(debugLevel), "[" +	c.getSimpleName() + "]" + message);
    	} else if( debugLevel == RMLogger.DEBUG_CAT_WARN ) {
    		Log.w(getFormattedDebugLevel(debugLevel), "[" +	c.getSimpleName() + "]" + message);
    	}
    	else {
    		Log.i(getFormattedDebugLevel(debugLevel), "[" +	c.getSimpleName() + "]" + message);
    	}
    }
    
    private void writeLog(String logMessage){
    	if (isOpen()){
    		// Each message is flushed right after it is appended, and flushing discards it. The
    		// String overload never calls Android Log, so its text is dropped.
    		bufferedOutput.append(logMessage + NEW_LINE); 
    		flush();
    	}
    }
    
    @Deprecated
    protected void log(String c, String message, long debugLevel, long time) {
    	String formattedLogMessage = getFormattedTime(time) + " "+ getFormattedDebugLevel(debugLevel) + "[" +
		c + "]" + message;
    	writeLog(formattedLogMessage);
    }
    
    protected void flush() {
    	// Don't flush, dump the data on the floor.
    	bufferedOutput = new StringBuffer();
    }
    
    protected void close() {
    	flush();
    	isOpen = false;
    }
      
}
