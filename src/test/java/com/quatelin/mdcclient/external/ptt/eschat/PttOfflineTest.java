/*
 * Starts the program with a provisioning URL that cannot be reached. It then checks the core's
 * three outcomes: the last error is a config update timeout, the session is unregistered and the
 * bridge is not activated.
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.milalia.eptt.android.service.CoreBinder;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.SessionState;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** With no PTT server reachable, the started PTT service stays offline and says why. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttOfflineTest
{
	@Test
	public void noServerLeavesTheServiceOffline()
	{
		// nothing listens on this port
		RuntimeEnvironment.getApplication().getSharedPreferences(CoreService.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("provisionUrl", "http://127.0.0.1:9/provision/handset.php").commit();
		Host host = Host.withPttLink("DRV100");
		CoreBinder binder = host.activity.getCoreBinderService();
		// Polls for up to 20 s, since the timeout error only appears after the core's own
		// provisioning attempt gives up.
		assertTrue(host.waitUntil(() -> binder.getObserver().getLastError() == ErrorCode.CONFIG_UPDATE_FAILURE_TIMEOUT, 20000));
		assertEquals(SessionState.UNREGISTERED, binder.getCore().getSessionState());
		assertFalse(ESChatBridge.getInstance().isActivated());
	}
}
