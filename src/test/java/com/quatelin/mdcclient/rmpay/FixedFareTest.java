package com.quatelin.mdcclient.rmpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.tasks.ManifestUpdateTask;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.sun.lwuit.Display;

import dispatchserver.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FixedFareTest
{
    /**
     * Performing a fixed-route stop starts the fixed-fare activity with the route and the
     * location; the fares it counted go to dispatch with the stop's depart.
     */
    @Test
    public void fixedRouteFaresCountedInThePaymentAppGoToDispatch() throws Exception
    {
        Session s = PayApp.online(0x20000000000L);
        s.login("100", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 20000));
        s.server.sendFromData("list-fares");
        assertNotNull(s.server.waitFor(0x100, 5000));
        s.server.sendFromData("fixedrun");
        s.server.sendFromData("fixedstop");
        assertTrue(s.host.waitUntil(() -> MUW_RecordManager.getInstance().getOrderedActiveEndPoints().size() >= 2, 10000));
        // the stop, first in the list, once the manifest has taken the burst of records
        assertTrue(s.host.waitUntil(() -> !ManifestUpdateTask.isUpdating(), 8000));
        Display.getInstance().callSerially(() -> ManifestTable.getInstance().getManifestList().setSelectedIndex(0));
        assertTrue(s.host.waitUntil(() -> ManifestTable.getInstance().getSelectedMUW().getId() == 8, 3000));
        s.host.idle(500);
        assertTrue(s.host.tap("Perform"));
        ShadowActivity.IntentForResult pay = PayApp.payActivity(s);
        assertNotNull(s.host.texts().toString(), pay);
        assertEquals("com.quatelin.payment.action.FIXED_ACTIVITY_START", pay.intent.getAction());
        assertEquals(99, pay.requestCode);
        Intent answer = new Intent()
                .putExtra("RMMobile.statusCode", "80200")
                .putExtra("FareTicker", "[{\"name\":\"Adult fare\",\"fare_name_alias\":\"Adult\",\"count\":3},"
                        + "{\"name\":\"Senior fare\",\"fare_name_alias\":\"Senior\",\"count\":1}]");
        shadowOf(s.host.activity).receiveResult(pay.intent, Activity.RESULT_OK, answer);
        DispatchServer.Received depart = s.server.waitFor(0x4, 5000);
        assertNotNull(depart);
        assertTrue(pay.intent.getStringExtra("Pay Data"), pay.intent.getStringExtra("Pay Data").contains("main_line"));
        // the stop departed (event 2) with its prompts: 3 adults, 1 senior
        assertEquals("8", depart.field(2, 1));
        assertEquals("2", depart.field(2, 2));
        assertEquals("3\u00071", depart.field(2, 10));
    }
}
