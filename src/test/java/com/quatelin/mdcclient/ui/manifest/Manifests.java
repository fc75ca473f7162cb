package com.quatelin.mdcclient.ui.manifest;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.Session;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.sun.lwuit.impl.android.AndroidView;
import com.sun.lwuit.list.ListModel;

import android.graphics.Bitmap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test support for the manifest tests: a driver logged in on the stand-in, the stand-in's manifest
 * sent, and what the manifest screen shows.
 */
final class Manifests
{
    /** The stand-in's three trips, as the ordered stop list shows them. */
    static final String[] ROWS = {"08:00 Home Ann Smith", "08:15 Library Cy Jones", "08:45 Clinic Ann Smith",
            "09:00 Park Bo Lee", "09:30 Market Cy Jones", "10:00 School Bo Lee"};

    private Manifests()
    {
    }

    /** Logs the driver in on the stand-in and waits for the tab screen. */
    static Session login(String id, String pin) throws Exception
    {
        Session s = Session.online("T1");
        // the time sync the program runs on going online ends before the driver logs in
        waitUntil(s.host, () -> MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer(), 30000);
        s.login(id, pin, "1000", "V1");
        // a login answered late ends in "Login response not received": the driver taps OK and
        // logs in again
        waitUntil(s.host, () -> s.host.find("Messages") != null || s.host.find("Login response not received") != null, 30000);
        if (s.host.find("Login response not received") != null && s.host.tap("OK"))
        {
            s.host.idle(500);
            s.host.tap("Login");
        }
        if (!s.host.waitFor("Messages", 30000))
        {
            throw new IllegalStateException("no tab screen: " + s.host.texts());
        }
        return s;
    }

    /** The stand-in sends the manifest's size and its three trips; waits for the six stops. */
    static void sendManifest(Session s)
    {
        s.server.sendFromData("mansize");
        for (String trip : new String[] {"man1", "man2", "man3"})
        {
            s.server.sendFromData(trip);
            s.host.idle(300);
        }
        waitUntil(s.host, () -> rows().size() == ROWS.length, 10000);
    }

    static void waitUntil(Host host, BooleanSupplier done, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
        {
            host.idle(50);
        }
    }

    /** Stop time, place and customer of each row of the manifest list. */
    static List<String> rows()
    {
        ListModel model = ManifestTable.getInstance().getManifestList().getModel();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < model.getSize(); i++)
        {
            AddressDO stop = (AddressDO) model.getItemAt(i);
            rows.add(stop.getFormattedStopTime() + " " + stop.getCommonName() + " "
                    + MUW_RecordManager.getInstance().getMUW(stop.getMUWkey()).getCustomerDO().getName());
        }
        return rows;
    }

    /** The screen's pixels (AndroidView's back buffer). */
    static Bitmap screen(Host host) throws Exception
    {
        Field f = AndroidView.class.getDeclaredField("bitmap");
        f.setAccessible(true);
        return (Bitmap) f.get(host.view());
    }

    /** The first pixel of the colour (ARGB) on the screen, as {x, y}, or null. */
    static int[] find(Host host, int argb) throws Exception
    {
        Bitmap b = screen(host);
        for (int y = 0; y < b.getHeight(); y++)
        {
            for (int x = 0; x < b.getWidth(); x++)
            {
                if (b.getPixel(x, y) == argb)
                {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }
}
