/*
 * Makes the dispatch server drop the first code 6 message, then expects the terminal to send it
 * again with the same tag. Once that copy is taken, no further copy may arrive.
 */
package com.quatelin.mdcclient.framework.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.quatelin.mdcclient.start.DispatchLink;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import dispatchserver.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A message that needs an ACK is sent again with its tag until the server ACKs it, then no
 *  more. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutboundDeliveryTest
{
    @Test
    public void resentUntilAcked() throws Exception
    {
        DispatchServer server = DispatchLink.server();
        try
        {
            Host host = new Host();
            DispatchLink.online(host);
            DispatchLink.login(host, "100", "1234");
            // Asks the server to ignore one code 6 message, so the first emergency message goes
            // without an ACK.
            server.ignore(6, 1);
            host.tap("Info");
            host.tap("Emergency");
            DispatchServer.Received first = server.waitFor(6, 5000);
            assertNotNull(host.texts().toString(), first);
            DispatchServer.Received again = server.waitFor(6, 5000);
            assertNotNull(again);
            // A resend keeps its tag, so the server can match it to the first copy.
            assertEquals(first.tag, again.tag);
            // Waits 3.5 s of program time; a zero-timeout waitFor then asserts no further copy
            // arrived after the ACKed one.
            host.idle(3500);
            assertEquals(null, server.waitFor(6, 0));
        }
        finally
        {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
