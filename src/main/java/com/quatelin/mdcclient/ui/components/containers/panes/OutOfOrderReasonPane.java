/*
 * Shows one radio button per out-of-order reason from the configuration data, with Send and Back
 * buttons. actionPerformed picks the next screen and then calls dismiss, and onDismiss later hands
 * that screen out and clears it. The central container's build fills the shared button group, and
 * the Send handler reads its selected index to index the same configuration array. On Send, the
 * reason key is stored on the unit of work, and then either a DeparturePane takes over to collect
 * an odometer reading or a depart ManifestActionMessage is built and queued here. If build never
 * ran, the group is null, and Send reports uninitialized configuration.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.OutOfOrderReasonListItem;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.ManifestActionMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestUnitOfWorkEvent;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.buttons.MediumRadioButton;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.sun.lwuit.ButtonGroup;
import com.sun.lwuit.events.ActionEvent;

import java.util.Date;

/**
 * Screen that lets the user pick a reason for moving on the route out of order.
 * The reasons come from the configuration data; the first one is selected when
 * the screen is built.
 * <br>On Send, the chosen reason is stored on the unit of work and either a
 * DeparturePane is shown (when an odometer reading is required) or a
 * ManifestActionMessage is queued and the ManifestPane is shown.
 * <br>On Back, the WhatsNextPane or ManifestPane is shown, depending on the
 * current tab.
 */
public class OutOfOrderReasonPane extends LeftButtonPane {

