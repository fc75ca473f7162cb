/*
 * Displays HTML text as a read-only, non-focusable answer sized in grid units: width in
 * left-container widths and height in button heights. These units are reported back through
 * getHSpan and getVSpan.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts.answer;

import com.quatelin.mdcclient.lib.enumerations.PromptsListItemEnum;
import com.quatelin.mdcclient.ui.UIController;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.html.HTMLComponent;
import com.sun.lwuit.plaf.Border;
import com.sun.lwuit.plaf.Style;

/**
 * HTML answers are prompts that display <b>prerendered</b> HTML, and are disabled
 */
public class HTMLAnswer extends AbstractAnswer implements SpannableAnswer
{
	int m_Width;
	int m_Height;
	HTMLComponent m_HTMLComponent;
	
	/**
	 * Create an HTMLAnswer from the given value
	 * @param value
	 */
	public HTMLAnswer(String value, int width, int height)
	{
		super(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_HTML);
		m_Width = 0;
		m_Height = 0;
		
		m_HTMLComponent = new HTMLComponent(null);

		setFocusable(false);
		m_HTMLComponent.setFocusable(false); 
		
		m_Width = width;
		m_Height = height;
		
		//the HTML component scrolls, not this container
		setScrollableY(false);
		m_HTMLComponent.setScrollableY(true);
		
		int h = UIController.ScreenSize.getLeftContainerButtonHeight(false)*height;
		// Each unit of width adds 8 pixels to the left-container width, so width 2 gives
		// (leftWidth + 8) * 2. Both sizes are applied to this container and to the HTML component
		// alike.
		int w = (UIController.ScreenSize.getLeftContainerWidth()+8)*width;
		
		setPreferredH(h);
		setPreferredW(w);
		m_HTMLComponent.setPreferredH(h); 
		m_HTMLComponent.setPreferredW(w);
		
		if (value == null || value.equals(""))
			setValue("");
		else
			setValue(value);

		Style style = new TextArea().getStyle();
		style.setBorder(Border.createEmpty());
		 
		m_HTMLComponent.setPageStyle(style);
		
		// Disabling after setValue makes the base class save the HTML in m_PreviousAnswer and
		// clear m_Value, while the component keeps showing the body text.
		setEnabled(false);
		
		
		getStyle().setBgColor(style.getBgColor());
		
		addComponent(m_HTMLComponent);
	}
	
	public void setValue(String value)
	{
		m_Value = value;
		m_HTMLComponent.setBodyText(m_Value);
		m_HTMLComponent.repaint();
	}
	 
	
	public String getValue()
	{
		return m_Value;
	}
	
	public int getHSpan()
	{
		return m_Width;
	}
	
	public int getVSpan()
	{
		return m_Height;
	}
	
	public boolean isEmptyOrZero()
	{
		return false;
	}

	public void reset()
	{
		
	}

}
