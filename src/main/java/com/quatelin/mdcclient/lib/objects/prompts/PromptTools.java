package com.quatelin.mdcclient.lib.objects.prompts;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.messages.RMPBinarySignatureMessage;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.prompts.PromptContainer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.AbstractAnswer;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.SignatureAnswer;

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

			if (containerItem.getPromptItem().isEmptyDisallowed())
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

	/**
	 * Uploads the signatures captured in the prompts of a form that is done or sent: each signed
	 * SignatureAnswer gets what it pertains to (the form's prompt type), its prompt number and the
	 * unit of work, is queued as an RMPBinarySignatureMessage (metadata and the PNG's bytes) and,
	 * once queued, its files are deleted.
	 */
	public static void sendSignatures(List<PromptContainer> promptContainers, int pertainsTo, ManifestUnitOfWorkDO muw)
	{
		for (PromptContainer container : promptContainers)
		{
			for (AbstractAnswer answer : container.getAnswers())
			{
				if (answer instanceof SignatureAnswer && ((SignatureAnswer) answer).getFile() != null)
				{
					SignatureAnswer signature = (SignatureAnswer) answer;
					signature.setMetadata(pertainsTo, container.getPromptItem().getID(), muw);
					HeaderInfo header = new HeaderInfo(MainAnchorPoint.getAnchor().getConfigData().getDeviceID(),
							MessageFormatter.CMD_SINGPRESB_MSGCODE,
							MessageFormatter.getNextMessageTag(),
							true);
					try
					{
						MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(new RMPBinarySignatureMessage(header, signature), false);
						signature.cleanUpFiles();
					}
					catch (WirelessClientException ex)
					{
						RMLogger.getInstance().log(PromptTools.class, "Unable to send the signature of prompt " + container.getPromptItem().getID() + ".\n"
								+ UsefulTools.getExceptionStackTrace(ex), RMLogger.DEBUG_CAT_ERROR);
					}
				}
			}
		}
	}
}
