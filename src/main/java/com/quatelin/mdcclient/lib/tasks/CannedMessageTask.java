/*
 * Sends one driver canned message, given either as free text or as a numeric key, and reports the
 * outcome. onPreExecute() brings the mailbox forward on the UI, except for the two request-to-talk
 * texts and any text containing "Covert". run() works on the background thread: it builds a
 * DriverCannedMessage, takes ownership of the anchor's shared message context and enqueues the
 * message. It then polls that context until an ACK arrives or the TTL expires, and adds
 * acknowledged ordinary messages to the mailbox. When run() fails it leaves a reason for the
 * driver in m_FailureMsgDeliveryText, and onPostExecute() turns that text, or a success text, into
 * a toast.
 */
package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.objects.CannedMessage;
import com.quatelin.mdcclient.lib.objects.MailListModel;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.mailmessages.CannedMessageDO;
import com.quatelin.mdcclient.protocol.messages.DriverCannedMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.screens.TabNotFoundException;

/**
 * <code>Task</code> to send a {@link com.quatelin.mdcclient.protocol.messages.DriverCannedMessage} message.
 * 
 */
public class CannedMessageTask extends AsyncTaskImpl
{
//*******************************************************************************************************************
    private static final int TIME_TO_LIVE = 3000;
    
    /**
     * Cleared at the start of run() and set on its failure paths; onPostExecute() reads it to
     * choose between this text and "Message sent".
     */
    private String m_FailureMsgDeliveryText;   
    private EventTimeInfo m_EventTimeInfo;
    /**
     * Used only when m_Message is null; run() then builds the message from this key.
     */
    private int m_MessageKey;
    /**
     * A non-null value selects the text form of the message and also drives the mailbox, PTT and
     * Covert handling in onPreExecute() and onPostExecute().
     */
    private String m_Message;

    /**
     * Matched exactly, including the leading question mark; these texts, and any text containing
     * COVERT, stay out of the mailbox and get no "Message" toast.
     */
    private static final String REQUEST_TO_TALK = "?Request to Talk";
    private static final String PRIORITY_REQUEST_TO_TALK = "?Priority Request to Talk";
    /**
     * Matched with contains(), case-sensitively, so a text such as "Covert alarm" is handled the
     * same way.
     */
    private static final String COVERT = "Covert";
    
//*******************************************************************************************************************
    public CannedMessageTask(EventTimeInfo eventTime, int msgKey)
    {
        super();
        m_EventTimeInfo = eventTime;
        // m_Message is set to null so that run() takes the key path.
        m_MessageKey = msgKey;
        
        m_Message = null;
    }
//-----------------------------------------------------------------------------------------------------------------
    public CannedMessageTask(EventTimeInfo eventTime, String msg)
    {
        super();
        m_EventTimeInfo = eventTime;
        // m_MessageKey keeps its default of 0, so a null msg here would send key 0.
        m_Message = msg;
    }
//-----------------------------------------------------------------------------------------------------------------
    public CannedMessageTask(CannedMessage msg)
    {
        super();
        m_EventTimeInfo = msg.getEventTimeInfo();
        m_MessageKey = msg.getKey();
        // When the CannedMessage carries text, the text path wins and the copied key is not sent.
        m_Message = msg.getMessage();
    }
//-----------------------------------------------------------------------------------------------------------------
    private void addMessageToMailbox(CannedMessageDO msg)
    {
        try
        {
            // The driver sent this message, so it enters the mailbox already marked read.
            msg.markAsRead();
            MailListModel.getInstance().addItem(msg);
        }
        catch(Exception e)
        {
            // Errors here are logged and swallowed, so a mailbox failure does not turn an
            // acknowledged send into a failed task.
            if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN ) != 0)
            {
                RMLogger.getInstance().log(this, "Caught Exception trying to add message to mail box - " + e.getMessage(), RMLogger.DEBUG_CAT_WARN);
            }
        }
    }
