package com.quatelin.mdcclient.gps;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreLoginReportTest
{
    /**
     * A configured device starts its GPS and position reports at the start, before anyone logs in
     * (the start's splash task does it once a device ID is stored).
     */
    @Test
    public void positionIsReportedBeforeLogin() throws Exception
    {
        Session s = Session.online("T1");
        Drive drive = new Drive(s);
        MainAnchorPoint.getAnchor().startPreLoginGPSReportThread();
        assertNotNull(s.server.waitFor(0x2, 5000));
        assertTrue(s.host.texts().contains("Login"));
    }
}
