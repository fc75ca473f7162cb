/*
 * Covers the successful demand payment: the client starts the payment activity with trip JSON and
 * reads back fares and coupons. It shows the collected amount before Send, and then sends a 0x4
 * message carrying the trip and amount. The session comes from PayApp.demandStopPerformed, so the
 * trip and record ids come from its "trip-pay" data.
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
public class DemandFareTest
{
    /**
     * Performing a demand stop starts the payment activity with the customer JSON; its paid
     * answer (fares, coupons) is recorded with the depart.
     */
    @Test
    public void demandStopFareIsTakenInThePaymentApp() throws Exception
    {
        Session s = PayApp.demandStopPerformed();
        ShadowActivity.IntentForResult pay = PayApp.payActivity(s);
        assertNotNull(s.host.texts().toString(), pay);
        assertEquals("com.quatelin.payment.action.PAYMENT_START", pay.intent.getAction());
        // The request code ties the result to the demand payment; the fixed-fare start in this
        // package uses 99 instead.
        assertEquals(98, pay.requestCode);
        assertTrue(pay.intent.getStringExtra("Pay Data"), pay.intent.getStringExtra("Pay Data").contains("\"tripId\":\"502\""));
        // The fare amount is in dollars here: 3.75 must show as "$3.75" on screen and be sent as
        // "375", so the client converts it to cents.
        Intent answer = new Intent()
                .putExtra("RMMobile.statusCode", "80200")
                .putExtra("RMMobile.fares", "[{\"tripId\":\"502\",\"payments\":{\"cash\":{\"amount\":3.75}}}]")
                .putExtra("RMMobile.coupons", "[{\"name\":\"Senior\"}]");
        shadowOf(s.host.activity).receiveResult(pay.intent, Activity.RESULT_OK, answer);
        // The result is handled asynchronously, so the test waits for the Send button before
        // looking for the amount.
        assertTrue(s.host.texts().toString(), s.host.waitFor("Send", 3000));
        assertTrue(s.host.texts().toString(), s.host.find("$3.75") != null);
        assertTrue(s.host.tap("Send"));
        DispatchServer.Received depart = s.server.waitFor(0x4, 3000);
        assertNotNull(depart);
        // Field (2,1) holds the trip id "502" from the Pay Data, and field (2,2) holds "2", the
        // same value GroupArriveTest expects for a paid departure.
        assertEquals("502", depart.field(2, 1));
        assertEquals("2", depart.field(2, 2));
        assertEquals("375", depart.field(2, 6));
    }
}
