/*
 * Pairs a manifest unit of work with an endpoint address, and exposes only the endpoint through
 * its getter.
 */
package com.quatelin.mdcclient.gps.analysis;

import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.protocol.sections.ManifestUnitOfWorkEvent;

public class AutoDepartItem 
{
	ManifestUnitOfWorkEvent 	m_muwEvent; // the base elem
	AddressDO					m_endpoint;
	@SuppressWarnings("unused")
	ManifestUnitOfWorkDO 		m_muw;
	
	/**
	 * Both arguments are stored as given, with no null check.
	 */
	public AutoDepartItem ( ManifestUnitOfWorkDO muw, AddressDO endpoint )
	{
		m_endpoint = endpoint;
		m_muw = muw;
	}
	
	public AddressDO getEndpoint()
	{
		return m_endpoint;
	}
}