//-----------------------------------------------------------------------------------------------------------------
    @Override
    public void onPreExecute()
    {
        // The base class inflates the progress view; with the default non-modal constructor no
        // dialog is shown.
        super.onPreExecute();

        try
        {
        	// show mailbox on UI
        	if (m_Message != null)
        	{
        		// Only ordinary text messages bring the mailbox forward. With the What's Next tab
        		// on, the canned-message pane shows the mailbox in place; otherwise the mailbox
        		// tab is selected.
        		if (!m_Message.equals(REQUEST_TO_TALK) && !m_Message.equals(PRIORITY_REQUEST_TO_TALK) && !m_Message.contains(COVERT))
        		{
        			if (MainAnchorPoint.getAnchor().getConfigData().isWhatsNextTabOn())
        	        {
        	        	TabScreen.getInstance().getCannedMessageListPane().showMailBoxPane();
        	        }
        	        else
        	        {
        	        	TabScreen.getInstance().switchTab( TabScreen.getInstance().getMailboxTabIndex() );
        	        }
        		}
        	}
        	else
        	{
        		// A key-based message switches to the mailbox tab only when the What's Next tab is
        		// off; with that tab on, the screen is left as it is.
        		if (!MainAnchorPoint.getAnchor().getConfigData().isWhatsNextTabOn())
    	        {
    	        	TabScreen.getInstance().switchTab( TabScreen.getInstance().getMailboxTabIndex() );
    	        }
        	}
        }
        catch (TabNotFoundException tnfe)
        {
            // A missing tab is only logged, and the send still goes ahead.
            if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR ) != 0)
            {
                RMLogger.getInstance().log(this, tnfe.getClass().getSimpleName() + " could not display manifest tab after sending canned message.  it is disabled.\n" + UsefulTools.getExceptionStackTrace(tnfe), RMLogger.DEBUG_CAT_ERROR);
            }
        }            
    }    
