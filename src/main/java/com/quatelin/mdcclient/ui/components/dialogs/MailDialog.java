/*
 * Shows one message from the shared mail list, with the left buttons chosen by the kind of message
 * and its answer state, and Prev/Next buttons when the list holds more than one item. The
 * constructor stores the message, installs the inner left and central containers and subscribes to
 * list changes; dispose unsubscribes. build fills the title with a fixed heading and the message's
 * position in the list. Button presses send a driver response, remove the message, or close this
 * dialog and open a new one for the neighbouring message.
 */
package com.quatelin.mdcclient.ui.components.dialogs;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.objects.MailListModel;
import com.quatelin.mdcclient.permanentstorage.mailmessages.AbstractMailMessageDO;
import com.quatelin.mdcclient.permanentstorage.mailmessages.DispatchMessageDO;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.textareas.RMTextArea;
import com.sun.lwuit.Font;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.plaf.Border;

/**
 * Dialog used to display a mail message to the driver.
 */
public class MailDialog extends LeftButtonDialog implements DataChangedListener
{
	private MediumLabel m_MailCount = new MediumLabel( "" );
	private MediumLabel m_Title = new MediumLabel( "" );
	/**
	 * Message on show; looked up in the list by indexOf and used as the anchor for getPrev and
	 * getNext.
	 */
	AbstractMailMessageDO m_MailMessage;
	
	/**
	 * Each branch ends with build, which recreates the buttons and lets MailDialogLeftContainer
	 * set Prev and Next again from the current list size.
	 */
	public void dataChanged( int type, int index )
	{
		switch( type )
		{
			case DataChangedListener.ADDED :
			{
				if( MailListModel.getInstance().size() > 1 )
				{
					//Prev and Next buttons should be active
					this.getLeftContainer().getButton2().setText( "Prev" );
					this.getLeftContainer().getButton3().setText( "Next" );
					this.getLeftContainer().getButton2().setDefaultAttributes();
					this.getLeftContainer().getButton3().setDefaultAttributes();
					build();
					revalidate();
				}
			}
			// ADDED continues into this case because there is no break, so an add also runs this
			// check; with 0 or 1 items Prev and Next are greyed out.
			case DataChangedListener.CHANGED :
			{
				if( MailListModel.getInstance().size() <= 1 )
				{
					//Prev and Next buttons should NOT be active
					this.getLeftContainer().getButton2().setGreyedOutBtnAttributes();
					this.getLeftContainer().getButton3().setGreyedOutBtnAttributes();
					build();
					revalidate();					
				}
			}
		}

	}
	public MailDialog( AbstractMailMessageDO mail )
	{
		m_MailMessage = mail;
		
		//Lets set a static title
		m_Title.setText( "Mail Message" );
		// Both containers must be set before build is called; the left one's buttons are reset
		// here.
		this.setLeftContainer( new MailDialogLeftContainer() );
		this.setCentralContainer( new MailDialogCentralContainer() );
		MailListModel.getInstance().addDataChangedListener( this );
	}

	/**
	 * Stops listening to the shared mail list once the dialog is closed.
	 */
	public void dispose()
	{
		MailListModel.getInstance().removeDataChangedListener( this );
		super.dispose();
	}

	public void build()
	{
		super.build();
		// The position is shown 1-based: index 2 in a list of 5 gives (3 of 5), and a message no
		// longer in the list gives (? of 5).
		int index = MailListModel.getInstance().indexOf( m_MailMessage );
		int count = MailListModel.getInstance().size();
		if( index >= 0 )
		{
			m_MailCount.setText( "(" + ( index + 1 ) + " of " + count + ")" );
		}
		else
		{
			m_MailCount.setText( "(? of " + count + ")" );			
		}
		
		// super.build emptied the title container, so both labels are added again on every build.
		this.getTitleContainer().addComponent( BorderLayout.WEST, m_Title );
		this.getTitleContainer().addComponent( BorderLayout.EAST, m_MailCount );

	}

	/**
	 * Labels buttons 0 and 1 by message state: an unanswered yes/no dispatch shows Yes and No, an
	 * unanswered dispatch needing another kind of response shows only OK, and every other message
	 * shows OK and Delete. Buttons left unlabelled keep the greyed-out look from resetButtons.
	 */
	public class MailDialogLeftContainer extends LeftButtonDialog.DialogLeftContainer
	{
		public void build()
		{
			if( m_MailMessage instanceof DispatchMessageDO )
			{
				DispatchMessageDO dispMsg = (DispatchMessageDO)m_MailMessage;
				
				//We may need to reply
				if( dispMsg.isResponseRequired() )
				{
					//Response Required, we need to show that.
					if( dispMsg.isAnswered() )
					{	
						getButton0().setText( "OK" );
						getButton1().setText( "Delete" );
						getButton0().setDefaultAttributes();
						getButton1().setDefaultAttributes();
					}
					else
					{
						//We Need an aswer
						if( dispMsg.isYesNoResponse() == true )
						{
							getButton0().setText( "Yes" );
							getButton1().setText( "No" );
							getButton0().setDefaultAttributes();
							getButton1().setDefaultAttributes();
						}
						else
						{
							//Then its ok
							getButton0().setText( "OK" );
							getButton0().setDefaultAttributes();
						}				
					}
				}
				else
				{
					//No response required
					getButton0().setText( "OK" );
					getButton1().setText( "Delete" );
					getButton0().setDefaultAttributes();
					getButton1().setDefaultAttributes();
				}
			}
			else
			{
				getButton0().setText( "OK" );
				getButton1().setText( "Delete" );
				getButton0().setDefaultAttributes();
				getButton1().setDefaultAttributes();					
			}
			
			//Do we show Prev/Next
			if( MailListModel.getInstance().size() > 1 )
			{
				//Yes we do
				getButton2().setText( "Prev" );
				getButton3().setText( "Next" );
				getButton2().setDefaultAttributes();
				getButton3().setDefaultAttributes();
			}
		}
	}
	
