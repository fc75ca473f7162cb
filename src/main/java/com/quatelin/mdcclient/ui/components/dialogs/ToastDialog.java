package com.quatelin.mdcclient.ui.components.dialogs;

import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.textareas.RMTextArea;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.Font;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.Border;

/**
 * A Toast dialog, for status messages of any sort.
 */
public class ToastDialog extends Dialog
{
	/**
	 * Title at the top of the dialog.
	 */
	private MediumLabel m_Title;

	/**
	 * Body of the dialog.
	 */
	private Container m_Body;

	/**
	 * Timeout after which the dialog closes.
	 */
	private long m_Time;

	/**
	 * Construct a ToastDialog, a small popup dialog.
	 * @param title the title to display at the top.
	 * @param text the text to display in the dialog.
	 * @param time the timeout of the dialog.
	 */
	public ToastDialog ( String title, String text, long time )
	{
		this.setLayout ( new BorderLayout () );

		m_Title = new MediumLabel ( title );

		m_Title.getStyle ().setAlignment ( Component.CENTER );

		m_Body = new Container ();

		m_Body.setLayout ( new BoxLayout ( BoxLayout.Y_AXIS ) );

		m_Time = time;

		RMTextArea body = new RMTextArea ( text );

		Font font = Font.createSystemFontScaled ( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

		body.getStyle ().setAlignment ( Component.CENTER );

		body.getStyle ().setBorder ( Border.createEmpty () );

		body.getStyle ().setFont ( font, false );

		// Display only, so focus never lands on the body text.
		body.setEditable ( false );

		body.setFocusable ( false );

		this.addComponent ( BorderLayout.NORTH, m_Title );

		this.addComponent ( BorderLayout.CENTER, m_Body );

		m_Body.addComponent ( body );

		// Once shown, the dialog closes itself after m_Time milliseconds. The constructor does not
		// show it; the caller must.
		this.setTimeout ( m_Time );
	}
}
