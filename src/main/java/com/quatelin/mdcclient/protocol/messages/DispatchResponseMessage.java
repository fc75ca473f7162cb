package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.permanentstorage.mailmessages.DispatchResponseMessageDO;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

public class DispatchResponseMessage extends AbstractMessage {
  /*=========================================================================*/
  /* Constants */
  /*=========================================================================*/
  /* none - this is a parse-only class */

  /*=========================================================================*/
  /* Member Data */
  /*=========================================================================*/
  private DispatchResponseMessageDO m_DispatchResponse = null;
  private MainAnchorPoint m_AnchorPt;

  /*=========================================================================*/
  /* Implementation */
  /*=========================================================================*/
  public DispatchResponseMessage(MainAnchorPoint mainAnchor) {
    m_AnchorPt = mainAnchor;
    m_DispatchResponse = null;
    init();
  }

  public DispatchResponseMessage(MainAnchorPoint mainAnchor, String sMsg) {
    m_AnchorPt = mainAnchor;
    m_DispatchResponse = null;
    try {
      String[] msgParts = StringHelpers.split(sMsg, MessageFormatter.SOX_StartOfInfo, false);
      String sHeader = msgParts[0];
      m_HeaderInfo = new HeaderInfo(sHeader);
      String msgFields = msgParts[1];

      String[] fields = StringHelpers.split(msgFields.substring(0, msgFields.length()),
          MessageFormatter.FSP_InfoSecFieldSep, false);
      m_DispatchResponse = new DispatchResponseMessageDO(m_AnchorPt,
          Integer.parseInt(fields[0]),
          Integer.parseInt(fields[1]),
          Integer.parseInt(fields[2]));
    } catch (Exception e) {
      if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0L) {
        RMLogger.getInstance().log(this, "Exception in parsing the dispatch response message: " + e.toString(),
            RMLogger.DEBUG_CAT_WARN);
      }
      e.toString();
    }
    init();
  }


  @Override
  protected void init() {
    // assign intitial values.
    bRequiresImmediateSend = false;
    bRequiresResponse = false;
    bRequiresACK = m_HeaderInfo.AckRequired();
    bHasGPS = false;
    m_ResponseMessageSize = 0;
  }



  public DispatchResponseMessageDO getDispRespMsgDO() {
    return m_DispatchResponse;
  }

  @Override
  public String formatMessage() {
    return "";
  }
}
