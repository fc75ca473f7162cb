/*
 * Builds a paragraph by splitting a prompt string on '+' and creating one prompt item per piece
 * through PromptItem.createPromptItem. A piece that fails to build is logged when error logging is
 * on and then skipped, so the paragraph may hold fewer items than pieces.
 */
package com.quatelin.mdcclient.lib.objects.prompts;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.UsefulTools;

import java.util.ArrayList;

/**
 * Paragraph is composed of container containing items.
 * 
 */
@SuppressWarnings("serial")
public class PromptParagraph extends ArrayList<PromptItem>
{
	public PromptParagraph()
	{

	}

	public PromptParagraph(String promptString)
	{
		String[] prompts = promptString.split("\\+");
		for (int i = 0; i < prompts.length; i++)
		{
			try
			{
				// Both catches keep the loop going, so one bad piece does not stop the pieces
				// after it from being added.
				add(PromptItem.createPromptItem(prompts[i]));
			}
			catch (NullPointerException npe)
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
					RMLogger.getInstance().log(
							this,
							"Caught NPE while parsing prompt book (most likely) because a prompt item defined in the prompt string did not exist in the prompts list.  item number: ["
									+ i + "].  skipping prompt...", RMLogger.DEBUG_CAT_ERROR);
			}
			catch (Exception e)
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0L)
					RMLogger.getInstance().log(this, "ERROR PARSING PROMPT USAGE: \n" + promptString + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
			}
		}
	}

	public boolean isLooped()
	{
		// Always false, so any page holding a paragraph is not looped.
		return false;
	}
}
