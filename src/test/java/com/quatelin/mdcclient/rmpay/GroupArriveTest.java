/*
 * Runs a group arrive through the payment app for two nearby riders. The trips come from the
 * "trip-hhv" and "trip-hhv2" data. The app's answer marks trip 503 paid in cash and trip 504 as a
 * no-show. The client must send the no-show as a 0x4 message with no further tap, then show the
 * paid amount and send the departure once Send is tapped.
 */
package com.quatelin.mdcclient.rmpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import dispatchserver.DispatchServer;

import static org.junit.Assert.*;
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupArriveTest
{
    /**
     * With HHV, group arrive sends the nearby riders to the payment app; its answer takes the
     * paid rider to the departure and arrives the no-show.
     */
    @Test
    public void groupArriveGoesThroughThePaymentApp() throws Exception
    {
        // The bits hold 0x10000000000, the demand bit the other payment tests use, plus one more
        // bit.
        Session s = PayApp.online(0x110000000000L);
        s.login("100", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 20000));
        s.server.sendFromData("trip-hhv");
        s.server.sendFromData("trip-hhv2");
        // Both trips' records must be active (at least four end points) before Arrive, or the
        // group would hold fewer riders.
        assertTrue(s.host.waitUntil(() -> MUW_RecordManager.getInstance().getOrderedActiveEndPoints().size() >= 4, 10000));
        s.host.idle(1000);
        assertTrue(s.host.tap("Arrive"));
        assertTrue(s.host.tap("Execute"));
        ShadowActivity.IntentForResult pay = PayApp.payActivity(s);
        assertNotNull(s.host.texts().toString(), pay);
        assertEquals("com.quatelin.payment.action.HHV_START", pay.intent.getAction());
        String riders = pay.intent.getStringExtra("Pay Data");
        // Both trips must be offered to the payment app in one Pay Data JSON.
        assertTrue(riders, riders.contains("\"tripId\":\"503\"") && riders.contains("\"tripId\":\"504\""));
        // The HHV amount 200 is in cents: it must show as "$2.00" before Send.
        String fares = "[{\"trip_id\":503,\"payment_status\":\"PAYMENT_COMPLETE\",\"hhv_transaction\":{\"trip_id\":503,"
                + "\"hhv_payments\":[{\"fare_media\":\"cash\",\"amount\":200}]}},{\"trip_id\":504,\"payment_status\":\"PAYMENT_NOSHOW\"}]";
        shadowOf(s.host.activity).receiveResult(pay.intent, Activity.RESULT_OK,
                new Intent().putExtra("RMMobile.statusCode", "80200").putExtra("RMMobile.fares", fares));
        s.host.idle(1000);
        // The no-show comes first and needs no tap. Its field (2,2) is "1", against "2" for the
        // paid departure below.
        DispatchServer.Received noShow = s.server.waitFor(0x4, 3000);
        assertNotNull(noShow);
        assertEquals("504", noShow.field(2, 1));
        assertEquals("1", noShow.field(2, 2));
        // The paid rider goes through the departure screen, so its 0x4 message only leaves after
        // Send is tapped.
        assertTrue(s.host.texts().toString(), s.host.waitFor("Send", 3000));
        assertTrue(s.host.texts().toString(), s.host.find("$2.00") != null);
        assertTrue(s.host.tap("Send"));
        DispatchServer.Received depart = s.server.waitFor(0x4, 3000);
        assertNotNull(depart);
        assertEquals("503", depart.field(2, 1));
        assertEquals("2", depart.field(2, 2));
    }
}
