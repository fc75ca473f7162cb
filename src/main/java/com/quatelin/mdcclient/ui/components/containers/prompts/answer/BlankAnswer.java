package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

import com.quatelin.mdcclient.ui.UIController;

/**
 * Used as a blank space for prompts that have no or empty content.
 */
public class BlankAnswer extends AbstractAnswer
{
	public BlankAnswer(int type)
	{ 
		super(type);

		int height = 1*UIController.ScreenSize.getLeftContainerButtonHeight(false);
		int width = UIController.ScreenSize.getLeftContainerWidth();
		
		// The value stays empty, since reset does nothing.
		setValue("");

		//take at least the size of one left container button
		if(getPreferredH() < height)
			setPreferredH(height);
		if(getPreferredW() < width)
			setPreferredW(width);
	}

	public void setValue(String value) 
	{ m_Value = value; }

	public String getValue() 
	{ return m_Value; }

	/**
	 * A blank never reports as empty or zero.
	 */
	public boolean isEmptyOrZero() 
	{ return false; }

	public void reset() 
	{ }
}
