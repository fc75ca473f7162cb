/*
 * Sends a canned "?CovertAlarm" message as soon as the task is built. While the task runs, PTT
 * calls are blocked: onPreExecute turns them off, run sleeps for DELAY_TIMEOUT, and onPostExecute
 * turns them back on.
 */
package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.external.ptt.eschat.ESChatBridge;
import com.quatelin.mdcclient.lib.objects.CannedMessage;

public class PTTCovertAlarmAndDelayTask extends AsyncTaskImpl {

	/** delay period, in ms, to disable pttcalls after covertalarm is executed */
	public static final int DELAY_TIMEOUT = 60000;
	
	public PTTCovertAlarmAndDelayTask() {
		
		// Building and executing the canned message inside the constructor means that creating
		// this task sends the alarm, even if the task itself is never executed.
		CannedMessageTask cannedMessageTask = 
			new CannedMessageTask( new CannedMessage(MainAnchorPoint.getAnchor(), MainAnchorPoint.getAnchor().getEventTimeInfo(), -1, "?CovertAlarm") );
		cannedMessageTask.execute( new Void[0] );

		ESChatBridge.getInstance().setShouldActivateCovertAlarm(false);
	}
	
	@Override
	public void onPreExecute() {
		// DELAY_TIMEOUT / 1000 is integer division, so 60000 ms is logged as 60 seconds.
		if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {RMLogger.getInstance().log(this, "Disabling PTT calls for " + DELAY_TIMEOUT / 1000 + " seconds", RMLogger.DEBUG_CAT_FLOW);}
		
		ESChatBridge.getInstance().setPTTAllowed(false);
	}

	@Override
	public void run() throws Exception {
		
		Thread.sleep(DELAY_TIMEOUT);
		
	}
	
	@Override
	public void onPostExecute(Void result) {
		if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L ) {RMLogger.getInstance().log(this, "Re-enabling PTT calls after " + DELAY_TIMEOUT / 1000 + " seconds", RMLogger.DEBUG_CAT_FLOW);}
		
		ESChatBridge.getInstance().setPTTAllowed(true);
	}

}