	/**
	 * Keeps the unit of work that gets the reason and the endpoint whose auto-arrive event goes
	 * into the queued message or is handed on to DeparturePane.
	 */
	public OutOfOrderReasonPane(ManifestUnitOfWorkDO muw, AddressDO endpoint) {
		// Passing false makes this pane not full screen, through Pane's constructor.
		super(false);
		m_EndPoint = endpoint;
		m_MUW = muw;
		
		this.setCentralContainer(new OutOfOrderReasonCentralContainer());
		this.setLeftContainer(new OutOfOrderReasonLeftContainer());
	}



	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// Button0 is Send; any other source is treated as Back, including button4.
		if(evt.getSource().equals(getLeftContainer().getButton0()))
		{
			m_NextScreen = outOfOrderSelectPressed();
		}
		else  // this is by definition Back button, since the only other options are Send and Back
		{
			// Back returns to the screen that matches the current tab: WhatsNextPane when that tab
			// is current, otherwise ManifestPane.
			if(TabScreen.getInstance().isCurrentTabWhatsNext())
			{
				m_NextScreen = WhatsNextPane.getInstance();
			}
			else
			{
				m_NextScreen = ManifestPane.getInstance();
			}
		}
		// m_NextScreen must be set before dismiss, because dismissing goes through
		// UIController.setDismissed and onDismiss then returns that field.
		dismiss();
	}

	/**
	 * Hands out the screen chosen by the last action and clears it.
	 * @return the next screen to show
	 */
	@Override
	public DisplayContainer onDismiss() {
		DisplayContainer retVal = m_NextScreen;
		// Cleared so the stored screen is handed out only once per action.
		m_NextScreen = null;
		return retVal;
	}

	/**
	 * This pane has no title.
	 * @return null.
	 */
	@Override
	public String getTitle() {
		return null;
	}

	private DisplayContainer outOfOrderSelectPressed()
	{
		RMLogger logger = RMLogger.getInstance();
		if((logger.getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0L)
		{
			logger.log(this, "Processing select command.", RMLogger.DEBUG_CAT_UI);
		}

		// The list is read again from configuration, so the selected index only maps to the right
		// reason if the list still has the order it had when build made the buttons. For example,
		// with three reasons and the second radio selected, index 1 gives item 1.
		OutOfOrderReasonListItem[] OutOfOrderReasonItems = MainAnchorPoint.getAnchor().getConfigData().getOutOfOrderReasonList();
		if(OutOfOrderReasonItems != null && m_ButtonGroup != null)
		{
			String deviceId = MainAnchorPoint.getAnchor().getConfigData().getDeviceID();
			// The device ID goes into the message header, so an empty or null ID stops processing
			// with an alert.
			if(deviceId != null && deviceId.length() >= 1)
			{
				OutOfOrderReasonListItem outOfOrderReason;
				try
				{
					// Any index outside the current array, for example after the list shrank since
					// build, lands in the catch below.
					outOfOrderReason = OutOfOrderReasonItems[m_ButtonGroup.getSelectedIndex()];
					if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
						logger.log(this, "SelectedIndex=" + m_ButtonGroup.getSelectedIndex() + ", OutOfOrderReason: " + outOfOrderReason.toString(), RMLogger.DEBUG_CAT_FLOW);
					}
				}
				catch(ArrayIndexOutOfBoundsException e)
				{
					if((logger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0L)
					{
						logger.log(this, "Error while processing OutOfOrder - SelectedIndex=" + m_ButtonGroup.getSelectedIndex() + ", but array has "+OutOfOrderReasonItems.length+" elements.", RMLogger.DEBUG_CAT_WARN);
					}
					UIController.getInstance().showException(AlertsText.sysFail(),java.lang.String.format( StringsText.selectedIndexOutOfOrderError(),m_ButtonGroup.getSelectedIndex(),""+OutOfOrderReasonItems.length));

					// Returning null leaves m_NextScreen null after an out-of-range index.
					return null;
				}
				// The integer key is stored as its decimal text, for example key 7 becomes "7".
				String outOfOrderResonKey = Integer.toString( outOfOrderReason.getKey() );

				// The reason is set on the unit of work before branching, so both the odometer
				// path and the direct-send path carry it.
				m_MUW.m_OutOfOrderReason = outOfOrderResonKey;

				if (m_MUW.promptForOdometer()) {

					if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
						logger.log(this, "Configured for PromptForOdometer.", RMLogger.DEBUG_CAT_FLOW);
					}

					// get the odometer reading on the departure screen
					m_MUW.setEventKind(ManifestUnitOfWorkEvent.EVENT_KIND_DEPART);
					// The event kind is set to depart before handing over, and the reason key is
					// passed along as well.
					return new DeparturePane(m_MUW,this.m_EndPoint, outOfOrderResonKey);

				} else {

					if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L) {
						logger.log(this, "NOT configured for PromptForOdometer.", RMLogger.DEBUG_CAT_FLOW);
					}

					// A depart event carrying the reason key; the remaining text fields are sent
					// empty, and the event is marked as not for the second manifest line.
					ManifestUnitOfWorkEvent oMUWEventInfo = new ManifestUnitOfWorkEvent(m_MUW.m_MUWkind,
																						m_MUW.getId(),
																						ManifestUnitOfWorkEvent.EVENT_KIND_DEPART,
																						outOfOrderResonKey,
																						"",
																						"",
																						"",
																						"",
																						"");
					oMUWEventInfo.setPertainsToSecondManifestLine( false );
					EventTimeInfo autoArriveEvent = null;
					try {
						// The endpoint's auto-arrive event is used when either the logon response
						// or the fleet setting enables auto arrive. Any exception on this path,
						// such as a missing logon response, is logged and the code falls back.
						if (MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isAutoArriveEnabled()
								|| MainAnchorPoint.getAnchor().isFleetAutoArriveDepartEnabled()) {
							autoArriveEvent = m_EndPoint.getAutoArriveEvent();
						}
					} catch (Exception e) {
						RMLogger.getInstance().i(this, "Auto arrive was never set for muw: " + m_MUW.toString() + "\n" + UsefulTools.getExceptionStackTrace(e));
						autoArriveEvent = null;
					}

					// An empty EventTimeInfo replaces a missing auto-arrive event, so the message
					// always gets an arrive section.
					if (autoArriveEvent == null) {
						autoArriveEvent = new EventTimeInfo();
					}

					EventTimeInfo oEventTimeInfo;
					// The application clock is used when time is synchronized with the server;
					// otherwise the device's own clock is used.
					if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer()) {
						oEventTimeInfo = new EventTimeInfo(new Date(AppClock.getCurrentMiliseconds()), "0");
					} else {
						oEventTimeInfo = new EventTimeInfo(new Date(), "0");
					}
					ManifestActionMessage oManifestActionMsg = new ManifestActionMessage(new HeaderInfo(deviceId,
							MessageFormatter.MANIFESTACTIONMSG,
							MessageFormatter.getNextMessageTag(),
							true), oEventTimeInfo, autoArriveEvent, oMUWEventInfo, GPSManager.getLatestGPS());
					if((logger.getLogFlags() & RMLogger.DEBUG_CAT_MSG_OUTGOING) != 0L)
					{
						logger.log(this, "Queuing out of order message to send.", RMLogger.DEBUG_CAT_MSG_OUTGOING);
					}
					try {
						// If queuing throws, the unit of work is handed to MUW_RecordManager
						// instead, and ManifestPane is still returned.
						MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(oManifestActionMsg, false);
					} catch(Exception e) {
						if((logger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
						{
							logger.log(this, "caught exception while enqueueing outbound message!" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
						}
						MUW_RecordManager.getInstance().addMUW(m_MUW);
					}

					return ManifestPane.getInstance();
				}

			}
			else
			{
				if((logger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
				{
					logger.log(this, "Error while processing OutOfOrder - deviceId is null; configData has not been initialized.", RMLogger.DEBUG_CAT_ERROR);
				}
				// Missing configuration still sends the user back to ManifestPane after the alert.
				UIController.getInstance().showException(AlertsText.sysFail(), StringsText.configUninitializedOutOfOrder());
				return ManifestPane.getInstance();
			}
		}
		else
		{
			if((logger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
			{
				logger.log(this, "Error while processing OutOfOrder - OutOfOrderReasonItems is null; configData has not been initialized.", RMLogger.DEBUG_CAT_ERROR);
			}
			UIController.getInstance().showException(AlertsText.sysFail(), StringsText.configUninitializedOutOfOrderReasons());
			return ManifestPane.getInstance();
		}
	}

	public class OutOfOrderReasonCentralContainer extends CentralContainer {

		@Override
		public void build() {
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
			{
				RMLogger.getInstance().log(this, "m_centralContainer created" , RMLogger.DEBUG_CAT_FLOW);
			}
			// Each build makes a new group, so a rebuild replaces the group that the Send handler
			// reads.
			m_ButtonGroup = new ButtonGroup();

			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
			{
				RMLogger.getInstance().log(this, "about to add appt reasons" , RMLogger.DEBUG_CAT_FLOW);
			}
			addAppropriateReasons();
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
			{
				RMLogger.getInstance().log(this, "appt reasons added" , RMLogger.DEBUG_CAT_FLOW);
			}
		}
		
		private void addAppropriateReasons()
		{
			OutOfOrderReasonListItem[] OutOfOrderReasonItems = MainAnchorPoint.getAnchor().getConfigData().getOutOfOrderReasonList();
			if(OutOfOrderReasonItems != null)
			{
				for(int i=0; i < OutOfOrderReasonItems.length; i++)
				{
					// Buttons are added in array order, so a button's index in the group equals
					// the index of its reason.
					MediumRadioButton radioBtn = new MediumRadioButton(OutOfOrderReasonItems[i].getValue());
					m_ButtonGroup.add(radioBtn);
					this.addComponent(radioBtn);
				}

				// Preselecting the first reason gives Send a valid index, unless the list is
				// empty.
				if(m_ButtonGroup.getButtonCount() > 0)
				{
					m_ButtonGroup.setSelected(0);
				}
			}
		}
	}

	public class OutOfOrderReasonLeftContainer extends LeftContainer {

		@Override
		public void build() {
			// Buttons are reset first, so only Send (button0) and Back (button4) are shown.
			resetButtons();

			setButton0Text(ButtonText.send());
			getButton0().setDefaultAttributes();
			setButton4Text(ButtonText.back());
			getButton4().setDefaultAttributes();
		}
	}

    /** The button group containing all of the reason radio buttons */
    private ButtonGroup m_ButtonGroup;
    
    /** The next screen to show after this has been dismissed */
    private DisplayContainer m_NextScreen;
    
    /**
     * The endpoint whose auto-arrive event is read on the direct-send path and which is passed on
     * to DeparturePane.
     */
    private AddressDO m_EndPoint;
    
    /**
     * The unit of work whose reason and event kind this pane sets.
     */
    private ManifestUnitOfWorkDO m_MUW;

}
