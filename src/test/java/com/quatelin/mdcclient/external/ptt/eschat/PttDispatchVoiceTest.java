package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

/** Dispatcher voice carried in 0x1000 messages over the dispatch link is played. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttDispatchVoiceTest
{
	private Session m_Session;

	@After
	public void stop()
	{
		if (m_Session != null)
		{
			m_Session.server.stop();
		}
	}

	@Test
	public void dispatcherVoiceIsPlayed() throws Exception
	{
		Host.withRingtone();
		m_Session = Session.online("T1");
		Host host = m_Session.host;
		m_Session.login("100", "1234", "1000", "V1");
		assertTrue(host.waitFor("Manifest", 20000));
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.write(audio, 0, audio.length));
		// 16-bit mono PCM at 8 kHz, uncompressed: a complete single (full) message with its format
		StringBuilder pcm = new StringBuilder();
		for (int i = 0; i < 160; i++)
		{
			pcm.append((char) 0x20).append((char) 0x10);
		}
		m_Session.server.send(0x1000, "0\u00066\u00060\u00060\u00070\u00078000\u000916\u00091\u0009s\u0009l\u0003" + pcm);
		assertTrue(host.waitUntil(() -> played.size() > 0, 20000));
		host.idle(500);
		played.reset();
		// then a stream: a head message that sets the format, then the tail
		m_Session.server.send(0x1000, "1\u00067\u00060\u00060\u00070\u00078000\u000916\u00091\u0009s\u0009l\u0003" + pcm);
		m_Session.server.send(0x1000, "3\u00067\u00061\u0003" + pcm);
		assertTrue(host.waitUntil(() -> played.size() > 0, 20000));
		System.out.println("PLAYED " + played.size());
	}
}
