package com.quatelin.mdcclient.ui.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start: a stop with arrive prompts (field 46 of the trip) shows them on Arrive; the
 * answers go to the stand-in with the arrive action (0x4).
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StopPromptsTest
{
    @Test
    public void arrivePromptsSentWithAction() throws Exception
    {
        Session s = Session.online("T1");
        s.login("100", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 10000));
        Stops.list(s, "prompts-sign", () -> MainAnchorPoint.getAnchor().getConfigData().getPromptsList() != null);
        String[] trip = Stops.trip(1, "Smith", "0800", 10, "Clinic", "", "0900", 40, "Home A");
        trip[46] = "1";
        Stops.send(s, trip);

        assertTrue(s.host.tap("Arrive"));
        assertTrue(s.host.tap("Execute"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Tire check", 5000));
        s.enter("Tire check", "4");
        assertTrue(s.host.tap("Done"));

        String[] action = Stops.action(s);
        assertEquals("1", action[2]);
        // the prompt answers field of the event
        assertEquals(Arrays.toString(action), "4", action[10]);
        Stops.until(s.host, () -> Stops.row("Clinic").getStatus() == 1, 3000);
        assertEquals(1, Stops.row("Clinic").getStatus());
    }
}
