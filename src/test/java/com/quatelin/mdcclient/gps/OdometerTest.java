package com.quatelin.mdcclient.gps;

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
public class OdometerTest
{
    /** Without a vehicle gateway the odometer grows with the distance driven, is shown on the status bar and sent with the messages that carry it (here the target notification). */
    @Test
    public void odometerGrowsWithTheDistanceDriven() throws Exception
    {
        Session s = Session.online("T1");
        Drive drive = new Drive(s);
        s.login("300", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("ODM: 1000 mi", 20000));
        s.server.sendFromData("target-notify");
        drive.north(45.44, -73.56, 13, 0.005);
        assertTrue(s.host.texts().toString(), s.host.texts().toString().matches(".*ODM: 100[2-9] mi.*"));
        drive.at(45.5, -73.56);
        DispatchServer.Received entry = s.server.waitFor(0xB, 5000);
        assertNotNull(entry);
        assertTrue(entry.toString(), entry.field(0, 1).matches("100[2-9]"));
    }
}
