/*
 * Static helpers that pad, split and count in strings and format fares, phone numbers and hex.
 * Each method works only on its arguments; the HEXES digit table used by getHex is the only shared
 * state.
 */
package com.quatelin.mdcclient.lib.utils;

import java.util.StringTokenizer;
import java.util.Vector;

public final class StringHelpers {
    private StringHelpers() {}

    /**
     * Pads with zeros up to minLength and leaves longer values as they are, so 7 with 3 gives
     * "007". The minus sign counts in the length and zeros go before it, so -5 with 4 gives
     * "00-5".
     */
    public static final String withLeadingZeros(int value, int minLength) {
        StringBuffer sb = new StringBuffer();
        String valStr = String.valueOf(value);
        for (int i = minLength - valStr.length(); i > 0; i--) { 
            sb.append('0');
        }
        sb.append(valStr);
        return sb.toString();
    }

    /**
     * Same padding for text that is already a string; value must not be null, as its length is
     * read first.
     */
    public static final String withLeadingZeros(String value, int minLength) {
        StringBuffer sb = new StringBuffer();
        for (int i = minLength - value.length(); i > 0; i--) { 
        	sb.append('0');
        }
        sb.append(value);
        return sb.toString();
    }

    /**
     * Splits on delim, keeping empty pieces between and before delimiters: "a,,b" gives ["a", "",
     * "b"] and ",a" gives ["", "a"]. Null or empty input returns null instead of an array.
     */
    public static final String[] split(String strings, char delim, boolean emptyStrings) 
    {     
       String[] temp;    
       if (strings == null || strings.length() == 0) {
    	   return null;
       }
       int ix = 0;
       int len = strings.length();
       boolean isAT = false;
       int a = 0;

       Vector list = new Vector();

       while (ix < len) 
       {

          if (strings.charAt(ix) == delim)
          {
             if (isAT) {
            	 list.addElement(strings.substring(a, ix));
             } else {
            	 list.addElement("");
             }
             isAT = false;
             a = ++ix;
          } else {
          	   isAT = true;
               ix++;
          }
       }

       if (isAT) {
    	   list.addElement(strings.substring(a, ix));
       } else { // if the last character is a delim!
    	   // For a trailing delimiter, "a," gives ["a", ""] when emptyStrings is false and ["a"]
    	   // when it is true; this is the only place the flag is read.
    	   if (strings.charAt(ix-1) == delim && !emptyStrings) {
                   list.addElement("");
    	   }
       }

       temp = new String[list.size()];    
       list.copyInto(temp);    
       return temp;
       
    }

    public static final String[] split(String s, int l){
    	// Zero-width split after every l characters, since \G anchors each match at the end of the
    	// previous one: "abcdefg" with 3 gives ["abc", "def", "g"].
    	return s.split("(?<=\\G.{"+l+"})");
    }

    
    /**
     * Keeps the characters at even indexes as one-character strings, so "abcde" gives ["a", "c",
     * "e"].
     */
    public static final String[] splitEveryOtherCharacter(String strings, boolean emptyStrings) 
    {     
       String[] temp;    
       int ix = 0;

       Vector list = new Vector();
       
       for(ix = 0;ix < strings.length();ix += 2) {
    	   list.addElement(Character.toString(strings.charAt(ix)));
       }

       temp = new String[list.size()];    
       list.copyInto(temp);    
       return temp;
     
    }


    /**
     * Collects runs of digits. Each non-digit ends the current run and adds it even when empty, so
     * "12a3" gives ["12", "3"] and "1ab2" gives ["1", "", "2"]. Null or empty input gives an empty
     * array.
     */
    public static final String[] splitInteger(String strings) 
    {     
    	int ix = 0;
    	boolean isLastCharDigit = false;
    	String currentInt = "";

    	Vector list = new Vector();
    	if (strings != null && strings.length() > 0) 
    	{
    		for(ix = 0;ix < strings.length();ix++) {
    			try {
        			// parseInt on a single character serves as the digit test; the catch below
        			// treats any failure as a non-digit.
        			currentInt += Integer.parseInt(Character.toString(strings.charAt(ix)));
    				isLastCharDigit = true;
    			} 
    			catch (Exception e) {
    				list.addElement(currentInt);
    				currentInt = new String("");
    				isLastCharDigit = false;
    			}
    		}
    		// a trailing run of digits is added as the last element
    		if (isLastCharDigit) {
    			list.addElement(currentInt);
    		}
    		String[] temp = new String[list.size()];    
    		list.copyInto(temp);    
    		return temp;
    	} 
    	else {
    		String[] temp = new String[list.size()];    
    		list.copyInto(temp);    
    		return temp;
    	}
    }

    /**
     * Drops the decimal point and pads to two decimals: "12.5" gives "1250" and "12" gives "1200".
     * Extra decimals are kept, so "12.345" gives "12345".
     */
    public static final String convertFareToCents(String fareDollars) 
    {
    	if (fareDollars.contains(".")) {
        	int loc = fareDollars.indexOf('.');
        	StringBuilder sb = new StringBuilder(fareDollars);
        	sb.deleteCharAt(loc);
        	for (int decimals = fareDollars.length() - loc - 1; decimals < 2; decimals++) {
        		sb.append('0');
        	}
        	return sb.toString();
    	}
    	else {
    		return fareDollars + "00";
    	}
    }

