/*
 * Synchronizes the app clock with the server before logon by sending a time-sync request and
 * timing the round trip. perform() first clears the synchronized flag, waits for the outbound
 * queue to drain and takes the shared message context, then enqueues the request and polls that
 * context until a response, an ACK or TTL expiry. An ACK leaves the flag false and returns; expiry
 * releases the context and calls perform() again until the retry limit is reached; a response sets
 * the server time plus half the round trip. execute() runs this only when the device is online,
 * and onFinished() then shows the login pane.
 */
package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listener.OutboundMessageSender;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.RMConnectivityStatusUtils;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.messages.TimeSyncRequestMessage;
import com.quatelin.mdcclient.protocol.messages.TimeSyncResponseMessage;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.TimeSyncResponseInfo;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.panes.LoginPane;

public class TimeSync extends AndroidTaskImpl
{

    private int m_TotalRetryCount = 15; // Reset from the config's retry limit in the constructors.
    /**
     * Counts requests sent by this instance; it is not reset inside perform(), so it keeps
     * counting across the recursive retries.
     */
    private int m_CurrentTryNum   = 0;
    /**
     * Read once when the task is built; a null here makes perform() throw before anything is sent.
     */
    private String m_DeviceID     = MainAnchorPoint.getAnchor().getConfigData().getDeviceID();

    private RMLogger m_RMLogger = null;

    public TimeSync()
    {
        m_TotalRetryCount = MainAnchorPoint.getAnchor().getConfigData().getRetryLimit();
        m_RMLogger = RMLogger.getInstance();
    }

    /**
     * A non-modal task marks the anchor as running a background process.
     */
    public TimeSync(boolean isModal)
    {
        super("Contacting Server. Please Wait...", isModal);
        m_TotalRetryCount = MainAnchorPoint.getAnchor().getConfigData().getRetryLimit();
        m_RMLogger = RMLogger.getInstance();
        MainAnchorPoint.getAnchor().setBackgroundProcess(!isModal);
    }

    public void perform() throws Exception,WirelessClientException
    {
        // Cleared first so that every exit other than a successful response leaves the flag false.
        MainAnchorPoint.getAnchor().setTimeSynchronizedWithServer(false);
        if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
        {
            m_RMLogger.log( this, "Syncing time with sever...", RMLogger.DEBUG_CAT_INFO );
        }

        if( m_DeviceID == null )
        {
            String errMsg = "Unable to execute TimeSync - deviceId is null; configData has not been initialized." ;

            if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0L)
            {
                m_RMLogger.log( this, errMsg, RMLogger.DEBUG_CAT_WARN );
            }
            throw new WirelessClientException( errMsg );
        }

        // Blocks with no time limit, polling every 100 ms, so the request is not sent while
        // earlier messages are still queued.
        while( !MainAnchorPoint.getAnchor().getOutboundMsgMgr().isOutboundMsgQueueEmpty())
        {
            Thread.sleep(100);
            if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
            {
                m_RMLogger.log(this, "isOutboundMsgQueueEmpty: " +
                        MainAnchorPoint.getAnchor().getOutboundMsgMgr().isOutboundMsgQueueEmpty() +" - " + MainAnchorPoint.getAnchor().getOutboundMsgMgr().getOutboundQueueSize() , RMLogger.DEBUG_CAT_INFO );
            }
        }

        final HeaderInfo oHeader = new HeaderInfo( m_DeviceID, MessageFormatter.CMD_TIMESYNC_REQUEST_MSGCODE, MessageFormatter.getNextMessageTag() ,true);
        final TimeSyncRequestMessage timeSyncMsg =  new TimeSyncRequestMessage( MainAnchorPoint.getAnchor(), oHeader );

        boolean ready=false;
        // The first attempt uses the literal "TimeSync", which is also this class's simple name
        // used by the later attempts.
        ready = MainAnchorPoint.getAnchor().m_MsgCntxt.takeOwnership( "TimeSync" );
        if( !ready )
        {
            // Another owner is only logged; if this class or the outbound sender holds the
            // context, the sender is asked to give it up before the retries.
            if( !MainAnchorPoint.getAnchor().m_MsgCntxt.getMsgContextOwner().equals( this.getClass().getSimpleName() ) &&
                    !MainAnchorPoint.getAnchor().m_MsgCntxt.getMsgContextOwner().equals(OutboundMessageSender.class.getSimpleName()))
            {
                if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
                {
                    m_RMLogger.log( this, "MainAnchorPoint.getAnchor().m_MsgCntxt.getMsgContextOwner(): "+ MainAnchorPoint.getAnchor().m_MsgCntxt.getMsgContextOwner(), RMLogger.DEBUG_CAT_INFO );
                }
            }
            else{
                MainAnchorPoint.getAnchor().getOutboundMsgMgr().makeOBSenderReleaseOwnership();
            }
            Thread.sleep(100);
            // Two more attempts 100 ms apart; if both fail, the task throws and nothing is sent.
            if( !MainAnchorPoint.getAnchor().m_MsgCntxt.takeOwnership( this.getClass().getSimpleName() ) )
            {
                Thread.sleep(100);
                if( ! MainAnchorPoint.getAnchor().m_MsgCntxt.takeOwnership( this.getClass().getSimpleName() ) ) {
                    String error = "Please try again to login! Error trying to sync Time with server; could not get control of MessageContext. " ;

                    throw new WirelessClientException( error );
                }
            }
        }

