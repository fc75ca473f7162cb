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
public class RemoteSignInJobTest
{
    /** HoneyDo 6 signs the driver in, HoneyDo 5 signs him out and the login screen says so. */
    @Test
    public void honeyDoSignsInAndOut() throws Exception
    {
        Session s = Session.online("T1");
        // the dispatcher signs the driver in once the terminal's start-up checks are done
        s.host.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("TimeSync")), 30000);
        s.host.idle(1000);
        s.server.send(0x70, "6\u0006740\u00077404\t1\u0007V6");
        assertTrue(s.host.waitFor("Manifest", 40000));
        assertEquals("740", MainAnchorPoint.getAnchor().getAuthUID());
        s.server.send(0x70, "5\u0006");
        assertTrue(s.host.waitFor("You have been remotely logged out.", 10000));
        assertNotNull(s.server.waitFor(0x3, 1000));
    }
}
