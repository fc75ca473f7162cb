/*
 * A clock label in the small scaled system font that shows the time handed to onClockUpdate as
 * hours and minutes. The constructor picks the 24-hour or 12-hour pattern once, from the anchor's
 * setting. The default constructor draws the text in opaque white.
 */
package com.quatelin.mdcclient.ui.components.labels;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.interfaces.ClockListener;
import com.sun.lwuit.Font;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SmallClockLabel extends SmallLabel implements ClockListener
{
	private SimpleDateFormat m_DisplayFormat;
	
	public SmallClockLabel()
	{
		this(0xFFFFFFFF);
	}
	public SmallClockLabel(int panelColor)
	{
		super("00:00", Font.STYLE_PLAIN, panelColor);
		
		// Zero background transparency in every style leaves only the text visible over the
		// parent.
		this.getSelectedStyle().setBgTransparency(0);
		this.getUnselectedStyle().setBgTransparency(0);
		this.getDisabledStyle().setBgTransparency(0);
		this.getStyle().setBgTransparency(0);
		
		if(MainAnchorPoint.getAnchor().is24HourDisplay())
		{
			m_DisplayFormat = new SimpleDateFormat("HH:mm", Locale.US);
		}
		else
		{
			m_DisplayFormat = new SimpleDateFormat("hh:mma", Locale.US);
		}
		
	}
	
	public void onClockUpdate(Date newTime)
	{
		String timeString = m_DisplayFormat.format(newTime);
		this.setText(timeString);
	}
}
