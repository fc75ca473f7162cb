/*
 * Checks log off for two drivers. Driver 740's Info pane shows his ID and Log Off. Log Off returns
 * to Login, sends code 0x3 and clears the logged-in flag. Driver 100, next on the same terminal,
 * gets Exit instead, which shows the choice follows the driver's logon and not the terminal.
 */
package com.quatelin.mdcclient.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import dispatchserver.DispatchServer.Received;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogOffJobTest
{
    /** Info shows the driver and Log Off; Log Off sends the log-off message and, with
     *  logoff-only on, returns to login; the next driver, without logoff-only, has Exit. */
    @Test
    public void logOffSendsLogoffAndReturnsToLogin() throws Exception
    {
        Session s = Session.online("T1");
        s.login("740", "7404", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 20000));
        s.host.tap("Info");
        assertTrue(s.host.waitFor("Log Off", 15000));
        assertTrue(s.host.texts().toString(), s.host.texts().contains("Driver ID: 740"));
        s.host.tap("Log Off");
        assertTrue(s.host.waitFor("Login", 10000));
        // The 0x3 message is already sent when Login shows, so a one second wait is enough.
        assertNotNull(s.server.waitFor(0x3, 1000));
        assertFalse(MainAnchorPoint.getAnchor().isDriverLoggedIn());
        s.login("100", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 20000));
        s.host.tap("Info");
        assertTrue(s.host.texts().toString(), s.host.waitFor("Exit", 15000));
    }
}
