package com.quatelin.mdcclient.ui.stops;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.start.Devices;
import com.quatelin.mdcclient.start.Devices.PhoneIsoDep;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start: while the payment entry dialog shows an NFC payment type, a phone whose
 * data holds a fare record fills the account field with the fare's id and the payment is taken;
 * one with a bad checksum shows the read error. The type chosen again after Unselected shows its
 * fields, and editing the payment takes a new read.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35, shadows = PhoneIsoDep.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NfcPaymentTest
{
    @Test
    public void tappedFareRecordFillsAccountAndBadChecksumShowsError() throws Exception
    {
        Devices.withNfcChip();
        Session s = Session.online("T1");
        ConfigData config = MainAnchorPoint.getAnchor().getConfigData();
        config.setDeviceProperties(config.getDeviceProperties() | ConfigData.PROP_AUTOMATIC_PAYMENT_DEMO);
        // Card: account required, NFC allowed (2008)
        Stops.cardPaymentEntry(s, "0\u0007Card\u00072008\u00061\u0007Cash\u00073");
        // Unselected and then Card again builds the fields anew
        for (String choice : new String[] {"Card", "Unselected", "Unselected", "Card"})
        {
            s.host.idle(500);
            assertTrue(choice, s.host.tap(choice));
        }
        assertTrue(s.host.texts().toString(), s.host.waitFor("Account Number", 5000));
        assertTrue(s.host.texts().toString(), s.host.waitFor("(NFC ready)", 5000));
        // a read is taken only into an empty field
        assertTrue(s.host.tap("Clear"));
        assertTrue(s.host.waitUntil(() -> s.host.field("Account Number").getText().isEmpty(), 5000));

        assertTrue(Devices.tapPhone(s.host.activity, 4711, true));
        assertTrue(s.host.waitFor("There was a problem decrypting the payment data.", 5000));

        assertTrue(Devices.tapPhone(s.host.activity, 4711, false));
        assertTrue(s.host.texts().toString(), s.host.waitFor("4711", 5000));
        assertTrue(s.host.tap("OK"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Remaining: ", 3000));
        assertNotNull(s.host.texts().toString(), s.host.find("Card  $"));

        // editing that payment takes a new read for its own type
        assertTrue(s.host.tap("Edit"));
        assertTrue(s.host.tap("Clear"));
        assertTrue(s.host.waitUntil(() -> s.host.field("Account Number").getText().isEmpty(), 5000));
        assertTrue(Devices.tapPhone(s.host.activity, 4712, false));
        assertTrue(s.host.texts().toString(), s.host.waitFor("4712", 5000));
    }
}
