package com.quatelin.mdcclient.permanentstorage.mailmessages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * This class stores the dispatchers response to a popup message.
 */
public class DispatchResponseMessageDO extends AbstractMailMessageDO
{
    //response/message types
    public static final int BREAK_RESP_TYPE     = 0;
    public static final int NO_SHOW_RESP_TYPE   = 1;

    //responses
    public static final int APPROVED_RESP = 1;
    public static final int DENIED_RESP   = 0;
    public static final int PROCEED_RESP  = 2; //No-Show responses

    public static final String[] TYPES     = { "Break Request",
                                               "No-Show Request"
                                             };

    public static final String[] RESPONSES = { "Denied",
                                               "Approved",
                                               "Proceed"
                                             };

    /**
     * The response type
     */
    private int m_iResponseType = 0;

    /**
     * The actual response
     */
    private int m_iResponse = 0;



    public DispatchResponseMessageDO(MainAnchorPoint anchorPt,
                                     int form,
                                     int response,
                                     int echo)
    {
       super();

       this.m_lDate         = new Date().getTime();
       this.m_iMsgId        = echo;
       this.m_iResponseType = form;
       this.m_iResponse     = response;
       this.m_iMsgType      = DISPATCH_RESP_MSG;
       
    }


      /**
       * Create from the stored byte representation
       */
    public DispatchResponseMessageDO(MainAnchorPoint anchorPt, byte[] data)
    {
    	super();
    	
       try
       {

           ByteArrayInputStream bais = new ByteArrayInputStream(data);
           DataInputStream      dis  = new DataInputStream(bais);

           this.m_iMsgType      = dis.readInt();
           this.m_iMsgId        = dis.readInt();
           this.m_lDate         = dis.readLong();
           this.m_iResponseType = dis.readInt();
           this.m_iResponse     = dis.readInt();
           this.m_Index         = dis.readInt();

           dis.close();
           bais.close();
       }
       catch ( IOException e )
       {
           if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
           {
                RMLogger.getInstance().log(this, "Caught IOException in AbstractMailMessageDO(byte[]).", RMLogger.DEBUG_CAT_WARN);
           }
       }
    }


    public byte[] toByteArray()
        throws IOException
    {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeInt(m_iMsgType);
		dos.writeInt(m_iMsgId);
		dos.writeLong(m_lDate);
		dos.writeInt(m_iResponseType);
		dos.writeInt(m_iResponse);
		dos.writeInt(m_Index);

		dos.close();
		baos.close();

        return baos.toByteArray();
    }

    /**
     * Return the fixed length section of a protocol message
     */
    public String formatProtocolSection()
    {
        StringBuffer sBufMsg = new StringBuffer();
        sBufMsg.append((Integer.toString(m_iResponseType))); sBufMsg.append(MessageFormatter.FSP_InfoSecFieldSep);
        sBufMsg.append((Integer.toString(m_iResponse))); sBufMsg.append(MessageFormatter.FSP_InfoSecFieldSep);
		sBufMsg.append((Integer.toString(m_iMsgId)));
        return sBufMsg.toString();
    }


    public boolean isBreak()
    {
        return ( m_iResponseType == BREAK_RESP_TYPE );
    }

    public boolean isApproved()
    {
        return ( m_iResponse == APPROVED_RESP );
    }

    public boolean isDenied()
    {
        return ( m_iResponse == DENIED_RESP );
    }

    public boolean isProceed()
    {
        return ( m_iResponse == PROCEED_RESP );
    }

    public boolean keyMatch(int key)
    {
        return ( m_iMsgId == key );
    }

    public int getResponseType()
    {
        return m_iResponseType;
    }

    public int getResponse()
    {
        return m_iResponse;
    }

    public int getMUWKey()
    {
        int ret = -1;
        if ( m_iResponseType == NO_SHOW_RESP_TYPE )
        {
            int destIndex = 0;
            ret = m_iMsgId * 10 + destIndex;
        }
        return ret;
    }

    public String getMUWKeyString()
    {
        return String.valueOf(getMUWKey());
    }

    public String getMessageString()
    {
        return TYPES[m_iResponseType] + " " + RESPONSES[m_iResponse];
    }
    
    public String getMessageText()
    {
        return getMessageString();
    }
}
