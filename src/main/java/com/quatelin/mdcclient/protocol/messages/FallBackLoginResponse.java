package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.FallBackLoginResponseInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

public class FallBackLoginResponse extends AbstractMessage {

    public static final int CMD_FALLBACKRSP_MSGCODE = 0xF0;
    public static final int CMD_FALLBACKRSP_MINNUMSECTS = 1;
    public static final int CMD_FALLBACKRSP_SECTNUM_FALLBACKRSP = 0;

    private FallBackLoginResponseInfo m_fallBackLoginResponseInfo;

    /**
     *
     * <b>CTOR</b>
     *
     * @param msg - the RMPay fallback session server msg
     */
    public FallBackLoginResponse(String msg) {
        super();
        String[] msgParts = StringHelpers.split(msg, MessageFormatter.SOX_StartOfInfo, false);
        m_HeaderInfo = new HeaderInfo(msgParts[0]);
        m_fallBackLoginResponseInfo = new FallBackLoginResponseInfo(msgParts[1]);
    }

    public FallBackLoginResponseInfo getFallBackResponseInfo() {
        return m_fallBackLoginResponseInfo;
    }

    // No impl
    @Override
    protected void init() {}

    @Override
    public String formatMessage() {
        return null;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Header: ");
        sb.append(m_HeaderInfo.toString());
        sb.append("\n");
        sb.append("FallBackInfo: ");
        sb.append(m_fallBackLoginResponseInfo.toString());
        return sb.toString();
    }

}
