/*
 * Runs a call with voice privacy on and checks the voice in both directions. Voice the terminal
 * sends from a fake microphone is captured and decrypted with the server's call key. The test
 * checks that it decrypts to a consistent frame layout and that the wire bytes differ from the
 * plain ones. The decrypted datagram is then re-encrypted and sent back from the other party, and
 * the terminal must play non-silent audio.
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * PTT voice privacy: a call's voice goes encrypted with the call key the stand-in handed out,
 * and the other side's encrypted voice is decrypted and played.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttVoicePrivacyCallTest
{
	@Rule
	public final PttCallSetup m_Setup = new PttCallSetup(true);

	@Test
	public void callVoiceIsEncryptedOnTheWire() throws Exception
	{
		try (DatagramSocket other = m_Setup.answeredWithOther())
		{
			Host host = m_Setup.m_Session.host;
			byte[] buf = new byte[1500];
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			// the microphone hears a tone
			ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
			{
				// Fills every requested sample with a sine of amplitude 8000 and reports all of
				// them read, so the encoder never gets silence.
				@Override
				public int readInShortArray(short[] pcm, int offset, int size, boolean blocking)
				{
					for (int i = 0; i < size; i++)
					{
						pcm[offset + i] = (short) (8000 * Math.sin(i * 0.3));
					}
					return size;
				}
			});
			PttCallSetup.touch(host, MotionEvent.ACTION_DOWN);
			byte[] wire = null;
			long end = System.currentTimeMillis() + 5000;
			// Waits up to 5 s for the first datagram starting with byte 0, the kind treated as
			// voice, ignoring others.
			while (wire == null && System.currentTimeMillis() < end)
			{
				other.receive(in);
				if (buf[0] == 0)
				{
					wire = Arrays.copyOf(buf, in.getLength());
				}
			}
			assertNotNull("no voice relayed", wire);
			PttCallSetup.touch(host, MotionEvent.ACTION_UP);
			// decrypted with the call's key it is an Opus blob: frame count, frame sizes, frames
			byte[] plain = m_Setup.m_Ptt.cryptVoice(wire);
			// The declared length at byte 5 must equal 1 + frame count + the sum of the frame
			// sizes; e.g. 2 frames of 40 and 38 bytes give 81.
			int frames = plain[6], size = 1 + frames;
			for (int f = 0; f < frames; f++)
			{
				size += plain[7 + f] & 0xFF;
			}
			assertEquals(plain[5] & 0xFF, size);
			// The same span on the wire must differ from the plain one, which shows the payload
			// was encrypted.
			assertFalse(Arrays.equals(Arrays.copyOfRange(plain, 6, 6 + size), Arrays.copyOfRange(wire, 6, 6 + size)));
			// the other side talks, encrypted: the terminal decrypts and plays it (not silence)
			int[] played = new int[1];
			ShadowAudioTrack.addAudioDataListener((track, audio, format) ->
			{
				for (byte b : audio)
				{
					// Counts only non-zero bytes, so silent output does not satisfy the check
					// below.
					played[0] += b != 0 ? 1 : 0;
				}
			});
			int taken = m_Setup.m_Ptt.log().size();
			// Searches the whole log from index 0 for the floor release that the ACTION_UP touch
			// causes.
			assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("floor idle join 1", 0), 20000));
			other.send(PttCallSetup.data(13, 1, 2, m_Setup.m_Ptt.udpPort()));
			assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("floor grant join 1", taken), 20000));
			for (int seq = 1; seq <= 5; seq++)
			{
				// Each of the five copies gets a new seq in bytes 3 and 4 and is then encrypted
				// with the call key before sending.
				plain[3] = (byte) (seq >> 8);
				plain[4] = (byte) seq;
				byte[] sent = m_Setup.m_Ptt.cryptVoice(plain);
				other.send(new DatagramPacket(sent, sent.length, InetAddress.getLoopbackAddress(), m_Setup.m_Ptt.udpPort()));
				Thread.sleep(40);
			}
			assertTrue(host.waitUntil(() -> played[0] > 0, 20000));
		}
	}
}
