package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestUnitOfWorkInfo;

/**
 * The Inbound MUW message.
 * 
 * Received from the air, this diffuser class is tasked with providing meaningful content for consumers
 * given an unstructured array of primitive types.
 *
 */
public class ManifestUnitOfWorkMessage extends AbstractMessage
{
    public ManifestUnitOfWorkMessage(String sMsg, MainAnchorPoint anchorPt)
        throws WirelessClientException
    {

    	String[] msgParts; // for protocol and data segments

        msgParts = StringHelpers.split(sMsg, MessageFormatter.SOX_StartOfInfo,
                false);
        // collapse the protocol section and data sections to separate
        // sections

        m_HeaderInfo = new HeaderInfo(msgParts[0]);
        String[] infoSections;
        infoSections = StringHelpers.split(msgParts[1],
                MessageFormatter.XSP_InfoSecSep, false);
        if (infoSections.length < CMD_MUWDATA_MINNUMSECTS) {
            if ((RMLogger.getInstance().getLogFlags() &
                    RMLogger.DEBUG_CAT_ERROR) != 0L)
                RMLogger.getInstance().log(this, " **Error** ManifestUnitOfWork message is supposed to have atleast" + CMD_MUWDATA_MINNUMSECTS + " sections; received: " + infoSections.length,
                    RMLogger.DEBUG_CAT_ERROR);
            return;
        }
        m_MUWInfo = new ManifestUnitOfWorkInfo(infoSections[CMD_MUWDATA_SECTNUM_MUWDATA],
                MainAnchorPoint.getAnchor());        
    }    


    @Override
    protected void init()
    {
        // NOP here; initialization is done in the constructor

    }    
    
    @Override
    public String formatMessage()
    {
        return "";
    }
    
    public ManifestUnitOfWorkInfo getMUWInfo()
    {
        return this.m_MUWInfo;
    }

    private static final int CMD_MUWDATA_MINNUMSECTS = 1;
    
    private static final int CMD_MUWDATA_SECTNUM_MUWDATA = 0;
    
    private ManifestUnitOfWorkInfo  m_MUWInfo;

 }
