package com.quatelin.mdcclient.framework.listitem;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.rms.RMSPersistableDO;
import com.quatelin.mdcclient.lib.utils.StringHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * PaymentTypeListItem
 * 
 */
public class PaymentTypeListItem extends AbstractListItem implements RMSPersistableDO {
   /**
    * Result codes of a card swipe. Failures are negative and successes positive.
    */
   public final static class SwipeCodes {
      /**
       * Indicates the reader was unable to operate correctly.
       */
      public final static int FAIL_CONNECT_READER = -1;

      /**
       * Indicates the card can be read but it contains bad data that will
       * prevent further processing.
       */
      public final static int FAIL_BAD_DATA = -2;

      /**
       * Indicates the card has data on it but the data does not match the
       * regex expression for valid data.
       */
      public final static int FAIL_REGEX = -3;
      
      /**
       * Unknown exception.
       */
      public final static int FAIL_UNKNOWN = -9;
      
      /**
       * Indicates that a swipe was successful and will be manually submitted by
       * the driver.
       */
      public final static int SUCCESS_MANUAL = 1;

      /**
       * Indicates a swipe was process but then the driver decided not to use it
       * and manually submitted the payment type.
       */
      public final static int SUCCESS_MANUAL_AFTER_SWIPE = 2;

      /**
       * Indicates that the track was read successfully and the data slurped.
       */
      public final static int SUCCESS_SWIPE = 3;
   }

   /**
    * Indicates that the transaction amount must be specified by the driver.
    */
   public final static int AMOUNT_REQUIRED = 0x0001;

   /**
    * Bits 8 to 11 of flags. isCount treats exactly 0x100 (IS_INTEGER) in this range as a counting
    * type.
    */
   public final static int MULTIPASS_MASK = 0x0F00;

   /**
    * Bits 12 to 15 of flags, which hold HAS_ACCOUNT (0x1000) and IS_NFC_ALLOWED (0x2000).
    */
   public final static int ACCOUNT_MASK = 0xF000;

   /**
    * Indicates that the transaction requires a non-zero amount.
    */
   public final static int ENFORCE_NON_ZERO_FARE = 0x0002;

   /**
    * Indicates that the transaction should be coagulated and then
    * archived as a special entity.
    */
   public final static int IS_COAGULATED = 0x0004;

   /**
    * Indicates that the payment type requires an account number to be set.
    */
   public final static int ACCOUNT_NUMBER_REQ = 0x0008;

   /**
    * Indicates the user can swipe a physical card to read information for
    * this payment type.
    */
   public final static int IS_SWIPE_AVAILABLE = 0x0010;

   /**
    * Indicates the user must swipe the card for the transaction to be valid.
    */
   public final static int IS_SWIPE_REQUIRED = 0x0020;

   /**
    * Indicates the payment type is an insufficient funds type.
    */
   public final static int IS_INSUFFICIENT_FUNDS = 0x0040;

   /**
    * Indicates that this payment type is a non-monetary valued payment type
    * (e.g. a free transfer, pass or other value).
    */
   public final static int IS_FREE_TYPE = 0x0080;

   /**
    * Indicates that this payment type's balance should be an integer value.
    */
   public final static int IS_INTEGER = 0x0100;

   /**
    * Indicates that this payment type has an account associated with it.
    */
   public final static int HAS_ACCOUNT = 0x1000;

   /**
    * Indicates that this payment type allows NFC to authorize sales.
    */
   public final static int IS_NFC_ALLOWED = 0x2000;

   /**
    * Marker value for "ultimate" multiPasses.
    */
   public final static String ULTIMATE_PASS = "*";

   /**
    * Index into the array for the transaction amount.
    */
   public final static int ATTR_AMOUNT = 0;

   /**
    * Index into the array for the track number of the swipe.
    */
   public final static int ATTR_TRACK_NUMBER = 1;

   /**
    * Index into the array for the REGEX of the swipe.
    */
   public final static int ATTR_REGEX = 2;

   /**
    * Index into the array for the raw card data from the swipe.
    */
   public final static int ATTR_CARD_DATA = 3;

   /**
    * Index into the array for the extra validation REGEX.
    */
   public final static int ATTR_VALIDATION_REGEX = 4;

   /**
    * Index into the array for the error message shown when validation fails.
    */
   public final static int ATTR_VALIDATION_ERROR_MSG = 5;

   /**
    * Index into the array for the descriptor of the ID field.
    */
   public final static int ATTR_ID_FIELD_DESCRIPTOR = 6;

