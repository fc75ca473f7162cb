/*
 * Checks that a message queued while dispatch is down survives a restart. The host logs in and
 * loses its first server, then taps Emergency with nothing listening. A second server must receive
 * nothing before the host restarts, and must receive message code 0x6 after it. The second server
 * is stopped in the finally block so a failed assertion cannot leave it running.
 */
package com.quatelin.mdcclient.permanentstorage.device;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.quatelin.mdcclient.start.DispatchLink;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import dispatchserver.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A message queued while the server is down is kept at exit and delivered after a restart. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreForwardTest
{
    @Test
    public void messageQueuedWhileServerDownDeliveredAfterRestart() throws Exception
    {
        DispatchServer server = DispatchLink.server();
        Host host = new Host();
        DispatchLink.online(host);
        DispatchLink.login(host, "100", "1234");
        server.stop();
        host.tap("Info");
        host.tap("Emergency");
        host.idle(4000);

        server = DispatchLink.server();
        try
        {
            // A zero wait only checks what the new server has already received, so this proves the
            // live host did not resend before the restart.
            assertNull(server.waitFor(6, 0));
            // restart returns a new Host, so the variable is reassigned.
            host = host.restart();
            assertNotNull(server.waitFor(6, 20000));
        }
        finally
        {
            server.stop();
        }
    }
}
