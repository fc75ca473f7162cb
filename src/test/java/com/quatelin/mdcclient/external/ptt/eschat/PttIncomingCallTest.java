package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

/** An incoming group call from the PTT stand-in is accepted and shown on the PTT tab with its group's name;
 *  the dispatcher's voice in it is played as sent. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttIncomingCallTest
{
	@Rule
	public final PttCallSetup m_Setup = new PttCallSetup();

	@Test
	public void incomingCallIsAccepted() throws Exception
	{
		Host host = m_Setup.loggedIn();
		int from = m_Setup.m_Ptt.log().size();
		int join = m_Setup.m_Ptt.invite("driver1", 1);
		assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("data 3 join " + join, from), 20000));
		assertTrue(host.texts().toString(), host.waitFor("Call established with Drivers", 20000));

		// a 440 Hz tone from the dispatcher plays as 16-bit little-endian PCM: about 880 zero
		// crossings a second of sound (byte-swapped samples would cross far more often)
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.write(audio, 0, audio.length));
		assertTrue(m_Setup.m_Ptt.talk(join, Host.tone(440, 1000)));
		host.idle(1000);
		byte[] pcm = played.toByteArray();
		int sound = 0;
		int crossings = 0;
		int last = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2)
		{
			int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
			if (Math.abs(sample) > 1000)
			{
				sound++;
				if (last != 0 && (sample > 0) != (last > 0))
				{
					crossings++;
				}
				last = sample;
			}
		}
		assertTrue("samples of sound: " + sound, sound > 8000);
		double perSecond = crossings * 16000.0 / sound;
		assertTrue("zero crossings a second: " + perSecond, perSecond > 700 && perSecond < 1100);
	}
}
