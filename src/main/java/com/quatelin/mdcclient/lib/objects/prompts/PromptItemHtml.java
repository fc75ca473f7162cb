/*
 * Holds an HTML prompt whose tab-separated data gives the markup, then width and height in
 * decimal. The constructor parses both sizes once so bad sizes throw early, and the getters parse
 * again on every call.
 */
package com.quatelin.mdcclient.lib.objects.prompts;

import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.utils.StringHelpers;

public class PromptItemHtml extends PromptItem
{
	/**
	 * Field initializers run after the superclass constructor returns, so this split sees the
	 * m_PromptData set during super(item).
	 */
	protected String[] m_ZubFields = StringHelpers.split(m_PromptData, '\t', true);

	public static final int HTML_IDX_QUESTION = 0;
	public static final int HTML_IDX_WIDTH = 1;
	public static final int HTML_IDX_HEIGHT = 2;
	public static final int HTML_IDX_DATA = 1111;

	public PromptItemHtml(PromptsListItem item)
	{
		super(item);

		// parse width and height up front so malformed data fails at construction
		getWidth();
		getHeight();
	}

	public String getLabelString()
	{
		// The label is empty because the question field carries the markup returned by getHTML.
		return "";
	}

	public String getHTML()
	{
		return m_ZubFields[HTML_IDX_QUESTION];
	}

	public int getWidth()
	{
		return Integer.parseInt(m_ZubFields[HTML_IDX_WIDTH]);
	}

	public int getHeight()
	{
		return Integer.parseInt(m_ZubFields[HTML_IDX_HEIGHT]);
	}

}
