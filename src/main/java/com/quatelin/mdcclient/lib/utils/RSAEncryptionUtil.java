/*
 * Encrypts and decrypts byte arrays and Base64 strings with RSA and PKCS#1 v1.5 padding. All of it
 * runs through one Bouncy Castle Cipher, held by a shared instance that is created the first time
 * it is asked for. Every instance method works on that single cipher: encrypt and decrypt
 * re-initialise it with the mode and key on each call, and the block methods loop over those two
 * single-block calls. The block methods cut long data into 117-byte plaintext pieces or 128-byte
 * ciphertext pieces. encryptDoFinal reuses whatever mode and key the last init left, so another
 * cipher call must come before it. Static helpers create a 1024-bit key pair and rebuild keys from
 * Base64 text, sized to match the 128-byte block constants.
 */
package com.quatelin.mdcclient.lib.utils;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RSAEncryptionUtil {
	
    /**
     * Algorithm name passed to KeyFactory and KeyPairGenerator; the cipher itself is requested by
     * its full transformation string in the constructor.
     */
    public static final String ENCRYPTION_ALGORITHM = "RSA";
    /**
     * The one cipher shared by all instance methods; its mode and key change with every init,
     * which is why the methods that touch it are synchronized.
     */
    private Cipher m_Cipher;
    public static PrivateKey PRIVATE_KEY = null;
    public static PublicKey PUBLIC_KEY = null;
    /**
     * Bytes in one RSA ciphertext block for a 1024-bit key, the size generateKey produces; each
     * encrypted block occupies exactly this many bytes in the block methods' buffers.
     */
    public static final int RSA_BLOCK_SIZE = 128;
    public static final int RSA_BLOCK_SIZE_WITH_PADDING = RSA_BLOCK_SIZE;
    /**
     * PKCS#1 v1.5 padding takes 11 bytes of each 128-byte block, leaving 128 - 11 = 117 bytes of
     * plaintext per block.
     */
    public static final int RSA_DATA_BLOCK_SIZE_WITHOUT_PADDING = 117;
	
    /**
     * Creates the instance on the first call and hands the same one back afterwards, so every
     * caller shares one cipher.
     */
    public static RSAEncryptionUtil getInstance() {
        if (myInstance == null) {
            myInstance = new RSAEncryptionUtil();
        }
        return myInstance;
    }

    private RSAEncryptionUtil() {
        try {

        	MainAnchorPoint.getAnchor();
        	// The provider must be registered before the lookup below, because the cipher is
        	// requested from it by the name "BC".
        	Security.addProvider(new BouncyCastleProvider());
            // RSA has no chaining mode, so the mode part is None; each doFinal on this cipher
            // processes a single RSA block.
            m_Cipher = Cipher.getInstance("RSA/None/PKCS1Padding", "BC");

    
	} catch (NoSuchAlgorithmException e) {
            // Each catch only logs, and only when the warning bit is set; no Exception leaves the
            // constructor, so on failure m_Cipher stays null and later cipher calls on this
            // instance fail.
            if (( RMLogger.getInstance().getLogFlags() & 
                    RMLogger.DEBUG_CAT_WARN) != 0) {
                RMLogger.getInstance().log(this, 
                        "private constructor - NoSuchAlgorithmException: " + 
                         e.getMessage() + "\n" + 
                         UsefulTools.getExceptionStackTrace(e), 
                         RMLogger.DEBUG_CAT_WARN);
            }
        } catch (NoSuchPaddingException e) {
            if (( RMLogger.getInstance().getLogFlags() & 
                    RMLogger.DEBUG_CAT_WARN) != 0) {
                RMLogger.getInstance().log(this, 
                      "private constructor - NoSuchPaddingException: " + 
                       e.getMessage() + "\n" + 
                       UsefulTools.getExceptionStackTrace(e), 
                       RMLogger.DEBUG_CAT_WARN);
            }
        } catch (Exception e) {
            if (( RMLogger.getInstance().getLogFlags() & 
                    RMLogger.DEBUG_CAT_WARN) != 0) {
                RMLogger.getInstance().log(this, 
                      "private constructor - NoSuchProviderException: " + 
                       e.getMessage() + "\n" + 
                       UsefulTools.getExceptionStackTrace(e), 
                       RMLogger.DEBUG_CAT_WARN);
            }
        }
    }

    
    /**
     * Encrypts one block with the given public key: text must fit in one RSA block, at most 117
     * bytes with a 1024-bit key. The result is one 128-byte ciphertext, and failures are logged
     * and rethrown unchanged.
     */
    public synchronized byte[] encrypt(final byte[] text, final java.security.PublicKey key)
           throws Exception {
        byte[] cipherText = null;

        try {
            // The log flags are a bit mask; every log call in this class is guarded like this, so
            // the message string is only built when the matching category bit is set.
            if (( RMLogger.getInstance().getLogFlags() & 
                    RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                RMLogger.getInstance().log(this, 
                      "encrypt - Provider is: " + 
                       m_Cipher.getProvider().getInfo(), 
                       RMLogger.DEBUG_CAT_DEV_ONLY);
            }

            // init on every call resets the shared cipher, which decrypt may have left in decrypt
            // mode with another key; synchronized keeps one thread's init and doFinal from
            // interleaving with another's.
            m_Cipher.init(Cipher.ENCRYPT_MODE, key);
            cipherText = m_Cipher.doFinal(text);
            if (( RMLogger.getInstance().getLogFlags() & 
                    RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                // Array toString gives only the type and identity hash, so this log line holds no
                // byte content.
                RMLogger.getInstance().log(this, 
                      "encrypt - original bytes: " + 
                       text.toString() + "  encrypted bytes: " + 
                       cipherText.toString(), 
                       RMLogger.DEBUG_CAT_DEV_ONLY);
            }
        } catch (Exception e) {
            if (( RMLogger.getInstance().getLogFlags() & 
                    RMLogger.DEBUG_CAT_WARN) != 0) {
                RMLogger.getInstance().log(this, 
                      "encrypt - exception: " + e.getMessage() + "\n" + 
                       UsefulTools.getExceptionStackTrace(e), 
                       RMLogger.DEBUG_CAT_WARN);
            }
            throw e;
        }

        return cipherText;
    }


    /**
     * Decrypts one 128-byte ciphertext block with the private key and returns the plaintext, whose
     * length is whatever was encrypted, up to 117 bytes; exceptions are logged and rethrown.
     */
    public synchronized byte[] decrypt(final byte[] text, final java.security.PrivateKey key)
           throws Exception {
        try {
            if (( RMLogger.getInstance().getLogFlags() & 
                    RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                RMLogger.getInstance().log(this, "decrypt - Start Decryption", 
                       RMLogger.DEBUG_CAT_DEV_ONLY);
            }

            // Same re-initialisation as in encrypt, here switching the shared cipher to decrypt
            // mode with this key.
            m_Cipher.init(Cipher.DECRYPT_MODE, key);

            byte[] dectyptedText = m_Cipher.doFinal(text);

            if (( RMLogger.getInstance().getLogFlags() & 
                    RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                RMLogger.getInstance().log(this, 
                      "decrypt - decrypted text is: " + dectyptedText, 
                       RMLogger.DEBUG_CAT_DEV_ONLY);
            }

            return dectyptedText;
        } catch (Exception e) {
            if (( RMLogger.getInstance().getLogFlags() & 
                    RMLogger.DEBUG_CAT_WARN) != 0) {
                RMLogger.getInstance().log(this, 
                      "decrypt - exception: " + e.getMessage(), 
                       RMLogger.DEBUG_CAT_WARN);
            }
            throw e;
        }
        
    }
    
    /**
     * Reverses encryptBlocksWithPadding: ciphertext longer than one block is cut into 128-byte
     * pieces, and each piece is decrypted and appended in order. One block or less goes through a
     * single decrypt. Null returns null and an empty array is returned as is. Failures reach the
     * caller only as BadPaddingException.
     */
    public synchronized byte[] decryptDataWithPadding(final byte[] data, final java.security.PrivateKey key)
            throws BadPaddingException{
     byte[] dectyptedData = null;
     if (data != null){
     try {
         // Data len has to be a multiple of rsa_block_size
         if (data.length < 1)
             return data;
         if (( RMLogger.getInstance().getLogFlags() & 
                 RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
             RMLogger.getInstance().log(this, 
                   "decryptDataWithPadding - data.length: " + 
                    data.length, 
                    RMLogger.DEBUG_CAT_DEV_ONLY);
         }
             
         // Exactly 128 bytes takes the single-decrypt branch, since only lengths above one block
         // are looped.
         if (data.length > RSA_BLOCK_SIZE){
             //we have an array of data to be decrypted with rsa
             int quotient;
             // Only whole blocks are counted, so bytes past quotient * 128 are not decrypted; 384
             // input bytes give quotient 3.
             quotient = data.length/RSA_BLOCK_SIZE;
             if (( RMLogger.getInstance().getLogFlags() & 
                     RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                 RMLogger.getInstance().log(this, 
                       "encryptBlocksWithPadding - " + 
                        "data.length: " + data.length + "  " + 
                        "quotient: " + quotient, 
                       RMLogger.DEBUG_CAT_DEV_ONLY);
             }
             
             // Room for every block but the last at a full 117 bytes; for quotient 3 that is 234
             // bytes, and the growth step below adds space for the last block's plaintext.
             dectyptedData = new byte[((quotient - 1) * 
                                       RSA_DATA_BLOCK_SIZE_WITHOUT_PADDING)];
			if (( RMLogger.getInstance().getLogFlags() & 
			        RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
		            RMLogger.getInstance().log(this, 
			             "encryptBlocksWithPadding - " + 
	                     "data.length: " + 
	                      data.length + "  " + 
	                      "quotient: " + quotient, 
	                      RMLogger.DEBUG_CAT_DEV_ONLY);
             }

             //now we loop through the data and decrypt it
             int desStartingPos = 0;
             // Blocks are processed in input order so the plaintext pieces join back in the order
             // encryptBlocksWithPadding split them.
             for (int i = 0; i < quotient; i++) {
                 byte[] blockData = new byte[RSA_BLOCK_SIZE_WITH_PADDING];
             	if (( RMLogger.getInstance().getLogFlags() & 
             	        RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
             		RMLogger.getInstance().log(this, 
                 			  "encryptBlocksWithPadding - " + 
                              "data.length: " + 
                               data.length + "  " + 
                               "quotient: " + quotient, 
                              RMLogger.DEBUG_CAT_DEV_ONLY);
             	}

                 int srcLength = RSA_BLOCK_SIZE_WITH_PADDING;
                 // Block i starts at i * 128 in the input, the same stride
                 // encryptBlocksWithPadding writes with.
                 System.arraycopy(data, 
                                  (i * RSA_BLOCK_SIZE_WITH_PADDING), 
                                  blockData, 0, srcLength);
                 if (( RMLogger.getInstance().getLogFlags() & 
                         RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                     RMLogger.getInstance().log(this, 
                        "decryptDataWithPadding - i: " + 
                        i + " blockData.length: " + blockData.length, 
                        RMLogger.DEBUG_CAT_DEV_ONLY);
                 }
                 
                 byte[] decryptedBlock = decrypt(blockData, key);
                 if (( RMLogger.getInstance().getLogFlags() & 
                         RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                     RMLogger.getInstance().log(this, 
                     "decryptDataWithPadding - " + 
                     "decryptedBlock.length: " + decryptedBlock.length, 
                     RMLogger.DEBUG_CAT_DEV_ONLY);
                 }

                 // Grows only once the write position has reached the end. With 384 input bytes
                 // whose last block decrypts to 66 bytes, the third pass finds position 234 equal
                 // to the length and grows the array to 234 + 66 = 300.
                 if (desStartingPos >= dectyptedData.length){
			        if (( RMLogger.getInstance().getLogFlags() & 
			                RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
		                RMLogger.getInstance().log(this, 
                         "Need to increase Array size....", 
                         RMLogger.DEBUG_CAT_DEV_ONLY);
			        }
			        byte[] temp = new byte[desStartingPos + decryptedBlock.length];
			        System.arraycopy(dectyptedData, 0, temp, 0, dectyptedData.length);
			        dectyptedData = temp;
                 }
                     
                 System.arraycopy(decryptedBlock, 0, dectyptedData, 
                         desStartingPos, decryptedBlock.length);
                 
                 if (( RMLogger.getInstance().getLogFlags() & 
                      RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                     RMLogger.getInstance().log(this, 
                     "decryptDataWithPadding - " + 
                     "dectyptedData.length: " + 
                      dectyptedData.length, 
                      RMLogger.DEBUG_CAT_DEV_ONLY);
                 }
                 // Advances by the actual plaintext length, so a short final block is appended
                 // directly after the previous one.
                 desStartingPos += decryptedBlock.length;
                 if (( RMLogger.getInstance().getLogFlags() & 
                       RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                     RMLogger.getInstance().log(this, 
                     "desStartingPos: " + desStartingPos, 
                       RMLogger.DEBUG_CAT_DEV_ONLY);
                 }
             }
         } else {
             //we have a small amount of less than one block size of data to decrypt
             dectyptedData = decrypt(data, key);
             if (( RMLogger.getInstance().getLogFlags() & 
                 RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                 RMLogger.getInstance().log(this, 
                 "decryptDataWithPadding - " + 
                 "toDecryptData < " + 
                 "RSA_DATA_BLOCK_SIZE_WITHOUT_PADDING - " + 
                 "encryptedData.length: " + dectyptedData.length, 
                 RMLogger.DEBUG_CAT_DEV_ONLY);
             }
             
         }
     } catch (BadPaddingException bpe){
         if (( RMLogger.getInstance().getLogFlags() & 
                 RMLogger.DEBUG_CAT_WARN) != 0) {
             RMLogger.getInstance().log(this, 
               "decryptDataWithPadding - " + 
               "bad padding exception: " + bpe.getMessage(), 
                RMLogger.DEBUG_CAT_WARN);
         }
         // BadPaddingException passes through unchanged after logging.
         throw bpe;
     } catch (Exception e) {
             if (( RMLogger.getInstance().getLogFlags() & 
                     RMLogger.DEBUG_CAT_WARN) != 0) {
                 RMLogger.getInstance().log(this, 
                "decryptDataWithPadding - exception: " + 
                e.getMessage() + "\n" + 
                UsefulTools.getExceptionStackTrace(e), 
                RMLogger.DEBUG_CAT_WARN);
             }
             
             // Any other exception, including an array copy that runs past the buffer, is wrapped
             // so callers handle one checked type; initCause keeps the original for the stack
             // trace.
             throw (BadPaddingException) new BadPaddingException(e.getMessage()).initCause(e);
      }
     }
     return dectyptedData;
      
     }

    /**
     * Base64-decodes text, decrypts it as one RSA block and reads the plaintext as UTF-8, so the
     * input must encode a single 128-byte ciphertext. Exceptions are logged and rethrown; the
     * result is never the empty initial value on return.
     */
    public synchronized String decrypt(final String text, final java.security.PrivateKey key)
           throws Exception {
        String result = "";

        try {
            byte[] dectyptedText = decrypt(MyBase64.decode(text), key);
            result = new String(dectyptedText, "UTF8");
            if (( RMLogger.getInstance().getLogFlags() & 
                    RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                // only the length is logged, never the decrypted content
                RMLogger.getInstance().log(this, 
                      "Decrypted text length: " + result.length(), 
                       RMLogger.DEBUG_CAT_DEV_ONLY);
            }
        } catch (Exception e) {
        	if (( RMLogger.getInstance().getLogFlags() & 
        			RMLogger.DEBUG_CAT_WARN) != 0) {
                RMLogger.getInstance().log(this, 
                		"decrypt string - exception: " + 
                		e.getMessage() + "\n" + 
                		UsefulTools.getExceptionStackTrace(e), 
                		RMLogger.DEBUG_CAT_WARN);
        	}
            throw e;
        }


        return result;
    }


    /**
     * Builds a fresh 1024-bit RSA pair with the default provider; the size matters because the 128
     * and 117 byte block constants assume a 128-byte modulus.
     */
    public static KeyPair generateKey()
           throws NoSuchAlgorithmException {
        final KeyPairGenerator keyGen =
            KeyPairGenerator.getInstance(ENCRYPTION_ALGORITHM);

        keyGen.initialize(1024);

        return keyGen.generateKeyPair();
    }
    
   

    /**
     * Expects the Base64 text of a PKCS#8 encoded private key, the form PrivateKey.getEncoded
     * returns for RSA keys; KeyFactory throws on bytes that are not such a key.
     */
    public static PrivateKey getPrivateKeyFromString( final String key)
           throws Exception
       {
           final KeyFactory keyFactory = KeyFactory.getInstance( ENCRYPTION_ALGORITHM);
           final EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(MyBase64.decode( key));
           return keyFactory.generatePrivate( privateKeySpec);
       }

    /**
     * Expects the Base64 text of an X.509 SubjectPublicKeyInfo encoded key, the form
     * PublicKey.getEncoded returns, so a key written out that way and Base64-encoded comes back
     * through here.
     */
    public static PublicKey getPublicKeyFromString( final String key)
           throws Exception
       {
           final KeyFactory keyFactory =
            KeyFactory.getInstance(ENCRYPTION_ALGORITHM);
    	 final EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(MyBase64.decode( key));
         return keyFactory.generatePublic(publicKeySpec);
        
       }

    /**
     * Splits data into 117-byte pieces, encrypts each as its own block and lays the 128-byte
     * results end to end. Null returns null, an empty array is returned as is, and any exception
     * yields null rather than a throw.
     */
    public synchronized byte[] encryptBlocksWithPadding(final byte[] data, 
           final java.security.PublicKey key) {
        // Each block holds at most 117 data bytes, 11 bytes are used for padding
        if(data == null){
            return null;
        }
        if(data.length < 1){
            return data;
        }
        byte[] encryptedData = null;
        if (( RMLogger.getInstance().getLogFlags() & 
                RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
            RMLogger.getInstance().log(this, 
                  "encryptBlocksWithPadding - data.length: " + 
                   data.length, 
                   RMLogger.DEBUG_CAT_DEV_ONLY);
        }
        try {
            // Up to 117 bytes fit in one block, so only longer input is split; exactly 117 bytes
            // goes through a single encrypt.
            if (data.length > RSA_DATA_BLOCK_SIZE_WITHOUT_PADDING) {
                if (( RMLogger.getInstance().getLogFlags() & 
                        RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                    RMLogger.getInstance().log(this, 
                          "data.length > RSA_DATA_BLOCK_SIZE_WITHOUT_PADDING", 
                           RMLogger.DEBUG_CAT_DEV_ONLY);
                }
                //we have an array of data to be encrypted with rsa
                int quotient;
                int remainder;
                // Counts full pieces, and a non-zero remainder adds one more. For example, 300
                // bytes give 300 / 117 = 2 with remainder 66, so 3 blocks and 384 output bytes;
                // 234 bytes give exactly 2 blocks and 256 bytes.
                quotient = data.length / RSA_DATA_BLOCK_SIZE_WITHOUT_PADDING;
                
                if (( RMLogger.getInstance().getLogFlags() & 
                        RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                    RMLogger.getInstance().log(this, 
                          "quotient: " + quotient, 
                           RMLogger.DEBUG_CAT_DEV_ONLY);
                }
                if (quotient > 0) {
                    remainder = 
                            data.length % RSA_DATA_BLOCK_SIZE_WITHOUT_PADDING;
                    if (( RMLogger.getInstance().getLogFlags() & 
                            RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                        RMLogger.getInstance().log(this, 
                              "remainder: " + remainder, 
                               RMLogger.DEBUG_CAT_DEV_ONLY);
                        RMLogger.getInstance().log(this, 
                              "encryptBlocksWithPadding - " + 
                               "data.length: " + data.length + "  " + 
                               "quotient: " + quotient + "  " + 
                               "remainder: " + remainder, 
                               RMLogger.DEBUG_CAT_DEV_ONLY);
                    }
                    if (remainder > 0){
                        quotient++;
                    }
                } else {
                    quotient++;
                }
                // Sized at a full 128 bytes per piece, matching the fixed stride
                // decryptDataWithPadding reads with.
                encryptedData = new byte[(quotient* RSA_BLOCK_SIZE_WITH_PADDING)];
                if (( RMLogger.getInstance().getLogFlags() & 
                        RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                    RMLogger.getInstance().log(this, 
                          "encryptBlocksWithPadding - " + 
                           "encryptedData.length: " + 
                            encryptedData.length, 
                            RMLogger.DEBUG_CAT_DEV_ONLY);
                }
                //now we loop through the data and encrypt it
                for (int i = 0; i < quotient; i++) {
                    byte[] blockData = 
                        new byte[RSA_DATA_BLOCK_SIZE_WITHOUT_PADDING];
                    if (( RMLogger.getInstance().getLogFlags() & 
                            RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                        RMLogger.getInstance().log(this, 
                              "i*RSA_DATA_BLOCK_SIZE_WITHOUT_PADDING: " + 
                               i * RSA_DATA_BLOCK_SIZE_WITHOUT_PADDING, 
                               RMLogger.DEBUG_CAT_DEV_ONLY);
                    }
                    int srcLength;
                    // The last piece takes only what is left: for 300 bytes, i = 2 starts at
                    // offset 234 and copies 66 bytes.
                    if ((data.length - 
                        (i * RSA_DATA_BLOCK_SIZE_WITHOUT_PADDING)) > 
                        RSA_DATA_BLOCK_SIZE_WITHOUT_PADDING) {
                        srcLength = RSA_DATA_BLOCK_SIZE_WITHOUT_PADDING;
                    } else {
                        srcLength = 
                            (data.length - 
                             (i * RSA_DATA_BLOCK_SIZE_WITHOUT_PADDING));
                    }
                    // Allocated at the exact piece length, so a short last piece is encrypted
                    // without trailing zero bytes that decryption would return.
                    blockData = new byte[srcLength];
                   	System.arraycopy(data, 
                                     (i * RSA_DATA_BLOCK_SIZE_WITHOUT_PADDING), 
                                     blockData, 0, srcLength);
                    if (( RMLogger.getInstance().getLogFlags() & 
                            RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                        RMLogger.getInstance().log(this, 
                        "encryptBlocksWithPadding - i: " + i + 
                        " blockData.length: " + blockData.length, 
                         RMLogger.DEBUG_CAT_DEV_ONLY);
                    }
                    byte[] encryptedBlock = encrypt(blockData, key);
                    if (( RMLogger.getInstance().getLogFlags() & 
                            RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                        RMLogger.getInstance().log(this, 
                        "encryptBlocksWithPadding - " + 
                        "encryptedBlock.length: " + encryptedBlock.length, 
                         RMLogger.DEBUG_CAT_DEV_ONLY);
                    }
                    // Each ciphertext lands at offset i * 128; with a 1024-bit key every block's
                    // output is 128 bytes, so the blocks fill the buffer with no gaps.
                    System.arraycopy(encryptedBlock, 0, encryptedData, 
                                     (i * RSA_BLOCK_SIZE_WITH_PADDING), encryptedBlock.length);
                    if (( RMLogger.getInstance().getLogFlags() & 
                            RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                        RMLogger.getInstance().log(this, 
                              "encryptBlocksWithPadding - " + 
                               "encryptedData.length: " + 
                                encryptedData.length, 
                                RMLogger.DEBUG_CAT_DEV_ONLY);
                    }
                }
            } else {
                //we have a small amount less than one block size of data to encrypt
            	encryptedData = encrypt(data, key);
                if (( RMLogger.getInstance().getLogFlags() & 
                        RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                    RMLogger.getInstance().log(this, 
                          "encryptBlocksWithPadding - " + 
                           "toEncryptData < " + 
                           "RSA_DATA_BLOCK_SIZE_WITHOUT_PADDING - " + 
                           "encryptedData.length: " + encryptedData.length, 
                           RMLogger.DEBUG_CAT_DEV_ONLY);
                }
            }
        } catch (Exception e) {
            if (( RMLogger.getInstance().getLogFlags() & 
                    RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
                RMLogger.getInstance().log(this, 
                  "encryptBlocksWithPadding - exception: " + 
                  e.getMessage() + "\n" + 
                  UsefulTools.getExceptionStackTrace(e), 
                  RMLogger.DEBUG_CAT_DEV_ONLY);
            }
            // Partial output is dropped; callers only see null, and the exception is logged at the
            // developer category, not as a warning.
            encryptedData = null;
        }
        return encryptedData;
    }

/**
 * Runs doFinal on the shared cipher without calling init, so it uses whatever mode and key the
 * most recent encrypt or decrypt set, and data must fit one block. Null returns null and an empty
 * array is returned as is. Block-size or padding failures are logged at error level and give null.
 * If the cipher was never initialised, the IllegalStateException from doFinal is not caught here.
 */
public synchronized byte[] encryptDoFinal(final byte[] data) {
    byte[] encryptedData = null;
    if(data == null){
        return null;
    }
    if(data.length < 1){
        return data;
    }
    if (( RMLogger.getInstance().getLogFlags() & 
            RMLogger.DEBUG_CAT_DEV_ONLY) != 0) {
        RMLogger.getInstance().log(this, 
              "encryptBlocksWithPadding - data.length: " + 
               data.length, 
               RMLogger.DEBUG_CAT_DEV_ONLY);
    }
    try {
        encryptedData = m_Cipher.doFinal(data);
    } catch (IllegalBlockSizeException ise) {
        if (( RMLogger.getInstance().getLogFlags() & 
                RMLogger.DEBUG_CAT_ERROR) != 0) {
            RMLogger.getInstance().log(this, 
                  "Invalid block size\n" + 
                   UsefulTools.getExceptionStackTrace(ise), 
                   RMLogger.DEBUG_CAT_ERROR);
        }
    } catch (BadPaddingException bpe) {
        if (( RMLogger.getInstance().getLogFlags() & 
                RMLogger.DEBUG_CAT_ERROR) != 0) {
            RMLogger.getInstance().log(this, 
                  "Bad Padding\n" + 
                   UsefulTools.getExceptionStackTrace(bpe), 
                   RMLogger.DEBUG_CAT_ERROR);
        }
    }
    return encryptedData;
}
    /**
     * Backing field of getInstance, null until the first call creates the instance.
     */
    public static RSAEncryptionUtil myInstance = null;
    

}
