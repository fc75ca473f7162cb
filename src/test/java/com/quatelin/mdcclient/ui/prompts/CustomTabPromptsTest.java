package com.quatelin.mdcclient.ui.prompts;

import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start: custom tab 1 of the logon response (prompts field 14, title field 17) shows
 * its prompt book; answers the stand-in sends (0x90, then SAPRES in a dispatch text) appear in it.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomTabPromptsTest
{
    @Test
    public void customTabShowsPromptsAndServerAnswers() throws Exception
    {
        Session s = Session.online("T1");
        // the prompts list (type 4) is there when the tabs are built at login
        s.server.sendFromData("prompts-sign");
        s.host.waitUntil(() -> MainAnchorPoint.getAnchor().getConfigData().getPromptsList() != null, 7000);
        s.login("830", "8383", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 10000));

        assertTrue(s.host.texts().toString(), s.host.tap("Checks"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Tire check", 3000));

        // all answers of the form of type 3 (custom tab 1)
        s.server.send(0x90, "3\u00067");
        assertTrue(s.host.texts().toString(), s.host.waitFor("7", 5000));

        // the same inside a dispatch text
        s.server.send(0x30, "7\u0006\u0015SAPRES:3\u00068\u0015\u00060");
        assertTrue(s.host.texts().toString(), s.host.waitFor("8", 5000));
    }
}
