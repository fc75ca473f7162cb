package com.milalia.eptt.core.common;

public class Helpers {
	
	// Converts a hex string to bytes; unparsable pairs leave a zero byte
	public static byte[] toBytes(String hexString) {
		if (hexString == null)
			return null;
		byte[] bytes;
		int i, j, hex, length = hexString.length();

		// The input must have even length, or substring runs past the end and throws. "0aFF" gives
		// {0x0A, (byte)0xFF}.
		bytes = new byte[length / 2];

		for (i = 0, j = 0; i < length; i += 2, j++) {
			String hexByte = hexString.substring(i, i + 2);

			try {
				hex = Integer.parseInt(hexByte, 16);
				bytes[j] = (byte) hex;
			} catch (NumberFormatException e) {
				continue;
			}
		}
		return bytes;
	}

	// returns an 8-character hex string with leading zeros
	public static String toFixedHexString(int i) {
		// Lower-case digits. 255 gives "0x000000ff". Negative values already have 8 digits, so -1
		// gives "0xffffffff".
		String s = Integer.toHexString(i);
		while (s.length() < 8) {
			s = "0" + s;
		}
		return "0x" + s;
	}

	public static String toHexString(byte[] bytes) {
		return toHexString(bytes, 0, bytes.length);
	}

	// Upper-case hex of len bytes starting at start
	public static String toHexString(byte[] bytes, int start, int len) {
		char[] digits = new char[16];
		for (int j = 0; j < 10; j++) {
			digits[j] = (char)(j + '0');
		}
		for (int j = 0; j < 6; j++) {
			digits[j + 10] = (char)(j + 'A');
		}
		String hexString = "";
		for (int i = start; i < start + len; i++) {
			// Masking makes (byte)-1 print as "FF".
			int v = bytes[i] & 0xFF;
			hexString = hexString + digits[v / 16];
			hexString = hexString + digits[v % 16];
		}
		return hexString;
	}
}
