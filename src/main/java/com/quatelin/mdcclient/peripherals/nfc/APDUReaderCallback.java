/*
 * Handles a discovered NFC tag by checking its technology list and running one exchange for each
 * matching technology, each in its own connect, transceive and close block. Mifare Ultralight and
 * Mifare Classic tags get a single command whose reply is only logged. For ISO-DEP tags, and only
 * while the weakly held AccountCallback is still alive, it selects an application by AID, reads a
 * binary file on success, and passes the bytes to NfcUtil.getPaymentCapsuleFromTagData. The
 * resulting id reaches the callback as an account string, while a failed select or a null decode
 * result is reported as an error code instead.
 */
package com.quatelin.mdcclient.peripherals.nfc;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.lib.utils.portal.fare.FareInfo;

import java.io.IOException;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class APDUReaderCallback extends AbstractNFCReadHandler implements NfcAdapter.ReaderCallback
{
    /**
     * The superclass holds the callback only weakly, so the caller must keep its own strong
     * reference for results to be delivered.
     */
    public APDUReaderCallback(AccountCallback accountCallback)
    {
        super(accountCallback);
    }

    @Override
    public void onTagDiscovered(Tag tag)
    {
        // Each technology name is added after a newline, so the substring checks below match any
        // entry; a tag with no technologies leaves the string empty and no branch runs.
        String techlist = "";

        for (String tech : tag.getTechList())
        {
            techlist = techlist + "\n" + tech;
        }

        // Each log call is guarded by its flag bit so the message string is only built when that
        // category is enabled.
        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
        {
            RMLogger.getInstance().log(this, "NFC tag discovered, techlist is: " + techlist, RMLogger.DEBUG_CAT_INFO);
        }

        // The three technology checks are separate ifs, not else-ifs, so a tag listing more than
        // one matching technology gets each exchange in turn.
        if (techlist.contains("MifareUltralight"))
        {
            MifareUltralight mfc = MifareUltralight.get(tag);

            try
            {
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(this, "connecting to MifareUltralight card...", RMLogger.DEBUG_CAT_INFO);
                }
                // connect must come before transceive; the finally block below closes the
                // connection whatever happens in between.
                mfc.connect();

                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(this, "connected", RMLogger.DEBUG_CAT_INFO);
                }

                /**
                 * sending :
                 0x00    //CLA Class
                 0xB0   //INS Instruction
                 0x00  //P1 Parameter 1
                 0x01  //P2 Parameter 2
                 */
                CommandAPDU ratsCommand = new CommandAPDU(0x00, 0xb0, 0x00, 0x01);
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(this, "Sending (hex): " + UsefulTools.ByteArrayToHexString(ratsCommand.getBytes()), RMLogger.DEBUG_CAT_INFO);
                }

                // The four bytes CLA 00, INS B0, P1 00, P2 01 are sent as they are; the reply is
                // only logged and never reaches the callback.
                byte result[] = mfc.transceive(ratsCommand.getBytes());

                // ResponseAPDU treats the last two reply bytes as SW1 and SW2 and everything
                // before them as data.
                ResponseAPDU response = new ResponseAPDU(result);
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(this, "Received raw result (as hex byte array): " + UsefulTools.ByteArrayToHexString(result), RMLogger.DEBUG_CAT_INFO);
                }
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(this, "Received raw result (String): " + new String(result), RMLogger.DEBUG_CAT_INFO);
                }
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    // SW1 and SW2 are ints from 0 to 255; a reply ending 90 00 logs as "SW: 144|0
                    // ... as hex: 0x90| 0x0" because toHexString drops leading zeros.
                    RMLogger.getInstance().log(this, "SW: " + response.getSW1() + "|" + response.getSW2() + " ... as hex: 0x" + Integer.toHexString(response.getSW1()) + "| 0x" + Integer.toHexString(response.getSW2()), RMLogger.DEBUG_CAT_INFO);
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
                    // Closing in finally releases the tag connection even after a failed exchange;
                    // an error while closing is ignored.
                    mfc.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        // Same single-command exchange as the Ultralight branch, but with CLA FF; its reply is
        // likewise only logged.
        if (techlist.contains("MifareClassic"))
        {
            MifareClassic mfc = MifareClassic.get(tag);

            try
            {
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(this, "connecting to MifareClassic card...", RMLogger.DEBUG_CAT_INFO);
                }
                mfc.connect();

                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(this, "connected", RMLogger.DEBUG_CAT_INFO);
                }

                /**
                 * sending :
                 0xFF    //CLA Class
                 0xB0   //INS Instruction
                 0x00  //P1 Parameter 1
                 0x01  //P2 Parameter 2
                 */
                CommandAPDU ratsCommand = new CommandAPDU(0xff, 0xb0, 0x00, 0x01);
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(this, "Sending (hex): " + UsefulTools.ByteArrayToHexString(ratsCommand.getBytes()), RMLogger.DEBUG_CAT_INFO);
                }

                byte result[] = mfc.transceive(ratsCommand.getBytes());

                ResponseAPDU response = new ResponseAPDU(result);
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(this, "Received raw result (as hex byte array): " + UsefulTools.ByteArrayToHexString(result), RMLogger.DEBUG_CAT_INFO);
                }
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(this, "Received raw result (String): " + new String(result), RMLogger.DEBUG_CAT_INFO);
                }
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(this, "SW: " + response.getSW1() + "|" + response.getSW2() + " ... as hex: 0x" + Integer.toHexString(response.getSW1()) + "| 0x" + Integer.toHexString(response.getSW2()), RMLogger.DEBUG_CAT_INFO);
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
                    mfc.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        // Fetched once here; null means the callback object has been garbage collected, and then
        // the ISO-DEP exchange is skipped entirely.
        AccountCallback accountCallback = mAccountCallback.get();
        if (techlist.contains("IsoDep") && accountCallback != null)      // try RM pay method
        {
            IsoDep isoDep = IsoDep.get(tag);

            try
            {
                isoDep.connect();

                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(this, "Requesting remote AID: 4111111111111111", RMLogger.DEBUG_CAT_INFO);
                }

                // SELECT with P1 04 selects by AID; this CommandAPDU constructor sets Lc from the
                // data length and adds no Le byte.
                CommandAPDU ratsCommand = new CommandAPDU(0x00, 0xa4, 0x04, 0x00, UsefulTools.HexStringToByteArray("4111111111111111"));
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(this, "Sending (hex): " + UsefulTools.ByteArrayToHexString(ratsCommand.getBytes()),
                            RMLogger.DEBUG_CAT_INFO);
                }

                byte result[] = isoDep.transceive(ratsCommand.getBytes());

                ResponseAPDU response = new ResponseAPDU(result);
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(this, "Received raw result (as hex byte array): " + UsefulTools.ByteArrayToHexString(result), RMLogger.DEBUG_CAT_INFO);
                }
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    // getSW joins both bytes as SW1 * 256 + SW2, so a reply ending 90 00 logs as
                    // 36864 and 0x9000, the value compared next.
                    RMLogger.getInstance().log(this, "SW: " + response.getSW() + " ... as hex: 0x" + Integer.toHexString(response.getSW()), RMLogger.DEBUG_CAT_INFO);
                }

                // Any other status word, e.g. 0x6A82, counts as a failed select and yields
                // ERROR_AID.
                if (NfcUtil.SELECT_OK_SW == response.getSW())
                {
                    // try to read the binary file full of bytes
                    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                    {
                        RMLogger.getInstance().log(this, "Received data: " + UsefulTools.ByteArrayToHexString(response.getData()), RMLogger.DEBUG_CAT_INFO);
                    }

                    // was able to successfully read the text file pointer, try to read what is in it
                    ratsCommand = new CommandAPDU(0x00, 0xb0, 0x00, 0x00);

                    byte[] paymentCapsuleBytes = isoDep.transceive(ratsCommand.getBytes());

                    // Only the data part of this second reply is used; its status word is not
                    // consulted.
                    ResponseAPDU paymentCapsuleResponse = new ResponseAPDU(paymentCapsuleBytes);
                    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                    {
                        // The UTF-8 text is only for the log; the raw data bytes are what get
                        // parsed next.
                        RMLogger.getInstance().log(this, "Received binary read data: " + new String(paymentCapsuleResponse.getData(), "UTF-8"), RMLogger.DEBUG_CAT_INFO);
                    }

                    // TODO: before proceeding, check here if the payment capsule is encoded or not
                    FareInfo paymentCapsule = NfcUtil.getPaymentCapsuleFromTagData(paymentCapsuleResponse.getData(), accountCallback, false);

                    if (paymentCapsule != null)
                    {
                        // The numeric id becomes its decimal text, e.g. id 1234 gives "1234".
                        String accountString = Long.toString(paymentCapsule.getId());
                        if (accountString != null && accountString.length() > 0)
                        {
                            accountCallback.onAccountReceived(accountString);
                        }
                    }
                    else
                    {
                        // Reached only when the helper returned null, so this code follows the one
                        // the helper already sent, e.g. ERROR_EXPIRATION and then
                        // ERROR_PAYMENT_CAPSULE_DECRYPT.
                        accountCallback.onReadError(NfcUtil.ERROR_PAYMENT_CAPSULE_DECRYPT);
                    }
                }
                else
                {
                    accountCallback.onReadError(NfcUtil.ERROR_AID);
                }
            }
            catch (IOException | IllegalArgumentException e)      // a reply shorter than its status word
            {
                // Communication failures and short replies are only logged; the callback receives
                // no error code for them.
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
                {
                    RMLogger.getInstance().log(this, "Error communicating with card: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
                }
            }
            finally
            {
                try
                {
                    // Closing in finally releases the IsoDep connection on every path through the
                    // try block.
                    isoDep.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }
}
