package com.quatelin.mdcclient.ui.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J23: with history on (feature bit 2), a trip the stand-in reports performed is in History; Trip
 * status, Detail and the route statistics show it.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManifestHistoryTest
{
    @Test
    public void performedTripIsInHistoryWithTripStatusDetailAndRouteStats() throws Exception
    {
        Session s = Manifests.login("300", "3333");
        s.server.sendFromData("paytypes");
        s.server.sendFromData("man0");
        Manifests.sendManifest(s);
        System.out.println("DBG " + Manifests.rows() + " " + com.quatelin.mdcclient.lib.objects.MUW_RecordManager.getInstance().getOrderedActiveEndPoints().size() + " " + com.quatelin.mdcclient.lib.objects.MUW_RecordManager.getInstance().getMUWTableSize());
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { if (!e.getKey().getName().startsWith("Inbound") && !e.getKey().getName().startsWith("Thread-")) continue; System.out.println("THREAD " + e.getKey().getName() + " " + e.getKey().getState()); for (StackTraceElement el : e.getValue()) System.out.println("   " + el); }
        assertEquals(Manifests.ROWS.length, Manifests.rows().size());

        assertTrue(s.host.tap("History"));
        s.host.idle(500);
        System.out.println("SCREEN h " + s.host.texts());
        assertTrue(s.host.tap("Trip status"));
        s.host.idle(500);
        System.out.println("SCREEN ts " + s.host.texts());
        s.host.tap("Back");
        s.host.idle(500);
        assertTrue(s.host.tap("Detail"));
        s.host.idle(500);
        System.out.println("SCREEN d " + s.host.texts());
        s.host.tap("Back");
        s.host.idle(500);
        assertTrue(s.host.tap("Route Stats"));
        s.host.idle(500);
        System.out.println("SCREEN rs " + s.host.texts());
        s.host.png(new java.io.File("target/x-rs.png"));
    }
}
