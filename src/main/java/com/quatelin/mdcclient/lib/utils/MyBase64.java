/*
 * Converts bytes to and from standard Base64 text with '=' padding; the static block fills the
 * reverse table that decode reads, so decode undoes encode for padded input.
 */
package com.quatelin.mdcclient.lib.utils;

public class MyBase64 {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	private static int[] toInt = new int[128];
	static {
		for (int i = 0; i < ALPHABET.length; i++)
			toInt[ALPHABET[i]] = i;
	}
	public static String encode(byte[] buf) {
		int size = buf.length;
		// Four chars per started group of three bytes, e.g. 5 bytes gives ((5+2)/3)*4 = 8 chars.
		char[] ar = new char[((size + 2) / 3) * 4];
		int a = 0;
		int i = 0;

		int b0;
		int b1;
		int b2;
		while (i < size) {
			b0 = buf[i++];
			b1 = i < size ? buf[i++] : 0;
			b2 = (i < size) ? buf[i++] : 0;

			ar[a++] = ALPHABET[(b0 >> 2) & 0x3F];
			ar[a++] = ALPHABET[((b0 << 4) | ((b1 & 0xFF) >> 4)) & 0x3F];
			ar[a++] = ALPHABET[((b1 << 2) | ((b2 & 0xFF) >> 6)) & 0x3F];
			ar[a++] = ALPHABET[b2 & 0x3F];
		}

		// Now we may need to replace some of the last chars to '='
		switch (size % 3) {
		// Cases fall through: one leftover byte pads two chars, two leftover bytes pad one.
		case 1:
			ar[--a] = '=';
		case 2:
			ar[--a] = '=';
		}
		return new String(ar);
	}

	public static byte[] decode(String s) {
		int delta = s.endsWith("==") ? 2 : s.endsWith("=") ? 1 : 0;
		// Example "QQ==" gives 4*3/4 - 2 = 1 byte, and the early returns stop before any padding
		// char is used.
		byte[] buffer = new byte[s.length() * 3 / 4 - delta];
		int mask = 0xFF;
		int index = 0;
		for (int i = 0; i < s.length(); i += 4) {

			int c0 = toInt[s.charAt(i)];
			int c1 = toInt[s.charAt(i + 1)];
			buffer[index++] = (byte) (((c0 << 2) | (c1 >> 4)) & mask);
			if (index >= buffer.length)
				return buffer;
			int c2 = toInt[s.charAt(i + 2)];
			buffer[index++] = (byte) (((c1 << 4) | (c2 >> 2)) & mask);

			if (index >= buffer.length)
				return buffer;
			int c3 = toInt[s.charAt(i + 3)];
			buffer[index++] = (byte) (((c2 << 6) | c3) & mask);
		}
		return buffer;
	}

}
