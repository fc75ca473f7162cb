/*
 * Builds a pick-pay prompt answer by hand and feeds it two simulated NFC phone taps through the
 * shadowed IsoDep class, checking the answer's payment list after each.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.objects.prompts.PromptItem;
import com.quatelin.mdcclient.lib.objects.prompts.PromptItemPickPay;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.start.Devices;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The shadow replaces the platform IsoDep with the test's phone double.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35, shadows = Devices.PhoneIsoDep.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickPayAnswerNfcTest
{
    /** A phone whose data holds a fare record adds an NFC payment; one with a bad checksum shows the read error. */
    @Test
    public void tappedFareRecordFillsPaymentAndBadChecksumShowsError() throws Exception
    {
        // The NFC chip is set up before Host starts the app.
        Devices.withNfcChip();
        Host host = new Host();
        assertTrue(host.waitFor("Disclaimer", 20000));
        ConfigData config = MainAnchorPoint.getAnchor().getConfigData();
        // Sets the automatic-payment demo bit before the answer is created.
        config.setDeviceProperties(ConfigData.PROP_AUTOMATIC_PAYMENT_DEMO);
        PromptItemPickPay prompt = (PromptItemPickPay) PromptItem.createPromptItem(
                new PromptsListItem(MainAnchorPoint.getAnchor(), 7, "Fare\t1\t|Pass|0", 10));
        // The answer receives the payment, so it must exist before the phone is tapped.
        PickPayAnswer answer = new PickPayAnswer(prompt.getDefault(), prompt.getChoices(), prompt.getOptions());
        // The third argument false gives a valid record, and 4711 comes back as the payment ID.
        assertTrue(Devices.tapPhone(host.activity, 4711, false));
        assertTrue(host.waitFor("Payment successful!", 5000));
        assertEquals(1, answer.m_Payments.size());
        assertEquals("4711", answer.m_Payments.get(0).getID());

        assertTrue(Devices.tapPhone(host.activity, 4711, true));
        assertTrue(host.waitFor("There was a problem decrypting the payment data.", 5000));
        // The count stays at one because the record that failed its checksum adds no payment.
        assertEquals(1, answer.m_Payments.size());
    }
}
