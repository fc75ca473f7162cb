package com.quatelin.mdcclient.permanentstorage.device;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.RMSerialize;
import com.quatelin.mdcclient.lib.utils.RSAEncryptionUtil;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.lib.enumerations.RMSerializeEnum;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

/**
 * This abstract class allows implementing classes to have methods that read and write encrypted data to the Android SDCard.  Usage of the helper
 * classes is as follows: 
 * 1. Get a reference to the singleton instance of MainAnchorPoint
 * 2. Construct implementing classes with MainAnchorPoint, filepath for the file, filename of the file, and a unique ID for the message type
 * 3. Use implemented write() message to write simple, non-delimited messages to the store
 */
public abstract class SDCardHelper 
{
	protected MainAnchorPoint m_AnchorPt;		//anchor holding the private/public keys 
	protected String m_FilePath; 				//path to the file
	protected String m_FileName;				//name of the file 
	protected String m_Charset; 				//charset used to decode the stored bytes 
	protected int m_Type; 				//reference number used by Store, configured by some implementing class
	protected char m_Delimeter; 		//delimeter that separates arguments by some implementing class
	protected int m_NumElements; 		//number of elements to expect as output by some implementing class
	
    /**
	 * Constructor.
	 * @param anchor anchor point with keys for encryption/decryption. 
	 * @param filepath the path to the storage file. 
	 * @param filename the filename of the storage file to read from. 
	 * @param typeConfig the unique message type identifier for Derived classes
	 * @param delimiter the delimiter used to parse message output by Derived classes
	 * @param numElements the number of data fields expected as output from Derived classes
     */
	public SDCardHelper(MainAnchorPoint anchor, String filepath, String filename, int typeConfig, char delimiter, int numElements)
	{
		m_AnchorPt = anchor;
		m_FilePath = filepath;
		m_FileName = filename;
		m_Type = typeConfig;
		m_Delimeter = delimiter;
		m_NumElements = numElements;
		// Subclasses may overwrite m_Charset after this call, and read decodes the decrypted bytes
		// with whatever value it holds at that point.
		m_Charset = MainAnchorPoint.getCharset(); 
	}

