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
 * The fare screen the trip's configuration chooses: multi-fare V2, multi-fare V3 with the payment
 * entry dialog, and no fare at a pickup whose fare is deferred to the drop-off.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FareScreenTest
{
    @Test
    public void multiFareV2V3AndDeferred() throws Exception
    {
        Session s = Session.online("T1");
        s.login("100", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 10000));
        String[] v2 = Stops.trip(1, "Smith", "0800", 10, "Clinic", "", "0900", 40, "Home A");
        v2[50] = "40";
        String[] v3 = Stops.trip(2, "Jones", "0815", 20, "Market", "", "0945", 50, "Home B");
        v3[50] = "80";
        v3[7] = "300";
        String[] deferred = Stops.trip(3, "Lee", "0830", 30, "Library", "", "1000", 60, "Home C");
        deferred[3] = "20";
        Stops.send(s, v2, v3, deferred);
        Stops.list(s, "paytypes", () -> config().getPaymentTypeList() != null);

        // V2: an amount per payment type
        arriveAndDepart(s);
        s.enter("Cash", "150");
        s.enter("Voucher", "200");
        assertTrue(s.host.tap("Done"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Voucher $2.00", 3000));
        assertTrue(s.host.tap("Send"));
        String[] depart = Stops.action(s);
        assertEquals("2", depart[2]);
        assertEquals("0\u00071", depart[5]);
        assertEquals("150\u0007200", depart[6]);
        assertEquals(200, config().getActualFareForPItem(config().getPaymentTypeList()[1]));

        // V3: each payment in the payment entry dialog
        arriveAndDepart(s);
        assertTrue(s.host.tap("+"));
        assertTrue(s.host.tap("Unselected"));
        assertTrue(s.host.tap("Cash"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Amount:", 3000));
        assertTrue(s.host.tap("OK"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Remaining: ", 3000));
        assertTrue(s.host.find("Cash  $3.00") != null);
        assertTrue(s.host.tap("Done"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Cash $3.00", 3000));
        assertTrue(s.host.tap("Send"));
        depart = Stops.action(s);
        assertEquals("2", depart[1]);
        assertEquals("0", depart[5]);
        assertEquals("300", depart[6]);
        assertEquals(450, config().getActualFareForPItem(config().getPaymentTypeList()[0]));

        // deferred: no fare at the pickup, the fare screen at the drop-off
        arriveAndDepart(s);
        assertTrue(s.host.texts().toString(), s.host.waitFor("Send", 3000));
        assertTrue(s.host.find("Voucher") == null);
        assertTrue(s.host.tap("Send"));
        assertEquals("3", Stops.action(s)[1]);
        Stops.select(s, "Home C");
        assertTrue(s.host.tap("Arrive"));
        assertTrue(s.host.tap("Execute"));
        assertEquals("1", Stops.action(s)[2]);
        Stops.select(s, "Home C");
        assertTrue(s.host.tap("Depart"));
        assertTrue(s.host.tap("Execute"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Voucher", 3000));
        assertTrue(s.host.tap("Voucher"));
        assertTrue(s.host.tap("Select"));
        assertTrue(s.host.tap("Send"));
        depart = Stops.action(s);
        assertEquals("3", depart[1]);
        assertEquals("1", depart[5]);
    }

    static void arriveAndDepart(Session s)
    {
        assertTrue(s.host.texts().toString(), s.host.waitFor("Arrive", 3000));
        assertTrue(s.host.tap("Arrive"));
        assertTrue(s.host.tap("Execute"));
        assertEquals("1", Stops.action(s)[2]);
        assertTrue(s.host.waitFor("Depart", 3000));
        assertTrue(s.host.tap("Depart"));
        assertTrue(s.host.tap("Execute"));
    }

    private static ConfigData config()
    {
        return MainAnchorPoint.getAnchor().getConfigData();
    }
}
