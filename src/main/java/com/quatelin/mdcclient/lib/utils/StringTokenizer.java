package com.quatelin.mdcclient.lib.utils;

/**
 * Splits a string into tokens at the given delimiter characters.
 */
public class StringTokenizer extends java.util.StringTokenizer
{
	public StringTokenizer(String str, String delim)
	{
		super(str, delim);
	}
}
