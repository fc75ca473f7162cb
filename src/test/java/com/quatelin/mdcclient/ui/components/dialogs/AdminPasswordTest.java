package com.quatelin.mdcclient.ui.components.dialogs;

import static org.junit.Assert.assertNotNull;

import com.quatelin.mdcclient.start.DispatchLink;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import dispatchserver.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Config on the login screen asks the server for the admin password; the password dialog
 *  refuses a wrong one, sends the user back to the server after three tries, and lets the right
 *  one into the configuration screen. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdminPasswordTest
{
    @Test
    public void serverPasswordAcceptedWrongOneRefusedThreeTries() throws Exception
    {
        DispatchServer server = DispatchLink.server();
        try
        {
            Host host = new Host();
            DispatchLink.toLogin(host);
            DispatchLink.config(host, "Server IP");
            DispatchLink.serverSettings(host);
            assertNotNull(host.texts().toString(), server.waitFor(0x700, 40000));
            for (int i = 0; i < 2; i++)
            {
                DispatchLink.password(host, "1357");
                DispatchLink.expect(host, "Incorrect password", 5000);
                host.tap("OK");
            }
            DispatchLink.password(host, "1357");
            DispatchLink.expect(host, "Too many attempts", 5000);
            host.tap("OK");

            DispatchLink.serverSettings(host);
            assertNotNull(host.texts().toString(), server.waitFor(0x700, 40000));
            DispatchLink.password(host, DispatchLink.ADMIN);
            DispatchLink.expect(host, "Debug Properties", 5000);
        }
        finally
        {
            server.stop();
        }
    }
}
