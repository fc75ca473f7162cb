/*
 * Splits a prompt page string on '|' into paragraphs, each of which builds its own prompt items,
 * and keeps the raw string.
 */
package com.quatelin.mdcclient.lib.objects.prompts;

import java.util.ArrayList;

/**
 * Page is composed of container containing paragraphs.
 * 
 */
@SuppressWarnings("serial")
public class PromptPage extends ArrayList<PromptParagraph>
{
	/**
	 * Stays null when the page is built with the no-argument constructor, which also leaves the
	 * page empty.
	 */
	protected final String m_PromptString;

	public PromptPage()
	{
		m_PromptString = null;
	}

	public PromptPage(String promptPageString)
	{
		m_PromptString = promptPageString;
		parsePromptPage(new String(promptPageString));
	}

	private void parsePromptPage(String promptPageString)
	{
		// String.split drops trailing empty pieces, but an empty input still yields one empty
		// paragraph string.
		String[] paragraphs = promptPageString.split("\\|");

		for (int i = 0; i < paragraphs.length; i++)
		{
			this.add(new PromptParagraph(paragraphs[i]));
		}
	}

	/**
	 * An empty page reports true, while any paragraph that is not looped makes it false.
	 */
	public boolean isLooped()
	{
		boolean retVal = true;

		for (PromptParagraph item : this)
		{
			if (!item.isLooped())
			{
				retVal = false;
				break;
			}
		}

		return retVal;
	}

	/**
	 * Flattens the items page by page in paragraph order, then item order.
	 */
	public ArrayList<PromptItem> getAllPromptItems()
	{
		ArrayList<PromptItem> items = new ArrayList<PromptItem>();

		for (PromptParagraph pp : this)
		{
			for (PromptItem pi : pp)
				items.add(pi);
		}

		return items;
	}
}
