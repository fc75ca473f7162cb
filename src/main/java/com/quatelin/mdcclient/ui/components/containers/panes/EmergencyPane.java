/*
 * A screen holding a single End button, and a static routine that builds and queues a
 * driver-action message to start or end an emergency. The same routine changes the GPS timer
 * period. Pressing End calls enterEmergencyMode(false) and then dismisses the pane, and onDismiss
 * leads to a new InfoPane. The routine is static, so it can be called without an instance of this
 * pane.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.protocol.messages.DriverActionMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.DriverActionInfo;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.ui.components.buttons.MediumButton;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;

import java.util.Date;

/**
 * The Class EmergencyPane.
 */
public class EmergencyPane extends Pane
{

	private MediumButton m_EndBtn;
	
    /**
     * Instantiates a new emergency pane.
     */
    public EmergencyPane() 
    {
    	super(true);
    }

    public DisplayContainer onDismiss() {
    	return new InfoPane();
    }
    
    public String getTitle()
    { 
    	return "";
    }
    
	@Override
	public void build() {
		// Clears the pane first so that repeated builds don't stack extra End buttons.
		this.removeAll();

		// A new button and listener are created on every build.
		m_EndBtn = new MediumButton(ButtonText.end());
		m_EndBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				endPressed();
			}
		});
		this.addComponent(m_EndBtn);
	}

    private void endPressed()
    {
    	if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
    	{
    		RMLogger.getInstance().log(this, "Processing end command.", RMLogger.DEBUG_CAT_UI);
    	}
		// The end message is queued before the pane is dismissed. A queueing failure is only
		// logged, so the pane still closes.
		enterEmergencyMode(false);
		dismiss();  	
    }
    
    
    
    /**
     * Emergency mode is entered if turnEmergencyOn is set to true.
     * Exiting emergency mode is handled by seting turnEmergencyOn to false
     *
     * @param turnEmergencyOn the turn emergency on
     */
    public static void enterEmergencyMode(boolean turnEmergencyOn)
    {
    	if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
    	{
    		RMLogger.getInstance().log(EmergencyPane.class, "Turning Emergency mode on: " + turnEmergencyOn, RMLogger.DEBUG_CAT_INFO);
    	}
    	boolean result = false;
    	
		try 
		{
			//Prepare the components of the message
			EventTimeInfo oEventTimeInfo = new EventTimeInfo(new Date(), "0");
			// The header carries the device ID from the configuration data and a tag taken from
			// MessageFormatter.
			ConfigData oConfig = MainAnchorPoint.getAnchor().getConfigData();
			HeaderInfo oHeaderInfo = new HeaderInfo(oConfig.getDeviceID(), MessageFormatter.DRIVERACTIONMSG, MessageFormatter.getNextMessageTag(), true);

			// The fix may be null; the message is still built and queued, with the null GPS passed
			// in as it is.
			GPSInfo oGPS = GPSManager.getLatestGPS();
			if (oGPS != null)
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0)
		    	{
					RMLogger.getInstance().log(EmergencyPane.class, "enterEmergencyMode - gpsInfo: " + oGPS.toString(), RMLogger.DEBUG_CAT_GPS);
		    	}
			}
			else
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0)
		    	{
					RMLogger.getInstance().log(EmergencyPane.class, "enterEmergencyMode - gpsInfo is null", RMLogger.DEBUG_CAT_GPS);
		    	}
			}
			DriverActionInfo oEmergency;

			if (turnEmergencyOn)
			{
				// A start action carries "911" as its text; an end action carries an empty string.
				oEmergency = new DriverActionInfo(DriverActionInfo.ACTION_TYPE_START_EMERGENCY, 0, "911");
				// The GPS timer is restarted with 2 s (the timer counts milliseconds) while emergency mode is on.
				GPSManager.getInstance().resetGPSTimerTask(2000L);
			}
			else
			{
				oEmergency = new DriverActionInfo(DriverActionInfo.ACTION_TYPE_END_EMERGENCY,  0, "");;
				// The configured interval is in seconds and is converted to milliseconds. For
				// example, 30 becomes 30000. The cast to long before multiplying keeps the product
				// out of int range.
				GPSManager.getInstance().resetGPSTimerTask((long)oConfig.getGPSInterval() * 1000);
			}
			
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
 	     	{
 	     		RMLogger.getInstance().log(EmergencyPane.class, "Creating DriverActionMessage.", RMLogger.DEBUG_CAT_INFO);
 	     	}
			//Create a new outbound message
			DriverActionMessage oMsg = new DriverActionMessage(oHeaderInfo, oEventTimeInfo, oEmergency, oGPS);
			
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_MSG_OUTGOING) != 0)
 	     	{
 	     		RMLogger.getInstance().log(EmergencyPane.class, "Queuing message to send.", RMLogger.DEBUG_CAT_MSG_OUTGOING);
 	     	}	
			
			//Attempt to enqueue the message
			result = MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(oMsg, false);
			
			// A false result from the queue becomes an exception, so that one catch block logs
			// every failure.
			if (!result) {throw new WirelessClientException("Unable to queue outbound message.");}
		} 
		catch (WirelessClientException e)
		{
			// Only WirelessClientException is caught. Any other exception reaches the caller; from
			// endPressed, that means dismiss is not reached.
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
    	   	{
    			RMLogger.getInstance().log(EmergencyPane.class, "Caught WirelessClientException processing Send command - " + e.toString(), RMLogger.DEBUG_CAT_WARN);
    	   	}
		}

    }


}
