/*
 * Checks that the PTT client follows connectivity broadcasts. It uses the Robolectric
 * ConnectivityManager shadow to fake a network loss and expects the PTT server's log to show the
 * driver disconnected. It then restores the same network and expects a new successful
 * authentication.
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Losing the network drops the signalling; its return registers again. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttNetworkTest
{
	/**
	 * Starts the PTT server before the test and stops it afterwards; online() launches the program
	 * and waits for registration.
	 */
	@Rule
	public final PttOnline m_Setup = new PttOnline();

	/** The broadcast Android sends when the active network changes. */
	private static Intent change(NetworkInfo info, boolean lost)
	{
		// Carries both extras a connectivity receiver can read: the changed network and whether
		// any connection is left.
		Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		i.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
		i.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost);
		return i;
	}

	@Test
	public void networkLossAndReturnRegistersAgain() throws Exception
	{
		Host host = m_Setup.online();
		ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		// Entries below this index come from the first registration, so both waits below only
		// count newer log lines.
		int from = m_Setup.m_Ptt.log().size();
		// The active network is cleared before the broadcast, so a query made while handling it
		// also finds no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The lost network copies the live one's type and subtype; only its state becomes
		// DISCONNECTED.
		host.activity.sendBroadcast(change(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				up.getType(), up.getSubtype(), false, NetworkInfo.State.DISCONNECTED), true));
		assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("disconnected driver1", from), 10000));
		shadowOf(cm).setActiveNetworkInfo(up);
		host.activity.sendBroadcast(change(up, false));
		assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("auth driver1 ok", from), 10000));
	}

}
