package com.quatelin.mdcclient.lib.utils;

/**
 * Number base helpers for debug output.
 */
public class BaseConversion
{
	private BaseConversion()
	{
	}

	/**
	 * Returns the hexadecimal code of every character of the string, separated by spaces, e.g.
	 * "A1" gives "41 31". A null string gives "null".
	 */
	public static String stringToHex(String str)
	{
		if (str == null)
		{
			return "null";
		}
		StringBuilder hex = new StringBuilder(str.length() * 3);
		for (int i = 0; i < str.length(); i++)
		{
			if (i > 0)
			{
				hex.append(' ');
			}
			String code = Integer.toHexString(str.charAt(i)).toUpperCase();
			if (code.length() < 2)
			{
				hex.append('0');
			}
			hex.append(code);
		}
		return hex.toString();
	}
}
