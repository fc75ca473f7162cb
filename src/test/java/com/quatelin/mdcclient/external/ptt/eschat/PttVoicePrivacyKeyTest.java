package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * PTT voice privacy (the manifest's useVoicePrivacy set for the run): the terminal makes its key,
 * keeps it across a restart and registers at the stand-in through key agreement; its signed and
 * encrypted web requests are taken.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttVoicePrivacyKeyTest
{
	@Rule
	public final PttCallSetup m_Setup = new PttCallSetup(true);

	@Test
	public void keyIsMadeKeptAndAgreedAtRegistration() throws Exception
	{
		Host host = Host.withPttLink("DRV100");
		assertTrue(PttCallSetup.registered(host));
		assertTrue(m_Setup.m_Ptt.logged("key agreement driver1 ok", 0));
		assertTrue(m_Setup.m_Ptt.logged("authenticate driver1 ok", 0));
		assertTrue(host.activity.getCoreBinderService().getCore().isVoicePrivacy());
		// its signed message list request and encrypted list transactions are taken
		assertNotNull(m_Setup.m_Ptt.waitFor("messaging GetMessageList from driver1", 10000));
		assertNotNull(m_Setup.m_Ptt.waitFor("list request", 10000));
		assertFalse(m_Setup.m_Ptt.logged("bad ", 0));
		byte[] key = Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("keyfile").toPath());
		assertEquals(145, key.length);
		// the next start loads the same key: the stand-in still takes its signatures
		int from = m_Setup.m_Ptt.log().size();
		Host again = host.restart();
		assertTrue(PttCallSetup.registered(again));
		assertTrue(m_Setup.m_Ptt.logged("key agreement driver1 ok", from));
		assertArrayEquals(key, Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("keyfile").toPath()));
	}
}
