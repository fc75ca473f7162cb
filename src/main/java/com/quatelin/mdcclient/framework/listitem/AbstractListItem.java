package com.quatelin.mdcclient.framework.listitem;

/**
 * Abstract class that is the base class for ListItem objects used in Lists
 * 
 */
public abstract class AbstractListItem {
   /**
    * Constant to use when needing to reference the default separator
    * character used for compound text-based lists.
    */
   public static final char SEPARATOR = '\u0007';

   /**
    * Indicates all flags are OFF.
    */
   public static final int ALL_FLAGS_OFF = 0;

   /**
    * Every AbstractListItem has an key code value for it.
    */
   protected int key;

   /**
    * Every AbstractListItem has an visible text value for it.
    */
   protected String value;

   /**
    * Storage for miscellaneous flags that may be associated with the ListItem.
    */
   protected int flags = ALL_FLAGS_OFF;

   /**
    * Storage for miscellaneous attributes that may be associated with the
    * ListItem.
    */
   protected String attrs;

   public AbstractListItem() {
   }

   /**
    * Returns the key of this ListItem object.
    */
   public int getKey() {
      return key;
   }

   /**
    * Sets the key of this ListItem to the value passed to this method; here,
    * were dealing
    * with an "int" value.
    * 
    * @param keyVal
    *           The key value to set.
    */
   public void setKey(int keyVal) {
      key = keyVal;
   }

   /**
    * Returns the value of this ListItem, which is a String object.
    */
   public String getValue() {
      return value;
   }

   /*
    * NOTE: the setter for value is below so that it comes alphabetically
    * after "toProtocolString".
    */

   /**
    * Returns the flags relevant for this ListItem object.
    * 
    * @see #setFlags(int)
    */
   public int getFlags() {
      return flags;
   }

   /**
    * Sets the flags of the ListItem which are a bit mask value for this type
    * of ListItem.
    * 
    * @param iFlags
    *           Bit mask detailing the flags for this ListItem.
    * 
    * @see #getFlags()
    */
   public void setFlags(int iFlags) {
      flags = iFlags;
   }

   /**
    * Returns a String describing this ListItem in full detail for debugging
    * purposes.
    */
   abstract public String toString();

   /**
    * Returns a String representation of this ListItem formatted for
    * communication with the server. Note that the individual
    * class needs to decompose the Object into its specific pieces and
    * reconstruct the same into a String representation. Ideally, this
    * method would work hand in hand with its alternate constructor where
    * the alternate construtor accepts this String as an argument.
    * 
    * @return protocol String representation of the ListItem
    */
   abstract public String toProtocolString();

   /**
    * Sets the visible text value of this ListItem.
    * 
    * @param val
    *           The value to set.
    */
   public void setValue(String val) {
      value = val;
   }
}
