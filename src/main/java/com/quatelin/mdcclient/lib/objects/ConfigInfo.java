package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.CannedMessageListItem;
import com.quatelin.mdcclient.framework.listitem.NoShowReasonListItem;
import com.quatelin.mdcclient.framework.listitem.PaymentTypeListItem;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.utils.CRC32;
import com.quatelin.mdcclient.lib.utils.StringHelpers;

import java.io.UnsupportedEncodingException;

public class ConfigInfo
{
   
   public boolean bMDCMode = false;
   
   protected static final int iDeviceStyle = 2;
   public int iNonEmergencyGPSInterval;
   protected String sDeviceId;
   protected String sIPAddr;
   protected String sPort;
   protected int iGPSInterval;
   protected int iTTLSeconds;
   protected int iRetryLimit;

   protected PaymentTypeListItem[] m_oPaymentTypeList;
   protected NoShowReasonListItem[] m_oNoShowReasonList;
   protected CannedMessageListItem[] m_oCannedMessageList;
   protected PromptsListItem[] m_oPromptsList;

   public static final int EMERGENCY_GPS_INTERVAL = 10;
   public static final String DEVICEID = "DEVICEID";
   public static final String IPADDRESS = "IPADDR";
   public static final String PORT = "PORT";
   public static final String ACKTTL = "ACKTTL";
   public static final String RETRYLIMIT = "RETRYLIMIT";
   public static final String CANNEDMESSAGES = "CANNEDMESSAGES";
   protected static final String sAppVerNum = "0.9.20";
   protected static final String sProtocolVer = "0.5";
   private MainAnchorPoint m_AnchorPt;


   public ConfigInfo(MainAnchorPoint anchor)
   {
       m_AnchorPt = anchor;
   }

   public String getDeviceID()
   {
      return sDeviceId;
   }
   
   public void setDeviceID(String value)
   {
      sDeviceId = value;
   }
   
   public String getIPAddr()
   {
      return sIPAddr;
   }
   
   public void setIPAddr(String value)
   {
      sIPAddr = value;
   }
   
   public String getPort()
   {
      return sPort;
   }
   
   public void setPort(String value)
   {
      sPort = value;
   }
   
   public int getGPSInterval()
   {
      return iGPSInterval;
   }
   
   public void setGPSInterval(int value)
   {
      iGPSInterval = value;
   }
   
   public int getTTL()
   {
      return iTTLSeconds;
   }
   
   public void setTTL(int ttl_seconds)
   {
      iTTLSeconds = ttl_seconds;
   }
   
   public int getRetryLimit()
   {
      return iRetryLimit;
   }
   
   public void setRetryLimit(int iRetryCnt)
   {
      iRetryLimit = iRetryCnt;
   }
   
   public void setPaymentTypeList(String m_oPaymentTypeList[])
   {
      this.m_oPaymentTypeList = new PaymentTypeListItem[m_oPaymentTypeList.length];
    
      synchronized(this.m_oPaymentTypeList) {
          for(int i = 0; i < m_oPaymentTypeList.length; i++) {
              this.m_oPaymentTypeList[i] = new PaymentTypeListItem(m_AnchorPt, m_oPaymentTypeList[i]);
          }
      }

   }


   public void setPaymentTypeList(String m_oPaymentTypeList)
   {
      if(m_oPaymentTypeList != null) {
          String[] oPayTypeList = StringHelpers.split(m_oPaymentTypeList, '\u0006', false);
          this.m_oPaymentTypeList = new PaymentTypeListItem[oPayTypeList.length];
          synchronized(this.m_oPaymentTypeList) {
             for(int i = 0; i < oPayTypeList.length; i++) {
                this.m_oPaymentTypeList[i] = new PaymentTypeListItem(this.m_AnchorPt, oPayTypeList[i]);
             }
          }
      }
   }

   public String getPaymentTypeListString()
   {
      StringBuffer buf = new StringBuffer();
      
      if(m_oPaymentTypeList != null) {
          for(int i = 0; i < m_oPaymentTypeList.length; i++) {
              buf.append(m_oPaymentTypeList[i].toProtocolString());
              buf.append('\u0006');
          }
          if(buf.length() > 0) buf.deleteCharAt(buf.length()-1);
          return buf.toString();
      }
      else {
          return "";
      }
      
   }

   public String[] getPaymentTypeList()
   {
      if(m_oPaymentTypeList == null) {
          return null;
      }

      String[] oRet = new String[m_oPaymentTypeList.length];
      for(int i = 0; i < m_oPaymentTypeList.length; i++) {
          oRet[i] = m_oPaymentTypeList[i].toString();
      }
      
      return oRet;
   }

   public void setNoShowReasonList(String m_oNoShowReasonList[])
   {
      this.m_oNoShowReasonList = new NoShowReasonListItem[m_oNoShowReasonList.length];

      synchronized(this.m_oNoShowReasonList) {
          for(int i = 0; i < m_oNoShowReasonList.length; i++) {
              this.m_oNoShowReasonList[i] = new NoShowReasonListItem(m_AnchorPt, m_oNoShowReasonList[i]);
          }
      }
   }

   public void setNoShowReasonList(String m_oNoShowReasonList)
   {
      if(m_oNoShowReasonList != null) {
          String[] oReasonList = StringHelpers.split(m_oNoShowReasonList, '\u0006', false);
          this.m_oNoShowReasonList = new NoShowReasonListItem[oReasonList.length];
          synchronized(this.m_oNoShowReasonList) {
             for(int i = 0; i < oReasonList.length; i++) {
                 this.m_oNoShowReasonList[i] = new NoShowReasonListItem(this.m_AnchorPt, oReasonList[i]);
             }
          }
      }
   }

