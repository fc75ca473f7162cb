/*
 * Checks that departing a pickup with a cash fare feeds both History and the route statistics. A
 * trip is sent and the payment types are loaded. The stop is arrived and departed with 375 typed
 * into the fare screen, which shows as $3.75. History must then hold that one stop, the fare
 * report must show the amount, and the passenger report must count one client.
 */
package com.quatelin.mdcclient.ui.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;
import com.quatelin.mdcclient.ui.ManifestHistoryTable;
import com.sun.lwuit.list.ListModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** With history on, a pickup departed on the screens with a cash fare is in History,
 *  and the route statistics count that fare under its payment type. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryAfterDepartTest
{
    @Test
    public void departedStopIsInHistoryAndRouteStats() throws Exception
    {
        Session s = Session.online("T1");
        s.login("320", "3333", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 10000));
        Stops.send(s, Stops.trip(1, "Smith", "0800", 10, "Clinic", "", "0900", 40, "Home A"));
        // The fare screen needs the payment type list, so this waits until the config holds it
        // before Arrive is tapped.
        Stops.list(s, "paytypes", () -> MainAnchorPoint.getAnchor().getConfigData().getPaymentTypeList() != null);
        assertTrue(s.host.tap("Arrive"));
        assertTrue(s.host.tap("Execute"));
        // The arrive message's fields are not checked here; the call only consumes the message so
        // the depart message read later is the next one.
        Stops.action(s);
        assertTrue(s.host.waitFor("Depart", 3000));
        assertTrue(s.host.tap("Depart"));
        assertTrue(s.host.tap("Execute"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Voucher", 3000));
        s.enter("Money", "375");
        assertTrue(s.host.tap("Select"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Cash $3.75", 3000));
        assertTrue(s.host.tap("Send"));
        Stops.action(s);

        assertTrue(s.host.tap("History"));
        assertTrue(s.host.waitFor("Route Stats", 3000));
        // The history list is read from its model rather than from screen text, which gives an
        // exact row count.
        ListModel history = ManifestHistoryTable.getInstance().getManifestList().getModel();
        assertEquals(1, history.getSize());
        assertEquals("Clinic", ((AddressDO) history.getItemAt(0)).getCommonName());
        assertTrue(s.host.tap("Route Stats"));
        assertTrue(s.host.waitFor("Fare Report", 3000));
        // The fare must appear exactly twice among the report's texts; a missing or extra
        // appearance fails the test.
        assertEquals(2, s.host.texts().stream().filter("$3.75"::equals).count());
        assertTrue(s.host.tap("Passenger"));
        assertTrue(s.host.waitFor("Clients", 3000));
        // The count is taken as the text right after the Clients label, so this relies on the
        // value following its label in the screen's text order.
        assertEquals("1", s.host.texts().get(s.host.texts().indexOf("Clients") + 1));
    }
}
