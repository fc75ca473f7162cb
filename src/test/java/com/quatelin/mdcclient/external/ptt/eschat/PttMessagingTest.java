package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.service.CoreBinder;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;

import com.milalia.eptt.core.common.SessionState;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pttserver.PttServer;

/** J56: a text sent through the core's MessageManager reaches the stand-in; one from it is stored in the message database. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttMessagingTest
{
	private PttServer m_Server;

	@Before
	public void startServer() throws Exception
	{
		m_Server = Host.startPttServer(0);
	}

	@After
	public void stopServer()
	{
		m_Server.stop();
	}

	/** Activates with the link and waits until the core has registered at the stand-in. */
	private Host online()
	{
		Host host = Host.withPttLink("DRV100");
		assertTrue(host.waitUntil(() -> host.activity.getCoreBinderService() != null
				&& host.activity.getCoreBinderService().getCore().getSessionState() == SessionState.IDLE, 20000));
		return host;
	}

	@Test
	public void messagesGoOutAndComeIn() throws Exception
	{
		Host host = online();
		CoreBinder binder = host.activity.getCoreBinderService();
		Message out = new Message();
		out.receiverContacts = new String[] {"dispatch"};
		out.message = "On my way";
		out.type = 1;
		binder.getMessageManager().sendMessage(out);
		assertTrue(host.waitUntil(() -> m_Server.logged("from driver1 to dispatch: On my way", 0), 10000));

		assertTrue(m_Server.sendMessage("dispatch", "driver1", "Bus 12 is late"));
		assertTrue(host.waitUntil(() -> stored(binder, "Bus 12 is late"), 10000));
	}

	private static boolean stored(CoreBinder binder, String text)
	{
		MessageMetaData[] all = binder.getMessageDb().getMessageMetaData(0, binder.getMessageDb().getMessageCount());
		for (int i = 0; all != null && i < all.length; i++)
		{
			if (all[i] != null && text.equals(all[i].summary))
			{
				return true;
			}
		}
		return false;
	}

}
