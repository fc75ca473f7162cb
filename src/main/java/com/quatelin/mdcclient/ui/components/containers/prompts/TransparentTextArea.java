/*
 * Builds a read-only, non-focusable text area with empty borders and a fully transparent
 * background in its plain, selected and unselected styles, for showing fixed prompt text.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts;

import com.sun.lwuit.TextArea;
import com.sun.lwuit.plaf.Border;

public class TransparentTextArea extends TextArea
{
	public TransparentTextArea()
	{ this(""); }
	
	public TransparentTextArea(String text)
	{
		this(text, 10, 250);
	}
	
	public TransparentTextArea(String text, int rows, int cols)
	{
		setRows(rows);
		setColumns(cols);		
		setEditable(false);
		
		getStyle().setBorder(Border.createEmpty());
	    getUnselectedStyle().setBorder(Border.createEmpty());
	    getSelectedStyle().setBorder(Border.createEmpty());

	    getStyle().setBgTransparency(0);
	    getSelectedStyle().setBgTransparency(0);
	    getUnselectedStyle().setBgTransparency(0);
	    
	    setText(text);

	    //set the preferred and actual width
	    //need to +5 bring some breathing room between two items
	    if(text.equals("")) {
	    	setPreferredW(0);
	    	setWidth(0);
	    } else {
	    	setPreferredW(getPreferredW() + 5);
	    	setWidth(getPreferredW());
	    }
	    
	    setFocusable(false);
	}
}
