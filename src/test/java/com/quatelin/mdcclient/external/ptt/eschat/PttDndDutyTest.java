/*
 * Through the core binder, first turns on DND and waits for the PTT server to log a register
 * carrying dnd=1. It then waits for re-authentication and an IDLE session. Only then does it set
 * duty mode 0 and wait for "duty=0". The order matters because the duty change is made only after
 * the re-registration finishes.
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.service.CoreBinder;
import com.milalia.eptt.core.common.SessionState;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** DND and duty changes made through the core binder reach the PTT stand-in. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttDndDutyTest
{
	@Rule
	public final PttOnline m_Setup = new PttOnline();

	@Test
	public void dndAndDutyChangesReachTheServer() throws Exception
	{
		Host host = m_Setup.online();
		CoreBinder binder = host.activity.getCoreBinderService();
		// Log index before the DND change, so earlier lines don't count.
		int from = m_Setup.m_Ptt.log().size();
		binder.setUserDndEnabled(true);
		// Final copy for the lambdas, since from is reassigned.
		final int dndFrom = from;
		assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("register driver1 dnd=1", dndFrom), 10000));
		// registered again before the next change
		assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("auth driver1 ok", dndFrom)
				&& binder.getCore().getSessionState() == SessionState.IDLE, 30000));
		// Re-read, so the duty check ignores the DND re-registration's lines.
		from = m_Setup.m_Ptt.log().size();
		binder.setDutyMode(0);
		final int dutyFrom = from;
		assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("duty=0", dutyFrom), 10000));
	}
}
