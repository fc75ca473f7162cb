/*
 * Runs an emergency for driver 740 from the Info pane. Its start goes out as message code 0x6 with
 * "2" and its end as 0x6 with "3". In between, the server's received list must hold position
 * reports, code 0x2, at the faster interval. After the end the Info pane must offer Log Off.
 */
package com.quatelin.mdcclient.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
public class EmergencyJobTest
{
    /** Emergency sends its start and its end, with position reports at the faster interval;
     *  the Info pane after it has the driver's Log Off. */
    @Test
    public void emergencySendsStartReportsAndEnd() throws Exception
    {
        Session s = Session.online("T1");
        s.login("740", "7404", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 20000));
        s.host.tap("Info");
        assertTrue(s.host.waitFor("Emergency", 5000));
        s.host.tap("Emergency");
        Received start = s.server.waitFor(0x6, 10000);
        assertNotNull(start);
        assertEquals("2", start.field(1, 0));
        assertTrue(s.host.waitFor("End", 5000));
        // Five seconds of idling leave room for at least two reports at the 2 s interval.
        s.host.idle(5000);
        assertTrue(MainAnchorPoint.getAnchor().isDriverLoggedIn());
        s.host.tap("End");
        Received end = s.server.waitFor(0x6, 10000);
        assertNotNull(end);
        assertEquals("3", end.field(1, 0));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Log Off", 5000));
        // position reports every 2 s between start and end (about 5 s)
        java.util.List<Received> all = s.server.received();
        int reports = 0;
        // The slice runs from the start message up to but not including the end; the start itself
        // is code 0x6, so only reports in between are counted. indexOf relies on start and end
        // being elements of received().
        for (Received r : all.subList(all.indexOf(start), all.indexOf(end)))
        {
            reports += r.code == 0x2 ? 1 : 0;
        }
        assertTrue("reports: " + reports, reports >= 2);
    }
}
