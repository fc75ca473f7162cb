/*
 * Drives a whole talk cycle through the PTT button and watches both ends. The other party's socket
 * captures the voice the terminal sends. The PTT server's log shows the floor being granted and
 * released. A ShadowAudioTrack listener proves that voice sent back by the other party is played.
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.start.LwuitRunner;

import java.net.DatagramPacket;
import java.util.Arrays;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;


/** The talk button on the PTT tab: floor request, grant, voice out, release, the other side talking. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttTalkTest
{
	@Rule
	public final PttCallSetup m_Setup = new PttCallSetup();

	@Test
	public void talkButtonRequestsTheFloorSendsVoiceAndPlaysTheOtherSide() throws Exception
	{
		// The socket is the other party of the answered call; try-with-resources closes it even
		// when an assertion fails.
		try (DatagramSocket other = m_Setup.answeredWithOther())
		{
			Host host = m_Setup.m_Session.host;
			// One buffer is reused for every receive; a datagram longer than 1500 bytes would be
			// cut to this size.
			byte[] buf = new byte[1500];
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			int from = m_Setup.m_Ptt.log().size();
			PttCallSetup.touch(host, MotionEvent.ACTION_DOWN);
			// Pressing the button must lead to a grant for join 1 logged after the baseline taken
			// just before.
			assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("floor grant join 1", from), 20000));
			// Lets the UI repaint before the button's background image is compared by identity
			// with the release icon.
			host.idle(500);
			assertSame(UIController.getInstance().getReleaseToStopTalkingIcon(),
					TabScreen.getInstance().getPTTPane().getPTTButton().getStyle().getBgImage());
			byte[] blob = null;
			long end = System.currentTimeMillis() + 3000;
			// Skips non-voice datagrams, keeping only those whose first byte is 0, for up to 3 s;
			// the copy is trimmed to the received length.
			while (blob == null && System.currentTimeMillis() < end)
			{
				other.receive(in);
				if (buf[0] == 0)
				{
					blob = Arrays.copyOf(buf, in.getLength());
				}
			}
			assertNotNull("no voice relayed", blob);
			PttCallSetup.touch(host, MotionEvent.ACTION_UP);
			assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("floor idle join 1", from), 20000));
			// the other side takes the floor and talks: the terminal plays its voice
			int[] played = new int[1];
			ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played[0] += audio.length);
			int taken = m_Setup.m_Ptt.log().size();
			// After the terminal released the floor, this datagram from the other party must
			// produce a new grant logged after index taken.
			other.send(PttCallSetup.data(13, 1, 2, m_Setup.m_Ptt.udpPort()));
			assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("floor grant join 1", taken), 20000));
			for (int seq = 1; seq <= 5; seq++)
			{
				// The captured voice datagram is replayed five times with seq written into bytes 3
				// and 4, high byte first, e.g. seq 258 gives 1 and 2.
				blob[3] = (byte) (seq >> 8);
				blob[4] = (byte) seq;
				other.send(new DatagramPacket(blob, blob.length, InetAddress.getLoopbackAddress(), m_Setup.m_Ptt.udpPort()));
				Thread.sleep(40);
			}
			assertTrue(host.waitUntil(() -> played[0] > 0, 20000));
		}
		System.out.println("PTTLOG " + m_Setup.m_Ptt.log());
	}

}
