/*
 * After login and bridge activation, the dispatch server approves a talk request. The test then
 * leaves the ringing dialog unanswered past ESChatBridge.CALL_TIMEOUT plus 15 s. The screen must
 * show the missed-call notice, and the first mail item must start with "Missed call from". Tapping
 * OK must send a request to talk back to the dispatch server.
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.lib.objects.MailListModel;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A call from dispatch left unanswered leaves a missed-call dialog and mail item; its OK
 *  sends a request to talk. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PttMissedCallTest
{
	@Rule
	public final PttCallSetup m_Setup = new PttCallSetup();

	@Test
	public void unansweredCallIsMissedAndOkRequestsToTalk() throws Exception
	{
		Host host = m_Setup.loggedIn();
		// Activation must finish first, or the approval would not ring on the PTT path.
		assertTrue(host.waitUntil(() -> ESChatBridge.getInstance() != null && ESChatBridge.getInstance().isActivated(), 40000));
		m_Setup.m_Session.server.sendFromData("talk-approved");
		assertTrue(host.texts().toString(), host.waitFor("is calling", 20000));
		// the dialog rings for ESChatBridge.CALL_TIMEOUT
		assertTrue(host.texts().toString(), host.waitFor("You have missed call(s)", ESChatBridge.CALL_TIMEOUT + 15000));
		// Checks item 0 only, so the missed-call item must be the newest.
		assertTrue(host.waitUntil(() -> MailListModel.getInstance().getSize() > 0
				&& MailListModel.getInstance().getItemAt(0).getMessageText().startsWith("Missed call from"), 5000));
		host.tap("OK");
		assertTrue(host.waitUntil(() -> m_Setup.m_Session.server.received().toString().contains("?Request to Talk"), 20000));
	}
}
