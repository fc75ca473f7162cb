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
public class PreInspectionJobTest
{
    /** J06: a logon response with a pre-inspection list shows the inspection form first, once the
     *  prompt list has come. */
    @Test
    public void preInspectionFormComesFirst() throws Exception
    {
        Session s = Session.online("T1");
        s.login("720", "7202", "1000", "V1");
        for (int i = 0; i < 100 && !MainAnchorPoint.getAnchor().isDriverLoggedIn(); i++)
        {
            s.host.idle(100);
        }
        assertTrue(MainAnchorPoint.getAnchor().isDriverLoggedIn());
        s.host.idle(1000);
        assertNull(s.host.find("Manifest"));
        s.server.sendFromData("prompts");
        assertTrue(s.host.waitFor("Mirrors checked", 20000));
    }
}
