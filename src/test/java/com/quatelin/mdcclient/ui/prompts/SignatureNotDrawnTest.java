package com.quatelin.mdcclient.ui.prompts;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start: OK on the signature screen with nothing drawn (a stroke cleared), then Done on the stop's arrive
 * prompts: the stop is arrived (Depart) and no signature (0xD) goes to the stand-in.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureNotDrawnTest
{
    /** Stroke cleared, OK, Done: the stop moves on to Depart and no signature is uploaded. */
    @Test
    public void undrawnSignatureCompletesTheFormWithoutUpload() throws Exception
    {
        Session s = SignatureTest.toSignaturePrompt();

        assertTrue(s.host.tap("Signature"));
        // the signature screen: a stroke, Clear (which enables OK), then OK with nothing drawn
        assertTrue(s.host.drag(10, 10, 60, 40, 90, 50));
        assertTrue(s.host.tapOwn("Clear"));
        assertTrue(s.host.tapOwn("OK"));
        assertTrue(s.host.texts().toString(), s.host.tap("Done"));

        assertTrue(s.host.texts().toString(), s.host.waitFor("Depart", 5000));
        assertNull(s.server.waitFor(0xD, 2000));
    }
}
