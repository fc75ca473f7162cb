/*
 * Renders mail messages as one row of three bold medium labels: time with a direction mark,
 * status, and message text. The constructor fixes the column widths. Time and status take the
 * preferred sizes of labels holding sample texts, and the text column takes what remains of the
 * given center container's preferred width. One instance is reused for every row, so each call
 * overwrites the colours and texts before returning itself.
 */
package com.quatelin.mdcclient.ui.components.renderers.listcell;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.lib.utils.CalendarHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.mailmessages.AbstractMailMessageDO;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Font;
import com.sun.lwuit.Label;
import com.sun.lwuit.List;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.list.ListCellRenderer;

import java.util.Date;

public class MailBoxItemRenderer extends Container implements ListCellRenderer
{
	/**
	 * These two labels are used only to measure the time and status columns and are never added to
	 * the row.
	 */
	private final MediumLabel TIME_FORMAT = new MediumLabel(LabelsText.timeFormat(), Font.STYLE_BOLD);
	private final MediumLabel STATUS_FORMAT = new MediumLabel(LabelsText.stat(), Font.STYLE_BOLD);
	
	private MediumLabel msgTime        = new MediumLabel("", Font.STYLE_BOLD);
	private MediumLabel msgStatus      = new MediumLabel("", Font.STYLE_BOLD);
	private MediumLabel msgText        = new MediumLabel("", Font.STYLE_BOLD);
	
	/**
	 * Empty label that the list draws as its focus component.
	 */
	private Label      focus      = new Label("");

	/**
	 * Kept only to read its preferred width when the text column is sized.
	 */
	private Container  m_pnlCenter;
	
	public MailBoxItemRenderer(Container center)
	{
		super();

		m_pnlCenter = center;

		this.setLayout(new BorderLayout());
		
		//Set the sizes for the time and status columns
		msgTime.setPreferredSize(TIME_FORMAT.getPreferredSize());
		msgStatus.setPreferredSize(STATUS_FORMAT.getPreferredSize());
		
		// For example, with a 240-wide center panel and samples 60 and 40 wide, the text column is
		// 140 wide and as tall as the time sample.
		Dimension textFormat = new Dimension(m_pnlCenter.getPreferredW() - TIME_FORMAT.getPreferredW() - STATUS_FORMAT.getPreferredW(), TIME_FORMAT.getPreferredH());
		msgText.setPreferredSize(textFormat);
			
		Container row = new Container(new BoxLayout(BoxLayout.X_AXIS));
		row.addComponent(msgTime);
		row.addComponent(msgStatus);
		row.addComponent(msgText);
		
		// In WEST the row keeps its preferred width instead of stretching across the cell.
		this.addComponent(BorderLayout.WEST, row);
	}
	
	public Component	getListCellRendererComponent(List list, Object record, int index,	boolean isSelected)
	{
		// The cast throws ClassCastException for any non-null record of another type. A null
		// record skips the text update below, so the previous row's texts stay.
		AbstractMailMessageDO mail = (AbstractMailMessageDO) record;
	
		//If the message is selected and the list has focus, then render it accordingly.
		if(list != null && record != null && isSelected && list.hasFocus() && list.getSelectedItem().equals(record))
		{
			this.getStyle().setBgTransparency(0xFF, false);
			this.getStyle().setBgColor(0xFF000000);
			this.getStyle().setFgColor(0xFFFFFFFF);
			msgTime.getStyle().setBgTransparency(0xFF, false);
			msgTime.getStyle().setBgColor(0xFF000000);
			msgTime.getStyle().setFgColor(0xFFFFFFFF);
			msgStatus.getStyle().setBgTransparency(0xFF, false);
			msgStatus.getStyle().setBgColor(0xFF000000);
			msgStatus.getStyle().setFgColor(0xFFFFFFFF);
			msgText.getStyle().setBgTransparency(0xFF, false);
			msgText.getStyle().setBgColor(0xFF000000);
			msgText.getStyle().setFgColor(0xFFFFFFFF);
		}
		else
		{
			// The black background colours from a selected render remain, but zero transparency
			// hides them.
			this.getStyle().setBgTransparency(0, false);
			msgTime.getStyle().setBgTransparency(0, false);
			msgTime.getStyle().setFgColor(0xFF000000);
			msgStatus.getStyle().setBgTransparency(0, false);
			msgStatus.getStyle().setFgColor(0xFF000000);
			msgText.getStyle().setBgTransparency(0, false);
			msgText.getStyle().setFgColor(0xFF000000);
		}
		
		if(mail != null)
		{
			// The formatted time is followed by " >" for inbound mail and " <" for outbound mail.
			msgTime.setText(CalendarHelpers.formatHHcolonMM(new Date(mail.getDateLong())) + (mail.isInbound() ? " >": " <"));
			msgStatus.setText(mail.getStatusValue());
			// If reading the message text fails, the error is logged under flag 8 and the text
			// column is left empty.
			try
			{
				msgText.setText(mail.getMessageText());
			}
			catch(Exception e)
			{
				msgText.setText("");
				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
				{
					RMLogger.getInstance().log(this, e.toString() + "\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
				}
			}
		}
		return this;
	}

	
	public Component	getListFocusComponent(List list)
	{
		return focus;
	}
}
