package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.objects.CannedMessage;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.TitlesText;
import com.quatelin.mdcclient.lib.tasks.CannedMessageTask;
import com.quatelin.mdcclient.ui.components.buttons.LeftContainerButton;
import com.quatelin.mdcclient.ui.components.buttons.PTTButton;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.sun.lwuit.Container;
import com.sun.lwuit.Font;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;

/**
 * Displays PTT button & contact info.
 *
 */
public class PTTPane extends LeftButtonPane {

	/**
	 * Sent unchanged as the canned message text by rtt() and prtt().
	 */
	private static final String REQUEST_TO_TALK = "?Request to Talk";
	private static final String PRIORITY_REQUEST_TO_TALK = "?Priority Request to Talk";

	/**
	 * Default constructor
	 */
	public PTTPane()
	{
		super(false);
		setLeftContainer(new PTTLeftContainer());
		setCentralContainer(new PTTCentralContainer());
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// Button3 is RTT and button5 is PRTT. Any other source is ignored, and the pane is not
		// dismissed.
		if(evt.getSource().equals(getLeftContainer().getButton3()))
		{
			rtt();
		}
		else if(evt.getSource().equals(getLeftContainer().getButton5()))
		{
			prtt();
		}

	}

	@Override
	public DisplayContainer onDismiss()
	{
		// There is no follow-on screen.
		return null;
	}

	/**
	 * @return the pane title
	 */
	@Override
	public String getTitle() {
		return TitlesText.ptt();
	}

	/**
	 * disable the prtt button
	 */
	public void disablePRTTButton()
	{
		// The RTT and PRTT fields stay null unless the logon response enabled them when the left
		// container was built.
		if (m_PRTTButton != null)
		{
			m_PRTTButton.setEnabled(false);
		}
	}

	/**
	 * disable the rtt button
	 */
	public void disableRTTButton()
	{
		if (m_RTTButton != null)
		{
			m_RTTButton.setEnabled(false);
		}
	}

	/**
	 * Clears the call info, hides the PTT button and shows the request buttons again.
	 */
	public void endCall()
	{
		// The labels and the PTT button exist only after the central container is built. Calling
		// this or startCall() before then throws NullPointerException.
		m_ContactNameLabel.setText("");
		m_FloorLabel.setText("");
		m_PTTButton.setVisible(false);
		if (m_PRTTButton != null)
		{
			m_PRTTButton.setVisible(true);
		}
		if (m_RTTButton != null)
		{
			m_RTTButton.setVisible(true);
		}
		repaint();

	}

	public PTTButton getPTTButton() {
		return m_PTTButton;
	}

	/**
	 * Sends a prioritized request to talk along with the current event time.
	 */
	private void prtt()
	{
		new CannedMessageTask(new CannedMessage(MainAnchorPoint.getAnchor(),
				MainAnchorPoint.getAnchor().getEventTimeInfo(),
				-1, PRIORITY_REQUEST_TO_TALK)).execute();
	}

	/**
	 * Sends a request to talk along with the current event time.
	 */
	private void rtt()
	{
		new CannedMessageTask(new CannedMessage(MainAnchorPoint.getAnchor(),
				MainAnchorPoint.getAnchor().getEventTimeInfo(),
				-1, REQUEST_TO_TALK)).execute();
	}

	/**
	 * Shows the PTT button & seeds the initial contact info
	 * @param contact
	 */
	public void startCall(String contact)
	{
		// The request buttons are hidden during a call and shown again by endCall().
		m_ContactNameLabel.setText("Call established with " + contact);
		m_PTTButton.setVisible(true);
		m_PTTButton.floorIdled(); // put the button in neutral.
		if (m_PRTTButton != null)
		{
			m_PRTTButton.setVisible(false);
		}
		if (m_RTTButton != null)
		{
			m_RTTButton.setVisible(false);
		}
	}

	/**
	 * Updates the text on the give PTT pane
	 * @param text
	 */
	public void updateFloorText(String text) {
		m_FloorLabel.setText(text);
	}

    // private member variables

	// the PTT button
	private PTTButton m_PTTButton;
	
	// the labels
	private MediumLabel m_ContactNameLabel = null;
	private MediumLabel m_FloorLabel = null;
	
	// the button containers
	private Container m_Buttons = null;
	
	// the RTT and PRTT buttons
	private LeftContainerButton m_RTTButton = null;
	private LeftContainerButton m_PRTTButton = null;

    // private inner classes

	/**
	 * Container holding the left button set
	 *
	 */
	public class PTTLeftContainer extends LeftContainer
	{
		@Override
		public void build() {
			this.resetButtons();
			// A null logon response leaves both request buttons unset.
			if (MainAnchorPoint.getAnchor().getConfigData().getLogonResponse() != null &&
					MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().useRTT())
			{
				setButton3Text(ButtonText.rtt());
				this.getButton3().setDefaultAttributes();
				m_RTTButton = this.getButton3();
			}
			if (MainAnchorPoint.getAnchor().getConfigData().getLogonResponse() != null &&
					MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().usePRTT())
			{
				setButton5Text(ButtonText.prtt());
				this.getButton5().setDefaultAttributes();
				m_PRTTButton = this.getButton5();
			}
		}
	}
	
	public class PTTCentralContainer extends CentralContainer {

		@Override
		public void build() {
			// Clears earlier content so that a rebuild does not stack a second set of components.
			this.removeAll();
			this.setLayout(new BorderLayout());

			m_PTTButton = new PTTButton();
			// Hidden until startCall().
			m_PTTButton.setVisible(false);
			m_ContactNameLabel = new MediumLabel("", Font.STYLE_BOLD);
			m_FloorLabel = new MediumLabel("", 2);
			m_Buttons = new Container(new BorderLayout());

			m_Buttons.addComponent("East", m_PTTButton);
			this.addComponent("North", m_ContactNameLabel);
			this.addComponent("Center", m_FloorLabel);
			this.addComponent("South", m_Buttons);
			
		}
		
	}

}
