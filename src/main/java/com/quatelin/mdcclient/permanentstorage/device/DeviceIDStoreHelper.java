/*
 * Keeps the device ID in its own comma-delimited file of two elements, written as the ID twice.
 * ConfigStoreHelper writes it on every config write and reads slot 0 of it back.
 */
package com.quatelin.mdcclient.permanentstorage.device;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.enumerations.RMSerializeEnum;

public class DeviceIDStoreHelper extends SDCardHelper
{

	public final static int NUM_OF_ELEMENTS = 2; 	
	
	public DeviceIDStoreHelper()
	{
		this(MainAnchorPoint.getAnchor(),MainAnchorPoint.getExternalSerialDeviceId(),MainAnchorPoint.getSerializedFileNameDeviceId());
	}
	
	public DeviceIDStoreHelper(final MainAnchorPoint anchor)
	{
		this(anchor,MainAnchorPoint.getExternalSerialDeviceId(),MainAnchorPoint.getSerializedFileNameDeviceId());
	}

	public DeviceIDStoreHelper(final MainAnchorPoint anchor,final String filePath, final String fileName)
	{
		super(anchor, filePath, fileName, RMSerializeEnum.TYPE_DEVICEID, ',', NUM_OF_ELEMENTS);
	}
	
	@Override
	public boolean write(String deviceId)
	{
		// the device ID is stored twice, separated by the delimiter
		final String msg = String.format("%s%s%s",deviceId, m_Delimeter,deviceId);
		// For example, "X12" is stored as "X12,X12".
		return super.write(msg);
	}
}