    /**
     * Inserts a point before the last two digits: "1234" gives "12.34", "5" gives "0.05" and ""
     * gives "0.00". Input that already holds a point is returned unchanged.
     */
    public static final String convertFareToDollars(String fareCents) 
    {
    	if (fareCents.indexOf(".") != -1) {
    		return fareCents;
    	}
    	switch (fareCents.length()) {
    	case 2:
    		return "0." + fareCents;
    	case 1:
       		return "0.0" + fareCents;
    	case 0:
    		return "0.00";
    	default:
    		return fareCents.substring(0,fareCents.length()-2) + "." +
    			   fareCents.substring(fareCents.length()-2,fareCents.length());
    	}
    }

    public static String strButConvertBlankToEmpty(String v){
    	// Only a single space becomes empty; longer blank strings pass through, and null throws.
    	if (v.equals(" ")){
    		return "";
    	}    	
    	return v;
    }

    public static Vector stringToVector(String str) {
    	Vector vStr = new Vector();
        // StringTokenizer skips empty tokens, so "a,,b" gives [a, b] and an empty string gives an
        // empty Vector.
        StringTokenizer st = new StringTokenizer(str,",");
        while (st.hasMoreTokens()){
        	vStr.addElement(st.nextToken());
        }
        return vStr;
    }
    
    // Formats a 10-digit number, or two 10-digit numbers separated by one character, as ###-###-####
    public static String stringToPhoneNum(String str){
    	if (str.length() == 10){
    		return str.substring(0,3) + "-" + str.substring(3,6) + "-" + str.substring(6,str.length());
    	} 
    	else if (str.length() == 21){
    		// Index 10 is the separator between the two numbers and is left out of the output.
    		return str.substring(0,3) + "-" + str.substring(3,6) + "-" + str.substring(6,10) + ", " + 
			       str.substring(11,14) + "-" + str.substring(14,17) + "-" + str.substring(17,str.length());
    	}   
    	else 
    		return str;
    }

    static final String HEXES = "0123456789ABCDEF";
    public static String getHex( byte [] raw ) {
        if ( raw == null ) {
            return null;
        }
        final StringBuilder hex = new StringBuilder( 2 * raw.length );
        for ( final byte b : raw ) {
            // Masking after the byte widens to int removes sign extension, so the byte -1 (0xFF)
            // gives "FF" instead of a negative index.
            hex.append(HEXES.charAt((b & 0xF0) >> 4))
                .append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }
    
    /*
    * Parses the hex string as a long so that values up to FFFFFFFF,
    * which Integer.parseInt(String s, int radix) rejects, are accepted
    * and wrapped into the int range.
    * 
    * @throws NumberFormatException If hexStr is outside of the bound but is valid hex.
    */

    public static int parseHexStringAsInt(final String hexStr) throws NumberFormatException  {
       // "FFFFFFFF" parses to 4294967295 and the cast wraps it to -1; "-1" passes the lower bound
       // and returns -1. Input that is not hex, or exceeds the long range, throws from parseLong.
       final long result = Long.parseLong(hexStr, 16);
       if(result < Integer.MIN_VALUE) {
          throw new NumberFormatException("'" + hexStr + "' is valid hex, but out of negative range for a int.");
       } else if(result > 0xFFFFFFFFL ) {
          throw new NumberFormatException("'" + hexStr + "' is valid hex, but out of positve range for a int.");
       } else {
          return (int)result;
       }
    }


    public static String blankString(int x){
    	return copiesOfString(" ",x);
    }

    /**
     * A zero or negative numCopies gives an empty string.
     */
    public static String copiesOfString(String seedString,int numCopies){
        StringBuffer buf = new StringBuffer();
        for( ; numCopies > 0; numCopies--)
            buf.append(seedString);
        return buf.toString();
    }
    
    public static int countOccurrences(String haystack, char needle)
    {
    	int count = 0;
    	for (int i=0; i < haystack.length(); i++)
    	{
    		if (haystack.charAt(i) == needle)
    			count++;
    	}
    	return count;
    }
    
    public static int countOccurrences(char[] haystack, char needle)
    {
    	int count = 0;
    	for (int i=0; i < haystack.length; i++)
    	{
    		if (haystack[i] == needle)
    			count++;
    	}
    	return count;
    }
    
    /**
     * Negative values print all eight two's-complement digits, so -1 gives "FFFFFFFF". Padding
     * only adds leading zeros and never shortens, so 255 with 4 gives "00FF".
     */
    public static String intToHexString (int myInt, int padToDigits) {
    	StringBuilder sb = new StringBuilder();
    	sb.append(Integer.toHexString(myInt).toUpperCase());
    	while (sb.length() < padToDigits) {
    		sb.insert(0,'0');
    	}
    	return sb.toString();
    }
    

}
