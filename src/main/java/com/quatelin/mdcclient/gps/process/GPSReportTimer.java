package com.quatelin.mdcclient.gps.process;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.utils.CalendarHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.protocol.messages.InboundStatusMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

/**
 * GPSReportTimer is entrusted with sending GPS coordinates back to the server
 * at a fixed interval to provide tracking of a device in the field.
 * 
 * 
 */
public class GPSReportTimer extends Thread {

	private volatile boolean m_kill = false;
	private GPSManager m_GPSManager = null;
	private ConfigData m_oConfig = null;
	private MainAnchorPoint m_AnchorPt = null;
	private boolean m_MDC_Mode = true;
	private String m_sDeviceID;
	private long m_sendTimer;

	/**
	 * Constructor
	 * 
	 * @param oGPSMgr
	 * @throws WirelessClientException
	 */
	public GPSReportTimer(MainAnchorPoint anchor, GPSManager oGPSMgr, Long timer)
			throws WirelessClientException {

		// get and store core components
		m_AnchorPt = anchor;
		m_oConfig = m_AnchorPt.getConfigData();
		m_MDC_Mode = m_oConfig.isMDCMode();
		m_sDeviceID = m_oConfig.getDeviceID();
		m_GPSManager = oGPSMgr;
		m_sendTimer = timer;
	}

	public void setGPSInterval(long interval) {
		m_sendTimer = interval;
	}

	/**
	 * Starts the timer for periodic sending of GPS information.
	 */
	public final void run() {

		Thread.currentThread().setName(this.getClass().getSimpleName());

		while (m_kill == false) {

			// Call block
			try {

				HeaderInfo oHeaderInfo = new HeaderInfo(m_sDeviceID,
						MessageFormatter.INBOUNDSTATUSMSG,
						MessageFormatter.getNextMessageTag(), false);
				GPSInfo oGPSInfo = m_GPSManager.getLastAVL();

				// If GPS info not available, then just send header with no GPS data
				if(oGPSInfo!=null) {
				
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) !=0) {
						RMLogger.getInstance().log(this,"Sending out GPS after fixed interval - GPS time is: "
								+ CalendarHelpers.getDateTimeStringFromLong(oGPSInfo.getGPSPositionTime())
								+ " and curent time is: "
								+ CalendarHelpers.getDateTimeStringFromLong(System.currentTimeMillis())
								+ " and difference is: "
								+ (System.currentTimeMillis()-oGPSInfo.getGPSPositionTime())/1000
								+ " seconds." ,RMLogger.DEBUG_CAT_FLOW);
					}
				}
				else {
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) !=0) {
						RMLogger.getInstance().log(this,"GPSInfo is null" ,RMLogger.DEBUG_CAT_FLOW);
					}
				}
					
				// Put the AVL message on the queue, and if it goes through,
				// update our own copy of the GPS info
				if (m_AnchorPt.getOutboundMsgMgr()
							.enqueueOutboundMsg(
									new InboundStatusMessage(oHeaderInfo, oGPSInfo), false)) {
					m_GPSManager.setLastSentGPSInfo(oGPSInfo);

					if (m_MDC_Mode == true) {
					}

				} else
					throw new WirelessClientException(
							"Unable to queue outbound message.");
			}

			// in case anything is happening out of order or isn't quite ready
			catch (Exception oException) {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0L)
					RMLogger.getInstance()
							.log(this,
									"Exception caught:"
											+ UsefulTools
													.getExceptionStackTrace(oException),
									RMLogger.DEBUG_CAT_WARN);
			}

			// the sleep() call blocks for the GPS time interval in milliseconds
			try {
				sleep(m_sendTimer);
			} catch (InterruptedException ie) {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
					RMLogger.getInstance().log(
							this,
							"GPS report timer interrupted\n"
									+ UsefulTools.getExceptionStackTrace(ie),
							RMLogger.DEBUG_CAT_ERROR);
			}
		}
	}

	/**
	 * Kills our thread
	 */
	public void terminate() {
		m_kill = true;
	}
}
