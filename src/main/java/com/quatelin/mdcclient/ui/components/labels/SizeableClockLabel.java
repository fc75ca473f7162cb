/*
 * A clock label whose font size is chosen by the caller and passed on to SizeableLabel. Once
 * built, it formats every date handed to onClockUpdate as hours and minutes. It uses a 24-hour or
 * 12-hour pattern, chosen once from the anchor's setting when the constructor runs.
 */
package com.quatelin.mdcclient.ui.components.labels;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.interfaces.ClockListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SizeableClockLabel extends SizeableLabel implements ClockListener
{
	private SimpleDateFormat m_DisplayFormat;
	
	public SizeableClockLabel(int panelColor, int Style, float size)
	{
		super("00:00", Style, panelColor, size);
		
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
			// With the US locale this pattern gives, for example, 14:05 as 02:05PM.
			m_DisplayFormat = new SimpleDateFormat("hh:mma", Locale.US);
		}
		
	}
	
	public void onClockUpdate(Date newTime)
	{
		String timeString = m_DisplayFormat.format(newTime);
		this.setText(timeString);
	}
}
