/*
 * Starts a test PTT server before each test and stops it after. It launches the program with the
 * activate code BAD999 and waits up to 20 s for the core observer's last error to read
 * CONFIG_UPDATE_FAILURE_INTERNAL. It then checks that the server logged the refusal, the core
 * session stayed unregistered, the bridge is not activated and no registration was logged.
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.service.CoreBinder;
import com.milalia.eptt.core.common.ErrorCode;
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

/** A code the PTT stand-in does not know is refused with the core's error. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttActivationRefusedTest
{
	/**
	 * One server per test, set in startServer and stopped in stopServer.
	 */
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

	@Test
	public void unknownCodeIsRefusedWithTheCoreError() throws Exception
	{
		Host host = Host.withPttLink("BAD999");
		CoreBinder binder = host.activity.getCoreBinderService();
		assertTrue(host.waitUntil(() -> binder.getObserver().getLastError() == ErrorCode.CONFIG_UPDATE_FAILURE_INTERNAL, 20000));
		// The second argument is the log index the search starts from; 0 searches the whole log.
		assertTrue(m_Server.logged("code BAD999 refused", 0));
		assertEquals(SessionState.UNREGISTERED, binder.getCore().getSessionState());
		assertFalse(ESChatBridge.getInstance().isActivated());
		// No register line shows that the refusal stopped the flow before registration.
		assertFalse(m_Server.logged("register", 0));
	}

}
