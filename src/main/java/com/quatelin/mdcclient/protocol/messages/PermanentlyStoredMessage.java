package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

public class PermanentlyStoredMessage extends AbstractMessage
{

    /**
     * Creates a message from a header and an already formatted payload.
     * 
     * @param oHeader
     * @param payload
     */
    public PermanentlyStoredMessage(HeaderInfo oHeader, String payload)
    {
        m_HeaderInfo = oHeader;
        m_payLoad = payload;
       
    }


    /**
     * This initialization method does not do anything.
     */
    @Override
    protected void init()
    {
        // this is already done within the constructor
    }

    
    
    
    @Override
    public String formatMessage()
    {
        if (m_OriginalFormattedMsg.length() <= 0)
        {
            StringBuffer retVal = new StringBuffer();

            retVal.append(MessageFormatter.SOM_StartOfMsg);

            retVal.append(m_HeaderInfo.formatProtocolSection());

            retVal.append(MessageFormatter.SOX_StartOfInfo);

            retVal.append(m_payLoad);

           
            m_OriginalFormattedMsg = setMsgLength(retVal);
        }

        return m_OriginalFormattedMsg;
    }

    String m_payLoad;
}
