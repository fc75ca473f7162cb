package com.quatelin.mdcclient.ui.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import dispatchserver.DispatchServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start: on a fixed-route run under way, Short Turn on the Info tab asks, and after Yes
 * sends the cancel of the remaining stops (0xE) with the first active stop's event.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShortTurnTest
{
    @Test
    public void shortTurnCancelsTheRemainingStops() throws Exception
    {
        Session s = Session.online("T1");
        // the logon response turns cancel stops on
        s.login("750", "7505", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 10000));
        Stops.fixedRun(s);

        assertTrue(s.host.tap("Info"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Short turn", 5000));
        assertTrue(s.host.tap("Short turn"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Cancel trip stops", 3000));
        assertTrue(s.host.tap("Yes"));
        DispatchServer.Received cancel = s.server.waitFor(0xe, 5000);
        assertNotNull(cancel);
        assertEquals(Arrays.asList("4", "8"), Arrays.asList(cancel.field(0, 0), cancel.field(0, 1)));
    }
}
