/*
 * Shows a short NFC payment result as a dialog with an icon beside a message, and closes it two
 * seconds later. The single instance is created on first use and owns one Dialog. Each show call
 * empties that dialog, lays it out horizontally, refills it and shows it packed in the center
 * without blocking. scheduleRemove then cancels any pending dismiss task and schedules a new one
 * on the shared Timer, so only the latest show's delay counts. The task runs on the Timer's own
 * thread and disposes the dialog.
 */
package com.quatelin.mdcclient.ui.glasspane;

import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.textareas.RMTextArea;
import com.sun.lwuit.Component;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.Label;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One shared Dialog serves both overlays, so each show call clears and refills it, and every show
 * reschedules the single dismiss task that disposes that same dialog after 2000 ms.
 */
public class NFCOverlay
{
	/**
	 * Created on the first getInstance call and kept for the life of the class.
	 */
	private static NFCOverlay       m_Instance = null;
	private              Dialog     m_ScanOverlay;
	/**
	 * One Timer serves every dismiss, so the tasks run one at a time on its single background
	 * thread.
	 */
	private              Timer      m_RemoveTimer = new Timer();
	/**
	 * The pending dismiss task, kept so that a later show can cancel it. It is still referenced
	 * after it has run.
	 */
	private              TimerTask  m_RemoveTask = null;
	
	private NFCOverlay()
	{
		m_ScanOverlay = new Dialog();
	}
	
	public static NFCOverlay getInstance()
	{
		if ( m_Instance == null )
		{
			m_Instance = new NFCOverlay();
		}
		
		return m_Instance;
	}
	
	public void showSuccessOverlay( Component comp )
	{
		// Clears the previous result's icon and text; without this, the components of every
		// earlier show would pile up in the reused dialog.
		m_ScanOverlay.removeAll();		
		
		m_ScanOverlay.setLayout( new BoxLayout( BoxLayout.X_AXIS ) );
		
		m_ScanOverlay.addComponent( new Label( UIController.getInstance().getNFCSuccessIcon() ) );
		
		MediumLabel successLabel = new MediumLabel( "Payment successful!" );
		m_ScanOverlay.addComponent( successLabel );
		
		// Non-modal, so this call returns at once and the timer, not the user, closes the dialog.
		m_ScanOverlay.showPacked( BorderLayout.CENTER, false );
		
		scheduleRemove();
	}
	
	public void showFailureOverlay( int responseCode )
	{
		m_ScanOverlay.removeAll();
		
		m_ScanOverlay.setLayout( new BoxLayout( BoxLayout.X_AXIS ) );
		
		m_ScanOverlay.addComponent( new Label( UIController.getInstance().getNFCFailIcon() ) );
		
		RMTextArea failureLabel = new RMTextArea();
		
		// Codes 0 to 6 each pick a message. Any other code leaves the text area empty, so only the
		// fail icon shows.
		switch ( responseCode )
		{
			case 0:
			{
				failureLabel.setText( "The NFC device does not handle payment." );
				break;
			}
			case 1:
			{
				failureLabel.setText( "The payment option has expired." );
				break;
			}
			case 2:
			{
				failureLabel.setText( "There was a problem decrypting the payment data." );
				break;
			}
			case 3:
			{
				failureLabel.setText( "The account is invalid" );
				break;
			}
			case 4:
			{
				//error reading data from phone
				failureLabel.setText( "Device read failure.  Please try again." );
				break;
			}
			case 5:
			{
				failureLabel.setText( "There were no payments made from this device." );
				break;
			}
			case 6:
			{
				failureLabel.setText( "The card is invalid." );
				break;
			}
		}
		
		m_ScanOverlay.addComponent( failureLabel );
		
		m_ScanOverlay.showPacked( BorderLayout.CENTER, false );
		
		scheduleRemove();
	}
	
	/**
	 * Synchronized so that reading, cancelling and replacing m_RemoveTask happen as one step.
	 * Example: a show at 0 ms and another at 1500 ms cancel the first task, so the dialog closes
	 * at 3500 ms.
	 */
	private synchronized void scheduleRemove()
	{
		if ( m_RemoveTask != null )
		{
			// Cancelling a task that has already run has no effect.
			m_RemoveTask.cancel();
		}
		m_RemoveTask = new RemoveOverlayTask();
		m_RemoveTimer.schedule( m_RemoveTask, 2000 );
	}
	
	private void hideOverlay()
	{
		m_ScanOverlay.dispose();
	}
	
	/**
	 * A new task is made for each show because a cancelled TimerTask cannot be scheduled again.
	 */
	public class RemoveOverlayTask extends TimerTask
	{
		@Override
		public void run()
		{
			NFCOverlay.this.hideOverlay();
		}
	}
}
