/*
 * Stores six strings, the prompts and extra titles for three tabs, as one record joined by the
 * delimiter given to the base class, which is a tab here. The index constants name each string's
 * position in the order write joins them.
 */
package com.quatelin.mdcclient.permanentstorage.device;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.enumerations.RMSerializeEnum;

/**
 * Persists the prompts and extra titles of three tabs.
 * 
 */
public class TabsStoreHelper extends SDCardHelper
{
	/**
	 * Positions 0 to 2 hold the prompts and positions 3 to 5 the extra titles, matching write's
	 * argument order; NUM_OF_ELEMENTS is the field count.
	 */
	public static final int STORED_TAB1_PROMPTS_INDEX = 0;
	public static final int STORED_TAB2_PROMPTS_INDEX = 1;
	public static final int STORED_TAB3_PROMPTS_INDEX = 2;
	public static final int STORED_TAB1_EXTRA_TITLE_INDEX = 3;
	public static final int STORED_TAB2_EXTRA_TITLE_INDEX = 4;
	public static final int STORED_TAB3_EXTRA_TITLE_INDEX = 5;
	public static final int NUM_OF_ELEMENTS = 6;
	

	public TabsStoreHelper()
	{
		this(MainAnchorPoint.getAnchor());
	}
	
	public TabsStoreHelper(MainAnchorPoint mainAnchor)
	{
		this(mainAnchor, MainAnchorPoint.getExternalSerialTAB(), MainAnchorPoint.getSerializedFileNameTabs());
	}
	
	public TabsStoreHelper(MainAnchorPoint mainAnchor, String path, String fileName)
	{
		super(mainAnchor, path, fileName, RMSerializeEnum.TYPE_TABS, '\t', NUM_OF_ELEMENTS);
	}
	
	public boolean write(String Tab1Prompts, String Tab2Prompts, String Tab3Prompts, 
				String Tab1ExtraTitle, String Tab2ExtraTitle, String Tab3ExtraTitle)
	{
		// Six values and five delimiters fill the eleven %s slots; a null argument is written as
		// the text "null".
		String msg = String.format("%s%s%s%s%s%s%s%s%s%s%s", Tab1Prompts, m_Delimeter, 
												Tab2Prompts, m_Delimeter, 
												Tab3Prompts, m_Delimeter,
												Tab1ExtraTitle, m_Delimeter,
												Tab2ExtraTitle, m_Delimeter,
												Tab3ExtraTitle);
		
		return super.write(msg);
	}
}
