/*
 * Declares a confirmation pane whose left and central containers build no components, whose action
 * handler ignores every event, and whose title and dismiss target are both null.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.sun.lwuit.events.ActionEvent;

public class ConfirmEmergencyPane extends LeftButtonPane 
{

	public ConfirmEmergencyPane()
	{
		super(false);
		
		setLeftContainer(new ConfirmEmergencyLeftContainer());
		setCentralContainer(new ConfirmEmergencyCentralContainer());
		
		// Registers the pane itself as the listener for its own button events.
		setActionListener(this);
	}
	

	@Override
	public void actionPerformed(ActionEvent evt)
	{
	}


	@Override
	public DisplayContainer onDismiss() {
		return null;
	}


	@Override
	public String getTitle() {
		return null;
	}
	
	public class ConfirmEmergencyLeftContainer extends LeftContainer
	{
		public void build()
		{
		}
	}	
	
	public class ConfirmEmergencyCentralContainer extends CentralContainer
	{
		public void build()
		{
			
		}
	}	
	
	
}
