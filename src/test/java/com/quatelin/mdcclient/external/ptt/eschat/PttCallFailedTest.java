/*
 * Logs in driver 400 on dispatch without any PTT server. The dispatch server then approves a talk
 * request, and the test answers the ringing dialog. With no PTT link the answer fails: the screen
 * must show "Call Failed" within 10 s. The server must also receive a 0x7 message carrying the
 * failure text.
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A call from dispatch answered while PTT is not activated fails, and the failure goes to dispatch. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttCallFailedTest
{
	@Test
	public void answeredCallWithoutPttReportsTheFailure() throws Exception
	{
		Host.withRingtone();
		Session s = Session.online("T1");
		// ORs the 0x200000000L device-property bit into the configuration before login, as
		// PttCallSetup.loggedIn does.
		MainAnchorPoint.getAnchor().getConfigData().setDeviceProperties(
				MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties() | 0x200000000L);
		s.login("400", "1234", "1000", "V1");
		assertTrue(s.host.texts().toString(), s.host.waitFor("PTT", 20000));
		s.server.sendFromData("talk-approved");
		assertTrue(s.host.texts().toString(), s.host.waitFor("is calling", 20000));
		s.host.tap("Answer");
		assertTrue(s.host.texts().toString(), s.host.waitFor("Call Failed", 10000));
		// Polls for up to 10 s, since the failure report reaches the server after the dialog
		// shows.
		assertTrue(s.host.waitUntil(() -> s.server.received().stream()
				.anyMatch(r -> r.code == 0x7 && r.raw.contains("Call failed because unable to connect")), 10000));
		s.server.stop();
	}
}
