/*
 * Background thread that keeps sending time sync requests while in fallback mode, until kill is
 * called. Each pass of run calls perform, which builds a request from the device ID given to the
 * constructor, places it on the outbound queue and then sleeps ten seconds, pacing the loop. An
 * exception from a pass is logged and the loop goes on with the next pass.
 */
package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.messages.TimeSyncRequestMessage;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

public class FallbackConnectionCheckThread extends Thread
{

	private String m_DeviceID;
	/**
	 * Volatile so that a kill call from another thread is seen by the run loop. The flag is
	 * checked only between passes, so the thread stops after the current perform, including its
	 * sleep.
	 */
	private volatile boolean m_Kill = false;

	public FallbackConnectionCheckThread(String deviceID) {
		m_DeviceID = deviceID;
	}


	@Override
	public void run() {
		while (!m_Kill) {
			try {
				perform();
			} catch (Exception exp) {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {  
					RMLogger.getInstance().log(this, "failed to get TSR in fallback mode.  retrying...", RMLogger.DEBUG_CAT_FLOW);
				}
			}
		}
	}


	public void perform() throws Exception, WirelessClientException {
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {  
			RMLogger.getInstance().log(this, "Using TimeSync in FallbackMode", RMLogger.DEBUG_CAT_FLOW);
		}
		String deviceID = m_DeviceID;
		if (deviceID == null) {
			String errMsg = "Unable to execute TimeSync - deviceId is null; configData has not been initialized.";
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)  
				RMLogger.getInstance().log(this, errMsg, RMLogger.DEBUG_CAT_WARN);
			throw new WirelessClientException(errMsg);
		}

		//Build message
		HeaderInfo oHeader = new HeaderInfo(deviceID, MessageFormatter.CMD_TIMESYNC_REQUEST_MSGCODE, MessageFormatter.getNextMessageTag(), true);

		TimeSyncRequestMessage timeSyncMsg = new TimeSyncRequestMessage(MainAnchorPoint.getAnchor(), oHeader);
		// Queued as an ordinary message rather than flagged for immediate sending.
		timeSyncMsg.setRequiresImmediateSend(false);

		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {  
			RMLogger.getInstance().log(this, "Sending TimeSync request message: " + timeSyncMsg.formatGPSInfo() + " in FallbackMode", RMLogger.DEBUG_CAT_WARN);
		}

		// A false return from the queue becomes an exception, which run logs before starting the
		// next pass.
		if (!MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(timeSyncMsg, false))  
		{
			throw new WirelessClientException("Unable to queue outbound message.");		  
		}
		
		Thread.sleep(10000);

	}
	
	public void kill() {
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)  
		{
			RMLogger.getInstance().log(this, "Terminating FallbackConnection thread.", RMLogger.DEBUG_CAT_INFO);
		}
		m_Kill = true;
	}

}
