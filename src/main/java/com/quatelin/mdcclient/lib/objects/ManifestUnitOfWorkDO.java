package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.ui.components.containers.prompts.PromptContainer;

import java.util.List;

/**
 * One manifest unit of work (MUW): a trip or stop with its two end points (address one = pick-up
 * part, address two = drop-off part), the customer, fare data, prompt lists, flags and display
 * state.
 *
 * The manifest record (section of the inbound MUW message) has these fields, separated by 0x06;
 * numbers are decimal unless marked hex, an empty field means "not provided":
 * <pre>
 *  0 kind               1 id                 2 instance id        3 flags (hex)
 *  4 trip date (yyyyMMdd)                    5 funding source     6 payment type id
 *  7 payment amount (cents)
 *  8 comments           9 num attendants    10 num guests        11 appointment time
 * 12 last name         13 first name        14 mobility          15 assistance
 * 16 phone
 * 17-28 address one, 29-40 address two, each: stop time (HHMM), no-earlier time, common name,
 *       address line 1, address line 2, city, zip, status, sort order, latitude, longitude, radius
 * 41 num service animals                    42 no-later time 1   43 no-later time 2
 * 44 end point type 1  45 end point type 2
 * 46 pick-up arrive prompts                 47 pick-up depart prompts
 * 48 drop-off arrive prompts                49 drop-off depart prompts
 * 50 option bits (hex) 51 icon id stop 1    52 icon id stop 2    53 additional info
 * 54 guest amount      55 attendant amount  56 animal amount     57 trip comment extract
 * 58 customer internal id                   59 driver id         60 account balance (cents)
 * 61 route name 1      62 route name 2      63 address comments 1
 * 64 address comments 2                     65 extra title 1     66 extra detail 1
 * 67 extra title 2     68 extra detail 2
 * </pre>
 * Fields from 41 on may be left off. The stored form appends, after a field holding "S", the local
 * state: render state, run id, and for each address performed time, odometer, ETA and visibility.
 *
 * Flags (hex): 2 delete, 4/8 alert the driver, 0x10 force update, 0x20 fare deferred to the
 * drop-off (leg two), 0x100/0x200 part 1/2 optional, 0x400/0x800 driver opted in to part 1/2
 * (0xfe0 are the stateful bits).
 * Option bits (hex): 1 single-button perform, 2 action button hidden, 4 no detail, 8 prompt for
 * the odometer, 0x10 account is the default payment, 0x20 default pay type required, 0x40 multi-fare
 * V2, 0x80 multi-fare V3, 0x100 schedule adherence provided, 0x200 never performed before,
 * 0x400 no part 1 (a single stop, held in address two).
 * Kinds: 0 trip, 1 route, 2 route stop, 4 fixed-route stop, 5 fixed-route run, 6 fixed-route trip,
 * 12 layover, 13 fleet stop, 14 work order.
 * Render states: 1 new/changed, 2 follow-up trip, 3 never performed, 4 updated, 5 opted out,
 * 6 opted in, 8 to be removed.
 * Key: kind + id * 10.
 */
public class ManifestUnitOfWorkDO
{
	// Record field numbers
	private static final int FIELD_KIND = 0;
	private static final int FIELD_ID = 1;
	private static final int FIELD_INSTANCE = 2;
	private static final int FIELD_FLAGS = 3;
	private static final int FIELD_TRIP_DATE = 4;
	private static final int FIELD_FUNDING_SOURCE = 5;
	private static final int FIELD_PAYMENT_TYPE = 6;
	private static final int FIELD_PAYMENT_AMOUNT = 7;
	private static final int FIELD_COMMENTS = 8;
	private static final int FIELD_NUM_ATTENDANTS = 9;
	private static final int FIELD_NUM_GUESTS = 10;
	private static final int FIELD_APPT_TIME = 11;
	private static final int FIELD_CUSTOMER = 12;
	private static final int FIELD_ADDRESS_ONE = 17;
	private static final int FIELD_ADDRESS_TWO = 29;
	private static final int FIELD_NUM_SVC_ANIMALS = 41;
	private static final int FIELD_NO_LATER_TIME_1 = 42;
	private static final int FIELD_NO_LATER_TIME_2 = 43;
	private static final int FIELD_END_POINT_TYPE_1 = 44;
	private static final int FIELD_END_POINT_TYPE_2 = 45;
	private static final int FIELD_PU_ARRIVE_PROMPTS = 46;
	private static final int FIELD_PU_DEPART_PROMPTS = 47;
	private static final int FIELD_DO_ARRIVE_PROMPTS = 48;
	private static final int FIELD_DO_DEPART_PROMPTS = 49;
	private static final int FIELD_OPTIONS = 50;
	private static final int FIELD_ICON_STOP_1 = 51;
	private static final int FIELD_ICON_STOP_2 = 52;
	private static final int FIELD_ADDITIONAL_INFO = 53;
	private static final int FIELD_GUEST_AMOUNT = 54;
	private static final int FIELD_ATTENDANT_AMOUNT = 55;
	private static final int FIELD_ANIMAL_AMOUNT = 56;
	private static final int FIELD_TRIP_COMMENT = 57;
	private static final int FIELD_CUSTOMER_INTERNAL_ID = 58;
	private static final int FIELD_DRIVER_ID = 59;
	private static final int FIELD_ACCOUNT_BALANCE = 60;
	private static final int FIELD_ROUTE_NAME_1 = 61;
	private static final int FIELD_ROUTE_NAME_2 = 62;
	private static final int FIELD_ADDRESS_COMMENTS_1 = 63;
	private static final int FIELD_ADDRESS_COMMENTS_2 = 64;
	private static final int FIELD_EXTRA_TITLE_1 = 65;
	private static final int FIELD_EXTRA_DETAIL_1 = 66;
	private static final int FIELD_EXTRA_TITLE_2 = 67;
	private static final int FIELD_EXTRA_DETAIL_2 = 68;
	private static final int NUM_PROTOCOL_FIELDS = 69;
	private static final int MIN_NUM_FIELDS = FIELD_NUM_SVC_ANIMALS;

