/*
 * Holds shared NFC constants and the decoder that turns bytes read from a tag into a FareInfo
 * payment capsule. getPaymentCapsuleFromTagData either uses the bytes as given or first
 * URL-decodes them twice and strips a purchase suffix, then lets FareInfo parse the text, and
 * rejects capsules whose expiration time has passed. On every null return it has already reported
 * exactly one error code through the supplied AccountCallback, so that callback must be non-null
 * whenever decoding can fail.
 */
package com.quatelin.mdcclient.peripherals.nfc;

import android.net.Uri;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.lib.utils.portal.fare.FareInfo;
import com.quatelin.mdcclient.lib.utils.portal.fare.FareInfoBridgeException;
import com.quatelin.mdcclient.lib.utils.portal.fare.FareInfoChecksumMismatchException;
import com.quatelin.mdcclient.lib.utils.portal.fare.FareInfoInvalidFormatException;

public class NfcUtil
{
    public static final String APPLICATION_IDENTIFIER = "4111111111111111";
    public static final byte[] APDU_C_SELECT = new byte[]{0x00, (byte)0xA4, 0x04, 0x00, 0x0A};
    /**
     * Compared with ResponseAPDU.getSW(), which packs SW1 and SW2 into one int, so replies ending
     * 90 00 match.
     */
    public static final int SELECT_OK_SW = 0x9000;

    /**
     * Integer codes handed to AccountCallback.onReadError; each value is distinct so receivers can
     * switch on it.
     */
    public static final int ERROR_AID = 0;
    public static final int ERROR_EXPIRED = 1;
    public static final int ERROR_PAYMENT_CAPSULE_DECRYPT = 2;
    public static final int ERROR_INVALID_ACCOUNT = 3;
    public static final int ERROR_COMMUNICATION = 4;
    public static final int ERROR_NO_PAYMENTS = 5;
    public static final int ERROR_CARD_FORMAT = 6;
    public static final int ERROR_EXPIRATION = 7;

    public static FareInfo getPaymentCapsuleFromTagData(byte[] tagData, AccountCallback accountCallback, boolean encoded)
    {
        // Created before the try so the init call below fills this instance; it is returned only
        // if parsing succeeds and the capsule has not expired.
        FareInfo paymentCapsuleData = new FareInfo();

        try
        {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
            {
                RMLogger.getInstance().log(NfcUtil.class, "full payment capsule data: " + new String(tagData), RMLogger.DEBUG_CAT_INFO);
            }

            // Unencoded data becomes text through the platform default charset, while the encoded
            // path below decodes it as UTF-8.
            if (!encoded)
            {
                // not encoded, just take what is given
                paymentCapsuleData.initFareInfoFromBase64EncodedEncryptedBytes(new String(tagData));
            }
            else
            {
                // base 64 encoded value now need to double URLdecode it to get the original base 64 encrption etc
                String tmp = Uri.decode(new String(tagData, "UTF-8"));

                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(NfcUtil.class, "first URL decode: " + tmp, RMLogger.DEBUG_CAT_INFO);
                }

                tmp = Uri.decode(tmp);

                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(NfcUtil.class, "second URL decode before scrape: " + tmp, RMLogger.DEBUG_CAT_INFO);
                }

                // check if there is an additional piece at the end of the ID telling us it is a purchase.  This is not part of the original ID payload
                if (tmp.contains("&purchase=true"))
                {
                    Integer index = tmp.indexOf("&purchase");
                    tmp = tmp.substring(0, index);
                }

                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(NfcUtil.class, "second URL decode: " + tmp, RMLogger.DEBUG_CAT_INFO);
                }

                paymentCapsuleData.initFareInfoFromBase64EncodedEncryptedBytes(new String(tmp));
            }

            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
            {
                RMLogger.getInstance().log(NfcUtil.class, "full decoded payment capsule data: " + paymentCapsuleData, RMLogger.DEBUG_CAT_INFO);
            }

            // Expiry is compared in epoch milliseconds with a strict less-than, so a capsule
            // expiring at exactly the current millisecond still passes.
            if (paymentCapsuleData.getExpirationDate().getTime() < System.currentTimeMillis())
            {
                accountCallback.onReadError(NfcUtil.ERROR_EXPIRATION);
                return null;
            }
            else
            {
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
                {
                    RMLogger.getInstance().log(NfcUtil.class, "paymentCapsuleData.getId(): " + paymentCapsuleData.getId(), RMLogger.DEBUG_CAT_INFO);
                }
                return paymentCapsuleData;
            }
        }
        catch (FareInfoChecksumMismatchException e)
        {
            // All four handlers report the same ERROR_PAYMENT_CAPSULE_DECRYPT code and log at info
            // level, so the caller cannot tell checksum, format and other failures apart by code.
            accountCallback.onReadError(NfcUtil.ERROR_PAYMENT_CAPSULE_DECRYPT);
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
            {
                RMLogger.getInstance().log(NfcUtil.class, "Error decrypting FareInfo payment capsule: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_INFO);
            }
        }
        catch (FareInfoInvalidFormatException e)
        {
            accountCallback.onReadError(NfcUtil.ERROR_PAYMENT_CAPSULE_DECRYPT);
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
            {
                RMLogger.getInstance().log(NfcUtil.class, "Error decrypting FareInfo payment capsule: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_INFO);
            }
        }
        catch (FareInfoBridgeException e)
        {
            accountCallback.onReadError(NfcUtil.ERROR_PAYMENT_CAPSULE_DECRYPT);
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
            {
                RMLogger.getInstance().log(NfcUtil.class, "Error decrypting FareInfo payment capsule: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_INFO);
            }
        }
        catch (Exception e)
        {
            // The general catch also takes runtime failures, such as a null tagData or a null
            // expiration date, and turns them into the same error code.
            accountCallback.onReadError(NfcUtil.ERROR_PAYMENT_CAPSULE_DECRYPT);
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
            {
                RMLogger.getInstance().log(NfcUtil.class, "Error decrypting FareInfo payment capsule: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_INFO);
            }
        }

        // Reached only after one of the catch blocks has reported an error.
        return null;
    }
}
