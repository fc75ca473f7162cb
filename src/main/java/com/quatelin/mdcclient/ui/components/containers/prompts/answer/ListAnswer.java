/*
 * Offers a fixed list of options in a combo box and stores the chosen position as text, so the
 * value "2" means the third option.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

import com.quatelin.mdcclient.lib.enumerations.PromptsListItemEnum;
import com.quatelin.mdcclient.ui.components.MediumFontComboBox;
import com.sun.lwuit.ComboBox;
import com.sun.lwuit.layouts.BorderLayout;

public class ListAnswer extends AbstractComboAnswer
{
	private ComboBox m_ComboBox;
	
	public ListAnswer(String[] options)
	{
		super(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKLIST); 
		m_ComboBox = new MediumFontComboBox(options);
		setLayout(new BorderLayout());
		addComponent(BorderLayout.CENTER, m_ComboBox);
	}

	public String getValue() 
	{
		if (m_Value == null || m_Value.compareTo("\b") != 0)
			setValue("" + getSelectedIndex());

		return m_Value;
	}

	public int getSelectedIndex() 
	{
		return m_ComboBox.getSelectedIndex();
	}

	public void reset()
	{
		setValue("");
	}

	/**
	 * An empty value selects the first option, and "\b" leaves the selection as it is. Any other
	 * value must parse as an integer index, or parseInt throws.
	 */
	public void setValue(String value) 
	{	
		m_Value = value;
		if (m_Value.compareTo("") == 0)
			m_ComboBox.setSelectedIndex(0);
		else if(m_Value.compareTo("\b") != 0) 
		{
			m_ComboBox.setSelectedIndex(Integer.parseInt(m_Value));
		}
	}

	public boolean isEmptyOrZero() {
		return false;
	}
}
