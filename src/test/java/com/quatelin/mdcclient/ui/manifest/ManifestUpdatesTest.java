package com.quatelin.mdcclient.ui.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;
import com.sun.lwuit.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Status and performance updates from the stand-in change the stops, their ETAs and the
 * status bar's schedule adherence (early green, late red); a no-show from dispatch closes a trip.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManifestUpdatesTest
{
    @Test
    public void statusAndPerformanceUpdatesChangeStopsEtasAndAdherence() throws Exception
    {
        Session s = Manifests.login("100", "1234");
        Manifests.sendManifest(s);
        assertTrue(s.host.waitFor("Arrive", 5000));
        ManifestUnitOfWorkDO smith = MUW_RecordManager.getInstance().getMUW(6010);

        // dispatch reports the first pickup arrived, two minutes early
        s.server.sendFromData("man1arr");
        assertTrue(s.host.waitFor("+00:02:00 at", 5000));
        assertEquals(0x00FF00, ((Label) s.host.find("+00:02:00 at")).getStyle().getFgColor() & 0xFFFFFF);
        assertEquals(1, smith.getAddressOneDO().getStatus());
        assertEquals("180", smith.getAddressOneDO().getETA());
        assertTrue(s.host.waitFor("Depart", 3000));

        // new performance figures: five minutes late, new ETAs for two trips
        s.server.sendFromData("manperf");
        assertTrue(s.host.waitFor("-00:05:00 at", 5000));
        Label sa = (Label) s.host.find("-00:05:00 at");
        assertNotNull(sa);
        assertEquals(0xFF0000, sa.getStyle().getFgColor() & 0xFFFFFF);
        ManifestUnitOfWorkDO jones = MUW_RecordManager.getInstance().getMUW(6020);
        assertEquals("600", smith.getAddressOneDO().getETA());
        assertEquals("3300", smith.getAddressTwoDO().getETA());
        assertEquals("1500", jones.getAddressOneDO().getETA());
        assertEquals("6300", jones.getAddressTwoDO().getETA());
        assertEquals("", MUW_RecordManager.getInstance().getMUW(6030).getAddressOneDO().getETA());

        // dispatch marks Jones a no-show: both of the trip's stops take status 3 and leave the list
        s.server.sendFromData("man2noshow");
        assertTrue(s.host.waitUntil(() -> MUW_RecordManager.getInstance().getMUW(6020).getAddressTwoDO().getStatus() == 3, 5000));
        assertEquals(3, MUW_RecordManager.getInstance().getMUW(6020).getAddressOneDO().getStatus());
        assertTrue(s.host.waitUntil(() -> MUW_RecordManager.getInstance().getOrderedActiveEndPoints().stream()
                .noneMatch(a -> ((AddressDO) a).getMUWkey() == 6020), 5000));
    }
}
