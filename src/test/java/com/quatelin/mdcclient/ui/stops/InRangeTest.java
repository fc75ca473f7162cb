/*
 * Tests the in-range rule for Arrive with simulated GPS fixes. Location permission is granted and
 * a Drive is attached to the session before login. The Clinic trip gets target fields, and a fix
 * is pushed at 46.0,-74.0, where Arrive must be disabled. A fix at 45.5,-73.5 must then enable it.
 * The button state is read only after moving the selection to Market and back to Clinic.
 */
package com.quatelin.mdcclient.ui.stops;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.quatelin.mdcclient.gps.Drive;
import com.quatelin.mdcclient.gps.process.GPSEvent;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;
import com.sun.lwuit.Component;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The in-range rule, from the start: when the logon response asks for the target check, Arrive is
 * enabled only near the stop.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InRangeTest
{
    @Test
    public void arriveEnabledOnlyNearTheStop() throws Exception
    {
        // Fine location is granted first so the fixes that Drive produces reach the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Session s = Session.online("T1");
        Drive drive = new Drive(s);
        s.login("410", "4444", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 10000));
        String[] trip = Stops.trip(1, "Smith", "0800", 10, "Clinic", "45.5,-73.5", "0900", 40, "Home A");
        // Only the Clinic trip gets values in fields 38 to 40; the Market trip keeps the defaults
        // that Stops.trip gives.
        trip[38] = "45.6";
        trip[39] = "-73.6";
        trip[40] = "100";
        Stops.send(s, trip, Stops.trip(2, "Jones", "0815", 20, "Market", "", "0945", 50, "Home B"));

        Stops.select(s, "Clinic");
        at(s, drive, 46.0, -74.0);
        // Selecting away and back makes the screen read Arrive's state again after the fix has
        // moved.
        Stops.select(s, "Market");
        Stops.select(s, "Clinic");
        Component arrive = s.host.find("Arrive");
        assertFalse(arrive.isEnabled());

        at(s, drive, 45.5, -73.5);
        Stops.select(s, "Market");
        Stops.select(s, "Clinic");
        assertTrue(s.host.find("Arrive").isEnabled());
    }

    /** A fix from the device's GPS, given until the Arrive check has read it. */
    private void at(Session s, Drive drive, double lat, double lon)
    {
        // The fix is pushed again on every poll until the target check's last event reports that
        // latitude, since one fix alone might not have been read yet.
        assertTrue(s.host.waitUntil(() -> {
            drive.at(lat, lon);
            GPSEvent e = GPSManager.getInstance().getTargetCheckAnalyzer(null).getLastGPSEvent();
            // The latitude is parsed back from its string and compared exactly with the value that
            // was sent.
            return e != null && Double.parseDouble(e.getGPSInfo().getLatitude()) == lat;
        }, 15000));
    }
}
