/*
 * Loads a target from dispatch, drives into and out of it, and checks the 0xB notifications for
 * each. It then adds a second target, removes one and clears all, polling the TargetsManager after
 * each message because they arrive asynchronously.
 */
package com.quatelin.mdcclient.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;
import com.quatelin.mdcclient.targets.TargetsManager;

import dispatchserver.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TargetsTest
{
    /** A target from dispatch (0xE0) notifies dispatch on entry and on exit; remove-one and remove-all drop targets. */
    @Test
    public void targetFiresOnEntryAndExitAndIsRemoved() throws Exception
    {
        Session s = Session.online("T1");
        Drive drive = new Drive(s);
        s.login("300", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 20000));
        TargetsManager targets = MainAnchorPoint.getAnchor().getTargetMgr();
        s.server.sendFromData("target-notify");
        // Polls for about 5 s until T2 is registered.
        for (int i = 0; i < 50 && targets.getTarget("T2") == null; i++)
        {
            s.host.idle(100);
        }
        assertNotNull(targets.getTarget("T2"));
        // One fix approaches and two sit at the same point. The entry notification must carry
        // "101" and the target ID "T2" in fields (1,0) and (1,1).
        drive.at(45.49, -73.56);
        drive.at(45.5, -73.56);
        drive.at(45.5, -73.56);
        DispatchServer.Received entry = s.server.waitFor(0xB, 5000);
        assertNotNull(entry);
        assertEquals("101", entry.field(1, 0));
        assertEquals("T2", entry.field(1, 1));
        // Two fixes 0.01 degrees north leave the target, which must send "102".
        drive.at(45.51, -73.56);
        drive.at(45.51, -73.56);
        DispatchServer.Received exit = s.server.waitFor(0xB, 5000);
        assertNotNull(exit);
        assertEquals("102", exit.field(1, 0));

        // After the "target" data (which must hold T1) and the removal of T2, only T2 may be gone,
        // so removal affects one target.
        s.server.sendFromData("target");
        s.server.sendFromData("target-remove");
        for (int i = 0; i < 50 && targets.getTarget("T2") != null; i++)
        {
            s.host.idle(100);
        }
        assertNull(targets.getTarget("T2"));
        assertNotNull(targets.getTarget("T1"));
        // Clearing must leave the manager empty. The loop polls for about 5 s.
        s.server.sendFromData("targets-clear");
        for (int i = 0; i < 50 && targets.targetsSize() > 0; i++)
        {
            s.host.idle(100);
        }
        assertEquals(0, targets.targetsSize());
    }
}
