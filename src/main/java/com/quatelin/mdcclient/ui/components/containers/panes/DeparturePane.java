package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.PaymentTypeListItem;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.gps.analysis.AutoArriveDepartAnalyzer;
import com.quatelin.mdcclient.gps.analysis.AutoDepartItem;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.enumerations.DepartureDataEnum;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.HeartOfGold;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.objects.prompts.PromptTools;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.MathFunctions;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.ManifestActionMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.LogonResponseInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestUnitOfWorkEvent;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;

import java.util.Date;

/**
 * Last step of a depart / perform (event kind 2 is already set on the unit of work). It shows the
 * stop and the data still to be gathered for the departure, as DepartureDataEnum flags: the fare
 * collected here (FARE), the odometer when the unit of work asks for it (ODOMETER), the guest,
 * attendant and service animal counts when the unit of work carries them (GUESTS, ATTENDANTS,
 * SVC_ANIMAL), and the answered prompts that go with the message (PROMPTS).
 * <br>Send queues the depart message, marks the stop performed, stores the unit of work and adds
 * the stop to the route totals; the manifest (or What's Next) is shown after. Back leaves without
 * sending.
 */
public class DeparturePane extends LeftButtonPane
{
	private ManifestUnitOfWorkDO	m_MUW;
	private AddressDO				m_EndPoint;
	private String					m_Context;
	/** DepartureDataEnum flags of the items gathered / sent */
	private int						m_FieldsToGather;
	private DisplayContainer		m_NextScreen;

	private MediumTextField			m_Odometer;
	private MediumTextField			m_Guests;
	private MediumTextField			m_Attendants;
	private MediumTextField			m_SvcAnimals;

	/**
	 * Departure of the given stop; the context is the one held by the unit of work (its
	 * out-of-order reason, if any).
	 */
	public DeparturePane(ManifestUnitOfWorkDO muw, AddressDO endPoint)
	{
		this(muw, endPoint, null);
	}

	/**
	 * Departure of the unit of work when no stop is named (a group arrive paid in the pay app): the
	 * selected stop when it belongs to this unit of work, else its pickup until that is performed,
	 * else its drop-off.
	 */
	public DeparturePane(ManifestUnitOfWorkDO muw)
	{
		this(muw, pickEndPoint(muw), null);
	}

	/**
	 * @param muw the unit of work (a copy) being departed
	 * @param endPoint the stop departed
	 * @param context the event context sent with the depart (fare context, out-of-order reason
	 *            key); null takes the unit of work's own
	 */
	public DeparturePane(ManifestUnitOfWorkDO muw, AddressDO endPoint, String context)
	{
		super(false);
		m_MUW = muw;
		m_EndPoint = endPoint;
		m_Context = (context == null) ? muw.getContextAsString() : context;
		m_FieldsToGather = determineFieldsToGather();

		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
		{
			RMLogger.getInstance().log(this, "Departure of MUW " + muw.getId() + " stop " + endPoint.zString()
					+ ", fields 0x" + Integer.toHexString(m_FieldsToGather) + ", context '" + m_Context + "'", RMLogger.DEBUG_CAT_INFO);
		}

		setCentralContainer(new DepartureCentralContainer());
		setLeftContainer(new DepartureLeftContainer());
	}

	private static AddressDO pickEndPoint(ManifestUnitOfWorkDO muw)
	{
		AddressDO selected = ManifestTable.getInstance().getSelectedEndPt();
		if (selected != null && selected.getMUWkey() == muw.getMUWKey())
		{
			return selected.isPickup() ? muw.getAddressOneDO() : muw.getAddressTwoDO();
		}
		if (muw.getAddressOneDO() != null && muw.getAddressOneDO().getStatus() < 2)
		{
			return muw.getAddressOneDO();
		}
		return muw.getAddressTwoDO();
	}

	/**
	 * The end point of the unit of work that stands for the stop departed (the copy's own, so the
	 * status set on it is stored with it).
	 */
	private AddressDO getMUWEndPoint()
	{
		return m_EndPoint.isPickup() ? m_MUW.getAddressOneDO() : m_MUW.getAddressTwoDO();
	}

