/*
 * Saves fare totals and client, guest and attendant counts as one delimited record in the
 * serialized file. The element count passed up is two per fare type plus three, matching the
 * layout write produces: an actual and an expected fare for each payment type, then the client,
 * guest and attendant totals. writeRaw stores caller-supplied fields in the same delimited form.
 */
package com.quatelin.mdcclient.permanentstorage.device;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.framework.listitem.PaymentTypeListItem;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.lib.enumerations.RMSerializeEnum;

public class FareAndClientHelper extends SDCardHelper
{
	/**
	 * CSV formatted.
	 */
	
	public FareAndClientHelper(final MainAnchorPoint anchor,int nFareTypes)
	{
		// For example, 4 fare types give 4*2 + 3 = 11 elements.
		super(anchor,MainAnchorPoint.getExternalSerial(),MainAnchorPoint.getSerializedFileName(), RMSerializeEnum.TYPE_FARES, ',', nFareTypes*2 + 3);
	}
	
	public FareAndClientHelper(final MainAnchorPoint anchor,String filepath,String filename,int nFareTypes)
	{
		super(anchor,filepath,filename,RMSerializeEnum.TYPE_FARES, ',', nFareTypes*2 + 3);
	}
	
	public boolean write(final ConfigData configData)
	{
		final PaymentTypeListItem[] items = configData.getPaymentTypeList();
		if(items == null)
		{
			// Without a payment type list nothing is written and the call reports failure.
			return false;
		}
		
		final int totalClientCount = configData.getTotalClientCount();
		final int totalAttendantCount = configData.getTotalAttendantCount();
		final int totalGuestCount = configData.getTotalGuestCount();

		final int[] actuals = new int[configData.getPaymentTypeList().length];
		final int[] expecteds = new int[actuals.length];
		
		for(int i=0; i<actuals.length; i++)
		{
			actuals[i] = configData.getActualFareForPItem(items[i]);
			expecteds[i] = configData.getExpectedFareForPItem(items[i]);
		}

		String totalFareInfoCSV = "";
		for(int i=0; i<items.length; i++)
		{
			totalFareInfoCSV += String.format("%d",actuals[i]) + m_Delimeter + 
					String.format("%d",expecteds[i]) + m_Delimeter;
		}
		
		// Guest comes before attendant here. For example, one payment type with actual 500 and
		// expected 600, plus counts 3 clients, 1 guest and 2 attendants, gives "500,600,3,1,2".
		totalFareInfoCSV += String.format("%d",totalClientCount) + m_Delimeter + 
				String.format("%d",totalGuestCount) + m_Delimeter +
				String.format("%d",totalAttendantCount);
		
		return super.write(totalFareInfoCSV);
	}
	
	public boolean writeRaw(final String[] rawStrings)
	{
		String writeString = "";
		
		for(final String raw : rawStrings)
		{
			// Every field gets a trailing delimiter, so {"a","b"} builds "a,b,", and the last
			// character is cut off before writing.
			writeString += raw + m_Delimeter;
		}
		
		// drop the trailing delimiter
		return super.write(writeString.substring(0, writeString.length() - 1));		
	}
}
