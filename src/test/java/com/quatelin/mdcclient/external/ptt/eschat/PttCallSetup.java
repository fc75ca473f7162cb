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
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import pttserver.PttServer;

/**
 * The start of the PTT call tests: the PTT stand-in, the dispatch stand-in and the program launched
 * with the PTT activate link, registered at the PTT stand-in, driver 400 (PTT tab, request to talk)
 * logged in at dispatch; a test's rule, stopping both stand-ins after it.
 */
class PttCallSetup extends ExternalResource
{
	PttServer m_Ptt;
	Session m_Session;
	private final boolean m_VoicePrivacy;

	PttCallSetup()
	{
		this(false);
	}

	/** With voicePrivacy, the manifest's useVoicePrivacy is set for the run. */
	PttCallSetup(boolean voicePrivacy)
	{
		m_VoicePrivacy = voicePrivacy;
	}

	@Override
	protected void before() throws Exception
	{
		m_Ptt = Host.startPttServer(0);
		Host.withRingtone();
		if (m_VoicePrivacy)
		{
			Host.withVoicePrivacy();
		}
	}

	@Override
	protected void after()
	{
		if (m_Session != null)
		{
			m_Session.server.stop();
		}
		m_Ptt.stop();
	}

	Host loggedIn() throws Exception
	{
		m_Session = Session.online("T1", new Intent(Intent.ACTION_VIEW, Uri.parse("eschat://activate/DRV100")));
		Host host = m_Session.host;
		MainAnchorPoint.getAnchor().getConfigData().setDeviceProperties(
				MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties() | 0x200000000L);
		assertTrue(host.waitUntil(() -> host.activity.getCoreBinderService() != null
				&& host.activity.getCoreBinderService().getCore().getSessionState() == SessionState.IDLE, 40000));
		m_Session.login("400", "1234", "1000", "V1");
		assertTrue(host.texts().toString(), host.waitFor("PTT", 40000));
		return host;
	}

	/** Runs until the core has registered at the stand-in; false after 40 s. */
	static boolean registered(Host host)
	{
		return host.waitUntil(() -> host.activity.getCoreBinderService() != null
				&& host.activity.getCoreBinderService().getCore().getSessionState() == SessionState.IDLE, 40000);
	}

	/**
	 * Answers the dispatcher's talk request on the terminal; the dispatcher's end of the call then
	 * joins it at the stand-in (hello, acknowledged) on the socket returned.
	 */
	DatagramSocket answeredWithOther() throws Exception
	{
		Host host = loggedIn();
		m_Session.server.sendFromData("talk-approved");
		assertTrue(host.waitFor("is calling", 20000));
		host.tap("Answer");
		assertTrue(host.texts().toString(), host.waitFor("Call established", 20000));
		return m_Ptt.join(1);
	}

	/** The i-th fix at 45.5, -73.6, from whichever provider RealLocation listens to. */
	static void fix(android.location.LocationManager lm, int i)
	{
		for (String provider : new String[] {android.location.LocationManager.GPS_PROVIDER,
				android.location.LocationManager.FUSED_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER})
		{
			android.location.Location fix = new android.location.Location(provider);
			fix.setLatitude(45.5);
			fix.setLongitude(-73.6);
			fix.setAccuracy(5);
			fix.setTime(System.currentTimeMillis());
			// later than the last fix by more than any sampling interval
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + (i + 1) * 3600_000_000_000L);
			Shadows.shadowOf(lm).simulateLocation(fix);
		}
	}

	/** Presses (down) or releases (up) the PTT button on the PTT tab, as a finger does. */
	static void touch(Host host, int action)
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
	static DatagramPacket data(int id, int join, int seq, int port) throws Exception
	{
		return PttServer.dataPacket(id, join, seq, port);
	}

}
