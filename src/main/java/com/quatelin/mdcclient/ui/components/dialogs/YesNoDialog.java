package com.quatelin.mdcclient.ui.components.dialogs;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.components.buttons.MediumButton;
import com.sun.lwuit.Container;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.Font;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.plaf.Border;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A simple Yes/No dialog with an optional Cancel button.
 */
public class YesNoDialog extends Dialog implements ActionListener
{
	/**
	 * The container for the buttons.
	 */
	private Container m_Buttons = new Container ( new BorderLayout () );

	/**
	 * The "Cancel" button.
	 */
	private MediumButton m_Cancel = new MediumButton ( ButtonText.cancel () );

	/**
	 * 1 if Yes, -1 if No, zero if neither/cancel.
	 */
	private int m_Result = 0;

	/**
	 * The text area holding the message body.
	 */
	private TextArea m_Body;

	/**
	 * The "Yes" button.
	 */
	public MediumButton m_Yes = new MediumButton ( ButtonText.yes () );
	/**
	 * The "No" button.
	 */
	public MediumButton m_No = new MediumButton ( ButtonText.no () );

	/**
	 * Method to be invoked on positive result.
	 */
	private Method m_YesAction;

	/**
	 * Object the Yes method is invoked on.
	 */
	private Object m_YesReceiver;

	/**
	 * Arguments for the Yes method.
	 */
	private Object [] m_YesArgs;

	/**
	 * Method to be invoked on negative result.
	 */
	private Method m_NoAction;
	/**
	 * Object the No method is invoked on.
	 */
	private Object m_NoReceiver;
	/**
	 * Arguments for the No method.
	 */
	private Object [] m_NoArgs;

	/**
	 * Create a new dialog.
	 * @param anchor the main anchor point
	 * @param head title of the dialog
	 * @param msg question in the dialog
	 * @param cancellable - whether to display the cancel button
	 */
	public YesNoDialog ( MainAnchorPoint anchor, String head, String msg, boolean cancellable )
	{
		this.setTitle ( head );

		m_Body = new TextArea ( 100, 100, TextArea.ANY );

		m_Body.setEditable ( false );

		m_Body.getStyle ().setBorder ( Border.createEmpty () );

		m_Body.getSelectedStyle ().setBorder ( Border.createEmpty () );

		m_Body.getUnselectedStyle ().setBorder ( Border.createEmpty () );

		m_Body.getSelectedStyle ().setFont
		(
			Font.createSystemFontScaled ( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM )
		);

		m_Body.getStyle ().setFont
		(
			Font.createSystemFontScaled ( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM )
		);

		m_Body.getUnselectedStyle ().setFont
		(
			Font.createSystemFontScaled ( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM )
		);

		m_Body.setText ( msg );

		m_Yes.addActionListener ( this );

		m_No.addActionListener ( this );

		m_Cancel.addActionListener ( this );

		m_Buttons.addComponent ( BorderLayout.WEST, m_Yes );

		// Without Cancel, cancelPressed() is unreachable, and the result stays 0 until Yes or No
		// is pressed.
		if ( cancellable == true )
			m_Buttons.addComponent ( BorderLayout.CENTER, m_Cancel );

		m_Buttons.addComponent ( BorderLayout.EAST, m_No );

		this.setLayout ( new BorderLayout () );

		this.setScrollable ( false );

		this.addComponent ( BorderLayout.CENTER, m_Body );

		this.addComponent ( BorderLayout.SOUTH, m_Buttons );

		// The dialog is shown modelessly from the constructor, so construction returns at once.
		// Actions set afterwards still apply, because they are read only when a button is pressed.
		this.showModeless ();
	}

	/**
	 * Handle the action events for the yes/ok, cancel, and yes/no buttons.
	 * @param evt the action event to handle.
	 */
	public void actionPerformed ( ActionEvent evt )
	{
		if ( evt.getSource ().equals ( m_Yes ) )
		{
			yesPressed ();
		}
		else if ( evt.getSource ().equals ( m_No ) )
		{
			noPressed ();
		}
		else if ( evt.getSource ().equals ( m_Cancel ) )
		{
			cancelPressed ();
		}
	}

