package com.quatelin.mdcclient.ui.components.textareas;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Font;
import com.sun.lwuit.TextField;
import com.sun.lwuit.VirtualKeyboard;

/**
 * Like MediumFontTextField, but it leaves the background transparency alone, and removeFromParent
 * first checks that the parent still holds the field.
 */
public class MediumTextField extends TextField
{
	private VirtualKeyboard m_VirtualKB;

	/**
	 * TextField with medium font size
	 * 
	 * @param hint
	 * @param text
	 * @param size
	 * @param constraint
	 */
	public MediumTextField( String hint, String text, int size, int constraint )
	{
		// Columns are one less than size; for example, size 10 gives 9 columns.
		setColumns(size - 1);
		setConstraint( constraint );
		
		// Created before the switch because each setup method adds modes to this keyboard and
		// binds it.
		m_VirtualKB = new VirtualKeyboard( hint );
		
		// choose the keyboard layout by constraint
		switch( constraint )
		{
			// A constraint not listed below binds no keyboard and keeps the default input modes.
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
	public MediumTextField( String hint, String text, int size, int constraint, int maxNum, String defaultInput)
	{
		setColumns(size - 1);
		setConstraint( constraint );
		
		m_VirtualKB = new VirtualKeyboard( hint );
		
		// A maxNum of zero or less, or a null defaultInput, keeps the keyboard's own setting.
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
		
		// Set on all three styles so the alignment holds across focus changes.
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
		m_VirtualKB.addInputMode( "Z_MODE", VirtualKeyboard.Z_NUMBERS );
		m_VirtualKB.setInputModeOrder( new String[]{ "Z_MODE" } );
		VirtualKeyboard.bindVirtualKeyboard( this, m_VirtualKB );
	}

	/**
	 * Removes this field from its parent container, if the parent still holds it
	 */
	@Override
	public void removeFromParent() 
	{
		if( this.getParent() instanceof Container )
		{
			Container parent = this.getParent();
			if( parent != null )
			{
				// Removal happens only if the parent still lists this field, so a repeated call
				// does nothing.
				if( parent.contains( this ))
				{
					parent.removeComponent( this );
				}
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
	public MediumTextField( String text, int columns, int constraint, boolean qwerty )
	{
		// Sets only columns, text and font. No constraint, keyboard, alignment or transparency is
		// applied.
		this.setColumns( columns );

		// Set the text
		setText( text );

		// set medium font style
		setMediumFontStyle();
	}

	/**
	 * Shows/Hides inbuilt virtual keyboard
	 */
	public void displayVirtualKB() 
	{
		// Shows the keyboard if it is hidden, hides it if it is showing.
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
				
		// The same font goes on the selected and unselected styles so the text keeps its font when
		// focus moves.
		getUnselectedStyle().setFont( medMono, false );
		getSelectedStyle().setFont( medMono, false );				
	}		
}
