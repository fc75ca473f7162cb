/*
 * Checks that an empty odometer blocks the break. The field is cleared on the screen
 * BreakJobTest.toBreakScreen reaches, Send shows the invalid-odometer message, and after OK the
 * break screen is back with no 0x6 message on the server.
 */
package com.quatelin.mdcclient.session;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.start.DispatchLink;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BreakOdometerTest
{
    /** Send with the odometer cleared shows "Invalid odometer" and stays on the break screen; no break goes out. */
    @Test
    public void breakWithEmptyOdometerShowsTheError() throws Exception
    {
        Session s = BreakJobTest.toBreakScreen();
        // The odometer field is found by its label and set to the empty string, the case the check
        // must refuse.
        DispatchLink.fill(s.host, LabelsText.odometer(), "");
        s.host.tap("Send");
        assertTrue(s.host.texts().toString(), s.host.waitFor(StringsText.invalidOdometer(), 3000));
        assertTrue(s.host.tap("OK"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Send", 3000));
        // A break request would be message code 0x6, as in BreakJobTest; none may arrive within
        // 1.5 s.
        assertNull(s.server.waitFor(0x6, 1500));
    }
}
