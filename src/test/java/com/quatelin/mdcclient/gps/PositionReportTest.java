/*
 * After login, two fixes are fed in and the second must be reported with its latitude soon after
 * the first report. This holds the reports to the logon's interval.
 */
package com.quatelin.mdcclient.gps;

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

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PositionReportTest
{
    /** After login the location service's fixes go to dispatch at the logon response's interval (2 s). */
    @Test
    public void fixesAreReportedAtTheLogonInterval() throws Exception
    {
        Session s = Session.online("T1");
        Drive drive = new Drive(s);
        s.login("300", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 20000));
        drive.at(45.4, -73.5);
        // The timer starts only after the first report with a position, so the login and the first
        // fix are not counted in the gap.
        DispatchServer.Received first = drive.nextReportWithPosition(5000);
        assertNotNull(first);
        long t0 = System.currentTimeMillis();
        // The 3.5 s limit is the 2 s interval plus room for the 300 ms idle in Drive.at and for
        // scheduling.
        drive.at(45.41, -73.5);
        DispatchServer.Received second = drive.nextReportWithPosition(5000);
        long gap = System.currentTimeMillis() - t0;
        assertNotNull(second);
        assertEquals(45.41, Double.parseDouble(second.field(0, 2)), 0.0001);
        assertTrue("report gap " + gap, gap < 3500);
    }
}