   /**
    * Holds the String attributes of the payment type with indices as defined
    * in the ATTR_xxx section.
    */
   protected String attrs[];

   /**
    * Starts as "" so getSubtypeString returns an empty string, not null, when the name has no ";".
    */
   private String subtype = "";

   /**
    * Set only by the protocol constructor.
    */
   MainAnchorPoint m_AnchorPt;
   /**
    * Builds a PaymentTypeListItem object from its String, protocol
    * representation.
    */
   public PaymentTypeListItem(MainAnchorPoint mainAnchor, String sProtocolString) {
      // Only NumberFormatException is caught. Fields assigned before the failing parse are kept,
      // and flags stays 0 if its field is not hex.
      try {
         m_AnchorPt = mainAnchor;

         String fields[] = StringHelpers.split(sProtocolString, SEPARATOR, false);

         // Build the components of this list item.
         key = Integer.parseInt(fields[0]);
         // value keeps the whole name, including any ";subtype" part.
         value = fields[1];
 
         // parse out the subtype of the payment type
         if (fields[1].contains(";")) {
            // The text after the first ";" becomes the subtype, e.g. "Card;Visa" gives subtype
            // "Visa" while value stays "Card;Visa".
            String[] subfields = fields[1].split(";", -1);
            this.subtype = subfields[1];
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
               RMLogger.getInstance().log(this, "PaymentTypeListItem- subtype parsed: " + subfields[0] + " of subtype " + subtype,
                  RMLogger.DEBUG_CAT_FLOW);
         } 

         
         // The third field is hex. For example "1011" gives 0x1011, which is HAS_ACCOUNT,
         // IS_SWIPE_AVAILABLE and AMOUNT_REQUIRED.
         flags = Integer.parseInt(fields[2], 16);

         if (fields.length > 3) {
            // The optional fourth field holds the attributes separated by tabs, in ATTR_xxx index
            // order. attrs stays null when it is absent.
            String[] zubFields = StringHelpers.split(fields[3], '\t', false);
            if (zubFields != null && zubFields.length > 0) {
               attrs = zubFields;
            }
         }

           if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
              RMLogger.getInstance().log(this, "PaymentTypeListItem- parsing fields: " + sProtocolString,
                 RMLogger.DEBUG_CAT_FLOW);

      } catch (NumberFormatException e) {
         if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
            RMLogger.getInstance().log(this, "PaymentTypeListItem- parsing fields: " + e.toString(), RMLogger.DEBUG_CAT_WARN);
         e.printStackTrace();
      } 
   }
   
   public boolean hasAccount() {
	     // True only when bit 0x1000 is set; the extra masks do not change the result.
	     return (this.flags & flags & ACCOUNT_MASK & HAS_ACCOUNT) != 0;   
   } 
  
   
   /**
    * Returns true if the NFC bit of the account flags is set.
    */
   public boolean isNFCAllowed() {
	     // True only when bit 0x2000 is set.
	     return (this.flags & flags & ACCOUNT_MASK & IS_NFC_ALLOWED) != 0;
   } 

   /**
    * Returns a single attribute of the payment type based upon the value passed
    * into this field. Values can be retrieved by using the ATTR_xxx indices
    * defined in this class.
    * 
    * @param index the index of the attribute to get.
    * @return the attribute specified by INDEX or null if the attribute cannot
    *         be found. If the attribute wasn't set in the creation of the
    *         object, it will still return null; therefore you should check
    *         for null before performing operations on this object.
    */
   public String getAttr(int index) {
      String p = null;

      if (attrs != null) {
         // An index past the end gives null instead of throwing. A negative index is not guarded.
         if (index < attrs.length) {
            p = attrs[index];
         }
      } else {
         p = null;
      }

      return p;
   }

   /**
    * Gets the array for the attributes associated with this object.
    * 
    * @return the array of attributes initialized in the creation of this
    *         object. If nothing was initialized, null is returned.
    */
   public String[] getAttrs() {
      // Returns the stored array itself, so changes made by the caller show up in this item.
      return attrs;
   }

   /**
    * Sets the attributes when the attributes are initialized locally after
    * the creation of this object. If this object was created with a set of
    * attributes, they WILL BE DESTROYED and replaced with the values in the
    * array passed to this method.
    * 
    * @param attrs the attributes to set in this object.
    */
   public void setAttrs(String[] attrs) {
      // Keeps the caller's array reference, and null is accepted. toByteArray does not write
      // attrs.
      this.attrs = attrs;
   }

