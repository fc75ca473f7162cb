package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.NoShowReasonListItem;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.interfaces.ResponseListener;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.tasks.NoShowBreakResponseHandler;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.ManifestActionMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.LogonResponseInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestUnitOfWorkEvent;
import com.quatelin.mdcclient.rmpay.NotifyRMPay;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.buttons.MediumRadioButton;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.sun.lwuit.ButtonGroup;
import com.sun.lwuit.Display;
import com.sun.lwuit.events.ActionEvent;

import java.util.Date;

/**
 * Screen that lets the user pick the reason of a no-show. The reasons come from the configuration
 * data (list type 1); the first one is selected when the screen is built.
 * <br>On Send, a no-show message (event kind 3, the reason key as context) is built. When the logon
 * response asks for no-shows by request, it goes to dispatch as a request answered through
 * NoShowBreakResponseHandler (the trip becomes a no-show once approved; the manifest offers Cancel
 * while the request is pending). Otherwise it is queued at once and both stops are marked no-show.
 * <br>On Back, the WhatsNextPane or ManifestPane is shown, depending on the current tab.
 */
public class NoShowReasonPane extends LeftButtonPane implements ResponseListener
{
	/**
	 * Not full screen. m_ButtonGroup exists only once the central container has been built.
	 */
	public NoShowReasonPane(ManifestUnitOfWorkDO muw, AddressDO endpoint)
	{
		super(false);
		m_EndPoint = endpoint;
		m_MUW = muw;

		this.setCentralContainer(new NoShowReasonCentralContainer());
		this.setLeftContainer(new NoShowReasonLeftContainer());
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource().equals(getLeftContainer().getButton0()))
		{
			m_NextScreen = noShowSelectPressed();
		}
		else
		{
			m_NextScreen = getReturnScreen();
		}
		dismiss();
	}

	/**
	 * Called once the dispatch response to the no-show request was handled: the manifest's buttons
	 * are rebuilt, so Cancel of the pending request goes away.
	 */
	@Override
	public void onResponseReceived()
	{
		Display.getInstance().callSerially(new Runnable()
		{
			public void run()
			{
				ManifestPane.getInstance().getLeftContainer().build();
				ManifestPane.getInstance().getLeftContainer().revalidate();
			}
		});
	}

	/**
	 * Hands out the screen chosen by the last action and clears it.
	 */
	@Override
	public DisplayContainer onDismiss()
	{
		DisplayContainer retVal = m_NextScreen;
		m_NextScreen = null;
		return retVal;
	}

	/**
	 * This pane has no title.
	 * @return null.
	 */
	@Override
	public String getTitle()
	{
		return null;
	}

	private DisplayContainer getReturnScreen()
	{
		if (TabScreen.getInstance().isCurrentTabWhatsNext())
		{
			return WhatsNextPane.getInstance();
		}
		return ManifestPane.getInstance();
	}

	/**
	 * Returns the screen to show after Send. It returns null only when the selected index matches
	 * no reason.
	 */
	private DisplayContainer noShowSelectPressed()
	{
		RMLogger logger = RMLogger.getInstance();
		if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0L)
		{
			logger.log(this, "Processing no-show select command.", RMLogger.DEBUG_CAT_UI);
		}

		NoShowReasonListItem[] noShowReasonItems = MainAnchorPoint.getAnchor().getConfigData().getNoShowReasonList();
		if (noShowReasonItems == null || m_ButtonGroup == null)
		{
			if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
			{
				logger.log(this, "Error while processing NoShow - NoShowReasonItems is null; configData has not been initialized.", RMLogger.DEBUG_CAT_ERROR);
			}
			UIController.getInstance().showException(AlertsText.sysFail(), StringsText.configUninitializedNoShowReasons());
			return ManifestPane.getInstance();
		}

		String deviceId = MainAnchorPoint.getAnchor().getConfigData().getDeviceID();
		LogonResponseInfo logonResponseInfo = MainAnchorPoint.getAnchor().getConfigData().getLogonResponse();
		if (deviceId == null || deviceId.length() < 1 || logonResponseInfo == null)
		{
			if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
			{
				logger.log(this, "Error while processing NoShow - deviceId is null; configData has not been initialized.", RMLogger.DEBUG_CAT_ERROR);
			}
			UIController.getInstance().showException(AlertsText.sysFail(), StringsText.configUninitializedNoShow());
			return ManifestPane.getInstance();
		}

		NoShowReasonListItem noShowReason;
		try
		{
			noShowReason = noShowReasonItems[m_ButtonGroup.getSelectedIndex()];
			if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
			{
				logger.log(this, "SelectedIndex=" + m_ButtonGroup.getSelectedIndex() + ", NoShowReason: " + noShowReason.toString(), RMLogger.DEBUG_CAT_FLOW);
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0L)
			{
				logger.log(this, "Error while processing NoShow - SelectedIndex=" + m_ButtonGroup.getSelectedIndex() + ", but array has " + noShowReasonItems.length + " elements.", RMLogger.DEBUG_CAT_WARN);
			}
			UIController.getInstance().showException(AlertsText.sysFail(), String.format(StringsText.selectedIndexNoShowError(), m_ButtonGroup.getSelectedIndex(), "" + noShowReasonItems.length));
			return null;
		}
		String noShowReasonKey = Integer.toString(noShowReason.getKey());

		ManifestUnitOfWorkEvent muwEvent = new ManifestUnitOfWorkEvent(m_MUW.m_MUWkind,
				m_MUW.getId(),
				ManifestUnitOfWorkEvent.EVENT_KIND_NOSHOW,
				noShowReasonKey,
				"",
				"",
				"",
				"",
				"");
		muwEvent.setPertainsToSecondManifestLine(!m_EndPoint.isPickup());

		EventTimeInfo autoArriveEvent = null;
		try
		{
			if (logonResponseInfo.isAutoArriveEnabled() || MainAnchorPoint.getAnchor().isFleetAutoArriveDepartEnabled())
			{
				autoArriveEvent = m_EndPoint.getAutoArriveEvent();
			}
		}
		catch (Exception e)
		{
			logger.i(this, "Auto arrive was never set for muw: " + m_MUW.toString() + "\n" + UsefulTools.getExceptionStackTrace(e));
			autoArriveEvent = null;
		}
		if (autoArriveEvent == null)
		{
			autoArriveEvent = new EventTimeInfo();
		}

		EventTimeInfo eventTimeInfo;
		if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer())
		{
			eventTimeInfo = new EventTimeInfo(new Date(AppClock.getCurrentMiliseconds()), MainAnchorPoint.getAnchor().getLastOdometerString());
		}
		else
		{
			eventTimeInfo = new EventTimeInfo(new Date(), MainAnchorPoint.getAnchor().getLastOdometerString());
		}

		ManifestActionMessage noShowMessage = new ManifestActionMessage(new HeaderInfo(deviceId,
				MessageFormatter.MANIFESTACTIONMSG,
				MessageFormatter.getNextMessageTag(),
				true), eventTimeInfo, autoArriveEvent, muwEvent, GPSManager.getLatestGPS());

		if (logonResponseInfo.isNoshowRequest())
		{
			// The request is known by the MUW key, so the manifest can test and cancel it.
			if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_MSG_OUTGOING) != 0L)
			{
				logger.log(this, "Sending no-show request for MUW key " + m_MUW.getMUWKey() + ".", RMLogger.DEBUG_CAT_MSG_OUTGOING);
			}
			MainAnchorPoint.getAnchor().sendRequest(noShowMessage, new NoShowBreakResponseHandler(), eventTimeInfo, this, false);
			return getReturnScreen();
		}

		if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_MSG_OUTGOING) != 0L)
		{
			logger.log(this, "Queuing no-show message to send.", RMLogger.DEBUG_CAT_MSG_OUTGOING);
		}
		try
		{
			MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(noShowMessage, false);
		}
		catch (Exception e)
		{
			if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
			{
				logger.log(this, "caught exception while enqueueing outbound message!" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
			}
		}

		// Both stops of the trip become no-shows, as when dispatch approves a no-show request.
		m_MUW.getAddressOneDO().setStatus(3);
		m_MUW.getAddressOneDO().setStopTime(eventTimeInfo.getEventTimeAsRawStopTime());
		m_MUW.getAddressTwoDO().setStatus(3);
		m_MUW.getAddressTwoDO().setStopTime(eventTimeInfo.getEventTimeAsRawStopTime());
		m_MUW.setEventKind(ManifestUnitOfWorkEvent.EVENT_KIND_NOSHOW);
		MUW_RecordManager.getInstance().addMUW(m_MUW);

		if (MainAnchorPoint.getAnchor().getConfigData().isHHVEnabled())
		{
			NotifyRMPay.broadcastNoshow(m_MUW);
		}

		return getReturnScreen();
	}

	public class NoShowReasonCentralContainer extends CentralContainer
	{
		@Override
		public void build()
		{
			// A new group on each build, so buttons from an earlier build are not counted.
			m_ButtonGroup = new ButtonGroup();

			NoShowReasonListItem[] noShowReasonItems = MainAnchorPoint.getAnchor().getConfigData().getNoShowReasonList();
			if (noShowReasonItems != null)
			{
				// Buttons are added in array order, so the selected index maps straight to the
				// reason at that index.
				for (int i = 0; i < noShowReasonItems.length; i++)
				{
					MediumRadioButton radioBtn = new MediumRadioButton(noShowReasonItems[i].getValue());
					m_ButtonGroup.add(radioBtn);
					this.addComponent(radioBtn);
				}

				if (m_ButtonGroup.getButtonCount() > 0)
				{
					m_ButtonGroup.setSelected(0);
				}
			}
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
			{
				RMLogger.getInstance().log(this, "no-show reasons added: " + m_ButtonGroup.getButtonCount(), RMLogger.DEBUG_CAT_FLOW);
			}
		}
	}

	public class NoShowReasonLeftContainer extends LeftContainer
	{
		@Override
		public void build()
		{
			resetButtons();

			// Button0 (Send) and button4 (Back) are the only buttons set. actionPerformed treats
			// any source other than button0 as Back.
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

	private AddressDO m_EndPoint;

	private ManifestUnitOfWorkDO m_MUW;
}
