/*
 * A sizeable clock label fixed to plain style and size 0.15f.
 */
package com.quatelin.mdcclient.ui.components.labels;

import com.sun.lwuit.Font;

public class UltraClockLabel extends SizeableClockLabel
{
	public UltraClockLabel(int panelColor)
	{
		super(panelColor, Font.STYLE_PLAIN, 0.15f);
	}
}
