/*
 * Wraps a manifest unit-of-work data object. The message constructor builds that object from a
 * received string and the anchor, and formatProtocolSection returns the object's own protocol
 * string.
 */
package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;

public class ManifestUnitOfWorkInfo extends BaseInfo
{
	private ManifestUnitOfWorkDO m_ManifestDO = null;
	
	public ManifestUnitOfWorkInfo()
	{
		// Do nothing.
	}
	
	
	public ManifestUnitOfWorkInfo(String sMsg, MainAnchorPoint oAnchor) throws WirelessClientException
	{
		m_ManifestDO = new ManifestUnitOfWorkDO(sMsg, oAnchor);
	}
	
	
	/**
	 * @see com.quatelin.mdcclient.protocol.sections.BaseInfo#formatProtocolSection()
	 */
	public String formatProtocolSection()
	{
		// The no-argument constructor leaves the data object null, so this call relies on the
		// message constructor having been used.
		return m_ManifestDO.getProtocolString();
	}
	
	
	public ManifestUnitOfWorkDO getManifestUnitOfWorkDO()
	{
		return m_ManifestDO;
	}
}
