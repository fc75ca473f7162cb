/*
 * Starts the client against a local dispatch server and writes the WVA bit and an address into the
 * live configuration. It then opens the configuration screen and counts the WVA IP label.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import static org.junit.Assert.assertEquals;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.start.DispatchLink;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import dispatchserver.DispatchServer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WVAConfigRowTest
{
    /** With only the WVA bit set, the configuration screen shows the WVA IP row once, holding the stored address. */
    @Test
    public void wvaRowShownOnceForTheWVABit() throws Exception
    {
        DispatchServer server = DispatchLink.server();
        try
        {
            Host host = new Host();
            DispatchLink.expect(host, "Disclaimer", 20000);
            // The configuration is changed after the disclaimer appears and before the
            // configuration screen is built, so that screen reads the new bit.
            ConfigData config = MainAnchorPoint.getAnchor().getConfigData();
            config.setDeviceProperties(ConfigData.PROP_WVA);
            config.setWVAIP("10.1.2.3");
            DispatchLink.toLogin(host);
            DispatchLink.toConfig(host);
            // frequency counts exact matches of the label text, so 1 rejects both a missing row
            // and a doubled one.
            assertEquals(host.texts().toString(), 1, Collections.frequency(host.texts(), LabelsText.wvaIP()));
            assertEquals("10.1.2.3", host.field(LabelsText.wvaIP()).getText());
        }
        finally
        {
            // Runs even when an assertion fails.
            server.stop();
        }
    }
}
