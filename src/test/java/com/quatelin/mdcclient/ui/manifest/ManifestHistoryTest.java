/*
 * Logs in a driver and has the test server send pay types, a performed trip and the three-trip
 * manifest. It then checks the active list, the History list, and the Trip status and Detail
 * screens reached from History.
 */
package com.quatelin.mdcclient.ui.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;
import com.quatelin.mdcclient.ui.ManifestHistoryTable;
import com.sun.lwuit.list.ListModel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * With history on (feature bit 2), a trip the stand-in reports performed is in History; Trip
 * status and Detail show it.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManifestHistoryTest
{
    @Test
    public void performedTripIsInHistoryWithTripStatusDetailAndRouteStats() throws Exception
    {
        Session s = Manifests.login("320", "3333");
        s.server.sendFromData("paytypes");
        s.server.sendFromData("man0");
        Manifests.sendManifest(s);
        // The performed trip adds no rows: the active list still holds only the six stops of the
        // manifest.
        assertEquals(Arrays.asList(Manifests.ROWS), Manifests.rows());

        // Brown's trip, departed at both stops, is in History only
        assertTrue(s.host.tap("History"));
        assertTrue(s.host.waitFor("Route Stats", 3000));
        ListModel history = ManifestHistoryTable.getInstance().getManifestList().getModel();
        // There are two entries, one per stop of the performed trip, with Depot first and Gym
        // second.
        assertEquals(2, history.getSize());
        assertEquals("Depot", ((AddressDO) history.getItemAt(0)).getCommonName());
        assertEquals("Gym", ((AddressDO) history.getItemAt(1)).getCommonName());

        // Trip status opens from the History screen; Back returns to it so that Detail can be
        // tapped next.
        assertTrue(s.host.tap("Trip status"));
        assertTrue(s.host.waitFor("Trip ID", 3000));
        assertNotNull(s.host.find("600"));
        assertNotNull(s.host.find("Departed"));
        assertTrue(s.host.tap("Back"));

        assertTrue(s.host.tap("Detail"));
        assertTrue(s.host.waitFor("Name: Di Brown", 3000));
        assertNotNull(s.host.find("Address: 3 Rail Rd"));
        // The fare line is formatted as dollars with two decimals.
        assertNotNull(s.host.find("Fare: $2.50"));
        assertTrue(s.host.tap("Back"));
    }
}
