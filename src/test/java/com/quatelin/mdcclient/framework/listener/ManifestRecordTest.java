package com.quatelin.mdcclient.framework.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.permanentstorage.device.ActiveRecordManagerHelper;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.quatelin.mdcclient.ui.UIController;
import com.sun.lwuit.list.ListModel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Manifest records (0x40) as the dispatch server sends them: UDP datagrams to the terminal's port,
 * through InboundMessageListener, InboundMessageHandler and MUW_RecordManager into the rows of
 * ManifestTable; then the rows after the active records were stored and read back.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManifestRecordTest
{
    private static final String DEVICE = "T7";
    private int m_Tag = 100;

    @Test
    public void recordsBecomeOrderedRowsAndReloadAfterRestart() throws Exception
    {
        Host host = new Host();
        assertTrue(host.waitFor("Disclaimer", 20000));
        ConfigData config = MainAnchorPoint.getAnchor().getConfigData();
        config.setDeviceID(DEVICE);
        config.setServerIP("127.0.0.1");
        config.setServerPort("1235");

        // logon response: status 0, full-MDC mode, manifest tab (sent again until the listener has
        // its port); then the tab screen, as after a login
        for (int i = 0; i < 8 && config.getLogonResponse() == null; i++)
        {
            send(0x10, "0\u0006\u00061\u00060\u00060\u00060\u00060\u00060\u00060\u0006\u00060\u00060\u0006\u00061");
            waitUntil(host, () -> config.getLogonResponse() != null, 1500);
        }
        assertNotNull(config.getLogonResponse());
        UIController.getInstance().show();
        assertTrue(host.waitFor("Manifest", 5000));

        // three trips, sent out of order; Smith's stops enclose Jones's
        sendRecord(host, trip(3, 0, "Lee", "Ann", "0930", 50, "Library", "1000", 60, "Home C"), 2);
        sendRecord(host, trip(1, 0, "Smith", "Bob", "0800", 10, "Clinic", "0900", 40, "Home A"), 4);
        sendRecord(host, trip(2, 0, "Jones", "Cy", "0815", 20, "Market", "0845", 30, "Home B"), 6);
        List<String> expected = Arrays.asList("08:00 Clinic Bob Smith", "08:15 Market Cy Jones",
                "08:45 Home B Cy Jones", "09:00 Home A Bob Smith", "09:30 Library Ann Lee", "10:00 Home C Ann Lee");
        assertEquals(expected, rows(shownStops()));

        // dispatch deletes Lee's trip and alerts the driver: struck through until accepted
        send(0x40, trip(3, 0xa, "Lee", "Ann", "0930", 50, "Library", "1000", 60, "Home C"));
        waitUntil(host, () -> MUW_RecordManager.getInstance().getMUW(30).getRenderState() == 8, 10000);
        assertEquals(8, MUW_RecordManager.getInstance().getMUW(30).getRenderState());
        assertEquals(expected, rows(shownStops()));
        UIController.updateColor(30);
        waitUntil(host, () -> shownStops().size() == 4, 5000);
        assertEquals(expected.subList(0, 4), rows(shownStops()));

        // stored, the terminal restarts, read back
        Hashtable<Integer, ManifestUnitOfWorkDO> active = new Hashtable<Integer, ManifestUnitOfWorkDO>();
        for (int key : new int[] {10, 20})
        {
            active.put(key, MUW_RecordManager.getInstance().getMUW(key));
        }
        String smith = active.get(10).getProtocolStringForStorage();
        assertTrue(new ActiveRecordManagerHelper(MainAnchorPoint.getAnchor()).write(active, false));
        MUW_RecordManager.getInstance().resetInstance();
        assertEquals(0, activeStops().size());
        Hashtable<Integer, ManifestUnitOfWorkDO> stored = new ActiveRecordManagerHelper(MainAnchorPoint.getAnchor()).getHash(false);
        for (ManifestUnitOfWorkDO muw : stored.values())
        {
            MUW_RecordManager.getInstance().addMUW(muw);
        }
        assertEquals(expected.subList(0, 4), rows(activeStops()));
        assertEquals(smith, MUW_RecordManager.getInstance().getMUW(10).getProtocolStringForStorage());
    }

    /** A manifest record as laid out in ManifestUnitOfWorkDO's class comment. */
    private static String trip(int id, int flags, String last, String first, String puTime, int puSort, String puName,
            String doTime, int doSort, String doName)
    {
        String[] f = new String[69];
        Arrays.fill(f, "");
        f[0] = "0";
        f[1] = Integer.toString(id);
        f[2] = "1";
        f[3] = Integer.toHexString(flags);
        f[4] = "20261215";
        f[12] = last;
        f[13] = first;
        f[16] = "5551234567";
        f[17] = puTime;
        f[19] = puName;
        f[24] = "0";
        f[25] = Integer.toString(puSort);
        f[29] = doTime;
        f[31] = doName;
        f[36] = "0";
        f[37] = Integer.toString(doSort);
        return String.join("\u0006", f);
    }

    /** Sends one message from the dispatch server to the terminal's UDP port. */
    private void send(int code, String section) throws Exception
    {
        String body = "\u0002" + (++m_Tag) + "\u0002" + DEVICE + "\u0002" + Integer.toHexString(code) + "\u0002"
                + Integer.toHexString(0x2000) + "\u0003" + section;
        byte[] data = ("\u0001" + body.length() + body + "\u0005").getBytes(MainAnchorPoint.getCharset());
        try (DatagramSocket socket = new DatagramSocket())
        {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 1234));
        }
    }

    private void sendRecord(Host host, String record, int rowsAfter) throws Exception
    {
        send(0x40, record);
        waitUntil(host, () -> shownStops().size() == rowsAfter, 10000);
    }

    private static void waitUntil(Host host, BooleanSupplier done, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
        {
            host.idle(50);
        }
    }

    /** The stops the manifest list shows. */
    private static List<Object> shownStops()
    {
        ListModel model = ManifestTable.getInstance().getManifestList().getModel();
        List<Object> stops = new ArrayList<Object>();
        for (int i = 0; i < model.getSize(); i++)
        {
            stops.add(model.getItemAt(i));
        }
        return stops;
    }

    /** The stops the manifest is built from. */
    private static List<Object> activeStops()
    {
        return MUW_RecordManager.getInstance().getOrderedActiveEndPoints();
    }

    /** Stop time, place and customer of each stop. */
    private static List<String> rows(List<Object> stops)
    {
        List<String> rows = new ArrayList<String>();
        for (Object o : stops)
        {
            AddressDO stop = (AddressDO) o;
            rows.add(stop.getFormattedStopTime() + " " + stop.getCommonName() + " "
                    + MUW_RecordManager.getInstance().getMUW(stop.getMUWkey()).getCustomerDO().getName());
        }
        return rows;
    }
}
