/*
 * A prompt that asks the driver to enter the odometer again, with a read-only message, an odometer
 * field and one Enter button built by the constructor. showPrompt waits in showDialog until the
 * dialog is disposed, then returns whatever the Enter button stored. isOdometerWithinThreshold
 * compares a typed value with the stored odometer.
 */
package com.quatelin.mdcclient.ui.components.dialogs;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.components.buttons.MediumButton;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.Font;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.FlowLayout;
import com.sun.lwuit.plaf.UIManager;

public class OdometerPrompt extends Dialog
{
	public static OdometerPrompt myInstance = null;

	private static String ENTER_BUTTON = "Enter";
	private static String INVALID_MESSAGE = "Please enter your odometer again.";
	private static String ODOMETER_TEXT = "Odometer";
	
	private Container dialogContentPane;
	private Command[] m_CommandList;
	private boolean usedLogin;
	private MediumTextField odoCopy;
	/**
	 * Stays null until Enter is pressed; showPrompt returns it as it is.
	 */
	private String odometer_new;
	
	public OdometerPrompt()
	{	
		dialogContentPane = new Container();
		dialogContentPane.setUIID("DialogContentPane");
		
		TextArea t = new TextArea( INVALID_MESSAGE, 3, 30 );
		t.setUIID("DialogBody");
		t.setEditable(false);
		t.getStyle().setFont( Font.createSystemFontScaled( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM ) );
		t.setFocusable(false);
		t.setGrowByContent(false);

		addComponent(t);
		
		m_CommandList = new Command[1];
		m_CommandList[0] = new Command( ENTER_BUTTON , 0 );
		
		// When truncation is on, the field only accepts whole numbers; otherwise it uses a
		// different input constraint code.
		if( MainAnchorPoint.getAnchor().truncateOdometer() )
		{
			//Whole numbers only
			odoCopy = new MediumTextField( ODOMETER_TEXT, "", 10, TextArea.NUMERIC );
		}
		else
		{
			odoCopy = new MediumTextField( ODOMETER_TEXT, "", 10, 8 );
		}
		
		Container odoCopyContainer = UsefulTools.createPairScaled( LabelsText.odometer(), odoCopy );
		this.addComponent( odoCopyContainer );
		placeButtonCommands(m_CommandList);
		// False until Enter sets it, so closePrompt only closes a prompt the driver has already
		// confirmed.
		usedLogin = false;

	}
	
	
	/**
	 * Show the prompt and return null if user cancels and the odometer if not.
	 * @return the entered odometer, or null
	 */
	public String showPrompt()
	{
		if( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
		{
			RMLogger.getInstance().log( this, "Invalid Odometer entered, correct Odometer: " + MainAnchorPoint.getAnchor().getOdometer(), RMLogger.DEBUG_CAT_FLOW );
		}
		
		// Returns only once the dialog has been disposed; on a new instance closed other than by
		// Enter the result is null.
		showDialog();
		
		return odometer_new;
	}
	
	public void closePrompt()
	
	{
		if( usedLogin )
		{
			close();
		}
		
	}

	
	/**
	* Place the command list as buttons at the bottom of the dialog.
	* 
	* @param    cmds is the commands list.
	*/
	 
	public void placeButtonCommands( Command[] cmds )
	{
		// The button row goes into the dialog's own content pane, not into dialogContentPane.
		Container buttonArea = new Container( new FlowLayout( CENTER ) );
		buttonArea.setUIID("DialogCommandArea");
		
		getContentPane().addComponent(buttonArea);
		
		if (cmds.length > 0)
		{
			// Starts from the theme's button width constant, 0 when the theme lacks it, and grows
			// to the widest button: with buttons 80 and 120 pixels wide and the default, every
			// button is set to 120.
			int largest = Integer.parseInt( UIManager.getInstance().getThemeConstant( "dlgCommandButtonSizeInt", "0" ));
			
			// find the largest button if needed
			for ( int iter = 0 ; iter < cmds.length ; iter++ )
			{
				MediumButton b = new MediumButton( cmds[ iter ].toString() ); 
				// Only the first command gets the Enter behaviour, which copies the field text and
				// marks the prompt as confirmed; any further command closes without saving.
				if ( iter == 0 )
				{ 
					b.addActionListener( new ActionListener()
						{ 
							public void actionPerformed( ActionEvent event )
							{
								odometer_new = odoCopy.getText();
								usedLogin = true;
								close();
							}
						}
					);
				}
				else
				{
					b.addActionListener( new ActionListener()
						{ 
							public void actionPerformed( ActionEvent event )
							{
								usedLogin = false;
								close();
							}
						}
					);
				}

				largest = Math.max(b.getPreferredW(), largest);
					
				buttonArea.addComponent(b);
			}
			
			// apply value if needed
			for ( int iter = 0 ; iter < cmds.length ; iter++ )
				buttonArea.getComponentAt( iter ).setPreferredW( largest );
			
			// set initial focus for the softkeys
			buttonArea.getComponentAt(0).requestFocus();
			
		}
	 }
	 
     /**
      * Adds that take a constraint are routed into dialogContentPane instead of the dialog's
      * default content pane.
      */
     public void addComponent( Object constraints, Component cmp )
     {
    		 dialogContentPane.addComponent(constraints, cmp);
     }
	
	
	 public void close()
	 {
		 dispose();
	 }
	 
	 
	/**
	 * Parses both values as doubles and compares their absolute difference with threshold,
	 * inclusive: stored 1000, typed 1005.5 and threshold 5 give 5.5, which is outside, while typed
	 * 1005 gives 5, which is within. A value that fails to parse, or any other exception, counts
	 * as outside.
	 */
	public boolean isOdometerWithinThreshold( String manuallyEnteredOdometer, int threshold )
	{
		double doubleValue;  //the difference between old odometer and manually entered odometer
		
		try
		{
			Double dManuallyEnteredOdometer = Double.parseDouble(manuallyEnteredOdometer);
			String oldOdometer = MainAnchorPoint.getAnchor().getOdometer();
			Double dOldOdometer = Double.parseDouble(oldOdometer);
			
			
			Double difference = Math.abs( dOldOdometer.doubleValue() - dManuallyEnteredOdometer.doubleValue() );  //Keep returned value positive
			
			doubleValue = difference.doubleValue();
		}
		catch (Exception e)
		{
			//Log and treat as outside the threshold
			if( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR ) != 0 )
			{
				RMLogger.getInstance().log( this, "Somthing went wrong with thresholds!: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR );
			}
			
			return false;
		}
		
		if ( doubleValue > threshold )
			return false;
		else
			return true;	
	}
	 
	 

}
