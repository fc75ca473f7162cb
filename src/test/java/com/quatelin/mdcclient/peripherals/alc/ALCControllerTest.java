/*
 * Connects to the program's TCP port 10001 as the box and checks the line protocol both ways. The
 * box's lines press and release talk, uncradle and raise panic, while the program answers with
 * OVR, SON and COV lines. The steps depend on order because each readLine takes the next line the
 * program sent.
 */
package com.quatelin.mdcclient.peripherals.alc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.milalia.eptt.android.service.PTTButtonStateMachine;
import com.quatelin.mdcclient.external.ptt.eschat.ESChatBridge;
import com.quatelin.mdcclient.media.MediaManager;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ALCControllerTest
{
    /** The box on port 10001 presses and releases talk, raises the covert alarm and hears the microphone switch. */
    @Test
    public void boxDrivesTalkPanicAndMicrophone() throws Exception
    {
        Host host = new Host();
        assertTrue(host.waitFor("Disclaimer", 20000));
        assertTrue(host.tap("OK"));
        // The box connects only after the screen shows OFFLINE, once the disclaimer has been
        // accepted.
        assertTrue(host.waitFor("OFFLINE", 10000));
        try (Socket box = new Socket("127.0.0.1", 10001))
        {
            // A 5 s read timeout makes a missing line fail with SocketTimeoutException instead of
            // hanging.
            box.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(box.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = box.getOutputStream();
            host.idle(300);
            // On connect the program sends OVRON and then SON1, in that order.
            assertEquals("OVRON", in.readLine());
            assertEquals("SON1", in.readLine());

            // Lines end in CRLF. HBT comes before PTTON, and the button must then be PRESSED.
            send(out, host, "HBT\r\nPTTON\r\n");
            PTTButtonStateMachine button = ESChatBridge.getInstance().getPTTButtonStateMachine();
            assertEquals(PTTButtonStateMachine.PTTButtonState.PRESSED, button.getState());
            send(out, host, "PTTOFF\r\n");
            assertEquals(PTTButtonStateMachine.PTTButtonState.RELEASED, button.getState());

            // Uncradling is answered with OVROFF and clears the cradled flag.
            send(out, host, "CDLOFF\r\n");
            assertEquals("OVROFF", in.readLine());
            assertFalse(ALCController.getInstance().isCradled());

            // the device's default ringtone, which the media manager prepares
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.activity, Settings.System.DEFAULT_RINGTONE_URI),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            // Opening and closing the microphone each send one line to the box: COVON and then
            // COVOFF.
            MediaManager.getInstance().openMicrophone();
            assertEquals("COVON", in.readLine());
            MediaManager.getInstance().closeMicrophone();
            assertEquals("COVOFF", in.readLine());

            // PTT is allowed before PNCON and blocked after it.
            assertTrue(ESChatBridge.getInstance().isPTTAllowed());
            send(out, host, "PNCON\r\n");
            assertFalse(ESChatBridge.getInstance().isPTTAllowed());
        }
    }

    /**
     * Writes the lines as ASCII, flushes them, then idles 400 ms so the program can read and act
     * before the caller asserts.
     */
    private static void send(OutputStream out, Host host, String lines) throws Exception
    {
        out.write(lines.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        host.idle(400);
    }
}
