package com.quatelin.mdcclient.ui.components.textareas;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Font;
import com.sun.lwuit.TextField;
import com.sun.lwuit.VirtualKeyboard;

/**
 * Text field in the bold medium system font that binds its own virtual keyboard, with input modes
 * chosen by the constraint value.
 */
public class MediumFontTextField extends TextField
{
	/**
	 * One keyboard per field, created by the constructors that take a hint. It stays null in the
	 * (text, columns, constraint, qwerty) constructor.
	 */
	private VirtualKeyboard m_VirtualKB;

	/**
	 * TextField with medium font size
	 * 
	 * @param hint
	 * @param text
	 * @param size
	 * @param constraint
	 */
	public MediumFontTextField( String hint, String text, int size, int constraint )
	{
		// Columns are one less than size; for example, size 10 gives 9 columns.
		setColumns(size - 1);
		setConstraint( constraint );
		
		// The keyboard must exist before the switch, because each setup method adds modes to it
		// and then binds it.
		m_VirtualKB = new VirtualKeyboard( hint );
		
		// choose the keyboard layout by constraint
		switch( constraint )
		{
			// A constraint not listed below binds no virtual keyboard and keeps the field's
			// default input modes.
			case 2:
			{
				setNumeric( hint );
				break;
			}

			case 6:
			{
				setShiftDecimalHundredths( hint );
				break;
			}

			case 8:
			{
				setShiftDecimalTenths( hint );
				break;
			}

			case 7:
			{
				setHexadecimal( hint );
				break;
			}

			case 9:
			{
				setQwerty( hint );
				break;
			}
		}
		
		// Set the text
		setText( text );
		
		// don't show background prompt box
		getStyle().setBgTransparency( 0 );		
		
		// Here the alignment is set on the current style only; the six-argument constructor also
		// sets it on the selected and unselected styles.
		getStyle().setAlignment( Component.RIGHT );
		
		// set medium font style
		setMediumFontStyle();
	}

	/**
	 * Version for when using a stripped down virtual keyboard
	 * 
	 * @param hint
	 * @param text
	 * @param size
	 * @param constraint
	 * @param maxNum
	 * @param defaultInput
	 */
	public MediumFontTextField( String hint, String text, int size, int constraint, int maxNum, String defaultInput)
	{
		setColumns(size - 1);
		setConstraint( constraint );
		
		m_VirtualKB = new VirtualKeyboard( hint );
		
		// A maxNum of zero or less, or a null defaultInput, leaves the keyboard's own setting
		// unchanged.
		if( maxNum > 0 )
		{
			m_VirtualKB.setMaxNum( maxNum );
		}
		
		if( defaultInput != null )
		{
			m_VirtualKB.setDefault( defaultInput );
		}
		
		// choose the keyboard layout by constraint
		switch( constraint )
		{
			case 2:
			{
				setNumeric( hint );
				break;
			}

			case 6:
			{
				setShiftDecimalHundredths( hint );
				break;
			}

			case 8:
			{
				setShiftDecimalTenths( hint );
				break;
			}

			case 7:
			{
				setHexadecimal( hint );
				break;
			}

			case 9:
			{
				setQwerty( hint );
				break;
			}
		}
		
		// Set the text
		setText( text );
		
		// don't show background prompt box
		getStyle().setBgTransparency( 0 );		
		
		// Set on all three styles so the alignment stays the same when focus changes.
		getUnselectedStyle().setAlignment( Component.RIGHT, true );
		getStyle().setAlignment( Component.RIGHT, true );
		getSelectedStyle().setAlignment( Component.RIGHT, true );
			
		// set medium font style
		setMediumFontStyle();
	}

	/**
	 * Setup the text to be numeric
	 */
	private void setNumeric( String hint )
	{
		setDecimalDigits( 0 );
		setInputModeOrder( new String[]{ "123" } );
		setInputMode( "123" );
		// The field allows only the "123" mode, and the keyboard has the single Z_NUMBERS mode. It
		// is bound only after its modes are added.
		m_VirtualKB.addInputMode( "Z_MODE", VirtualKeyboard.Z_NUMBERS );
		m_VirtualKB.setInputModeOrder( new String[]{ "Z_MODE" } );
		VirtualKeyboard.bindVirtualKeyboard( this, m_VirtualKB );
	}

