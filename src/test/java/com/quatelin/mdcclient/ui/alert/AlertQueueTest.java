/*
 * Logs a driver in against the test dispatch server, has it send a plain pop-up and a yes/no
 * pop-up back to back, and steps through them with the host's tap and wait helpers. The No answer
 * is then checked in three places: the reply the server receives, the stored mail and the alert
 * controller's queue. The queue must be empty before a third pop-up is sent.
 */
package com.quatelin.mdcclient.ui.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.lib.objects.MailListModel;
import com.quatelin.mdcclient.permanentstorage.mailmessages.DispatchMessageDO;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import dispatchserver.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Pop-ups queue behind the one shown (AlertController, GenericAlertDialog): OK moves on to the
 * next; a yes/no pop-up answered No sends answer 2 and keeps the answer on its mail; a pop-up that
 * comes after the last one closed is shown.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlertQueueTest
{
    @Test
    public void secondPopUpWaitsThenAnsweredNo() throws Exception
    {
        Session s = Session.online("T1");
        s.login("500", "5555", "1000", "V1");
        assertTrue(s.host.waitFor("Mailbox", 10000));
        s.server.sendFromData("popup");
        s.server.sendFromData("popupyesno");
        assertTrue(s.host.waitFor("Road closed on Main", 10000));
        // The counter shows the second pop-up is queued behind the first rather than shown.
        assertTrue(s.host.texts().toString(), s.host.waitFor("(1 of 2)", 10000));

        s.host.tap("OK");
        assertTrue(s.host.texts().toString(), s.host.waitFor("Detour via Oak Ave?", 5000));
        // With the first pop-up closed, the count drops to one of one.
        assertNotNull(s.host.find("(1 of 1)"));
        s.host.tap("No");
        // Waits up to ten seconds for the server to receive message 8; the next assertion treats
        // null as no response.
        DispatchServer.Received r = s.server.waitFor(8, 10000);
        assertNotNull("no driver response", r);
        assertEquals("12", r.field(1, 0));
        assertEquals("2", r.field(1, 1));
        DispatchMessageDO mail = (DispatchMessageDO) MailListModel.getInstance().getItemAt(1);
        assertTrue(mail.isAnswered());
        assertEquals(DispatchMessageDO.NO, mail.getAnswer());
        // An empty queue is what lets the next pop-up show at once.
        assertEquals(0, AlertController.getInstance().size());
        s.server.sendFromData("popup");
        assertTrue(s.host.texts().toString(), s.host.waitFor("Road closed on Main", 10000));
        s.server.stop();
    }
}
