/*
 * Opens mails from the Mailbox tab, answers them and checks the driver response each answer sends.
 * A yes/no mail answered Yes must send instance 10 with answer 1. Once answered, the mail offers
 * Delete, which empties the mailbox. A second mail answered OK must send instance 11 with answer
 * 0.
 */
package com.quatelin.mdcclient.framework.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import dispatchserver.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A mail opened from the Mailbox tab and answered sends the driver response (0x8); Delete removes it. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailReplyTest
{
    @Test
    public void answerYesThenDeleteThenOK() throws Exception
    {
        Session s = Session.online("T1");
        s.login("500", "5555", "1000", "V1");
        assertTrue(s.host.waitFor("Mailbox", 10000));
        s.server.sendFromData("yesno");
        assertTrue(s.host.texts().toString(), s.host.waitFor("Mail: (1 Unread/1 Total)", 10000));

        open(s, "Can you take one more?");
        assertNotNull(s.host.find("No"));
        s.host.tap("Yes");
        // Waits up to 10 s for a code 8 message from the terminal before checking its fields.
        assertResponse(s.server.waitFor(8, 10000), "10", "1");

        // answered: the mail now offers OK and Delete
        open(s, "Can you take one more?");
        s.host.tap("Delete");
        // Deleting the only mail leaves the header showing zero messages.
        assertTrue(s.host.waitFor("Mail: (0 Messages)", 5000));

        s.server.sendFromData("okreq");
        assertTrue(s.host.texts().toString(), s.host.waitFor("Mail: (1 Unread/1 Total)", 10000));
        open(s, "Shift ends at five");
        s.host.tap("OK");
        assertResponse(s.server.waitFor(8, 10000), "11", "0");
        s.server.stop();
    }

    /** Mailbox tab, the mail, View: the mail dialog shows its text. */
    private static void open(Session s, String text)
    {
        // Each tap must find its target, or the assertion fails right there.
        assertTrue(s.host.tap("Mailbox"));
        assertTrue(s.host.tap(text));
        assertTrue(s.host.tap("View"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Mail Message", 5000));
        assertNotNull(s.host.find(text));
    }

    /**
     * The instance and the answer are read as fields 0 and 1 of section 1 of the received message.
     */
    private static void assertResponse(DispatchServer.Received r, String instance, String answer)
    {
        assertNotNull("no driver response", r);
        assertEquals(instance, r.field(1, 0));
        assertEquals(answer, r.field(1, 1));
    }
}
