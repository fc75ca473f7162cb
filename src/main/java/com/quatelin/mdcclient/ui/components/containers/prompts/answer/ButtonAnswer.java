/*
 * Turns a prompt button into an action. A click reaches actionPerformed, which may first ask for
 * confirmation and then either sends a prompt response message through the outbound queue or moves
 * the prompt pane one page. The action code given at construction decides which of these happens.
 * setPane must be called before any click, since every action reads m_PromptPane. While a message
 * is built, m_Value is set to "1", and it returns to "0" afterwards.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.enumerations.PromptsListItemEnum;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.objects.prompts.PromptTools;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.messages.SAPRESMessage;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.PromptAnswerDataInfo;
import com.quatelin.mdcclient.ui.components.buttons.MediumButton;
import com.quatelin.mdcclient.ui.components.containers.panes.PromptPaneInterface;
import com.quatelin.mdcclient.ui.components.containers.prompts.PromptContainer;
import com.quatelin.mdcclient.ui.components.dialogs.BasicLWUITDialog;
import com.sun.lwuit.Font;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;

import java.util.Date;
import java.util.List;

public class ButtonAnswer extends AbstractAnswer implements ActionListener
{
	MediumButton m_Button;
	PromptPaneInterface m_PromptPane;
	/**
	 * Set only by the OK handler of the confirmation dialog, so that the replayed actionPerformed
	 * call skips the dialog; actionPerformed clears it again.
	 */
	boolean m_Confirmed = false;
	/**
	 * The low four bits pick the action (1 notify, 2 send, 10 next page, 11 previous page); bit
	 * 0x40 asks for confirmation first.
	 */
	int m_ActionCode;
	
	public ButtonAnswer(String name, int actionCode)
	{
		super(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_BUTTON);
		m_Button = new MediumButton("");
		
		m_ActionCode = actionCode;
		m_Button.setText(name);
		addComponent(m_Button);
		Font defaultFont = Font.createSystemFontScaled(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		m_Button.getStyle().setFont(defaultFont, false);
		m_Button.getSelectedStyle().setFont(defaultFont, false);
		m_Button.getUnselectedStyle().setFont(defaultFont, false);
		m_Button.getPressedStyle().setFont(defaultFont, false);
		m_Button.addActionListener(this);
		// Starts at "0", the unpressed state that the send methods return to after each send.
		m_Value = "0";
	}
	
	public MediumButton getButton() {
		return m_Button;
	}
	
	/**
	 * Sends a response for this single button. index is the 1-based position of the container
	 * holding this answer, so the third container gives index 3.
	 */
	public void actionNotify(List<PromptContainer> promptContainers)
	{
		setValue("1");
		int index = 1;
		PromptContainer container = null;
		
		for(PromptContainer iter:promptContainers)
		{
			if(iter.getAnswer() == this)
			{
				container = iter;
				break;
			}
			++index;
		}
		
		// If no container holds this answer, nothing is sent.
		if(container == null)
		{
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
				RMLogger.getInstance().log(this, "Error in action notify: cannot find container this answer belongs to...", RMLogger.DEBUG_CAT_ERROR);
			return;
		}
		
		PromptsListItem key = container.getPromptListItemWithAnswerValue();
		// The single-button response uses the pane type with bit 0x100 set, while actionSend uses
		// the plain pane type.
		int promptType = m_PromptPane.getPromptPaneType() | 0x100;
		
		HeaderInfo header = new HeaderInfo(
				MainAnchorPoint.getAnchor().getConfigData().getDeviceID(),
				MessageFormatter.CMD_SAPRES_MSGCODE,
				MessageFormatter.getNextMessageTag(),
				true);
		SAPRESMessage promptResMessage = new SAPRESMessage(
				header,
				new EventTimeInfo(new Date(), MainAnchorPoint.getAnchor().getLastOdometerString()),
				new PromptAnswerDataInfo(promptType, key, index),
				GPSManager.getLatestGPS());
		
		try
		{
			// A failed enqueue is only logged here: no dialog is shown, and the value still
			// returns to "0".
			MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(promptResMessage, false);
		} catch (WirelessClientException ex) {
			RMLogger.getInstance().log(this, "Unable to send message. \n" + 
					UsefulTools.getExceptionStackTrace(ex), RMLogger.DEBUG_CAT_ERROR);
			ex.printStackTrace();
		}
		
		setValue("0");
	}
	
	
	/**
	 * Sends all completed prompt answers in one message and then their signatures. Signatures go
	 * out only if the enqueue succeeded.
	 */
	public void actionSend(List<PromptContainer> promptContainers)
	{
		setValue("1");
		PromptsListItem[] promptsListItems = PromptTools.getCompletedPromptsListItems(promptContainers);
		int promptType = m_PromptPane.getPromptPaneType();
		HeaderInfo header = new HeaderInfo(
				MainAnchorPoint.getAnchor().getConfigData().getDeviceID(),
				MessageFormatter.CMD_SAPRES_MSGCODE,
				MessageFormatter.getNextMessageTag(),
				true);
		SAPRESMessage promptResMessage = new SAPRESMessage(
				header,
				new EventTimeInfo(new Date(), MainAnchorPoint.getAnchor().getLastOdometerString()),
				new PromptAnswerDataInfo(promptType, promptsListItems),
				GPSManager.getLatestGPS());
		try
		{
			MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(promptResMessage, false);
		} catch (WirelessClientException ex) {
			RMLogger.getInstance().log(this, "Unable to send message. \n" + 
					UsefulTools.getExceptionStackTrace(ex), RMLogger.DEBUG_CAT_ERROR);
			ex.printStackTrace();
			// On failure the user sees a dialog and the method returns early, skipping the
			// signatures but still resetting the value to "0".
			new BasicLWUITDialog("Send Failed", false, "Unable to send the answers. Please try again.").showPacked(BorderLayout.CENTER, false);
			setValue("0");
			return;
		}
		PromptTools.sendSignatures(promptContainers, promptType, null);
		
		setValue("0");
	}
	
	/**
	 * Clears each answer through its own reset. Buttons, blank answers and HTML answers stay
	 * unchanged because their reset does nothing.
	 */
	public void actionReset(List<PromptContainer> promptContainers)
	{
		for(PromptContainer iter : promptContainers)
		{
			iter.getAnswer().reset();
			iter.getAnswer().repaint();
		}
	}

	public void setValue(String value) 
	{
		m_Value = value;
	}

	public String getValue() 
	{
		return m_Value;
	}

	public boolean isEmptyOrZero() 
	{
		return false;
	}
	
	public void setPane(PromptPaneInterface promptPane)
	{
		m_PromptPane = promptPane;
	}

	public void reset() 
	{ }
	
	/**
	 * Shows a dialog whose OK button marks the action as confirmed and replays the original event
	 * through actionPerformed; Cancel only closes the dialog.
	 */
	public void showConfirmationDialog(final ActionEvent originalEvent)
	 {
		// this method is called first time if you don't have the confirmation,
		// now you must create and show a new dialog and with the listener look up
		// if the operation was confirmed
		final BasicLWUITDialog dialog = new BasicLWUITDialog("Confirm Action", true, "Are you sure you want to perform this action?");

		dialog.setOKActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                if(evt.getSource().equals(dialog.getOKButton()))
                {
                    // mark confirmation and call action performed, which unsets the flag
                    // to prevent looping
                	m_Confirmed = true;
                    ButtonAnswer.this.actionPerformed(originalEvent);
                }
                else if(evt.getSource().equals(dialog.getCancelButton())) // the cancel button was pressed
                {
                    
                }
                // The dialog is disposed on either button, after any replayed action has run.
                dialog.dispose();
            }
        });
	
		dialog.showPacked(BorderLayout.CENTER, false);
	}

	
	/**
	 * Calls the corresponding action
	 * @param evt
	 */
	public void actionPerformed(ActionEvent evt)
	{
		//time to show the dialog if required.
		if((m_ActionCode & 0x40) != 0)
		{
			// Example: code 0x42 has bit 0x40 set, so the first click opens the dialog and
			// returns. The replay after OK finds m_Confirmed true and clears it, so the next click
			// asks again. It then runs action 2, which is send.
			if(m_Confirmed)
				m_Confirmed = false;
			else
				{
					showConfirmationDialog(evt);
					return;
				}
		}

		//handle the actions.
		if((m_ActionCode & 0xF) == 1)
			actionNotify(m_PromptPane.getPromptHierarchy().getAllPrompts());
		else if((m_ActionCode & 0xF) == 2)
			actionSend(m_PromptPane.getPromptHierarchy().getAllPrompts());
		else if((m_ActionCode & 0xF) == 10)
			m_PromptPane.displayNextPage();
		// This test stands apart from the chain above, but code 11 matches none of the earlier
		// cases, so at most one action runs.
		if((m_ActionCode & 0xF) == 11)
			m_PromptPane.displayPrevPage();
	}
	
	
}
