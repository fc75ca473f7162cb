package com.quatelin.mdcclient.framework.listitem;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.rms.RMSPersistableDO;
import com.quatelin.mdcclient.lib.utils.StringHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Canned Type List Item
 *
 */
public class CannedMessageListItem extends AbstractListItem implements
      RMSPersistableDO {

	/**
	 * mainAnchor is ignored. The key and text are stored unchecked, so a null sVal only fails
	 * later in toByteArray.
	 */
	public CannedMessageListItem(MainAnchorPoint mainAnchor, int sKey, String sVal) {
      key = sKey;
      value = sVal;
   }

   /**
    * Builds a CannedType object from its String, protocol representation.
    * @param sProtocolString Canned message List received from server
    */
   public CannedMessageListItem(MainAnchorPoint mainAnchor, String sProtocolString) {
      String fields[] = StringHelpers.split(sProtocolString, SEPARATOR, false);
      // A key that is not a decimal integer throws NumberFormatException out of the constructor.
      key   = Integer.parseInt(fields[0]);
      value = fields[1];
   }

   /**
    * Builds a CannedType object from its RMS representation.
    * @param serializedBytes RMS bytes.
    */
   public CannedMessageListItem(byte serializedBytes[]) {
      try {
       ByteArrayInputStream bais = new ByteArrayInputStream(serializedBytes);
      DataInputStream dis = new DataInputStream(bais);

      // Step 1:  Read the data back.
      key     = dis.readInt();
      // Reads back exactly what toByteArray wrote, in the same order; changing one side breaks
      // stored records.
      value   = dis.readUTF();

      dis.close();
      bais.close();
      } catch (java.io.IOException ioe) {
         // The failure is logged and swallowed. The object is still built, with key and value left
         // at whatever was read before the error.
         if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
            RMLogger.getInstance().log(this, "Caught IOException in BreakTypeListItem(byte[]).", RMLogger.DEBUG_CAT_WARN);
      }
   }

	public byte[] toByteArray() throws IOException {
	      // Step 1:  Serialize the data into the stream.
	      // Step 2:  Flush the stream.
	      // Step 3:  Fetch the object as a byte array.
	      // Open a Java byte array stream.
	      ByteArrayOutputStream baos = new ByteArrayOutputStream();

	      // Open a data stream for the ByteArrayOutputStream.
	      DataOutputStream dos = new DataOutputStream(baos);

	      // Adds all the serializable values to the stream.
	      dos.writeInt(key);
	      // writeUTF throws NullPointerException on a null value and UTFDataFormatException past
	      // 65535 encoded bytes.
	      dos.writeUTF(value);

	      // Close the data stream.
	      dos.close();
	      // Close the byte array stream.
	      baos.close();

	      // Returns a byte representation of the entire state of this canned message.
	      return baos.toByteArray();
	}

    /**
     * Returns a string description of the object for debug purposes
     */
    public String toString()
    {
    	return key + " - " + value;

    }

    /**
     * @see com.quatelin.mdcclient.framework.listitem.AbstractListItem#toProtocolString()
     */
    public String toProtocolString() {
        StringBuffer sb = new StringBuffer();

        // Build the components of this CannedType element.
        sb.append(key);
        // The key is appended in decimal, matching the Integer.parseInt in the protocol
        // constructor.
        sb.append(SEPARATOR);
        sb.append(value);

        return sb.toString();
    }
}