	/**
	 * Removes this field from its parent container, if it has one
	 */
	@Override
	public void removeFromParent()
	{
		if( this.getParent() instanceof Container )
		{
			Container parent = this.getParent();
			if (parent != null)
			{
				parent.removeComponent( this );
			}
		}
	}	
	
	/**
	 * Setup the text to allow decimals to 100th's place
	 */
	private void setShiftDecimalHundredths( String hint )
	{
		setDecimalDigits( 2 );
		setInputModeOrder( new String[]{ "123" } );
		setInputMode( "123" );
		m_VirtualKB.addInputMode( "SHIFT_DECIMAL_MODE", VirtualKeyboard.Z_NUMBERS );
		m_VirtualKB.setInputModeOrder( new String[]{ "SHIFT_DECIMAL_MODE" } );
		VirtualKeyboard.bindVirtualKeyboard( this, m_VirtualKB );
	}
	
	/**
	 * Setup the text to allow hex values
	 */
	private void setHexadecimal( String hint )
	{
		// No decimal digits are set for this layout; the field uses ".,123" and the keyboard shows
		// HEX_NUMBERS.
		setInputModeOrder( new String[]{ ".,123" } );
		setInputMode( ".,123" );
		m_VirtualKB.addInputMode( "HEX_MODE", VirtualKeyboard.HEX_NUMBERS );
		m_VirtualKB.setInputModeOrder( new String[]{ "HEX_MODE" } );
		VirtualKeyboard.bindVirtualKeyboard( this, m_VirtualKB );
	}	

	/**
	 * Setup the text to allow decimals to 10th's place
	 */
	private void setShiftDecimalTenths( String hint )
	{
		setDecimalDigits( 1 );
		setInputModeOrder( new String[]{ "123" } );
		setInputMode( "123" );
		m_VirtualKB.addInputMode( "SHIFT_DECIMAL_MODE", VirtualKeyboard.Z_NUMBERS );
		m_VirtualKB.setInputModeOrder( new String[]{ "SHIFT_DECIMAL_MODE" } );
		VirtualKeyboard.bindVirtualKeyboard( this, m_VirtualKB );
	}

	/**
	 * Setup the text to be Qwerty
	 */
	private void setQwerty( String hint )
	{
		// The field starts in "ABC"; the keyboard cycles "abc" then "1234".
		setInputModeOrder( new String[]{"ABC", "123" } );
		setInputMode( "ABC" );
		m_VirtualKB.addInputMode( "abc", VirtualKeyboard.CUSTOM_QWERTY );
		m_VirtualKB.addInputMode( "1234", VirtualKeyboard.CUSTOM_NUMBERS );
		m_VirtualKB.setInputModeOrder( new String[]{ "abc", "1234" } );
		VirtualKeyboard.bindVirtualKeyboard( this, m_VirtualKB );
	}
		
	/**
	 * Construct a text field with the given text and number of columns
	 * 
	 * @param text
	 *            the initial text
	 * @param columns
	 *            the number of columns
	 */
	public MediumFontTextField( String text, int columns, int constraint, boolean qwerty )
	{
		// Sets only columns, text, transparency and font. No constraint, keyboard or alignment is
		// applied.
		this.setColumns( columns );

		// Set the text
		setText( text );

		// don't show background prompt box
		getStyle().setBgTransparency( 0 );

		// set medium font style
		setMediumFontStyle();
	}

	/**
	 * Shows/Hides inbuilt virtual keyboard
	 */
	public void displayVirtualKB() 
	{
		// Toggles the keyboard: shows it if hidden, hides it if showing.
		Display.getInstance().setShowVirtualKeyboard( !Display.getInstance().isVirtualKeyboardShowing() );
	}
	
	/**
	 * Setting the medium font style
	 */
	private void setMediumFontStyle()
	{
		Font medMono = Font.createSystemFontScaled(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		
		// Set custom font
		getStyle().setFont( medMono, false );	
				
		// The same font goes on the selected and unselected styles so the text does not change
		// font when focus moves.
		getUnselectedStyle().setFont( medMono, false );
		getSelectedStyle().setFont( medMono, false );				
	}		
}
