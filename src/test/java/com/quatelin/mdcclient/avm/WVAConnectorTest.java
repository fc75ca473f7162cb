/*
 * Starts an in-process VehicleGateway and points the config at it while the disclaimer is still
 * up. It then sends connectivity broadcasts and reads the odometer from the screen after each one.
 * The gateway is stopped in finally, so a failed assert doesn't leave it running.
 */
package com.quatelin.mdcclient.avm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.digi.wva.VehicleGateway;
import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WVAConnectorTest
{
    /** With the WVA bit set, the login screen's odometer shows the gateway's, on each network change. */
    @Test
    public void loginOdometerFollowsGateway() throws Exception
    {
        VehicleGateway gateway = new VehicleGateway();
        try
        {
            gateway.set("TotalDistance", 12345.0);
            Host host = new Host();
            assertTrue(host.waitFor("Disclaimer", 20000));
            ConfigData config = MainAnchorPoint.getAnchor().getConfigData();
            // Set before OK is tapped, so the WVA settings are already in place when the login
            // screen appears.
            config.setDeviceProperties(ConfigData.PROP_WVA);
            config.setWVAIP(gateway.address());
            assertTrue(host.tap("OK"));
            assertTrue(host.waitFor("OFFLINE", 10000));
            ConnectivityManager cm = host.activity.getSystemService(ConnectivityManager.class);
            // The same intent carries the current active network info and is sent twice, once for
            // each reading.
            Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo());
            host.activity.sendBroadcast(network);
            // 12345.0 from the gateway must show as the text 12345.
            assertTrue(host.waitFor("12345", 10000));
            // The short wait only confirms the app is still on the offline login screen after the
            // update.
            assertTrue(host.waitFor("OFFLINE", 100));

            // A new reading only reaches the screen after the next broadcast.
            gateway.set("TotalDistance", 12399.0);
            host.activity.sendBroadcast(network);
            assertTrue(host.waitFor("12399", 10000));
            // After two good reads the connector must not be marked dead.
            assertFalse(host.activity.isWVAdead());
        }
        finally
        {
            gateway.stop();
        }
    }
}
