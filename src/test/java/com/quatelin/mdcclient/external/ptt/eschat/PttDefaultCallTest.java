/*
 * After login, sends the program's package a media-button broadcast, as a down and then an up of
 * the headset hook. It then waits for the PTT server's invite for driver1 and for the call to show
 * as established.
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A press of the headset's media key with no call up starts the configured default group call. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttDefaultCallTest
{
	@Rule
	public final PttCallSetup m_Setup = new PttCallSetup();

	@Test
	public void mediaKeyStartsTheDefaultGroupCall() throws Exception
	{
		Host host = m_Setup.loggedIn();
		int from = m_Setup.m_Ptt.log().size();
		// A down followed by an up forms one complete key press.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
		{
			// setPackage makes the broadcast explicit, so only the program's receivers get it.
			host.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
					.setPackage(host.activity.getPackageName())
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
			// Lets the down be handled before the up is sent.
			host.idle(300);
		}
		assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("invite driver1", from), 20000));
		assertTrue(host.texts().toString(), host.waitFor("Call established", 20000));
	}
}
