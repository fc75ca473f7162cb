/*
 * Renders every list entry with one shared container that holds a single medium label. For each
 * call, the label gets the item's toString text, the container and label are recoloured for the
 * selected or unselected state, and the same instance is returned. Because one instance draws
 * every row, each call must set every colour and transparency it depends on; that is why both
 * branches write them again.
 */
package com.quatelin.mdcclient.ui.components.renderers.listcell;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.AbstractListItem;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.List;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.list.ListCellRenderer;

public class ListItemRenderer extends Container implements ListCellRenderer
{
	private MediumLabel row; 
	
	public ListItemRenderer()
	{
		super();
		
		row = new MediumLabel("");
		this.setLayout(new BorderLayout());
		this.addComponent(BorderLayout.CENTER, row);
	}
	
	public Component getListCellRendererComponent(List list, Object item, int index, boolean isSelected)
	{
		AbstractListItem rowItem = UsefulTools.as(AbstractListItem.class, item);
		// An item that is not an AbstractListItem is logged as a warning when that category is
		// enabled, and the renderer comes back unchanged, still showing the previous item's text.
		if(rowItem == null)
		{
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
			{
				RMLogger.getInstance().log(this, "Expected item of class AbstractListItem, instead received item of " + (item == null ? "null" : String.valueOf(item.getClass())), RMLogger.DEBUG_CAT_WARN);
			}
			return this;
		}
		
		row.setText(rowItem.toString());
		
		//Highlight the row when it is the selected item of a focused list.
		if(list != null && item != null && isSelected && list.hasFocus() && list.getSelectedItem().equals(item))
		{
			this.getStyle().setBgTransparency(0xFF, false);
			this.getStyle().setBgColor(0xFF000000);
			this.getStyle().setFgColor(0xFFFFFFFF);
			row.getStyle().setBgTransparency(0xFF, false);
			row.getStyle().setBgColor(0xFF000000);
			row.getStyle().setFgColor(0xFFFFFFFF);
		}
		else
		{
			// The background colour stays black from a selected render, but zero transparency
			// hides it.
			this.getStyle().setBgTransparency(0, false);
			this.getStyle().setFgColor(0xFF000000);
			row.getStyle().setBgTransparency(0, false);
			row.getStyle().setFgColor(0xFF000000);
		}
		
		return this;
	}
	
	/**
	 * Returning null means no separate focus component is drawn; selection is shown only by the
	 * colours set above.
	 */
	public Component getListFocusComponent(List list)
	{
		return null;
	}
}
