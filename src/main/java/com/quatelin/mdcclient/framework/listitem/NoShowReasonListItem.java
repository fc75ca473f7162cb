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

public class NoShowReasonListItem extends AbstractListItem implements RMSPersistableDO {
	/**
	 * Plain holder built from a key and text; the anchor argument is not stored.
	 */
	public NoShowReasonListItem(MainAnchorPoint mainAnchor, int sKey, String sVal) {
      key = sKey;
      value = sVal;
   }

   /**
    * Builds a NoShowReason object from its String, protocol representation.
    * @param sProtocolString No-show reason List received from server.
    */
   public NoShowReasonListItem(MainAnchorPoint mainAnchor, String sProtocolString) {
      String fields[] = StringHelpers.split(sProtocolString, SEPARATOR, false);
      // NumberFormatException from a bad key is not caught here.
      key   = Integer.parseInt(fields[0]);
      value = fields[1];
   }
   
   /**
    * Builds a NoShowReason object from its RMS representation.
    * @param serializedBytes RMS bytes.
    */
   public NoShowReasonListItem(byte serializedBytes[]) {
      try {
    	  ByteArrayInputStream bais = new ByteArrayInputStream(serializedBytes);
      DataInputStream dis = new DataInputStream(bais);

      // Step 1:  Read the data back.
      key     = dis.readInt();
      // Must mirror toByteArray: writeInt(key), then writeUTF(value). Adding a field means
      // changing both in the same order.
      value   = dis.readUTF();

      dis.close();
      bais.close();
      } catch (java.io.IOException ioe) {
         // Only logged; a partly read record leaves value null or key 0 without any signal to the
         // caller.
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
	      // value must be non-null and encode to at most 65535 bytes, or writeUTF throws.
	      dos.writeUTF(value);
	      
	      // Close the data stream.
	      dos.close();
	      // Close the byte array stream.
	      baos.close();

	      // Returns a byte representation of the entire state of this no-show reason.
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

      // Build the components of this NoShowReason element.
      sb.append(key);
      // The output matches what the protocol constructor expects back.
      sb.append(SEPARATOR);
      sb.append(value);

      return sb.toString();
   }
}
