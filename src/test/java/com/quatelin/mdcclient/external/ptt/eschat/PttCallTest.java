/*
 * Drives a full PTT call. After login through PttCallSetup, it waits for bridge activation and
 * taps PTT, then RTT, so the dispatch server receives a request to talk. It approves that request
 * and answers the ringing dialog. Once the PTT server logs the invite and the screen shows the
 * call, a loopback socket sends two data packets for join 1 as the dispatcher's side. Ending the
 * call must show "Call terminated by dispatch".
 */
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import pttserver.PttServer;

/** Request to Talk on the PTT tab; dispatch approves, the PTT dialog rings, Answer sets up the call; dispatch ends it. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttCallTest
{
	/**
	 * The rule starts both servers before the test and stops them after, including on failure.
	 */
	@Rule
	public final PttCallSetup m_Setup = new PttCallSetup();

	@Test
	public void talkRequestApprovedByDispatchRingsAndAnswerSetsUpTheCall() throws Exception
	{
		Host host = m_Setup.loggedIn();
		// the PTT status reaches the bridge before the driver opens the PTT tab
		assertTrue(host.waitUntil(() -> ESChatBridge.getInstance() != null && ESChatBridge.getInstance().isActivated(), 40000));
		host.tap("PTT");
		// tap returns false when no "RTT" text is on screen; the message lists the visible texts.
		assertTrue(host.texts().toString(), host.tap("RTT"));
		assertTrue(host.waitUntil(() -> m_Setup.m_Session.server.received().toString().contains("?Request to Talk"), 20000));
		m_Setup.m_Session.server.sendFromData("talk-approved");
		assertTrue(host.texts().toString(), host.waitFor("is calling", 20000));
		host.tap("Answer");
		// Checked before "Call established", so an established call cannot pass without the
		// server's invite.
		assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("invite driver1", 0), 20000));
		assertTrue(host.texts().toString(), host.waitFor("Call established", 20000));
		// the dispatcher's end joins and leaves: the call ends, ended by dispatch
		assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("data 3 join 1", 0), 20000));
		// Binds to any free loopback port; try-with-resources closes it after both sends.
		try (DatagramSocket other = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			// Data packet with id 3, join 1 and sequence 1, sent to the server's UDP port.
			other.send(PttCallSetup.data(3, 1, 1, m_Setup.m_Ptt.udpPort()));
			// Sequence 2 follows 1, so the server sees the packets in order.
			other.send(PttCallSetup.data(24, 1, 2, m_Setup.m_Ptt.udpPort()));
		}
		assertTrue(host.texts().toString(), host.waitFor("Call terminated by dispatch", 20000));
	}
}
