/*
 * Base for mail messages kept as byte arrays, each carrying one of three type codes: canned,
 * dispatch or dispatch response. getMessageObject reads the leading int of a stored record and
 * passes the whole record to the matching subclass constructor, which reads its fields again from
 * the start. The type-dependent methods switch on m_iMsgType and cast this to the subclass for
 * that code, so a subclass must set the code that matches its own class. Subclasses supply
 * toByteArray, whose first int must be the type code for getMessageObject to read it back.
 */
package com.quatelin.mdcclient.permanentstorage.mailmessages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.rms.RMSPersistableDO;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractMailMessageDO implements RMSPersistableDO
{
	/**
	 * Type codes are written as the first int of each record, so these values must match what
	 * toByteArray writes.
	 */
	public static final int CANNED_MSG = 0;
	public static final int DISPATCH_MSG = 1;
	public static final int DISPATCH_RESP_MSG = 2;
	
	protected int m_iMsgId = 0;
	protected long m_lDate = 0;
	protected int m_iMsgType = 0;
	protected boolean m_Unread = true;
	/**
	 * Static, so every instance shares the anchor last passed to getMessageObject.
	 */
	private static MainAnchorPoint m_AnchorPt;
	
	/** Default UI list index for this item */
	public int m_Index =0;
	
	/**
	 * Fallback text that getMessageText returns for unknown type codes; CannedMessageDO also
	 * returns it when no canned item is found.
	 */
	protected String oMessage ="";
	
	protected AbstractMailMessageDO()
	{
	}
	
	/**
	 * Decimal text of the numeric id; getRequestID returns this same string.
	 */
	public String getMessageID()
	{
		return Integer.toString(m_iMsgId);
	}
	
	public int getMessageIDAsInt()
	{
		return m_iMsgId;
	}

	public int getMessageType()
	{
		return m_iMsgType;
	}
	
	public String getRequestID()
	{
		return getMessageID();
	}
	
	public long getDateLong()
	{
		return m_lDate;
	}
	
	public String getDateString()
	{
		// Date.toString gives the date in its default format and the JVM's default time zone.
		return (new Date(m_lDate)).toString();
	}
	
	public void markAsRead()
	{
		m_Unread = false;
	}
	
	public boolean isUnread()
	{
		return m_Unread;
	}
	
	public static AbstractMailMessageDO getMessageObject(MainAnchorPoint mainAnchor, byte[] bytes)
	{
		// Set before parsing, so even a record that is rejected changes the shared anchor.
		m_AnchorPt = mainAnchor;

		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			// Only the first four bytes are read here; a shorter array throws EOFException, which
			// is an IOException, and the method returns null.
			int iMsgType = dis.readInt();
			
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
			{
				RMLogger.getInstance().log(AbstractMailMessageDO.class, "The message type as extracted from our byte array is: " + iMsgType, RMLogger.DEBUG_CAT_FLOW);
			}
			
			
			if (iMsgType == CANNED_MSG)
			{
				return new CannedMessageDO(m_AnchorPt, bytes);
			}
			else if (iMsgType == DISPATCH_MSG)
			{
				return new DispatchMessageDO(m_AnchorPt, bytes);
			}
			else if (iMsgType == DISPATCH_RESP_MSG)
			{
				return new DispatchResponseMessageDO(m_AnchorPt, bytes);
			}
			else
			{			
				// An unrecognized code gives null rather than an exception, so callers must check
				// for null.
				return null;
			}
		}
		catch (IOException e)
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0L)
			{
				RMLogger.getInstance().log(AbstractMailMessageDO.class, "Caught IOException in AbstractMailMessageDO(byte[]).", RMLogger.DEBUG_CAT_WARN);
			}
		}
		return null;
	}
	
	@Override
	public abstract byte[] toByteArray() throws IOException;
	
	public boolean isInbound()
	{
		// Dispatch and dispatch response both count as inbound; canned and unknown codes do not.
		switch (m_iMsgType)
		{
			case DISPATCH_MSG:
			{
				return true;
			}
			case DISPATCH_RESP_MSG:
			{
				return true;
			}
		}
		return false;
		
	}
	
	public String getStatusValue()
	{
		String value = "";
		// Only a dispatch message that needs a response and has not been answered yields "X";
		// every other case gives "".
		switch(m_iMsgType)
		{
			case CANNED_MSG:
			{
				break;
			}
			case DISPATCH_MSG:
			{
				DispatchMessageDO dispatchMsg = (DispatchMessageDO) this;
				if (dispatchMsg.isResponseRequired())
				{
					if (dispatchMsg.isAnswered())
					{
						value = "";
					}
					else
					{
						value = "X";
					}
				}
				break;
			}
			case DISPATCH_RESP_MSG:
			{
				break;
			}
			default:
			{
				break;
			}
		}
		return value;
	}
	
	public String getMessageText()
	{
		// The casts rely on m_iMsgType matching the class; a CannedMessageDO built from text keeps
		// the default code 0, CANNED_MSG, and so reaches getCannedMessageString.
		switch(m_iMsgType)
		{
			case CANNED_MSG:
			{
				return ((CannedMessageDO) this).getCannedMessageString();
			}
			case DISPATCH_MSG:
			{
				return ((DispatchMessageDO) this).getMessageText();
			}
			case DISPATCH_RESP_MSG:
			{
				return "";
			}
			default:
			{
				return oMessage;
			}
		}
	}
	
	/**
	 * Returns the string representation that can be displayed to the user.
	 */                             
	@Override
	public String toString()
	{
		// Only the time of day is shown, so messages from different days at the same time print
		// the same date line.
		DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		StringBuffer sb = new StringBuffer();
		sb.append("Date: " + formatter.format(new Date(m_lDate)) + "\n");
		sb.append("Type: ");
		switch(getMessageType())
		{
			case CANNED_MSG:
			{
				CannedMessageDO msg = (CannedMessageDO) this;
				sb.append("Canned Message\n");
				sb.append("Body: \n");
				sb.append(msg.getCannedMessageString());
				break;
			}
			case DISPATCH_MSG:
			{
				DispatchMessageDO msg = (DispatchMessageDO) this;
				sb.append("Dispatch Message\n");
				sb.append("Popup: ");
				if (msg.isPopup())
				{
					sb.append("[X]\n");
				}
				else
				{
					sb.append("[ ]\n");
				}
				sb.append("Req: ");
				if (msg.isResponseRequired())
				{
					if (msg.isYesNoResponse())
					{
						sb.append("Yes/No ");
					}
					else
					{
						sb.append("Response ");
					}
					sb.append("Question");
				}
				else
				{
					sb.append("Notification");
				}
				sb.append("\n");
				sb.append("Status: ");
				if (!msg.isAnswered())
				{
					sb.append("Requires Response");
				}
				else
				{
					// 0 is shown as an OK reply and YES and NO as answers; any other value prints
					// '?'.
					switch (msg.getAnswer())
					{
						case 0: // OK
						{
							sb.append("Responded 'OK'");
							break;
						}
						case DispatchMessageDO.YES: // YES
						{
							sb.append("Answered 'YES'");
							break;
						}
						case DispatchMessageDO.NO: // NO
						{
							sb.append("Answered 'NO'");
							break;
						}
						default:
						{
							sb.append("Responded '?'");
							break;
						}
					}
				}
				sb.append("\n");
				sb.append("Body: \n");
				sb.append(msg.getMessageText());
				break;
			}
			case DISPATCH_RESP_MSG:
			{
				DispatchResponseMessageDO msg = (DispatchResponseMessageDO) this;
				sb.append("Response Message\n");
				sb.append(msg.getMessageText());
				break;
			}
			default:
			{
				sb.append("Unknown Message Type");
				break;
			}
		}
		
		return sb.toString();
	}
}
