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
 * BreakTypeListItem
 *
 */
public class BreakTypeListItem extends AbstractListItem implements
      RMSPersistableDO {

   /**
    * Stores the pair as given and does not keep mainAnchor. A null sVal is accepted here, but
    * toByteArray then throws NullPointerException from writeUTF.
    */
   public BreakTypeListItem(MainAnchorPoint mainAnchor, int sKey, String sVal) {
      key = sKey;
      value = sVal;
   }

   /**
    * Builds a BreakType object from its String, protocol representation.
    * @param sProtocolString Break type List received from server
    */
   public BreakTypeListItem(MainAnchorPoint mainAnchor, String sProtocolString) {
      String fields[] = StringHelpers.split(sProtocolString, SEPARATOR, false);
      // A non-numeric key throws NumberFormatException straight to the caller; nothing here
      // catches it.
      key   = Integer.parseInt(fields[0]);
      value = fields[1];
   }

   /**
    * Builds a BreakType object from its RMS representation.
    * @param serializedBytes RMS bytes.
    */
   public BreakTypeListItem(byte serializedBytes[]) {
      try {
       ByteArrayInputStream bais = new ByteArrayInputStream(serializedBytes);
      DataInputStream dis = new DataInputStream(bais);

      // Step 1:  Read the data back.
      key     = dis.readInt();
      // The read order must match toByteArray: an int key, then a modified-UTF value.
      value   = dis.readUTF();

      dis.close();
      bais.close();
      } catch (java.io.IOException ioe) {
         // The exception is only logged. On truncated input, fields read before the failure are
         // kept and the rest stay at 0 or null.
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
	      // writeUTF throws UTFDataFormatException if the encoded value is longer than 65535
	      // bytes.
	      dos.writeUTF(value);

	      // Close the data stream.
	      dos.close();
	      // Close the byte array stream.
	      baos.close();

	      // Returns a byte representation of the entire state of this break type.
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

        // Build the components of this BreakType element.
        sb.append(key);
        // This is the layout the protocol constructor parses. A value that itself holds SEPARATOR
        // would split into extra fields when parsed.
        sb.append(SEPARATOR);
        sb.append(value);

        return sb.toString();
    }
}