	// Stored form
	private static final String STORAGE_MARKER = "S";
	private static final int NUM_STORAGE_FIELDS = 10;

	// Offsets within an address block
	private static final int ADDR_STOP_TIME = 0;
	private static final int ADDR_NO_EARLIER_TIME = 1;
	private static final int ADDR_COMMON_NAME = 2;
	private static final int ADDR_LINE_1 = 3;
	private static final int ADDR_LINE_2 = 4;
	private static final int ADDR_CITY = 5;
	private static final int ADDR_ZIP = 6;
	private static final int ADDR_STATUS = 7;
	private static final int ADDR_SORT_ORDER = 8;
	private static final int ADDR_LATITUDE = 9;
	private static final int ADDR_LONGITUDE = 10;
	private static final int ADDR_RADIUS = 11;

	// Flags
	private static final int FLAG_DELETE = 0x2;
	private static final int FLAG_FORCE_UPDATE = 0x10;
	private static final int FLAG_FARE_DEFERRED_TO_DROPOFF = 0x20;
	private static final int FLAG_PART1_OPTIONAL = 0x100;
	private static final int FLAG_PART2_OPTIONAL = 0x200;
	private static final int FLAG_DRIVER_OPTED_IN_PART1 = 0x400;
	private static final int FLAG_DRIVER_OPTED_IN_PART2 = 0x800;

	// Option bits
	private static final int OPTION_SINGLE_BUTTON_PERFORM = 0x1;
	private static final int OPTION_ACTION_BUTTON_HIDDEN = 0x2;
	private static final int OPTION_NO_DETAIL = 0x4;
	private static final int OPTION_PROMPT_FOR_ODOMETER = 0x8;
	private static final int OPTION_ACCOUNT_DEFAULT = 0x10;
	private static final int OPTION_DEFAULT_PAY_TYPE_REQUIRED = 0x20;
	private static final int OPTION_MULTI_FARE_V2 = 0x40;
	private static final int OPTION_MULTI_FARE_V3 = 0x80;
	private static final int OPTION_SCHEDULE_ADHERENCE = 0x100;
	private static final int OPTION_NEVER_PERFORMED_BEFORE = 0x200;
	private static final int OPTION_NO_PART1 = 0x400;

	// Kinds
	private static final int KIND_TRIP = 0;
	private static final int KIND_ROUTE = 1;
	private static final int KIND_FIXED_ROUTE_STOP = 4;
	private static final int KIND_FIXED_ROUTE_RUN = 5;
	private static final int KIND_FIXED_ROUTE_TRIP = 6;

	// Fields read and written directly by callers
	public int m_MUWkind = 0;
	public int m_MUWInstanceId = 0;
	public String m_Comments = "";
	public String m_ApptTime = "";
	public String m_OutOfOrderReason = null;

	private int m_Id = 0;
	private int m_Flags = 0;
	private int m_Options = 0;
	private String m_TripDate = "";
	private String m_FundingSource = "";
	private String m_PaymentType = "";
	private String m_PaymentAmount = "";
	private String m_NumAttendants = "";
	private String m_NumGuests = "";
	private String m_NumSvcAnimals = "";
	private CustomerDO m_CustomerDO;
	private AddressDO m_AddressOneDO;
	private AddressDO m_AddressTwoDO;
	private String m_PickUpArrivePrompts = "";
	private String m_PickUpDepartPrompts = "";
	private String m_DropOffArrivePrompts = "";
	private String m_DropOffDepartPrompts = "";
	private String m_IconIDStop1 = "";
	private String m_IconIDStop2 = "";
	private String m_AdditionalInfo = "";
	private String m_GuestAmount = "";
	private String m_AttendantAmount = "";
	private String m_AnimalAmount = "";
	private String m_TripCommentExtract = "";
	private String m_CustomerInternalID = "";
	private String m_DriverID = "";
	private String m_AccountBalance = "";

	// Local state
	private int m_RenderState = 0;
	private int m_EventKind = 0;
	private int m_RunId = 0;
	private String m_TargetID = "";
	private PromptsListItem[] m_CompletedPromptListItems = null;
	/** The depart prompts answered for this copy, whose signatures are uploaded with the depart */
	private List<PromptContainer> m_DepartPrompts = null;
	private int[] m_PaymentTypeIDs = null;
	private String[] m_AmountedColl = null;
	private String[] m_AccountNumbers = null;
	private String[] m_SwipeCodes = null;
	private int m_PaymentStatus = 0;
	private int m_ReturnCode = 0;
	private boolean m_NoShow = false;

