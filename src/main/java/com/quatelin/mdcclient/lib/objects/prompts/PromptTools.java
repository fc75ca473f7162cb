package com.quatelin.mdcclient.lib.objects.prompts;

import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.prompts.PromptContainer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.AbstractAnswer;

import java.util.List;

public class PromptTools
{
	/**
	 * collects the answered prompt list items, showing an error and returning null when a prompt
	 * that disallows empty answers has an empty or zero answer.
	 */
	public static PromptsListItem[] getCompletedPromptsListItems(List<PromptContainer> promptContainers)
	{
		// Slots line up one-to-one with the containers, by index.
		PromptsListItem[] items = new PromptsListItem[promptContainers.size()];

		for (int i = 0; i < promptContainers.size(); i++)
		{
			PromptContainer containerItem = promptContainers.get(i);

			if (containerItem.getPromptItem().isNonEmptyDisallowed())
			{
				for (AbstractAnswer abstractAnswer : containerItem.getAnswers())
				{
					String value = abstractAnswer.getValue();
					// The first empty or "0" answer stops the loop. Items already collected are
					// dropped, and the caller gets null after the error dialog.
					if (value.equals("") || value.equals("0"))
					{
						UIController.getInstance().showException("Error",
								promptContainers.get(i).getQuestionLabel().getText() + " answer cannot be empty or zero.");
						return null;
					}
				}
			}

			items[i] = promptContainers.get(i).getPromptListItemWithAnswerValue();
		}

		return items;
	}
}
