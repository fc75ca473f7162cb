package com.quatelin.mdcclient.lib.objects.prompts;

import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.prompts.PromptContainer;
import com.sun.lwuit.Component;

import java.util.LinkedList;

public class PromptRow extends LinkedList<PromptContainer>
{
	/**
	 * Each container adds two components, so index 2k and 2k+1 belong to container k.
	 */
	public LinkedList<Component> getUpperRow()
	{
		LinkedList<Component> upperRow = new LinkedList<Component>();

		for (PromptContainer pc : this)
		{
			upperRow.add(pc.getTopLeft());
			upperRow.add(pc.getTopMid());
		}

		return upperRow;
	}

	public LinkedList<Component> getLowerRow()
	{
		LinkedList<Component> lowerRow = new LinkedList<Component>();

		for (PromptContainer pc : this)
		{
			lowerRow.add(pc.getBottomLeft());
			lowerRow.add(pc.getBottomMid());
		}

		return lowerRow;
	}

	/**
	 * ensures the row is at least as tall as a left container button. the tallest upper and lower
	 * components are measured, and if together they fall short of the minimum, every lower
	 * component gets the remaining height as its preferred h.
	 */
	public void conformHeight()
	{
		int lowerHeight = 0;
		int upperHeight = 0;
		
		for (Component comp : getLowerRow())
		{
			if (comp.getPreferredH() > lowerHeight)
				lowerHeight = comp.getPreferredH();
		}
		
		for (Component comp : getUpperRow())
		{
			if (comp.getPreferredH() > upperHeight)
				upperHeight = comp.getPreferredH();
		}
		
		int minimumHeight = UIController.ScreenSize.getLeftContainerButtonHeight(false);
		
		// For example, with a minimum of 60, upper 20 and lower 30, every lower component is set
		// to 40. Heights are only ever raised, never reduced.
		if (lowerHeight + upperHeight < minimumHeight)
		{
			for (Component comp : getLowerRow())
				comp.setPreferredH(minimumHeight - upperHeight);
		}
	}
}
