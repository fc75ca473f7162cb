package com.quatelin.mdcclient.lib.utils;

import com.quatelin.mdcclient.debug.EchoDebugIgnore;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

/**
 * Class used to pretty-print outbound messages for logging.
 */

public class RMPFormattedMsgLog implements EchoDebugIgnore{

	/**
	 * Log RMPsrv_Message as string  
	 * @param sMsg the raw outbound message
	 * @return true if it was able to parse the string and false if not
	 */
	public static boolean logOutboundMsgFormatted(String sMsg){
	
		if (sMsg == null || (sMsg != null && sMsg.length() <= 0))
		{
			return false;
		}
		
		try{
		
			// Check that we're within a message, and if so strip out the 'begin' and 'end' characters, if not log the message and give up
			if(sMsg.charAt(0) == MessageFormatter.SOM_StartOfMsg && sMsg.charAt(sMsg.length() - 1) == MessageFormatter.EOM_EndOfMsg)	
			{
				sMsg = sMsg.substring(1,sMsg.length() - 1);				
			}
			else
			{
				RMLogger.getInstance().f(RMPFormattedMsgLog.class,"LogOutboundMsgFormatted - INVALID MESSAGE - " + sMsg + " discarding and going back to the top of the loop");
				return false;
			}
			
			// Split the header info from the message fields
			String[] msgSplitOnSOI = sMsg.split(String.valueOf(MessageFormatter.SOX_StartOfInfo),-1);
			if (msgSplitOnSOI.length != 2)
			{
				String sReason = "Invalid outbound msgData \"" + sMsg + "\"; splitting on StartOfInfo/Section, found " + msgSplitOnSOI.length + " pieces instead of 2.";
				RMLogger.getInstance().w(RMPFormattedMsgLog.class,sReason);
				throw new WirelessClientException(sReason);
			}
			
			String msgData = msgSplitOnSOI[0];
			String msgSections_WithSMEs = msgSplitOnSOI[1];
			String[] msgData_fields = msgData.split(String.valueOf(MessageFormatter.HSP_HeaderFieldSep),-1);
			if (msgData_fields.length != 5)
			{
				String sReason = "Invalid oubound msgData header \"" + msgData + "\"; splitting on HeaderFieldSep, found " + msgData_fields.length + " pieces instead of 5.";
				RMLogger.getInstance().w(RMPFormattedMsgLog.class,sReason);
				throw new WirelessClientException(sReason);
			}
			
			String tag = msgData_fields[1];
			String unit = msgData_fields[2];
			String hexCode = msgData_fields[3];
			String hexFlags = msgData_fields[4];
			
			// Split the sections apart
			String[] msgSections = msgSections_WithSMEs.split(String.valueOf(MessageFormatter.XSP_InfoSecSep),-1);
			
			// Take everything into an Object[] to process for printing
			Object[] arrayOfSections = new Object[msgSections.length];
			
			// Second layer is by Section
			for (int d = 0; d < msgSections.length; d++) 
			{
				// Split the section into its fields
				String[] nextSection = msgSections[d].split(String.valueOf('\u0005'),-1);
				
				Object[] arrayOfFields = new Object[nextSection.length];
				
				// Third layer is by Field, each split into its subfields
				for (int f = 0; f < nextSection.length; f++)
				{
					String nextField = nextSection[f];
					String[] nextFieldSplitSubfields = nextField.split(String.valueOf('\u0006'),-1);							
					arrayOfFields[f] = nextFieldSplitSubfields;
				}
				arrayOfSections[d] = arrayOfFields;
			}				
				
			int msgCode;
			try {
				msgCode = StringHelpers.parseHexStringAsInt(hexCode);
			} catch (NumberFormatException e) {
				throw new WirelessClientException("Invalid outbound msgData \"" + sMsg + "\"; msgCode '" + hexCode + "' is not a hex integer. " + UsefulTools.getExceptionStackTrace(e));
			}
	
			int msgFlags;
			try {
				msgFlags = StringHelpers.parseHexStringAsInt(hexFlags);
			} catch (NumberFormatException e) {
				throw new WirelessClientException("Invalid inbound msgData \"" + sMsg + "\"; msgFlags '" + hexFlags + "' is not a hex integer. " + UsefulTools.getExceptionStackTrace(e));
			}
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DG_OUTGOING) != 0L) {
				RMLogger.getInstance().log(RMPFormattedMsgLog.class,"dgO_" + 
						rmpsrvMessageString(tag, unit, msgCode, msgFlags, arrayOfSections), RMLogger.DEBUG_CAT_DG_OUTGOING );
			}				
			
