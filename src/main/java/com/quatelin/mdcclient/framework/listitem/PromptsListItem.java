package com.quatelin.mdcclient.framework.listitem;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.rms.RMSPersistableDO;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 
 * Corresponds to an individual prompt on the list. This is a single prompt in the Prompt List.
 *  Note that the user's chosen value for this prompt is also in this object.
 *
 */
public class PromptsListItem extends AbstractListItem implements
      RMSPersistableDO {

   private String m_promptEnteredValue;
   private String[] m_ZubFields;
   private int m_SelectedComboBoxIndex;
   private String m_ExtractedValue;
   /**
    * Display options set by callers; not part of the protocol string or the byte array.
    */
   private int m_Options = 0;

   /**
    * Constructor allows manual creation of prompts (such as for devices that don't have prompts downloaded)
    */
	public PromptsListItem(MainAnchorPoint mainAnchor, int sKey, String sVal, int iFlags) {
      // Fields are stored as given; the anchor is not kept.
      key = sKey;
      value = sVal;
      flags = iFlags;
	}

   /**
    * Constructor that builds a PromptItem object from its String, protocol representation.
    * @param sProtocolString String
    */
   public PromptsListItem(MainAnchorPoint mainAnchor, String sProtocolString) {
      if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_DEV_ONLY) != 0)
         RMLogger.getInstance().log(this, "PromptsList - Protocol string: " + sProtocolString, RMLogger.DEBUG_CAT_DEV_ONLY);
      try {
         String fields[] = StringHelpers.split(sProtocolString, SEPARATOR, false);
         // A null split result leaves key 0, value null and flags 0.
         if (fields == null)
            return;

           // Build the components of this list item.
           key = Integer.parseInt(fields[0]);
           // The third field is parsed as hex, except "2001" to "2004", which all become flags 2.
           // For example "2003" gives 2, not 0x2003.
           value = fields[1];
           // flags : the server may send flag values as 20xx where xx is the original flag value.
           if (fields[2].compareTo("2001") == 0 || fields[2].compareTo("2002") == 0
                 || fields[2].compareTo("2003") == 0 || fields[2].compareTo("2004") == 0)
              flags = 2;
  
           else
              flags = Integer.parseInt(fields[2], 16);
            // Replaces m_ZubFields with the pieces of fields[1].
            checkForZubFields(fields);
      } catch (NumberFormatException e) {
         // On a bad key or flags value the error is logged, and fields already assigned are kept.
         if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
            RMLogger.getInstance()
                  .log(
                        this,
                        "PromptsList - parsing fields for protocol string: " + sProtocolString + " \n"
                              + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_WARN);
         e.toString();
      }
   }

   /**
    * Serializes this object to a byte stream for the archive.
    */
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
      dos.writeUTF(value);
      // Flags are written as an int; the entered value and zub fields are not stored.
      dos.writeInt(flags);

      // Close the data stream.
      dos.close();
      // Close the byte array stream.
      baos.close();

      // Returns a byte representation of the entire state of this prompt stream.
      return baos.toByteArray();
   }

   /**
     * Returns a string description of the object for debug purposes
     */

   public String toString()
   {
 
   	return "Key: " + key + " - " + value;
   }

   /**
     * @see com.quatelin.mdcclient.framework.listitem.AbstractListItem#toProtocolString()
     */
   public String toProtocolString() {
      StringBuffer sb = new StringBuffer();

      sb.append(key);
      sb.append(SEPARATOR);
      // Sends the entered answer, not the prompt text. Before any answer is set, this appends the
      // text "null".
      sb.append(m_promptEnteredValue);
      sb.append(SEPARATOR);
      // Flags are appended in decimal here, while the protocol constructor parses them as hex.
      sb.append(flags);

      return sb.toString();
   }

   public String enteredValueToProtocolString() {
      StringBuffer sb = new StringBuffer();

      // Build the components of this PromptItem element.
      sb.append(m_promptEnteredValue);
      sb.append(SEPARATOR);

      return sb.toString();
   }

   /**
    * Sets the string that was typed in or chosen for this prompt.
    * @param value String
    */
   public void setPromptEnteredValue(String value) {
      m_promptEnteredValue = value;
      if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
        // The low byte of flags selects the answer format, values 1 to 7; the switch only logs,
        // and only when bit 0x100 of the log flags is set.
        switch(flags & 0x00FF) {
           case 1 :
              RMLogger.getInstance()
                    .log(this , "m_proptType - PRMTYPE_ANSWERFORMAT_MONEY: dollars and cents.  note that inbound data is sent as cents only (no decimal).",
                          RMLogger.DEBUG_CAT_FLOW);
             break;
           case 2 :
             RMLogger.getInstance().log(this,"m_proptType - PRMTYPE_ANSWERFORMAT_NUMBER: non negative integer with explicit input from keyboard. ",
                    RMLogger.DEBUG_CAT_FLOW);
             break;
           case 3 :
             RMLogger.getInstance().log(this , "m_proptType - PRMTYPE_ANSWERFORMAT_ALPHANUM: alpha numeric",
                    RMLogger.DEBUG_CAT_FLOW);
             break;
           case 4 :
             RMLogger.getInstance().log(this , "m_proptType - PRMTYPE_ANSWERFORMAT_PICKLIST: dropdown-pick-list.",
                    RMLogger.DEBUG_CAT_FLOW);
             break;
           case 5 :
             RMLogger.getInstance().log(this , "m_proptType - PRMTYPE_ANSWERFORMAT_COUNTER: counter.",
                   RMLogger.DEBUG_CAT_FLOW);
             break;
           case 6 :
               RMLogger.getInstance().log(this , "m_proptType - PRMTYPE_ANSWERFORMAT_PICKBTNS: radio buttons.",
                     RMLogger.DEBUG_CAT_FLOW);
               break;
           case 7 :
              RMLogger.getInstance().log(this , "m_proptType - PRMTYPE_ANSWERFORMAT_SIGNATURE: signature collection",
                    RMLogger.DEBUG_CAT_FLOW);
       }
     }
   }

   /**
    * Stores the index chosen in a combo box together with the value chosen for this prompt.
    *
    * @param selectedIndex int
    * @param value String
    */
   public void setPromptChosenComboBox(int selectedIndex, String value) {
      // Sets the entered value without the format logging done in setPromptEnteredValue.
      m_SelectedComboBoxIndex = selectedIndex;
      m_promptEnteredValue = value;
   }

   /**
    * Returns the string entered or picked for this prompt.
    * @return String
    */
   public String getPromptEnteredValue() {
      return m_promptEnteredValue;
   }

   /**
    * Removes the entered value from the entry so that another value can be entered.
    */
   public void clearPromptEnteredValue() {
      // Clears to "", not null, so toProtocolString then sends an empty answer.
      m_promptEnteredValue = "";
   }


   /**
    * Splits the value protocol field by tab and stores the result as the zub fields.
    */
   private void checkForZubFields(String[] fields) {
      String[] zubFields = getZubFields(fields[1]);

      m_ZubFields = zubFields;
   }

   /**
    * Splits the tab-separated field; the 0th element becomes the extracted value and the rest the zub fields.
    * @param field String containing the prompt attributes
    * @return String[]
    */
   public String[] getZubFields(String field) {
      if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
         RMLogger.getInstance().log(this, "getZubFields - field: " + field,
               RMLogger.DEBUG_CAT_FLOW);
       // The 0th element is a prompt and the rest I'll represent as data items.
       String[] zubFields = (field == null) ? null : StringHelpers.split(field, '\t', false);
       if (zubFields == null)
          zubFields = new String[0];
       if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
          RMLogger.getInstance().log(this, "getZubFields.length: " + zubFields.length,
                RMLogger.DEBUG_CAT_FLOW);
       if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) { 
          for (int i = 0; i < zubFields.length; i++)
             RMLogger.getInstance().log(this, "getZubFields: " + i + zubFields[i],
                   RMLogger.DEBUG_CAT_FLOW);
       }
       // Element 0 is dropped from the stored array. For example "Color\tRed\tBlue" gives zub
       // fields {"Red","Blue"} and extracted value "Color".
       m_ZubFields = new String[Math.max(zubFields.length - 1, 0)];

       for (int i=1; i < zubFields.length; i++)
          m_ZubFields[i-1] = zubFields[i];

       if (zubFields.length > 0)
          m_ExtractedValue = zubFields[0];
       if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
          RMLogger.getInstance().log(this, "m_ExtractedValue: " + m_ExtractedValue,
                RMLogger.DEBUG_CAT_FLOW);

        // Overwrites any zub fields set by the protocol constructor.
        return m_ZubFields;
   }

   /**
    * Returns the stored zub fields.
    * @return String[]
    */
   public String[] getZubFields() {
      return m_ZubFields;
   }

   /**
    * Returns the index into the prompt list that generated the prompt that was chosen.  Note that
    * this is an optional value.
    * @return index into owner combo box text field that owns this prompt
    */
   public int getSelectedComboIndex() {
      return m_SelectedComboBoxIndex;
   }

   public String getExtractedValue() {
      // Parsed lazily from value on first use; later calls reuse the result once it is non-null.
      if (m_ExtractedValue == null)
         getZubFields(value);
      return m_ExtractedValue;
   }

   /**
    * The options field can be used to store additional display properties for a prompt.
    * @param options - The options specified for this field
    */
   public void setOptions(int options) {
      m_Options = options;
   }

   public int getOptions( ) {
      return m_Options;
   }

   /**
    * Returns a representation of this object that can be used to write to the log file.
    * @return String
    */
   public String toLogString() {
      return "Key: " +key+ ", Prompt Entered: " +m_promptEnteredValue+ ", Flags: " +flags;
   }

   /**
    * This method represents a simple string description of the object for debug purposes.
    * @return String
    */
   public String toSimpleString() {
      return "\n    Key: " +key+ ", \n    Value: " +value+ ", \n    Flags: " +flags;
   }
}
