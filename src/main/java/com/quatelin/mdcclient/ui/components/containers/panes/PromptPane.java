package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.objects.prompts.PromptBook;
import com.quatelin.mdcclient.lib.objects.prompts.PromptTools;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.MathFunctions;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.ManifestActionMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.messages.SAPRESMessage;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.LogonResponseInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestUnitOfWorkEvent;
import com.quatelin.mdcclient.protocol.sections.PromptAnswerDataInfo;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.containers.prompts.PromptContainer;
import com.quatelin.mdcclient.ui.components.containers.prompts.PromptHierarchy;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.ButtonAnswer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.PickPayAnswer;
import com.quatelin.mdcclient.ui.screens.TabNotFoundException;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;

import java.util.Date;

/**
 * Shows one page of a PromptHierarchy at a time beside the left button column (Done, Next, Prev,
 * Back). It is the form of the trip prompts (arrive / depart prompts of a unit of work, pane type
 * 2) and of the pre-inspection prompts after login (pane type 1).
 * <br>Done on the trip form stores the completed answers on the unit of work; an arrive (event
 * kind 1) is then sent and the manifest is shown, a depart goes on to the fare or departure screen.
 * <br>Done on the pre-inspection form sends the answers and shows the tab screen.
 * <br>The signatures captured in the form are uploaded with the answers (with the depart's, from the
 * departure screen).
 */
public class PromptPane extends LeftButtonPane implements PromptPaneInterface
{
	/** Pane type of the pre-inspection form */
	public static final int TYPE_PRE_INSPECTION = 1;
	/** Pane type of the prompts of a unit of work */
	public static final int TYPE_MUW = 2;

	private PromptHierarchy				m_Hierarchy;
	private int							m_CurrentPageIndex = 0;
	private int							m_PromptPaneType = 0;
	private String						m_PromptsString;
	private ManifestUnitOfWorkDO		m_MUW;
	private AddressDO					m_EndPoint;
	private DisplayContainer			m_NextScreen;

