/*
 * Logs in with a trip loaded, drives into the first active stop, confirms arrival and then drives
 * away. The stop must record an auto-arrive event while inside it, and leaving after arrival must
 * send a 0x4 message marked "6" that carries the last fix.
 */
package com.quatelin.mdcclient.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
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
public class AutoArriveDepartTest
{
    /** With auto arrive in the logon features, entering a stop's radius stamps its arrival and leaving it once arrived sends the auto depart. */
    @Test
    public void enteringStampsArrivalLeavingSendsAutoDepart() throws Exception
    {
        Session s = Session.online("T1");
        Drive drive = new Drive(s);
        s.login("300", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 20000));
        s.server.sendFromData("trip");
        // Polls for up to 50 × 100 ms, about 5 s, until the trip's end points are loaded; the test
        // needs them before it can pick the stop.
        for (int i = 0; i < 50 && MUW_RecordManager.getInstance().getOrderedActiveEndPoints().isEmpty(); i++)
        {
            s.host.idle(100);
        }
        AddressDO home = (AddressDO) MUW_RecordManager.getInstance().getOrderedActiveEndPoints().elementAt(0);
        // The second fix is expected to fall inside the first stop's radius.
        drive.at(45.499, -73.5);
        drive.at(45.5, -73.5);
        s.host.idle(500);
        assertNotNull(home.getAutoArriveEvent());
        // Arrive and then Execute confirm the arrival, which must send a 0x4 message.
        s.host.tap("Arrive");
        s.host.idle(500);
        s.host.tap("Execute");
        assertNotNull(s.server.waitFor(0x4, 5000));
        // Fixes 0.01 and 0.02 degrees north of the arrival point take the vehicle out of the
        // radius.
        drive.at(45.51, -73.5);
        drive.at(45.52, -73.5);
        DispatchServer.Received depart;
        // Skips other 0x4 messages until one has "6" in field (2,2), or stops at null after a 5 s
        // timeout. Its field (3,2) must hold the latitude of the last fix, 45.52.
        do
        {
            depart = s.server.waitFor(0x4, 5000);
        }
        while (depart != null && !"6".equals(depart.field(2, 2)));
        assertNotNull(depart);
        assertEquals("45.52", depart.field(3, 2));
    }
}
