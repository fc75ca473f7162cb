package com.quatelin.mdcclient.ui.components.textareas;

import com.quatelin.mdcclient.ui.components.containers.prompts.TransparentTextArea;
import com.sun.lwuit.Font;

/**
 * Transparent text area that uses the bold medium system font in every style.
 */
public class MediumTextArea extends TransparentTextArea
{	
	/**
	 * Construct a text area with the given body
	 * 
	 * @param text
	 *            text for the text area
	 */
	public MediumTextArea( String text )
	{
		super( text );
		
		setMediumFontStyle();
	}
	
	/**
	 * Setting the medium font style
	 */
	private void setMediumFontStyle()
	{
		Font medMono = Font.createSystemFontScaled(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		
		// Set custom font
		getStyle().setFont( medMono, true );	
				
		// The font goes on all four styles, including disabled, so it looks the same when the area
		// is focused or disabled.
		getUnselectedStyle().setFont( medMono, true );
		getSelectedStyle().setFont( medMono, true );
		
		// changing the disabled style
		getDisabledStyle().setFont( medMono, true );		
	}	
}
