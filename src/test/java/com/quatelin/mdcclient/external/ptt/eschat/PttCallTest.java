package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.milalia.eptt.core.common.SessionState;
import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
		// the device's default ringtone, as Android has one
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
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
