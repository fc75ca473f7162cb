package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.LocationManager;

import com.milalia.eptt.core.common.SessionState;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pttserver.PttServer;

/** J56: when the stand-in asks, the terminal answers with the location RealLocation has. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttLocationTest
{
	private PttServer m_Server;

	@Before
	public void startServer() throws Exception
	{
		m_Server = Host.startPttServer(0);
	}

	@After
	public void stopServer()
	{
		m_Server.stop();
	}

	/** Activates with the link and waits until the core has registered at the stand-in. */
	private Host online()
	{
		Host host = Host.withPttLink("DRV100");
		assertTrue(host.waitUntil(() -> host.activity.getCoreBinderService() != null
				&& host.activity.getCoreBinderService().getCore().getSessionState() == SessionState.IDLE, 20000));
		return host;
	}

	@Test
	public void locationIsReportedWhenTheServerAsks() throws Exception
	{
		Host host = online();
		LocationManager lm = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
		String line = null;
		for (int i = 0; i < 20 && line == null; i++)
		{
			PttCallSetup.fix(lm, i);
			host.idle(300);
			int from = m_Server.log().size();
			m_Server.requestLocation("driver1");
			host.idle(300);
			String answer = m_Server.waitFor("location-update driver1", from, 0);
			if (answer != null && answer.contains("location=") && !answer.endsWith("location=0,0"))
			{
				line = answer;
			}
		}
		assertNotNull(line);
	}

}
