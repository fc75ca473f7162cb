package com.quatelin.mdcclient.ui.manifest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.lib.utils.CalendarHelpers;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Home tab shows the next stop, with its ETA and the schedule adherence once the stand-in
 * reports them.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhatsNextTest
{
    @Test
    public void homeTabShowsTheNextStop() throws Exception
    {
        Session s = Manifests.login("320", "3333");
        Manifests.sendManifest(s);

        // the first stop of the manifest, without ETA or schedule adherence yet
        assertTrue(s.host.tap("Home"));
        assertTrue(s.host.waitFor("Sched", 3000));
        assertNotNull(s.host.find("08:00"));
        assertNotNull(s.host.find("Home"));
        assertNotNull(s.host.find("Arrive"));

        // dispatch reports the stop's ETA (ten minutes after the as-of time) and lateness
        s.server.sendFromData("manperf");
        String eta = CalendarHelpers.formatHHcolonMM(new Date((0x6760c5a0L + 600) * 1000));
        assertTrue(s.host.waitFor("BEHIND", 5000));
        assertNotNull(s.host.find("5 min"));
        assertNotNull(eta, s.host.find(eta));
    }
}
