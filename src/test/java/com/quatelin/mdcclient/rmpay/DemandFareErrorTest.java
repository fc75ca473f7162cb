/*
 * Drives a demand stop to the payment app with the shared PayApp helpers, then feeds back a result
 * whose status extra reports failure. The result code is RESULT_OK, so it is the
 * "RMMobile.statusCode" extra alone that must make the client fail. The checks cover the toast,
 * the stored record and the server.
 */
package com.quatelin.mdcclient.rmpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
public class DemandFareErrorTest
{
    /** An error status from the payment app is shown, and no fare is recorded or sent. */
    @Test
    public void demandPaymentErrorIsShownAndNothingRecorded() throws Exception
    {
        Session s = PayApp.demandStopPerformed();
        ShadowActivity.IntentForResult pay = PayApp.payActivity(s);
        // The host's texts are the failure message, so a missing payment activity shows which
        // screen the host was on.
        assertNotNull(s.host.texts().toString(), pay);
        shadowOf(s.host.activity).receiveResult(pay.intent, Activity.RESULT_OK, new Intent().putExtra("RMMobile.statusCode", "80503"));
        s.host.idle(500);
        assertEquals("Returned Failure. Status: 80503", ShadowToast.getTextOfLatestToast());
        // Record 5020 must have no amount collected; a null here shows the failed payment wrote
        // nothing to it.
        ManifestUnitOfWorkDO muw = MUW_RecordManager.getInstance().getMUW(5020);
        assertEquals(null, muw.getAmountedColl());
        // No 0x4 message may reach the server within half a second. In DemandFareTest the same
        // message carries the depart.
        assertEquals(null, s.server.waitFor(0x4, 500));
    }
}
