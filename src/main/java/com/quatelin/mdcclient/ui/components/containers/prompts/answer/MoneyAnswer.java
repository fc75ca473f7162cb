/*
 * Reads a currency amount from an editable text field next to a currency label and keeps m_Value
 * as that amount formatted to two decimals.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.enumerations.PromptsListItemEnum;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.lib.resources.TextAreasText;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.sun.lwuit.layouts.BorderLayout;

/**
 * This prompt is an answer box in the format of currency that is strictly numeric.
 * The output value is formatted with two decimal places, and a currency label is
 * shown to the left of the textbox.
 */
public class MoneyAnswer extends AbstractAnswer
{
	private static final int MONEY_SIZE = 3;

	private MediumTextField m_MoneyTextField;
	private MediumLabel m_DollarLabel;

	public MoneyAnswer(String labelText)
	{ 
		super(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_MONEY); 
      m_DollarLabel = new MediumLabel(LabelsText.money());
		m_MoneyTextField = new MediumTextField(labelText, TextAreasText.zeroMoney(), MONEY_SIZE, 6);
		m_MoneyTextField.setEditable(true);

		setLayout(new BorderLayout());
      addComponent(BorderLayout.WEST, m_DollarLabel);
		addComponent(BorderLayout.CENTER, m_MoneyTextField);
	}

	/**
	 * Unless m_Value is "\b", the field is re-read on each call. Blank text counts as 0 and any
	 * number is reformatted, so "5" becomes "5.00" and blank becomes "0.00". Text that is not a
	 * number makes parseDouble throw.
	 */
	public String getValue() {
		if (m_Value == null || m_Value.compareTo("\b") != 0) 
		{
			String text = m_MoneyTextField.getText();
			if (text == null || text.trim().length() == 0)
				text = "0";
			setValue(String.format("%1$.2f", Double.parseDouble(text)));
		}

		return m_Value;
	}

	public void reset()
	{
		setValue("0.00");
	}

	/**
	 * Only numeric values reach the field. A non-numeric value is still stored in m_Value, so the
	 * field and the value no longer match.
	 */
	public void setValue(String value) {
		m_Value = value;
		try
		{
			Double.parseDouble(m_Value);
			m_MoneyTextField.setText(m_Value);
		} catch (Exception exc) {
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0L)
				RMLogger.getInstance().log(this, "Value assigned to a PRMTYPE_ANSWERFORMAT_MONEY was non-numeric.", RMLogger.DEBUG_CAT_INFO);
		}
	}
	
	public boolean isEmptyOrZero() {
		// Relies on the formatting in getValue, so an empty field and "0" both read as "0.00" and
		// count as empty.
		return getValue().compareTo("0.00") == 0;
	}

}
