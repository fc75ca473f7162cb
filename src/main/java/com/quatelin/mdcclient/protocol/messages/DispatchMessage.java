package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.permanentstorage.mailmessages.DispatchMessageDO;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

public class DispatchMessage extends AbstractMessage {
  /*=========================================================================*/
  /* Constants */
  /*=========================================================================*/
  /* none since this is a parse-only message. */

  /*=========================================================================*/
  /* Member Data */
  /*=========================================================================*/
  private DispatchMessageDO m_DispatchMsgDO;

  /*=========================================================================*/
  /* Implementation */
  /*=========================================================================*/
  public DispatchMessage(MainAnchorPoint mainAnchor) {
    m_DispatchMsgDO = null;
    init();
  }

  public DispatchMessage(MainAnchorPoint mainAnchor, String sMsg) {
    m_DispatchMsgDO = null;

    String[] msgParts = StringHelpers.split(sMsg, MessageFormatter.SOX_StartOfInfo, false);

    String sHeader = msgParts[0];
    m_HeaderInfo = new HeaderInfo(sHeader);
    m_DispatchMsgDO = new DispatchMessageDO(MainAnchorPoint.getAnchor(), msgParts[1]);

    init();

  }

  @Override
  protected void init() {
    // assign intitial values.
    bRequiresImmediateSend = false;
    bRequiresACK = m_HeaderInfo.AckRequired();
    bRequiresResponse = false;
    bHasGPS = false;
    m_ResponseMessageSize = 0;
  }

  public boolean DriverRespRequired() {
    return m_DispatchMsgDO.isResponseRequired();
  }

  public boolean YesNoResponse() {
    return m_DispatchMsgDO.isYesNoResponse();
  }

  public String Message() {
    return m_DispatchMsgDO.getMessageText();
  }

  public String MessageID() {
    return m_DispatchMsgDO.getMessageID();
  }

  public String InstanceID() {
    return m_DispatchMsgDO.getMessageInstanceID();
  }

  public DispatchMessageDO getDispMsgDO() {
    return m_DispatchMsgDO;
  }

  @Override
  public String formatMessage() {
    return "";
  }
}
