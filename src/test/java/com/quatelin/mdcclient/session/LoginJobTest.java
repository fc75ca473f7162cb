/*
 * Walks driver 710 through three login attempts on one screen. An empty ID must be refused
 * locally, with no 0x1 message sent. A wrong PIN must bring back the server's refusal text.
 * Re-entering only the PIN must log in to the tabs his "prompts" logon response enables, with the
 * custom Checks tab among them.
 */
package com.quatelin.mdcclient.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import dispatchserver.DispatchServer.Received;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginJobTest
{
    /** An empty ID is refused on the screen, a wrong PIN shows the server's refusal (status 2), then the
     *  driver gets the tabs his logon response enables, the custom tab with its title among them. */
    @Test
    public void driverLogsInWithTheTabsTheLogonResponseEnables() throws Exception
    {
        Session s = Session.online("T1");
        s.server.sendFromData("prompts");
        s.host.tap("Login");
        assertTrue(s.host.waitFor("Invalid ID", 5000));
        // Half a second with no 0x1 message shows the empty ID never left the terminal.
        assertNull(s.server.waitFor(0x1, 500));
        s.host.tap("OK");

        s.login("710", "9999", "1000", "V1");
        assertTrue(s.host.waitFor("Pin not recognized by server, try again.", 20000));
        s.host.tap("OK");

        // Only the PIN is cleared and retyped. The ID 710 from the refused attempt stays in its
        // field, so the final Login uses 710 with 7101.
        s.host.tapField("PIN");
        s.host.tap("Clear");
        s.host.type("7101");
        s.host.tap("OK");
        s.host.tap("Login");
        assertTrue(s.host.waitFor("Checks", 20000));
        for (String tab : new String[] {"Manifest", "Home", "Map", "Info", "Messages"})
        {
            assertNotNull(tab, s.host.find(tab));
        }
        assertTrue(MainAnchorPoint.getAnchor().isDriverLoggedIn());
        // The authenticated ID must be the one typed, 710.
        assertEquals("710", MainAnchorPoint.getAnchor().getAuthUID());
    }
}
