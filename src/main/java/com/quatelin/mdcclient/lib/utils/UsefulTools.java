package com.quatelin.mdcclient.lib.utils;

import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.sun.lwuit.Container;
import com.sun.lwuit.Font;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.table.TableLayout;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Small static helpers shared across the application.
 */
public final class UsefulTools
{
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private UsefulTools()
	{
	}

	/**
	 * Returns the stack trace of the throwable as text, as printStackTrace would print it.
	 */
	public static String getExceptionStackTrace(Throwable t)
	{
		if (t == null)
		{
			return "null";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * Upper-case hex of the bytes, two digits per byte, no separators.
	 */
	public static String ByteArrayToHexString(byte[] bytes)
	{
		if (bytes == null)
		{
			return "";
		}
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++)
		{
			int v = bytes[i] & 0xFF;
			out[i * 2] = HEX_DIGITS[v >>> 4];
			out[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}
		return new String(out);
	}

	/**
	 * Inverse of ByteArrayToHexString. Spaces are ignored; an odd digit count gets a leading 0.
	 */
	public static byte[] HexStringToByteArray(String hex)
	{
		if (hex == null)
		{
			return new byte[0];
		}
		String digits = hex.replace(" ", "");
		if ((digits.length() % 2) != 0)
		{
			digits = "0" + digits;
		}
		byte[] out = new byte[digits.length() / 2];
		for (int i = 0; i < out.length; i++)
		{
			int hi = Character.digit(digits.charAt(i * 2), 16);
			int lo = Character.digit(digits.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
			{
				throw new NumberFormatException("Not a hex string: " + hex);
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/**
	 * Returns a new array holding a followed by b. A null array counts as empty.
	 */
	public static byte[] concatenateBuffer(byte[] a, byte[] b)
	{
		int lenA = (a == null) ? 0 : a.length;
		int lenB = (b == null) ? 0 : b.length;
		byte[] out = new byte[lenA + lenB];
		if (lenA > 0)
		{
			System.arraycopy(a, 0, out, 0, lenA);
		}
		if (lenB > 0)
		{
			System.arraycopy(b, 0, out, lenA, lenB);
		}
		return out;
	}

	/**
	 * Eight hex digits, zero padded (the int's 32 bits).
	 */
	public static String convertIntToPaddedHexString(int value)
	{
		return String.format("%08x", value);
	}

	/**
	 * Sixteen hex digits, zero padded (the long's 64 bits).
	 */
	public static String convertLongToPaddedHexString(long value)
	{
		return String.format("%016x", value);
	}

	/**
	 * Checked cast: the object as type c, or null when it is not an instance of c.
	 */
	public static <T> T as(Class<T> c, Object o)
	{
		return c.isInstance(o) ? c.cast(o) : null;
	}

	/**
	 * A row with a bold label on the left and the value as plain text beside it.
	 */
	public static Container createPair(String label, String value)
	{
		Container row = new Container(new BorderLayout());
		row.addComponent(BorderLayout.WEST, new MediumLabel(label + " ", Font.STYLE_BOLD));
		row.addComponent(BorderLayout.CENTER, new MediumLabel(value, Font.STYLE_PLAIN));
		return row;
	}

	/**
	 * A row with a scaled label on the left and the input field filling the rest.
	 */
	public static Container createPairScaled(String label, MediumTextField field)
	{
		Container row = new Container(new BorderLayout());
		row.addComponent(BorderLayout.WEST, new MediumLabel(label + " "));
		row.addComponent(BorderLayout.CENTER, field);
		return row;
	}

	/**
	 * A constraint of the layout spanning the given number of columns.
	 */
	public static TableLayout.Constraint createSpanHorizontalConstraint(TableLayout layout, int span)
	{
		TableLayout.Constraint constraint = layout.createConstraint();
		constraint.setHorizontalSpan(span);
		return constraint;
	}

	/**
	 * "12.34" gives 1234, "5" gives 500, "0.5" gives 50. Text that is not a number throws
	 * NumberFormatException.
	 */
	public static int convertCurrencyStringToCents(String amount)
	{
		if (amount == null)
		{
			throw new NumberFormatException("null amount");
		}
		BigDecimal dollars = new BigDecimal(amount.trim().replace("$", "").replace(",", ""));
		return dollars.movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValue();
	}
}
