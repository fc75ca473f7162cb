package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.anchor.RMMobile;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.interfaces.NotifyOthers;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.protocol.messages.LogoffMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.panes.LoginPane;

import java.util.Date;

/**
 * When this task is executed, an {@link LogoffMessage} is constructed and queued via
 * the {@link MainAnchorPoint} outbound message manager.  After the logoff message 
 * has been queued, this class either exits the application or brings the user back 
 * to the {@link LoginPane} so that they can log back on.
 */
public class LogOffTask extends AndroidTaskImpl {

	private GPSInfo m_oGPS						= null;
	private boolean m_ExitAfterMessageSent 		= true;
	private RMLogger logger						= null;
	
	/**
	 * The odometer argument is not used here. m_ExitAfterMessageSent is read once at construction,
	 * so a later change to the logoff-only setting does not affect this task.
	 */
	public LogOffTask( String odometer, GPSInfo oGPS ) {
		super("Logging Out.", true);
		
		// Exit the application after the logoff message is sent, unless the
		// configuration asks for 'logoff only'.
		m_ExitAfterMessageSent = !(MainAnchorPoint.getAnchor().getConfigData().isLogoffOnly());
		
		m_oGPS = oGPS;
		logger = RMLogger.getInstance();
	}

	public LogOffTask() {
		this(MainAnchorPoint.getAnchor().getLastOdometerString(),GPSManager.getLatestGPS());
		logger = RMLogger.getInstance();
	}

	@Override
	public void execute() throws Exception {
		logger.i(this, "Inside LogoffTask execute method");
		final MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
		final ConfigData configData = anchor.getConfigData();

		String deviceId = MainAnchorPoint.getAnchor().getConfigData()
				.getDeviceID();

		// This notification goes out before the device ID check below, so it is sent even when
		// execute() then throws. The combined flags are 0x81.
		if (configData.isNotifyRMDPDemandEnabled() || configData.isNotifyRMDPFixedEnabled()) {
			int notificationFlags = 0;
			notificationFlags |= NotifyOthers.RMPAY;
			notificationFlags |= NotifyOthers.LOGOFF_DATA;
			anchor.notify(notificationFlags, 0);
		}

		// Sending the logoff would have all kinds of hidden defects if we somehow have
		// no config data but got to the login screen, so we don't try.
		if (deviceId == null) {
			// Nothing is queued and the logged-in state is left unchanged when this is thrown.
			throw new Exception("Error while processing Logoff - deviceId is null; configData has not been initialized.");
		} else {
			EventTimeInfo oEventInfo;
					
			// Use the server-synchronized time when available, otherwise the device time.
			if ( anchor.isTimeSynchronizedWithServer() ){
				logger.f(this, "Creating Logoff message with the synched-time.");
				oEventInfo = new EventTimeInfo(new Date( AppClock.getCurrentMiliseconds() ));
			}else{
				logger.f(this, "Creating Logoff message with device time.");
				oEventInfo = new EventTimeInfo(new Date());
			}
			
			// **
			// Check and start the Pre-login GPS reporting thread in order to 
			// prepare for a log-on event.
			// **
			anchor.startPreLoginGPSReportThread();
			
			LogoffMessage oLogoffMsg = new LogoffMessage(new HeaderInfo(
					deviceId, MessageFormatter.LOGOFFMSG,
					MessageFormatter.getNextMessageTag(), true), oEventInfo, m_oGPS);

			MainAnchorPoint.getAnchor().getOutboundMsgMgr()
					.enqueueOutboundMsg(oLogoffMsg, false);

			// The record manager is reset right after queuing. Manifest data is gone whether the
			// app then exits or returns to login.
			MUW_RecordManager.getInstance().resetInstance();

			// Give the outgoing message time to take its turn going out the door.
			Thread.sleep(1000);

			// Now that we've logged off, everything is cancelled, and we'll clean up.
			MainAnchorPoint.getAnchor().setDriverAsLoggedIn(false);
			// The driver is marked logged out in both branches before the app exits or the login
			// pane is shown.
			if (m_ExitAfterMessageSent)  {
				RMMobile.getInstance().exitApp();
			} else {
				UIController.getInstance().show(new LoginPane());
			}

		}
	}

}