	/**
	 * Prompts of a unit of work. The caller has set the event kind (1 arrive, 2 depart) on muw.
	 * @param muw the unit of work (a copy) the answers belong to
	 * @param promptsString one of the four prompt strings of muw
	 * @param endPoint the stop acted on
	 */
	public PromptPane(ManifestUnitOfWorkDO muw, String promptsString, AddressDO endPoint)
	{
		super(false);
		m_MUW = muw;
		m_EndPoint = endPoint;
		m_PromptsString = promptsString;
		m_PromptPaneType = TYPE_MUW;
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0L)
		{
			RMLogger.getInstance().log(this, "Prompts for MUW " + muw.getId() + " event kind " + muw.getEventKind() + ": " + promptsString, RMLogger.DEBUG_CAT_UI);
		}
		createHierarchy(new PromptBook(promptsString));
		setCentralContainer(new PromptCentralContainer());
		setLeftContainer(new PromptLeftContainer());
	}

	/**
	 * Prompts not tied to a unit of work (type 1: the pre-inspection form), shown full screen.
	 * @param thePromptBook the prompts to show
	 * @param promptPaneType the pane type sent with the answers
	 */
	public PromptPane(PromptBook thePromptBook, int promptPaneType)
	{
		// Full screen: after login the form is shown before the tab screen is set up.
		super(true);
		m_PromptPaneType = promptPaneType;
		createHierarchy(thePromptBook);
		setCentralContainer(new PromptCentralContainer());
		setLeftContainer(new PromptLeftContainer());
	}

	/**
	 * Lays the book out for the width of the central container and hands the pane to the answers
	 * that act on it.
	 */
	private void createHierarchy(PromptBook thePromptBook)
	{
		m_CurrentPageIndex = 0;
		m_Hierarchy = new PromptHierarchy(thePromptBook, UIController.ScreenSize.getCentralContainerWidth());
		m_Hierarchy.build();
		setupButtonActions();
	}

	/**
	 * The ButtonAnswer and PickPayAnswer of the hierarchy are given this pane, as in
	 * PromptPaneNoLeftContainer.
	 */
	public void setupButtonActions()
	{
		for (PromptContainer pc : m_Hierarchy.getAllPrompts())
		{
			if (pc.getAnswer() instanceof ButtonAnswer)
			{
				((ButtonAnswer) pc.getAnswer()).setPane(this);
			}
			if (pc.getAnswer() instanceof PickPayAnswer)
			{
				((PickPayAnswer) pc.getAnswer()).setPane(this);
			}
		}
	}

	@Override
	public void displayNextPage()
	{
		m_CurrentPageIndex++;
		if (m_CurrentPageIndex >= m_Hierarchy.size())
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
			{
				RMLogger.getInstance().log(this, "No next page to display. (page requested: "
						+ (m_CurrentPageIndex + 1) + " / prompt pages: " + m_Hierarchy.size() + ")", RMLogger.DEBUG_CAT_FLOW);
			}
			m_CurrentPageIndex--;
		}
		rebuildPage();
	}

	@Override
	public void displayPrevPage()
	{
		m_CurrentPageIndex--;
		if (m_CurrentPageIndex < 0)
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
			{
				RMLogger.getInstance().log(this, "No prev page to display. (page requested: "
						+ (m_CurrentPageIndex + 1) + " / prompt pages: " + m_Hierarchy.size() + ")", RMLogger.DEBUG_CAT_FLOW);
			}
			m_CurrentPageIndex++;
		}
		rebuildPage();
	}

	/**
	 * Redraws the current page and the Next / Prev buttons, leaving the pane where it is shown.
	 */
	private void rebuildPage()
	{
		getCentralContainer().removeAll();
		getCentralContainer().build();
		getLeftContainer().build();
		revalidate();
		repaint();
	}

	@Override
	public PromptHierarchy getPromptHierarchy()
	{
		return m_Hierarchy;
	}

	@Override
	public int getPromptPaneType()
	{
		return m_PromptPaneType;
	}

	@Override
	public void refresh()
	{
		repaint();
	}

	/**
	 * Rebuilds the prompts from their source (the unit of work's prompt string, or the
	 * pre-inspection list) and shows the first page.
	 */
	@Override
	public void reset()
	{
		PromptBook thePromptBook = null;
		if (m_PromptsString != null)
		{
			thePromptBook = new PromptBook(m_PromptsString);
		}
		else if (m_PromptPaneType == TYPE_PRE_INSPECTION)
		{
			thePromptBook = new PromptBook(MainAnchorPoint.getAnchor().getConfigData().getPreInspectionList());
		}

		if (thePromptBook != null)
		{
			createHierarchy(thePromptBook);
			rebuildPage();
		}
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource().equals(getLeftContainer().getButton0()))
		{
			donePressed();
		}
		else if (evt.getSource().equals(getLeftContainer().getButton1()))
		{
			displayNextPage();
		}
		else if (evt.getSource().equals(getLeftContainer().getButton2()))
		{
			displayPrevPage();
		}
		else if (evt.getSource().equals(getLeftContainer().getButton4()) && m_MUW != null)
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
			{
				RMLogger.getInstance().log(this, "Back pressed; prompts of MUW " + m_MUW.getId() + " abandoned.", RMLogger.DEBUG_CAT_INFO);
			}
			m_NextScreen = getReturnScreen();
			dismiss();
		}
	}

	@Override
	public void backPressed()
	{
		// The pre-inspection form has no way back; the trip form goes back like its Back button.
		if (m_MUW != null)
		{
			m_NextScreen = getReturnScreen();
			dismiss();
		}
	}

	/**
	 * Done: the answers are checked (PromptTools shows the error for a missing required answer and
	 * the pane stays), then handled by the kind of form.
	 */
	private void donePressed()
	{
		PromptsListItem[] completed = PromptTools.getCompletedPromptsListItems(m_Hierarchy.getAllPrompts());
		if (completed == null)
		{
			return;
		}

		if (m_MUW == null)
		{
			finishPromptBook(completed);
			PromptTools.sendSignatures(m_Hierarchy.getAllPrompts(), m_PromptPaneType, null);
			return;
		}

		m_MUW.setCompletedPromptListItems(completed);
		if (m_MUW.getEventKind() == ManifestUnitOfWorkEvent.EVENT_KIND_ARRIVE)
		{
			m_NextScreen = sendArrive(completed);
		}
		else
		{
			// the signatures go with the depart, as the answers do
			m_MUW.setDepartPrompts(m_Hierarchy.getAllPrompts());
			m_NextScreen = getDepartScreen();
		}
		// Without a next screen (configuration missing, error shown) the form stays.
		if (m_NextScreen != null)
		{
			dismiss();
		}
	}

	/**
	 * Sends the answers of a form without a unit of work (as a prompt answer message of this pane's
	 * type) and, for the pre-inspection form, shows the tab screen the way login does when there is
	 * no pre-inspection.
	 */
	private void finishPromptBook(PromptsListItem[] completed)
	{
		HeaderInfo header = new HeaderInfo(MainAnchorPoint.getAnchor().getConfigData().getDeviceID(),
				MessageFormatter.CMD_SAPRES_MSGCODE,
				MessageFormatter.getNextMessageTag(),
				true);
		SAPRESMessage promptResMessage = new SAPRESMessage(header,
				new EventTimeInfo(new Date(), MainAnchorPoint.getAnchor().getLastOdometerString()),
				new PromptAnswerDataInfo(m_PromptPaneType, completed),
				GPSManager.getLatestGPS());
		try
		{
			MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(promptResMessage, false);
		}
		catch (WirelessClientException ex)
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
			{
				RMLogger.getInstance().log(this, "Unable to send prompt answers.\n" + UsefulTools.getExceptionStackTrace(ex), RMLogger.DEBUG_CAT_ERROR);
			}
		}

		if (m_PromptPaneType == TYPE_PRE_INSPECTION)
		{
			TabScreen.getInstance().build();
			TabScreen.getInstance().resetAllTabs();
			UIController.getInstance().show();
			try
			{
				if (MainAnchorPoint.getAnchor().getConfigData().getEnabledTabs().isManifestTabEnabled())
				{
					TabScreen.getInstance().switchTab(TabScreen.getInstance().getManifestTabIndex());
				}
				else
				{
					TabScreen.getInstance().switchTab(0);
				}
			}
			catch (TabNotFoundException tnfe)
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
				{
					RMLogger.getInstance().log(this, tnfe.getClass().getSimpleName() + " could not display manifest tab after pre-inspection.\n"
							+ UsefulTools.getExceptionStackTrace(tnfe), RMLogger.DEBUG_CAT_ERROR);
				}
				TabScreen.getInstance().resetAllTabs();
				UIController.getInstance().show();
			}
		}
	}

	/**
	 * Sends the arrive with the answers, marks the stop arrived on the unit of work and stores it.
	 * @return the manifest screen, or null (staying here) without a device ID
	 */
	private DisplayContainer sendArrive(PromptsListItem[] completed)
	{
		MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
		RMLogger logger = RMLogger.getInstance();

		String deviceId = anchor.getConfigData().getDeviceID();
		if (deviceId == null || deviceId.length() < 1)
		{
			logger.e(this, "Error while processing Arrive - deviceId is null; configData has not been initialized.");
			UIController.getInstance().showException(AlertsText.error(), StringsText.configUninitializedArrive());
			return null;
		}

		AddressDO endPoint = m_EndPoint.isPickup() ? m_MUW.getAddressOneDO() : m_MUW.getAddressTwoDO();
		endPoint.setStatus(1);

		ManifestUnitOfWorkEvent muwEvent = new ManifestUnitOfWorkEvent(m_MUW.m_MUWkind, m_MUW.getId(),
				ManifestUnitOfWorkEvent.EVENT_KIND_ARRIVE, "", "", "", "", "", "", completed);
		muwEvent.setPertainsToSecondManifestLine(!m_EndPoint.isPickup());
		muwEvent.setPaymentDeferredToDropoff(false);

		GPSInfo gpsInfo = GPSManager.getLatestGPS();
		if (m_EndPoint.getRadius() != null && m_EndPoint.getRadius().length() > 0)
		{
			int isIn = MathFunctions.isCurrentLocatonWithInRadiusDestination(gpsInfo, m_EndPoint.getLatitude(), m_EndPoint.getLongitude(), m_EndPoint.getRadius());
			if (isIn == 0)
			{
				muwEvent.setEventOccuredInsideCircle();
			}
			else if (isIn == 1)
			{
				muwEvent.setEventOccuredOutsideCircle();
			}
		}

		EventTimeInfo autoArriveEvent = null;
		try
		{
			if (anchor.getConfigData().getLogonResponse().isAutoArriveEnabled() || anchor.isFleetAutoArriveDepartEnabled())
			{
				autoArriveEvent = endPoint.getAutoArriveEvent();
			}
		}
		catch (Exception ex)
		{
			logger.g(this, "Auto arrive was never set for muw: " + m_MUW.toString() + "\n" + UsefulTools.getExceptionStackTrace(ex));
			autoArriveEvent = null;
		}
		if (autoArriveEvent == null)
		{
			autoArriveEvent = new EventTimeInfo();
		}

		EventTimeInfo eventTimeInfo;
		if (anchor.isTimeSynchronizedWithServer())
		{
			eventTimeInfo = new EventTimeInfo(new Date(AppClock.getCurrentMiliseconds()), "");
		}
		else
		{
			eventTimeInfo = new EventTimeInfo(new Date(), "");
		}

		ManifestActionMessage manifestMessage = new ManifestActionMessage(
				new HeaderInfo(deviceId, MessageFormatter.MANIFESTACTIONMSG, MessageFormatter.getNextMessageTag(), true),
				eventTimeInfo,
				autoArriveEvent,
				muwEvent,
				gpsInfo);
		try
		{
			anchor.getOutboundMsgMgr().enqueueOutboundMsg(manifestMessage, false);
		}
		catch (WirelessClientException e)
		{
			logger.e(this, "WirelessClientException occurred when sending the arrive with prompts: " + UsefulTools.getExceptionStackTrace(e));
		}
		PromptTools.sendSignatures(m_Hierarchy.getAllPrompts(), m_PromptPaneType, m_MUW);

		MUW_RecordManager.getInstance().addMUW(m_MUW);
		return ManifestPane.getInstance();
	}

	/**
	 * After depart prompts: the multi-fare V3 screen when the prompts came before the fare (expected
	 * fare editing, fare taken at this stop), else the departure screen.
	 */
	private DisplayContainer getDepartScreen()
	{
		LogonResponseInfo logonResponseInfo = MainAnchorPoint.getAnchor().getConfigData().getLogonResponse();
		boolean fareTakenHere;
		if (m_EndPoint.isEndPointType(0))
		{
			fareTakenHere = !m_MUW.isPaymentDeferredToDropoff()
					&& (logonResponseInfo == null || !logonResponseInfo.isFareAlwaysDeferredToDropOffDeparture());
		}
		else
		{
			fareTakenHere = m_EndPoint.isEndPointType(1) && m_MUW.isPaymentDeferredToDropoff();
		}

		if (fareTakenHere && m_MUW.isMultiFareV3() && MainAnchorPoint.getAnchor().getConfigData().isEditExpectedFareEnabled())
		{
			return new MultiFarePaneV3(m_EndPoint, m_MUW);
		}
		return new DeparturePane(m_MUW, m_EndPoint);
	}

	/**
	 * @return the What's Next pane when that tab is current, else the manifest
	 */
	private DisplayContainer getReturnScreen()
	{
		if (TabScreen.getInstance().isCurrentTabWhatsNext())
		{
			return WhatsNextPane.getInstance();
		}
		return ManifestPane.getInstance();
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

	@Override
	public String getTitle()
	{
		if (m_PromptPaneType == TYPE_PRE_INSPECTION)
		{
			return "Pre-Inspection";
		}
		return "Prompts";
	}

	/**
	 * Holds the current page of the hierarchy.
	 */
	public class PromptCentralContainer extends CentralContainer
	{
		@Override
		public void build()
		{
			if (m_Hierarchy.size() > m_CurrentPageIndex)
			{
				Container pc = m_Hierarchy.getPage(m_CurrentPageIndex).getContainer();
				if (pc.getParent() != null)
				{
					pc.getParent().removeComponent(pc);
				}
				addComponent(pc);
				pc.setPreferredH(pc.getScrollDimension().getHeight());
				pc.setPreferredW(UIController.ScreenSize.getCentralContainerWidth());
				pc.setScrollableY(true);
			}
		}
	}

	/**
	 * Done (button0), Next (button1) and Prev (button2) while there is such a page, Back (button4)
	 * on the trip form only.
	 */
	public class PromptLeftContainer extends LeftContainer
	{
		@Override
		public void build()
		{
			resetButtons();

			setButton0Text(ButtonText.done());
			getButton0().setDefaultAttributes();

			if (m_CurrentPageIndex < m_Hierarchy.size() - 1)
			{
				setButton1Text(ButtonText.next());
				getButton1().setDefaultAttributes();
			}
			else
			{
				getButton1().setGreyedOutBtnAttributes();
			}

			if (m_CurrentPageIndex > 0)
			{
				setButton2Text(ButtonText.prev());
				getButton2().setDefaultAttributes();
			}
			else
			{
				getButton2().setGreyedOutBtnAttributes();
			}

			if (m_MUW != null)
			{
				setButton4Text(ButtonText.back());
				getButton4().setDefaultAttributes();
			}
		}
	}
}
