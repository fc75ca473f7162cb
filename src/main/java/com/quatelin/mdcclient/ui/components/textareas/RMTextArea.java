package com.quatelin.mdcclient.ui.components.textareas;

import com.sun.lwuit.Font;
import com.sun.lwuit.TextArea;

/**
 * RM Text Area component
 */
public class RMTextArea extends TextArea
{
	/**
	 * Construct an empty text area with 5 rows and 250 columns
	 */
	public RMTextArea()
	{
		// An empty body gets the same fixed 5 rows and 250 columns and the same styles as the
		// one-argument constructor.
		this( "" );
	}

	/**
	 * Construct a text area with the given body, 5 rows and 250 columns
	 * 
	 * @param body
	 *            text for the text area
	 */
	public RMTextArea( String body )
	{
		// base constructor
		super();
		
		setRows(5);
		
		setColumns(250);

		setText( body );
		
		// Read-only; the text can only be changed through setText.
		setEditable( false );

		// partly transparent background
		getStyle().setBgTransparency( 100 );
		
		// The selected style gets the same transparency so the background does not change when the
		// area gets focus.
		getSelectedStyle().setBgTransparency( 100 );
		
		// The font is set on the current style only; the selected style is not given this font.
		getStyle().setFont( Font.createSystemFontScaled(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM ));
	}
	
	/**
	 * Construct a text area with the given body, number of rows and number of
	 * columns
	 * 
	 * @param rows
	 *            number of rows in the text area
	 * @param cols
	 *            number of columns in the text area
	 * @param body
	 *            text for the text area
	 */
	public RMTextArea( int rows, int cols, String body )
	{
		this.setRows(rows);
		
		this.setColumns(cols);

		setText( body );
		
		setEditable( false );

		// partly transparent background
		getStyle().setBgTransparency( 100 );
		
		getSelectedStyle().setBgTransparency( 100 );
		
		getStyle().setFont( Font.createSystemFontScaled( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM ));
	}
	
	/**
	 * Construct a text area with the given body, number of rows, number of
	 * columns and font style
	 * 
	 * @param rows
	 *            number of rows in the text area
	 * @param cols
	 *            number of columns in the text area
	 * @param body
	 *            text for the text area
	 * @param fontStyle
	 *            style of the medium system font
	 */
	public RMTextArea( int rows, int cols, String body, int fontStyle )
	{
		this.setRows(rows);
		
		this.setColumns(cols);

		setText( body );
		
		setEditable( false );

		// partly transparent background
		getStyle().setBgTransparency( 100 );
		
		getSelectedStyle().setBgTransparency( 100 );
		
		// fontStyle goes straight to the system font; passing Font.STYLE_BOLD gives the same font
		// as the other constructors.
		getStyle().setFont( Font.createSystemFontScaled( Font.FACE_SYSTEM, fontStyle, Font.SIZE_MEDIUM ));
	}
}
