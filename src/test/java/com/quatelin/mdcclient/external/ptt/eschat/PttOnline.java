package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.Host;

import org.junit.rules.ExternalResource;

import pttserver.PttServer;

/**
 * The start of the PTT service tests: the PTT stand-in, and the program launched with the PTT
 * activate link and registered at it; a test's rule, stopping the stand-in after it.
 */
class PttOnline extends ExternalResource
{
	PttServer m_Ptt;

	@Override
	protected void before() throws Exception
	{
		m_Ptt = Host.startPttServer(0);
	}

	@Override
	protected void after()
	{
		m_Ptt.stop();
	}

	/** Activates with the link and waits until the core has registered at the stand-in. */
	Host online()
	{
		Host host = Host.withPttLink("DRV100");
		assertTrue(PttCallSetup.registered(host));
		return host;
	}
}
