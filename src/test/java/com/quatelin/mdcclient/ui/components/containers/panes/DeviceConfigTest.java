/*
 * Drives the client's login and configuration screens against a local dispatch server. It edits
 * TTL, retries and a device bit, saves, then restarts the host and reads every field back. A final
 * save feeds both property fields a hex value too large for a signed long and checks the stored
 * device properties. The finally block stops the server whether or not an assertion fails.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.DispatchLink;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import dispatchserver.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The server settings and the configuration screen (device ID, server, port, TTL,
 *  retries, device bits) are saved and still there after a restart; bits past a long save as 0. */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceConfigTest
{
    @Test
    public void settingsSavedAndKeptAcrossRestart() throws Exception
    {
        DispatchServer server = DispatchLink.server();
        try
        {
            Host host = new Host();
            DispatchLink.toLogin(host);
            DispatchLink.toConfig(host);
            // These are the defaults before any edit; the later checks expect 9 and 2, so a value
            // that did not persist shows up as the default.
            assertEquals("15", host.field("TTL").getText());
            assertEquals("3", host.field("Retry").getText());
            DispatchLink.fill(host, "TTL", "9");
            DispatchLink.fill(host, "Retry", "2");
            // Tapping the = control after the Device Properties label must bring up the bit list
            // that contains Units.
            assertTrue(host.tapAfter("Device Properties", "="));
            DispatchLink.expect(host, "Units", 5000);
            assertTrue(host.tapAfter("Units", "On"));
            host.tap("Save");
            DispatchLink.expect(host, "Debug Properties", 5000);
            // With Units switched on and saved, the screen must show 1000.
            assertTrue(host.texts().contains("1000"));
            host.tap("Save");
            DispatchLink.expect(host, "ONLINE", 20000);

            // This time the restarted host reaches the screen through the Admin entry and the
            // admin password.
            host = host.restart();
            DispatchLink.toLogin(host);
            DispatchLink.config(host, "Admin");
            DispatchLink.password(host, DispatchLink.ADMIN);
            DispatchLink.expect(host, "Debug Properties", 5000);
            assertEquals(DispatchLink.DEVICE_ID, host.field("Device ID").getText());
            assertEquals("127.0.0.1", host.field("IP").getText());
            assertEquals(Integer.toString(DispatchLink.PORT), host.field("Port").getText());
            assertEquals("9", host.field("TTL").getText());
            assertEquals("2", host.field("Retry").getText());
            assertTrue(host.texts().contains("1000"));

            // 16 hex digits with the top bit set are past a long: both fields save as 0
            DispatchLink.fill(host, "Device Properties", "8000000000001000");
            DispatchLink.fill(host, "Debug Properties", "8000000000000001");
            host.tap("Save");
            DispatchLink.expect(host, "ONLINE", 20000);
            // Only the device properties are read back here.
            assertEquals(0, MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties());
        }
        finally
        {
            server.stop();
        }
    }
}
