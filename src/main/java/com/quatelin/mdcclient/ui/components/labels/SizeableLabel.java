/*
 * A Label whose system font comes from a float size passed to Font.createSystemFontSize rather
 * than a fixed size constant. Text, style and foreground colour are applied the same way as in the
 * fixed-size labels; the shorter constructors default to empty text, plain style and opaque black.
 */
package com.quatelin.mdcclient.ui.components.labels;

import com.sun.lwuit.Font;
import com.sun.lwuit.Label;

public class SizeableLabel extends Label
{
	public SizeableLabel(float size)
	{
		this("", size);
	}
	
	public SizeableLabel(String text, float size)
	{
		this(text, Font.STYLE_PLAIN, size);
	}
	
	public SizeableLabel(String text, int Style, float size)
	{
		this(text, Style, 0xFF000000, size);
	}
	
	public SizeableLabel(String text, int Style, int panelColor, float size)
	{
		this.setText(text);
		
		Font font = Font.createSystemFontSize(Font.FACE_SYSTEM, Style, size);
		this.getStyle().setFont(font, false);
		this.getUnselectedStyle().setFont(font, false);
		this.getSelectedStyle().setFont(font, false);
		this.getStyle().setFgColor(panelColor);
		this.getUnselectedStyle().setFgColor(panelColor);
		this.getSelectedStyle().setFgColor(panelColor);
	}
}
