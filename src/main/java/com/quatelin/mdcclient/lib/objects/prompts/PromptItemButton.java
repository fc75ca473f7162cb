/*
 * Parses a button prompt's tab-separated data into a question, a button label and hexadecimal
 * action-type flags, all during construction.
 */
package com.quatelin.mdcclient.lib.objects.prompts;

import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.utils.StringHelpers;

public class PromptItemButton extends PromptItem
{
	protected String m_Question, m_Label;
	protected int m_ActionTypes;

	public PromptItemButton(PromptsListItem item)
	{
		super(item);
		extract();
	}

	private void extract()
	{
		String[] fields = StringHelpers.split(m_PromptData, '\t', false);

		m_Question = fields[0];
		m_Label = fields[1];
		// The third field is read as base 16, so "1F" gives 31; fewer than three fields throws
		// while the object is being built.
		m_ActionTypes = Integer.parseInt(fields[2], 16);
	}

	public String getLabelString()
	{
		return m_Question;
	}

	public String getButtonLabelString()
	{
		return m_Label;
	}

	public int getActionTypes()
	{
		return m_ActionTypes;
	}
}
