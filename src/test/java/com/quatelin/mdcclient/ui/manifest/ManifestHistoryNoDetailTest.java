package com.quatelin.mdcclient.ui.manifest;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * In History, Detail of a no-detail trip (option 4) whose stop has only an extra title shows that
 * title, after Detail of a detailed trip.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManifestHistoryNoDetailTest
{
    /** Detail of Brown's stop shows his details; Detail of Gray's no-detail stop shows only its title. */
    @Test
    public void noDetailStopWithOnlyATitleShowsTheTitle() throws Exception
    {
        Session s = Manifests.login("320", "3333");
        s.server.sendFromData("man0");
        s.server.sendFromData("man0nd");
        Manifests.sendManifest(s);

        assertTrue(s.host.tap("History"));
        assertTrue(s.host.waitFor("Route Stats", 3000));
        assertTrue(s.host.tap("name: Depot"));
        assertTrue(s.host.tap("Detail"));
        assertTrue(s.host.waitFor("Name: Di Brown", 3000));
        assertTrue(s.host.tap("Back"));

        assertTrue(s.host.waitFor("Route Stats", 3000));
        assertTrue(s.host.tap("name: Dock"));
        assertTrue(s.host.tap("Detail"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Gate code 12", 3000));
        assertNull(s.host.find("Name: Di Brown"));
    }
}