			return true;
		}
		catch(Exception e)
		{	
			
			RMLogger.getInstance().w(RMPFormattedMsgLog.class,"Exception in parsing outbound msg for logging: \n" +
					UsefulTools.getExceptionStackTrace(e));
			return false;		
		}		
	}
	
	public static String rmpsrvMessageString(String tag, String unit, int code, int flags, Object[] arrayOfSections)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("RMPsrv_Message(tag=");
		sb.append(tag);
		sb.append(", unit=");
		sb.append(unit);
		sb.append(", code=x");
		sb.append(Integer.toHexString(code).toUpperCase());
		sb.append(", flags=x");
		sb.append(Integer.toHexString(flags).toUpperCase());
		sb.append(", ");
		
		if (arrayOfSections == null)
		{
			sb.append("NO_sections");
		}
		else
		{
			sb.append(arrayOfSections.length);
			sb.append("_sections=[");
			for (int d = 0; d < arrayOfSections.length; d++) {
				if (d > 0) sb.append(", ");
				sb.append("s"); sb.append(d); sb.append("=");
				
				Object[] arrayOfFields = (Object[])arrayOfSections[d];
				sb.append(arrayOfFields.length);
				sb.append("_fields=[");
				
				for (int f = 0; f < arrayOfFields.length; f++)
				{
					if (f > 0) sb.append(", ");
					sb.append("f"); sb.append(f); sb.append("=");
					
					String[] nextFieldSplitSubfields = (String[]) arrayOfFields[f];
					if (nextFieldSplitSubfields.length == 1)
					{
						sb.append(nextFieldSplitSubfields[0]);
					}
					else
					{
						sb.append(nextFieldSplitSubfields.length); sb.append("_subfields=[");
						for (int s = 0; s < nextFieldSplitSubfields.length; s++)
						{
							if (s > 0) sb.append(", ");
							sb.append(s); sb.append("=");
							sb.append(nextFieldSplitSubfields[s]);								
						}
						sb.append("]");
					}
				}
				sb.append("]");
			}
			sb.append("])");
		}
		
		return sb.toString();
	}
	 /**
	 * Gets the header Object and returns it. 
	 * @param data buffer
	 * @return HeaderInfo object 
	 */
	public static HeaderInfo getHeader(byte[] data){
		
		if (data != null){
			//Find out where the header stops.
			for(int i=0; i<data.length; i++){
				//Verify that SOM is '0x01'
				if (data[0] != MessageFormatter.SOM_StartOfMsg){
					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L){
					RMLogger.getInstance().log(RMPFormattedMsgLog.class,"Inavlid message received as the first character is not SOM '0x01'." , RMLogger.DEBUG_CAT_INFO);
					}
					return null;
				}
				if (data[i] == MessageFormatter.SOX_StartOfInfo ){
					byte[] header = new byte[i-1];
					System.arraycopy(data, 1, header, 0, i-1);
					return new HeaderInfo(new String(header));
				}
			}
					
		}else{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
			RMLogger.getInstance().log(RMPFormattedMsgLog.class, "NULL data received!!!" ,RMLogger.DEBUG_CAT_INFO );
		}
		return null;
	}

}
