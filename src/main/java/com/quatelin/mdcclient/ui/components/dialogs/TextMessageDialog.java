package com.quatelin.mdcclient.ui.components.dialogs;

import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.TitlesText;
import com.quatelin.mdcclient.lib.tasks.CannedMessageTask;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.ui.components.buttons.MediumButton;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.sun.lwuit.Container;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;

import java.util.Date;

/**
 * Display a dialog which lets a user enter a text message.
 *
 */
public class TextMessageDialog extends Dialog implements ActionListener
{
	/**
	 * The body where the text is entered.
	 */
	private MediumTextField m_TextMessageField;

	/**
	 * The Send button.
	 */
	private MediumButton m_Send;

	/**
	 * The Cancel button.
	 */
	private MediumButton m_Cancel;

	/**
	 * The button container for the send and cancel buttons.
	 */
	private Container m_Buttons;

	/**
	 * Create the text message dialog.
	 */
	public TextMessageDialog ()
	{
		this.setTitle ( TitlesText.composeMessage () );

		m_TextMessageField = new MediumTextField ( null, null, 10, 0 );

		m_Send = new MediumButton ( ButtonText.send () );

		m_Send.addActionListener ( this );

		m_Cancel = new MediumButton ( ButtonText.cancel () );

		m_Cancel.addActionListener ( this );

		m_Buttons = new Container ( new BorderLayout () );

		m_Buttons.addComponent ( BorderLayout.WEST, m_Send );

		m_Buttons.addComponent ( BorderLayout.EAST, m_Cancel );

		this.setLayout ( new BorderLayout () );

		this.setScrollable ( false );

		this.addComponent ( BorderLayout.NORTH, m_TextMessageField );

		this.addComponent ( BorderLayout.SOUTH, m_Buttons );
	}

	/**
	 * Handle the button presses.
	 * @param evt the action event received.
	 */
	public void actionPerformed ( ActionEvent evt )
	{
		if ( evt.getSource ().equals ( m_Send ) )
		{
			// An empty message does nothing and leaves the dialog open. The text is not trimmed,
			// so whitespace-only text is still sent.
			if ( !"".equals ( m_TextMessageField.getText () ) )
			{
				sendPressed ();
			}
		}
		else if ( evt.getSource ().equals ( m_Cancel ) )
		{
			cancelPressed ();
		}
	}

	/**
	 * Send the text message.
	 */
	private void sendPressed ()
	{
		// The message is stamped with the current time when Send is pressed.
		CannedMessageTask cannedMessageTask =
			new CannedMessageTask ( new EventTimeInfo ( new Date (), "0" ), m_TextMessageField.getText () );

		// The task is started, and the dialog closes without waiting for its outcome.
		cannedMessageTask.execute ( new Void [ 0 ] );

		this.dispose ();
	}

	/**
	 * Cancel the dialog.
	 */
	private void cancelPressed ()
	{
		this.dispose ();
	}
}
