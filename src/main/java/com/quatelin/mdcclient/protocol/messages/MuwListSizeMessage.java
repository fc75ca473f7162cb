package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

public class MuwListSizeMessage extends AbstractMessage {

    public MuwListSizeMessage(String message){
        String[] msgParts; // for protocol and data segments
        msgParts = StringHelpers.split(message, MessageFormatter.SOX_StartOfInfo,
                false);
        // collapse the protocol section and data sections to separate
        // sections
        m_HeaderInfo = new HeaderInfo(msgParts[0]);
        String[] msgInfo;
        msgInfo = StringHelpers.split(msgParts[1], MessageFormatter.SOM_StartOfMsg, false);
        
        try
        {
            size = Integer.parseInt(msgInfo[0]);  
        }
        catch(Exception e)
        {
            RMLogger.getInstance().e(this, "failed to parse int withing MuwListSizeMessage: "
                    + UsefulTools.getExceptionStackTrace(e));
        }
        
        
        init();
        
    }
    
    
    
    
    /**
     * Format the message in a way it can be sent.
     */
    @Override
    public String formatMessage()
    {
        
        return null;
    }

    
    int size = 0;
    
    /**
     * At least one kind of message needs the following method.
     */
    public int getManifestSize()
    {
        return size;
    }

    @Override
    protected void init()
    {

    }

}
