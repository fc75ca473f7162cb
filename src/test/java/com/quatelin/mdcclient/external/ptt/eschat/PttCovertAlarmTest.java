/*
 * After login, a "covert-alarm" message from the dispatch server must make the PTT server log an
 * invite for driver1 and then a floor grant for join 1. Each wait lasts up to 20 s.
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A covert-alarm text from dispatch starts the silent call that requests the floor. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttCovertAlarmTest
{
	@Rule
	public final PttCallSetup m_Setup = new PttCallSetup();

	@Test
	public void covertAlarmStartsTheSilentCallThatTakesTheFloor() throws Exception
	{
		Host host = m_Setup.loggedIn();
		// Log size before the alarm, so lines logged during login can't satisfy the checks.
		int from = m_Setup.m_Ptt.log().size();
		m_Setup.m_Session.server.sendFromData("covert-alarm");
		assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("invite driver1", from), 20000));
		// Searched from the same index, so the grant may be logged in any order relative to the
		// invite.
		assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("floor grant join 1", from), 20000));
	}
}
