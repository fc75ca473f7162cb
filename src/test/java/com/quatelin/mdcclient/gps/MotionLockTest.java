/*
 * Sets the motion-lock bit, logs in and drives fast enough to lock the screen. It then checks the
 * lock screen's texts and the size of its clock, and stops driving until the tabs return. clock
 * searches the current LWUIT component tree to find the clock label.
 */
package com.quatelin.mdcclient.gps;

import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;
import com.quatelin.mdcclient.ui.components.labels.UltraClockLabel;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MotionLockTest
{
    /** With the lock bit, driving above the logon's speed threshold shows the motion screen, its clock
     *  large (a fraction of the display's height) and whole; stopping brings the tabs back. */
    @Test
    public void screenLocksWhileMovingAndUnlocksWhenStopped() throws Exception
    {
        Session s = Session.online("T1");
        ConfigData config = MainAnchorPoint.getAnchor().getConfigData();
        // Ors the bit into the current properties so that the other device properties are kept.
        // This is done before login.
        config.setDeviceProperties(config.getDeviceProperties() | 0x8000000000L);
        Drive drive = new Drive(s);
        s.login("300", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 20000));
        s.server.sendFromData("trip");
        // Sends up to 12 fixes, each 0.01 degrees of latitude (about 1.1 km) further north, with
        // 300 + 400 ms of idling each. The loop stops as soon as the lock text appears.
        for (int i = 0; i < 12 && !s.host.texts().toString().contains("Screen is Locked"); i++)
        {
            drive.at(45.0 + i * 0.01, -73.5);
            s.host.idle(400);
        }
        assertTrue(s.host.texts().toString(), s.host.waitFor("Vehicle is in Motion - Screen is Locked", 1000));
        // The lock screen must still show the stop name and its ETA.
        assertTrue(s.host.texts().toString(), s.host.texts().contains("Home") && s.host.texts().contains("ETA"));
        // Waits up to 3 s for a time formatted like 09:41AM to appear.
        for (int i = 0; i < 30 && !s.host.texts().toString().matches(".*\\d\\d:\\d\\d[AP]M.*"); i++)
        {
            s.host.idle(100);
        }
        assertTrue(s.host.texts().toString(), s.host.texts().toString().matches(".*\\d\\d:\\d\\d[AP]M.*"));
        // The clock must be at least 60 pixels high, and its preferred width must fit the width it
        // was given, so its text is not cut off.
        Component clock = clock(s.host.current());
        assertTrue(clock.getHeight() + " high", clock.getHeight() >= 60);
        assertTrue(clock.getPreferredW() + " wide in " + clock.getWidth(), clock.getPreferredW() <= clock.getWidth());
        // Repeats the same position so that the distance covered, and with it the speed, drops to
        // zero. The loop ends once the lock text is gone.
        for (int i = 0; i < 12 && s.host.texts().toString().contains("Screen is Locked"); i++)
        {
            drive.at(45.2, -73.5);
            s.host.idle(400);
        }
        assertTrue(s.host.waitFor("Manifest", 1000));
    }

    /**
     * Depth-first search that returns the first UltraClockLabel in child order, or null. The
     * instanceof test in the loop condition makes a leaf that is not a clock return null at once.
     */
    private static Component clock(Component c)
    {
        if (c instanceof UltraClockLabel)
        {
            return c;
        }
        for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++)
        {
            Component hit = clock(((Container) c).getComponentAt(i));
            if (hit != null)
            {
                return hit;
            }
        }
        return null;
    }
}
