package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.EchoDebugIgnore;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

/**
 * Basic abstract class for all outgoing messages.
 */
public abstract class AbstractMessage
        implements EchoDebugIgnore
{

    protected MainAnchorPoint   m_AnchorPt; //Reference to anchor point

    protected boolean bResend = true;

    /**
     * First time the message was sent
     */
	private long m_FirstSent = 0;

    /**
     * Last time the message was sent
     */
	private long m_LastSent = 0;
	
    /**
     * Flag indicating whether or not the message should be sent immediately
     */
    protected boolean bRequiresImmediateSend ;

    /**
     * Flag indicating whether or not the message has to wait for a response
     */
    protected boolean bRequiresResponse ;

    /**
     * Flag indicating whether or not the message requires an ACK
     */
    protected boolean bRequiresACK ;

    /**
     * The message's header info.
     */
    protected HeaderInfo m_HeaderInfo = null ;

    protected String m_OriginalFormattedMsg = "";

	/**
	 * The size of our expected received ack message
	 */
	protected int m_ResponseMessageSize = 0;

	/**
	 * The payload we're eventually going to send
	 */
	protected String m_Payload;
	
	/**
	 * Whether or not the message has GPS info
	 */
	protected boolean bHasGPS;
	
	/**
	 * the data to fill in the gps info segment
	 */
    protected GPSInfo m_GPSInfo = null;
	
	/**
    * Returns the expected size of our response message;
	*/
	public int getResponseMessageSize()
	{
		return m_ResponseMessageSize;
	}
	
	/**
	 * Returns whether this message requires an ACK from ground.
	 */
	public boolean ACKRequired()
	{
		return bRequiresACK;
	}

    /**
     * Returns whether this message requires to be sent immediately.
     */
    public boolean requiresImmediateSend()
    {
        return bRequiresImmediateSend;
    }

    /**
    * Returns whether this message has to wait for a synchronous response.
    */
    public boolean synchronousResponseRequired()
    {
    	return bRequiresResponse;
    }
    
    /**
     * Returns the payload tag associated with this message.
     */
    public int getMessageTag()
    {
        return m_HeaderInfo.getMsgTag();
    }

    /**
     * Return the payload code associated with this message.
     */
    public int getMessageCode()
    {
    	return m_HeaderInfo.getMsgCode();
    }
    
    /**
     * Returns whether this message has a GPS info section
     */
    public boolean hasGPSInfoSection()
    {
    	return this.bHasGPS;
    }
    
    /**
     * Should always be invoked after this message has been solidly formated
     */
    public int getSize()
    {
    	return m_Payload.length() + m_HeaderInfo.formatProtocolSection().length();
    }
    
    /**
	 * Getter for this message's header info class instance
	 */
	public final HeaderInfo getHeaderInfo()
    {
        return m_HeaderInfo;
    }

	/**
	 * Inserts the total message length (including the length digits) after the first character
	 *
	 * @param sBufMsg the basic string buffer including the message header
	 */
	protected String setMsgLength(StringBuffer sBufMsg)
	{
		int iSize = sBufMsg.toString().length();
		int iLen = String.valueOf(iSize).length();
		//if adding the length to the message makes it exceed the
		//current length being processed, add one.
		if (String.valueOf(iSize+iLen).length() > iLen )iLen = iLen + 1;

		//now add it.
		sBufMsg.insert(1, (iSize+iLen) );

		return sBufMsg.toString();
	}
	
	/**
	 * Returns the part of the  message containing only the header information
	 *
	 * @param sMsg the protocolled message
	 * @return the header info of the message
	 */
	public static HeaderInfo getMsgHeader(String sMsg)
	{
		// header info
		String[] sectionsMsg = StringHelpers.split(sMsg, MessageFormatter.SOX_StartOfInfo, false);
		return new HeaderInfo(sectionsMsg[0]);
	}

	/**
	 * Returns the part of the  message containing only the header information
	 *
	 * @param sMsg the protocolled message
	 * @param flag for making compatibility with similarly purposed fx of same name
	 * @return the header info of the message, or null if it can't be extracted
	 */
	public static HeaderInfo getMsgHeader(String sMsg, int flag)
	{
		if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY) != 0)
        {
            RMLogger.getInstance().log(AbstractMessage.class, "Message from rmgate has HeaderField delimeter at position: " + sMsg.indexOf(MessageFormatter.HSP_HeaderFieldSep) + " and Info/Sections start delimeter at: " + sMsg.indexOf(MessageFormatter.SOX_StartOfInfo), RMLogger.DEBUG_CAT_DEV_ONLY);
        }
		if ( sMsg.indexOf(MessageFormatter.HSP_HeaderFieldSep) > 0 && sMsg.indexOf(MessageFormatter.SOX_StartOfInfo) > 0 )
		{
			return new HeaderInfo(sMsg.substring(0, sMsg.indexOf(MessageFormatter.SOX_StartOfInfo)));
		}
		else
		{
			if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
        	{
            	RMLogger.getInstance().log(AbstractMessage.class, "Invalid Message - can't extract header info out of it. ", RMLogger.DEBUG_CAT_WARN);
        	}
        	return null;
		}
	}

	/**
	 * Records the send time; the first call also sets the first send time
	 */
        public void setLastSentMiliseconds(long timestamp)
        {
                if (m_FirstSent == 0)
                {
                        m_FirstSent = timestamp;
                }
                m_LastSent = timestamp;
        }

    public long getLastSentMiliseconds()
    {
            return m_LastSent;
    }

    public long getFirstSentMiliseconds()
    {
            return m_FirstSent;
    }

	public void setOriginalFormattedMessage(String msg)
	{
		this.m_OriginalFormattedMsg = msg;
	}

	public String getOriginalFormattedMessage()
	{
		return this.m_OriginalFormattedMsg;
	}
    /**
     * Returns the protocol-formatted message.
     */
    public abstract String formatMessage();

    public void setRequiresImmediateSend(boolean immediate)
    {
        bRequiresImmediateSend = immediate;
    }

    public void setRequiresResponse(boolean response) {
        bRequiresResponse = response;
    }
	
	/**
	 * This is shared by many of the sublcasses
	 * @return the formatted GPS info section, or an empty one if none is set
	 */
	public String formatGPSInfo()
	{
		String s = null;

		if ( m_GPSInfo != null )
		{
			s = m_GPSInfo.formatProtocolSection();
		}
		else
		{
			GPSInfo info = GPSInfo.getEmptyInfo();
			s = info.formatProtocolSection();
		}

		return s;
	}

    protected boolean m_ignoreACK;    // used for outgoing message acknowledgements

    /**
     * Identify whether or not an acknowledgement need be sent [for the message in this AbstractMessage object]
     *
     * @param ignore
     */
    public void setIgnoreACK(boolean ignore)
    {
        m_ignoreACK = ignore;
    }

    /**
     * @return the value of an internal flag indicating whether the ACK is to be ignored
     */
    public boolean isIgnoreACK()
    {
        return m_ignoreACK;
    }

    /**
     * Initialize the attributes for this message.
     */
    protected abstract void init();
    
}