   /**
    * Returns the transaction amount that must be recorded if paying with this
    * attribute. This value may be null.
    * 
    * @return the amount or null if it is not set.
    */
   public String getAttrAmount() {
      String p = null;

      // getAttr does the real bounds check, so a short array still yields null.
      if (attrs != null && attrs.length >= ATTR_AMOUNT) {
         p = getAttr(ATTR_AMOUNT);
      }

      return p;
   }

   /**
    * Returns the track number associated with the transaction if the transaction
    * is a swipe.
    * 
    * @return the track number or null if it is unset.
    */
   public String getAttrSwipeTrackNumber() {
      String p = null;

      // Swipe attributes return null unless IS_SWIPE_AVAILABLE is set, even when attrs holds them.
      if (isSwipeAllowed() == true) {
         if (attrs != null && attrs.length >= ATTR_TRACK_NUMBER) {
            p = getAttr(ATTR_TRACK_NUMBER);
         }
      }

      return p;
   }

   /**
    * Returns the REGEX for the swipe data associated with the transaction
    * if the transaction is a swipe.
    * 
    * @return the REGEX or null if it is unset.
    */
   public String getAttrRegex() {
      String p = null;

      if (isSwipeAllowed() == true) {
         if (attrs != null && attrs.length >= ATTR_REGEX) {
            p = getAttr(ATTR_REGEX);
         }
      }

      return p;
   }

   /**
    * Returns the raw card data associated with the swipe portion of the
    * transaction if the transaction is a swipe.
    * 
    * @return the raw card data or null if it is unset.
    */
   public String getAttrRawCardData() {
      String p = null;

      if (isSwipeAllowed() == true) {
         if (attrs != null && attrs.length >= ATTR_CARD_DATA) {
            p = getAttr(ATTR_CARD_DATA);
         }
      }

      return p;
   }

   /**
    * Returns the extra account validation string if a value was provided.
    * 
    * @return the extra validation string or null if no RegEx checking is
    *         required.
    */
   public String getAttrValidationRegex() {
      String p = null;

      if (attrs != null && attrs.length >= ATTR_VALIDATION_REGEX) {
         p = getAttr(ATTR_VALIDATION_REGEX);
      }

      return p;
   }

   /**
    * Returns the error to show when the transaction cannot be processed as
    * a result of having entered an invalid value.
    * 
    * @return "a valid value" if no error string was passed.
    */
   public String getAttrValidationErrorMessage() {
      // The default is used only when attrs has no index 5. A present entry is returned as stored.
      String p = "a valid value";

      if (attrs != null && attrs.length > ATTR_VALIDATION_ERROR_MSG) {
         p = getAttr(ATTR_VALIDATION_ERROR_MSG);
      }

      return p;
   }

   /**
    * Returns the descriptor of the ID field.
    * 
    * @return "Account Number" if no ID field descriptor value was passed.
    */
   public String getAttrIDFieldDescriptor() {
      // Falls back to "Account Number" when attrs is null or has fewer than seven entries.
      String p = "Account Number";

      if (attrs != null && attrs.length > ATTR_ID_FIELD_DESCRIPTOR) {
         p = getAttr(ATTR_ID_FIELD_DESCRIPTOR);
      }

      return p;
   }
   
   
   /**
    * Returns a byte[] that represents this object.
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
      // Only key, value and flags are written; attrs, subtype and the anchor are not.
      dos.writeInt(flags);
		
      // Close the data stream.
      dos.close();
      // Close the byte array stream.
      baos.close();

      // Returns a byte representation of the entire state of the stream. 
      return baos.toByteArray();
	}
   	

	public String[] getAttributes() {
		// Same array as getAttrs.
		return attrs;
	}


   /**
    * Indicates that is payment type designator is for a multi-pass payment
    * type.
    * 
    * @return true if the amount-required bit is not set
    */
   public boolean isMultiPass() {
      boolean doesIt = false;

      // Inverse of AMOUNT_REQUIRED: any payment type without bit 0x0001 counts as a multi-pass.
      if ((flags & AMOUNT_REQUIRED) == 0) {
         doesIt = true;
      }

      return doesIt;
   }

   /**
    * Indicates that the transaction must be a non-zero amount to ensure the
    * system presents an advisory when the driver hasn't paid any money.
    * 
    * @return true if the client must enforce non-zero fares.
    */
   public boolean isNonZeroFareEnforced() {
      boolean doesIt = false;

      if ((flags & ENFORCE_NON_ZERO_FARE) != 0) {
         doesIt = true;
      }

      return doesIt;
   }

