package com.quatelin.mdcclient.ui.prompts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import dispatchserver.DispatchServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start: the signature prompt among a stop's arrive prompts opens the signature screen
 * (Draw, which Android starts); a stroke drawn there and OK come back into the answer, and Done
 * uploads the signature to the stand-in (0xD: what it pertains to, the prompt, the unit of work and
 * the PNG).
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest
{
    @Test
    public void drawnSignatureReachesTheServer() throws Exception
    {
        Session s = toSignaturePrompt();

        assertTrue(s.host.tap("Signature"));
        // the signature screen: one stroke, then OK
        assertTrue(s.host.drag(10, 10, 60, 40, 90, 50));
        assertTrue(s.host.tapOwn("OK"));
        assertTrue(s.host.texts().toString(), s.host.tap("Done"));

        DispatchServer.Received r = s.server.waitFor(0xD, 5000);
        assertNotNull(r);
        // a unit of work's prompt (2), prompt 2, the trip (kind 0, ID 505), the PNG's byte count
        assertEquals("[2, 2, 0, 505, " + r.data.length + "]", Arrays.toString(r.sections.get(0)));
        // the stroke is in it
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(r.data));
        int ink = 0;
        for (int i = 0; i < png.getWidth() * png.getHeight(); i++)
        {
            ink += (png.getRGB(i % png.getWidth(), i / png.getWidth()) & 0xffffff) != 0xffffff ? 1 : 0;
        }
        assertTrue(ink > 0);
    }

    /** Logged in, the trip's stop arrived, on its arrive prompts with the signature prompt. */
    static Session toSignaturePrompt() throws Exception
    {
        Session s = Session.online("T1");
        s.server.sendFromData("prompts-sign");
        s.host.waitUntil(() -> MainAnchorPoint.getAnchor().getConfigData().getPromptsList() != null, 7000);
        s.login("100", "1234", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 10000));
        s.server.sendFromData("trip-sign");
        assertTrue(s.host.waitFor("Arrive", 10000));
        assertTrue(s.host.tap("Arrive"));
        assertTrue(s.host.tap("Execute"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Customer sign", 5000));
        return s;
    }
}
