/*
 * Builds a dialog with a title label on top, a vertically stacked body in the centre and a centred
 * footer holding OK and, if requested, Cancel. Both buttons start with one shared listener that
 * only disposes the dialog, and setOKActionListener replaces it for OK. The text and container
 * constructors first run the basic one, then fill or replace the body.
 */
package com.quatelin.mdcclient.ui.components.dialogs;

import com.quatelin.mdcclient.ui.components.buttons.MediumButton;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.textareas.RMTextArea;
import com.sun.lwuit.Button;
import com.sun.lwuit.Container;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.Font;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.FlowLayout;
import com.sun.lwuit.plaf.Border;

public class BasicLWUITDialog extends Dialog
{
	public static final int TITLE_TEXT_SIZE = 48;
	
	protected final MediumButton m_OKButton;
	protected final MediumButton m_CancelButton;
	
	protected Container m_Body;
	protected final MediumLabel		m_Title;

	protected final Container m_Footer;
	
	
	/**
	 * Shared default for both buttons, so either one closes the dialog until its listener is
	 * replaced.
	 */
	protected final ActionListener m_DefaultActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent evt)
		{
			BasicLWUITDialog.this.dispose();
		}
	}; 
	
	public BasicLWUITDialog(String title, boolean cancelButton)
	{

		setLayout(new BorderLayout());
	
		m_Body = new Container(); 
		m_Body.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
				
		m_Title = new MediumLabel(title);
		
		m_Footer = new Container(new FlowLayout(CENTER));
		m_Footer.getStyle().setAlignment(CENTER);
		
		m_OKButton = new MediumButton("OK");
		m_CancelButton = new MediumButton("Cancel");
		
		m_OKButton.addActionListener(m_DefaultActionListener); 
		// Cancel is wired even when it is left out of the footer, so getCancelButton returns a
		// working button either way.
		m_CancelButton.addActionListener(m_DefaultActionListener); 		
		
		m_Footer.addComponent(m_OKButton);
		if(cancelButton)
		{
			m_Footer.addComponent(m_CancelButton);
		}
		
		addComponent(BorderLayout.NORTH, m_Title);
		addComponent(BorderLayout.CENTER, m_Body);
		addComponent(BorderLayout.SOUTH, m_Footer);		
	}

	/**
	 * A constructor that takes a String for the body's text.
	 * 
	 * @param title
	 * @param cancelButton
	 * @param text
	 */
	public BasicLWUITDialog(String title, boolean cancelButton, String text)
	{
		// The text becomes a read-only, non-focusable, borderless, centred area in a small system
		// font, stacked in the box-layout body.
		this(title, cancelButton);
		RMTextArea body = new RMTextArea(text);
		body.setEditable(false);
		body.setFocusable(false);
		body.getStyle().setBorder(Border.createEmpty());
		Font font = Font.createSystemFontScaled(
        		Font.FACE_SYSTEM, 
        		Font.STYLE_PLAIN, 
        		Font.SIZE_SMALL);
        body.getStyle().setFont(font, false);
        body.getStyle().setAlignment(CENTER);      
		m_Body.addComponent(body);
	}
	
	/**
	 * A constructor that takes a Container for the body.
	 * 
	 * @param title
	 * @param cancelButton
	 * @param body
	 */
	public BasicLWUITDialog(String title, boolean cancelButton, Container body)
	{
		// The default body is swapped out of the centre region; a null body gives an empty
		// container with the default layout instead of the vertical box.
		this(title, cancelButton);
		if(body != null)
		{
			removeComponent(m_Body);
			m_Body = body;
			addComponent(BorderLayout.CENTER, m_Body);
		}
		else
		{
			removeComponent(m_Body);
			m_Body = new Container();
			addComponent(BorderLayout.CENTER, m_Body);
		}
	}
		
	/**
	 * Only the default listener is removed, so a second call leaves the first custom listener
	 * attached and both run; OK no longer disposes the dialog unless l does.
	 */
	public void setOKActionListener(ActionListener l)
	{
		m_OKButton.removeActionListener(m_DefaultActionListener);
		m_OKButton.addActionListener(l);
	}
	
	public final Button getOKButton()
	{
		return m_OKButton;
	}
	
	public final Button getCancelButton()
	{
		return m_CancelButton;
	}
}
