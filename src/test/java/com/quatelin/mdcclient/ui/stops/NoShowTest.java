package com.quatelin.mdcclient.ui.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start: after the wait time No Show asks for the reason (list type 1 from the
 * stand-in) and sends the request; a pending request can be cancelled; the trip is marked when the
 * stand-in approves, not when it denies.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoShowTest
{
    @Test
    public void noShowRequestCancelDenyApprove() throws Exception
    {
        Session s = Session.online("T1");
        s.login("310", "3333", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 10000));
        Stops.send(s, Stops.trip(1, "Smith", "0800", 10, "Clinic", "", "0900", 40, "Home A"));
        Stops.list(s, "noshowreasons", () -> config().getNoShowReasonList() != null);

        assertTrue(s.host.tap("Arrive"));
        assertTrue(s.host.tap("Execute"));
        assertEquals("1", Stops.action(s)[2]);
        assertTrue(s.host.texts().toString(), s.host.waitFor("NoShow", 8000));

        // the request, cancelled while pending
        request(s);
        assertTrue(s.host.waitFor("Cancel", 3000));
        assertTrue(s.host.tap("Cancel"));
        assertTrue(s.host.waitFor("NoShow", 3000));
        assertTrue(!MainAnchorPoint.getAnchor().isRequestActive(10));

        // denied: the trip stays
        request(s);
        s.server.send(0x50, "1\u00060\u00061");
        assertTrue(s.host.texts().toString(), s.host.waitFor("denied", 8000));
        assertTrue(s.host.tap("OK"));
        assertEquals(1, MUW_RecordManager.getInstance().getMUW(10).getAddressOneDO().getStatus());

        // approved: both stops of the trip are marked no-show
        assertTrue(s.host.waitFor("NoShow", 3000));
        request(s);
        s.server.send(0x50, "1\u00061\u00061");
        assertTrue(s.host.texts().toString(), s.host.waitFor("approved", 8000));
        assertEquals(3, MUW_RecordManager.getInstance().getMUW(10).getAddressOneDO().getStatus());
        assertEquals(3, MUW_RecordManager.getInstance().getMUW(10).getAddressTwoDO().getStatus());
    }

    /** No Show, the reason, Send: the stand-in receives the no-show event with the reason. */
    private static void request(Session s)
    {
        assertTrue(s.host.tap("NoShow"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Refused ride", 3000));
        assertTrue(s.host.tap("Refused ride"));
        assertTrue(s.host.tap("Send"));
        String[] event = Stops.action(s);
        assertEquals("3", event[2]);
        assertEquals("2", event[4]);
    }

    private static ConfigData config()
    {
        return MainAnchorPoint.getAnchor().getConfigData();
    }
}
