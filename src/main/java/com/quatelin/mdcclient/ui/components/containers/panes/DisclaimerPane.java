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
		// Starts from a constructor that takes true. The two containers are then installed before
		// they are built.
		super(true);

		
		RMLogger.getInstance().cf(this, "Calling DisclaimerPane constructor");
		
		this.setLeftContainer(new DisclaimerLeftContainer());
		this.setCentralContainer(new DisclaimerCentralContainer());
		
		RMLogger.getInstance().cf(this, "Ending DisclaimerPane constructor");
	}
	
	@Override
	public DisplayContainer onDismiss() {
		// No follow-up screen comes from dismissal, because actionPerformed shows LoginPane
		// itself.
		return null;
	}

	public String getTitle()
	{
		return TitlesText.rmmobile();
	}
	
	
	
	public class DisclaimerCentralContainer extends CentralContainer
	{
		@Override
		public void build() {
			//TODO:Localization
			if((RMLogger.getInstance().getLogFlags() & 0x1000L) != 0)
			{
				RMLogger.getInstance().log(this, "createCentralPanel called", 0x1000L);
			}

			try
			{
				TextArea disclaimer;
				disclaimer = new MediumTextArea(LabelsText.disclaimer());
				disclaimer.getStyle().setAlignment(1);
				// Vertical scrolling is turned off, so the disclaimer text has to fit in the
				// visible area.
				DisclaimerPane.this.getCentralContainer().setScrollableY(false);
				DisclaimerPane.this.getCentralContainer().addComponent(disclaimer);	
			}
			catch(Exception e)
			{	
				// The stack trace is captured into a string so it can be sent through RMLogger.
				final StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				if((RMLogger.getInstance().getLogFlags() & 0x1000L) != 0)
 	     		{		
					RMLogger.getInstance().log(this, "error creating central panel:", 0x1000L);
 					RMLogger.getInstance().log(this, sw.toString(), 0x1000L);
 		   		}
			}
		}
	}

	
	
	public class DisclaimerLeftContainer extends LeftContainer
	{
		@Override
		public void build() {
			if((RMLogger.getInstance().getLogFlags() & 0x1000L) != 0)	{ RMLogger.getInstance().log(this, "setupLeftContainer called", 0x1000L); }
			try
			{
				DisclaimerPane.this.getLeftContainer().setButton0Text(ButtonText.ok());
				DisclaimerPane.this.getLeftContainer().getButton0().setDefaultAttributes();
			}
			catch(Exception e)
			{	
				final StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				if((RMLogger.getInstance().getLogFlags() & 0x1000L) != 0)
 	     		{		
					RMLogger.getInstance().log(this, "error creating left panel:", 0x1000L);
 					RMLogger.getInstance().log(this, sw.toString(), 0x1000L);
 		   		}
			}
								
			if((RMLogger.getInstance().getLogFlags() & 0x1000L) != 0)	{ RMLogger.getInstance().log(this, "setupLeftContainer completed", 0x1000L); }
			
		}

	}
	


	public void actionPerformed(ActionEvent evt)
	{
		// Only button0 (OK) is handled. The time sync and connectivity checks start only after the
		// disclaimer is acknowledged and the login screen is shown.
		if(evt.getSource().equals(getLeftContainer().getButton0())) 
		{
			if((RMLogger.getInstance().getLogFlags() & 0x1000L) != 0)
 	     	{ RMLogger.getInstance().log(this, "Disclaimer Acknowledged!", 0x1000L); }
			
			this.dismiss();
			UIController.getInstance().show(new LoginPane());
			MainAnchorPoint.getAnchor().startTimeSyncAndConnectivityChecks();
		}
    }
	
}
