package com.quatelin.mdcclient.ui.components.dialogs;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.external.ptt.eschat.ESChatBridge;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.media.MediaManager;
import com.quatelin.mdcclient.peripherals.alc.ALCController;
import com.quatelin.mdcclient.ui.UIController;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;

/**
 * Incoming PTT call dialog.
 * This dialog announces an incoming PTT call and lets the user answer it.
 *
 */
public class PTTDialog extends BasicLWUITDialog
{
	/**
	 * A long remembering the initialization time.
	 */
	private long m_InitializationTime;

	/**
	 * A boolean remembering whether the call was answered.
	 */
	private boolean m_IsAnswered;

	/**
	 * Create an incoming PTT call dialog.
	 * @param head the title of the dialog.
	 * @param msg the message in the dialog.
	 * @param contact the contact to call.
	 */
	public PTTDialog ( String head, String msg, final String contact )
	{
		super ( head, false, msg );

		// Reset the replied flag so that dispose() can decide whether this call was answered.
		// dispose() declines the call whenever the flag is still false at that point.
		ESChatBridge.getInstance ().setReplied ( false );

		m_InitializationTime = System.currentTimeMillis ();

		m_OKButton.setText ( ButtonText.answer () );

		setOKActionListener
		(
			new ActionListener ()
			{
					public void actionPerformed ( ActionEvent evt )
					{
						// Clear the incoming state and stop the ringtone before placing the call
						// to the contact.
						ESChatBridge.getInstance ().setCallIncoming ( false );

						MediaManager.getInstance ().stopRingtone ();

						ESChatBridge.getInstance ().startAdhocCall ( new String [] { contact
																																															 } );

						m_IsAnswered = true;

						dispose ();
					}
			}

		);

	}

	/**
	 * Handle closing the dialog.
	 */
	public void dispose ()
	{
		// While the screen is locked, show() never drew this dialog, so only the bridge state
		// below is reset.
		if ( !UIController.getInstance ().getLockController ().isLocked () )
		{
			super.dispose ();
		}

		ESChatBridge.getInstance ().setCallIncoming ( false );

		ESChatBridge.getInstance ().setPTTDialog ( null );

		ESChatBridge.getInstance ().setShouldShowPTTDialog ( false );

		// An unreplied call is declined and reported as missed. The reason is "VIMA" when locked
		// and "UNANSWERED" otherwise.
		if ( !ESChatBridge.getInstance ().getReplied () )
		{
			ESChatBridge.getInstance ().declineCall ();

			if ( UIController.getInstance ().getLockController ().isLocked () )
			{
				ESChatBridge.getInstance ().showMissedCallDialog ( "VIMA" );
			}
			else
			{
				ESChatBridge.getInstance ().showMissedCallDialog ( "UNANSWERED" );
			}
		}
	}

	/**
	 * @return the initialization time.
	 */
	public long getInitializationTime ()
	{
		return m_InitializationTime;
	}

	/**
	 * @return true if the call was answered.
	 */
	public boolean isAnswered ()
	{
		return m_IsAnswered;
	}

	/**
	 * Show the dialog.
	 */
	public void show ()
	{
		// When PTT is not allowed the call is dropped silently, without a missed-call dialog.
		if ( !ESChatBridge.getInstance ().isPTTAllowed () )
		{
			return;
		}

		/**
		 * If already in a call or a call is incoming, show a missed call dialog and return
		 */
		if
		(
			ESChatBridge.getInstance ().getInCall ()
			||
			ESChatBridge.getInstance ().isCallIncoming ()
		)
		{
			// A busy device reports the new call as missed, and this dialog never registers with
			// the bridge.
			if (ESChatBridge.getInstance ().isInCovertCall())
			{
		    ESChatBridge.getInstance ().showMissedCallDialog ( "COVERT" );
			}
			else
			{
		    ESChatBridge.getInstance ().showMissedCallDialog ( "IN_CALL" );
			}

			return;
		}

		int audioSrc = ALCController.getInstance ().getCurrAudioSrc ();

		RMLogger.getInstance ().f
		(
			this.getClass (), "starting ringtone with PTT dialog; audio source is: " + audioSrc
		);

		ALCController.routeAudio ( audioSrc );

		// While these three flags are set, later calls take the busy branch above. dispose()
		// resets all three.
		ESChatBridge.getInstance ().setCallIncoming ( true );

		ESChatBridge.getInstance ().setPTTDialog ( this );

		ESChatBridge.getInstance ().setShouldShowPTTDialog ( true );

		/**
		 * Put this call on a timer to dispose if it isn't answered.
		 */
		ESChatBridge.getInstance ().setTimeout ( 30000L /* ms or 30 s */, true );

		/**
		 * If a lock is in place, don't draw this yet.
		 */
		if ( !UIController.getInstance ().getLockController ().isLocked () )
		{
			// When locked, the call is registered and its timer runs even though nothing is drawn.
			showPacked ( BorderLayout.CENTER, false );
		}
	}

}
