package com.quatelin.mdcclient.ui.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;
import com.sun.lwuit.Component;

import dispatchserver.DispatchServer.Received;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriverSwapJobTest
{
    /** With swap on in the logon response and a fixed run performed, Info's Driver swap logs
     *  a second driver in with a swap login (0x2000) on the same manifest; the status bar stays. */
    @Test
    public void swapLogsSecondDriverIn() throws Exception
    {
        Session s = Session.online("T1");
        s.login("750", "7505", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 20000));
        Stops.fixedRun(s);
        s.host.tap("Info");
        assertTrue(s.host.waitFor("Driver swap", 5000));
        s.host.tap("Driver swap");
        assertTrue(s.host.waitFor("Cancel", 5000));
        s.enter("ID", "740");
        s.enter("PIN", "7404");
        // the dialog's title also reads Login: tap the button beside Cancel
        Component login = s.host.find("Cancel").getParent().getComponentAt(0);
        s.host.tapAt(login.getAbsoluteX() + login.getWidth() / 2, login.getAbsoluteY() + login.getHeight() / 2);
        for (int i = 0; i < 100 && !"740".equals(MainAnchorPoint.getAnchor().getAuthUID()); i++)
        {
            s.host.idle(100);
        }
        assertEquals("740", MainAnchorPoint.getAnchor().getAuthUID());
        Received swap = s.server.waitFor(0x2000, 1000);
        assertNotNull(swap);
        assertEquals("740", swap.field(1, 0));
        assertTrue(MainAnchorPoint.getAnchor().isDriverLoggedIn());
        s.host.idle(2000);
        assertTrue(s.host.texts().toString(), s.host.texts().contains("Mail: (0 Messages)"));
    }
}
