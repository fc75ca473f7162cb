package com.quatelin.mdcclient.peripherals.nfc;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.UsefulTools;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class RMPayReaderCallback implements NfcAdapter.ReaderCallback
{
    private static final String SAMPLE_LOYALTY_CARD_AID = "4111111111111111";
    private static final String SELECT_APDU_HEADER = "00A40400";
    private static final byte[] SELECT_OK_SW = {(byte)0x90, (byte)0x00};
    private WeakReference<AccountCallback> mAccountCallback;

    public RMPayReaderCallback(AccountCallback accountCallback)
    {
        mAccountCallback = new WeakReference<AccountCallback>(accountCallback);
    }

    @Override
    public void onTagDiscovered(Tag tag)
    {
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep != null)
        {
            try
            {
                isoDep.connect();

                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(this, "Requesting remote AID: " + SAMPLE_LOYALTY_CARD_AID, RMLogger.DEBUG_CAT_INFO);
                }

                // Send command to remote device
                byte[] command = BuildSelectApdu(SAMPLE_LOYALTY_CARD_AID);

                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(this, "Sending: " + UsefulTools.ByteArrayToHexString(command), RMLogger.DEBUG_CAT_INFO);
                }

                byte[] result = isoDep.transceive(command);

                // If AID successfully selected, 0x9000 is returned as the status word (last 2
                // bytes of the result) by convention. Everything before the status word is
                // optional payload, which is used here to hold the account number.
                int resultLength = result.length;
                if (resultLength < 2)
                {
                    return;
                }
                byte[] statusWord = {result[resultLength - 2], result[resultLength - 1]};
                byte[] payload = Arrays.copyOf(result, resultLength - 2);
                if (Arrays.equals(SELECT_OK_SW, statusWord))
                {
                    // The remote NFC device will immediately respond with its stored account number
                    String accountNumber = new String(payload, "UTF-8");

                    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                    {
                        RMLogger.getInstance().log(this, "Received: " + accountNumber, RMLogger.DEBUG_CAT_INFO);
                    }

                    AccountCallback accountCallback = mAccountCallback.get();
                    if (accountCallback != null)
                    {
                        accountCallback.onAccountReceived(accountNumber);
                    }
                }
            }
            catch (IOException e)
            {
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
                {
                    RMLogger.getInstance().log(this, "Error communicating with card: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
                }
            }
            finally
            {
                try
                {
                    isoDep.close();
                }
                catch (IOException e)
                {
                    // Tag may already be gone; nothing more to do.
                }
            }
        }
    }

    /**
     * Build APDU for SELECT AID command. This command indicates which service a reader is
     * interested in communicating with. See ISO 7816-4.
     *
     * @param aid Application ID (AID) to select
     * @return APDU for SELECT AID command
     */
    public static byte[] BuildSelectApdu(String aid)
    {
        // Format: [CLASS | INSTRUCTION | PARAMETER 1 | PARAMETER 2 | LENGTH | DATA]
        return UsefulTools.HexStringToByteArray(SELECT_APDU_HEADER + String.format("%02X", aid.length() / 2) + aid);
    }
}
