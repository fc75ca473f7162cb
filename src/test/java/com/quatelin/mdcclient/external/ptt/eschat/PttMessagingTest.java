/*
 * Sends a text to "dispatch" through the core's MessageManager and waits up to 10 s for the PTT
 * server to log it. The server then sends a text to driver1, and the test waits until its summary
 * appears in the message database. stored scans every stored message's metadata for that exact
 * summary.
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertTrue;

import com.milalia.eptt.android.service.CoreBinder;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A text sent through the core's MessageManager reaches the stand-in; one from it is stored in the message database. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttMessagingTest
{
	@Rule
	public final PttOnline m_Setup = new PttOnline();

	@Test
	public void messagesGoOutAndComeIn() throws Exception
	{
		Host host = m_Setup.online();
		CoreBinder binder = host.activity.getCoreBinderService();
		Message out = new Message();
		out.receiverContacts = new String[] {"dispatch"};
		out.message = "On my way";
		out.type = 1;
		binder.getMessageManager().sendMessage(out);
		// Searched from log index 0: the whole log.
		assertTrue(host.waitUntil(() -> m_Setup.m_Ptt.logged("from driver1 to dispatch: On my way", 0), 10000));

		// sendMessage returns whether the server could send the text.
		assertTrue(m_Setup.m_Ptt.sendMessage("dispatch", "driver1", "Bus 12 is late"));
		assertTrue(host.waitUntil(() -> stored(binder, "Bus 12 is late"), 10000));
	}

	/**
	 * Reads metadata for indexes 0 up to the message count, skipping null arrays and null entries;
	 * the summary must equal the text exactly.
	 */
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