        if( (m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0L)
        {
            m_RMLogger.log( this, "Sending TimeSync request message: " + timeSyncMsg.formatGPSInfo(), RMLogger.DEBUG_CAT_FLOW );
        }

        AppClock appClock = AppClock.getInstance();
        // Reset before the send time below is read from the clock.
        appClock.reset();

        final long systemTimeAtTimeSyncRequest = AppClock.getCurrentMiliseconds();
        m_CurrentTryNum++;
        // On a queue refusal the context is released before throwing so other tasks can take it.
        if(!MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(timeSyncMsg,false))
        {
            MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();
            throw new WirelessClientException("Unable to queue outbound message.");
        }

        m_RMLogger.log(this, "TimeSyncRequestMsg: " +timeSyncMsg.formatMessage()+" sent at: " +MainAnchorPoint.getAnchor().getFormattedTime(systemTimeAtTimeSyncRequest),RMLogger.DEBUG_CAT_FLOW);

        // Polls every 250 ms; the context decides when the TTL has run out.
        while(!MainAnchorPoint.getAnchor().m_MsgCntxt.responseReceived() && !MainAnchorPoint.getAnchor().m_MsgCntxt.ttlExpired()) {

            Thread.sleep(250);
            // An ACK in place of a time-sync response means the server will not send a time, so
            // the task stops without an error and leaves time unsynchronized.
            if( MainAnchorPoint.getAnchor().m_MsgCntxt.validACK()) {

                final String error = "*** ACK received instead of a TimeSync response thus implying that rmwagent is communicating with an rmgate prior " +
                        "rmgate v6.3.00_precut#1. So rmwagent will not set (synchronized with server) App-time and will use System Time." ;
                MainAnchorPoint.getAnchor().setTimeSynchronizedWithServer(false);
                m_RMLogger.log(this,error,RMLogger.DEBUG_CAT_ERROR);
                // The clock started by reset() above is terminated before the context is released
                // and the method returns normally.
                appClock.terminate(true);

                MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();

                return;
            }
        }

        if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0L && MainAnchorPoint.getAnchor().m_MsgCntxt.responseReceived())
        {
            m_RMLogger.log(this, "Received a TimeSync Response.", RMLogger.DEBUG_CAT_FLOW);
        }

        // Checked after the loop, so if the TTL has expired this branch is taken even when a
        // response also arrived. With a retry limit of 3, the first and second expiries resend and
        // the third throws.
        if(MainAnchorPoint.getAnchor().m_MsgCntxt.ttlExpired())
        {
            MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();
            if( m_CurrentTryNum >= m_TotalRetryCount )
            {
                String error = "Unable to sync time with server; can not proceed to logon!" ;
                throw new WirelessClientException( error );
            }
            else{
                if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0L)
                {
                    m_RMLogger.log(this, "Resending timesync request - " + "currentyTryNum: " + m_CurrentTryNum + " out of: "+m_TotalRetryCount, RMLogger.DEBUG_CAT_FLOW);
                }
                // Recursion reuses this instance, so the try counter keeps rising; the return
                // stops the outer call from reading a response.
                perform();
                return;
            }
        }

        // The cast fails with ClassCastException if the context holds a response of another type.
        final TimeSyncResponseMessage oTimeSyncResponseMessage = (TimeSyncResponseMessage)MainAnchorPoint.getAnchor().m_MsgCntxt.getResponseMessage();

        if( oTimeSyncResponseMessage == null )
        {
            String error = "Timesync response was null!" ;
            throw new WirelessClientException(error);
        }

        if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
        {
            m_RMLogger.log(this, "TimeSync response was not null...",RMLogger.DEBUG_CAT_INFO);
        }

        // Released once the response is held locally, since nothing more is read from the context.
        MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();

        final TimeSyncResponseInfo oTimeSyncResponseInfo = oTimeSyncResponseMessage.getTimeSyncResponseInfo();
        final long systemTimeAtTimeSyncResponse = AppClock.getCurrentMiliseconds();

        if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
        {
            m_RMLogger.log(this,  "TimeSync Response: " + oTimeSyncResponseInfo.toString() +" received at: " +MainAnchorPoint.getAnchor().getFormattedTime(systemTimeAtTimeSyncResponse),RMLogger.DEBUG_CAT_INFO);
        }

        //set client's current time
        final long currentServerTime = oTimeSyncResponseInfo.getServerTime() + Math.abs(systemTimeAtTimeSyncRequest - systemTimeAtTimeSyncResponse)/2; // half of roundtrip time;

        // Example: a request at 1000 ms, a response at 1400 ms and a server time of 50000 give
        // 50000 + 400/2 = 50200.
        AppClock.getInstance().setCurrentServerTime( currentServerTime );
        if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
        {
            m_RMLogger.log(this,  "CurrentServerTime computed and set to device time is: " + AppClock.getCurrentMiliseconds()+" - " +
                    MainAnchorPoint.getAnchor().getFormattedTime(AppClock.getCurrentMiliseconds()),RMLogger.DEBUG_CAT_INFO);

        }
        MainAnchorPoint.getAnchor().setTimeSynchronizedWithServer(true);
    }

    /**
     * When offline no request is sent and the flag is only cleared, so no exception is raised.
     */
    @Override
    public void execute() throws Exception {
        if(RMConnectivityStatusUtils.isDeviceOnline()) {
            perform();
        }else{
            MainAnchorPoint.getAnchor().setTimeSynchronizedWithServer(false);
        }
    }

    @Override
    public void onFinished() {
        RMConnectivityStatusUtils.runConnectivityTests();
        dismissProgressDialog(); // ensures the progress dialog is removed even if perform() failed
        // The login pane is shown whether the sync succeeded, failed or was skipped.
        UIController.getInstance().show(new LoginPane());
    }
}
