/*
 * Wraps a single-row editable text field as a free-text prompt answer and keeps m_Value in step
 * with it: reads pull the typed text into m_Value, and setValue pushes a value back into the
 * field.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

import com.quatelin.mdcclient.lib.enumerations.PromptsListItemEnum;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.sun.lwuit.layouts.BorderLayout;

public class AlphaAnswer extends AbstractAnswer
{	
	private MediumTextField m_AnswerTextField;
	
	public AlphaAnswer(String name, String text)
	{
		super(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_ALPHANUM); 
		m_AnswerTextField = new MediumTextField(name, "", 10, 9);
		m_AnswerTextField.setEditable(true);
		m_AnswerTextField.setRows(1);
		m_AnswerTextField.setText(text);
		setLayout(new BorderLayout());
		addComponent(BorderLayout.CENTER, m_AnswerTextField);
	}

	public String getValue() 
	{
		// A value of "\b" is returned unchanged and not overwritten by the field text; any other
		// value, including null, is refreshed from the field first.
		if (m_Value == null || m_Value.compareTo("\b") != 0)
			setValue(m_AnswerTextField.getText());

		return m_Value;
	}

	public void reset()
	{
		setValue("");
	}

	public void setValue(String value) 
	{
		m_Value = value;
		m_AnswerTextField.setText(m_Value);			
	}
	
	public boolean isEmptyOrZero() {
		return getValue().compareTo("") == 0;
	}
}
