package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.EchoDebugIgnore;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.DebugInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

/**
 * Debug echo message carrying a debug info section.
 */
public class DebugEchoMessage
extends AbstractMessage
implements EchoDebugIgnore
{

    private DebugInfo m_DebugInfo;

    /**
     * Constructor
     */
    public DebugEchoMessage(MainAnchorPoint anchorPt, HeaderInfo oHeader, DebugInfo oDebugInfo)
    {
    	m_HeaderInfo = oHeader;
        m_DebugInfo = oDebugInfo;
        init();
    }
    
    /**
     * Constructor
     */
    public DebugEchoMessage(String sInputPayload, MainAnchorPoint anchorPt)
    {
        String[] sectionsMsg = StringHelpers.split(sInputPayload, MessageFormatter.SOX_StartOfInfo, false);
        m_HeaderInfo = new HeaderInfo(sectionsMsg[0].trim());
        m_DebugInfo = new DebugInfo(sectionsMsg[1].trim());
        // common code
        init();
        formatMessage();
    }

    /**
     * Formats the message in the protocol format for deque
     */
    public String formatMessage()
    {
        if (m_OriginalFormattedMsg.length() <= 0)
        {

            StringBuffer ret = new StringBuffer();
            ret.append(MessageFormatter.SOM_StartOfMsg);

            ret.append(m_HeaderInfo.formatProtocolSection());
            ret.append(MessageFormatter.SOX_StartOfInfo);

            ret.append(m_DebugInfo.formatProtocolSection());

            ret.append(MessageFormatter.EOM_EndOfMsg);

            if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW)!=0)
            {
                RMLogger.getInstance().log(this, ret.toString(), RMLogger.DEBUG_CAT_FLOW);
            }

            m_OriginalFormattedMsg = this.setMsgLength(ret);
        }

        return m_OriginalFormattedMsg;
    }

    /**
     * Set default message attributes
     */
    protected void init()
    {
        bRequiresACK = false;
        bRequiresImmediateSend = false;
        bRequiresResponse = false;
        bHasGPS = false;
        m_ResponseMessageSize = 0;

    }

	public int getMessageTag()
	{
		return 0;
	}


}
