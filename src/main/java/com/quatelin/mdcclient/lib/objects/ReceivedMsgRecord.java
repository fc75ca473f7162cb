/*
 * Holds one received message with its tag, length, a CRC computed from the payload text and a
 * count of receipts. The constructor counts the first receipt itself, so a new record reports one;
 * incrementNumTimesRecvd adds each repeat.
 */
package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.lib.utils.RMP_CRC;

import java.io.UnsupportedEncodingException;

public class ReceivedMsgRecord {

  private int   m_CRC;
  private int   m_msgTag;
  private int   m_msgLength;
  private int   m_numTimesReceived;
  private String  m_CompleteMsg;

  public ReceivedMsgRecord(int msgTag, int msgLength,  String completeMsgPayload) {

    m_numTimesReceived = 0;
    m_msgTag           = msgTag;
    m_msgLength        = msgLength;
    m_CompleteMsg      = completeMsgPayload;

    try {
      // If the CRC calculation throws, the stack trace is printed and construction goes on,
      // leaving m_CRC at its default of zero.
      m_CRC = new RMP_CRC().calc(completeMsgPayload);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    // The count was reset to zero above, so every new record leaves the constructor with a count
    // of exactly one.
    m_numTimesReceived++;
  }

  public int getmsgTag() {
    return m_msgTag;
  }

  public int getNumTimesReceived() {
    return m_numTimesReceived;
  }

  public int getMsgLength() {
    return m_msgLength;
  }

  public int getCRC() {
    return m_CRC;
  }

  public String getCompleteMsg() {
    return m_CompleteMsg;
  }

  public void incrementNumTimesRecvd() {
    m_numTimesReceived++;
  }

  public String toString() {
    StringBuffer toreturn = new StringBuffer("");

    toreturn.append("MsgTarg: ");
    toreturn.append(m_msgTag);
    toreturn.append(" MsgLength: ");
    toreturn.append(m_msgLength);
    toreturn.append(" CompleteMsg: ");
    toreturn.append(m_CompleteMsg);
    toreturn.append(" CRC: ");
    toreturn.append(m_CRC);
    toreturn.append(" NumTimesReceived: ");
    toreturn.append(m_numTimesReceived);

    return toreturn.toString();
  }
}
