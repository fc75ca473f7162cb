package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.tasks.HoneyDOTask;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.HoneyDoSection;
import com.quatelin.mdcclient.rmpay.NotifyRMPayFixed;

public class HoneyDoMessage extends AbstractMessage {

    /** <b>Description: </b> Protocol constants */
    private static final int CMD_HONEYDO_MINNUMSECTS = 1;
    private static final int CMD_HONEYDO_SECTNUM_HONEYDO = 0;

    private HoneyDoSection m_HDSection;

    /**
     * <b>CTOR</b> Default constructor, used as a logging source when no message is parsed.
     */
    public HoneyDoMessage() {
    }

    /**
     * <b>CTOR</b>
     *
     * @param msg - the HoneyDo message from the rmgate
     */
    public HoneyDoMessage(String msg) {
        super();
        String[] msgParts = StringHelpers.split(msg, MessageFormatter.SOX_StartOfInfo, false);
        m_HeaderInfo = new HeaderInfo(msgParts[0]);
        String[] infoSections = StringHelpers.split(msgParts[1], MessageFormatter.XSP_InfoSecSep, false);
        if (infoSections.length != CMD_HONEYDO_MINNUMSECTS) {
            RMLogger.getInstance().log(this, " **Error** HoneyDo message is supposed to have 1 sections; received: "
                + infoSections.length, RMLogger.DEBUG_CAT_ERROR);
            return;
        }
        m_HDSection = new HoneyDoSection(infoSections[CMD_HONEYDO_SECTNUM_HONEYDO]);
    }

    public HoneyDoMessage(HeaderInfo oHeaderInfo, HoneyDoSection oHDOInfo) {
        super();
        m_HeaderInfo = oHeaderInfo;
        m_HDSection = oHDOInfo;
    }

    public HoneyDoSection getHDSection() {
        return m_HDSection;
    }

    @Override
    protected void init() {
        // No impl.
    }

    /* (non-Javadoc)
     *
     * @see com.quatelin.mdcclient.protocol.messages.AbstractMessage#formatMessage() */
    @Override
    public String formatMessage() {
        if (m_OriginalFormattedMsg.length() <= 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(MessageFormatter.SOM_StartOfMsg);
            sb.append(m_HeaderInfo.formatProtocolSection());
            sb.append(MessageFormatter.SOX_StartOfInfo);
            sb.append(m_HDSection.formatProtocolSection());
            sb.append(MessageFormatter.EOM_EndOfMsg);
            m_OriginalFormattedMsg = setMsgLength(sb);
        }
        return m_OriginalFormattedMsg;
    }

    /**
     * <b>Description: </b> Entry point into executing a Honey Do request
     *
     * @param sMsg - the HoneyDo message to act on
     * @return the time in milliseconds to wait until for a wait request, otherwise 0
     */
    public static long takeAction(String sMsg) {
        HoneyDoMessage hdm = new HoneyDoMessage();
        RMLogger logger = RMLogger.getInstance();

        logger.i(hdm, "Received a 'HoneyDoThis' message, but it's not implemented on client.");
        
        try {
            HoneyDoMessage hdMessage = new HoneyDoMessage(sMsg);
            HoneyDoSection hdSection = hdMessage.getHDSection();
            int hdRequest = hdSection.getHDRequest();
            String hdSpecifics = hdSection.getHDSpecifics();
            if (hdRequest == HoneyDoSection.HDR_WAIT) { // wait
                logger.i(hdm, "Received a HoneyDoRequest to wait for: " + hdSpecifics
                    + " milliseconds before processing other/next messages.");
                long waitUntil = (Long.parseLong(hdSpecifics) + System.currentTimeMillis());
                logger.f(hdm, "Waiting till current time in miliseconds is: " + waitUntil);
                return waitUntil;
            } else if (hdRequest == HoneyDoSection.HDR_DEBUGTOFILE) { // debug to file
                logger.i(hdm, "Received a Debug To File HoneyDo message, we'll turn on the DBG_WRITE2FILE bit");
                long debugToFileBits = Long.parseLong(hdSpecifics, 16); //radix 16 aka hex
                MainAnchorPoint.getAnchor().getConfigData().setDdbgWrite2FileBits(debugToFileBits);
                MainAnchorPoint.getAnchor().getConfigData().setDebugBits(debugToFileBits);
            } else if (hdRequest == HoneyDoSection.HDR_DEBUGECHO) { // debug echo to RMGate
                logger.i(hdm, "Received a Debug Echo HoneyDo message, we'll turn on the DBG_ECHO2RMGATE bit");
                long debugEchoBits = Long.parseLong(hdSpecifics, 16);
                MainAnchorPoint.getAnchor().getConfigData().setDbgEchoBits(debugEchoBits);
                //Also set the regular debug bits
                MainAnchorPoint.getAnchor().getConfigData().setDebugBits(debugEchoBits);
            } else if (hdRequest == HoneyDoSection.HDR_SIGNIN) { // sign in
                logger.i(hdm, "Received a Signin HoneyDo message, we'll log in");
                try {
                    new HoneyDOTask(HoneyDoSection.HDR_SIGNIN, hdSpecifics).execute();
                } catch (Exception e) {
                    logger.e(hdm, "HDR_SIGNIN didn't work: " + UsefulTools.getExceptionStackTrace(e));
                }
            } else if (hdRequest == HoneyDoSection.HDR_SIGNOFF) { // sign off
                logger.i(hdm, "Received a Signoff HoneyDo message, we'll log out of RMGate");
                try {
                    new HoneyDOTask(HoneyDoSection.HDR_SIGNOFF, null).execute();
                } catch (Exception e) {
                    logger.e(hdm, "HDR_SIGNOFF didn't work: " + UsefulTools.getExceptionStackTrace(e));
                }
            } else if (hdRequest == HoneyDoSection.HDR_FIRE_TARGET) { // close pay driver
                logger.f(hdm, "target cleared, got a message to close pay driver app.");
                NotifyRMPayFixed.closePayDriver(findMuwFromTargetName(hdSpecifics));
            } else {
                logger.w(hdm, "No match found for HoneyDoRequest flag: " + hdRequest);
            }
        } catch (Exception e) {
            logger.w(hdm, "Error processing HoneyDoThisMsg: " + UsefulTools.getExceptionStackTrace(e));
        }
        
        return 0;
    }

    private static ManifestUnitOfWorkDO findMuwFromTargetName(String targetName) {
        String name = targetName.split("-")[0];
        ManifestUnitOfWorkDO muw = MUW_RecordManager.getInstance().getMuwFromTargetName(name);
        RMLogger.getInstance().f(new HoneyDoMessage(),
            targetName + " used to find muw with target name: " + name + " Muw: " + muw.getAddressTwoDO().getCommonName());
        return muw;
    }

}
