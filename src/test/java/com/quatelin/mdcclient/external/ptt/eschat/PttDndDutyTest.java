package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.service.CoreBinder;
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

/** J56: DND and duty changes made through the core binder reach the PTT stand-in. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttDndDutyTest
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
	public void dndAndDutyChangesReachTheServer() throws Exception
	{
		Host host = online();
		CoreBinder binder = host.activity.getCoreBinderService();
		int from = m_Server.log().size();
		binder.setUserDndEnabled(true);
		final int dndFrom = from;
		assertTrue(host.waitUntil(() -> m_Server.logged("register driver1 dnd=1", dndFrom), 10000));
		// registered again before the next change
		assertTrue(host.waitUntil(() -> m_Server.logged("auth driver1 ok", dndFrom)
				&& binder.getCore().getSessionState() == SessionState.IDLE, 30000));
		from = m_Server.log().size();
		binder.setDutyMode(0);
		final int dutyFrom = from;
		assertTrue(host.waitUntil(() -> m_Server.logged("duty=0", dutyFrom), 10000));
	}
}
