/*
 * Sends one driver action message, built from an event time and a DriverActionInfo, then updates
 * the UI for that action once the task finishes. execute() checks that the device ID is configured
 * and builds a DriverActionMessage with a fresh message tag and the latest GPS fix. It then
 * enqueues the message and releases the anchor's message context once the enqueue has been tried.
 * onFinished() runs the base finish and then, unless hasFailed() reports true, records or clears
 * the driver action on the anchor and moves to the login pane or the manifest tab.
 */
package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.resources.TitlesText;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.DriverActionMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.DriverActionInfo;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.panes.LoginPane;
import com.quatelin.mdcclient.ui.screens.TabNotFoundException;

/**
 * <code>Task</code> to send a driver action (log-in or break).  
 * @see com.quatelin.mdcclient.protocol.messages.DriverActionMessage
 * 
 */
public class DriverActionTask extends AndroidTaskImpl
{
//***********************************************************************************************
    private EventTimeInfo m_EventTimeInfo;		
    /**
     * Also read in onFinished() to pick which screen to show; null skips that step.
     */
    private DriverActionInfo m_DriverActionInfo;
//***********************************************************************************************    
    public DriverActionTask(EventTimeInfo eventTime, DriverActionInfo driverAction)
    {
        // The implicit super() runs AndroidTaskImpl's no-argument constructor, which inflates the
        // progress view without building a dialog, so this task shows no progress dialog.
        m_EventTimeInfo = eventTime;
        m_DriverActionInfo = driverAction;
    }    
//-----------------------------------------------------------------------------------------------
    @Override
    public void onPreExecute()
    {
           // Only delegates; for this non-modal task, showProgressDialog() finds no dialog and
           // does nothing.
           super.onPreExecute();
    }    
//-----------------------------------------------------------------------------------------------
    @Override
    public void onFinished()
    {
        // The base finish, including the posted dialog dismissal, runs before any screen change
        // below.
        super.onFinished();

        // Without action info, or when the action was not sent, only the base finish runs.
        if (m_DriverActionInfo == null || hasFailed())
            return;
        
        // Only the two types below act; any other type leaves the UI and the anchor unchanged.
        switch (m_DriverActionInfo.getActionType())
       
        {
            case DriverActionInfo.ACTION_TYPE_ON_BREAK: // login
                // An ON_BREAK action is kept on the anchor and a new LoginPane is shown.
                MainAnchorPoint.getAnchor().setDriverActionInfo(m_DriverActionInfo);
                UIController.getInstance().show(new LoginPane());
                break;
            case DriverActionInfo.ACTION_TYPE_OFF_BREAK: // break
                // OFF_BREAK clears the stored action and then tries to show the manifest tab.
                MainAnchorPoint.getAnchor().setDriverActionInfo(null);

                try
                {
                    // put the user on manifest tab after the break request was sent out
                    TabScreen.getInstance().switchTab( TabScreen.getInstance().getManifestTabIndex() );
                }
                catch (TabNotFoundException tnfe)
                {
                    if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR ) != 0)
                    {
                        RMLogger.getInstance().log(this, tnfe.getClass().getSimpleName() + " could not display manifest tab after break from DriverActionTask.  it is disabled.\n" + UsefulTools.getExceptionStackTrace(tnfe), RMLogger.DEBUG_CAT_ERROR);
                    }

                    // show the main screen instead
                    UIController.getInstance().show();
                }

                break;
        }
    }
//-----------------------------------------------------------------------------------------------
    @Override
    public void execute() throws Exception
	{			
            if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO ) != 0)
            {
                RMLogger.getInstance().log(this, "Inside DriverAction execute method.", RMLogger.DEBUG_CAT_INFO );
            }

            String deviceId = MainAnchorPoint.getAnchor().getConfigData().getDeviceID();
            if( deviceId == null )
            {
                // The message is the StringsText template with this task's title from TitlesText
                // filled in by String.format.
                String errMsg = String.format(StringsText.deviceIDNull(), TitlesText.driverActionTask());

                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
                {
                    RMLogger.getInstance().log(this, errMsg, RMLogger.DEBUG_CAT_ERROR);
                }

                // Thrown before the try below, so the finally's releaseOwnership() is not reached
                // in this case.
                throw new IllegalStateException( errMsg );
            }

            // Unlike the canned message, the anchor is not passed in; the header takes the device
            // ID, the driver-action message type and the next message tag.
            DriverActionMessage oDriverActionMsg = 
                    new DriverActionMessage
                        (
                                new HeaderInfo(deviceId, MessageFormatter.DRIVERACTIONMSG, MessageFormatter.getNextMessageTag(), true),
                                m_EventTimeInfo,
                                m_DriverActionInfo,
                                GPSManager.getLatestGPS()
                        );            
            
            try
            {
                // A failed or throwing enqueue is logged at flag 4 and then rethrown to the caller.
                if( !MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg( oDriverActionMsg, false ) )
                {       
                    throw new WirelessClientException("Unable to queue outbound message.");
                }
            }
            catch(Exception e)
            {
                if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN ) != 0)
                {
                    RMLogger.getInstance().log(this, "Caught Exception trying to send driver action message.", RMLogger.DEBUG_CAT_WARN);
                }
                // Rethrows the same exception object, so the caller sees the original failure
                // rather than a wrapper.
                throw e;
            }
            finally
            {
                // Runs after a successful enqueue as well as after the rethrow above.
                MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();
            }
	}
//***********************************************************************************************
}
