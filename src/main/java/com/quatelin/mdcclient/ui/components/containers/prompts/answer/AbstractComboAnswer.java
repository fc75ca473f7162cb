package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

/**
 * List-based answers also expose the chosen option as a 0-based index.
 */
public abstract class AbstractComboAnswer extends AbstractAnswer
{
	/**
	 * Base class for answers that select from a list of options.
	 * 
	 * @param type
	 */	
	public AbstractComboAnswer(int type){
		super(type);
	}

	/**
	 * @return index of the currently selected item, 0-based
	 */
	abstract public int getSelectedIndex();	
}
