/*
 * Checks the Map tab from login to navigation: a driver logs in, a manifest is sent, and one bit
 * is ORed into the stored device properties. The Map tab must show the stop's address. Tapping
 * Navigate must then start a view intent whose URI carries the stop's latitude and longitude.
 */
package com.quatelin.mdcclient.ui.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.robolectric.Shadows;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Map tab shows the selected stop; Navigate hands it to the navigation app the device
 * properties choose (here Waze, bit 0x800000).
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest
{
    @Test
    public void navigateHandsTheStopToTheChosenApp() throws Exception
    {
        Session s = Manifests.login("100", "1234");
        Manifests.sendManifest(s);
        // The bit is ORed in rather than assigned, so every property bit that login already stored
        // stays set.
        MainAnchorPoint.getAnchor().getConfigData().setDeviceProperties(
                MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties() | 0x800000L);

        assertTrue(s.host.tap("Map"));
        assertTrue(s.host.waitFor("1 Main St, Town 12345", 3000));
        assertNotNull(s.host.find("Home"));
        assertTrue(s.host.tap("Navigate"));
        // Robolectric records each started activity and returns null when none was started, so the
        // next assertion fails if Navigate launched nothing.
        Intent nav = Shadows.shadowOf(s.host.activity).getNextStartedActivity();
        assertNotNull(nav);
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        assertEquals("waze://?ll=45.5,-73.5&navigate=yes", nav.getDataString());
    }
}
