package com.quatelin.mdcclient.framework.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.framework.listitem.AbstractListItem;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Lists from the stand-in (0x20) replace the screens' lists and are there again after a restart. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListItemsTest
{
    @Test
    public void listsReplaceTheScreensListsAndStayAfterRestart() throws Exception
    {
        Session s = Session.online("T1");
        s.login("500", "5555", "1000", "V1");
        assertTrue(s.host.waitFor("Send Message", 10000));
        for (String list : new String[] {"canned", "list-noshow", "list-payment", "list-break", "list-prompts", "list-outoforder"})
        {
            s.server.sendFromData(list);
            assertNotNull(list, s.server.waitFor(0x100, 5000));
            s.host.idle(300);
        }
        assertTrue(s.host.tap("Send Message"));
        assertTrue(s.host.waitFor("0 - Running late | 1 - On my way | 2 - At the stop", 10000));
        // a new canned list replaces the old one on the tab
        s.server.send(0x20, "0\u00060\u0007Back at base");
        assertTrue(s.host.waitFor("0 - Back at base", 10000));
        assertEquals(null, s.host.find("Running late"));
        assertLists();

        // a new process reads them back, and the tab shows them at the next login
        Session again = s.restart();
        assertLists();
        again.login("500", "5555", "1000", "V1");
        assertTrue(again.host.texts().toString(), again.host.waitFor("Send Message", 10000));
        assertTrue(again.host.tap("Send Message"));
        assertTrue(again.host.texts().toString(), again.host.waitFor("0 - Back at base", 5000));
        s.server.stop();
    }

    private static void assertLists()
    {
        ConfigData config = MainAnchorPoint.getAnchor().getConfigData();
        assertEquals("[0 Back at base]", values(config.getCannedMessageList()));
        assertEquals("[1 Not home, 2 Refused]", values(config.getNoShowReasonList()));
        assertEquals("[1 Cash, 2 Ticket]", values(config.getPaymentTypeList()));
        assertEquals("[1 Lunch, 2 Rest]", values(config.getBreakTypeList()));
        assertEquals("[1 Mileage]", values(config.getPromptsList()));
        assertEquals("[1 Traffic, 2 Detour]", values(config.getOutOfOrderReasonList()));
    }

    private static String values(AbstractListItem[] items)
    {
        String[] out = new String[items == null ? 0 : items.length];
        for (int i = 0; i < out.length; i++)
        {
            out[i] = items[i].getKey() + " " + items[i].getValue();
        }
        return Arrays.toString(out);
    }
}
