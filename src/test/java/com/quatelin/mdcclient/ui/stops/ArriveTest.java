/*
 * Tests group arrive through the screens. Two trips whose pickups share the coordinates 45.5,-73.5
 * are sent after login. One Arrive then produces one action message per trip, both rows move to
 * status 1, and the next stop's time turns red.
 */
package com.quatelin.mdcclient.ui.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start: Action on the next stop arrives there, together with a stop of another trip at
 * the same place (group arrive); the stand-in receives the arrive events and the rows turn red.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArriveTest
{
    @Test
    public void groupArriveAtTheNextStop() throws Exception
    {
        Session s = Session.online("T1");
        s.login("100", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 10000));
        // Both pickups share the location string, and that shared place is what puts the second
        // trip into the same arrive.
        Stops.send(s, Stops.trip(1, "Smith", "0800", 10, "Clinic", "45.5,-73.5", "0900", 40, "Home A"),
                Stops.trip(2, "Jones", "0805", 20, "Clinic B", "45.5,-73.5", "0930", 50, "Home B"));
        assertEquals(0, Stops.timeColour("Clinic"));

        assertTrue(s.host.tap("Arrive"));
        assertTrue(s.host.waitFor("Execute", 3000));
        // The other trip's passenger is listed in the Execute step, which shows the arrive covers
        // both trips before it is sent.
        assertTrue(s.host.texts().toString(), s.host.find("Al Jones") != null);
        assertTrue(s.host.tap("Execute"));

        // Each call takes one message the server received; the trip at index 1 comes first, and
        // index 2 holds the event code, 1 for an arrive.
        String[] first = Stops.action(s);
        String[] second = Stops.action(s);
        assertEquals("1", first[1]);
        assertEquals("1", first[2]);
        assertEquals("2", second[1]);
        assertEquals("1", second[2]);
        // The second row's status can change after its message is sent, so this polls for up to
        // 3000 ms before the rows are read.
        Stops.until(s.host, () -> Stops.row("Clinic B").getStatus() == 1, 3000);
        assertEquals(1, Stops.row("Clinic").getStatus());
        assertEquals(1, Stops.row("Clinic B").getStatus());
        // The time colour was 0 before the arrive and is pure red after it.
        assertEquals(0xff0000, Stops.timeColour("Clinic"));
        assertTrue(s.host.waitFor("Depart", 3000));
    }
}
