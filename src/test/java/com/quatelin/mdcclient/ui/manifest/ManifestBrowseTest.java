package com.quatelin.mdcclient.ui.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;
import com.quatelin.mdcclient.ui.ManifestTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Browsing the manifest: Jump goes to the other leg of the selected trip, Detail shows the
 * stop's customer, times and address, Jump there shows the other leg's, and Next shows the next
 * stop's.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManifestBrowseTest
{
    @Test
    public void jumpGoesToTheOtherLegAndDetailShowsTheStop() throws Exception
    {
        Session s = Manifests.login("100", "1234");
        Manifests.sendManifest(s);
        assertTrue(s.host.waitFor("Arrive", 5000));
        assertEquals(0, ManifestTable.getInstance().getSelectedIndex());

        // Smith's pickup (row 1) to her drop-off (row 3)
        assertTrue(s.host.tap("Jump"));
        assertEquals(2, ManifestTable.getInstance().getSelectedIndex());

        assertTrue(s.host.tap("Detail"));
        assertTrue(s.host.waitFor("Drop-off: 08:45", 3000));
        for (String line : new String[] {"Name: Ann Smith", "Phone: 5550100", "Place: Clinic", "Address: 9 Oak Ave",
                "City: Town 12346"})
        {
            assertNotNull(line, s.host.find(line));
        }

        assertTrue(s.host.tap("Jump"));
        assertTrue(s.host.waitFor("Pick-up: 08:00", 3000));
        assertNotNull(s.host.find("Address: 1 Main St"));
        assertNotNull(s.host.find("Name: Ann Smith"));

        // a trip with no detail (option 4) and only an extra title comes after the six stops: Next
        // from the first stop to its pick-up shows that title alone
        s.server.sendFromData("man4nd");
        Manifests.waitUntil(s.host, () -> Manifests.rows().size() == Manifests.ROWS.length + 2, 10000);
        for (int row = 1; row <= Manifests.ROWS.length; row++)
        {
            assertTrue(s.host.tap("Next"));
        }
        assertTrue(s.host.waitFor("Gate code 12", 3000));
        assertNull(s.host.texts().toString(), s.host.find("Name: Bo Lee"));
    }
}
