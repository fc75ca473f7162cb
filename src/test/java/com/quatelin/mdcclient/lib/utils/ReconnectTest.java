/*
 * Brings a host online, stops the server and restarts the host, which must reach the login screen
 * showing unavailable and OFFLINE. A new server is then started and Reconnect must turn the screen
 * ONLINE and send 0x400.
 */
package com.quatelin.mdcclient.lib.utils;

import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.DispatchLink;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import dispatchserver.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The login screen says ONLINE once the clock is synced with the server, OFFLINE while the
 *  server does not answer, and Reconnect checks again. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReconnectTest
{
    @Test
    public void onlineWhenSyncedOfflineWhileServerDownReconnect() throws Exception
    {
        DispatchServer server = DispatchLink.server();
        Host host = new Host();
        DispatchLink.online(host);
        // The server is stopped before the restart, so the restarted host finds nothing to sync
        // with.
        server.stop();

        // restart returns a new Host, so the variable is reassigned and the old one is not used
        // again.
        host = host.restart();
        DispatchLink.toLogin(host);
        assertTrue(host.texts().toString(), host.waitFor("Server Unavailable", 20000));
        assertTrue(host.find("OFFLINE") != null);

        // A fresh server for the reconnect. The finally block stops it even if an assertion fails.
        server = DispatchLink.server();
        try
        {
            host.tap("Reconnect");
            assertTrue(host.waitFor("ONLINE", 20000));
            assertTrue(server.waitFor(0x400, 1000) != null);
        }
        finally
        {
            server.stop();
        }
    }
}
