/*
 * Holds the setup and polling shared by the payment-app tests. online starts a session on terminal
 * "T1" and registers the payment package with Robolectric's package manager. It then ORs notify
 * bits into the device properties, keeping any bits already set. demandStopPerformed builds on
 * online to reach a performed demand stop. nextService and payActivity poll the host, idling it
 * between checks, for the service intents and activity starts the client sends to the app.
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

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import dispatchserver.DispatchServer;

/** What the payment-app tests share: the app installed, the notify bits set, the intents it was sent. */
final class PayApp
{
    /**
     * The package name the fake app is installed under; PayInStepTest also checks that the login
     * intent targets it.
     */
    static final String PAY_APP = "com.quatelin.payment";

    /** Online, with the payment app installed and the given notify bits in the device properties. */
    static Session online(long bits) throws Exception
    {
        Session s = Session.online("T1");
        PackageInfo pay = new PackageInfo();
        pay.packageName = PAY_APP;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pay);
        ConfigData config = MainAnchorPoint.getAnchor().getConfigData();
        config.setDeviceProperties(config.getDeviceProperties() | bits);
        return s;
    }

    /** Online with the demand payment bit, logged in with the data file's demand trip, its stop performed. */
    static Session demandStopPerformed() throws Exception
    {
        // 0x10000000000 is bit 40, the demand payment bit named in the comment above.
        Session s = online(0x10000000000L);
        s.login("100", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 20000));
        s.server.sendFromData("trip-pay");
        // Waiting for two active end points ensures the trip's records are in before Perform is
        // tapped.
        assertTrue(s.host.waitUntil(() -> MUW_RecordManager.getInstance().getOrderedActiveEndPoints().size() >= 2, 10000));
        s.host.idle(1000);
        assertTrue(s.host.tap("Perform"));
        assertTrue(s.host.tap("Execute"));
        return s;
    }

    /**
     * Polls up to 50 times with 100 ms of idling (about 5 s) for a service intent whose "command"
     * extra matches, and returns null if none comes. The match is removed from otherServices, so a
     * second call for the same command, as PayInStepTest makes for "login", only finds a later
     * intent.
     */
    static Intent nextService(Session s, String command)
    {
        for (int i = 0; i < 50; i++)
        {
            for (Intent in : s.host.otherServices)
            {
                if (command.equals(in.getStringExtra("command")))
                {
                    // The method returns right after removing, so the for-each loop never
                    // continues over the changed list.
                    s.host.otherServices.remove(in);
                    return in;
                }
            }
            s.host.idle(100);
        }
        return null;
    }

    /**
     * Polls up to 30 times, idling 100 ms before each check (about 3 s), for the next activity
     * started for result, and returns null if none comes. Robolectric hands each started intent
     * out once, so a skipped permission request does not come back.
     */
    static ShadowActivity.IntentForResult payActivity(Session s)
    {
        ShadowActivity.IntentForResult pay = null;
        for (int i = 0; i < 30 && pay == null; i++)
        {
            s.host.idle(100);
            pay = shadowOf(s.host.activity).getNextStartedActivityForResult();
            // the start's own permission request is not the payment app's
            if (pay != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(pay.intent.getAction()))
            {
                pay = null;
            }
        }
        return pay;
    }
}
