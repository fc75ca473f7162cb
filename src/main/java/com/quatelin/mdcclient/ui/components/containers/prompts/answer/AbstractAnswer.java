package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

import com.sun.lwuit.Container;

public abstract class AbstractAnswer extends Container
{
	protected String 	m_Value;
	private int 		m_Type;
	protected boolean 	m_isEnabled = true;
	protected String	m_PreviousAnswer; //used to remember the previous answer between enable/disable calls (see below functions.)
	
	public AbstractAnswer(int type)
	{ setType(type); }
	
	public void setType(int type) 					
	{ this.m_Type = type; }
	
	public int getType() 							
	{ return m_Type; }
	
	abstract public void setValue(String value);
	abstract public String getValue();
	abstract public boolean isEmptyOrZero();
	abstract public void reset();
	/**
	 * Disabling an enabled answer saves and clears it. Enabling restores a saved non-empty answer.
	 */
	public void setEnabled(boolean bool) 			
	{
		boolean wasEnabled = m_isEnabled;
		m_isEnabled = bool; 
		//enabling restores a saved non-empty answer; disabling an enabled answer saves and clears it
		if(bool == true) {
			if(m_PreviousAnswer != null && !m_PreviousAnswer.equals(""))
				m_Value = m_PreviousAnswer;
		} else if(wasEnabled) {
			m_PreviousAnswer = m_Value;
			m_Value = "";
		}
	}
	public boolean isEnabled()						
	{ return m_isEnabled; }
}
