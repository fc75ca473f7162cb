/*
 * Logs a driver in, then has the test server send the manifest in pieces, two changed trips, an
 * arrival and a delete. The test watches the progress dialog through Robolectric's dialog shadow
 * and the stop rows through the manifest helpers. It finds the highlight by scanning the screen's
 * pixels for yellow.
 */
package com.quatelin.mdcclient.ui.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import dispatchserver.DispatchServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The stand-in's manifest arrives after login: progress while it arrives, the ordered stop
 * list, changed trips highlighted and accepted, a delete of a trip in progress rejected.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManifestReceiveTest
{
    /**
     * Opaque yellow in ARGB, matched exactly against screen pixels to find a highlighted row.
     */
    private static final int YELLOW = 0xFFFFFF00;

    /**
     * Returns the title of the newest dialog while it shows, or an empty string when there is none
     * or it has closed, so waiting for empty detects the close.
     */
    private static String progressTitle()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : String.valueOf(Shadows.shadowOf(d).getTitle());
    }

    @Test
    public void manifestArrivesChangesAreAcceptedAndDeleteInProgressIsRejected() throws Exception
    {
        Session s = Manifests.login("100", "1234");

        // the size first, then the trips in quick succession: the progress shows while they
        // arrive, counting the stops in, and closes when all are in
        s.server.sendFromData("mansize");
        s.server.sendFromData("man1");
        // The pause lets the first trip land before the second is sent.
        s.host.idle(200);
        s.server.sendFromData("man2");
        Manifests.waitUntil(s.host, () -> progressTitle().startsWith("Updating Manifest - Size : "), 5000);
        assertTrue(s.host.texts() + " " + Shadows.shadowOf(ShadowDialog.getLatestDialog()).getTitle() + " " + com.quatelin.mdcclient.ui.UIController.getInstance().getCurrentDisplay(), progressTitle().startsWith("Updating Manifest - Size : "));
        s.server.sendFromData("man3");
        Manifests.waitUntil(s.host, () -> progressTitle().isEmpty(), 6000);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        // The closed dialog keeps its last title: six of six stops counted.
        assertEquals("Updating Manifest - Size : 6/6", String.valueOf(Shadows.shadowOf(progress).getTitle()));
        Manifests.waitUntil(s.host, () -> Manifests.rows().size() == Manifests.ROWS.length, 5000);
        assertEquals(Arrays.asList(Manifests.ROWS), Manifests.rows());
        assertNull(Manifests.find(s.host, YELLOW));

        // two changed trips: the driver is alerted, their rows are highlighted until accepted
        s.server.sendFromData("man2chg");
        s.server.sendFromData("man3chg");
        assertTrue(s.host.waitFor("Manifest Update", 5000));
        // Taps OK at most three times, stopping as soon as no update alert remains.
        for (int i = 0; i < 3 && s.host.find("Manifest Update") != null; i++)
        {
            s.host.tap("OK");
            s.host.idle(300);
        }
        // Waits for render state 4 on the changed trip before scanning; the check after acceptance
        // expects the state back at 0.
        Manifests.waitUntil(s.host, () -> MUW_RecordManager.getInstance().getMUW(6030).getRenderState() == 4, 10000);
        int[] changed = null;
        // Polls up to 20 times at 250 ms each, about five seconds, for a highlighted pixel.
        for (int i = 0; i < 20 && changed == null; i++)
        {
            s.host.idle(250);
            changed = Manifests.find(s.host, YELLOW);
        }
        assertNotNull(changed);
        // Taps 5 pixels right of and below the first yellow pixel, which the scan finds row by row
        // from the top left.
        s.host.tapAt(changed[0] + 5, changed[1] + 5);
        assertTrue(s.host.tap("Accept"));
        assertTrue(s.host.waitFor("All changed trips", 3000));
        assertTrue(s.host.tap("All changed trips"));
        assertTrue(s.host.tap("OK"));
        s.host.idle(300);
        assertNull(Manifests.find(s.host, YELLOW));
        assertEquals(0, MUW_RecordManager.getInstance().getMUW(6030).getRenderState());
        // The changed trips moved from 09:30 and 10:00 in ROWS to 09:40 and 10:10.
        assertEquals("09:40 Market Cy Jones", Manifests.rows().get(4));
        assertEquals("10:10 School Bo Lee", Manifests.rows().get(5));

        // the pickup of Smith's trip is arrived; dispatch deleting the trip is refused
        s.server.sendFromData("man1arr");
        // The delete is sent only once the pickup shows as processing.
        Manifests.waitUntil(s.host, () -> MUW_RecordManager.getInstance().getMUW(6010).isProcessing(), 5000);
        s.server.sendFromData("man1del");
        DispatchServer.Received reject = s.server.waitFor(0x5, 5000);
        assertNotNull(reject);
        // The refusal's first section must match these six fields exactly.
        assertEquals(Arrays.asList("0", "601", "1", "1", "1", "0"), Arrays.asList(reject.sections.get(0)));
        s.host.idle(300);
        // The trip was not removed, so six rows remain.
        assertEquals(6, Manifests.rows().size());
    }
}