	/**
	 * True when the fare of the unit of work is taken at this stop: at the pickup unless deferred
	 * to the drop-off, at the drop-off only when deferred.
	 */
	private boolean isFareTakenHere()
	{
		LogonResponseInfo logonResponseInfo = MainAnchorPoint.getAnchor().getConfigData().getLogonResponse();
		boolean alwaysDeferred = (logonResponseInfo != null) && logonResponseInfo.isFareAlwaysDeferredToDropOffDeparture();
		if (m_EndPoint.isEndPointType(0))
		{
			return !m_MUW.isPaymentDeferredToDropoff() && !alwaysDeferred;
		}
		if (m_EndPoint.isEndPointType(1))
		{
			return m_MUW.isPaymentDeferredToDropoff() || alwaysDeferred;
		}
		return false;
	}

	private int determineFieldsToGather()
	{
		int fields = 0;
		if (isFareTakenHere())
		{
			fields |= DepartureDataEnum.FARE;
		}
		if (m_MUW.promptForOdometer())
		{
			fields |= DepartureDataEnum.ODOMETER;
		}
		if (m_EndPoint.isPickup())
		{
			if (m_MUW.isNumGuestsPresent())
			{
				fields |= DepartureDataEnum.GUESTS;
			}
			if (m_MUW.isNumAttendantsPresent())
			{
				fields |= DepartureDataEnum.ATTENDANTS;
			}
			if (m_MUW.isNumSvcAnimalsPresent())
			{
				fields |= DepartureDataEnum.SVC_ANIMAL;
			}
		}
		// The answers go with the depart when this stop has depart prompts (answered in the
		// PromptPane before this screen).
		String departPrompts = m_EndPoint.isPickup() ? m_MUW.getPickUpDepartPromptsString() : m_MUW.getDropOffDepartPromptsString();
		if (m_MUW.getCompletedPromptListItems() != null && departPrompts != null && departPrompts.length() > 0)
		{
			fields |= DepartureDataEnum.PROMPTS;
		}
		return fields;
	}

