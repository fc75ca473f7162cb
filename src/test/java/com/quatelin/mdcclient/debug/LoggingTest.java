/*
 * Checks that start-up clears the external log folder and that a logged line then reaches both the
 * log file and the dispatch server. The test plants an old dated log and a png before the session
 * starts. It then checks that only timestamp-named files remain. Next the server sends two stored
 * messages, and the test logs and flushes one line. Each later check polls in a bounded loop with
 * host.idle, because the writing and the sending happen asynchronously.
 */
package com.quatelin.mdcclient.debug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import dispatchserver.DispatchServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoggingTest
{
    /** Old logs and signature pictures go at the start, and the log folder holds only dated logs (the
     *  purge reads each name as one); with the stand-in's HoneyDo 2 and 3 the
     *  matching lines go to the log file and to the stand-in as debug echo messages (0xA). */
    @Test
    public void logLinesGoToTheFileAndTheServer() throws Exception
    {
        File dir = new File(MainAnchorPoint.getExternalLogDir());
        dir.mkdirs();
        File old = new File(dir, "2020-01-01_00-00-00_rmmobile-log.txt");
        File png = new File(dir, "tempSignature-1.png");
        // createNewFile returns false for a file that already exists, so a leftover from an
        // earlier run fails here.
        assertTrue(old.createNewFile() && png.createNewFile());

        Session s = Session.online("T1");
        MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
        // Session.online runs start-up, which removes both planted files.
        assertFalse(old.exists());
        assertFalse(png.exists());
        for (String name : dir.list())
        {
            // For example, "2020-01-01_00-00-00_rmmobile-log.txt" matches but
            // "tempSignature-1.png" does not.
            assertTrue(name, name.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_.+"));
        }

        s.server.sendFromData("log-to-file");
        s.server.sendFromData("log-echo");
        // Waits at most 30 × 100 ms = 3 s for the echo bits to read 0xe; it asserts nothing
        // itself.
        for (int i = 0; i < 30 && anchor.getConfigData().getDbgEchoBits() != 0xe; i++)
        {
            s.host.idle(100);
        }
        RMLogger.getInstance().i(this, "shift check");
        RMLogger.getInstance().flush();
        File log = anchor.getLoggingManager().getLogFile();
        assertTrue(log.getParentFile().equals(new File(anchor.getLogDir())));
        boolean written = false;
        for (int i = 0; i < 50 && !written; i++)
        {
            s.host.idle(100);
            // ISO-8859-1 maps every byte to a char, so any file content decodes.
            written = new String(Files.readAllBytes(log.toPath()), "ISO-8859-1").contains("shift check");
        }
        assertTrue(written);
        DispatchServer.Received echo = null;
        // Waits at most 100 × 100 ms = 10 s.
        for (int i = 0; i < 100 && echo == null; i++)
        {
            s.host.idle(100);
            echo = s.server.received().stream().filter(r -> r.code == 0xA && r.raw.contains("shift check")).findFirst().orElse(null);
        }
        assertNotNull(echo);
        s.server.stop();
    }
}