	/**
	 * Parses a manifest record (or its stored form).
	 */
	public ManifestUnitOfWorkDO(String record, MainAnchorPoint anchorPt) throws WirelessClientException
	{
		String[] fields = StringHelpers.split(record, '\u0006', false);
		if (fields == null || fields.length < MIN_NUM_FIELDS)
		{
			String msg = " **Error** MUW record is supposed to have at least " + MIN_NUM_FIELDS + " fields; received: "
					+ (fields == null ? 0 : fields.length);
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
			{
				RMLogger.getInstance().log(this, msg, RMLogger.DEBUG_CAT_ERROR);
			}
			throw new WirelessClientException(msg);
		}

		try
		{
			m_MUWkind = Integer.parseInt(fields[FIELD_KIND]);
			m_Id = Integer.parseInt(fields[FIELD_ID]);
			m_MUWInstanceId = AddressDO.parseIntOrZero(fields[FIELD_INSTANCE]);
			m_Flags = fields[FIELD_FLAGS].length() == 0 ? 0 : Integer.parseInt(fields[FIELD_FLAGS], 16);
			m_Options = field(fields, FIELD_OPTIONS).length() == 0 ? 0 : Integer.parseInt(field(fields, FIELD_OPTIONS), 16);
		}
		catch (NumberFormatException e)
		{
			String msg = " **Error** MUW record has an invalid kind, id, instance, flags or options field: " + e.getMessage();
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
			{
				RMLogger.getInstance().log(this, msg, RMLogger.DEBUG_CAT_ERROR);
			}
			throw new WirelessClientException(msg);
		}

		m_TripDate = field(fields, FIELD_TRIP_DATE);
		m_FundingSource = field(fields, FIELD_FUNDING_SOURCE);
		m_PaymentType = field(fields, FIELD_PAYMENT_TYPE);
		m_PaymentAmount = field(fields, FIELD_PAYMENT_AMOUNT);
		m_Comments = field(fields, FIELD_COMMENTS);
		m_NumAttendants = field(fields, FIELD_NUM_ATTENDANTS);
		m_NumGuests = field(fields, FIELD_NUM_GUESTS);
		m_ApptTime = field(fields, FIELD_APPT_TIME);
		m_CustomerDO = new CustomerDO(field(fields, FIELD_CUSTOMER), field(fields, FIELD_CUSTOMER + 1),
				field(fields, FIELD_CUSTOMER + 2), field(fields, FIELD_CUSTOMER + 3), field(fields, FIELD_CUSTOMER + 4));

		m_AddressOneDO = new AddressDO(true, m_Id, getMUWKey());
		parseAddress(m_AddressOneDO, fields, FIELD_ADDRESS_ONE);
		m_AddressOneDO.m_NoLaterTime = field(fields, FIELD_NO_LATER_TIME_1);
		m_AddressOneDO.m_EndPointType = field(fields, FIELD_END_POINT_TYPE_1).length() == 0 ? "0" : field(fields, FIELD_END_POINT_TYPE_1);
		m_AddressOneDO.m_RouteName = field(fields, FIELD_ROUTE_NAME_1);
		m_AddressOneDO.m_AddressComments = field(fields, FIELD_ADDRESS_COMMENTS_1);
		m_AddressOneDO.m_ExtraTitle = field(fields, FIELD_EXTRA_TITLE_1);
		m_AddressOneDO.m_ExtraDetail = field(fields, FIELD_EXTRA_DETAIL_1);

		m_AddressTwoDO = new AddressDO(false, m_Id, getMUWKey());
		parseAddress(m_AddressTwoDO, fields, FIELD_ADDRESS_TWO);
		m_AddressTwoDO.m_NoLaterTime = field(fields, FIELD_NO_LATER_TIME_2);
		m_AddressTwoDO.m_EndPointType = field(fields, FIELD_END_POINT_TYPE_2).length() == 0 ? "1" : field(fields, FIELD_END_POINT_TYPE_2);
		m_AddressTwoDO.m_RouteName = field(fields, FIELD_ROUTE_NAME_2);
		m_AddressTwoDO.m_AddressComments = field(fields, FIELD_ADDRESS_COMMENTS_2);
		m_AddressTwoDO.m_ExtraTitle = field(fields, FIELD_EXTRA_TITLE_2);
		m_AddressTwoDO.m_ExtraDetail = field(fields, FIELD_EXTRA_DETAIL_2);

		m_NumSvcAnimals = field(fields, FIELD_NUM_SVC_ANIMALS);
		m_PickUpArrivePrompts = field(fields, FIELD_PU_ARRIVE_PROMPTS);
		m_PickUpDepartPrompts = field(fields, FIELD_PU_DEPART_PROMPTS);
		m_DropOffArrivePrompts = field(fields, FIELD_DO_ARRIVE_PROMPTS);
		m_DropOffDepartPrompts = field(fields, FIELD_DO_DEPART_PROMPTS);
		m_IconIDStop1 = field(fields, FIELD_ICON_STOP_1);
		m_IconIDStop2 = field(fields, FIELD_ICON_STOP_2);
		m_AdditionalInfo = field(fields, FIELD_ADDITIONAL_INFO);
		m_GuestAmount = field(fields, FIELD_GUEST_AMOUNT);
		m_AttendantAmount = field(fields, FIELD_ATTENDANT_AMOUNT);
		m_AnimalAmount = field(fields, FIELD_ANIMAL_AMOUNT);
		m_TripCommentExtract = field(fields, FIELD_TRIP_COMMENT);
		m_CustomerInternalID = field(fields, FIELD_CUSTOMER_INTERNAL_ID);
		m_DriverID = field(fields, FIELD_DRIVER_ID);
		m_AccountBalance = field(fields, FIELD_ACCOUNT_BALANCE);

		// the stored form carries the local state after the marker
		if (fields.length >= NUM_PROTOCOL_FIELDS + 1 + NUM_STORAGE_FIELDS
				&& STORAGE_MARKER.equals(fields[NUM_PROTOCOL_FIELDS]))
		{
			int i = NUM_PROTOCOL_FIELDS + 1;
			try
			{
				m_RenderState = Integer.parseInt(fields[i++]);
				m_RunId = Integer.parseInt(fields[i++]);
				i = parseStoredAddressState(m_AddressOneDO, fields, i);
				parseStoredAddressState(m_AddressTwoDO, fields, i);
			}
			catch (NumberFormatException e)
			{
				String msg = " **Error** stored MUW record has an invalid local state field: " + e.getMessage();
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
				{
					RMLogger.getInstance().log(this, msg, RMLogger.DEBUG_CAT_ERROR);
				}
				throw new WirelessClientException(msg);
			}
		}
	}

	/**
	 * Deep copy (end points and customer are copied too).
	 */
	public ManifestUnitOfWorkDO(MainAnchorPoint anchorPt, ManifestUnitOfWorkDO other)
	{
		this(other);
	}

