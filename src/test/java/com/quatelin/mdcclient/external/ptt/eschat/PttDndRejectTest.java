package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** With the ringer silent and the configuration's do-not-disturb on silent, an incoming call is
 *  rejected; the PTT activation stays through the registration that tells the silence. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttDndRejectTest
{
	@Rule
	public final PttCallSetup m_Setup = new PttCallSetup();

	@Test
	public void incomingCallIsRejectedWhileSilent() throws Exception
	{
		Host host = m_Setup.loggedIn();
		((AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		int from = m_Setup.m_Ptt.log().size();
		m_Setup.m_Ptt.invite("driver1", 1);
		assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("cancel driver1", from), 20000));
		assertFalse(host.waitFor("Call established", 3000));
		assertTrue(ESChatBridge.getInstance().isActivated());
	}
}
