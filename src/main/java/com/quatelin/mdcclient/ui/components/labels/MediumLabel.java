/*
 * A Label that sets its text and then applies one scaled system font and one foreground colour to
 * its current, unselected and selected styles; the disabled style keeps its defaults. The shorter
 * constructors fill in empty text, bold style and opaque black (0xFF000000).
 */
package com.quatelin.mdcclient.ui.components.labels;

import com.sun.lwuit.Font;
import com.sun.lwuit.Label;

public class MediumLabel extends Label
{
	public MediumLabel()
	{
		this("");
	}
	
	public MediumLabel(String text)
	{
		this(text, Font.STYLE_BOLD);
	}
	
	public MediumLabel(String text, int Style)
	{
		this(text, Style, 0xFF000000);
	}
	
	public MediumLabel(String text, int Style, int panelColor)
	{
		this.setText(text);
		
		// Uses the SIZE_MEDIUM constant where the large and small labels pass SIZE_LARGE and SIZE_SMALL.
		Font font = Font.createSystemFontScaled(Font.FACE_SYSTEM, Style, Font.SIZE_MEDIUM);
		this.getStyle().setFont(font, false);
		this.getUnselectedStyle().setFont(font, false);
		this.getSelectedStyle().setFont(font, false);
		this.getStyle().setFgColor(panelColor);
		this.getUnselectedStyle().setFgColor(panelColor);
		this.getSelectedStyle().setFgColor(panelColor);
	}
	
}
