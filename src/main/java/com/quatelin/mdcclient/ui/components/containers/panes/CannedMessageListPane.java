/*
 * Lists the configured canned messages and sends the selected one as a CannedMessageTask. Buttons
 * cover sending, composing a free-text message and, when the What's Next tab is enabled, opening
 * the mailbox. The central container fills m_cannedMsgs from the configuration, and sendMsgPressed
 * maps its selected index back to a canned message item from that same configuration before
 * sending. Leaving the pane goes through m_NextScreen: showMailBoxPane sets it and then dismisses,
 * and onDismiss hands it back only while the What's Next tab is on.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.CannedMessageListItem;
import com.quatelin.mdcclient.lib.objects.CannedMessage;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.tasks.CannedMessageTask;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.renderers.listcell.ListItemRenderer;
import com.sun.lwuit.List;
import com.sun.lwuit.events.ActionEvent;

import java.util.Date;

public class CannedMessageListPane extends LeftButtonPane 
{
	// Trace scope setting
	public static final long SCR_MESSAGE_LIST = 0x100;
	public static final long SCR_VAL_MASK = 0x00FFFFFFFFFFFF00L;
	
	// Live components
	private List m_cannedMsgs;
	/**
	 * Set only by showMailBoxPane, so it is null until the mailbox has been opened once.
	 */
	private DisplayContainer m_NextScreen;
	
	public CannedMessageListPane()
	{
		super(false);
		
		setCentralContainer(new CannedMessageListCentralContainer());
		setLeftContainer(new CannedMessageListLeftContainer());
	}
	
	/**
	 * Empty override, so a back press on this pane does nothing.
	 */
	@Override
	public void backPressed() 
	{
	
	}
	
	private void sendMsgPressed()
    {
    	// The list is built only when the configuration holds canned messages, so null here means
    	// none were loaded; an alert is shown and nothing is sent.
    	if (m_cannedMsgs == null)
    	{
			if ((RMLogger.getInstance().getLogFlags() & 
					RMLogger.DEBUG_CAT_ERROR) != 0)
			{	RMLogger.getInstance().log(this, "Error while processing DriverMessage - CannedMsgList is null; configData has not been initialized.", RMLogger.DEBUG_CAT_ERROR); }

    		UIController.getInstance().showException(AlertsText.sysFail(), StringsText.configUninitializedDriverMessage());
    		return;
    	}
    	
		CannedMessageListItem cannedMsg;
		try
		{
			// The selected list index is used directly as the index into the configuration's
			// canned message items, so the two must stay in the same order.
			cannedMsg = (MainAnchorPoint.getAnchor().getConfigData()).getCannedMessageListItems(m_cannedMsgs.getSelectedIndex());
			
			// SCR_MESSAGE_LIST is tested as its own log flag bit, 0x100, separate from the
			// standard categories.
			if ((RMLogger.getInstance().getLogFlags() & SCR_MESSAGE_LIST) != 0)
			{	RMLogger.getInstance().log(this, "SelectedIndex=" + m_cannedMsgs.getSelectedIndex() +
					", CannedMsg: " + cannedMsg.toString(), SCR_MESSAGE_LIST); }
		}
		catch (ArrayIndexOutOfBoundsException aioobe)
		{
			// An out-of-range index, for example 5 when the list has 5 elements (indices 0 to 4),
			// is logged and then shown to the user with the index and size formatted into the
			// alert text; nothing is sent.
			if ((RMLogger.getInstance().getLogFlags() & 
					RMLogger.DEBUG_CAT_WARN) != 0)
			{	RMLogger.getInstance().log(this, "Error while processing DriverMessage - SelectedIndex=" + 
					m_cannedMsgs.getSelectedIndex() + ", but list has " + m_cannedMsgs.getModel().getSize() + " elements.",
					RMLogger.DEBUG_CAT_WARN); }

			UIController.getInstance().showException(AlertsText.sysFail(), String.format(
					StringsText.selectedIndexDriverMessageError(), m_cannedMsgs.getSelectedIndex(), m_cannedMsgs.getModel().getSize() ));
			return;
		}

		// The message is stamped with the device clock, and its odometer is fixed to the text "0".
		EventTimeInfo eventTimeInfo = new EventTimeInfo(new Date(), "0");
		
		//Send canned message
		CannedMessageTask task = new CannedMessageTask(new CannedMessage(
				MainAnchorPoint.getAnchor(),
				eventTimeInfo,
				cannedMsg.getKey(),
				null));
		// After execute returns, the mailbox opens only when the What's Next tab is on; otherwise
		// the pane stays up.
		task.execute();
    	
		if (MainAnchorPoint.getAnchor().getConfigData().isWhatsNextTabOn() )
		{
			showMailBoxPane();
		}
	}

	
	@Override
	public void actionPerformed(ActionEvent evt) {
		
		// Make threadsafe
		synchronized (this)
		{
		
			// The checks are independent ifs rather than else-if, and the pane's lock makes
			// concurrent events run one at a time.
			if (evt.getSource().equals(getLeftContainer().getButton0()))
			{
				sendMsgPressed();
			}
			
			if (evt.getSource().equals(getLeftContainer().getButton2()))
			{
				showMailBoxPane();
			}
			
			if (evt.getSource().equals(getLeftContainer().getButton3()))
			{
				UIController.getInstance().showTextMessageDialog();
			}
		}
	}
	

	public class CannedMessageListLeftContainer extends LeftContainer
	{
		public void build()
		{
			getLeftContainer().setButton0Text(ButtonText.send());
			getLeftContainer().getButton0().setDefaultAttributes();
			
			getLeftContainer().setButton3Text(ButtonText.compose());
			getLeftContainer().getButton3().setDefaultAttributes();
			
			 if( MainAnchorPoint.getAnchor().getConfigData().isWhatsNextTabOn() )
			 {
					// The Mailbox button exists only with the What's Next tab on, matching when
					// sendMsgPressed routes to the mailbox and when onDismiss returns a screen.
					getLeftContainer().setButton2Text(ButtonText.mailbox());
				    getLeftContainer().getButton2().setDefaultAttributes();
			 }
		}
	}
	
	public class CannedMessageListCentralContainer extends CentralContainer
	{
		@Override
		public void build() 
		{
			// Build does not clear the container; refresh clears it first so repeated builds add
			// no second list. With no canned messages configured, nothing is added and
			// m_cannedMsgs keeps its earlier value.
			if (MainAnchorPoint.getAnchor().getConfigData().getCannedMessageList() != null)
			{
				if ((RMLogger.getInstance().getLogFlags() & SCR_MESSAGE_LIST) != 0)
				{	RMLogger.getInstance().log(this, "ConfigData.getInstance().getCannedMessageList() != null - length: " +
				    MainAnchorPoint.getAnchor().getConfigData().getCannedMessageList().length, SCR_MESSAGE_LIST); }
				m_cannedMsgs = new List(MainAnchorPoint.getAnchor().getConfigData().getCannedMessageList());
				m_cannedMsgs.setRenderer(new ListItemRenderer());
				m_cannedMsgs.setOrientation(List.VERTICAL);
				getCentralContainer().addComponent(m_cannedMsgs);
			}
			
		}
	}
			
	@Override
	public DisplayContainer onDismiss() 
	{
		if( MainAnchorPoint.getAnchor().getConfigData().isWhatsNextTabOn() )
		{
			// Returns null while the tab is off, even if a next screen was set.
			return m_NextScreen;
		}
		
		return null;
	}

	@Override
	public String getTitle() 
	{ return "Send Messages"; }

	public void showMailBoxPane()
	{
		// Set before dismiss so that onDismiss can return the mailbox pane.
		m_NextScreen = new MailBoxPane();
		dismiss();
	}
	
	public void refresh()
	{
		// Clear, rebuild from the current configuration, then revalidate so the layout picks up
		// the new list.
		getCentralContainer().removeAll();
		getCentralContainer().build();
		
		getCentralContainer().revalidate();
	}
}
