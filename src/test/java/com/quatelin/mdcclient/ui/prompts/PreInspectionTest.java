package com.quatelin.mdcclient.ui.prompts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;
import com.sun.lwuit.Component;

import dispatchserver.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start: a logon response with a pre-inspection list (field 12) shows the form
 * before the tab screen, once the prompt list has come; an empty required answer is refused; the
 * answers go to the stand-in (0xC) and the tab screen follows.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreInspectionTest
{
    @Test
    public void preInspectionFormBeforeTabs() throws Exception
    {
        Session s = Session.online("T1");
        s.login("820", "8282", "1000", "V1");
        // logged in, the form waits for the prompts list (type 4)
        assertTrue(s.host.waitUntil(() -> MainAnchorPoint.getAnchor().isDriverLoggedIn(), 20000));
        s.host.idle(1000);
        assertNull(s.host.find("Manifest"));
        s.server.sendFromData("prompts-sign");
        assertTrue(s.host.texts().toString(), s.host.waitFor("Tire check", 20000));

        assertTrue(s.host.tap("Done"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Tire check answer cannot be empty or zero.", 3000));
        assertTrue(s.host.tap("OK"));
        assertTrue(s.host.waitFor("Tire check", 3000));

        s.enter("Tire check", "4");
        // the answer shows the number typed, beside its label (not squeezed to a letter's width)
        assertEquals("4", s.host.field("Tire check").getText());
        Component label = s.host.find("Tire check");
        assertTrue(label.getWidth() > 3 * label.getStyle().getFont().charWidth('W'));
        assertTrue(s.host.tap("Done"));
        DispatchServer.Received answers = s.server.waitFor(0xC, 8000);
        assertNotNull(answers);
        // the answer section: pane type 1 (pre-inspection), the answer
        assertTrue(answers.toString(), answers.sections.stream().anyMatch(f -> String.join("|", f).equals("1|4")));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Manifest", 8000));
    }
}
