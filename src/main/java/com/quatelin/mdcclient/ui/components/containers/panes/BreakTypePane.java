/*
 * Collects an odometer reading and, when more than one break type is configured, a break type from
 * the driver, then sends the break. The break goes out either as a request message through the
 * anchor or as a driver action task started on its own thread. The central container builds one
 * odometer field, which survives rebuilds, and an optional list whose selected index becomes the
 * action context. The left container's first button reads Send or Cancel from the anchor's
 * break-request state, and actionPerformed checks that same state to choose between cancelling and
 * sending. After any button, the pane moves on to the What's Next, login or info screen.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.tasks.DriverActionTask;
import com.quatelin.mdcclient.lib.tasks.NoShowBreakResponseHandler;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.protocol.messages.DriverActionMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.DriverActionInfo;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.renderers.listcell.ListItemRenderer;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.sun.lwuit.Container;
import com.sun.lwuit.Label;
import com.sun.lwuit.List;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BoxLayout;

import java.util.Date;

public class BreakTypePane extends LeftButtonPane 
{
	// Live components
	private MediumTextField m_Odometer;
	/**
	 * Created anew on each central build only when more than one break type is configured, and
	 * left null until such a build runs; performBreak reads its selected index.
	 */
	private List m_BreakTypeList;
	/**
	 * Holds the task most recently started by performBreak when the break is sent as a command
	 * rather than a request.
	 */
	private DriverActionTask m_DriverActionTask;
	
	// Public Accessors
	public MediumTextField getOdometerTxtField()
	{ return m_Odometer; }
	
	public BreakTypePane()
	{ 
		super(false);

		setLeftContainer(new BreakTypeLeftContainer());
		setCentralContainer(new BreakTypeCentralContainer());
	}

	/**
	 * Sends the break using the odometer text the driver entered. Double.parseDouble throws
	 * NumberFormatException on empty or non-numeric text, and it runs before any message or task
	 * is created; actionPerformed then shows the invalid odometer error and stays on this screen.
	 */
	public void performBreak()
	{
		EventTimeInfo eventTimeInfo;
		
		// When the clock is synchronized with the server, the event is stamped with the app
		// clock's time; otherwise the device clock is used. Either way the raw odometer text goes
		// into the event.
		if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer())
		{
			eventTimeInfo = new EventTimeInfo(new Date(AppClock.getCurrentMiliseconds()), getOdometerTxtField().getText());
		}
		else
		{
			eventTimeInfo = new EventTimeInfo(new Date(), getOdometerTxtField().getText());
		}
		// Set the odometer to the value entered here
		MainAnchorPoint.getAnchor().setOdometer(Double.parseDouble(getOdometerTxtField().getText()));

		// The action is created with context 0 and a fresh message tag as a string; the context
		// may be replaced just below.
		DriverActionInfo driverActionInfo = new DriverActionInfo(
				DriverActionInfo.ACTION_TYPE_ON_BREAK,
				0,
				String.valueOf(MessageFormatter.getNextMessageTag()));
		
		// If there is only one break type, set the action context
		ConfigData oConfig = MainAnchorPoint.getAnchor().getConfigData();
		// With exactly one configured break type the context is fixed at 0. With more than one it
		// is the selected list index; with none it is left as constructed.
		if( (oConfig.getBreakTypeList() != null) && (oConfig.getBreakTypeList().length == 1))   
		{
			driverActionInfo.setActionContext(0);
		}
		else if( (oConfig.getBreakTypeList() != null) && (oConfig.getBreakTypeList().length > 1) && (m_BreakTypeList != null))
		{
			driverActionInfo.setActionContext(m_BreakTypeList.getSelectedIndex());
		}
	    // The logon response decides the path. By request, a full driver action message carrying
	    // the latest GPS fix goes through the anchor with a response handler and an InfoPane.
	    // Otherwise a DriverActionTask is started on a new thread.
	    if (oConfig.getLogonResponse().isBreakRequest())
	    {
			// Each log call is guarded by its category bit, so the message string is only built
			// when that category is enabled.
			if ((RMLogger.getInstance().getLogFlags() & 
					RMLogger.DEBUG_CAT_FLOW) != 0)
			{	RMLogger.getInstance().log(this, "Break is configured to be by request - not yet implemented.",
					RMLogger.DEBUG_CAT_FLOW); 
			}
			
			//Define the Driver Action Message
			DriverActionMessage oDriverActionMsg= new DriverActionMessage(new HeaderInfo(MainAnchorPoint.getAnchor().getConfigData().getDeviceID(),
		     					  MessageFormatter.DRIVERACTIONMSG,
								  MessageFormatter.getNextMessageTag(),
								  true),eventTimeInfo,driverActionInfo,GPSManager.getLatestGPS());
			// The header takes its own tag from a second getNextMessageTag call, separate from the
			// call that tagged the action info.
			MainAnchorPoint.getAnchor().sendRequest(oDriverActionMsg,new NoShowBreakResponseHandler(),eventTimeInfo,new InfoPane(),false);
	    }
		else
		{
			m_DriverActionTask = new DriverActionTask(eventTimeInfo,driverActionInfo);
			if ((RMLogger.getInstance().getLogFlags() & 
					RMLogger.DEBUG_CAT_FLOW) != 0)
			{	RMLogger.getInstance().log(this, "InfoTouchScreen: Break is a command, not a request.",
					RMLogger.DEBUG_CAT_FLOW); }
			try 
			{
				// The task runs off the calling thread. A failure to start it is only logged, and
				// only when warnings are enabled; actionPerformed still navigates away afterwards.
				new Thread(m_DriverActionTask).start();
			} 
			catch (Exception e) 
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
				{
					RMLogger.getInstance().log(this, "Break command failed to execute\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_WARN);
				}
			}
		}
	}

	public class BreakTypeLeftContainer extends LeftContainer
	{
		public void build()
		{
			// 1st button is Send unless a break request is 
			// active upon which it changes to Cancel
			
			if (MainAnchorPoint.getAnchor().isBreakRequestActive())
			{
				// Cancel is shown while a break request is active, matching actionPerformed, which
				// cancels all break requests on this button in that state.
				getLeftContainer().setButton0Text(ButtonText.cancel());
				getLeftContainer().getButton0().setDefaultAttributes();
			}
			else
			{
				getLeftContainer().setButton0Text(ButtonText.send());
				getLeftContainer().getButton0().setDefaultAttributes();
			}
		
			// Back button (this button goes in button4)
		    getLeftContainer().setButton4Text(ButtonText.back());			
			getLeftContainer().getButton4().setDefaultAttributes();
		}
	}	
	
	public class BreakTypeCentralContainer extends CentralContainer
	{
		public void build()
		{
			// Clears earlier components first so repeated builds do not stack duplicate rows.
			removeAll();
			
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
			{	RMLogger.getInstance().log(this, "BreakTypeCentralContainer created", RMLogger.DEBUG_CAT_FLOW); }
			
			// The odometer field is made once and kept across builds, so getOdometerTxtField and
			// performBreak always read the same instance.
			if( m_Odometer == null )
			{
				// With truncation on, the field is built with TextArea.NUMERIC as its last
				// argument; otherwise that argument is 8.
				if (MainAnchorPoint.getAnchor().truncateOdometer() )
				{
					m_Odometer = new MediumTextField("Odometer", "", 7, TextArea.NUMERIC);
				}
				else
				{
					m_Odometer = new MediumTextField("Odometer", "", 7, 8);
				}
			}
			else
			{	
				// A reused field is detached from the previous build's row container so it can be
				// added to the new row below; a LWUIT component can have only one parent.
				m_Odometer.removeFromParent();
			}
			
			// A pick list is shown only for two or more break types; with exactly one,
			// performBreak fixes the context at 0 without asking the driver.
			if((MainAnchorPoint.getAnchor().getConfigData().getBreakTypeList() != null) && 
			   (MainAnchorPoint.getAnchor().getConfigData().getBreakTypeList().length > 1 )) 
			{
				if (m_BreakTypeList != null)
				{
					// Any earlier list is detached and replaced, so the list reflects the
					// currently configured break types and its selection starts over.
					m_BreakTypeList.removeFromParent();
				}
				
				m_BreakTypeList = new List(MainAnchorPoint.getAnchor().getConfigData().getBreakTypeList());
				m_BreakTypeList.setRenderer(new ListItemRenderer());			
				
				if( m_BreakTypeList != null )
				{
					addComponent(m_BreakTypeList);			
				}
			}    
			addComponent(new MediumLabel(LabelsText.dbreak()));
			// Prefills the field with the GPS manager's current odometer string on every build,
			// overwriting anything typed before the rebuild.
			m_Odometer.setText(GPSManager.getInstance().getCurrentOdometerStr());
			
			Container odoContainer = new Container(new BoxLayout(BoxLayout.X_AXIS));
			odoContainer.addComponent(new Label(LabelsText.odometer()));
			odoContainer.addComponent(m_Odometer);
			addComponent(odoContainer);
			
		}
	}

	@Override
	public void actionPerformed(ActionEvent evt) 
	{
		if (evt.getSource().equals(getLeftContainer().getButton0()))
		{
			if (MainAnchorPoint.getAnchor().isBreakRequestActive())
			{
				// Cancelling sends no break and then falls through to the same navigation as Send.
				MainAnchorPoint.getAnchor().cancelAllBreakRequests();
			}
			else
			{
				try
				{
					performBreak();
				}
				catch (NumberFormatException e)
				{
					// Returning here skips the navigation below, so the driver stays on this
					// screen and can correct the field.
					UIController.getInstance().showException(AlertsText.error(), StringsText.invalidOdometer());
					return;
				}
			}
		}
		
		// Any other button, including Back, also reaches this navigation. With the What's Next tab
		// on, the target depends on the current tab. Otherwise a logged-in driver with driver
		// action info set goes to LoginPane, and anyone else goes to InfoPane.
		if( MainAnchorPoint.getAnchor().getConfigData().isWhatsNextTabOn() )
		{
			if (TabScreen.getInstance().isCurrentTabWhatsNext())
			{
				UIController.getInstance().show(WhatsNextPane.getInstance());
			}
			else 
			{
				UIController.getInstance().show(new InfoPane());
			}
		}
		else
		{
			if( MainAnchorPoint.getAnchor().isDriverLoggedIn() )			
			{
				if( MainAnchorPoint.getAnchor().getDriverActionInfo() != null)
				{
					UIController.getInstance().show(new LoginPane());
				}
				else
				{
					UIController.getInstance().show(new InfoPane());
				}
			}
			else
			{
				UIController.getInstance().show(new InfoPane());
			}
		}
	}

	@Override
	public DisplayContainer onDismiss() {
		// Same choice as the non-What's Next branch of actionPerformed, made without checking the
		// tab setting.
		if( MainAnchorPoint.getAnchor().isDriverLoggedIn() )			
		{
			if( MainAnchorPoint.getAnchor().getDriverActionInfo() != null)
			{
				return new LoginPane();
			}
			else
			{
				return new InfoPane();
			}
		}
		
		return new InfoPane();
	}

	@Override
	public String getTitle() {
		return "Break Type";
	}	
}
