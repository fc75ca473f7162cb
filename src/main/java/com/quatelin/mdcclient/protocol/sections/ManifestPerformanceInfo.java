package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.utils.CalendarHelpers;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

import java.util.Date;

public class ManifestPerformanceInfo extends BaseInfo {
	private String m_AsOfTime = "";
	private String m_SAvalue = "";

	private static final int MSGSECT_MPERFDATA_FIELDNUM_ASOFTIME = 0;
	private static final int MSGSECT_MPERFDATA_FIELDNUM_SA = 1;
	private static final int MSGSECT_MPERFDATA_FIELDNUM_ETA_MUWKIND = 2;
	private static final int MSGSECT_MPERFDATA_FIELDNUM_ETA_MUWID = 3;
	private static final int MSGSECT_MPERFDATA_FIELDNUM_ETA_TIMEOFF1 = 4;
	private static final int MSGSECT_MPERFDATA_FIELDNUM_ETA_TIMEOFF2 = 5;
	private static final int MSGSECT_MPERFDATA_MINNUMFIELDS = 6;

	/**
	 * Constructor
	 * 
	 * @param msg
	 */
	public ManifestPerformanceInfo(String msg, MainAnchorPoint mainAnchor) {
		String[] sFields = StringHelpers.split(msg, MessageFormatter.FSP_InfoSecFieldSep, false);

		if (sFields.length != MSGSECT_MPERFDATA_MINNUMFIELDS){
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, " **Error** Manifest performance section is supposed to have " +
						MSGSECT_MPERFDATA_MINNUMFIELDS + " fields; received: " + sFields.length, RMLogger.DEBUG_CAT_ERROR);
			}
		}else{
			if (sFields[MSGSECT_MPERFDATA_FIELDNUM_ASOFTIME] != null && sFields[MSGSECT_MPERFDATA_FIELDNUM_ASOFTIME].length() > 0){
				m_AsOfTime = String.valueOf(Long.parseLong(sFields[MSGSECT_MPERFDATA_FIELDNUM_ASOFTIME], 16) * 1000);

				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO)!=0) {
					RMLogger.getInstance().log(this, "AsOfTime received hex: " + sFields[MSGSECT_MPERFDATA_FIELDNUM_ASOFTIME] + 
							" which is : " + m_AsOfTime + " and: " + CalendarHelpers.formatHHcolonMM(new Date(Long.parseLong(m_AsOfTime))), RMLogger.DEBUG_CAT_INFO);
				}
				m_SAvalue = sFields[MSGSECT_MPERFDATA_FIELDNUM_SA];
				if (m_SAvalue != null && m_SAvalue.length() > 0){
					int saValue = Integer.parseInt(m_SAvalue);
					if (saValue > 0){
						if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO)!=0) {
							RMLogger.getInstance().log(this, "SA value is positive: " + saValue + " ahead of schedule by: " + CalendarHelpers.getDurationFromSeconds(saValue), RMLogger.DEBUG_CAT_INFO);
						}
					}else{
						if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO)!=0) {
							RMLogger.getInstance().log(this, "SA value is negative: " + saValue + " behind schedule by: " + CalendarHelpers.getDurationFromSeconds(Math.abs(saValue)), RMLogger.DEBUG_CAT_INFO);
						}
					}

					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW)!=0) {
						RMLogger.getInstance().log(this, "MUW kind: " + sFields[MSGSECT_MPERFDATA_FIELDNUM_ETA_MUWKIND], RMLogger.DEBUG_CAT_FLOW);
					}
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW)!=0) {
						RMLogger.getInstance().log(this, "MUW ID: " + sFields[MSGSECT_MPERFDATA_FIELDNUM_ETA_MUWID], RMLogger.DEBUG_CAT_FLOW);
					}
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW)!=0) {
						RMLogger.getInstance().log(this, "ETA TimeOff1: " + sFields[MSGSECT_MPERFDATA_FIELDNUM_ETA_TIMEOFF1], RMLogger.DEBUG_CAT_FLOW);
					}
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW)!=0) {
						RMLogger.getInstance().log(this, "ETA TimeOff2: " + sFields[MSGSECT_MPERFDATA_FIELDNUM_ETA_TIMEOFF2], RMLogger.DEBUG_CAT_FLOW);
					}

					String muwKindSubfields[] = StringHelpers.split(sFields[MSGSECT_MPERFDATA_FIELDNUM_ETA_MUWKIND], MessageFormatter.SSP_InfoSubSecSep, false);
					String muwIDSubfields[] = StringHelpers.split(sFields[MSGSECT_MPERFDATA_FIELDNUM_ETA_MUWID], MessageFormatter.SSP_InfoSubSecSep, false);
					String etaTimeOff1Subfields[] = StringHelpers.split(sFields[MSGSECT_MPERFDATA_FIELDNUM_ETA_TIMEOFF1], MessageFormatter.SSP_InfoSubSecSep, false);
					String etaTimeOff2Subfields[] = StringHelpers.split(sFields[MSGSECT_MPERFDATA_FIELDNUM_ETA_TIMEOFF2], MessageFormatter.SSP_InfoSubSecSep, false);

					/**If there is no subfield, parsing results in a null value - we want an array of length 1,
					 * where the subfield is an empty string.**/
					if(muwKindSubfields == null){
						muwKindSubfields = new String[1];
						muwKindSubfields[0] = "";
					}
					if(muwIDSubfields == null){
						muwIDSubfields = new String[1];
						muwIDSubfields[0] = "";
					}
					if(etaTimeOff1Subfields == null){
						etaTimeOff1Subfields = new String[1];
						etaTimeOff1Subfields[0] = "";
					}
					if(etaTimeOff2Subfields == null){
						etaTimeOff2Subfields = new String[1];
						etaTimeOff2Subfields[0] = "";
					}

					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) !=0)
						RMLogger.getInstance().log(this, "muwKindSF.length: " + muwKindSubfields.length +
								" muwIDSF.length: " + muwIDSubfields.length +
								" etaTimeOff1SF.length: " + etaTimeOff1Subfields.length +
								" etaTimeOff2SF.length: " + etaTimeOff2Subfields.length, RMLogger.DEBUG_CAT_FLOW);

					if( muwKindSubfields.length != muwIDSubfields.length ||
							muwKindSubfields.length != etaTimeOff1Subfields.length ||
							muwKindSubfields.length != etaTimeOff2Subfields.length||
							muwIDSubfields.length != etaTimeOff1Subfields.length||
							muwIDSubfields.length != etaTimeOff1Subfields.length ||
							etaTimeOff1Subfields.length != etaTimeOff2Subfields.length){
						if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) !=0 )
							RMLogger.getInstance().log(this, " **Error** Manifest performance section received" +
									" unequal number of muwKind, muwID, ETA address1" +
									" ETA address2 subfields.", RMLogger.DEBUG_CAT_ERROR);
					}

					ManifestUnitOfWorkDO manifestUnitOfWorkDO;
					int iMUWKind = 0;
					try{
						//For each muwID value, grab the appropriate ETA info from the other records
						for(int i = 0; i < muwIDSubfields.length; i++){
							//missing info comes down as "", so check for it before parsing
							if( muwKindSubfields[i] != null && muwKindSubfields[i].length() > 0
									&& muwIDSubfields[i] != null && muwIDSubfields[i].length() > 0 ){
								iMUWKind = Integer.parseInt(muwKindSubfields[i]);
								if(iMUWKind == 8){
									if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) !=0 )
										RMLogger.getInstance().log(this, " **WARN** MUW kind came down as 8, which is not defined in RMP; " +
												"rmgate must have meant 4 which is FR_STOP.", RMLogger.DEBUG_CAT_WARN);

									muwKindSubfields[i] = Integer.toString(4);
								}

								try{
									RMLogger.getInstance().log(this,  "muwKindSF[" + i + "]: " + muwKindSubfields[i] + 
											" muwIDSF[" + i + "]: " + muwIDSubfields[i] + "etaTimeOff1SF[" + i + "]: " + 
											etaTimeOff1Subfields[i] + "etaTimeOff2SF[" + i + 
											"]: " + etaTimeOff2Subfields[i], RMLogger.DEBUG_CAT_INFO);
								}catch (Exception e){
									RMLogger.getInstance().log(this, "Need to fix splitting. \n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_WARN);
								}
								manifestUnitOfWorkDO = MUW_RecordManager.getInstance().getMUW(Integer.parseInt(muwIDSubfields[i]),
										Integer.parseInt(muwKindSubfields[i]));
							}
							else{
								manifestUnitOfWorkDO = null;
								if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) !=0 )
									RMLogger.getInstance().log(this, "All muw values are empty; setting muw to null.", RMLogger.DEBUG_CAT_FLOW);
							}

							if( manifestUnitOfWorkDO != null){
								if( i >= etaTimeOff1Subfields.length )
									manifestUnitOfWorkDO.setETAaddress1("");
								if( i >= etaTimeOff2Subfields.length )
									manifestUnitOfWorkDO.setETAaddress2("");
								if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) !=0 )
									RMLogger.getInstance().log(this, "ETA info for muw: " + manifestUnitOfWorkDO.toString() + " address 1 is being" +
											" updated from: " + manifestUnitOfWorkDO.getETAaddress1() + " to: " +
											(i < etaTimeOff1Subfields.length ? etaTimeOff1Subfields[i] : "") + " and ETA of address 2 is being" +
											" updated from: " + manifestUnitOfWorkDO.getETAaddress2() + " to: " +
											(i < etaTimeOff2Subfields.length ? etaTimeOff2Subfields[i] : ""), RMLogger.DEBUG_CAT_INFO);
								if( i < etaTimeOff1Subfields.length )
									manifestUnitOfWorkDO.setETAaddress1(etaTimeOff1Subfields[i]);
								if( i < etaTimeOff2Subfields.length )
									manifestUnitOfWorkDO.setETAaddress2(etaTimeOff2Subfields[i]);

							}else{
								if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) !=0 )
									RMLogger.getInstance().log(this, "**ERROR** MUW ID: " + muwIDSubfields[i] + " with muwKind: " + muwKindSubfields[i] + 
											" doesn't exist in the manifest rmmobile has, can not updated ETA.", RMLogger.DEBUG_CAT_ERROR);
							}
						}
					}catch(Exception e){
						if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) !=0 )
							RMLogger.getInstance().log(this, "**ERROR** Parsing ManifestPerformance section. \n" + 
									UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
					}
				}else{
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO)!=0) {
						RMLogger.getInstance().log(this, "System adherence value is not present in manifest performance section.", RMLogger.DEBUG_CAT_INFO);
					}
				}
			}else{
				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR)!=0) {
					RMLogger.getInstance().log(this, "As of time not received in ManifestPerformance section.", RMLogger.DEBUG_CAT_ERROR);
				}
			}
		}
	}

	public String getAsOfTime(){
		return m_AsOfTime;
	}
	public String getSAvalue(){
		return m_SAvalue;
	}

	@Override
	public String formatProtocolSection() {
		return null;
	}

	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("ManifestPerformanceInfo - ");

		sb.append("As of time: ");
		sb.append(m_AsOfTime);

		sb.append("SA value: ");
		sb.append(m_SAvalue);
		return sb.toString();

	}

}
