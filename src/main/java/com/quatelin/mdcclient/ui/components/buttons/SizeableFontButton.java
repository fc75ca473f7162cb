/*
 * Button whose text uses a proportional system font built from a caller-given size and style
 * value.
 */
package com.quatelin.mdcclient.ui.components.buttons;

import com.sun.lwuit.Button;
import com.sun.lwuit.Font;

public class SizeableFontButton extends Button {

	public SizeableFontButton(String text) {
		// new Float(0f).intValue() is 0, so this is the same as passing size 0.
		this( text, new Float(0f).intValue() );	    
	}

    public SizeableFontButton(String text, int size) {
        // When no style is given, 64 is passed as the font style value.
        this( text, size, 64 );
    }
	public SizeableFontButton(String text, int size, int fontStyle) {

		super();
		this.setText(text);
		// Set the font here.
        Font menuButtonFont = Font.createSystemFontScaled(Font.FACE_PROPORTIONAL,fontStyle,size );
        
        this.getStyle().setFont(menuButtonFont, false);
        this.getUnselectedStyle().setFont(menuButtonFont, false);
        this.getSelectedStyle().setFont(menuButtonFont, false);
        this.getPressedStyle().setFont(menuButtonFont,false);
		
	}

}
