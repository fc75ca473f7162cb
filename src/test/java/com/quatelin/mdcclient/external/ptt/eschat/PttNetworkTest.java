package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.milalia.eptt.core.common.SessionState;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.After;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pttserver.PttServer;

/** J51: losing the network drops the signalling; its return registers again. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttNetworkTest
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

	/** The broadcast Android sends when the active network changes. */
	private static Intent change(NetworkInfo info, boolean lost)
	{
		Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		i.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
		i.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost);
		return i;
	}

	@Test
	public void networkLossAndReturnRegistersAgain() throws Exception
	{
		Host host = online();
		ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		int from = m_Server.log().size();
		shadowOf(cm).setActiveNetworkInfo(null);
		host.activity.sendBroadcast(change(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				up.getType(), up.getSubtype(), false, NetworkInfo.State.DISCONNECTED), true));
		assertTrue(host.waitUntil(() -> m_Server.logged("disconnected driver1", from), 10000));
		shadowOf(cm).setActiveNetworkInfo(up);
		host.activity.sendBroadcast(change(up, false));
		assertTrue(host.waitUntil(() -> m_Server.logged("auth driver1 ok", from), 10000));
	}

}
