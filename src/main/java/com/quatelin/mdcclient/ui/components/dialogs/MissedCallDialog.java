/*
 * Shows a PTT notice about missed calls and, when given a reason, logs the call in the mailbox and
 * queues an outbound message describing it. show only displays the dialog while the device is
 * unlocked and no call is active or incoming. It uses a static flag together with the bridge's
 * should-show flag to decide whether another copy may appear. Pressing OK switches to the mailbox
 * tab, closes the dialog, clears both flags and sends a request-to-talk canned message.
 */
package com.quatelin.mdcclient.ui.components.dialogs;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.external.ptt.eschat.ESChatBridge;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.objects.CannedMessage;
import com.quatelin.mdcclient.lib.objects.MailListModel;
import com.quatelin.mdcclient.lib.tasks.CannedMessageTask;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.mailmessages.DispatchMessageDO;
import com.quatelin.mdcclient.protocol.messages.DriverCannedMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.screens.TabNotFoundException;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;

public class MissedCallDialog extends BasicLWUITDialog
{
	/**
	 * Lets the anonymous OK listener reach the dialog, since this inside it refers to the
	 * listener.
	 */
	private MissedCallDialog m_MissedCallDialog = this;

	private String m_Reason = null;
	private static final String REQUEST_TO_TALK = "?Request to Talk";
	/**
	 * Static, so it is shared by every instance and records whether any missed-call dialog is
	 * showing.
	 */
	private static boolean m_IsDisplayed = false;
	
	public MissedCallDialog( String reason )
	{
		super( "PTT", false, "You have missed call(s)" );
		m_Reason = reason;
		this.setOKActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent evt )
			{
				//Lets show the mailbox when pressed

				try
				{
					// A missing mailbox tab is only logged; the dialog still closes and the flags
					// are still cleared.
					TabScreen.getInstance().switchTab( TabScreen.getInstance().getMailboxTabIndex() );
				}
				catch( TabNotFoundException e )
				{
					//Log the error but otherwise continue
					if( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR ) != 0 )
					{
						RMLogger.getInstance().log( this, "Could not display Mailbox tab\n" + UsefulTools.getExceptionStackTrace( e ), RMLogger.DEBUG_CAT_ERROR );
					}
				}
				
				//Dispose of the diaog
				m_MissedCallDialog.dispose();
				m_IsDisplayed = false;
				ESChatBridge.getInstance().setShouldShowMissedCallDialog( false );
				rtt();
			}
		} );
	}
	
	private void addMessageToMailbox() 
	{
		DispatchMessageDO loggedMissedCall = new DispatchMessageDO( "Missed call from " + ESChatBridge.getInstance().getMostRecentContact() );
		MailListModel.getInstance().addItem( loggedMissedCall );
	}
	
	private void rtt() 
	{
		new CannedMessageTask( new CannedMessage( MainAnchorPoint.getAnchor(), MainAnchorPoint.getAnchor().getEventTimeInfo(), -1, REQUEST_TO_TALK ) ).execute();
	}
	
	/**
	 * Maps the three known reason codes to text; any other reason sends the plain "Call missed"
	 * text. It must not run with a null reason, which show guards against.
	 */
	private void sendMessage() 
	{
		String message = "Call missed";
		
		if( m_Reason.equals( "UNANSWERED" ) ) {
			message = "Call missed because it was not answered within 30 seconds";
		} else if( m_Reason.equals( "VIMA" ) ) {
			message = "Call missed because the vehicle is in motion";
		} else if( m_Reason.equals( "IN_CALL" ) ) {
			message = "Call missed because another call is in progress";
		}
		
		// Create an outbound message object
		DriverCannedMessage missedCallMessage = new DriverCannedMessage( MainAnchorPoint.getAnchor(), new HeaderInfo( MainAnchorPoint.getAnchor().getConfigData().getDeviceID(), MessageFormatter.CANNEDMSG, MessageFormatter.getNextMessageTag(), true ),
			MainAnchorPoint.getAnchor().getEventTimeInfo(), message, GPSManager.getLatestGPS() );
		//Queued without the immediate send flag
		missedCallMessage.setRequiresImmediateSend( false );
		MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg( missedCallMessage );
	}
	
	@Override
	public void show()
	{
		// A null reason shows the dialog without adding a mailbox entry or sending a message.
		if( m_Reason != null ) {
			addMessageToMailbox();
			sendMessage();
		}
		
		if( ! UIController.getInstance().getLockController().isLocked() && ! ESChatBridge.getInstance().getInCall() && ! ESChatBridge.getInstance().isCallIncoming() ) {
			// Shows when no dialog is marked displayed, or when the bridge asks for it again.
			if( ! m_IsDisplayed || ESChatBridge.getInstance().shouldShowMissedCallDialog()) {
				showPacked( BorderLayout.CENTER, false );
				m_IsDisplayed = true;
			}
		}
		// Set on every call, even when the dialog was not shown; the OK handler clears it.
		ESChatBridge.getInstance().setShouldShowMissedCallDialog( true );
	}
}
