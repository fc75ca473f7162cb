/*
 * Parses an incoming response by splitting at SOX into a header and the message text, and can
 * store that text on disk. writeToFile appends a comma and the current time in milliseconds,
 * encrypts the result with the public key from the configuration, and writes the ciphertext to the
 * path the anchor supplies. formatMessage produces no output.
 */
package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.RSAEncryptionUtil;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

import java.io.File;
import java.io.FileOutputStream;

public class PasswordResponseMessage extends AbstractMessage
{

    public PasswordResponseMessage(String message)
    {
        String[] msgParts; // for protocol and data segments

        msgParts = StringHelpers.split(message,
                MessageFormatter.SOX_StartOfInfo, false);
        m_HeaderInfo = new HeaderInfo(msgParts[0]);
        m_Message = msgParts[1];
        init();
    }

    @Override
    protected void init()
    {
        bRequiresImmediateSend = false;
        bRequiresResponse = false;
        // Only an ACK is expected; the response is neither sent immediately nor answered.
        bRequiresACK = true;
    }
    
    public void writeToFile()
    {
        try
        {
            File file = new File(MainAnchorPoint.getExternalSerialPSW());
            
            // Example: message "abc" becomes "abc," followed by the millisecond timestamp; the
            // no-argument getBytes encodes with the platform default charset.
            String encryptText = (m_Message + "," + System.currentTimeMillis());
            
            byte[] encryptedBytes = 
                RSAEncryptionUtil.getInstance().encryptBlocksWithPadding(encryptText.getBytes(), MainAnchorPoint.getAnchor().getConfigData().getPublicKey());
            
            // Opening the stream this way overwrites the file, so each call replaces the previous
            // content.
            FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
            try
            {
            
            fos.write(encryptedBytes);            
            }
            finally
            {
                // Closing in finally releases the file even when the write fails.
                fos.close();
            }
            
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
                RMLogger.getInstance().log(this, "Wrote Password Response Message to file",
                        RMLogger.DEBUG_CAT_FLOW);
                                    
        }
        catch (Exception e)
        {
            // Failures, including encryption errors, are logged as warnings and not rethrown, so
            // the caller cannot tell whether the file was written.
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0L)
                RMLogger.getInstance().log(this, "Couldn't write Password Response Message to file.\n" + UsefulTools.getExceptionStackTrace(e),
                        RMLogger.DEBUG_CAT_WARN);
        }
    }
    
    @Override
    public String formatMessage()
    {
        return "";
    }
    
    private String m_Message;
}