	/**
	 * Attempts to write the message to storage.  This one should only be called by implementing classes
	 * that want to save data beyond the application being running. 
	 * @param msg string message to output. 
	 * @return true for a successful file operation, false if the * file operation was not successful.
	 */
	public synchronized boolean write(final String msg)
	{		
		RMLogger.getInstance().f(this,"writing message: " + msg );
		// RMSerialize is a shared instance that every helper points at its own file, so setFile
		// runs at the start of each operation, which holds the instance until it is done.
		synchronized (RMSerialize.getInstance())
		{
			RMSerialize rmser = RMSerialize.getInstance().setFile(m_FilePath,m_FileName);
			byte[] curr = rmser.readEntry(m_Type);
			byte[] arr = RSAEncryptionUtil.getInstance().encryptBlocksWithPadding(msg.getBytes(), m_AnchorPt.getConfigData().getPublicKey());		
			if( curr != null && arr == curr )
			{
				if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0 )
					RMLogger.getInstance().log(this, "write was called for type " + m_Type + " but the information is the same.", RMLogger.DEBUG_CAT_FLOW);
				return true;
			}
			if( arr != curr )
			{
				if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0 )
				    RMLogger.getInstance().log(this, "write was called for type " + m_Type +
						    " and the current information needs to be replaced.", RMLogger.DEBUG_CAT_FLOW);
				// Removing before appending makes write replace the entry for m_Type, unlike append,
				// which adds another one.
				rmser.removeEntry(m_Type); // remove the current entry
			}
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0 )
				RMLogger.getInstance().log(this, "writing type " + m_Type + " to config file.",RMLogger.DEBUG_CAT_FLOW);
			// Only the outcome of the append is returned; the result of the remove above is not
			// reported.
			return rmser.appendEntry(m_Type, arr);
		}
	}
	/**
	 * Append the message to storage. 
	 * @param msg string message to append. 
	 * @return true for a successful file operation, false otherwise.
	 */
	public synchronized boolean append(final String msg)
	{		
		synchronized (RMSerialize.getInstance())
		{
			RMSerialize rmser = RMSerialize.getInstance().setFile(m_FilePath,m_FileName);
			// No existing entry is read or removed here, so repeated calls add further entries of the
			// same type.
			byte[] arr = RSAEncryptionUtil.getInstance().encryptBlocksWithPadding(msg.getBytes(), m_AnchorPt.getConfigData().getPublicKey());		
			return rmser.appendEntry(m_Type, arr);
		}
	}
	/**
	 * Write the byte array passed to storage based on the instantiation values
	 * @param msg byte array to be written to storage 
	 * @return true for a successful file operation, false if the * file operation was not successful.
	 */
	public synchronized boolean write( byte[] msg )
	{
		synchronized (RMSerialize.getInstance())
		{
			RMSerialize rmser = RMSerialize.getInstance().setFile(m_FilePath,m_FileName);
			byte[] curr = rmser.readEntry(m_Type);
			// This overload encrypts the given bytes as they are, with no string-to-bytes conversion.
			byte[] arr = RSAEncryptionUtil.getInstance().encryptBlocksWithPadding(msg, m_AnchorPt.getConfigData().getPublicKey());		
			if( curr != null && arr == curr )
			{
				if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0 )
					RMLogger.getInstance().log(this,"write was called for type " + m_Type + " but the information is the same.",RMLogger.DEBUG_CAT_FLOW);
				return true;
			}
			if( arr != curr )
			{
				if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0 )
				    RMLogger.getInstance().log(this,"write was called for type " + m_Type +
				    		" and the current information needs to be replaced." , RMLogger.DEBUG_CAT_FLOW);
				// This is the same replace step as in the String overload.
				rmser.removeEntry(m_Type); // remove the current entry
			}
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0 )
				RMLogger.getInstance().log(this,"writing type " + m_Type + " to config file.",RMLogger.DEBUG_CAT_FLOW);
			return rmser.appendEntry(m_Type, arr);
		}
	}
    
	/**
	 * Attempts to read the message from storage. 
	 * @return an array of Strings split by the delimiter that is provided as an implementation detail by Derived classes
	 */
	public String[] read()
	{
		byte[] tmp;
		synchronized (RMSerialize.getInstance())
		{
			RMSerialize rmser = RMSerialize.getInstance().setFile(m_FilePath,m_FileName);
			// A missing or empty entry for m_Type yields null, not an empty array.
			tmp = rmser.readEntry(m_Type);
		}
        if ((tmp == null) || (tmp.length == 0))
        {
        	if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0 )
                RMLogger.getInstance().log(this, "read for type " + m_Type + " returned null or empty.", RMLogger.DEBUG_CAT_FLOW);
            return null;
        }
		
        /* 
         * cut off the last element of the byte array before passing it 
         * to the decryption. 
         */
        byte[] msg = new byte[tmp.length - 1];
        // The last stored byte is left out of decryption, so a 129-byte entry passes 128 bytes on.
        // A one-byte entry leaves nothing, and the check below returns null.
        System.arraycopy(tmp, 0, msg, 0, msg.length);
		
        if (msg.length == 0)
        {
        	if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0 )
                RMLogger.getInstance().log(this, "Message type 0x" + Long.toHexString(m_Type) + " returned null or empty for " + m_FilePath , RMLogger.DEBUG_CAT_WARN);
            return null;
        }
        
        String message = "";
		try 
		{
			byte[] data = RSAEncryptionUtil.getInstance().decryptDataWithPadding(msg, m_AnchorPt.getConfigData().getPrivateKey() );
			if ( data == null ) 
			{
				if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0 )
                    RMLogger.getInstance().log(this, "read for type " + m_Type + " data is null", RMLogger.DEBUG_CAT_FLOW);
				return null;
			}
			else
			{
				if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0 )
                    RMLogger.getInstance().log(this,"read for type " + m_Type + " data not null",RMLogger.DEBUG_CAT_FLOW);
			}
			// For the logon response helper m_Charset is US-ASCII; other helpers use the anchor's
			// charset.
			message = new String( data, m_Charset ); 
		} 
		catch (UnsupportedEncodingException e1) 
		{
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0 )
				RMLogger.getInstance().log(this, "Failed to create new string from byte array",RMLogger.DEBUG_CAT_ERROR);
			e1.printStackTrace();
			return null;
		}
		catch (BadPaddingException e2) 
		{
			/*
			 * the stored entry could not be decrypted, so it is removed 
			 */
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0 )
				RMLogger.getInstance().log(this, "caught bad padding exception, removing bad padding",RMLogger.DEBUG_CAT_WARN);
			e2.printStackTrace();
			// An entry that fails the padding check is removed for this type, so later reads do
			// not try to decrypt it again.
			delete(); 
			return null;
		}
		catch( Exception e3 )
		{
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0 )
				RMLogger.getInstance().log(this,"Unexpected exception caught\n" + UsefulTools.getExceptionStackTrace(e3),RMLogger.DEBUG_CAT_ERROR);
			return null;
		}
		
		if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0 )
            RMLogger.getInstance().log(this,"read for type " + m_Type + " m_NumElements=" + m_NumElements + ";m_Delimeter='" + m_Delimeter + "'",RMLogger.DEBUG_CAT_FLOW);
        
        // Zero elements means any number of fields is accepted without a count check.
        if (m_NumElements == 0)
            return StringHelpers.split(message, m_Delimeter,false);
        
        // A NUL delimiter or a negative count returns the whole message as a single element,
        // without splitting.
        if (m_Delimeter == (char) 0 || m_NumElements < 0)
        {
            return new String[]{message};
        }

        String[] data = StringHelpers.split(message, m_Delimeter,false);
        
        // A field count that differs from m_NumElements makes the entry count as unreadable.
        if(data.length != m_NumElements && m_NumElements > 0)
        {
        	if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0 )
        	{
	            RMLogger.getInstance().log(this,"Read returned unexpected message: " + Arrays.toString(msg),RMLogger.DEBUG_CAT_ERROR);
	            RMLogger.getInstance().log(this,"Expected " + m_NumElements + " number of items but received " + data.length,RMLogger.DEBUG_CAT_ERROR);
        	}
	                                                          	
            // This loop only logs the fields that were parsed; indexes past data.length log
            // nothing.
            for(int i = 0, length = Math.max(data.length, m_NumElements); i < length; ++i)
            {
            	if( i < data.length )
            	{
	                if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0 )
	                	RMLogger.getInstance().log(this,"settingsData[" + i + "]:" + data[i], RMLogger.DEBUG_CAT_ERROR );
	                else if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0 )
	                	RMLogger.getInstance().log(this,"settingsData[" + i + "]: null", RMLogger.DEBUG_CAT_ERROR );
            	}
            }
        		// TYPE_CONFIG is the only exception, so a mismatched but non-empty result is still
        		// returned for it.
        		if (m_Type == RMSerializeEnum.TYPE_CONFIG && data.length > 0)
        		{
        			return data;
        		}
            return null;
        }
        return data;
	}
	
	/**
	 * Reads each of the given types from storage, leaving the last one set as the current type. 
	 * @return the first element read for each type, or null where nothing was read
	 */
	public String[] readTypes( int[] types )
	{
		// Slots stay null for types whose read returned null. An empty types array returns an
		// empty array and leaves m_Type unchanged.
		String[] ret = new String[types.length];
		
		for( int i = 0; i < types.length; i++ )
		{
			// setType changes m_Type for good, so after this loop the helper reads, writes and
			// deletes the last type in the array.
			setType(types[i]);
			String[] readType = read();
			if( readType != null)
				ret[i] = readType[0];
		}
		
		return ret;
	}
	
	/**
	 * Attempts to delete the message from storage. 
	 * @return a boolean value representing the success of the delete
	 */
	public boolean delete()
	{
		if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0 )
			RMLogger.getInstance().log(this,"deleting type " + m_Type,RMLogger.DEBUG_CAT_ERROR);
		// This removes only the entry for the current m_Type, and readTypes and setType change
		// which entry that is.
		synchronized (RMSerialize.getInstance())
		{
			return RMSerialize.getInstance().setFile(m_FilePath, m_FileName).removeEntry(m_Type);
		}
	}
	
	/**
	 * Sets the type of the class to read
	 * 
	 * @param Type the message type identifier
	 */
	public void setType(int Type)
	{
		m_Type = Type;
	}
	
	/**
	 * Gets the type of the class being used to read
	 * 
	 * @return the message type identifier
	 */
	public int getType()
	{
		return m_Type;
	}
}
