package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J53: an incoming group call from the PTT stand-in is accepted and shown on the PTT tab with its group's name. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttIncomingCallTest
{
	@Rule
	public final PttCallSetup m_Setup = new PttCallSetup();

	@Test
	public void incomingCallIsAccepted() throws Exception
	{
		Host host = m_Setup.loggedIn();
		int from = m_Setup.m_Ptt.log().size();
		int join = m_Setup.m_Ptt.invite("driver1", 1);
		assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("data 3 join " + join, from), 20000));
		assertTrue(host.texts().toString(), host.waitFor("Call established with Drivers", 20000));
	}
}