	/**
	 * Deep copy.
	 */
	protected ManifestUnitOfWorkDO(ManifestUnitOfWorkDO other)
	{
		m_MUWkind = other.m_MUWkind;
		m_MUWInstanceId = other.m_MUWInstanceId;
		m_Comments = other.m_Comments;
		m_ApptTime = other.m_ApptTime;
		m_OutOfOrderReason = other.m_OutOfOrderReason;
		m_Id = other.m_Id;
		m_Flags = other.m_Flags;
		m_Options = other.m_Options;
		m_TripDate = other.m_TripDate;
		m_FundingSource = other.m_FundingSource;
		m_PaymentType = other.m_PaymentType;
		m_PaymentAmount = other.m_PaymentAmount;
		m_NumAttendants = other.m_NumAttendants;
		m_NumGuests = other.m_NumGuests;
		m_NumSvcAnimals = other.m_NumSvcAnimals;
		m_CustomerDO = new CustomerDO(other.m_CustomerDO);
		m_AddressOneDO = new AddressDO(other.m_AddressOneDO);
		m_AddressTwoDO = new AddressDO(other.m_AddressTwoDO);
		m_PickUpArrivePrompts = other.m_PickUpArrivePrompts;
		m_PickUpDepartPrompts = other.m_PickUpDepartPrompts;
		m_DropOffArrivePrompts = other.m_DropOffArrivePrompts;
		m_DropOffDepartPrompts = other.m_DropOffDepartPrompts;
		m_IconIDStop1 = other.m_IconIDStop1;
		m_IconIDStop2 = other.m_IconIDStop2;
		m_AdditionalInfo = other.m_AdditionalInfo;
		m_GuestAmount = other.m_GuestAmount;
		m_AttendantAmount = other.m_AttendantAmount;
		m_AnimalAmount = other.m_AnimalAmount;
		m_TripCommentExtract = other.m_TripCommentExtract;
		m_CustomerInternalID = other.m_CustomerInternalID;
		m_DriverID = other.m_DriverID;
		m_AccountBalance = other.m_AccountBalance;

		m_RenderState = other.m_RenderState;
		m_EventKind = other.m_EventKind;
		m_RunId = other.m_RunId;
		m_TargetID = other.m_TargetID;
		m_CompletedPromptListItems = other.m_CompletedPromptListItems == null ? null : other.m_CompletedPromptListItems.clone();
		m_PaymentTypeIDs = other.m_PaymentTypeIDs == null ? null : other.m_PaymentTypeIDs.clone();
		m_AmountedColl = other.m_AmountedColl == null ? null : other.m_AmountedColl.clone();
		m_AccountNumbers = other.m_AccountNumbers == null ? null : other.m_AccountNumbers.clone();
		m_SwipeCodes = other.m_SwipeCodes == null ? null : other.m_SwipeCodes.clone();
		m_PaymentStatus = other.m_PaymentStatus;
		m_ReturnCode = other.m_ReturnCode;
		m_NoShow = other.m_NoShow;
	}

	/**
	 * An empty unit of work with the given id and trip date.
	 */
	public ManifestUnitOfWorkDO(int id, String tripDate)
	{
		m_Id = id;
		m_TripDate = tripDate == null ? "" : tripDate;
		m_CustomerDO = new CustomerDO("", "", "", "", "");
		m_AddressOneDO = new AddressDO(true, m_Id, getMUWKey());
		m_AddressTwoDO = new AddressDO(false, m_Id, getMUWKey());
	}

	private static String field(String[] fields, int index)
	{
		if (index >= fields.length || fields[index] == null)
		{
			return "";
		}
		return fields[index];
	}

	private static void parseAddress(AddressDO address, String[] fields, int start)
	{
		address.m_StopTime = field(fields, start + ADDR_STOP_TIME);
		address.m_NoEarlierTime = field(fields, start + ADDR_NO_EARLIER_TIME);
		address.m_CommonName = field(fields, start + ADDR_COMMON_NAME);
		address.m_AddrLine1 = field(fields, start + ADDR_LINE_1);
		address.m_AddrLine2 = field(fields, start + ADDR_LINE_2);
		address.m_City = field(fields, start + ADDR_CITY);
		address.m_Zip = field(fields, start + ADDR_ZIP);
		address.m_Status = field(fields, start + ADDR_STATUS);
		address.m_SortOrder = field(fields, start + ADDR_SORT_ORDER);
		address.m_Latitude = field(fields, start + ADDR_LATITUDE);
		address.m_Longitude = field(fields, start + ADDR_LONGITUDE);
		address.m_Radius = field(fields, start + ADDR_RADIUS);
	}

	private static void appendAddress(StringBuffer sb, AddressDO address)
	{
		sb.append(address.m_StopTime).append('\u0006');
		sb.append(address.m_NoEarlierTime).append('\u0006');
		sb.append(address.m_CommonName).append('\u0006');
		sb.append(address.m_AddrLine1).append('\u0006');
		sb.append(address.m_AddrLine2).append('\u0006');
		sb.append(address.m_City).append('\u0006');
		sb.append(address.m_Zip).append('\u0006');
		sb.append(address.m_Status).append('\u0006');
		sb.append(address.m_SortOrder).append('\u0006');
		sb.append(address.m_Latitude).append('\u0006');
		sb.append(address.m_Longitude).append('\u0006');
		sb.append(address.m_Radius).append('\u0006');
	}

	private static int parseStoredAddressState(AddressDO address, String[] fields, int i)
	{
		address.m_PerformedTime = fields[i++];
		address.m_Odometer = fields[i++];
		address.m_ETA = fields[i++];
		address.m_VisibilityState = Integer.parseInt(fields[i++].trim()); // the stored copy ends in padding
		return i;
	}

	private static void appendStoredAddressState(StringBuffer sb, AddressDO address)
	{
		sb.append('\u0006').append(address.m_PerformedTime);
		sb.append('\u0006').append(address.m_Odometer);
		sb.append('\u0006').append(address.m_ETA);
		sb.append('\u0006').append(address.m_VisibilityState);
	}

