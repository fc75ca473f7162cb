/*
 * Opens a local TCP listener, points the program's NMEA source setting at it and enables external
 * NMEA before login. It then feeds RMC sentences over the accepted connection until a position
 * report carries the sentence's position.
 */
package com.quatelin.mdcclient.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import dispatchserver.DispatchServer;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NmeaSourceTest
{
    /** With the external NMEA bit, RMC sentences from the source in the settings move the position. */
    @Test
    public void rmcSentencesFromTheSettingsSourceAreReported() throws Exception
    {
        // Port 0 picks a free port, the backlog is 1, and the socket binds to loopback only. The
        // 20 s timeout makes accept throw instead of blocking forever.
        try (ServerSocket source = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            source.setSoTimeout(20000);
            Session s = Session.online("T1");
            ConfigData config = MainAnchorPoint.getAnchor().getConfigData();
            // The address and port are stored in the config before login, so the program connects
            // to this listener.
            config.setNmeaIP("127.0.0.1");
            config.setNmeaPort(Integer.toString(source.getLocalPort()));
            config.setDeviceProperties(config.getDeviceProperties() | 0x400L);
            s.login("300", "1234", "1000", "V1");
            assertTrue(s.host.waitFor("Manifest", 20000));
            // accept waits for the program to connect. The PrintWriter autoflushes, so each
            // println is sent at once.
            try (Socket terminal = source.accept(); PrintWriter out = new PrintWriter(terminal.getOutputStream(), true))
            {
                DispatchServer.Received r = null;
                // Tries up to 10 times. Each round sends one sentence, idles 500 ms and waits 500
                // ms for a report that carries a position.
                for (int i = 0; i < 10 && r == null; i++)
                {
                    // Positions are in ddmm.mmm form: 4530.000 N is 45° 30' = 45.5, and 07330.000
                    // W is -73.5.
                    out.println("$GPRMC,120000.00,A,4530.000,N,07330.000,W,0.0,90.0,151226,,,A*00");
                    s.host.idle(500);
                    r = new Drive(s).nextReportWithPosition(500);
                }
                assertNotNull(r);
                // Fields (0,2) and (0,3) of the report are the latitude and the longitude, checked
                // to within 0.0001.
                assertEquals(45.5, Double.parseDouble(r.field(0, 2)), 0.0001);
                assertEquals(-73.5, Double.parseDouble(r.field(0, 3)), 0.0001);
            }
        }
    }
}
