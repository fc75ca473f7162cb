package com.quatelin.mdcclient.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import dispatchserver.DispatchServer.Received;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs fallback mode end to end for driver 710, whose "prompts" data gives a Checks tab. After one
 * normal login and log off, the server is set down and the TTL and retry limit are lowered. A new
 * login then offers fallback, which shows Checks without Manifest. With the server back,
 * "Connection Detected" leads back to ONLINE and a normal login.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FallbackJobTest
{
    /** With dispatch down, Fallback gives the offline custom tab; when the server answers
     *  again the app offers to leave fallback, and the driver logs in again. */
    @Test
    public void fallbackGivesCustomTabUntilServerAnswers() throws Exception
    {
        Session s = Session.online("T1");
        s.server.sendFromData("prompts");
        s.login("710", "7101", "1000", "V1");
        assertTrue(s.host.waitFor("Checks", 20000));
        s.host.tap("Info");
        // Logging off first puts the terminal back at Login, so the next login is made against the
        // down server.
        assertTrue(s.host.texts().toString(), s.host.waitFor("Log Off", 15000));
        s.host.tap("Log Off");
        assertTrue(s.host.waitFor("Login", 10000));

        s.server.setDown(true);
        // The TTL and retry limit are lowered before the login that must fail, so its attempts
        // against the down server end in time for the 20 s wait.
        MainAnchorPoint.getAnchor().getConfigData().setTTL(2);
        MainAnchorPoint.getAnchor().getConfigData().setRetryLimit(1);
        s.login("710", "7101", "1000", "V1");
        assertTrue(s.host.waitFor("enable fallback mode?", 20000));
        s.host.tap("OK");
        assertTrue(s.host.texts().toString(), s.host.waitFor("Checks", 20000));
        // A message with code 0xF must be on the server's record within 1 s of entering fallback.
        assertNotNull(s.server.waitFor(0xF, 1000));
        assertNull(s.host.find("Manifest"));
        assertTrue(MainAnchorPoint.getAnchor().isInFallbackMode());

        s.server.setDown(false);
        assertTrue(s.host.waitFor("Connection Detected", 20000));
        s.host.tap("OK");
        assertTrue(s.host.texts().toString(), s.host.waitFor("ONLINE", 20000));
        s.login("710", "7101", "1000", "V1");
        assertTrue(s.host.texts().toString(), s.host.waitFor("Manifest", 20000));
    }
}
