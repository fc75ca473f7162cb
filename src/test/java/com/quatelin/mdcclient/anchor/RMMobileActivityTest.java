/*
 * Starts the app under Robolectric through the LWUIT runner and follows the first-run path: the
 * disclaimer, then the offline login screen. It also checks the start-up side effects: a posted
 * notification, the started CoreService, and the bound chat and core services.
 */
package com.quatelin.mdcclient.anchor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.milalia.eptt.android.service.CoreService;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RMMobileActivityTest
{
    @Test
    public void launchShowsDisclaimerThenLoginOffline()
    {
        Host host = new Host();
        // The first wait is long (20 s) because it covers the whole app start-up.
        assertTrue(host.waitFor("Disclaimer", 20000));
        assertTrue(host.tap("OK"));
        assertTrue(host.waitFor("OFFLINE", 10000));
        for (String label : new String[] {"ID", "PIN", "Vehicle", "Odometer", "Login", "Config"})
        {
            assertNotNull(label, host.find(label));
        }
        // Tapping OK must have removed the disclaimer text, not just added the login screen on top
        // of it.
        assertFalse(host.texts().contains("Disclaimer"));
        NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // At least one notification must have been posted by start-up.
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
        assertNotNull(host.services.get(CoreService.class));
        assertTrue(host.activity.isESChatServiceBound());
        assertNotNull(host.activity.getCoreBinderService());
    }
}
