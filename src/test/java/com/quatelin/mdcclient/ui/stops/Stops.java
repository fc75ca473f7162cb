package com.quatelin.mdcclient.ui.stops;

import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.tasks.ManifestUpdateTask;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.Session;
import com.quatelin.mdcclient.ui.components.renderers.listcell.ManifestListItemRenderer;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Label;
import com.sun.lwuit.List;

import dispatchserver.DispatchServer;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Test support for the stop actions: manifest records as the dispatch server sends them. */
class Stops
{
    /** A trip record as laid out in ManifestUnitOfWorkDO's class comment; lat/lon "" for none. */
    static String[] trip(int id, String last, String puTime, int puSort, String puName, String puLatLon,
            String doTime, int doSort, String doName)
    {
        String[] f = new String[69];
        Arrays.fill(f, "");
        f[0] = "0";
        f[1] = Integer.toString(id);
        f[2] = "1";
        f[3] = "0";
        f[4] = "20261215";
        f[12] = last;
        f[13] = "Al";
        f[17] = puTime;
        f[19] = puName;
        f[24] = "0";
        f[25] = Integer.toString(puSort);
        if (puLatLon.length() > 0)
        {
            f[26] = puLatLon.split(",")[0];
            f[27] = puLatLon.split(",")[1];
            f[28] = "100";
        }
        f[29] = doTime;
        f[31] = doName;
        f[36] = "0";
        f[37] = Integer.toString(doSort);
        f[44] = "0";
        f[45] = "1";
        return f;
    }

    /** Sends a fixed run (kind 5) with its start performed, and two fixed-route stops (kind 4). */
    static void fixedRun(Session s)
    {
        String[] run = fixed(5, 7, "0700", 5, "Depot", "1200", 90, "Depot end");
        run[24] = "2";
        send(s, run, fixed(4, 8, "0810", 20, "Main St", "0811", 21, "Main St"),
                fixed(4, 9, "0830", 30, "Park Ave", "0831", 31, "Park Ave"));
    }

    private static String[] fixed(int kind, int id, String puTime, int puSort, String puName, String doTime,
            int doSort, String doName)
    {
        String[] f = trip(id, "", puTime, puSort, puName, "", doTime, doSort, doName);
        f[0] = Integer.toString(kind);
        return f;
    }

    /** Sends the records as manifest messages (0x40) and waits until the manifest shows them. */
    static void send(Session s, String[]... trips)
    {
        for (String[] t : trips)
        {
            s.server.send(0x40, String.join("\u0006", t));
            int stops = 2 * (Arrays.asList(trips).indexOf(t) + 1);
            until(s.host, () -> MUW_RecordManager.getInstance().getOrderedActiveEndPoints().size() >= stops, 7000);
        }
        s.host.idle(500);
        until(s.host, () -> !ManifestUpdateTask.isUpdating()
                && ManifestTable.getInstance().getManifestList().size() == 2 * trips.length, 8000);
    }

    /**
     * Sends a list message (0x20) of the data file and waits until it was taken (the terminal takes
     * a message queued behind another after up to 5 s).
     */
    static void list(Session s, String name, BooleanSupplier taken)
    {
        s.server.sendFromData(name);
        until(s.host, taken, 7000);
    }

    /**
     * Logged in, a trip whose fare is taken in the payment entry dialog (multi-fare V3, $3.00)
     * departed with the payment types given (a list message's items, Card at id 0), and Card chosen
     * in the dialog's type combo.
     */
    static void cardPaymentEntry(Session s, String payTypes)
    {
        s.login("100", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 10000));
        String[] v3 = trip(2, "Jones", "0815", 20, "Market", "", "0945", 50, "Home B");
        v3[50] = "80";
        v3[7] = "300";
        send(s, v3);
        s.server.send(0x20, "2\u0006" + payTypes);
        until(s.host, () -> MainAnchorPoint.getAnchor().getConfigData().getPaymentTypeList() != null, 7000);
        FareScreenTest.arriveAndDepart(s);
        assertTrue(s.host.tap("+"));
        assertTrue(s.host.tap("Unselected"));
        assertTrue(s.host.tap("Card"));
    }

    /** The manifest's row of the stop time at the given place. */
    static AddressDO row(String name)
    {
        List l = ManifestTable.getInstance().getManifestList();
        for (int i = 0; i < l.getModel().getSize(); i++)
        {
            AddressDO a = (AddressDO) l.getModel().getItemAt(i);
            if (a.getCommonName().equals(name))
            {
                return a;
            }
        }
        return null;
    }

    /** The colour the manifest list draws the stop time of the row in (0xRRGGBB). */
    static int timeColour(String name)
    {
        List l = ManifestTable.getInstance().getManifestList();
        AddressDO a = row(name);
        Component cell = new ManifestListItemRenderer(true, "(default)").getListCellRendererComponent(l, a, 1, false);
        return find((Container) cell, a.getFormattedStopTime()).getStyle().getFgColor() & 0xffffff;
    }

    private static Component find(Container c, String text)
    {
        for (int i = 0; i < c.getComponentCount(); i++)
        {
            Component k = c.getComponentAt(i);
            if (k instanceof Label && text.equals(((Label) k).getText()))
            {
                return k;
            }
            if (k instanceof Container && find((Container) k, text) != null)
            {
                return find((Container) k, text);
            }
        }
        return null;
    }

    /** Selects the manifest row of the place, as tapping it does. */
    static void select(Session s, String name)
    {
        // the manifest ignores selection changes while it takes a burst of records (up to 5 s)
        until(s.host, () -> !ManifestUpdateTask.isUpdating(), 8000);
        List l = ManifestTable.getInstance().getManifestList();
        for (int i = 0; i < l.getModel().getSize(); i++)
        {
            if (((AddressDO) l.getModel().getItemAt(i)).getCommonName().equals(name))
            {
                int index = i;
                com.sun.lwuit.Display.getInstance().callSerially(() -> l.setSelectedIndex(index));
                s.host.idle(500);
                return;
            }
        }
    }

    /** The next manifest action (0x4) the stand-in received: its MUW event section. */
    static String[] action(Session s)
    {
        DispatchServer.Received r = s.server.waitFor(0x4, 5000);
        return r == null ? null : r.sections.get(2);
    }

    static void until(Host host, BooleanSupplier done, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
        {
            host.idle(50);
        }
    }
}
