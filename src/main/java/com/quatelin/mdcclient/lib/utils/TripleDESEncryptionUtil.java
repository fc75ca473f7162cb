/*
 * Keeps one lazily created instance whose constructor asks the JCA for a DES cipher in ECB mode
 * without padding, logging any lookup failure under the error category; encrypt uses that cipher
 * only to log its provider.
 */
package com.quatelin.mdcclient.lib.utils;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class TripleDESEncryptionUtil {

        private static TripleDESEncryptionUtil myInstance = null;
        private Cipher m_Cipher;

        /**
         * Builds the instance on the first call; each later call returns that same object.
         */
        public static TripleDESEncryptionUtil getInstance() {
                if( myInstance == null ) {
                        myInstance = new TripleDESEncryptionUtil();
                }
                return myInstance;
        }

        private TripleDESEncryptionUtil() {
                try {
                        MainAnchorPoint.getAnchor();
                        // If this lookup throws, m_Cipher stays null, and encrypt reads it only
                        // when flow logging is on.
                        m_Cipher = Cipher.getInstance("DES/ECB/NoPadding");
                } catch (NoSuchAlgorithmException ex) {
                        // Testing the flag mask first means the stack trace text is built only
                        // when error logging is enabled.
                        if( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR ) != 0 )
                                RMLogger.getInstance().log(this, "No Such Algorithm\n" + UsefulTools.getExceptionStackTrace( ex ), RMLogger.DEBUG_CAT_ERROR);
                } catch (NoSuchPaddingException ex) {
                        if( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR ) != 0 )
                                RMLogger.getInstance().log(this, "No Such Padding\n" + UsefulTools.getExceptionStackTrace( ex ), RMLogger.DEBUG_CAT_ERROR);
                }
        }

        /**
         * Only logs the cipher provider; no encryption is performed and null is returned.
         */
        public byte[] encrypt( byte[] clearData ) {
                byte[] encryptedData = null;

                if( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                        RMLogger.getInstance().log(this, "encrypt - Provider is: " + m_Cipher.getProvider().getInfo(), RMLogger.DEBUG_CAT_FLOW);

                return encryptedData;
        }
}