	public class MailDialogCentralContainer extends LeftButtonDialog.DialogCentralContainer
	{
		/**
		 * Read-only, non-focusable text with no border, and the same medium system font applied to
		 * both the current and the unselected style.
		 */
		public void build()
		{
			//Lets set the message
			RMTextArea messageLabel = new RMTextArea( m_MailMessage.getMessageText() );
			messageLabel.setEditable( false );
			messageLabel.setFocusable( false );
			messageLabel.getStyle().setBorder( Border.createEmpty() );
			Font font = Font.createSystemFontScaled( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
			messageLabel.getStyle().setFont( font, false );
			messageLabel.getUnselectedStyle().setBorder( Border.createEmpty() );
			messageLabel.getUnselectedStyle().setFont( font, false );

			this.addComponent( messageLabel );
		}
	}

	/**
	 * Compares the event source with the current button objects, which are the ones resetButtons
	 * created in the latest build, where this dialog became their listener.
	 */
	public void actionPerformed( ActionEvent evt )
	{
		//Which button was pushed?
		if( evt.getSource().equals( getLeftContainer().getButton0() ) )
		{
			if( m_MailMessage instanceof DispatchMessageDO )
			{
				DispatchMessageDO dispMsg = ( DispatchMessageDO )m_MailMessage;
				// In a response-required dispatch, button 0 means Yes while a yes/no question is
				// unanswered; otherwise it sends a response of 0 and records 0 as the answer.
				if( dispMsg.isResponseRequired() )
				{
					//Response Required, we need to show that.
					if( dispMsg.isYesNoResponse() == true && ! dispMsg.isAnswered() )
					{
						//Yes
						dispose();
						MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueDriverResponseMessage( DispatchMessageDO.YES, dispMsg );
						dispMsg.setAnswer( DispatchMessageDO.YES );
					}
					else
					{
						//No answer required, minimize message
						dispose();
						MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueDriverResponseMessage( 0, dispMsg );
						dispMsg.setAnswer( 0 );
					}				
				}
			}
			//Something else, minimize message
			dispose();
		}
		// Button 1 sends No only for an unanswered yes/no dispatch; in every other case it removes
		// the message from the shared list after this dialog has stopped listening to it.
		if( evt.getSource().equals( getLeftContainer().getButton1() ) )
		{
			if( m_MailMessage instanceof DispatchMessageDO )
			{
				DispatchMessageDO dispMsg = ( DispatchMessageDO )m_MailMessage;
				if( dispMsg.isResponseRequired() == true )
				{
					if( dispMsg.isYesNoResponse() == true && ! dispMsg.isAnswered() )
					{
						//No
						dispose();
						MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueDriverResponseMessage( DispatchMessageDO.NO, dispMsg );
						dispMsg.setAnswer( DispatchMessageDO.NO );
					}
					else
					{
						//Already answered, this is a delete
						dispose();
						MailListModel.getInstance().removeItem( m_MailMessage );
							
					}
				}
				else
				{					
					//This is a delete
					dispose();
					MailListModel.getInstance().removeItem( m_MailMessage );
						
				}
			}
			else
			{
				//This is a delete
				dispose();
				MailListModel.getInstance().removeItem( m_MailMessage );
					
			}
		}
		// Prev and Next close this dialog, then build and show a fresh MailDialog for the
		// neighbouring message; that new dialog registers its own list listener.
		if( evt.getSource().equals( getLeftContainer().getButton2() ) )
		{
			//Lets show the Prev message, if there is one
			dispose();
			MailDialog md = new MailDialog( MailListModel.getInstance().getPrev( m_MailMessage ) );
			md.build();
			md.showPacked( BorderLayout.CENTER, false );
		}
		if( evt.getSource().equals( getLeftContainer().getButton3() ) )
		{
			//Lets show the Next message, if there is one
			dispose();
			MailDialog md = new MailDialog( MailListModel.getInstance().getNext( m_MailMessage ) );
			md.build();
			md.showPacked( BorderLayout.CENTER, false );
		}
	}
}
