/*
 * Builds an outgoing request whose info part is a MAC address string. It marks itself for
 * immediate send and expects both a response and an ACK. It formats as SOM, length prefix, header,
 * SOX, address, EOM.
 */
package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

import java.io.ByteArrayOutputStream;

public class PasswordRequestMessage extends AbstractMessage
{

    public PasswordRequestMessage(HeaderInfo headerInfo, String MACAddress)
    {
        m_HeaderInfo = headerInfo;
        m_MACAddress = MACAddress;
        init();
        formatMessage();
    }
    
    @Override
    protected void init()
    {
        // Setting all three flags makes the sending side treat the request as urgent and wait for
        // both a reply and an acknowledgment.
        bRequiresImmediateSend = true;
        bRequiresResponse = true;
        bRequiresACK = true;
        
    }

    @Override
    public String formatMessage()
    {
        try
        {
            // This first pass only measures the body so the length prefix can be sized.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            baos.write(MessageFormatter.SOM_StartOfMsg);
            
            baos.write(m_HeaderInfo.formatProtocolSection().getBytes(MainAnchorPoint.getCharset()));
            
            baos.write(MessageFormatter.SOX_StartOfInfo);
            
            baos.write(m_MACAddress.getBytes(MainAnchorPoint.getCharset()));
            
            baos.write(MessageFormatter.EOM_EndOfMsg);
            
            // The prefix counts its own digits: a 9-byte body gives 10, which has more digits than
            // 9, so one is added and the prefix reads 11.
            int size = baos.size();
            int msgSizeCharacters = String.valueOf(size).length();
            int totalSize = size + msgSizeCharacters;
            if (String.valueOf(size).length() < String.valueOf(totalSize).length())
                totalSize += 1; // add an additional byte

            // The second pass writes the final bytes, with the prefix right after SOM.
            baos = new ByteArrayOutputStream();

            baos.write(MessageFormatter.SOM_StartOfMsg);
            baos.write(String.valueOf(totalSize).getBytes(MainAnchorPoint.getCharset()));
            baos.write(m_HeaderInfo.formatProtocolSection().getBytes(MainAnchorPoint.getCharset()));
            baos.write(MessageFormatter.SOX_StartOfInfo);
            baos.write(m_MACAddress.getBytes(MainAnchorPoint.getCharset()));
            baos.write(MessageFormatter.EOM_EndOfMsg);

            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
                RMLogger.getInstance().log(this, "Created Password Request Message",
                        RMLogger.DEBUG_CAT_FLOW);
            
            return new String(baos.toByteArray(), MainAnchorPoint.getCharset());
        }
        catch (Exception e)
        {
            // A null header or address ends up here, and the method returns an empty string.
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
                RMLogger.getInstance().log(this, UsefulTools.getExceptionStackTrace(e),
                        RMLogger.DEBUG_CAT_ERROR);
        }
        
        return "";
    }
    
    private String m_MACAddress;
}
