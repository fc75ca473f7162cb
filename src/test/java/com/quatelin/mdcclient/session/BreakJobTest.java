/*
 * Drives a break that needs the dispatcher's approval. toBreakScreen loads the "breaks" data,
 * which must reach the client before login, and brings driver 730 to the break screen, where Send
 * goes out as message code 0x6 with "0" in field (1,0). The break is kept in the anchor's driver
 * action info until the same driver logs in again. Then a second 0x6 with "1" goes out and the
 * info is cleared.
 */
package com.quatelin.mdcclient.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.resources.LabelsText;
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
public class BreakJobTest
{
    /** On Break goes out as a request the dispatcher approves, the terminal stays at login, and
     *  the next login ends the break. */
    @Test
    public void breakByApprovalHoldsLoginUntilNextLogin() throws Exception
    {
        Session s = toBreakScreen();
        assertNotNull(s.host.texts().toString(), s.host.find(LabelsText.odometer()));
        s.host.tap("Send");
        // The break request comes after the odometer is accepted, so a missing odometer label
        // would fail the check above first.
        Received br = s.server.waitFor(0x6, 10000);
        assertNotNull(br);
        assertEquals("0", br.field(1, 0));
        assertTrue(s.host.waitFor("Login", 10000));
        assertNotNull(MainAnchorPoint.getAnchor().getDriverActionInfo());
        s.login("730", "7303", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 20000));
        // A short wait is enough because the Manifest screen is only reached after login has
        // finished.
        Received end = s.server.waitFor(0x6, 1000);
        assertNotNull(end);
        assertEquals("1", end.field(1, 0));
        assertNull(MainAnchorPoint.getAnchor().getDriverActionInfo());
    }

    /** Logged in as the driver whose breaks need approval, on the break screen. */
    static Session toBreakScreen() throws Exception
    {
        Session s = Session.online("T1");
        s.server.sendFromData("breaks");
        s.login("730", "7303", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 20000));
        s.host.tap("Info");
        assertTrue(s.host.waitFor("Break", 5000));
        s.host.tap("Break");
        assertTrue(s.host.waitFor("Send", 5000));
        return s;
    }
}