//-----------------------------------------------------------------------------------------------------------------
    @Override
    public void run() throws Exception
    {        
        boolean isContextOwned = false;
        
        if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
        {
            RMLogger.getInstance().log(this, "Inside CannedMessageTaskDeprecated execute method.", RMLogger.DEBUG_CAT_FLOW);            
        }

        // reset the delivery message text
        m_FailureMsgDeliveryText = null;

        String deviceId = MainAnchorPoint.getAnchor().getConfigData().getDeviceID();
       
        if( deviceId == null )
        {
            // Thrown before ownership is taken, so isContextOwned is still false and nothing is released.
            m_FailureMsgDeliveryText = "Unable to execute CannedMessageTaskDeprecated - deviceId is null; configData has not been initialized.";

            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
            {
                RMLogger.getInstance().log(this, m_FailureMsgDeliveryText, RMLogger.DEBUG_CAT_ERROR);
            }

            // Thrown outside the try below, so neither catch rewrites it; onPostExecute() shows
            // the text set above.
            throw new WirelessClientException( m_FailureMsgDeliveryText );
        }

        try
        {
            DriverCannedMessage oDriverCannedMsg = null;
            // Text takes priority over the key; both forms get a fresh message tag and the latest
            // GPS fix.
            if (m_Message != null)
            {
                oDriverCannedMsg = new DriverCannedMessage
                    (
                    	MainAnchorPoint.getAnchor(), 
                        new HeaderInfo(deviceId, MessageFormatter.CANNEDMSG, MessageFormatter.getNextMessageTag(), true),
                        m_EventTimeInfo,
                        m_Message,
                        GPSManager.getLatestGPS()
                    );
            }
            else
            {
                oDriverCannedMsg = new DriverCannedMessage
	                    (
	                    	MainAnchorPoint.getAnchor(), 
	                        new HeaderInfo(deviceId, MessageFormatter.CANNEDMSG, MessageFormatter.getNextMessageTag(), true),
	                        m_EventTimeInfo,                                     
	                        m_MessageKey,
	                        GPSManager.getLatestGPS()
	                    );
                
            }

            if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0)
            {
                RMLogger.getInstance().log(this, "driverCannedMsg created", RMLogger.DEBUG_CAT_FLOW);                
            }

            // Ownership is tried twice in all, here and again 100 ms later; if both attempts fail,
            // the driver is asked to wait for the previous message.
            isContextOwned = MainAnchorPoint.getAnchor().m_MsgCntxt.takeOwnership(getClass().getSimpleName());
                
            if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0)
            {
                RMLogger.getInstance().log(this, "MainAnchorPoint.getAnchor().m_MsgCntxt.takeOwnership()", RMLogger.DEBUG_CAT_FLOW);                
            }

            if (!isContextOwned)
            {
                if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0) 
                {
                    RMLogger.getInstance().log(this, "Not ready, sleeping for 0.1 sec", RMLogger.DEBUG_CAT_FLOW);
                }

                Thread.sleep(100);
                
                isContextOwned = MainAnchorPoint.getAnchor().m_MsgCntxt.takeOwnership(getClass().getSimpleName());
                if (!isContextOwned)
                {
                    m_FailureMsgDeliveryText = "Please wait for the previous message to finish before resending."; 
                    throw new WirelessClientException(m_FailureMsgDeliveryText);
                }
            }

            // enqueue the message
            if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0) 
            {
                RMLogger.getInstance().log(this, "about to enqueueOutboundMsg", RMLogger.DEBUG_CAT_FLOW);
            }

            // A refused enqueue leaves m_FailureMsgDeliveryText null, so the
            // WirelessClientException catch fills in the internal-error text.
            if (!MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(oDriverCannedMsg, false))
            {
                        throw new WirelessClientException("Unable to queue message:\n" + oDriverCannedMsg.getCannedMsgDO().getCannedMessageString() + "\nPlease wait a few seconds and try again.");
            }

            // wait for ACK or TTL
            if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0)
            {
                RMLogger.getInstance().log(this, "now waiting until the ack is received or the ttl expires", RMLogger.DEBUG_CAT_FLOW);
            }

            // Polls every 250 ms with no limit of its own; the loop ends only when the context
            // reports an ACK or an expired TTL.
            while( !MainAnchorPoint.getAnchor().m_MsgCntxt.ttlExpired() && !MainAnchorPoint.getAnchor().m_MsgCntxt.validACK() )
            {            	
                if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0 )
                {
                    RMLogger.getInstance().log(this, "sleep for .25 sec", RMLogger.DEBUG_CAT_FLOW);
                }

                Thread.sleep(250);
            }

            // Example: an ACK for "On my way" adds it to the mailbox, while an ACK for "?Request
            // to Talk" or "Covert check" adds nothing.
            if( MainAnchorPoint.getAnchor().m_MsgCntxt.validACK() )
            {
                if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_MSG_INCOMING ) != 0) 
                {
                    RMLogger.getInstance().log(this, "Ack received for the msg, adding it to Inbox", RMLogger.DEBUG_CAT_MSG_INCOMING);
                }

                String message = oDriverCannedMsg.getCannedMsgDO().getCannedMessageString();
                if (!message.equals(PRIORITY_REQUEST_TO_TALK) &&
                		!message.equals(REQUEST_TO_TALK) &&
                		!message.contains(COVERT))
                {
                	addMessageToMailbox( oDriverCannedMsg.getCannedMsgDO() );
                }
            }
                                
            // The plain Exception thrown here is caught by the generic catch below, which keeps
            // this TTL text and rethrows a Communication Failure exception.
            if( MainAnchorPoint.getAnchor().m_MsgCntxt.ttlExpired() )
            {
                m_FailureMsgDeliveryText = 
                        "TTL expired for message:\n" + 
                        oDriverCannedMsg.getCannedMsgDO().getCannedMessageString() + 
                        "\nPlease check your connection and try again.";
                
                if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN ) != 0)
                {
                    RMLogger.getInstance().log(this, "Canned Message timed-out: " + m_FailureMsgDeliveryText, RMLogger.DEBUG_CAT_WARN);
                }

                throw new Exception("TTL Exception.");
            }

            if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0)
            {
                RMLogger.getInstance().log(this, "Releasing Msg Context", RMLogger.DEBUG_CAT_FLOW);
            }

            MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();

        }
        catch(WirelessClientException rmmce)
        {
            // After the text is defaulted, the WirelessClientException is rethrown unchanged, so
            // AsyncTaskImpl records the original exception.
            if( isContextOwned )
            {
                MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();
            }

            if( m_FailureMsgDeliveryText == null )
            {
                m_FailureMsgDeliveryText = "Internal communication error; please try again.";
            }

            if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN ) != 0)
            {
                RMLogger.getInstance().log(this, "Caught WirelessClientException trying to send canned message: " + rmmce.toString(), RMLogger.DEBUG_CAT_WARN);
            }

            throw rmmce;
        }
        catch (Exception e)
        {
            // Catches everything else, including the TTL exception above and an
            // InterruptedException from either sleep. The original is replaced by a generic
            // exception, but a text already set, such as the TTL one, is kept.
            if( isContextOwned )
            {
                MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();
            }

            if( m_FailureMsgDeliveryText == null )
            {
                m_FailureMsgDeliveryText = "General communication error; please try again."; 
            }

            if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN ) != 0)
            {
                RMLogger.getInstance().log(this, "Caught Exception trying to send canned message: " + e.toString(), RMLogger.DEBUG_CAT_WARN);
            }

            throw new Exception("Communication Failure\n[Unknown error when attempting to send canned message].");
        }
        finally
        {
            if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0) 
            {
                RMLogger.getInstance().log(this, "Finally executing", RMLogger.DEBUG_CAT_FLOW);
            }

            // Runs on every exit from the try, including the rethrows from both catch blocks,
            // whenever ownership was taken.
            if( isContextOwned )
            {
                MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();
            }

            if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0)
            {
                RMLogger.getInstance().log(this, "Released ownership", RMLogger.DEBUG_CAT_FLOW);
            }
        }
    }
