/*
 * Sends two mail texts and a popup text from the dispatch server and checks the screen, the mail
 * list order and the beep count. Beeps are read as the cumulative list of tones played by
 * ShadowToneGenerator, so they are compared with a baseline taken after login.
 */
package com.quatelin.mdcclient.framework.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.lib.objects.MailListModel;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToneGenerator;

/** Dispatch texts (0x30) from the stand-in land in the mailbox, in order, or pop up, with the beep. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DispatchTextTest
{
    @Test
    public void textsKeptInOrderPopUpShownWithBeep() throws Exception
    {
        Session s = Session.online("T1");
        s.login("500", "5555", "1000", "V1");
        assertTrue(s.host.waitFor("Mailbox", 10000));
        // Tones from before this point count in the baseline, so only the beeps of the three texts
        // below are compared.
        int beeps = beeps();

        s.server.sendFromData("text");
        s.server.sendFromData("text2");
        // Both texts must be unread in the mailbox header, and the list keeps the order in which
        // they were sent.
        assertTrue(s.host.texts().toString(), s.host.waitFor("Mail: (2 Unread/2 Total)", 15000));
        assertEquals(Arrays.asList("Call dispatch please", "Fuel at depot"), mails());
        assertEquals(beeps + 2, beeps());

        s.server.sendFromData("popup");
        assertTrue(s.host.texts().toString(), s.host.waitFor("Road closed on Main", 10000));
        assertNotNull(s.host.find("Dispatch Alert"));
        assertEquals(beeps + 3, beeps());
        // Closing the alert leaves the popup text in the mailbox too, appended after the first
        // two.
        s.host.tap("OK");
        assertTrue(s.host.waitFor("Mailbox", 5000));
        assertEquals(Arrays.asList("Call dispatch please", "Fuel at depot", "Road closed on Main"), mails());
        s.server.stop();
    }

    /** Beeps played (RMMobileActivity.playBeep's tone). */
    private static int beeps()
    {
        return ShadowToneGenerator.getPlayedTones().size();
    }

    /**
     * Reads the mail texts by index from the shared MailListModel, so the result follows the
     * model's order.
     */
    private static List<String> mails()
    {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < MailListModel.getInstance().getSize(); i++)
        {
            texts.add(MailListModel.getInstance().getItemAt(i).getMessageText());
        }
        return texts;
    }
}
