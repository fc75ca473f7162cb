package com.quatelin.mdcclient.framework.listitem;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.rms.RMSPersistableDO;
import com.quatelin.mdcclient.lib.utils.StringHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class OutOfOrderReasonListItem extends AbstractListItem implements RMSPersistableDO {
	/**
	 * Unlike the other list items, this one takes no anchor argument.
	 */
	public OutOfOrderReasonListItem(int sKey, String sVal) {
      key = sKey;
      value = sVal;
   }
   
   /**
    * Builds a OutOfOrderReason object from its String, protocol representation.
    * @param sProtocolString Out-of-order reason List received from server.
    */
   public OutOfOrderReasonListItem(String sProtocolString) {
      String fields[] = StringHelpers.split(sProtocolString, SEPARATOR, false);
      // Invalid key text throws NumberFormatException to the caller.
      key   = Integer.parseInt(fields[0]);
      value = fields[1];
   }
   
   /**
    * Builds a OutOfOrderReason object from its RMS representation.
    * @param serializedBytes RMS bytes.
    */
   public OutOfOrderReasonListItem(byte serializedBytes[]) {
      try {
    	  ByteArrayInputStream bais = new ByteArrayInputStream(serializedBytes);
      DataInputStream dis = new DataInputStream(bais);

      // Step 1:  Read the data back.
      key     = dis.readInt();
      // The order must match toByteArray, int first then UTF; records stored earlier depend on it.
      value   = dis.readUTF();

      dis.close();
      bais.close();
      } catch (java.io.IOException ioe) {
         // The IOException is logged, not rethrown. Fields not yet read keep their defaults of 0
         // and null.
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
	      // Throws if value is null or its encoding exceeds 65535 bytes.
	      dos.writeUTF(value);
	      
	      // Close the data stream.
	      dos.close();
	      // Close the byte array stream.
	      baos.close();

	      // Returns a byte representation of the entire state of this out-of-order reason.
	      return baos.toByteArray();
	}
   
   /**
    * Returns a string description of the object for debug purposes
    */
   public String toString() {
      return "Key: " + key + " - " + value;
   }

   /**
    * @see com.quatelin.mdcclient.framework.listitem.AbstractListItem#toProtocolString()
    */
   public String toProtocolString() {
      StringBuffer sb = new StringBuffer();

      // Build the components of this OutOfOrderReason element.
      sb.append(key);
      // A value containing SEPARATOR would come back as extra fields when parsed again.
      sb.append(SEPARATOR);
      sb.append(value);

      return sb.toString();
   }
}
