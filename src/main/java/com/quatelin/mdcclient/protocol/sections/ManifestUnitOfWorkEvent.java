/*
 * Holds one event on a manifest unit of work (kind, ID, event kind, flags, context, fare data,
 * passenger counts and optional prompt answers) and turns it into one protocol section string.
 * Constructors and setters fill the fields, and formatProtocolSection reads them all in a fixed
 * order. Fields are separated by the info-section field separator, and list entries by the
 * sub-section separator. Event flags are a bit mask built up by the flag setters and sent in
 * hexadecimal. Account numbers and swipe codes are written only when the record manager holds this
 * unit of work as multi-fare V3, and each call logs a one-line summary.
 */
package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public class ManifestUnitOfWorkEvent extends BaseInfo
{
	// What kind of event happened on this unit of work?
	public static final int EVENT_KIND_ARRIVE = 1;
	public static final int EVENT_KIND_DEPART = 2;
	public static final int EVENT_KIND_NOSHOW = 3;
	public static final int EVENT_KIND_EXTRA_BUTTON = 4;
	public static final int EVENT_KIND_CANCEL_NOSHOW_REQUEST = 5;
	public static final int EVENT_KIND_AUTO_DEPART = 6;
	public static final int MACKIND_DRIVER_OPT_IN = 7;
	public static final int MACKIND_DRIVER_OPT_OUT = 8;

	// Event Flags
	public static final int EVENT_FLAG_INSIDE_CIRCLE = 2;
	/**
	 * Each flag value is a separate bit, as are PERTAINS_TO_SECOND_MANIFEST_LINE (1) and
	 * FARE_DEFERRED_TO_DROPOFF (32), so they can all be set in m_EventFlags at the same time.
	 */
	public static final int EVENT_FLAG_OUTSIDE_CIRCLE = 4;
	
	// Pertains to 2nd manifest line
	public static final int PERTAINS_TO_SECOND_MANIFEST_LINE = 1;	
	
	// Fare
	public static final int FARE_DEFERRED_TO_DROPOFF = 32; 
	
	private int m_MUWKind = 0;
	private int m_MUWID = 0;
	private int m_EventKind = 0;

	/**
	 * Only the flag setters change this mask, and it is written in hex, so flags 1 and 32 together
	 * go out as "21".
	 */
	private int m_EventFlags = 0;
	public String m_EventContext = null;
	public String m_PaymentTypeID = null;
	public String m_AmountCollected = null;
	public String m_NumAttendants = null;
	public String m_NumGuests = null;
	public String m_NumSvcAnimals = null;
	
	
	/** Null unless the event carries prompt answers */
	public PromptsListItem[] m_Prompts = null;
	
	/** The multi-fare members below are null when multi-fare isn't used */
	private int[] m_PaymentTypeIDs = null;
	/**
	 * Kept in step with m_PaymentTypeIDs by index: formatProtocolSection reads an amount at each
	 * index whose payment type ID is not Integer.MAX_VALUE, so this array must be at least as long
	 * as the IDs array.
	 */
	private String[] m_AmountedColl = null;
	/**
	 * Account numbers pair by index with m_SwipeCodes, and both are written only for multi-fare V3
	 * units of work.
	 */
	private String[] m_AccountNumbers = null;
	private String[] m_SwipeCodes = null;

	/** Default constructor */
	public ManifestUnitOfWorkEvent()
	{
	}

	/**
	 * Single-fare form: the payment type and the amount go out as two separate fields, and the
	 * multi-fare arrays stay null so formatProtocolSection takes its single-fare branch.
	 */
	public ManifestUnitOfWorkEvent(int iMUWKind, int iMUWID, int iEventKind, String eventContext,	String sPaymentTypeID, String sAmountCollected, String sNumAittendants, String sNumGuests, String sNumSvcAnimals)
	{
		m_MUWKind = iMUWKind;
		m_MUWID = iMUWID;
		m_EventKind = iEventKind;
		m_EventContext = eventContext;
		m_PaymentTypeID = sPaymentTypeID;
		m_AmountCollected = sAmountCollected;
		m_NumAttendants = sNumAittendants;
		m_NumGuests = sNumGuests;
		m_NumSvcAnimals = sNumSvcAnimals;
	}

	/**
	 * Same as the single-fare constructor, but also attaches prompt answers, which get their own
	 * field after the service-animal count.
	 */
	public ManifestUnitOfWorkEvent(int iMUWKind, int iMUWID, int iEventKind, String eventContext,	String sPaymentTypeID, String sAmountCollected, String sNumAittendants, String sNumGuests, String sNumSvcAnimals, com.quatelin.mdcclient.framework.listitem.PromptsListItem[] oPrompts)
	{
		m_MUWKind = iMUWKind;
		m_MUWID = iMUWID;
		m_EventKind = iEventKind;
		m_EventContext = eventContext;
		m_PaymentTypeID = sPaymentTypeID;
		m_AmountCollected = sAmountCollected;
		m_NumAttendants = sNumAittendants;
		m_NumGuests = sNumGuests;
		m_NumSvcAnimals = sNumSvcAnimals;
		m_Prompts = oPrompts;
	}

	//Multi fare constructor
	public ManifestUnitOfWorkEvent(int iMUWKind, int iMUWID, int iEventKind, String eventContext, int[] sPaymentTypeIDs, String[] sAmountedCollected, String sNumAittendants, String sNumGuests, String sNumSvcAnimals)
	{
		// A non-null m_PaymentTypeIDs makes formatProtocolSection write the ID list and the amount
		// list instead of the single payment type and amount.
		this.m_MUWKind = iMUWKind;
		this.m_MUWID = iMUWID;
		this.m_EventKind = iEventKind;
		this.m_EventContext = eventContext;
		this.m_PaymentTypeIDs = sPaymentTypeIDs;
		this.m_AmountedColl = sAmountedCollected;
		this.m_NumAttendants = sNumAittendants;
		this.m_NumGuests = sNumGuests;
		this.m_NumSvcAnimals = sNumSvcAnimals;
	}

	/**
	 * @see com.quatelin.mdcclient.protocol.sections.BaseInfo#formatProtocolSection()
	 */
	public String formatProtocolSection()
	{	
		StringBuffer sb = new StringBuffer();
		String AmntColStr = new String();
		String PayIDStr = new String();
		String AcctStr = new String();		
		String SwipeStr = new String();
		String PromptStr = new String() ;
		
		// The first five fields are always kind, ID, event kind, hex flags and context. A null
		// context is appended as the text "null".
		sb.append(Integer.toString(m_MUWKind));
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(Integer.toString(m_MUWID));
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(Integer.toString(m_EventKind));
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(Integer.toHexString(m_EventFlags));
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(m_EventContext);
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		
		if(m_PaymentTypeIDs != null) //Multi fare is used. Integer.MAX_VALUE ID stands for No Fare.
		{
			int Index =0;
			// Writes one sub-field for each ID and leaves it empty for a no-fare ID, but keeps the
			// separator so positions line up with the amounts; for example, IDs {3, MAX_VALUE, 5}
			// give "3", "", "5".
			for(Index =0; Index< m_PaymentTypeIDs.length; Index ++)
			{
				if(m_PaymentTypeIDs[Index] != Integer.MAX_VALUE)
				{
					sb.append(m_PaymentTypeIDs[Index]);
					PayIDStr = PayIDStr + m_PaymentTypeIDs[Index]+" "; 
				}
				else
				{
					PayIDStr = PayIDStr + ", ";
				}
				if(Index < m_PaymentTypeIDs.length - 1)
					sb.append(MessageFormatter.SSP_InfoSubSecSep);
			}
			
			sb.append(MessageFormatter.FSP_InfoSecFieldSep);
			// The amounts use the same skip rule, keyed on the payment type ID, so an amount at a
			// no-fare position is never written even when it is present.
			for(Index =0; Index< m_PaymentTypeIDs.length; Index ++)
			{
				if(m_PaymentTypeIDs[Index] != Integer.MAX_VALUE)
				{
					sb.append(m_AmountedColl[Index]);
					AmntColStr = AmntColStr + m_AmountedColl[Index]+" "; 
				}
				else
				{
					AmntColStr = AmntColStr + ", ";
				}
				// The separator count here follows m_AmountedColl.length while the loop runs over
				// the IDs, so the two arrays are expected to be the same length.
				if(Index < m_AmountedColl.length - 1)
					sb.append(MessageFormatter.SSP_InfoSubSecSep);
			}	
		}
		else
		{
			// A null payment type becomes an empty field, while a null amount is written as the
			// text "null".
			sb.append(m_PaymentTypeID == null? "" : m_PaymentTypeID);
			sb.append(MessageFormatter.FSP_InfoSecFieldSep);
			sb.append(m_AmountCollected);
		}
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(m_NumAttendants);
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(m_NumGuests);
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(m_NumSvcAnimals);
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		
		//Prompts data section
		if ( m_Prompts != null )
		{
			// A null prompt adds an empty value plus a sub-section separator. The deleteCharAt
			// afterwards removes one final character, which after a trailing null prompt is that
			// separator.
			for ( int i = 0; i < m_Prompts.length; i ++ )
			{
				if ( m_Prompts[i] == null )
				{
					sb.append("");
					sb.append(MessageFormatter.SSP_InfoSubSecSep);
				}
				else
				{
					sb.append(m_Prompts[i].enteredValueToProtocolString());
					PromptStr = PromptStr + m_Prompts[i].toString()+" ";
				}
			}
			//Delete trailing delimiter
			sb.deleteCharAt(sb.length()-1);
		}
		// The account field separator is always written. The field stays empty unless the stored
		// unit of work is multi-fare V3 and account numbers are set.
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		if(MUW_RecordManager.getInstance().getMUW(m_MUWID, m_MUWKind) != null
				&& MUW_RecordManager.getInstance().getMUW(m_MUWID, m_MUWKind).isMultiFareV3())
		{
			if(m_AccountNumbers != null)
			{
				//Building string of account number
				//Building string of swipe count
				for (int i =0 ; i < m_AccountNumbers.length; i++)
				{
					// A null account leaves its slot empty but keeps its separator. A present
					// account gets a tab and its swipe code when swipe codes are set, with 1
					// written for a missing code; for example, accounts {"A","B"} with codes
					// {"2",null} give "A\t2" and "B\t1".
					if(m_AccountNumbers[i] != null)
					{
						sb.append(m_AccountNumbers[i]);
						AcctStr = AcctStr + m_AccountNumbers[i];
						if (m_SwipeCodes != null)
						{
							if (m_SwipeCodes[i] != null)
							{
								sb.append('\t'); 
								sb.append(m_SwipeCodes[i]);
								SwipeStr = SwipeStr + m_SwipeCodes[i] + " ";
							}
							else
							{
								sb.append('\t');
								sb.append(1);
							}
						}
					}
					if(i < m_AccountNumbers.length - 1)
						sb.append(MessageFormatter.SSP_InfoSubSecSep);
				}
			}
		}
		
		// PayIDStr, AmntColStr, AcctStr, SwipeStr and PromptStr are built alongside the buffer
		// only for this log line.
		RMLogger.getInstance().f(this, "MUWKind: " +this.m_MUWKind+ ", MUW ID: "+this.m_MUWID + ", Event Kind: "+ this.m_EventKind+ ", Event Flags: "+this.m_EventFlags + ", Event Context: "+this.m_EventContext +", PaymentTypeID: "+this.m_PaymentTypeID
				+", AmountCollected: " + this.m_AmountCollected + ", NumAttendants: "+ this.m_NumAttendants + ", NumGuests: "+this.m_NumGuests+ ", NumSvcAnimals: "+this.m_NumSvcAnimals
				+", Prompts: "+ PromptStr + ", PaymentTypeIDs: "+ PayIDStr +", AmountedCollected "+ AmntColStr + ", AccountNumbers "+ AcctStr+ ", SwipeCodes "+SwipeStr);

		return sb.toString();
	}

	/**
	 * Sets or clears only bit 32 and leaves the other flags as they are.
	 */
	public void setPaymentDeferredToDropoff(boolean paymentDeferredToDropoff)
	{
		if (paymentDeferredToDropoff)
			m_EventFlags |= FARE_DEFERRED_TO_DROPOFF;
		else
			// make sure bit is now cleared
			m_EventFlags &= ~FARE_DEFERRED_TO_DROPOFF;
	}

	public void setEventContext(String eventContext)
	{
		this.m_EventContext = eventContext;
	}

	public void setEventKind(int nEventKind)
	{
		m_EventKind = nEventKind;
	}
	
	/**
	 * Sets or clears only bit 1 and leaves the other flags as they are.
	 */
	public void setPertainsToSecondManifestLine(boolean isSecondManifestLine)
	{
		if(isSecondManifestLine)
			m_EventFlags |= PERTAINS_TO_SECOND_MANIFEST_LINE;
		else
			m_EventFlags &= ~PERTAINS_TO_SECOND_MANIFEST_LINE;
	}

	/**
	 * No method clears this bit, so once set it stays set for the life of the object.
	 */
	public void setEventOccuredInsideCircle()
	{
		m_EventFlags |= EVENT_FLAG_INSIDE_CIRCLE;
	}

	public void setEventOccuredOutsideCircle()
	{
		m_EventFlags |= EVENT_FLAG_OUTSIDE_CIRCLE;
	}

	public int getMUWID()
	{
		return m_MUWID;
	}
	
	/**
	 * Packs kind and ID into one int as kind + ID * 10; for example, kind 2 with ID 57 gives 572.
	 * Keys stay distinct only while the kind is between 0 and 9.
	 */
	public int getMUWKey(){
		return m_MUWKind + m_MUWID * 10;
	}
	
	
	/**
	 * Returns the stored array itself, so a caller's changes to it affect what is later
	 * serialized.
	 */
	public int[] getPaymentTypeIDs() {
		return m_PaymentTypeIDs;
	}

	public void setPaymentTypeIDs(int[] paymentTypeIDs) {
		this.m_PaymentTypeIDs = paymentTypeIDs;
	}

	public String[] getAmountedColl() {
		return m_AmountedColl;
	}

	public void setAmountedColl(String[] amountedColl) {
		m_AmountedColl = amountedColl;
	}

	public String[] getAccountNumbers() {
		return m_AccountNumbers;
	}

	public void setAccountNumbers(String[] accountNumbers) {
		m_AccountNumbers = accountNumbers;
	}

	public void setSwipeCodes(String[] swipeCodes) {
		m_SwipeCodes = swipeCodes;
	}

	public String[] getSwipeCodes() {
		return m_SwipeCodes;
	}

}
