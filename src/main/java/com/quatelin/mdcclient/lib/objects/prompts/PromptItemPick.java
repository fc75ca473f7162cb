/*
 * Splits a pick prompt's tab-separated data into a question and its list of choices. setSkippable
 * can later add a leading "Not Specified" choice to that list or take it away again.
 */
package com.quatelin.mdcclient.lib.objects.prompts;

import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.utils.StringHelpers;

public class PromptItemPick extends PromptItem
{
	protected String m_Question;
	protected String[] m_Choices;
	private boolean m_Skippable;

	public PromptItemPick(PromptsListItem item)
	{
		super(item);
		extract();
	}

	private void extract()
	{
		String[] fields = StringHelpers.split(m_PromptData, '\t', false);
		// Every field after the question is a choice, so data holding only a question yields an
		// empty, non-null array.
		final int numChoices = fields.length - 1;
		m_Choices = new String[numChoices];
		for (int i = 1; i < fields.length; i++)
		{
			m_Choices[i - 1] = fields[i];
		}
		m_Question = fields[0];
	}

	public String[] getChoices()
	{
		return m_Choices;
	}

	/**
	 * When skippable, inserts "Not Specified" as choice 0, shifting every existing choice index up by one;
	 * clearing it removes that choice again.
	 */
	public void setSkippable(boolean skippable)
	{
		if (m_Choices == null)
			throw new IllegalStateException("choices cannot be null before marking PromptPickItem as 'skippable'.");
		// Repeating the current state returns early, so the placeholder is never added twice or
		// removed when it is absent.
		if (skippable == m_Skippable)
			return;
		m_Skippable = skippable;
		if (!skippable)
		{
			// Drops element 0, which is the placeholder added when skippable was set, e.g. ["Not
			// Specified","A","B"] becomes ["A","B"].
			String[] remaining = new String[m_Choices.length - 1];
			System.arraycopy(m_Choices, 1, remaining, 0, remaining.length);
			m_Choices = remaining;
			return;
		}
		String[] choices = new String[m_Choices.length + 1];
		choices[0] = "Not Specified";
		for (int i = 0; i < m_Choices.length; i++)
		{
			choices[i + 1] = m_Choices[i];
		}
		m_Choices = choices;
	}

	public String getLabelString()
	{
		return m_Question;
	}
}
