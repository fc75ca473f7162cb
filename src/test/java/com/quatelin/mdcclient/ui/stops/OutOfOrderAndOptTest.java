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
 * From the start: a stop taken out of order asks for the reason (list type 5 from the stand-in)
 * and sends it; an optional stop is opted in and out, sent and shown.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutOfOrderAndOptTest
{
    @Test
    public void outOfOrderReasonThenOptInAndOut() throws Exception
    {
        Session s = Session.online("T1");
        s.login("100", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 10000));
        String[] optional = Stops.trip(3, "Lee", "0830", 30, "Library", "", "1000", 60, "Home C");
        optional[3] = "100";
        Stops.send(s, Stops.trip(1, "Smith", "0800", 10, "Clinic", "", "0900", 40, "Home A"),
                Stops.trip(2, "Jones", "0815", 20, "Market", "", "0945", 50, "Home B"), optional);
        Stops.list(s, "orderreasons", () -> config().getOutOfOrderReasonList() != null);

        Stops.select(s, "Market");
        assertTrue(s.host.texts().toString(), s.host.tap("Arrive"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("out of order", 3000));
        assertTrue(s.host.texts().toString(), s.host.tap("OK"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Customer request", 3000));
        assertTrue(s.host.tap("Customer request"));
        assertTrue(s.host.tap("Send"));
        String[] event = Stops.action(s);
        assertEquals("2", event[1]);
        assertEquals("2", event[2]);
        assertEquals("2", event[4]);

        Stops.select(s, "Library");
        assertTrue(s.host.tap("Opt in"));
        event = Stops.action(s);
        assertEquals("3", event[1]);
        assertEquals("7", event[2]);
        assertTrue(MUW_RecordManager.getInstance().getMUW(30).isFlagDriverOptedInPart1());
        // after the change the manifest selects its first row again: the driver taps the stop again
        assertTrue(selectUntil(s, "Library", "Opt out"));
        assertTrue(s.host.tap("Opt out"));
        assertEquals("8", Stops.action(s)[2]);
        assertTrue(selectUntil(s, "Library", "Opt in"));
        assertEquals(5, MUW_RecordManager.getInstance().getMUW(30).getRenderState());
    }

    /** Selects the stop until its button reads text: the change's rebuild may select the first row after the tap. */
    private static boolean selectUntil(Session s, String stop, String text)
    {
        for (int i = 0; i < 3; i++)
        {
            Stops.select(s, stop);
            if (s.host.waitFor(text, 3000))
            {
                return true;
            }
        }
        return false;
    }

    private static ConfigData config()
    {
        return MainAnchorPoint.getAnchor().getConfigData();
    }
}