	/**
	 * Set the action for the affirmative result.
	 * @param receiver Target object whereupon action is to be taken.
	 * @param args Arguments to target object if any (else null).
	 * @param method Action to be taken on affirmative result.
	 */
	public void setYesAction ( Object receiver, Object [] args, Method method )
	{
		m_YesReceiver = receiver;

		m_YesArgs = args;

		m_YesAction = method;
	}

	/**
	 * Set the action for the negative result.
	 * @param receiver Target object whereupon action is to be taken.
	 * @param args Arguments to target object if any (else null).
	 * @param method Action to be taken on negative result.
	 */
	public void setNoAction ( Object receiver, Object [] args, Method method )
	{
		m_NoReceiver = receiver;

		m_NoArgs = args;

		m_NoAction = method;
	}

	/**
	 * The Yes button was pressed.
	 */
	private void yesPressed ()
	{
		m_Result = 1;

		// The result is set and the dialog closed before the action runs, so the action already
		// sees getResult() return 1.
		dispose ();

		// Both method and receiver must be non-null. A null receiver therefore skips the action
		// even for a static method.
		if ( m_YesAction != null && m_YesReceiver != null )
		{
			try
			{
				m_YesAction.invoke ( m_YesReceiver, m_YesArgs );
			}
			catch ( IllegalArgumentException e )
			{
				if ( ( RMLogger.getInstance ().getLogFlags () & 8L ) != 0 )
				{
					RMLogger.getInstance ().log
					(
						this,
						"Illegal Argument Exception " + e.toString () + "\n" + UsefulTools.getExceptionStackTrace ( e ),
						8L
					);
				}
			}
			catch ( IllegalAccessException e )
			{
				if ( ( RMLogger.getInstance ().getLogFlags () & 8L ) != 0 )
				{
					RMLogger.getInstance ().log
					(
						this, e.toString () + "\n" + UsefulTools.getExceptionStackTrace ( e ),
						8L
					);
				}
			}
			catch ( InvocationTargetException e )
			{
				if ( ( RMLogger.getInstance ().getLogFlags () & 8L ) != 0 )
				{
					RMLogger.getInstance ().log
					(
						this, e.toString () + "\n" + UsefulTools.getExceptionStackTrace ( e ),
						8L
					);
				}
			}
		}
	}

	/**
	 * The No button was pressed.
	 */
	private void noPressed ()
	{
		// Same sequence as yesPressed(): the result is -1 and the dialog closes before the No
		// action runs.
		m_Result = -1;

		dispose ();

		if ( m_NoAction != null && m_NoReceiver != null )
		{
			try
			{
				m_NoAction.invoke ( m_NoReceiver, m_NoArgs );
			}
			catch ( IllegalArgumentException e )
			{
				if ( ( RMLogger.getInstance ().getLogFlags () & 8L ) != 0 )
				{
					RMLogger.getInstance ().log
					(
						this, e.toString () + "\n" + UsefulTools.getExceptionStackTrace ( e ),
						8L
					);
				}
			}
			catch ( IllegalAccessException e )
			{
				if ( ( RMLogger.getInstance ().getLogFlags () & 8L ) != 0 )
				{
					RMLogger.getInstance ().log
					(
						this, e.toString () + "\n" + UsefulTools.getExceptionStackTrace ( e ),
						8L
					);
				}
			}
			catch ( InvocationTargetException e )
			{
				if ( ( RMLogger.getInstance ().getLogFlags () & 8L ) != 0 )
				{
					RMLogger.getInstance ().log
					(
						this, e.toString () + "\n" + UsefulTools.getExceptionStackTrace ( e ),
						8L
					);
				}
			}
		}
	}

	/**
	 * Cancel leaves the result at 0 and runs no action.
	 */
	private void cancelPressed ()
	{
		m_Result = 0;

		dispose ();
	}

	/**
	 * @return the result of the dialog; 1 if Yes, -1 if No, 0 if Cancel.
	 */
	public int getResult ()
	{
		return m_Result;
	}
}
