package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.MessageTagInfo;

/**
 * Message to ground informing it that the msg has been received.
 *
 */
public class ACKMessage
extends AbstractMessage
{

    /**
     * Message constant code
     */
    public static final int ACKMSG = 256;

    private MessageTagInfo m_MsgTagInfo = null;

    /**
     * Constructor
     */
    public ACKMessage(int echoTag, MainAnchorPoint anchorPt)
            throws Exception
    {
        m_MsgTagInfo = new MessageTagInfo(echoTag);
        // set the base message class to look for the anchor reference
        m_AnchorPt = anchorPt;
        // deviceId
        String deviceId = m_AnchorPt.getConfigData().getDeviceID();
        if (deviceId == null)
        {
            throw new Exception("Error while processing ACK - deviceId is null; configData has not been initialized.");
        }
        m_HeaderInfo = new HeaderInfo(deviceId, ACKMSG, MessageFormatter.getNextMessageTag(), false);

        init();
    }

    /**
     *
     * @param echoTag
     * @param isRMwAgent whether or not this message comes from the Agent
     * @throws java.lang.Exception
     */
    public ACKMessage(int echoTag, boolean isRMwAgent)
            throws Exception
    {
        m_MsgTagInfo = new MessageTagInfo(echoTag);

        String deviceId = MainAnchorPoint.getAnchor().getConfigData().getDeviceID();
        if (deviceId == null)
        {
            throw new Exception("Error while processing ACK - deviceId is null; configData has not been initialized.");
        }

        if (isRMwAgent)
        {
            if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY) != 0)
            {
                RMLogger.getInstance().log(this, "isRMwAgent msg, so turning on the Agent flag in Header ", RMLogger.DEBUG_CAT_DEV_ONLY);
            }
            m_HeaderInfo = new HeaderInfo(deviceId, ACKMSG, MessageFormatter.getNextMessageTag(), false, isRMwAgent);
        }
        else
        {
            m_HeaderInfo = new HeaderInfo(deviceId, ACKMSG, MessageFormatter.getNextMessageTag(), false);
        }

        init();
    }

    /**
     * Constructor
     */
    public ACKMessage(String sInputPayload)
    {
        String[] sectionsMsg = StringHelpers.split(sInputPayload, MessageFormatter.SOX_StartOfInfo, false);

        String sHeader = sectionsMsg[0].trim();

        // header info
        m_HeaderInfo = new HeaderInfo(sHeader);

        m_MsgTagInfo = new MessageTagInfo(sectionsMsg[1].trim());

        // common code
        init();

        formatMessage();
        if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_MSG_INCOMING) != 0)
        {
            RMLogger.getInstance().log(this, "Created ACKMessage from RMGate...", RMLogger.DEBUG_CAT_MSG_INCOMING);
        }
    }

    /**
     * Formats the message in the protocol format for deque
     */
    public String formatMessage()
    {
        if (m_OriginalFormattedMsg.length() <= 0)
        {

            StringBuffer sBufMsg = new StringBuffer();
            sBufMsg.append(MessageFormatter.SOM_StartOfMsg);

            sBufMsg.append(m_HeaderInfo.formatProtocolSection());
            sBufMsg.append(MessageFormatter.SOX_StartOfInfo);
            sBufMsg.append(m_MsgTagInfo.formatProtocolSection());
            sBufMsg.append(MessageFormatter.EOM_EndOfMsg);
            m_OriginalFormattedMsg = this.setMsgLength(sBufMsg);
        }

        return m_OriginalFormattedMsg;

    }

    /**
     * Set default message attributes
     */
    protected void init()
    {
        m_ResponseMessageSize = 0;

        bRequiresImmediateSend = true;
        bRequiresResponse = false;
        bRequiresACK = false;
        bHasGPS = false;
    }

    /**
     * Getter for the echo tag of the acknowledged message.
     */
    public int getMessageEchoTag()
    {
        return m_MsgTagInfo.getMessageEchoTag();
    }

    public String toString()
    {
        //Return the echo tag
        return m_MsgTagInfo.toString();
    }
}
