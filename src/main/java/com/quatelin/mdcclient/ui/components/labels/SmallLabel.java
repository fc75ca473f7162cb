/*
 * A Label that sets its text and then applies the small scaled system font and a foreground colour
 * to its current, unselected and selected styles. When the shorter constructors are used, the text
 * is empty, the style is plain and the colour is opaque black.
 */
package com.quatelin.mdcclient.ui.components.labels;

import com.sun.lwuit.Font;
import com.sun.lwuit.Label;

public class SmallLabel extends Label
{
	public SmallLabel()
	{
		this("");
	}
	
	public SmallLabel(String text)
	{
		this(text, Font.STYLE_PLAIN);
	}
	
	public SmallLabel(String text, int Style)
	{
		this(text, Style, 0xFF000000);
	}
	
	public SmallLabel(String text, int Style, int panelColor)
	{
		this.setText(text);
		
		// Same scaled system font as LargeLabel, with SIZE_SMALL in place of SIZE_LARGE.
		Font font = Font.createSystemFontScaled(Font.FACE_SYSTEM, Style, Font.SIZE_SMALL);
		this.getStyle().setFont(font, false);
		this.getUnselectedStyle().setFont(font, false);
		this.getSelectedStyle().setFont(font, false);
		this.getStyle().setFgColor(panelColor);
		this.getUnselectedStyle().setFgColor(panelColor);
		this.getSelectedStyle().setFgColor(panelColor);
	}
	
}