	private boolean isGathered(int field)
	{
		return (m_FieldsToGather & field) != 0;
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource().equals(getLeftContainer().getButton0()))
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
			{
				RMLogger.getInstance().log(this, "'Send' pressed on departure of MUW " + m_MUW.getId(), RMLogger.DEBUG_CAT_INFO);
			}
			if (!sendDeparture())
			{
				// Invalid entry, missing configuration or depart not queued: the error is shown and the pane stays.
				return;
			}
			m_NextScreen = getReturnScreen();
			dismiss();
		}
		else if (evt.getSource().equals(getLeftContainer().getButton4()))
		{
			m_NextScreen = getReturnScreen();
			dismiss();
		}
	}

	/**
	 * Reads a count field; an empty field is 0.
	 * @throws NumberFormatException for text that is not a count of 0 or more
	 */
	private static int readCount(MediumTextField field)
	{
		String text = field.getText().trim();
		if (text.length() == 0)
		{
			return 0;
		}
		int value = Integer.parseInt(text);
		if (value < 0)
		{
			throw new NumberFormatException("negative count " + value);
		}
		return value;
	}

	/**
	 * Sends the depart and records it.
	 * @return false when an entry is invalid, the configuration is missing or the depart cannot be queued
	 */
	private boolean sendDeparture()
	{
		MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
		RMLogger logger = RMLogger.getInstance();

		String deviceId = anchor.getConfigData().getDeviceID();
		if (deviceId == null || deviceId.length() < 1 || anchor.getConfigData().getLogonResponse() == null)
		{
			logger.e(this, "Error while processing Depart - configData has not been initialized.");
			UIController.getInstance().showException(AlertsText.manifestError(), StringsText.configUninitializedDepart());
			return false;
		}

		// Gathered values are checked before anything is changed.
		int guests = m_MUW.getNumGuests();
		int attendants = m_MUW.getNumAttendants();
		int animals = m_MUW.getNumSvcAnimals();
		String odometer = anchor.getLastOdometerString();
		try
		{
			if (isGathered(DepartureDataEnum.GUESTS))
			{
				guests = readCount(m_Guests);
			}
		}
		catch (NumberFormatException e)
		{
			UIController.getInstance().showException(AlertsText.error(), StringsText.invalidGuests());
			return false;
		}
		try
		{
			if (isGathered(DepartureDataEnum.ATTENDANTS))
			{
				attendants = readCount(m_Attendants);
			}
		}
		catch (NumberFormatException e)
		{
			UIController.getInstance().showException(AlertsText.error(), StringsText.invalidAttendants());
			return false;
		}
		try
		{
			if (isGathered(DepartureDataEnum.SVC_ANIMAL))
			{
				animals = readCount(m_SvcAnimals);
			}
		}
		catch (NumberFormatException e)
		{
			UIController.getInstance().showException(AlertsText.error(), StringsText.invalidServiceAnimal());
			return false;
		}
		if (isGathered(DepartureDataEnum.ODOMETER))
		{
			try
			{
				odometer = m_Odometer.getText().trim();
				anchor.setOdometer(Double.parseDouble(odometer));
			}
			catch (NumberFormatException e)
			{
				UIController.getInstance().showException(AlertsText.error(), StringsText.invalidOdometer());
				return false;
			}
		}

		if (isGathered(DepartureDataEnum.GUESTS))
		{
			m_MUW.setNumGuests(guests);
		}
		if (isGathered(DepartureDataEnum.ATTENDANTS))
		{
			m_MUW.setNumAttendants(attendants);
		}
		if (isGathered(DepartureDataEnum.SVC_ANIMAL))
		{
			m_MUW.setNumSvcAnimals(animals);
		}

		String sGuests = m_MUW.isNumGuestsPresent() ? Integer.toString(guests) : "";
		String sAttendants = m_MUW.isNumAttendantsPresent() ? Integer.toString(attendants) : "";
		String sAnimals = m_MUW.isNumSvcAnimalsPresent() ? Integer.toString(animals) : "";

		boolean isMultiFare = m_MUW.isMultiFareV2() || m_MUW.isMultiFareV3();
		ManifestUnitOfWorkEvent muwEvent;
		if (isGathered(DepartureDataEnum.FARE) && isMultiFare && m_MUW.getPaymentTypeIDs() != null && m_MUW.getAmountedColl() != null)
		{
			muwEvent = new ManifestUnitOfWorkEvent(m_MUW.m_MUWkind, m_MUW.getId(), ManifestUnitOfWorkEvent.EVENT_KIND_DEPART, m_Context,
					m_MUW.getPaymentTypeIDs(), m_MUW.getAmountedColl(), sAttendants, sGuests, sAnimals);
			muwEvent.setAccountNumbers(m_MUW.getAccountNumbers());
			muwEvent.setSwipeCodes(m_MUW.getSwipeCodes());
			if (isGathered(DepartureDataEnum.PROMPTS))
			{
				muwEvent.m_Prompts = m_MUW.getCompletedPromptListItems();
			}
		}
		else
		{
			String paymentType = "";
			String paymentAmount = "";
			if (isGathered(DepartureDataEnum.FARE) && !isMultiFare)
			{
				paymentType = m_MUW.getPaymentType();
				paymentAmount = m_MUW.getPaymentAmount();
			}
			PromptsListItem[] prompts = isGathered(DepartureDataEnum.PROMPTS) ? m_MUW.getCompletedPromptListItems() : null;
			muwEvent = new ManifestUnitOfWorkEvent(m_MUW.m_MUWkind, m_MUW.getId(), ManifestUnitOfWorkEvent.EVENT_KIND_DEPART, m_Context,
					paymentType, paymentAmount, sAttendants, sGuests, sAnimals, prompts);
		}
		muwEvent.setPertainsToSecondManifestLine(!m_EndPoint.isPickup());
		muwEvent.setPaymentDeferredToDropoff(m_EndPoint.isPickup() && !isGathered(DepartureDataEnum.FARE));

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

		AddressDO endPoint = getMUWEndPoint();
		EventTimeInfo autoArriveEvent = null;
		try
		{
			if (anchor.getConfigData().getLogonResponse().isAutoArriveEnabled() || anchor.isFleetAutoArriveDepartEnabled())
			{
				autoArriveEvent = endPoint.getAutoArriveEvent();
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
		if (anchor.isTimeSynchronizedWithServer())
		{
			eventTimeInfo = new EventTimeInfo(new Date(AppClock.getCurrentMiliseconds()), odometer);
		}
		else
		{
			eventTimeInfo = new EventTimeInfo(new Date(), odometer);
		}

		ManifestActionMessage manifestMessage = new ManifestActionMessage(
				new HeaderInfo(deviceId, MessageFormatter.MANIFESTACTIONMSG, MessageFormatter.getNextMessageTag(), true),
				eventTimeInfo,
				autoArriveEvent,
				muwEvent,
				gpsInfo);
		if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_MSG_OUTGOING) != 0L)
		{
			logger.log(this, "Queuing depart message to send.", RMLogger.DEBUG_CAT_MSG_OUTGOING);
		}
		try
		{
			anchor.getOutboundMsgMgr().enqueueOutboundMsg(manifestMessage, false);
		}
		catch (WirelessClientException e)
		{
			logger.e(this, "WirelessClientException occurred when sending the depart: " + UsefulTools.getExceptionStackTrace(e));
			UIController.getInstance().showException(AlertsText.manifestError(), e.toString());
			return false;
		}
		if (m_MUW.getDepartPrompts() != null)
		{
			PromptTools.sendSignatures(m_MUW.getDepartPrompts(), PromptPane.TYPE_MUW, m_MUW);
		}

		endPoint.setStatus(2);
		endPoint.setStopTime(eventTimeInfo.getEventTimeAsRawStopTime());
		endPoint.setPerformedTime();

		if (anchor.isFleetAutoArriveDepartEnabled())
		{
			logger.i(this, "Saving endpoint for auto depart with common name: " + endPoint.getCommonName());
			AutoArriveDepartAnalyzer.radiusCheck(endPoint, gpsInfo);
			anchor.getAutoDepartList().add(new AutoDepartItem(m_MUW, endPoint));
		}

		// The route totals count the stored (expected) fare against the fare collected on this copy.
		// The depart is already queued, so a fare the totals cannot read is only logged.
		try
		{
			HeartOfGold.doRouteStatsUpdate(endPoint, m_MUW, guests, attendants, getExpectedFare());
		}
		catch (RuntimeException e)
		{
			logger.e(this, "Route totals not updated for MUW " + m_MUW.getId() + ": " + UsefulTools.getExceptionStackTrace(e));
		}

		MUW_RecordManager.getInstance().addMUW(m_MUW);
		return true;
	}

	/**
	 * The fare the manifest expects for this unit of work, in cents: the amount of the stored unit
	 * of work (the fare screens change only the copy), 0 when none is given.
	 */
	private int getExpectedFare()
	{
		ManifestUnitOfWorkDO stored = MUW_RecordManager.getInstance().getMUW(m_MUW.getMUWKey());
		String amount = (stored != null) ? stored.getPaymentAmount() : m_MUW.getPaymentAmount();
		try
		{
			return (amount == null || amount.length() == 0) ? 0 : Integer.parseInt(amount);
		}
		catch (NumberFormatException e)
		{
			RMLogger.getInstance().w(this, "Expected fare '" + amount + "' is not a number of cents; counted as 0.");
			return 0;
		}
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
		return "Departure";
	}

	/**
	 * Text of the fare collected here, e.g. "Cash $12.50" or the multi-fare entries.
	 */
	private String getFareText()
	{
		PaymentTypeListItem[] types = MainAnchorPoint.getAnchor().getConfigData().getPaymentTypeList();
		StringBuffer sb = new StringBuffer();
		if (m_MUW.isMultiFareV2() || m_MUW.isMultiFareV3())
		{
			int[] ids = m_MUW.getPaymentTypeIDs();
			String[] amounts = m_MUW.getAmountedColl();
			if (ids != null && amounts != null)
			{
				for (int i = 0; i < ids.length && i < amounts.length; i++)
				{
					if (ids[i] == Integer.MAX_VALUE)
					{
						continue;
					}
					if (sb.length() > 0)
					{
						sb.append(", ");
					}
					sb.append(paymentTypeName(types, ids[i])).append(' ').append(centsToDollars(amounts[i]));
				}
			}
		}
		else
		{
			// an empty or non-numeric type names none
			int typeIndex;
			try
			{
				typeIndex = Integer.parseInt(m_MUW.getPaymentType());
			}
			catch (NumberFormatException e)
			{
				typeIndex = -1;
			}
			sb.append(paymentTypeName(types, typeIndex)).append(' ').append(centsToDollars(m_MUW.getPaymentAmount()));
		}
		return sb.toString().trim();
	}

	/** The name of the payment type at the given position of the payment type list; "" when there is none. */
	private static String paymentTypeName(PaymentTypeListItem[] types, int index)
	{
		if (types != null && index >= 0 && index < types.length && types[index] != null)
		{
			return types[index].getTypeString();
		}
		return "";
	}

	private static String centsToDollars(String cents)
	{
		try
		{
			int value = (cents == null || cents.length() == 0) ? 0 : Integer.parseInt(cents);
			return String.format("$%1$.2f", value / 100.0);
		}
		catch (NumberFormatException e)
		{
			return cents;
		}
	}

	/**
	 * The stop, then one row per gathered item.
	 */
	public class DepartureCentralContainer extends CentralContainer
	{
		@Override
		public void build()
		{
			String stop = m_EndPoint.getCommonName();
			if (stop == null || stop.length() == 0)
			{
				stop = m_EndPoint.getAddrLine1();
			}
			addComponent(new MediumLabel(stop));

			if (isGathered(DepartureDataEnum.FARE))
			{
				addComponent(UsefulTools.createPair(ButtonText.fare() + ":", getFareText()));
			}

			if (isGathered(DepartureDataEnum.ODOMETER))
			{
				if (m_Odometer == null)
				{
					m_Odometer = new MediumTextField(LabelsText.odometer(), "", 7,
							MainAnchorPoint.getAnchor().truncateOdometer() ? TextArea.NUMERIC : 8);
					m_Odometer.setText(GPSManager.getInstance().getCurrentOdometerStr());
				}
				else
				{
					m_Odometer.removeFromParent();
				}
				addComponent(UsefulTools.createPairScaled(LabelsText.odometer(), m_Odometer));
			}

			if (isGathered(DepartureDataEnum.GUESTS))
			{
				m_Guests = countField(m_Guests, LabelsText.guests(), m_MUW.getNumGuests());
				addComponent(UsefulTools.createPairScaled(LabelsText.guests(), m_Guests));
			}
			if (isGathered(DepartureDataEnum.ATTENDANTS))
			{
				m_Attendants = countField(m_Attendants, LabelsText.attendants(), m_MUW.getNumAttendants());
				addComponent(UsefulTools.createPairScaled(LabelsText.attendants(), m_Attendants));
			}
			if (isGathered(DepartureDataEnum.SVC_ANIMAL))
			{
				m_SvcAnimals = countField(m_SvcAnimals, LabelsText.animals(), m_MUW.getNumSvcAnimals());
				addComponent(UsefulTools.createPairScaled(LabelsText.animals(), m_SvcAnimals));
			}
		}

		/**
		 * A numeric field holding the count; an existing field keeps what was typed.
		 */
		private MediumTextField countField(MediumTextField field, String hint, int count)
		{
			if (field == null)
			{
				return new MediumTextField(hint, Integer.toString(count), 4, TextArea.NUMERIC);
			}
			field.removeFromParent();
			return field;
		}
	}

	/**
	 * Send (button0) and Back (button4).
	 */
	public class DepartureLeftContainer extends LeftContainer
	{
		@Override
		public void build()
		{
			resetButtons();
			setButton0Text(ButtonText.send());
			getButton0().setDefaultAttributes();
			setButton4Text(ButtonText.back());
			getButton4().setDefaultAttributes();
		}
	}
}
