package com.quatelin.mdcclient.permanentstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.permanentstorage.device.ActiveRecordManagerHelper;
import com.quatelin.mdcclient.permanentstorage.device.LogonResponseStoreHelper;
import com.quatelin.mdcclient.permanentstorage.device.SaveStateHelper;
import com.quatelin.mdcclient.permanentstorage.device.SettingsHelper;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RestartTest
{
    /** What the first run stored (settings, session, odometer, tabs, route totals, logon response,
     *  the active trip) is what the second run reads back. */
    @Test
    public void stateSurvivesARestart() throws Exception
    {
        Session s = Session.online("T1");
        MainAnchorPoint first = MainAnchorPoint.getAnchor();
        // keep the odometer of the vehicle the device is assigned to
        first.getConfigData().setDeviceProperties(first.getConfigData().getDeviceProperties() | 0x4000000L);
        s.login("100", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 20000));
        s.server.sendFromData("fares");
        s.server.sendFromData("trip");
        ConfigData config = first.getConfigData();
        for (int i = 0; i < 50 && (config.getPaymentTypeList() == null || MUW_RecordManager.getInstance().getMUWTableSize() == 0); i++)
        {
            s.host.idle(100);
        }
        // the password fetched in the background after login is in before the restart
        assertNotNull(s.server.waitFor(0x700, 10000));
        for (int i = 0; i < 50 && !new java.io.File(MainAnchorPoint.getExternalSerialPSW()).exists(); i++)
        {
            s.host.idle(100);
        }
        config.incrementTotalClientCount(1);
        config.incrementActualFareForPaymentTypeListItem(config.getPaymentTypeList()[1], 250);

        Session again = s.restart();
        MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
        assertNotSame(first, anchor);
        ConfigData cd = anchor.getConfigData();
        assertEquals("1000", new SettingsHelper(anchor).read()[2]);
        assertEquals("100", new SaveStateHelper(anchor).read()[0]);
        assertEquals("1000.0", anchor.getOdometer());
        assertEquals("", anchor.getTab1PromptsToAsk());
        assertEquals(1, cd.getTotalClientCount());
        assertEquals(250, cd.getActualFareForPItem(cd.getPaymentTypeList()[1]));
        // read in the background on the first ask
        for (int i = 0; i < 100 && LogonResponseStoreHelper.getPreviousResponse() == null; i++)
        {
            again.host.idle(100);
        }
        assertEquals(0, LogonResponseStoreHelper.getPreviousResponse().getLogonResponseInfo().GetStatus());
        // the trip left active is stored for the next login to take back
        assertNotNull(new ActiveRecordManagerHelper(anchor).getHash(false).get(5010));
        s.server.stop();
    }
}
