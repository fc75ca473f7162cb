/*
 * Parses a payment pick prompt whose tab-separated data is a question, hexadecimal option flags,
 * then one field per payment choice. Each choice field names its own delimiter in its first
 * character and splits into a label, decimal bits and optional attributes, stored as a
 * PaymentChoice. Options are tested against the OPTION_ constants, and each choice's bits against
 * the ATTR_ constants.
 */
package com.quatelin.mdcclient.lib.objects.prompts;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.utils.StringHelpers;

public class PromptItemPickPay extends PromptItem
{
	private String m_Question, m_Default;
	private int m_Options;
	private PaymentChoice[] m_Choices;
	
	public static final int OPTION_NFC = 0x01;
	public static final int OPTION_QR_CODE = 0x02;
	
	public static final int ATTR_LINKAGE = 0x01;
	public static final int ATTR_RESTORE = 0x02;

	public PromptItemPickPay(PromptsListItem item)
	{
		super(item);
		extract();
	}

	public String getLabelString()
	{
		return m_Question;
	}

	public PaymentChoice[] getChoices()
	{
		return m_Choices;
	}

	public int getOptions()
	{
		return m_Options;
	}

	/**
	 * m_Default is set to "0" in extract, so this returns 0. A parse failure logs a warning when
	 * that category is enabled and also falls back to 0.
	 */
	public int getDefault()
	{
		int idx = 0;
		try
		{
			idx = Integer.parseInt(m_Default);
		}
		catch (Exception e)
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0L)
				RMLogger.getInstance().log(this, "Could not parse default value for pick pay item!", RMLogger.DEBUG_CAT_WARN);
			idx = 0;
		}

		return idx;
	}

	private void extract()
	{
		String[] fields = StringHelpers.split(m_PromptData, '\t', false);
		m_Question = fields[0];
		m_Default = "0";

		// Base 16, so "3" sets both OPTION_NFC and OPTION_QR_CODE.
		m_Options = Integer.parseInt(fields[1], 16);

		String[] choices = new String[fields.length - 2];

		for (int i = 2; i < fields.length; i++)
		{
			choices[i - 2] = fields[i];
		}

		m_Choices = new PaymentChoice[choices.length];

		// each choice starts with its own delimiter character, followed by label, bits and optional attributes
		for (int i = 0; i < m_Choices.length; i++)
		{
			String choice = choices[i];
			// For "|Card|1|x" the delimiter is '|', parts are ["Card","1","x"], and the choice
			// gets label Card, bits 1 (linkage) and attributes "x". An empty choice field throws
			// here.
			char delim = choice.charAt(0);

			String[] parts = StringHelpers.split(choice.substring(1), delim, false);
			
			String attrs = "";

			// Attributes are kept only when there are exactly three parts; otherwise they stay
			// empty.
			if (parts.length == 3)
				attrs = parts[2];

			m_Choices[i] = new PaymentChoice(parts[0], Integer.parseInt(parts[1]), attrs, delim);
		}

	}

	/**
	 * An inner class, so isLinkage and isRestore can use the enclosing class's ATTR_ constants.
	 */
	public class PaymentChoice
	{
		private String m_Label;
		private String m_Attrs;
		private char m_Delimiter;
		private int m_Bits;

		PaymentChoice(String label, int bits, String attributes, char delimiter)
		{
			m_Label = label;
			m_Attrs = attributes;
			m_Bits = bits;
			m_Delimiter = delimiter;
		}

		public String getLabel()
		{
			return m_Label;
		}

		public char getDelimiter()
		{
			return m_Delimiter;
		}
		
		public String getAttributes()
		{
			return m_Attrs;
		}
		
		public boolean isLinkage()
		{
			return (m_Bits & ATTR_LINKAGE) != 0;
		}
		
		public boolean isRestore()
		{
			return (m_Bits & ATTR_RESTORE) != 0;
		}

	}
}
