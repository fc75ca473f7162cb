/*
 * Walks one logged-in session through the Send Message tab: a canned reply, an empty compose that
 * must not go out, a typed message, and a send that fails once the server is stopped. All steps
 * share one Session and run in order, so the mailbox count rises from one message to two before
 * the failure case.
 */
package com.quatelin.mdcclient.framework.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.objects.MailListModel;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import dispatchserver.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A canned message and a typed text from the Send Message tab reach the stand-in (0x7). */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendMessageTest
{
    @Test
    public void cannedAndFreeTextSentEmptyRefusedFailureShown() throws Exception
    {
        Session s = Session.online("T1");
        s.login("500", "5555", "1000", "V1");
        assertTrue(s.host.waitFor("Send Message", 10000));
        s.server.sendFromData("canned");
        assertTrue(s.host.tap("Send Message"));
        assertTrue(s.host.waitFor("On my way", 10000));

        // the middle one of the three
        s.host.tap("On my way");
        s.host.tap("Send");
        DispatchServer.Received r = s.server.waitFor(7, 10000);
        assertNotNull("no canned message", r);
        // The canned choice goes out as its position in the list, so the middle of three gives
        // "1".
        assertEquals("1", r.field(1, 0));
        assertTrue(s.host.waitFor("Message sent", 5000));
        assertTrue(s.host.waitFor("Mail: (1 Messages)", 5000));

        s.host.tap("Send Message");
        s.host.tap("Compose");
        assertTrue(s.host.waitFor("Compose message", 5000));
        // With the compose field still empty, Send must leave the form open (Cancel is still
        // there), and no message 7 may reach the server within one second.
        s.host.tap("Send");
        assertNotNull(s.host.find("Cancel"));
        assertNull(s.server.waitFor(7, 1000));
        s.host.tapField("Compose message");
        s.host.type("Back in 5");
        s.host.tap("Send");
        r = s.server.waitFor(7, 10000);
        assertNotNull("no free text", r);
        // Typed text goes out prefixed with "=", but the mailbox keeps it without the prefix. The
        // canned entry is kept as "index - text".
        assertEquals("=Back in 5", r.field(1, 0));
        assertTrue(s.host.waitFor("Message sent", 5000));
        // both sent messages are kept in the mailbox
        assertTrue(s.host.waitFor("Mail: (2 Messages)", 5000));
        assertEquals("1 - On my way", MailListModel.getInstance().getItemAt(0).getMessageText());
        assertEquals("Back in 5", MailListModel.getInstance().getItemAt(1).getMessageText());

        // With the server stopped and the TTL lowered to 2, the send cannot be delivered and the
        // screen must report the expiry. The assertion message dumps the screen texts when it
        // fails.
        s.server.stop();
        MainAnchorPoint.getAnchor().getConfigData().setTTL(2);
        s.host.tap("Send Message");
        s.host.tap("Send");
        assertTrue(s.host.texts().toString(), s.host.waitFor("TTL expired", 10000));
    }
}
