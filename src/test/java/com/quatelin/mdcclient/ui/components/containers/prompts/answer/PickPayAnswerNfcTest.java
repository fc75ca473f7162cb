package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.util.Base64;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.objects.prompts.PromptItem;
import com.quatelin.mdcclient.lib.objects.prompts.PromptItemPickPay;
import com.quatelin.mdcclient.lib.utils.RSAEncryptionUtil;
import com.quatelin.mdcclient.lib.utils.portal.fare.FareInfo;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.start.Host;
import com.quatelin.mdcclient.start.LwuitRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(LwuitRunner.class)
@Config(sdk = 35, shadows = PickPayAnswerNfcTest.PhoneIsoDep.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickPayAnswerNfcTest
{
    /** The phone held to the reader: it answers every command with its fare record and 90 00. */
    @Implements(IsoDep.class)
    public static class PhoneIsoDep extends ShadowIsoDep
    {
        public static byte[] s_Answer;

        @Implementation
        @Override
        protected void __constructor__(Tag tag)
        {
            setTransceiveResponse(s_Answer);
        }
    }

    /** J46: a phone whose data holds a fare record adds an NFC payment; one with a bad checksum shows the read error. */
    @Test
    public void tappedFareRecordFillsPaymentAndBadChecksumShowsError() throws Exception
    {
        // a device with an NFC chip
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Host host = new Host();
        assertTrue(host.waitFor("Disclaimer", 20000));
        ConfigData config = MainAnchorPoint.getAnchor().getConfigData();
        config.setDeviceProperties(ConfigData.PROP_AUTOMATIC_PAYMENT_DEMO);
        PromptItemPickPay prompt = (PromptItemPickPay) PromptItem.createPromptItem(
                new PromptsListItem(MainAnchorPoint.getAnchor(), 7, "Fare\t1\t|Pass|0", 10));
        PickPayAnswer answer = new PickPayAnswer(prompt.getDefault(), prompt.getChoices(), prompt.getOptions());
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(host.activity));
        assertTrue(nfc.isInReaderMode());

        FareInfo fare = new FareInfo();
        fare.setDeviceSerialNumber(new char[] {'A', '1'});
        fare.setIssueDate(new Date());
        fare.setId(4711L);
        fare.setExpirationDate(new Date(System.currentTimeMillis() + 86400000L));
        PhoneIsoDep.s_Answer = withStatusOk(fare.getBase64EncodedEncryptedString().getBytes(StandardCharsets.US_ASCII));
        nfc.dispatchTagDiscovered(isoDepTag());
        assertTrue(host.waitFor("Payment successful!", 5000));
        assertEquals(1, answer.m_Payments.size());
        assertEquals("4711", answer.m_Payments.get(0).getID());

        byte[] record = fare.getBytes();
        record[75] ^= 1;
        byte[] sealed = RSAEncryptionUtil.getInstance().encryptBlocksWithPadding(record, config.getPublicKey());
        PhoneIsoDep.s_Answer = withStatusOk(Base64.encode(sealed, Base64.DEFAULT));
        nfc.dispatchTagDiscovered(isoDepTag());
        assertTrue(host.waitFor("There was a problem decrypting the payment data.", 5000));
        assertEquals(1, answer.m_Payments.size());
    }

    public static byte[] withStatusOk(byte[] data)
    {
        byte[] answer = Arrays.copyOf(data, data.length + 2);
        answer[data.length] = (byte) 0x90;
        return answer;
    }

    public static Tag isoDepTag()
    {
        return Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {3}, new Bundle[] {new Bundle()}, 0L);
    }
}
