/*
 * The fare-collection step shown before departure. The central area is empty, and the left side
 * shows Select, a Defer button that is greyed out unless the logon response allows deferral, and
 * Back. Select dismisses the pane, and onDismiss then builds a DeparturePane from the stored unit
 * of work, end point and context.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.sun.lwuit.events.ActionEvent;

public class FarePane extends LeftButtonPane
{
	private ManifestUnitOfWorkDO m_MUW;
	private AddressDO m_EndPoint;
	private String m_Context;
	
	/**
	 * Private, so it can only be built from within this class. The fields-count argument is not
	 * stored.
	 */
	private FarePane(ManifestUnitOfWorkDO muwDO, AddressDO endPoint, String context, int fieldsToGatherOnDepartureForm)
	{
		super(false);
		this.setLeftContainer(new FarePaneLeftContainer());
		this.setCentralContainer(new FarePaneCentralContainer());
		
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
    	{
			RMLogger.getInstance().log(this, "Initializing fair prompts screen vars", RMLogger.DEBUG_CAT_INFO);
		}
		m_MUW = muwDO;
		m_EndPoint = endPoint;
		m_Context = context;
	}
	
	private DisplayContainer determineNextScreen()
	{
		// A new DeparturePane is built on each call, from the three values saved by the
		// constructor.
		return new DeparturePane(m_MUW, m_EndPoint, m_Context);
	}
	
	
    public void save()
    {
    }
    
	/**
	 * This action listener listens for events on each button from each of the containers on display within this pane.
	 * 
	 * @param evt the incoming event object to determine the origin of the event.
	 */
	public void actionPerformed(ActionEvent evt) 
	{
		// Only Select is handled; pressing Defer or Back has no effect in this listener.
		if(evt.getSource().equals(this.getLeftContainer().getButton0())) 
		{
			//Select
			dismiss();
		}
    }

	/**
	 * Returns the departure screen shown after this pane.
	 */
	public DisplayContainer onDismiss() {
		return determineNextScreen();
		
	}
	
	public String getTitle()
	{
		return "Fare Collection";
	}
	
	
	public class FarePaneLeftContainer extends LeftContainer
	{
		@Override
		public void build()
		{		
			//Select button
			setButton0Text(ButtonText.select());
			getButton0().setDefaultAttributes();
			
			//Defer button
			if(MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isFareDeferralAllowed())
			{
				setButton1Text(ButtonText.defer());
				getButton1().setDefaultAttributes();
			}
			else
			{
				// When deferral is not allowed, the button is greyed out and its text is never
				// set.
				getButton1().setGreyedOutBtnAttributes();
			}
				
			setButton4Text(ButtonText.back());
			getButton4().setDefaultAttributes();
		}
	}
	
	public class FarePaneCentralContainer extends CentralContainer
	{
		@Override
		public void build(){
		}
	}
}