   public String[] getNoShowReasonList()
   {
      if(m_oNoShowReasonList == null) {
          return null;
      }

      String[] oRet = new String[m_oNoShowReasonList.length];
      for(int i = 0; i < m_oNoShowReasonList.length; i++) {
          oRet[i] = m_oNoShowReasonList[i].toString();
      }
      
      return oRet;
   }
   
   public String getNoShowReasonListString()
   {
      StringBuffer buf = new StringBuffer();
      
      if(m_oNoShowReasonList != null) {
          for(int i = 0; i < m_oNoShowReasonList.length; i++) {
              buf.append(m_oNoShowReasonList[i].toProtocolString());
              buf.append('\u0006');
          }
          if(buf.length() > 0) buf.deleteCharAt(buf.length()-1);
          return buf.toString();
      }
      else {
          return "";
      }

   }

   public void setCannedMessageList(String m_oCannedMessageList[])
   {
      this.m_oCannedMessageList = new CannedMessageListItem[m_oCannedMessageList.length];

      synchronized(this.m_oCannedMessageList) {
          for(int i = 0; i < m_oCannedMessageList.length; i++) {
              this.m_oCannedMessageList[i] = new CannedMessageListItem(m_AnchorPt, m_oCannedMessageList[i]);
          }
      }
   }

   public void setCannedMessageList(String m_oCannedMessageList)
   {
      if(m_oCannedMessageList != null) {
          String[] oMessageList = StringHelpers.split(m_oCannedMessageList, '\u0006', false);
          this.m_oCannedMessageList = new CannedMessageListItem[oMessageList.length];

          synchronized(this.m_oCannedMessageList) {
             for(int i = 0; i < oMessageList.length; i++) {
                 this.m_oCannedMessageList[i] = new CannedMessageListItem(m_AnchorPt, oMessageList[i]);
             }
          }
      }
   }

   public String getCannedMessageListString()
   {
      StringBuffer buf = new StringBuffer();
      
      if(m_oCannedMessageList != null) {
          for(int i = 0; i < m_oCannedMessageList.length; i++) {
              buf.append(m_oCannedMessageList[i].toProtocolString());
              buf.append('\u0006');
          }
          if(buf.length() > 0) buf.deleteCharAt(buf.length()-1);
          return buf.toString();
      }
      else {
          return "";
      }
   }

   public String[] getCannedMessageList()
   {
      if(m_oCannedMessageList == null) {
          return null;
      }
      
      String[] oRet = new String[m_oCannedMessageList.length];
      for(int i=0; i < m_oCannedMessageList.length; i++) {
          oRet[i] = m_oCannedMessageList[i].toString();
      }
      
      return oRet;
   }
   
   public CannedMessageListItem getCannedMessageListItems(int key) {
      if(m_oCannedMessageList == null) {
          return null;
      }
      
      return m_oCannedMessageList[key];
   }

   public String getAppVersionNum()
   {
      return sAppVerNum;
   }

   public String getProtocolVersion()
   {
      return sProtocolVer;
   }

   public String getSocketConnectString()
   {
      return "socket://" + sIPAddr + ":" + sPort;
   }
   
   public String getDatagramConnectString()
   {
      return "datagram://" + sIPAddr + ":" + sPort;
   }
   
   public String ToString()
   {
      return "MDSID: " + sDeviceId + " ConnStr: " + getSocketConnectString() + " Interval: " + iGPSInterval;
   }

   public String formatProtocolSection()
   {
       StringBuffer buf = new StringBuffer();
       long lPmtTypeCRC;
       long lNoShowCRC;
       long lCannedMsgCRC;

       buf.append(sAppVerNum);
       buf.append('\u0006');
       buf.append(sProtocolVer);
       buf.append('\u0006');
       buf.append(Integer.toString(iDeviceStyle));
       buf.append('\u0006');

       if(m_oPaymentTypeList != null) {
            try {
               lPmtTypeCRC = CRC32.calculateCRC32(getPaymentTypeListString().getBytes("UTF8"));
               buf.append(Long.toString(lPmtTypeCRC));
            }
            catch (UnsupportedEncodingException e)
            {
                if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
                   RMLogger.getInstance().log(this, "Unknown Encoding specified", RMLogger.DEBUG_CAT_ERROR);
                };
            }
       }

       buf.append('\u0006');

       if(m_oNoShowReasonList != null) {
            try {
               lNoShowCRC = CRC32.calculateCRC32(getNoShowReasonListString().getBytes("UTF8"));
               buf.append(Long.toString(lNoShowCRC));
            }
            catch (UnsupportedEncodingException e)
            {
                if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
                   RMLogger.getInstance().log(this, "Unknown Encoding specified", RMLogger.DEBUG_CAT_ERROR);
                };
            }
      }

      buf.append('\u0006');
      
      if(m_oCannedMessageList != null) {
           try {
              lCannedMsgCRC = CRC32.calculateCRC32(getCannedMessageListString().getBytes("UTF8"));
              buf.append(Long.toString(lCannedMsgCRC));
           }
           catch (UnsupportedEncodingException e)
           {
               if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L) {
                  RMLogger.getInstance().log(this, "Unknown Encoding specified", RMLogger.DEBUG_CAT_ERROR);
               };
           }
       }
       
       return buf.toString();
   }
}
