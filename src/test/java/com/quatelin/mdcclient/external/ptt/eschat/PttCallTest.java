package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.milalia.eptt.core.common.SessionState;
import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.buttons.PTTButton;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import java.time.Duration;
import java.net.DatagramPacket;
import java.util.Arrays;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import pttserver.PttServer;

/** J53, J54: PTT calls with dispatch, from the start, against the dispatch and PTT stand-ins. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttCallTest
{
	private PttServer m_Ptt;
	private Session m_Session;

	@Before
	public void start() throws Exception
	{
		m_Ptt = Host.startPttServer(0);
	}

	@After
	public void stop()
	{
		if (m_Session != null)
		{
			m_Session.server.stop();
		}
		m_Ptt.stop();
	}

	/** Online with dispatch and registered at the PTT stand-in, driver 400 (PTT tab, request to talk) logged in. */
	private Host loggedIn() throws Exception
	{
		m_Session = Session.online("T1", new Intent(Intent.ACTION_VIEW, Uri.parse("eschat://activate/DRV100")));
		Host host = m_Session.host;
		MainAnchorPoint.getAnchor().getConfigData().setDeviceProperties(
				MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties() | 0x200000000L);
		assertTrue(host.waitUntil(() -> host.activity.getCoreBinderService() != null
				&& host.activity.getCoreBinderService().getCore().getSessionState() == SessionState.IDLE, 20000));
		m_Session.login("400", "1234", "1000", "V1");
		assertTrue(host.texts().toString(), host.waitFor("PTT", 20000));
		return host;
	}

	/** Presses (down) or releases (up) the PTT button on the PTT tab, as a finger does. */
	private static void touch(Host host, int action)
	{
		PTTButton b = TabScreen.getInstance().getPTTPane().getPTTButton();
		int x = b.getAbsoluteX() + b.getWidth() / 2, y = b.getAbsoluteY() + b.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		host.view().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		host.idle(300);
		// the button's debounce runs on the main looper's clock
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		host.idle(300);
	}

	/** A datagram of the call's data protocol: 0x80, id, join id, seq. */
	private static DatagramPacket data(int id, int join, int seq, int port) throws Exception
	{
		byte[] p = {(byte) 0x80, (byte) id, (byte) (join >> 8), (byte) join, (byte) seq};
		return new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), port);
	}

	@Test
	public void talkButtonRequestsTheFloorSendsVoiceAndPlaysTheOtherSide() throws Exception
	{
		Host host = loggedIn();
		m_Session.server.sendFromData("talk-approved");
		assertTrue(host.waitFor("is calling", 10000));
		host.tap("Answer");
		assertTrue(host.waitFor("Call established", 10000));
		// the dispatcher's end of the call joins it at the stand-in
		try (DatagramSocket other = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			other.setSoTimeout(3000);
			other.send(data(3, 1, 1, m_Ptt.udpPort()));
			byte[] buf = new byte[1500];
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			other.receive(in); // hello ack
			int from = m_Ptt.log().size();
			touch(host, MotionEvent.ACTION_DOWN);
			assertTrue(host.waitUntil(() -> m_Ptt.logged("floor grant join 1", from), 5000));
			host.idle(500);
			assertSame(UIController.getInstance().getReleaseToStopTalkingIcon(),
					TabScreen.getInstance().getPTTPane().getPTTButton().getStyle().getBgImage());
			byte[] blob = null;
			long end = System.currentTimeMillis() + 3000;
			while (blob == null && System.currentTimeMillis() < end)
			{
				other.receive(in);
				if (buf[0] == 0)
				{
					blob = Arrays.copyOf(buf, in.getLength());
				}
			}
			assertNotNull("no voice relayed", blob);
			touch(host, MotionEvent.ACTION_UP);
			assertTrue(host.waitUntil(() -> m_Ptt.logged("floor idle join 1", from), 5000));
			// the other side takes the floor and talks: the terminal plays its voice
			int[] played = new int[1];
			ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played[0] += audio.length);
			int taken = m_Ptt.log().size();
			other.send(data(13, 1, 2, m_Ptt.udpPort()));
			assertTrue(host.waitUntil(() -> m_Ptt.logged("floor grant join 1", taken), 5000));
			for (int seq = 1; seq <= 5; seq++)
			{
				blob[3] = (byte) (seq >> 8);
				blob[4] = (byte) seq;
				other.send(new DatagramPacket(blob, blob.length, InetAddress.getLoopbackAddress(), m_Ptt.udpPort()));
				Thread.sleep(40);
			}
			assertTrue(host.waitUntil(() -> played[0] > 0, 5000));
		}
		System.out.println("PTTLOG " + m_Ptt.log());
	}

	@Test
	public void dispatchApprovedTalkRequestRingsAndAnswerSetsUpTheCall() throws Exception
	{
		Host host = loggedIn();
		System.out.println("TEXTS " + host.texts());
		m_Session.server.sendFromData("talk-approved");
		assertTrue(host.texts().toString(), host.waitFor("is calling", 10000));
		System.out.println("TEXTS " + host.texts());
		host.tap("Answer");
		assertTrue(host.waitUntil(() -> m_Ptt.logged("invite driver1", 0), 10000));
		host.idle(3000);
		System.out.println("TEXTS " + host.texts());
		System.out.println("PTTLOG " + m_Ptt.log());
	}
}