//-----------------------------------------------------------------------------------------------------------------
    @Override
    public void onPostExecute(Void result)
    {
    	// Overrides AsyncTaskImpl's version without calling it, so the base error dialog and
    	// progress-dialog dismissal do not run; the outcome is reported only through the toasts
    	// here.
    	if (m_Message != null)
    	{
    		// The two request-to-talk texts get a PTT toast naming the request; other texts go on
    		// to the check below.
    		if (m_Message.equals(PRIORITY_REQUEST_TO_TALK))
    		{
		        UIController.getInstance().showToastDialog(
		                "PTT", 
		                "Priority request to talk sent",
		                TIME_TO_LIVE);
    		}
    		else if (m_Message.equals(REQUEST_TO_TALK))
    		{
		        UIController.getInstance().showToastDialog(
		                "PTT", 
		                "Request to talk sent",
		                TIME_TO_LIVE );    			
    		}    			
    	}
    	// the driver's own messages: the failure text run() left, or sent
    	if (m_Message == null || !(m_Message.equals(REQUEST_TO_TALK) || m_Message.equals(PRIORITY_REQUEST_TO_TALK) || m_Message.contains(COVERT)))
    	{
    		// Example: a key-based send that timed out shows the TTL text, while a text containing
    		// Covert shows no toast at all.
    		UIController.getInstance().showToastDialog("Message",
    				m_FailureMsgDeliveryText != null ? m_FailureMsgDeliveryText : "Message sent", TIME_TO_LIVE);
    	}
    }
//-----------------------------------------------------------------------------------------------------------------
}