   /**
    * Indicates that this transaction keeps track of counts instead of pure change. 
    *
    * @return true if this transaction type adjusts by "1" each time there's a transaction.
    */
   public boolean isCount() {
	   // (flags & 0xF00): strip low byte
	   // Count = 0x100 set
      return (((flags & MULTIPASS_MASK) == IS_INTEGER) && !isMultiPass());
   }
   
   /**
    * Indicates that this payment type is accumulated and then archived as one
    * total value rather than as individual elements.
    * 
    * @return true if the payment type is coagulated.
    */
   public boolean isCoagulated() {
      boolean doesIt = false;

      if ((flags & IS_COAGULATED) != 0) {
         doesIt = true;
      }

      return doesIt;
   }

   /**
    * Indicates that the transaction must have an account number associated
    * with the transaction as a separately retrievable piece of information.
    * 
    * @return true if an account number is required for the transaction.
    */
   public boolean isAccountNumberRequired() {
      boolean doesIt = false;

      // Coagulated types never require an account number, even with ACCOUNT_NUMBER_REQ set.
      if (((flags & ACCOUNT_NUMBER_REQ) != 0) && !isCoagulated()) {
         doesIt = true;
      }

      return doesIt;
   }

   /**
    * Indicates the user can swipe the card for the transaction.
    * 
    * @return true if the card can be swiped.
    */
   public boolean isSwipeAllowed() {
      boolean doesIt = false;

      if ((flags & IS_SWIPE_AVAILABLE) != 0) {
         doesIt = true;
      }

      return doesIt;
   }

   /**
    * Indicates the user must swipe the card for the transaction.
    * 
    * @return true if the card must be swiped.
    */
   public boolean isSwipeRequired() {
      boolean doesIt = false;

      // Requires both IS_SWIPE_REQUIRED and IS_SWIPE_AVAILABLE. The required bit alone gives
      // false.
      if (((flags & IS_SWIPE_REQUIRED) != 0) && isSwipeAllowed() == true) {
         doesIt = true;
      }

      return doesIt;
   }

   /**
    * Indicates that the payment type is an insufficient funds type.
    * 
    * @return true if the insufficient funds flag is set.
    */
   public boolean isInsufficientFundsType() {
      boolean isIt = false;

      if ((flags & IS_INSUFFICIENT_FUNDS) != 0) {
         isIt = true;
      }

      return isIt;
   }

   /**
    * Indicates that the payment type is a free value type. Free value types do
    * not have a monetary value associated with them.
    * 
    * @return true if the payment type is worth no money but is a registered
    *         type.
    */
   public boolean isFreeType() {
      boolean isIt = false;

      if ((flags & IS_FREE_TYPE) != 0) {
         isIt = true;
      }

      return isIt;
   }

 
   
   /**
    * Returns a string description of the object for debug purposes
    */
   public String toString() {
      return "Key: " + key + " - " + value;
   }

   /**
    * Returns the ASCII string name of the payment type.
    */
   public final String getTypeString() {
      return value;
   }

   /**
    * Returns the ID of the payment type.
    */
   public final int getTypeId() {
      return key;
   }
   
   /**
    * Returns the subtype string  of the payment type.
    */
   public final String getSubtypeString() {
      return subtype;
   }

   /**
    * @see com.quatelin.mdcclient.framework.listitem.AbstractListItem#toProtocolString()
    */
   public String toProtocolString() {
      return toProtocolStringWithAttrs();
   }

   /**
    * Returns a protocol-ready string representation of the PaymentType items
    * including any appended attributes.
    */
   public String toProtocolStringWithAttrs() {
      StringBuffer sb = new StringBuffer();

      // Build the components of this PaymentTypeList element.
      sb.append(key);
      sb.append(SEPARATOR);
      sb.append(value);
      sb.append(SEPARATOR);
      // Flags are written in uppercase hex, matching the radix-16 parse in the constructor. For
      // example 0x1011 is written as "1011".
      sb.append(Integer.toHexString(flags).toUpperCase());

      // The attributes form one field, separated by tabs, as the constructor splits them.
      if (attrs != null) {
         for (int i = 0; i < attrs.length; i++) {
            sb.append(i == 0 ? SEPARATOR : '\t');
            sb.append(attrs[i]);
         }
      } else {
         sb.append(SEPARATOR);
      }

      return sb.toString();
   } 
}
