package com.quatelin.mdcclient.permanentstorage.device;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.enumerations.RMSerializeEnum;

/**
 * SettingsHelper class provides a method through which the settings data can be read from the SDCard.
 * The settings entry holds three comma separated fields.
 */
public class SettingsHelper extends SDCardHelper
{
	public static final int NUM_OF_ELEMENTS = 3;
	
	/**
	 * The constructor when provided a MainAnchorPoint.  This uses the
	 * external serial path and the serialized file name of the anchor point.
	 * @param anchor the anchor point under consideration
	 */
	public SettingsHelper(MainAnchorPoint anchor)
	{
		this(anchor, MainAnchorPoint.getExternalSerial(), MainAnchorPoint.getSerializedFileName());
	}

	public SettingsHelper(MainAnchorPoint anchor, String filepath, String filename)
	{
		// Type 8, where read yields null unless the stored text splits into exactly three
		// comma-separated fields.
		super(anchor, filepath, filename, RMSerializeEnum.TYPE_SETTINGS, ',', NUM_OF_ELEMENTS);
	}
	
	/**
	 * Reads the settings data from the SDCard.
	 * @return String[] with the settings fields, or null if they could not be read
	 */
	@Override
	public String[] read()
	{
	    // This adds nothing to the base read; the three-field check happens there.
	    return super.read();
	}
}