	/**
	 * The record in protocol form, with the current values.
	 */
	public String getProtocolString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(m_MUWkind).append('\u0006');
		sb.append(m_Id).append('\u0006');
		sb.append(m_MUWInstanceId).append('\u0006');
		sb.append(Integer.toHexString(m_Flags)).append('\u0006');
		sb.append(m_TripDate).append('\u0006');
		sb.append(m_FundingSource).append('\u0006');
		sb.append(m_PaymentType).append('\u0006');
		sb.append(m_PaymentAmount).append('\u0006');
		sb.append(m_Comments).append('\u0006');
		sb.append(m_NumAttendants).append('\u0006');
		sb.append(m_NumGuests).append('\u0006');
		sb.append(m_ApptTime).append('\u0006');
		sb.append(m_CustomerDO.getProtocolString()).append('\u0006');
		appendAddress(sb, m_AddressOneDO);
		appendAddress(sb, m_AddressTwoDO);
		sb.append(m_NumSvcAnimals).append('\u0006');
		sb.append(m_AddressOneDO.m_NoLaterTime).append('\u0006');
		sb.append(m_AddressTwoDO.m_NoLaterTime).append('\u0006');
		sb.append(m_AddressOneDO.m_EndPointType).append('\u0006');
		sb.append(m_AddressTwoDO.m_EndPointType).append('\u0006');
		sb.append(m_PickUpArrivePrompts).append('\u0006');
		sb.append(m_PickUpDepartPrompts).append('\u0006');
		sb.append(m_DropOffArrivePrompts).append('\u0006');
		sb.append(m_DropOffDepartPrompts).append('\u0006');
		sb.append(Integer.toHexString(m_Options)).append('\u0006');
		sb.append(m_IconIDStop1).append('\u0006');
		sb.append(m_IconIDStop2).append('\u0006');
		sb.append(m_AdditionalInfo).append('\u0006');
		sb.append(m_GuestAmount).append('\u0006');
		sb.append(m_AttendantAmount).append('\u0006');
		sb.append(m_AnimalAmount).append('\u0006');
		sb.append(m_TripCommentExtract).append('\u0006');
		sb.append(m_CustomerInternalID).append('\u0006');
		sb.append(m_DriverID).append('\u0006');
		sb.append(m_AccountBalance).append('\u0006');
		sb.append(m_AddressOneDO.m_RouteName).append('\u0006');
		sb.append(m_AddressTwoDO.m_RouteName).append('\u0006');
		sb.append(m_AddressOneDO.m_AddressComments).append('\u0006');
		sb.append(m_AddressTwoDO.m_AddressComments).append('\u0006');
		sb.append(m_AddressOneDO.m_ExtraTitle).append('\u0006');
		sb.append(m_AddressOneDO.m_ExtraDetail).append('\u0006');
		sb.append(m_AddressTwoDO.m_ExtraTitle).append('\u0006');
		sb.append(m_AddressTwoDO.m_ExtraDetail);
		return sb.toString();
	}

	/**
	 * The protocol form followed by the local state; read back by the parse constructor.
	 */
	public String getProtocolStringForStorage()
	{
		StringBuffer sb = new StringBuffer(getProtocolString());
		sb.append('\u0006').append(STORAGE_MARKER);
		sb.append('\u0006').append(m_RenderState);
		sb.append('\u0006').append(getRunId());
		appendStoredAddressState(sb, m_AddressOneDO);
		appendStoredAddressState(sb, m_AddressTwoDO);
		return sb.toString();
	}

	public int getMUWKey()
	{
		return m_MUWkind + m_Id * 10;
	}

	public int getMUWKindInt()
	{
		return m_MUWkind;
	}

	public int getId()
	{
		return m_Id;
	}

	public void setInstanceID(int instanceID)
	{
		m_MUWInstanceId = instanceID;
	}

	public String getTripDate()
	{
		return m_TripDate;
	}

	public int getFlags()
	{
		return m_Flags;
	}

	public void setFlags(int flags)
	{
		m_Flags = flags;
	}

	public AddressDO getAddressOneDO()
	{
		return m_AddressOneDO;
	}

	public void setAddressOneDO(AddressDO addressOneDO)
	{
		m_AddressOneDO = addressOneDO;
	}

	public AddressDO getAddressTwoDO()
	{
		return m_AddressTwoDO;
	}

	public CustomerDO getCustomerDO()
	{
		return m_CustomerDO;
	}

	public String getComments()
	{
		return m_Comments;
	}

	public String getApptTime()
	{
		return m_ApptTime;
	}

	public String getFundingSource()
	{
		return m_FundingSource;
	}

	public void setFundingSource(String fundingSource)
	{
		m_FundingSource = fundingSource;
	}

	public String getTripCommentExtract()
	{
		return m_TripCommentExtract;
	}

	public String getCustomerInternalID()
	{
		return m_CustomerInternalID;
	}

	public String getDriverID()
	{
		return m_DriverID;
	}

	public String getAdditionalInfo()
	{
		return m_AdditionalInfo;
	}

	public void setTargetID(String targetID)
	{
		m_TargetID = targetID;
	}

	/**
	 * Trip comments, trip comment extract and both address comments, the non-empty ones one per
	 * line.
	 */
	public String getAllComments()
	{
		StringBuffer sb = new StringBuffer();
		String[] comments = { m_Comments, m_TripCommentExtract, m_AddressOneDO.getAddressComments(),
				m_AddressTwoDO.getAddressComments() };
		for (int i = 0; i < comments.length; i++)
		{
			if (comments[i].trim().length() > 0)
			{
				if (sb.length() > 0)
				{
					sb.append('\n');
				}
				sb.append(comments[i]);
			}
		}
		return sb.toString();
	}

	// ---- counts

	public int getNumAttendants()
	{
		return AddressDO.parseIntOrZero(m_NumAttendants);
	}

	public void setNumAttendants(int numAttendants)
	{
		m_NumAttendants = Integer.toString(numAttendants);
	}

	public boolean isNumAttendantsPresent()
	{
		return m_NumAttendants.length() != 0;
	}

	public int getNumGuests()
	{
		return AddressDO.parseIntOrZero(m_NumGuests);
	}

	public void setNumGuests(int numGuests)
	{
		m_NumGuests = Integer.toString(numGuests);
	}

	public boolean isNumGuestsPresent()
	{
		return m_NumGuests.length() != 0;
	}

	public int getNumSvcAnimals()
	{
		return AddressDO.parseIntOrZero(m_NumSvcAnimals);
	}

	public void setNumSvcAnimals(int numSvcAnimals)
	{
		m_NumSvcAnimals = Integer.toString(numSvcAnimals);
	}

	public boolean isNumSvcAnimalsPresent()
	{
		return m_NumSvcAnimals.length() != 0;
	}

	// ---- money

	public String getPaymentType()
	{
		return m_PaymentType;
	}

	public void setPaymentType(String paymentType)
	{
		m_PaymentType = paymentType;
	}

	public String getPaymentAmount()
	{
		return m_PaymentAmount;
	}

	public void setPaymentAmount(String paymentAmount)
	{
		m_PaymentAmount = paymentAmount;
	}

	/**
	 * The payment amount (cents) as "$d.cc"; empty when no amount is given.
	 */
	public String getPaymentAmountAsDisplayableDollars()
	{
		if (m_PaymentAmount.length() == 0)
		{
			return "";
		}
		return "$" + StringHelpers.convertFareToDollars(m_PaymentAmount);
	}

	public String getGuestAmount()
	{
		return m_GuestAmount;
	}

	public String getAttendantAmount()
	{
		return m_AttendantAmount;
	}

	public String getAnimalAmount()
	{
		return m_AnimalAmount;
	}

	public String getAccountBalance()
	{
		return m_AccountBalance;
	}

	public boolean isAccountDefault()
	{
		return (m_Options & OPTION_ACCOUNT_DEFAULT) != 0;
	}

	public boolean isDefaultPayTypeRequired()
	{
		return (m_Options & OPTION_DEFAULT_PAY_TYPE_REQUIRED) != 0;
	}

	public boolean isMultiFareV2()
	{
		return (m_Options & OPTION_MULTI_FARE_V2) != 0;
	}

	public boolean isMultiFareV3()
	{
		return (m_Options & OPTION_MULTI_FARE_V3) != 0;
	}

	public boolean isPaymentDeferredToDropoff()
	{
		return (m_Flags & FLAG_FARE_DEFERRED_TO_DROPOFF) != 0;
	}

	public void setPaymentDeferredToDropoff(boolean paymentDeferredToDropoff)
	{
		if (paymentDeferredToDropoff)
		{
			m_Flags |= FLAG_FARE_DEFERRED_TO_DROPOFF;
		}
		else
		{
			m_Flags &= ~FLAG_FARE_DEFERRED_TO_DROPOFF;
		}
	}

	public int[] getPaymentTypeIDs()
	{
		return m_PaymentTypeIDs;
	}

	public void setPaymentTypeIDs(int[] paymentTypeIDs)
	{
		m_PaymentTypeIDs = paymentTypeIDs;
	}

	public String[] getAmountedColl()
	{
		return m_AmountedColl;
	}

	public void setAmountedColl(String[] amountedColl)
	{
		m_AmountedColl = amountedColl;
	}

	public String[] getAccountNumbers()
	{
		return m_AccountNumbers;
	}

	public void setAccountNumbers(String[] accountNumbers)
	{
		m_AccountNumbers = accountNumbers;
	}

	public String[] getSwipeCodes()
	{
		return m_SwipeCodes;
	}

	public void setSwipeCodes(String[] swipeCodes)
	{
		m_SwipeCodes = swipeCodes;
	}

	/**
	 * Result of the external payment: 1 paid, 2 failed.
	 */
	public void setPaymentStatus(int paymentStatus)
	{
		m_PaymentStatus = paymentStatus;
	}

	public void setReturnCode(int returnCode)
	{
		m_ReturnCode = returnCode;
	}

	public void setNoShow(boolean noShow)
	{
		m_NoShow = noShow;
	}

	// ---- prompts

	public String getPickUpArrivePromptsString()
	{
		return m_PickUpArrivePrompts;
	}

	public String getPickUpDepartPromptsString()
	{
		return m_PickUpDepartPrompts;
	}

	public String getDropoffArrivePromptsString()
	{
		return m_DropOffArrivePrompts;
	}

	public String getDropOffDepartPromptsString()
	{
		return m_DropOffDepartPrompts;
	}

	public boolean areDropOffDepartPromptsArePresent()
	{
		return m_DropOffDepartPrompts.length() > 0;
	}

	public PromptsListItem[] getCompletedPromptListItems()
	{
		return m_CompletedPromptListItems;
	}

	public void setCompletedPromptListItems(PromptsListItem[] completedPromptListItems)
	{
		m_CompletedPromptListItems = completedPromptListItems;
	}

	public List<PromptContainer> getDepartPrompts()
	{
		return m_DepartPrompts;
	}

	public void setDepartPrompts(List<PromptContainer> departPrompts)
	{
		m_DepartPrompts = departPrompts;
	}

	// ---- action and display state

	/**
	 * Kind of the event being performed (ManifestUnitOfWorkEvent.EVENT_KIND_*).
	 */
	public int getEventKind()
	{
		return m_EventKind;
	}

	public void setEventKind(int eventKind)
	{
		m_EventKind = eventKind;
	}

	/**
	 * The context sent with the event: the out-of-order reason key, if one was chosen.
	 */
	public String getContextAsString()
	{
		return m_OutOfOrderReason == null ? "" : m_OutOfOrderReason;
	}

	public int getRenderState()
	{
		return m_RenderState;
	}

	public void setRenderState(int renderState)
	{
		m_RenderState = renderState;
	}

	public int getRunId()
	{
		return m_RunId;
	}

	public void setRunId(int runId)
	{
		m_RunId = runId;
	}

	public String getETAaddress1()
	{
		return m_AddressOneDO.getETA();
	}

	public void setETAaddress1(String eta)
	{
		m_AddressOneDO.setETA(eta);
	}

	public String getETAaddress2()
	{
		return m_AddressTwoDO.getETA();
	}

	public void setETAaddress2(String eta)
	{
		m_AddressTwoDO.setETA(eta);
	}

	/**
	 * Icon override for stop 1; negative when none is given.
	 */
	public int getIconIDstop1()
	{
		return m_IconIDStop1.length() == 0 ? -1 : Integer.parseInt(m_IconIDStop1);
	}

	public int getIconIDstop2()
	{
		return m_IconIDStop2.length() == 0 ? -1 : Integer.parseInt(m_IconIDStop2);
	}

	public boolean isMUWNoPart1()
	{
		return (m_Options & OPTION_NO_PART1) != 0;
	}

	public boolean isAllVisible()
	{
		return (isMUWNoPart1() || m_AddressOneDO.getVisibilityState() == 1) && m_AddressTwoDO.getVisibilityState() == 1;
	}

	public boolean isAllInvisible()
	{
		return (isMUWNoPart1() || m_AddressOneDO.getVisibilityState() == 2) && m_AddressTwoDO.getVisibilityState() == 2;
	}

	/**
	 * True once work on it has started (an end point arrived at or performed) and the drop-off is
	 * not finished.
	 */
	public boolean isProcessing()
	{
		int dropOffStatus = m_AddressTwoDO.getStatus();
		if (dropOffStatus == 2 || dropOffStatus == 3)
		{
			return false;
		}
		return dropOffStatus != 0 || (!isMUWNoPart1() && m_AddressOneDO.getStatus() != 0);
	}

	public boolean isSingleButtonPerform()
	{
		return (m_Options & OPTION_SINGLE_BUTTON_PERFORM) != 0;
	}

	public boolean isManifestActionButtonHidden()
	{
		return (m_Options & OPTION_ACTION_BUTTON_HIDDEN) != 0;
	}

	public boolean isNoDetail()
	{
		return (m_Options & OPTION_NO_DETAIL) != 0;
	}

	public boolean promptForOdometer()
	{
		return (m_Options & OPTION_PROMPT_FOR_ODOMETER) != 0;
	}

	public boolean isScheduleAdherenceProvided()
	{
		return (m_Options & OPTION_SCHEDULE_ADHERENCE) != 0;
	}

	public boolean isMUWneverPerformedBefore()
	{
		return (m_Options & OPTION_NEVER_PERFORMED_BEFORE) != 0;
	}

	public boolean isPart1Optional()
	{
		return (m_Flags & FLAG_PART1_OPTIONAL) != 0;
	}

	public boolean isPart2Optional()
	{
		return (m_Flags & FLAG_PART2_OPTIONAL) != 0;
	}

	public boolean isFlagDriverOptedInPart1()
	{
		return (m_Flags & FLAG_DRIVER_OPTED_IN_PART1) != 0;
	}

	public void setDriverOptedInPart1(boolean optedIn)
	{
		if (optedIn)
		{
			m_Flags |= FLAG_DRIVER_OPTED_IN_PART1;
		}
		else
		{
			m_Flags &= ~FLAG_DRIVER_OPTED_IN_PART1;
		}
	}

	public boolean isFlagDriverOptedInPart2()
	{
		return (m_Flags & FLAG_DRIVER_OPTED_IN_PART2) != 0;
	}

	public void setDriverOptedInPart2(boolean optedIn)
	{
		if (optedIn)
		{
			m_Flags |= FLAG_DRIVER_OPTED_IN_PART2;
		}
		else
		{
			m_Flags &= ~FLAG_DRIVER_OPTED_IN_PART2;
		}
	}

	/**
	 * True if the driver has opted in to either part.
	 */
	public boolean isStopOptedIn()
	{
		return (m_Flags & (FLAG_DRIVER_OPTED_IN_PART1 | FLAG_DRIVER_OPTED_IN_PART2)) != 0;
	}

	// ---- fixed route

	public boolean isFixedRouteRun()
	{
		return m_MUWkind == KIND_FIXED_ROUTE_RUN;
	}

	public boolean isFixedRouteMuw()
	{
		return m_MUWkind == KIND_FIXED_ROUTE_STOP;
	}

	public boolean isFixedRouteStopOrTrip()
	{
		return m_MUWkind == KIND_FIXED_ROUTE_STOP || m_MUWkind == KIND_FIXED_ROUTE_TRIP;
	}

	public boolean isRoute()
	{
		return m_MUWkind == KIND_ROUTE;
	}

	/**
	 * The last group of digits in the name, e.g. "Bus 1234" gives 1234.
	 * @throws NumberFormatException if the name holds no digits
	 */
	public int parseVehicleNumberFromName(String name)
	{
		int end = name.length();
		while (end > 0 && !Character.isDigit(name.charAt(end - 1)))
		{
			end--;
		}
		int start = end;
		while (start > 0 && Character.isDigit(name.charAt(start - 1)))
		{
			start--;
		}
		return Integer.parseInt(name.substring(start, end));
	}

	// ---- text

	public String getKindString()
	{
		switch (m_MUWkind)
		{
			case KIND_TRIP:
				return "Trip";
			case KIND_ROUTE:
				return "Route";
			case 2:
				return "Route Stop";
			case KIND_FIXED_ROUTE_STOP:
				return "Fixed Route Stop";
			case KIND_FIXED_ROUTE_RUN:
				return "Fixed Route Run";
			case KIND_FIXED_ROUTE_TRIP:
				return "Fixed Route Trip";
			case 12:
				return "Layover";
			case 13:
				return "Fleet Stop";
			case 14:
				return "Work Order";
			default:
				return "Kind " + m_MUWkind;
		}
	}

	/**
	 * The customer's name, or the kind when there is none.
	 */
	public String getColloquialName()
	{
		String name = m_CustomerDO.getName().trim();
		if (name.length() > 0)
		{
			return name;
		}
		return getKindString();
	}

	/**
	 * "HH:MM - HH:MM" from the two stop times (only the drop-off time without part 1).
	 */
	public String getColloquialTimeRange()
	{
		if (isMUWNoPart1())
		{
			return m_AddressTwoDO.getFormattedStopTime();
		}
		return m_AddressOneDO.getFormattedStopTime() + " - " + m_AddressTwoDO.getFormattedStopTime();
	}

	/**
	 * The details text for one of the end points.
	 */
	public String getDetailString(AddressDO endPoint)
	{
		StringBuffer sb = new StringBuffer();
		appendDetail(sb, "Name", m_CustomerDO.getName().trim());
		appendDetail(sb, "Phone", m_CustomerDO.getFormattedPhoneNum());
		appendDetail(sb, "Mobility", m_CustomerDO.getMobility());
		appendDetail(sb, "Assistance", m_CustomerDO.getAssistance());
		appendDetail(sb, "Appt Time", m_ApptTime);
		appendDetail(sb, endPoint.isPickup() ? "Pick-up" : "Drop-off", endPoint.getFormattedStopTime());
		appendDetail(sb, "Window", endPoint.getNoEarlierTime().length() > 0 || endPoint.getNoLaterTime().length() > 0
				? endPoint.getNoEarlierTime() + " - " + endPoint.getNoLaterTime() : "");
		appendDetail(sb, "Place", endPoint.getCommonName());
		appendDetail(sb, "Address", (endPoint.getAddrLine1() + " " + endPoint.getAddrLine2()).trim());
		appendDetail(sb, "City", (endPoint.getCity() + " " + endPoint.getZip()).trim());
		appendDetail(sb, "Funding Source", m_FundingSource);
		appendDetail(sb, "Fare", getPaymentAmountAsDisplayableDollars());
		if (isNumGuestsPresent())
		{
			appendDetail(sb, "Guests", m_NumGuests);
		}
		if (isNumAttendantsPresent())
		{
			appendDetail(sb, "Attendants", m_NumAttendants);
		}
		if (isNumSvcAnimalsPresent())
		{
			appendDetail(sb, "Service Animals", m_NumSvcAnimals);
		}
		appendDetail(sb, "Comments", m_Comments);
		appendDetail(sb, "Trip Comment", m_TripCommentExtract);
		appendDetail(sb, "Address Comments", endPoint.getAddressComments());
		if (endPoint.getExtraTitle().length() > 0 || endPoint.getExtraDetail().length() > 0)
		{
			appendDetail(sb, endPoint.getExtraTitle().length() > 0 ? endPoint.getExtraTitle() : "Detail",
					endPoint.getExtraDetail());
		}
		return sb.toString();
	}

	private static void appendDetail(StringBuffer sb, String label, String value)
	{
		if (value == null || value.trim().length() == 0)
		{
			return;
		}
		if (sb.length() > 0)
		{
			sb.append('\n');
		}
		sb.append(label);
		sb.append(": ");
		sb.append(value);
	}

	/**
	 * One line naming the unit of work, for logs.
	 */
	public String simpleToString()
	{
		return "MUW " + getKindString() + " id " + m_Id + " key " + getMUWKey() + " run " + getRunId()
				+ " (" + getColloquialTimeRange() + ") " + m_AddressOneDO.getCommonName() + " -> "
				+ m_AddressTwoDO.getCommonName();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("ManifestUnitOfWorkDO(");
		sb.append(" kind: ");
		sb.append(m_MUWkind);
		sb.append(" id: ");
		sb.append(m_Id);
		sb.append(" key: ");
		sb.append(getMUWKey());
		sb.append(" instance: ");
		sb.append(m_MUWInstanceId);
		sb.append(" flags: ");
		sb.append(Integer.toHexString(m_Flags));
		sb.append(" options: ");
		sb.append(Integer.toHexString(m_Options));
		sb.append(" trip date: ");
		sb.append(m_TripDate);
		sb.append(" render state: ");
		sb.append(m_RenderState);
		sb.append(" event kind: ");
		sb.append(m_EventKind);
		sb.append(" run: ");
		sb.append(getRunId());
		sb.append(" target: ");
		sb.append(m_TargetID);
		sb.append(" payment status/return code: ");
		sb.append(m_PaymentStatus);
		sb.append('/');
		sb.append(m_ReturnCode);
		sb.append(" no-show in pay app: ");
		sb.append(m_NoShow);
		if (m_PaymentTypeIDs != null)
		{
			sb.append(" payments: ");
			for (int i = 0; i < m_PaymentTypeIDs.length; i++)
			{
				sb.append(m_PaymentTypeIDs[i]);
				sb.append('=');
				sb.append(m_AmountedColl != null && i < m_AmountedColl.length ? m_AmountedColl[i] : "");
				sb.append(';');
			}
		}
		sb.append(" payment type: ");
		sb.append(m_PaymentType);
		sb.append(" amount: ");
		sb.append(m_PaymentAmount);
		sb.append(" attendants/guests/animals: ");
		sb.append(m_NumAttendants);
		sb.append('/');
		sb.append(m_NumGuests);
		sb.append('/');
		sb.append(m_NumSvcAnimals);
		sb.append(" appt: ");
		sb.append(m_ApptTime);
		sb.append(" comments: ");
		sb.append(m_Comments);
		sb.append(' ');
		sb.append(m_CustomerDO);
		sb.append(" address one: ");
		sb.append(m_AddressOneDO);
		sb.append(" address two: ");
		sb.append(m_AddressTwoDO);
		sb.append(" )");
		return sb.toString();
	}
}
