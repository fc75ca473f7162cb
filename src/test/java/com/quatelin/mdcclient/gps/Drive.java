package com.quatelin.mdcclient.gps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.Session;

import dispatchserver.DispatchServer;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support: the driver allows the location permission when Android asks, and the location
 * service gives the program fixes along a drive. Only the host's part: the program registers for
 * the fixes itself.
 */
public final class Drive
{
    private final Session m_Session;

    public Drive(Session session)
    {
        m_Session = session;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** One fix from the GPS provider, a second after the previous one; the main thread runs a little. */
    public void at(double lat, double lon)
    {
        Host.fix(lat, lon, null);
        m_Session.host.idle(300);
    }

    /** Fixes from (lat, lon) north in the given number of steps of the given degrees. */
    void north(double lat, double lon, int steps, double degrees)
    {
        for (int i = 0; i < steps; i++)
        {
            at(lat + i * degrees, lon);
        }
    }

    /** The next position report (0x2) that carries a position, or null. */
    DispatchServer.Received nextReportWithPosition(long ms)
    {
        long end = System.currentTimeMillis() + ms;
        DispatchServer.Received r;
        while ((r = m_Session.server.waitFor(0x2, end - System.currentTimeMillis())) != null)
        {
            if ("b".equals(r.field(0, 0)))
            {
                return r;
            }
        }
        return null;
    }
}
