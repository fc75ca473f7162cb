package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.protocol.sections.DeviceInfo;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.LoginRequestInfo;

public class DriverSwapRequestMessage extends AbstractMessage {
    /*=========================================================================*/
    /* Constants                                                               */
    /*=========================================================================*/
    /* none */

    /*=========================================================================*/
    /* Member Data                                                             */
    /*=========================================================================*/
    private EventTimeInfo oEventTime;
    private LoginRequestInfo oLoginInfo;
    private ConfigData oConfInfo;
    private DeviceInfo oDeviceInfo;

    /*=========================================================================*/
    /* Implementation                                                          */
    /*=========================================================================*/

    /**
     * Constructs a swap request from a header and login info only.
     */
    public DriverSwapRequestMessage(HeaderInfo oHdr, LoginRequestInfo oLogin) {
        super();
        m_HeaderInfo = oHdr;
        oLoginInfo = oLogin;
        init();
        formatMessage();
    }

    /**
     * Constructor ...
     *
     * @param oHdr
     *            HeaderInfo
     * @param oEvntTm
     *            EventTimeInfo
     * @param oLogin
     *            LoginRequestInfo
     * @param oConf
     *            ConfigData
     * @param oDvc
     *            DeviceInfo
     * @param oGPS
     *            GPSInfo
     */
    public DriverSwapRequestMessage(HeaderInfo oHdr, EventTimeInfo oEvntTm, LoginRequestInfo oLogin, ConfigData oConf,
                                    DeviceInfo oDvc, GPSInfo oGPS) {
        super();

        m_HeaderInfo = oHdr;
        oEventTime = oEvntTm;
        oLoginInfo = oLogin;
        oConfInfo = oConf;
        oDeviceInfo = oDvc;
        m_GPSInfo = oGPS;

        init();
        formatMessage();
    }

    @Override
    protected void init() {
        // assign intitial values.
        bRequiresImmediateSend = true;
        bRequiresResponse = true;
        bRequiresACK = m_HeaderInfo.AckRequired();
        bHasGPS = false;
        m_ResponseMessageSize = 255;
    }

    @Override
    public String formatMessage() {
        if (m_OriginalFormattedMsg.length() <= 0) {
            StringBuffer retVal = new StringBuffer();
            retVal.append(MessageFormatter.SOM_StartOfMsg);
            retVal.append(m_HeaderInfo.formatProtocolSection());
            retVal.append(MessageFormatter.SOX_StartOfInfo);
            if (oEventTime != null) {
                retVal.append(oEventTime.formatProtocolSection());
            }
            retVal.append(MessageFormatter.XSP_InfoSecSep);
            retVal.append(oLoginInfo.formatProtocolSection());
            retVal.append(MessageFormatter.XSP_InfoSecSep);
            if (oConfInfo != null) {
                retVal.append(oConfInfo.formatProtocolSection());
            }
            retVal.append(MessageFormatter.XSP_InfoSecSep);
            if (oDeviceInfo != null) {
                retVal.append(oDeviceInfo.formatProtocolSection());
            }
            retVal.append(MessageFormatter.XSP_InfoSecSep);
            if (m_GPSInfo != null) {
                retVal.append(formatGPSInfo());
            } else {
                retVal.append(GPSInfo.getEmptyInfo().formatProtocolSection());
            }
            retVal.append(MessageFormatter.XSP_InfoSecSep);
            retVal.append(MainAnchorPoint.getAnchor().getAuthUID());
            retVal.append(MessageFormatter.EOM_EndOfMsg);

            m_OriginalFormattedMsg = setMsgLength(retVal);
        }
        return m_OriginalFormattedMsg;
    }

}
