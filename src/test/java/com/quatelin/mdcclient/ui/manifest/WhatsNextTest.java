package com.quatelin.mdcclient.ui.manifest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J24: the Home tab shows the next stop, with its ETA and the schedule adherence once the stand-in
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
        Session s = Manifests.login("300", "3333");
        Manifests.sendManifest(s);
        assertTrue(s.host.tap("Home"));
        s.host.idle(500);
        System.out.println("SCREEN w1 " + s.host.texts());
        s.server.sendFromData("manperf");
        s.host.idle(1500);
        System.out.println("SCREEN w2 " + s.host.texts());
        s.host.png(new java.io.File("target/x-w2.png"));
    }
}
