package com.quatelin.mdcclient.ui.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start: Depart at a pickup collects the fare on the single payment type screen
 * (payment types from the stand-in), refuses an amount typed wrong, sends the depart with the fare
 * and adds it to the route totals.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DepartFareTest
{
    @Test
    public void departCollectsTheFare() throws Exception
    {
        Session s = Session.online("T1");
        s.login("100", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 10000));
        Stops.send(s, Stops.trip(1, "Smith", "0800", 10, "Clinic", "", "0900", 40, "Home A"));
        Stops.list(s, "paytypes", () -> config().getPaymentTypeList() != null);

        assertTrue(s.host.tap("Arrive"));
        assertTrue(s.host.tap("Execute"));
        assertEquals("1", Stops.action(s)[2]);
        assertTrue(s.host.waitFor("Depart", 3000));
        assertTrue(s.host.tap("Depart"));
        assertTrue(s.host.tap("Execute"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Voucher", 3000));

        // Cash must not be zero: refused on the screen
        assertTrue(s.host.find("0.00") != null);
        assertTrue(s.host.tap("Select"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Invalid fare entry", 3000));
        assertTrue(s.host.tap("OK"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Voucher", 3000));
        s.enter("Money", "375");
        assertTrue(s.host.texts().toString(), s.host.find("3.75") != null);
        assertTrue(s.host.tap("Select"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Cash $3.75", 3000));
        assertTrue(s.host.tap("Send"));

        String[] depart = Stops.action(s);
        assertEquals("2", depart[2]);
        assertEquals("0", depart[5]);
        assertEquals("375", depart[6]);
        assertEquals(375, config().getActualFareForPItem(config().getPaymentTypeList()[0]));
        assertEquals(1, config().getTotalClientCount());
        assertTrue(s.host.waitFor("Home A", 3000));

        // performed trips whose fare the manifest gives (list positions 0 Cash, 1 Ticket): the fare shows
        // the type at the trip's position, none when it has none, as the depart sends it; the route
        // totals count both (no type counts as the first)
        Stops.list(s, "list-payment", () -> config().getPaymentTypeList()[0].getKey() == 1);
        for (String type : new String[] {"1", ""})
        {
            String[] trip = Stops.trip(2 + type.length(), "Lee", "0700", 5, "Park" + type, "", "0730", 6, "Gym");
            trip[6] = type;
            trip[7] = "375";
            trip[50] = "1";
            Stops.send(s, trip);
            Stops.select(s, "Park" + type);
            assertTrue(s.host.tap("Perform"));
            assertTrue(s.host.tap("Execute"));
            String fare = type.isEmpty() ? "$3.75" : "Ticket $3.75";
            assertTrue(s.host.texts().toString(), s.host.waitUntil(() -> s.host.texts().contains(fare), 3000));
            assertTrue(s.host.tap("Send"));
            assertEquals(type, Stops.action(s)[5]);
        }
        assertEquals(375, config().getActualFareForPItem(config().getPaymentTypeList()[1]));
        assertEquals(3, config().getTotalClientCount());
    }

    private static ConfigData config()
    {
        return MainAnchorPoint.getAnchor().getConfigData();
    }
}
