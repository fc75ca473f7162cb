/*
 * Keeps one odometer reading as an encrypted entry of the odometer record type, through the base
 * class write, which replaces any existing entry of that type.
 */
package com.quatelin.mdcclient.permanentstorage.device;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.enumerations.RMSerializeEnum;

/**
 * Simple helper that can save and retrieve SDCard information.
 */
public class OdometerStoreHelper extends SDCardHelper
{
	public OdometerStoreHelper(MainAnchorPoint anchor)
	{
		this(anchor, MainAnchorPoint.getExternalSerial(), MainAnchorPoint.getSerializedFileName());
	}

	public OdometerStoreHelper(MainAnchorPoint anchor, String filepath, String filename)
	{
		// With a comma delimiter and one expected element, read returns null if the decrypted text
		// splits into more than one field.
		super(anchor, filepath, filename, RMSerializeEnum.TYPE_ODO_RECORD, ',', 1);
	}

	@Override
	public boolean write(String r_Odometer)
	{
		return super.write(r_Odometer);
	}
}
