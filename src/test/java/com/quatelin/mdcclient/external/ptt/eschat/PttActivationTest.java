/*
 * Launches the program with activate code DRV100 against a test PTT server and waits up to 20 s
 * for the bridge to report activation. It then checks the server's log for the code-to-user
 * mapping and a successful auth.
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pttserver.PttServer;

/** An activate link provisions the terminal at the PTT stand-in, which registers it. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttActivationTest
{
	@Test
	public void activateLinkProvisionsRegistersAndActivates() throws Exception
	{
		PttServer server = Host.startPttServer(0);
		// The finally block stops the server even when an assertion fails.
		try
		{
			final Host host = Host.withPttLink("DRV100");
			assertTrue(host.waitUntil(() -> ESChatBridge.getInstance().isActivated(), 20000));
			assertTrue(server.logged("configUpdateConsumer code DRV100 -> driver1", 0));
			assertTrue(server.logged("auth driver1 ok", 0));
		}
		finally
		{
			server.stop();
		}
	}
}
