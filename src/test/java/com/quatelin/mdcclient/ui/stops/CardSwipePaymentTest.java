package com.quatelin.mdcclient.ui.stops;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.start.Devices;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the start: with the card reader paired, a card swiped while the payment entry dialog
 * shows a swipe payment type fills its account field; OK refuses a track that fails the type's
 * validation pattern, and takes one that passes, which the depart carries with reason code -3.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardSwipePaymentTest
{
    private static final String GOOD = "%B6011000990139424^CARDHOLDER/TEST^2512101?";

    @Test
    public void swipedTrackFillsAccountAndBadTrackIsRefused() throws Exception
    {
        Devices.pairCardReader();
        Session s = Session.online("T1");
        // Card: account required, swipe allowed (18); amount, track, parse pattern, token,
        // validation pattern and its message, field name
        Stops.cardPaymentEntry(s, "0\u0007Card\u000718\u00070\t1\t(.*)\t-\t%B\\d+\\^.*\ta card track\tCard Number"
                + "\u00061\u0007Cash\u00073");
        assertTrue(s.host.texts().toString(), s.host.waitFor("(you may now swipe at any time)", 10000));

        // a swipe is taken only into an empty field
        assertTrue(s.host.tap("Clear"));
        assertTrue(s.host.waitUntil(() -> s.host.field("Card Number").getText().isEmpty(), 5000));
        Devices.swipe("6011000990139424");
        assertTrue(s.host.waitUntil(() -> "6011000990139424".equals(s.host.field("Card Number").getText()), 5000));
        assertTrue(s.host.tap("OK"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Invalid Card Number! Must be 'a card track'.", 3000));
        assertTrue(s.host.tap("OK"));

        assertTrue(s.host.waitFor("Clear", 3000));
        assertTrue(s.host.tap("Clear"));
        assertTrue(s.host.waitUntil(() -> s.host.field("Card Number").getText().isEmpty(), 5000));
        Devices.swipe(GOOD);
        assertTrue(s.host.waitUntil(() -> GOOD.equals(s.host.field("Card Number").getText()), 5000));
        assertTrue(s.host.tap("OK"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Remaining: ", 3000));
        assertNotNull(s.host.texts().toString(), s.host.find("Card  $"));
        assertTrue(s.host.tap("Done"));
        assertTrue(s.host.waitFor("Send", 3000));
        assertTrue(s.host.tap("Send"));
        // the depart carries the account with the code of an account that passed the pattern
        assertTrue(java.util.Arrays.asList(Stops.action(s)).contains(GOOD + "\t-3"));
    }
}
