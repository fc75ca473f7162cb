/*
 * Small label that shows the time it receives through onClockUpdate, with a transparent background
 * in every style.
 */
package com.quatelin.mdcclient.ui.components;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.interfaces.ClockListener;
import com.quatelin.mdcclient.ui.components.labels.SmallLabel;
import com.sun.lwuit.Font;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SmallClockLabel extends SmallLabel implements ClockListener {

    private SimpleDateFormat m_DisplayFormat;
    
    public SmallClockLabel(int textColor) {
        // Shows "00:00" until the first clock update arrives.
        super("00:00",Font.STYLE_PLAIN,textColor);
        this.getSelectedStyle().setBgTransparency(0);
        this.getUnselectedStyle().setBgTransparency(0);
        this.getDisabledStyle().setBgTransparency(0);
        this.getStyle().setBgTransparency(0);

        // The format is chosen once, so a later change to the 24-hour setting does not affect
        // existing labels. For example, 14:05 shows as "14:05" in 24-hour form or as "02:05PM" in
        // the US 12-hour form.
        if ( MainAnchorPoint.getAnchor().is24HourDisplay() ) {
            m_DisplayFormat = new SimpleDateFormat("HH:mm",Locale.US);
        } else {
            m_DisplayFormat = new SimpleDateFormat("hh:mma",Locale.US);
        }

    }
    
    public SmallClockLabel() {
        this(0xffffffff);
    }
    
    public void onClockUpdate(Date updateTime) {
        setText(m_DisplayFormat.format(updateTime));
        this.repaint();
    }
}
