/*
 * Before any login, switching the GPS provider off must show a dialog offering the location
 * settings. Yes must start the system location-settings activity, and switching the provider back
 * on must show a notice.
 */
package com.quatelin.mdcclient.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GPSSettingTest
{
    /** The GPS switched off asks to open the location settings, which Yes opens; switched on, it says so. */
    @Test
    public void gpsSwitchedOffThenOn() throws Exception
    {
        Host host = new Host();
        assertTrue(host.waitFor("Disclaimer", 20000));
        // The provider is switched while the disclaimer is still showing, so the check does not
        // depend on a login.
        host.gpsProvider(false);
        assertTrue(host.waitUntil(() -> host.dialogShows("GPS is disabled."), 5000));
        assertTrue(host.tapDialog("Yes"));
        // Robolectric records activities that have been started, so the next one must carry the
        // location-settings action.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        host.gpsProvider(true);
        assertTrue(host.waitFor("GPS is now enabled", 5000));
    }
}
