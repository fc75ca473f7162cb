package com.quatelin.mdcclient.permanentstorage.mailmessages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * This object will contain a mail message or popup
 */
public class DispatchMessageDO extends AbstractMailMessageDO {
    private int m_InstanceID = 0;
    /**
     * The fixed text of the message
     */
    private String m_Text = null;

    // Bitmapped message flag values
    public static final int ALL_OFF = 0;
    public static final int POPUP_MESSAGE = 1; //0x01;
	public static final int DRIVER_RESP_REQ = 2; //0x02;
	public static final int TYPE_OF_RESPONSE = 4; //0x04;
	public static final int MAILBOX_QUEUE_DISABLE = 8; //0x08;
	public static final int RESERVED1 = 16; //0x10;
	public static final int RESERVED2 = 32; //0x20;
	public static final int RESERVED3 = 64; //0x40;
	public static final int RESERVED4 = 128; //0x80;

    public static final int NO = 2;
    public static final int YES = 1;

    private int m_MsgFlags = ALL_OFF;
    private boolean m_Answered = false;
    private int m_Answer = 0;

    public DispatchMessageDO(MainAnchorPoint anchorPt, String msg)
	{
    	super();
    	try
    	{
		    String[] sectionMsg = StringHelpers.split(msg, MessageFormatter.FSP_InfoSecFieldSep, false);
		    
		    m_InstanceID = Integer.parseInt(sectionMsg[0]);
	
			if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer())
	        {
	        	m_lDate = AppClock.getCurrentMiliseconds();
	        }
	        else
	        {
	        	m_lDate = new Date().getTime();
	        }
			m_Text = sectionMsg[1];
			m_iMsgType = DISPATCH_MSG;
			m_MsgFlags = Integer.parseInt(sectionMsg[2]);
    	}
    	catch (Exception ex)
    	{
    		if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
	  		{
	  			RMLogger.getInstance().log(this, "Exception in dispatchmessage: " + ex.toString(), RMLogger.DEBUG_CAT_WARN);
	  		}
    		ex.toString();
    	}
	}

    /**
     * Create from the stored byte representation
     */
    public DispatchMessageDO(MainAnchorPoint anchorPt, byte[] data) {
    	super();
		
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			this.m_iMsgType = dis.readInt();
			this.m_iMsgId = dis.readInt();
			this.m_lDate = dis.readLong();
			this.m_Text = dis.readUTF();
			this.m_MsgFlags = dis.readInt();
			this.m_Answer = dis.readInt();
			this.m_Answered = dis.readBoolean();
			this.m_Index = dis.readInt();
			
			dis.close();
			bais.close();
		}
		catch (IOException e)
		{
			if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
	  		{
	  			RMLogger.getInstance().log(this, "Caught IOException in AbstractMailMessageDO(byte[]).", RMLogger.DEBUG_CAT_WARN);
	  		}
		}
    }

	/**
	 * Create from a string (current date and given message)
	 */
	public DispatchMessageDO(String msg)
	{
		m_lDate = new Date().getTime();
		m_Text = msg;
		m_iMsgType = DISPATCH_MSG;
	}


    public byte[] toByteArray()
        throws IOException
    {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeInt(m_iMsgType);
		dos.writeInt(m_iMsgId);
		dos.writeLong(m_lDate);
		dos.writeUTF(m_Text);
		dos.writeInt(m_MsgFlags);
		dos.writeInt(m_Answer);
		dos.writeBoolean(m_Answered);
		dos.writeInt(m_Index);

		dos.close();
		baos.close();

        return baos.toByteArray();
    }

	public void setAnswer(int i)
	{
        if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
		{
			RMLogger.getInstance().log(this, "***** Setting answered to true and answer to " +i +". *****", RMLogger.DEBUG_CAT_FLOW);
        }
		m_Answered = true;
		m_Answer = i;

	}

    public boolean isAnswered()
    {
    	return m_Answered;
    }
    
    public int getAnswer()
    {
    	return m_Answer;
    }
    
    public String getMessageInstanceID()
    {
    	return Integer.toString(m_InstanceID);
    }

    public String getMessageText()
    {
    	return m_Text;
    }
    
    public int getMessageFlags()
    {
    	return m_MsgFlags;
    }
    
    public boolean isResponseRequired()
    {
    	return ( (m_MsgFlags & DRIVER_RESP_REQ) == DRIVER_RESP_REQ );
    }
    
    public boolean isPopup()
    {
    	return ( (m_MsgFlags & POPUP_MESSAGE) == POPUP_MESSAGE);
    }
    
    public boolean isMailItem()
    {
    	return ( (m_MsgFlags & MAILBOX_QUEUE_DISABLE) != MAILBOX_QUEUE_DISABLE );
    }
    
    public boolean isYesNoResponse()
    {
    	return ( (m_MsgFlags & TYPE_OF_RESPONSE) == TYPE_OF_RESPONSE);
    }
    
    
}
