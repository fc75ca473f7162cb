/*
 * Shifts the server's clock 3 h 17 min ahead of the local clock, starts the app and brings it
 * online. The screen must then show the shifted time as hh:mma.
 */
package com.quatelin.mdcclient.lib.tasks;

import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.DispatchLink;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import dispatchserver.DispatchServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The terminal's clock follows the server's clock once synchronised. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeSyncTest
{
    @Test
    public void clockShowsServerTime() throws Exception
    {
        // The offset is 10,800,000 + 1,020,000 = 11,820,000 ms.
        long offset = 3 * 3600 * 1000L + 17 * 60 * 1000L;
        DispatchServer dispatch = DispatchLink.server();
        // The offset is set before the host starts, so the first sync already sees it.
        dispatch.setClockOffset(offset);
        try
        {
            Host host = new Host();
            DispatchLink.online(host);
            // Gives a time like 02:05PM. The second wait recomputes the time in case the minute
            // changes during the first 5 s.
            SimpleDateFormat f = new SimpleDateFormat("hh:mma", Locale.US);
            String server = f.format(new Date(System.currentTimeMillis() + offset));
            assertTrue(host.texts().toString(), host.waitFor(server, 5000)
                    || host.waitFor(f.format(new Date(System.currentTimeMillis() + offset)), 2000));
        }
        finally
        {
            // Stops the server even when an assertion fails.
            dispatch.stop();
        }
    }
}
