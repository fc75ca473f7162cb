package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.lib.utils.StringHelpers;

public class CustomerDO
{
   //private variables
   private String m_LastName;
   private String m_FirstName;
   private String m_Mobility;
   private String m_Assistance;
   private String m_PhoneNum;   
   
   CustomerDO(String sLastName, String sFirstName, String sMobility, String sAssistance, String sPhoneNum)
   {
      m_LastName = sLastName;
      m_FirstName = sFirstName;
      m_Mobility = sMobility;
      m_Assistance = sAssistance;
      m_PhoneNum = sPhoneNum;      
   }

   CustomerDO(CustomerDO customerDO) 
   {
       m_LastName = customerDO.m_LastName == null ? null : new String(customerDO.m_LastName);
       m_FirstName = customerDO.m_FirstName == null ? null : new String(customerDO.m_FirstName);
       m_Mobility = customerDO.m_Mobility == null ? null : new String(customerDO.m_Mobility);
       m_Assistance = customerDO.m_Assistance == null ? null : new String(customerDO.m_Assistance);      
       m_PhoneNum = customerDO.m_PhoneNum == null ? null : new String(customerDO.m_PhoneNum);      
   
   }
   
   CustomerDO(String sCustInfo)
   {
      String sCustFields[];
      
      sCustFields = StringHelpers.split(sCustInfo, '\u0002', false);
      m_LastName = sCustFields[0];
      m_FirstName = sCustFields[1];
      m_Mobility = sCustFields[2];
      m_Assistance = sCustFields[3];
      m_PhoneNum = sCustFields[4];      
   }
   
   public boolean isMeaningfulUpdate(CustomerDO suggestedCustomerUpdates){
        
       if (MUW_RecordManager.isMeaningfulFieldValueChange(
               m_LastName, suggestedCustomerUpdates.m_LastName))
       { return true; }
       if (MUW_RecordManager.isMeaningfulFieldValueChange(
               m_FirstName, suggestedCustomerUpdates.m_FirstName))
       { return true; }
       if (MUW_RecordManager.isMeaningfulFieldValueChange(
               m_Mobility, suggestedCustomerUpdates.m_Mobility))
       { return true; }
       if (MUW_RecordManager.isMeaningfulFieldValueChange(
               m_Assistance, suggestedCustomerUpdates.m_Assistance))
       { return true; }
       if (MUW_RecordManager.isMeaningfulFieldValueChange(
               m_PhoneNum, suggestedCustomerUpdates.m_PhoneNum))
       { return true; }
       return false; 
    }

    public void doUpdateOfFieldsWhichAreProvided(CustomerDO customerUpdates)
    {
        if(customerUpdates.m_LastName.length() != 0)
        { m_LastName = StringHelpers.strButConvertBlankToEmpty(customerUpdates.m_LastName); }
        if(customerUpdates.m_FirstName.length() != 0)
        { m_FirstName = StringHelpers.strButConvertBlankToEmpty(customerUpdates.m_FirstName); }
        if(customerUpdates.m_Mobility.length() != 0)
        { m_Mobility = StringHelpers.strButConvertBlankToEmpty(customerUpdates.m_Mobility); }
        if(customerUpdates.m_Assistance.length() != 0)
        { m_Assistance = StringHelpers.strButConvertBlankToEmpty(customerUpdates.m_Assistance); }
        if(customerUpdates.m_PhoneNum.length() != 0)
        { m_PhoneNum = StringHelpers.strButConvertBlankToEmpty(customerUpdates.m_PhoneNum); }

    }
   
   String getProtocolString()
   {
        StringBuffer sb = new StringBuffer();
      
        sb.append(m_LastName);
        sb.append('\u0006');
        sb.append(m_FirstName);
        sb.append('\u0006');
        sb.append(m_Mobility);
        sb.append('\u0006');
        sb.append(m_Assistance);
        sb.append('\u0006');
        sb.append(m_PhoneNum);
            
        return sb.toString();
    }

   public String getLastName()
   {
      return m_LastName;
   }

   void setLastName(String sLastName)
   {
      m_LastName = sLastName;
   }

   public String getFirstName()
   {
      return m_FirstName;
   }

   void setFirstName(String sFirstName)
   {
      m_FirstName = sFirstName;
   }

   public String getMobility()
   {
      return m_Mobility;
   }

   void setMobility(String sMobility)
   {
      m_Mobility = sMobility;
   }

   public String getAssistance()
   {
      return m_Assistance;
   }

   void setAssistance(String sAssistance)
   {
      m_Assistance = sAssistance;
   }

   public String getPhoneNum()
   {
      return m_PhoneNum;
   }

   void setPhoneNum(String sPhoneNum)
   {
      m_PhoneNum = sPhoneNum;
   }
   
   public boolean isReqAttendant()
   {
      if(this.m_Assistance.contains("Req. Attendant"))
         return true;
     
         return false;
   }
   
   @Override
   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      
      sb.append("CustomerDO(");
      sb.append(" LastName: ");
      sb.append(m_LastName);
      sb.append(" FirstName: ");
      sb.append(m_FirstName);
      sb.append(" Mobility: ");
      sb.append(m_Mobility);
      sb.append(" Assistance: ");
      sb.append(m_Assistance);
      sb.append(" PhoneNum: ");
      sb.append(m_PhoneNum);
      sb.append(" Is Req. Attendant: ");
      sb.append(isReqAttendant());
      
      return sb.toString();
   }
   
   public String getName()
   {
       return m_FirstName + " " + m_LastName;
   }
   
   public String getFormattedPhoneNum()
   {
       return StringHelpers.stringToPhoneNum(m_PhoneNum);
   }   
    
}
