/*
 * Follows the payment app through a driver's session by reading the service intents
 * PayApp.nextService picks out of the host. It checks the login intent and its driver JSON, and
 * the "manifest sync" sent for a new trip. It then checks a second login triggered by starting
 * CommandService with the "relogin" command, and a "logoff" after Log Off.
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
public class PayInStepTest
{
    /**
     * Login reaches the payment app's service with the driver JSON, each new trip is sent to it
     * (manifest sync), its relogin command through CommandService resends the login, and log off
     * reaches it too.
     */
    @Test
    public void paymentAppIsKeptInStep() throws Exception
    {
        Session s = PayApp.online(0x10000000000L);
        s.login("740", "7404", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 20000));
        // nextService removes the intent it returns, so the later "login" lookup can only match
        // the one the relogin causes.
        Intent login = PayApp.nextService(s, "login");
        assertNotNull(s.host.otherServices.toString(), login);
        assertEquals(PayApp.PAY_APP, login.getComponent().getPackageName());
        assertTrue(login.getStringExtra("Login Data"), login.getStringExtra("Login Data").contains("740"));

        s.server.sendFromData("trip");
        Intent sync = PayApp.nextService(s, "manifest sync");
        assertNotNull(s.host.otherServices.toString(), sync);
        // Trip 501 comes from the "trip" data the server just sent.
        assertTrue(sync.getStringExtra("MUW Data"), sync.getStringExtra("MUW Data").contains("501"));

        // CommandService is started directly, the same way the payment app would reach the client,
        // with "rmpcommand" naming the command.
        Intent relogin = new Intent().setClassName(RuntimeEnvironment.getApplication(), CommandService.class.getName());
        RuntimeEnvironment.getApplication().startService(relogin.putExtra("rmpcommand", "relogin"));
        login = PayApp.nextService(s, "login");
        assertNotNull(s.host.otherServices.toString(), login);
        assertTrue(login.getStringExtra("Login Data").contains("740"));

        assertTrue(s.host.tap("Info"));
        assertTrue(s.host.waitFor("Log Off", 15000));
        s.host.tap("Log Off");
        assertNotNull(s.host.otherServices.toString(), PayApp.nextService(s, "logoff"));
    }
}
