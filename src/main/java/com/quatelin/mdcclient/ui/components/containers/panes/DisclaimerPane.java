/*
 * Shows the disclaimer text in one non-scrolling text area with a single OK button. Pressing OK
 * closes this pane, shows a new LoginPane and then starts the anchor's time-sync and connectivity
 * checks. The inner containers reach the outer pane's containers to add their content. Exceptions
 * thrown while building are caught, and they are logged only when the UI debug category is on.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.lib.resources.TitlesText;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextArea;
import com.sun.lwuit.Component;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The DisclaimerPane is the first screen presented to the user in our application.  The user presses ok which displays the login pane.
 *
 */
public class DisclaimerPane extends LeftButtonPane 
{
	private DisplayContainer m_NextScreen = null;
	
	/**
	 * Instantiates a new disclaimer pane.
	 * Initialize the left panel and the central panel.
	 */
	public DisclaimerPane()
	{
		super(true);

		
		RMLogger.getInstance().cf(this, "Calling DisclaimerPane constructor");
		
		// The left container is set before the central one; each builds its own content in
		// build().
		this.setLeftContainer(new DisclaimerLeftContainer());
		this.setCentralContainer(new DisclaimerCentralContainer());
		
		RMLogger.getInstance().cf(this, "Ending DisclaimerPane constructor");
	}
	
	@Override
	public DisplayContainer onDismiss() {
		// Returns null, so dismissing leads to no next screen on its own; actionPerformed shows
		// the login pane itself.
		return null;
	}

	public String getTitle()
	{
		return TitlesText.rmmobile();
	}
	
	
	
	/**
	 * An inner, non-static class, so build() can reach the enclosing pane through
	 * DisclaimerPane.this.
	 */
	public class DisclaimerCentralContainer extends CentralContainer
	{
		@Override
		public void build() {
			//TODO:Localization
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
			{
				RMLogger.getInstance().log(this, "createCentralPanel called", RMLogger.DEBUG_CAT_UI);
			}

			// Any exception is swallowed here. With UI logging off, this leaves the central panel
			// empty and records nothing.
			try
			{
				TextArea disclaimer;
				disclaimer = new MediumTextArea(LabelsText.disclaimer());
				disclaimer.getStyle().setAlignment(Component.LEFT);
				// Scrolling is turned off, so the whole disclaimer has to fit in the visible area.
				DisclaimerPane.this.getCentralContainer().setScrollableY(false);
				DisclaimerPane.this.getCentralContainer().addComponent(disclaimer);	
			}
			catch(Exception e)
			{	
				// The stack trace is written into a string so it can pass through the logger's
				// text-based log call.
				final StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
 	     		{		
					RMLogger.getInstance().log(this, "error creating central panel:", RMLogger.DEBUG_CAT_UI);
 					RMLogger.getInstance().log(this, sw.toString(), RMLogger.DEBUG_CAT_UI);
 		   		}
			}
		}
	}

	
	
	public class DisclaimerLeftContainer extends LeftContainer
	{
		@Override
		public void build() {
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)	{ RMLogger.getInstance().log(this, "setupLeftContainer called", RMLogger.DEBUG_CAT_UI); }
			try
			{
				// Only button0 is given text and default attributes; it is the OK button that
				// actionPerformed checks.
				DisclaimerPane.this.getLeftContainer().setButton0Text(ButtonText.ok());
				DisclaimerPane.this.getLeftContainer().getButton0().setDefaultAttributes();
			}
			catch(Exception e)
			{	
				final StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
 	     		{		
					RMLogger.getInstance().log(this, "error creating left panel:", RMLogger.DEBUG_CAT_UI);
 					RMLogger.getInstance().log(this, sw.toString(), RMLogger.DEBUG_CAT_UI);
 		   		}
			}
								
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)	{ RMLogger.getInstance().log(this, "setupLeftContainer completed", RMLogger.DEBUG_CAT_UI); }
			
		}

	}
	


	public void actionPerformed(ActionEvent evt)
	{
		// Only the OK button is handled; events from any other source do nothing.
		if(evt.getSource().equals(getLeftContainer().getButton0())) 
		{
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
 	     	{ RMLogger.getInstance().log(this, "Disclaimer Acknowledged!", RMLogger.DEBUG_CAT_UI); }
			
			// The order matters: the pane is dismissed and the login pane shown first, so the
			// time-sync and connectivity checks start only after the disclaimer has been
			// acknowledged.
			this.dismiss();
			UIController.getInstance().show(new LoginPane());
			MainAnchorPoint.getAnchor().startTimeSyncAndConnectivityChecks();
		}
    }
	
}
