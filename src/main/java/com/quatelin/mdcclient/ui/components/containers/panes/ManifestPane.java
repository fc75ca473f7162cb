/*
 * Shows the manifest as a list in the central container, with a column of action buttons in the
 * left container whose labels follow the selected stop. The left container is rebuilt whenever the
 * record store or the list selection changes. Button presses in actionPerformed either act in
 * place (opt in or out messages, cancel request, jump, accept changes, HHV pay launch) or set
 * m_ScreenHint and call dismiss, after which onDismiss turns the hint into the next pane. A static
 * list of per-MUW no-show countdown timers is shared across instances. Each timer ticks on its own
 * thread and rewrites button 1 while its MUW is selected. The instance returned by getInstance is
 * the one registered as listener on the list model and the record manager.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import android.util.Log;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.analysis.AutoDepartItem;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.interfaces.MUWChangeListener;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.objects.PangalacticGargleblaster;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.tasks.ManifestUpdateTask;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.MathFunctions;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.ManifestActionMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestUnitOfWorkEvent;
import com.quatelin.mdcclient.rmpay.NotifyRMPayFixed;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.buttons.LeftContainerButton;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.dialogs.BasicLWUITDialog;
import com.sun.lwuit.Display;
import com.sun.lwuit.List;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.SelectionListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Both listener interfaces lead to a rebuild of the left container, so button labels and enabled
 * states always come from the current selection and record state rather than being patched one by
 * one.
 */
public class ManifestPane extends LeftButtonPane implements MUWChangeListener, SelectionListener
{
	/**
	 * Entries are added only in actionPerformed, and no code in this class removes them. An
	 * expired timer therefore stays here and keeps reporting isExpired true, so getTimerForMUW
	 * still finds it and a later Arrive does not start a second countdown for the same MUW.
	 */
	private static TimerArrayList noShowTimers = new TimerArrayList();
	/**
	 * Assigned only by getInstance. Panes made directly by the private constructor, as in
	 * onDismiss's MANIFEST case, are not stored here.
	 */
	private static ManifestPane m_Instance = null;
	/**
	 * Set by showOutOfOrderReasonPane just before dismiss and cleared by onDismiss when it returns
	 * the reason pane. While it is false, the OUT_OF_ORDER_REASON hint shows the confirmation
	 * dialog instead.
	 */
	private boolean m_ShouldShowOutOfOrderPane;
    /**
     * Last selection recorded by selectionChanged and restored by ManifestCentralContainer.build.
     * resetSelectedIndex puts it back to row 0.
     */
    private int m_savedIndex = 0;
    /**
     * Set when adding the list to the central container throws. build checks it at its end, clears
     * it and runs itself again, so each failed add leads to another attempt.
     */
    private boolean retryBuild = false;
    /**
     * Read by onDismiss to pick the next pane. A null value means stay on this pane, because
     * onDismiss then returns null. actionPressed clears it before choosing a new value.
     */
    private UIController.ScreenEnum m_ScreenHint = UIController.ScreenEnum.MANIFEST;

	/**
	 * Make ctor() private so others can't use it!
	 */
	private ManifestPane()
	{
		super(false);
		
		    ManifestUpdateTask.recreateInstance();
		    // Both containers are inner classes, so their build methods read and write this pane's
		    // m_savedIndex and retryBuild.
		    setCentralContainer(new ManifestCentralContainer());
		    setLeftContainer(new ManifestLeftContainer());

	}	

	/**
	 * Override callback for when the data in the manifest has changed.
	 */
	@Override
	public void onMUWStoreChanged(Vector<AddressDO> active, Vector<AddressDO> history)
	{
		// callSerially queues the block onto the LWUIT event dispatch thread, so the list swap,
		// button rebuild and focus change all happen there whatever thread reported the store
		// change.
		Display.getInstance().callSerially(() ->
		{
			// A new List is built from the active addresses. The left container is rebuilt after
			// the swap so its labels describe the new list's selection.
			ManifestTable.getInstance().setList(new List(active));
			
			getLeftContainer().build();
			getLeftContainer().revalidate();
			
			ManifestTable.getInstance().getManifestList().requestFocus();
		});
	}

@Override
	public void selectionChanged(int oldSelected, int newSelected)
	{
		// Events that fire while ManifestUpdateTask is updating, or that keep the same index,
		// neither rebuild the buttons nor change m_savedIndex. Focus is requested back to the list
		// in every case.
		if(!ManifestUpdateTask.isUpdating()&&oldSelected!=newSelected)
	 	{
	 		RMLogger.getInstance().f(this, "selection pressed for some reason");
	 		
	 		// The full call stack is written to the log frame by frame, recording which caller
	 		// moved the selection.
	 		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
	 		for(int i = 1; i < elements.length; i++) //skip first because we already know it's this method 'selectionChanged'
	 		{
	 			StackTraceElement s = elements[i];
	 			RMLogger.getInstance().w(this, "\tat " + s.getClassName() + "." + s.getMethodName() + "(" + s.getFileName() + ":" + s.getLineNumber() + ")");
	 		}
	 			
			getLeftContainer().build();
			getLeftContainer().revalidate();
		
			RMLogger.getInstance().f(this, "selectionChanged - oldSelected: " + oldSelected + " newSelected: " + newSelected);
			// Kept so the central container selects this same row the next time it is built.
			m_savedIndex = newSelected;
		}
		
		//set focus to the manifest list 
		ManifestTable.getInstance().getManifestList().requestFocus();
	}
	
	/**
	 * This is the singleton getInstance method for ManifestPane.
	 */
	public static ManifestPane getInstance()
	{
		// Listener registration happens only on this first creation, so later calls return the
		// same registered pane without adding duplicate listeners.
		if (m_Instance == null)
	   	{
			m_Instance = new ManifestPane();
	 	    
			ManifestTable.getInstance().getManifestList().getModel().addSelectionListener(m_Instance);
			
		   	MUW_RecordManager.getInstance().registerChangeListener(m_Instance);
	   	}
		
		return m_Instance;
	}

	/**
	 * Linear search by MUW key that returns the first matching timer, or null when none matches.
	 */
	private static class TimerArrayList extends ArrayList<ManifestNoShowTimer>
	{
		public ManifestNoShowTimer getTimerForMUW(int muwKey)
		{
			for (ManifestNoShowTimer timer : this)
				if (muwKey == timer.m_MUW.getMUWKey())
					return timer;
			return null;
		}
	}
	
	/**
	 * A java.util.Timer, and so its own background thread, counting down whole seconds for one
	 * MUW. Counting starts as soon as it is constructed.
	 */
	private static class ManifestNoShowTimer extends Timer
	{
		ManifestUnitOfWorkDO m_MUW;
		LeftContainer m_LeftContainer;
		/**
		 * Decremented once per second by the tick task. A value of zero or below means expired.
		 * Writes happen under this timer's monitor.
		 */
		int m_RemainingSeconds;
		TickTockTask m_Counter;
		
		public ManifestNoShowTimer(ManifestUnitOfWorkDO muw, LeftContainer leftContainer)
		{
			m_MUW = muw;
			m_LeftContainer = leftContainer;
			// Example: a configured wait of 300 gives 300 here. The first tick runs with no delay
			// and lowers it to 299, so the button first shows 4:59.
			m_RemainingSeconds = MainAnchorPoint.getAnchor().getConfigData().getMinimumNoShowWaitTime();
			m_Counter =  new TickTockTask();
			// Fixed-rate scheduling with a first run at delay 0 and then one run every 1000 ms.
			scheduleAtFixedRate(m_Counter, 0, 1000);
		}
		
		/**
		 * Formats the count as minutes:seconds, padding only the seconds. Example: 125 gives
		 * minutes 2 and seconds 5, so "2:05". 70 gives "1:10", and 3600 gives "60:00".
		 */
		public String getSecondsRemaining()
		{
			String timeSet = null;
			// A local copy lets both the modulo and the division use the same value while the tick
			// thread keeps changing the field.
			int remainingSeconds = this.m_RemainingSeconds;
			int seconds = remainingSeconds % 60;
			int minutes = remainingSeconds / 60;

			if (seconds > 9)
				timeSet = minutes + ":" + seconds;
			else
				timeSet = minutes + ":0" + seconds;

			return  timeSet;
		}
		
		public boolean isExpired()
		{
			// Becomes true once the count reaches zero, whether it ticked down there or
			// forceExpire set it.
			return m_RemainingSeconds <= 0;
		}
		
		public synchronized void forceExpire()
		{
			// Only lowers the count. The next tick then takes it below zero, and that same tick
			// cancels the timer and, when its MUW is selected, puts back the No Show label.
			if (m_RemainingSeconds > 0)
				m_RemainingSeconds = 0;
		}
		
		/**
		 * Runs on the Timer's thread, not the LWUIT event thread, and writes button 1's text
		 * directly from there.
		 */
		private class TickTockTask extends TimerTask
		{

			@Override
			public void run()
			{
				// The decrement takes the same monitor as forceExpire, so a forced zero and a tick
				// cannot interleave inside one update.
				synchronized (ManifestNoShowTimer.this)
				{
					m_RemainingSeconds--;
				}
				ManifestUnitOfWorkDO selected = ManifestTable.getInstance().getSelectedMUW();
				// Button 1 is rewritten only while this timer's MUW is the selected one. Timers
				// for other MUWs keep counting without touching the button.
				boolean shown = selected != null && selected.getMUWKey() == m_MUW.getMUWKey();
				if (shown)
					m_LeftContainer.getButton1().setText(getSecondsRemaining());
				if (m_RemainingSeconds <= 0)
				{
					// Stops this task and its Timer thread. The ManifestNoShowTimer stays in
					// noShowTimers and still reports expired.
					ManifestNoShowTimer.this.cancel();
					if (shown)
					{
						m_LeftContainer.getButton1().setDefaultAttributes();
						m_LeftContainer.getButton1().setText(ButtonText.noShow());
					}
				}
			}
		}
	}

	/**
	 * The generic method for processing the buttons of the ManifestPane.
	 */
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		ManifestUnitOfWorkDO muw = ManifestTable.getInstance().getSelectedMUW();
		AddressDO address = ManifestTable.getInstance().getSelectedEndPt();
        ManifestNoShowTimer timer = null;
        // Finds the selected MUW's timer and force-expires every other running countdown, so after
        // any button press only the selected MUW's countdown can still be running.
        for (ManifestNoShowTimer n : noShowTimers)
        {
            // At most one timer exists per MUW key, because Arrive adds one only when
            // getTimerForMUW finds none.
            if(n.m_MUW.getMUWKey() == muw.getMUWKey())
            {
            	timer = n;
            }
            else if (!n.isExpired())
            	n.forceExpire();
        }
		
		// Button 0 carries whichever main action build gave it: Arrive, Depart or Perform.
		if (evt.getSource().equals(getLeftContainer().getButton0()))
		{
			// The status is captured before actionPressed runs, so the no-show check below uses
			// the status the stop had when the button was pressed.
			int addressStatus = address.getStatus();
			
			// Estimate the odometer for this stop when it is first arrived at.
			if (addressStatus == 0)
				GPSManager.getInstance().estimateAsTheCrowFliesOdometer(address);
	
			// Only sets m_ScreenHint. On actionPressed's early error returns the hint is left
			// null, so dismiss() below makes no transition.
			actionPressed(); // sets the screen to transition to
			
			//Arrive was pressed on a pickup -- start the no-show countdown
			if (m_ScreenHint != null && address.isPickup() &&
					(addressStatus == 0) && 
					(MainAnchorPoint.getAnchor().getConfigData().getMinimumNoShowWaitTime() > 0) &&
					(noShowTimers.getTimerForMUW(muw.getMUWKey()) == null))
			{
				if(muw.getMUWKindInt() == 0)
				{
					// The timer gets this pane's left container, so its ticks write into the same
					// button 1 that build uses for the countdown text.
					noShowTimers.add(new ManifestNoShowTimer(muw, getLeftContainer()));
				}
				
			}
			dismiss();
		}
		else if (evt.getSource().equals(getLeftContainer().getButton1()))
		{
			// Opt In and Opt Out are handled before the countdown guard below, so opting in or out
			// still works while a countdown is running.
			if( getLeftContainer().getButton1().getText() != null && getLeftContainer().getButton1().getText().length() > 0 )
			{
				
				if( getLeftContainer().getButton1().getText().equals(ButtonText.optIn()) )
				{
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
					{
					    RMLogger.getInstance().log(this, 
					    		"Opt-In button pressed for end point: " + 
					    		ManifestTable.getInstance().getSelectedEndPt().toString(), RMLogger.DEBUG_CAT_FLOW);
					}
					
					// Sends the message and updates the local flags, then returns without
					// dismissing, so the pane stays shown.
					sendOptInOutMessage( ManifestUnitOfWorkEvent.MACKIND_DRIVER_OPT_IN, 
							ManifestTable.getInstance().getSelectedMUW(), 
							ManifestTable.getInstance().getSelectedEndPt());
					return;
				}
				else if( getLeftContainer().getButton1().getText().equals(ButtonText.optOut()) )
				{
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
					{
					    RMLogger.getInstance().log(this, 
					    		"Opt-Out button pressed for end point: " + 
					    		ManifestTable.getInstance().getSelectedEndPt().toString(), RMLogger.DEBUG_CAT_FLOW);
					}
					sendOptInOutMessage( ManifestUnitOfWorkEvent.MACKIND_DRIVER_OPT_OUT, 
							ManifestTable.getInstance().getSelectedMUW(), 
							ManifestTable.getInstance().getSelectedEndPt());
					return;
				}
			}
			
			// The no-show countdown is still running for this MUW.
			if (timer != null && !timer.isExpired())
				return;
			
			// Button 1's meaning comes from its current label, which build or the countdown tick
			// last set.
			if (getLeftContainer().getButton1().getText() != null && getLeftContainer().getButton1().getText().length() > 0)
			{
				if(getLeftContainer().getButton1().getText().equals("NoShow"))
				{
					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
							RMLogger.getInstance().log(this, "'No Show' is Pressed", RMLogger.DEBUG_CAT_INFO);
					
					
					if(MainAnchorPoint.getAnchor().isFleetAutoArriveDepartEnabled())
					{
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
							RMLogger.getInstance().log(this, "Saving enpoint of para trip for no show depart with common name: " + address.getCommonName(), RMLogger.DEBUG_CAT_INFO);
				
						// With fleet auto arrive/depart enabled, this MUW and endpoint pair is
						// queued on the anchor's auto-depart list before moving to the no-show
						// reason screen.
						MainAnchorPoint.getAnchor().getAutoDepartList().add(new AutoDepartItem(muw, address));
					}
					m_ScreenHint = UIController.ScreenEnum.NO_SHOW_REASON;
					dismiss();
				}
				
				// Checked separately from the No Show label, but a label can match at most one of
				// the two.
				if (getLeftContainer().getButton1().getText().equals("Cancel"))
				{
					// The request is cancelled by the MUW key as a string. The rebuild then asks
					// isRequestActive again, which decides whether build shows Cancel or the No
					// Show label.
					MainAnchorPoint.getAnchor().cancelRequest(String.valueOf(address.getMUWkey()));
					getLeftContainer().build();
					getLeftContainer().revalidate();
				}
			}
		}
		else if (evt.getSource().equals(getLeftContainer().getButton2()))
		{
			m_ScreenHint = UIController.ScreenEnum.MANIFEST_DETAILS;
			dismiss();
		}
		else if (evt.getSource().equals(getLeftContainer().getButton3()))
		{
			 ManifestUnitOfWorkDO selectedMUW = ManifestTable.getInstance().getSelectedMUW();
			 // Uses the same isAllVisible condition that build uses to label button 3 Jump.
			 if (selectedMUW.isAllVisible())
		     {
			     ManifestTable.getInstance().getSecondLeg();

 				//fix jump to 2nd part color issue:
 				 getLeftContainer().repaint();
		     }
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			
		}
		else if(evt.getSource().equals(getLeftContainer().getButton4()))
		{				
			// build labels button 4 HHV only for a pickup whose status is 1 while HHV is enabled
			// in the config.
			launchPayDriverForHHV(muw,address);

		}
		else if(evt.getSource().equals(getLeftContainer().getButton5()))
		{
			// build shows Accept only for render states 4, 8 and 1. After recolouring, the rebuild
			// picks the labels again from the new state.
			acceptManifestChanges();
			getLeftContainer().build();
			getLeftContainer().revalidate();
		}
	}
	
	/**
	 * When more than one MUW shares the endpoint's type, either all of them are recoloured at once
	 * (restricted visible manifest) or a colour action dialog is shown. Otherwise only the
	 * endpoint's own MUW is recoloured.
	 */
	private void acceptManifestChanges()
	{
		AddressDO endpoint = ManifestTable.getInstance().getSelectedEndPt();
		if(ManifestTable.getAllMUWsOfSameType(endpoint).size()>1)
		{
			if(MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isVisibleManifestRestricted())
			{
				java.util.List<Integer> allAlikeMUWKeys = ManifestTable.getAllMUWsOfSameType(endpoint);
				for(Integer id: allAlikeMUWKeys)
					UIController.updateColor(id);
			}
			else
				UIController.getInstance().showColorActionDialog(endpoint, getLeftContainer());
		}
		else
		{
			UIController.getInstance();
			UIController.updateColor(endpoint.getMUWkey());
		}
	}

	/**
	 * This method determines the screen to show for the selected manifest record/MUW.
	 */
	private void actionPressed()
	{
		// Checks run in a fixed order: empty list, removal of a red next MUW, out-of-order rules,
		// drop-off without a finished pickup, and then the screen choice. Each failing check shows
		// an error and returns with the hint still null.
		m_ScreenHint = null;
		
		if (ManifestTable.getInstance().getManifestList() == null ||
				(ManifestTable.getInstance().getManifestList().getModel().getSize() < 1))
		{
			UIController.getInstance().showException(AlertsText.error(), StringsText.manifestError());
			return;
		}
		
			
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
			RMLogger.getInstance().log(this, "Processing action command.", RMLogger.DEBUG_CAT_UI);
		
		// The removal happens before the selected index is read, so the order checks below see the
		// list as it is after the removal.
		if (MUW_RecordManager.getInstance().isNextMUWRed())
		{
			RMLogger.getInstance().f(this, "Removing manifest from list.");
			MUW_RecordManager.getInstance().removeCanceledMUWFromManifestList();
		}
		
		// Check to see if manifest order enforced.
		int selectedIndex = ManifestTable.getInstance().getSelectedIndex();
              
		// Only rows after the first count as out of order. Example: selecting row 2 while in-order
		// work is enforced shows the manifestOrder error. Row 0 also reaches the else branch and
		// its log line, and processing continues normally.
		if(selectedIndex > 0)
		{
			if(MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isManifestPerformedInOrder())
			{
				// This is out of order.
				// Put up an alert saying as such, then return.
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) 
					RMLogger.getInstance().i(this, "Manifest should be performed in order; but it was not.");
					
				
				UIController.getInstance().showException(AlertsText.error(), StringsText.manifestOrder());
				
				// No hint keeps this pane shown instead of moving on.
				m_ScreenHint = null;
				return;
			}
			// With out-of-order reasons configured, a stop taken out of order asks for the reason.
			if(MainAnchorPoint.getAnchor().getConfigData().getOutOfOrderReasonList() != null
					&& MainAnchorPoint.getAnchor().getConfigData().getOutOfOrderReasonList().length > 0)
			{
				// Returns before the endpoint checks below, so the pickup-completion check is not
				// applied on this path.
				m_ScreenHint = UIController.ScreenEnum.OUT_OF_ORDER_REASON;
				return;
			}
		}
		else
		{
			RMLogger.getInstance().i(this, "action was pressed on Manifest but could not find selected stop index!");
		}
		
		AddressDO addressDO = ManifestTable.getInstance().getSelectedEndPt();
				
		ManifestUnitOfWorkDO muwDO = ManifestTable.getInstance().getSelectedMUW();
		if(addressDO != null && muwDO != null)
		{
			if(!muwDO.isFixedRouteMuw())
			{
				// If the user is trying to do an addressTwo where the addressOne 
				// hasn't been completed yet, then alert the user that something is missing.
				if(!addressDO.isPickup())
				{
					int pickupStatus = muwDO.getAddressOneDO().getStatus();
					
					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
						RMLogger.getInstance().log(this, 
								"This is a drop off.  Pickup status is " + pickupStatus + ".", 
								RMLogger.DEBUG_CAT_FLOW);
							
					// Example: a pickup status of 1 shows the pickupIncomplete error and leaves
					// the hint null. Statuses 2 and 3 pass.
					if (pickupStatus != 2 && pickupStatus != 3)
					{
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
							RMLogger.getInstance().log(this, "Alerting that action-list was requested on a drop off when the pickup has not been completed.", RMLogger.DEBUG_CAT_INFO);
						UIController.getInstance().showException(AlertsText.error(), StringsText.pickupIncomplete());
					
						return;
					}
				}
		
				RMLogger.getInstance().i(this, "Transitioning to our ActionList form.");
					
				// Both branches set GROUP_ARRIVE; only the log line differs.
				if(addressDO.getStatus() == 0)
				{	
					
					RMLogger.getInstance().i(this, "Address/stop hasn't been adulterated... so try to find the nearest stops.");
					m_ScreenHint = UIController.ScreenEnum.GROUP_ARRIVE;
				}
				else
				{
					RMLogger.getInstance().i(this, "Address/stop HAS been adulterated... so no need to find nearby points.");
					m_ScreenHint = UIController.ScreenEnum.GROUP_ARRIVE;
				}
			}
			else
			{
				//check to see if the prompts are present
				if(!muwDO.areDropOffDepartPromptsArePresent())
				{
					m_ScreenHint = UIController.ScreenEnum.DEPARTURE;
				}
				else
				{
					m_ScreenHint = UIController.ScreenEnum.MUW_PROMPTS;
				}
			}
		}
		else
		{
			RMLogger.getInstance().i(this, "Alerting that no manifest record is selected, so no action is possible.");
			UIController.getInstance().showException(AlertsText.error(), StringsText.manifestError());
		}
	}
	
	/**
	 * All floating/sub panes must have this method overriden.
	 * @return the DisplayContainer to transition to after the current Pane is dismissed.
	 */
	@Override
	public DisplayContainer onDismiss()
	{
		RMLogger logger = RMLogger.getInstance();
		// The hint is not cleared here. It keeps its value until actionPressed or another button
		// press sets it, which the out-of-order flow relies on for its second dismiss.
		UIController.ScreenEnum screenHint = m_ScreenHint;
		
		if(screenHint == null)
			return null;
		
		AddressDO addressDO = ManifestTable.getInstance().getSelectedEndPt();	
		ManifestUnitOfWorkDO muwDO = ManifestTable.getInstance().getSelectedMUW();
		
		switch (screenHint)
		{
		
		case GROUP_ARRIVE:
			// The endpoint and MUW are read again at dismiss time, so they reflect the current
			// selection rather than the one at the press.
			return new ManifestActionPane(muwDO, addressDO);
		case NO_SHOW_REASON:			
			
			return new NoShowReasonPane(muwDO, addressDO);
			
		case MANIFEST:
			// Builds a new pane with the private constructor instead of returning the singleton,
			// so this pane is not the one getInstance registered as listener.
			return new ManifestPane();
			
		case MANIFEST_DETAILS:
			
			return new ManifestItemDetailsPane();
			
		case MUW_PROMPTS:
			// MUW_PROMPTS and DEPARTURE run the same logic. With fixed RMDP notification enabled,
			// it force-launches that notifier, notifies the anchor with code 33 and then breaks to
			// return null, so no pane follows. Otherwise it returns the depart or perform pane
			// from PangalacticGargleblaster.
			logger.f(this, "we are in muw_prompts and isMUWNoPart1 = "  + muwDO.isMUWNoPart1() + " fixedPay is " + MainAnchorPoint.getAnchor().getConfigData().isNotifyRMDPFixedEnabled());
			
			if(muwDO.isMUWNoPart1())
			{
				if(MainAnchorPoint.getAnchor().getConfigData().isNotifyRMDPFixedEnabled())
				{
					logger.f(this, "manually launching RMDP fixed using perform button");
					NotifyRMPayFixed.forceLaunch();
					MainAnchorPoint.getAnchor().notify( 33, muwDO.getMUWKey());
				}
				else
					return PangalacticGargleblaster.doDepart(addressDO, muwDO);
			}
			else
				return PangalacticGargleblaster.doPerform(addressDO, muwDO);
			// Reaches the final return null, which keeps the current pane.
			break;
		case DEPARTURE:
				if(muwDO.isMUWNoPart1())
				{
					if(MainAnchorPoint.getAnchor().getConfigData().isNotifyRMDPFixedEnabled())
					{
						logger.f(this, "manually launching RMDP fixed using perform button");
						NotifyRMPayFixed.forceLaunch();
						MainAnchorPoint.getAnchor().notify( 33, muwDO.getMUWKey());
					}
					else
						return PangalacticGargleblaster.doDepart(addressDO, muwDO);
				}
				else
					return PangalacticGargleblaster.doPerform(addressDO, muwDO);
				break;

		case OUT_OF_ORDER_REASON:
			
			// This is a two-pass flow. The first onDismiss shows the confirmation and returns
			// null. OK then calls showOutOfOrderReasonPane, which sets this flag and dismisses
			// again. The hint is still OUT_OF_ORDER_REASON, so the second pass lands here and
			// returns the reason pane.
			if(m_ShouldShowOutOfOrderPane)
			{
				m_ShouldShowOutOfOrderPane = false;
				return new OutOfOrderReasonPane(muwDO, addressDO);
			}
			
			final AddressDO addressDOFinal = addressDO;
			final ManifestUnitOfWorkDO muwDOFinal = muwDO;

			final BasicLWUITDialog outOfOrderDialog = new BasicLWUITDialog(null, true, "Are you sure you want to perform this task out of order?");
			outOfOrderDialog.setOKActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					outOfOrderDialog.dispose();
					showOutOfOrderReasonPane(muwDOFinal, addressDOFinal);			
				}
			});
			outOfOrderDialog.showPacked("Center", false);			
			// Returning null keeps the manifest in place while the confirmation is up.
			return null;
			
		default:
			return null;
		}
		return null;
	}

	@Override
	public String getTitle() {
		return "Manifest";
	}

	/**
	 * This method sends the opt in/opt out message to the server.
	 * @param optedInOut int representation that the record is now opted into or out of (7 or 8 respectively)
	 * @param muw ManifestUnitOfWorkDO to be acted upon.
	 * @param endPoint AddressDO endpoint of the muw to be acted upon.
	 */
	private void sendOptInOutMessage(int optedInOut, ManifestUnitOfWorkDO muw, AddressDO endPoint)
	{
		//putting in muwEventInfo section into a message object
		ManifestUnitOfWorkEvent oMUWEventInfo = 
						new ManifestUnitOfWorkEvent(muw.m_MUWkind, 
								muw.getId(), 
								optedInOut, 
								"", 
								"",
								"",
								"",
								"",
								"");
		
		//putting gpsInfo section into a message object
		GPSInfo o_gpsInfo = GPSManager.getLatestGPS();
		
		//grabbing the start time and odometer into eventInfo
		EventTimeInfo oEventInfo;

		// Uses the server-synchronised AppClock when the anchor reports time synchronisation,
		// otherwise the device clock. Both cases take the anchor's last odometer string.
		if(MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer())
			oEventInfo = new EventTimeInfo(new Date(AppClock.getCurrentMiliseconds()), MainAnchorPoint.getAnchor().getLastOdometerString());
		else
			oEventInfo = new EventTimeInfo(new Date(), MainAnchorPoint.getAnchor().getLastOdometerString()); //for opt-in/opt-out pressed
	
		//bringing this all into the ManifestActionMessage
		ManifestActionMessage oManifestActionMsg = new ManifestActionMessage(
				new HeaderInfo(MainAnchorPoint.getAnchor().getConfigData().getDeviceID(), 
						MessageFormatter.MANIFESTACTIONMSG,
						MessageFormatter.getNextMessageTag(),
						true),
						oEventInfo,
						null, // appTimeInfo
						oMUWEventInfo, 
						o_gpsInfo
			);
		
		try
		{
			// A failed enqueue is only logged. The opt flags and render state below are still
			// updated and pushed to the record manager.
			MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(oManifestActionMsg, false);
		}
		catch (WirelessClientException e)
		{
			RMLogger.getInstance().log(this, 
					"WirelessClientExcpetion occurred when sending manifest message.", 
					RMLogger.DEBUG_CAT_ERROR);
		}
		
	
		//change of state to assure that refresh is forced for display color
		if(	optedInOut == ManifestUnitOfWorkEvent.MACKIND_DRIVER_OPT_IN)
		{
			// A pickup endpoint sets the part 1 flag and a drop-off sets the part 2 flag. Opt-in
			// uses render state 6 and opt-out uses 5.
			if(endPoint.isPickup())
			{
				muw.setDriverOptedInPart1(true);
			}
			else
			{
				muw.setDriverOptedInPart2(true);
			}
			muw.setRenderState(6);
		}
		else if(optedInOut == ManifestUnitOfWorkEvent.MACKIND_DRIVER_OPT_OUT)
		{
			if(endPoint.isPickup())
			{
				muw.setDriverOptedInPart1(false);
			}
			else
			{
				muw.setDriverOptedInPart2(false);
			}
			muw.setRenderState(5);
		}
		
		
		//update the responseMUWQueue in table and update the screen
		MUW_RecordManager.getInstance().addMUW(muw);

	}
	
	public void showOutOfOrderReasonPane(ManifestUnitOfWorkDO muwDO, AddressDO addressDO)
	{
		// The flag must be set before dismiss, because onDismiss reads it synchronously to choose
		// the reason pane over the dialog.
		m_ShouldShowOutOfOrderPane = true;
		dismiss();
		
	}

	public void resetSelectedIndex()
	{
		// The next central container build then selects row 0, provided the list is non-empty and
		// no update is running.
		m_savedIndex = 0;
	}

	/**
	 * Collects the selected endpoint and its nearby endpoints and notifies the pay application for HHV.
	 */
	private void launchPayDriverForHHV(ManifestUnitOfWorkDO muw, AddressDO endPoint)
	{
		CopyOnWriteArrayList<AddressDO> nearbyEndpoint = new CopyOnWriteArrayList<AddressDO>();
		if (!nearbyEndpoint.isEmpty())
			nearbyEndpoint.clear();
		
		// Nearby endpoints come from the manifest table for this endpoint and MUW. The result is
		// the same for pickups and drop-offs; the branch below only changes the log line.
		Vector<AddressDO> nearby = ManifestTable.getInstance().getNearbyEndPoints(endPoint, muw);
		if (endPoint.isPickup())
		{
			if (nearby.size() < 1)
				RMLogger.getInstance().i(this, "There are no addresses near by. ");
		}
		else
		{
			RMLogger.getInstance().i(this, "End point/stop is not pickup so need need to find nearby addresses. ");
		}
		
		// The selected endpoint always comes first, followed by the nearby ones in table order,
		// and that order is carried into the ArrayList handed to the record manager.
		nearbyEndpoint.add(endPoint);
		for (AddressDO address : nearby)
			nearbyEndpoint.add(address);
		
		ArrayList<AddressDO> nearbyEndpoints = new ArrayList<AddressDO>();
		for (AddressDO endpoint : nearbyEndpoint)
			nearbyEndpoints.add(endpoint);
		
		MUW_RecordManager.getInstance().setNearbyEndpoints(nearbyEndpoints);
		try
		{
			// Notifies the pay application with request code 257. Any exception is written to the
			// Android log rather than RMLogger, and the pane stays as it is.
			MainAnchorPoint.getAnchor().notifyDemandRmpay(257);
		}
		catch (Exception e)
		{
			Log.e("NotifyOthers", "notifyDemandRmpay for group arrive failed to implement: " + UsefulTools.getExceptionStackTrace(e));
		}
	}


	/**
	 * build resets every button and then labels them from the selected stop in priority order:
	 * Accept for certain render states, then the main action, button 1 (Cancel, countdown or No
	 * Show), HHV, Jump, Details and finally Opt In or Out.
	 */
	public class ManifestLeftContainer extends LeftContainer
	{

		@Override
		public void build()
		{
			synchronized (this)
			{
				// Buttons are reset first, so any button that no path below sets stays in its
				// reset state.
				resetButtons();
			}
			
			// Manifest visibility is refreshed before the selection is read, so the checks below
			// see the current visibility flags.
			MUW_RecordManager.setManifestVisibility();
			
			//otherwise there are no records and the button content remains transparent
			if(ManifestTable.getInstance().getManifestList() != null && 
					ManifestTable.getInstance().getManifestList().size() > 0 &&
					ManifestTable.getInstance().getManifestList().getSelectedItem() != null)
			{
				AddressDO selectedEndpoint = ManifestTable.getInstance().getSelectedEndPt();
				ManifestUnitOfWorkDO selectedMUW = ManifestTable.getInstance().getSelectedMUW();
				
				if(selectedEndpoint == null || selectedMUW == null)
				{
					return;
				}
					
				// For render states 4, 8 or 1 only button 5 is set, to Accept, and every other
				// button stays reset.
				if(selectedMUW.getRenderState() == 4 ||
						selectedMUW.getRenderState() == 8|| 
						selectedMUW.getRenderState() == 1)
				{
					setButton5Text("Accept");
					getButton5().setDefaultAttributes();
					return;
				}
				else
				{				
					try
					{
						selectedMUW = ManifestTable.getInstance().getSelectedMUW();
						
						// A hidden action greys out button 0, and single-button MUWs get Perform.
						// Only the remaining cases pick between Arrive and Depart below.
						if (true == selectedMUW.isManifestActionButtonHidden())
							getButton0().setGreyedOutBtnAttributes();
						else if(selectedMUW.isSingleButtonPerform())
						{
							getButton0().setDefaultAttributes();
							setButton0Text(ButtonText.perform());
						}
						else
						{
							// pickupIsCompleted stays false on every path here, so the Jump label
							// below depends only on isAllVisible.
							boolean pickupIsCompleted = false;
					
							if (selectedEndpoint.isPickup())
							{
								getButton0().setDefaultAttributes();
								
								// A pickup with status 1 gets Depart, a button 1 action and
								// optionally HHV. Any other status gets Arrive, which the
								// out-of-order rule may disable.
								if (selectedEndpoint.getStatus() == 1)
								{
									// Cancel is offered while a no-show request is configured and
									// still active for this MUW. actionPerformed then acts on that
									// label.
									if(MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isNoshowRequest()
											&& MainAnchorPoint.getAnchor().isRequestActive(selectedMUW.getMUWKey()))
									{
										 setButton1Text(ButtonText.cancel());
										 getButton1().setDefaultAttributes();
									}
									else
									{
										ManifestNoShowTimer timer = noShowTimers.getTimerForMUW(selectedMUW.getMUWKey()); 
										// While the countdown runs, its text replaces the No Show
										// label. The tick thread keeps refreshing that text while
										// the MUW stays selected.
										if (timer != null && !timer.isExpired())
			                                {
			                                     getButton1().setText(timer.getSecondsRemaining());
			                                     getButton1().setExtraButtonAttributes();
			                                 }
			                            else
			                            {
				                        	getButton1().setDefaultAttributes();
				                        	getButton1().setText(ButtonText.noShow());
				                        	getButton1().repaint();
			                            }

									}
									
									setButton0Text(ButtonText.depart());
									getButton0().setDefaultAttributes();
									if(MainAnchorPoint.getAnchor().getConfigData().isHHVEnabled() && (selectedEndpoint.isPickup()))
									{
										setButton4Text(ButtonText.hhv());
										getButton4().setDefaultAttributes();
									}
								}
								else
								{
									getButton1().setGreyedOutBtnAttributes();
									// Mirrors actionPressed's in-order check: Arrive is shown but
									// disabled for any row after the first.
									if(ManifestTable.getInstance().getSelectedIndex() > 0
											&& MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isManifestPerformedInOrder())
									{
										setButton0Text(ButtonText.arrive());
										getButton0().setDefaultAttributes();
										getButton0().setEnabled(false);
									}
									else
									{
										// Outside the in-order restriction, the target check
										// decides whether Arrive is enabled.
										targetCheckSetButton(getButton0(), selectedMUW);
										setButton0Text(ButtonText.arrive());
									}
								}
							}
							else
							{
								// Matches the pickup check in actionPressed: Arrive stays disabled
								// until the pickup status is 2 or 3.
								if (selectedMUW.getAddressOneDO().getStatus() != 2 && selectedMUW.getAddressOneDO().getStatus() != 3)
								{
									// the pickup has not been completed yet
									setButton0Text(ButtonText.arrive());
									getButton0().setDefaultAttributes();
									getButton0().setEnabled(false);
								}
								else if (selectedEndpoint.getStatus() == 1)
								{
									setButton0Text(ButtonText.depart());
									getButton0().setDefaultAttributes();
									if(MainAnchorPoint.getAnchor().getConfigData().isHHVEnabled() && (selectedEndpoint.isPickup()))
									{
										setButton4Text(ButtonText.hhv());
										getButton4().setDefaultAttributes();
									}
								}
								else if(ManifestTable.getInstance().getSelectedIndex() > 0
										&& MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isManifestPerformedInOrder())
								{
									setButton0Text(ButtonText.arrive());
									getButton0().setDefaultAttributes();
									getButton0().setEnabled(false);
								}
								else
								{
									setButton0Text(ButtonText.arrive());
									targetCheckSetButton(getButton0(), selectedMUW);
								}
								getButton1().setGreyedOutBtnAttributes();
							}
							if (!pickupIsCompleted)
							{
								
								if(selectedMUW.isAllVisible())
								{
									getButton3().setDefaultAttributes();
									getButton3().setText("Jump");
								}
							}
							
						}
					}
					catch(Exception e)
					{
						// Any exception while choosing buttons is only logged. Buttons set before
						// the throw keep their state, and the Details and opt-in steps below still
						// run.
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
							RMLogger.getInstance().log(this, " No action/perform button available " + e, RMLogger.DEBUG_CAT_FLOW);
					}
					

					// MUWs of kind 1 stop here, with no Details button and no opt handling.
					if (selectedMUW.getMUWKindInt() == 1)
						return;

					//If muw has details, set the "DETAILS" button
					if (selectedMUW.isNoDetail())
					{
						// When isNoDetail is set, Details is offered only if the endpoint has a
						// non-empty extra title or extra detail.
						if ((selectedEndpoint.getExtraTitle().length() > 0) || (selectedEndpoint.getExtraDetail().length() > 0) )
						{
							getButton2().setText(ButtonText.detail());
							getButton2().setDefaultAttributes();
						}
						else
							getButton2().setGreyedOutBtnAttributes();
					}
					else
					{
						getButton2().setText(ButtonText.detail());
						getButton2().setDefaultAttributes();
					}
							
					// Opt handling runs only for status 0 and can override button 1's label and
					// grey out button 0. Example: an optional pickup not yet opted in shows a
					// greyed Arrive and Opt In on button 1.
					if(selectedEndpoint.getStatus() == 0)
					{
						if(selectedEndpoint.isPickup())
						{
							if(selectedMUW.isPart1Optional())
							{
								if(!selectedMUW.isStopOptedIn())
								{
									getButton0().setGreyedOutBtnAttributes();
									getButton1().setText(ButtonText.optIn());
									getButton1().setDefaultAttributes();
								}
								else if(selectedMUW.isFlagDriverOptedInPart1())
								{
									getButton1().setText(ButtonText.optOut());
									getButton1().setDefaultAttributes();
								}
								
							}
						}
						else
						{
							if(selectedMUW.isPart2Optional())
							{
								if(!selectedMUW.isStopOptedIn())
								{
									getButton0().setGreyedOutBtnAttributes();
									getButton1().setText(ButtonText.optIn());
									getButton1().setDefaultAttributes();
								}
								else if(selectedMUW.isFlagDriverOptedInPart2())
								{
									getButton1().setText(ButtonText.optOut());
									getButton1().setDefaultAttributes();
								}
							}
						}
						
					}
				}
			
			}
		
			else
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
					RMLogger.getInstance().log(this, "all buttons hidden on manifest screen!  no data to act upon (manifest list is empty)!", RMLogger.DEBUG_CAT_UI);
			}
		}
		
		/**
		 * Enables the button and returns true when target checking is off. When it is on, a
		 * missing radius enables the button but returns false. Otherwise the button is enabled
		 * only when the current GPS position lies within the address-two radius of either
		 * endpoint. Any exception falls back to default attributes and returns false.
		 */
		public boolean targetCheckSetButton(LeftContainerButton button, ManifestUnitOfWorkDO muw)
		{
			button.setDefaultAttributes();
			
			if (MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isTargetCheckEnabled())
			{
				if(muw.getAddressTwoDO().getRadius() == null)
				{
					button.setEnabled(true);
					return false;
				}
				
				try
				{
					// The analyzer for this MUW is started before its last GPS event is read.
					// Without an event the chain throws and lands in the null-pointer handler.
					GPSManager.getInstance().startGPSTargetCheckAnalyzer(muw);
					Double currentLat = Double.parseDouble(GPSManager.getInstance().getTargetCheckAnalyzer(muw).getLastGPSEvent().getGPSInfo().getLatitude());
					Double currentLon = Double.parseDouble(GPSManager.getInstance().getTargetCheckAnalyzer(muw).getLastGPSEvent().getGPSInfo().getLongitude());

					// Target coordinates come from the table's current selection rather than the
					// muw parameter; build passes that same selected MUW.
					Double targetLat = Double.parseDouble(ManifestTable.getInstance().getSelectedMUW().getAddressTwoDO().getLatitude());
					Double targetLon = Double.parseDouble(ManifestTable.getInstance().getSelectedMUW().getAddressTwoDO().getLongitude());
					ManifestTable.getInstance().getSelectedMUW().getAddressOneDO().getAddrLine1();
					
					Double targetLat2= Double.parseDouble(ManifestTable.getInstance().getSelectedMUW().getAddressOneDO().getLatitude());
					Double targetLon2 = Double.parseDouble(ManifestTable.getInstance().getSelectedMUW().getAddressOneDO().getLongitude());
					ManifestTable.getInstance().getSelectedMUW().getAddressTwoDO().getAddrLine1();
					
					Double rad = Double.parseDouble(ManifestTable.getInstance().getSelectedMUW().getAddressTwoDO().getRadius());

					// enabled only when the current position is within the radius of either endpoint
					if((!MathFunctions.isTargetInRange(currentLat, currentLon, targetLat, targetLon, rad,
							MainAnchorPoint.getAnchor().getConfigData().isMetric()))
							&&(!MathFunctions.isTargetInRange(currentLat, currentLon, targetLat2, targetLon2, rad,
									MainAnchorPoint.getAnchor().getConfigData().isMetric()))) 
					{
						button.setEnabled(false);
						return false;
					}
					else
					{
						button.setEnabled(true);
						return true;
					}
				}
				catch (NullPointerException e) 
				{
					button.setDefaultAttributes();
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
						RMLogger.getInstance().log(this, "NullPointerException caught when checking target radius, probably because current GPS was not available.", RMLogger.DEBUG_CAT_UI);
				}
				catch (NumberFormatException nfe)
				{
					button.setDefaultAttributes();
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
						RMLogger.getInstance().log(this.getClass(), "Number Format Exception, probably an empty string or bad data\n" + UsefulTools.getExceptionStackTrace(nfe), RMLogger.DEBUG_CAT_ERROR);
				}
				catch (Exception e)
				{
					button.setDefaultAttributes();
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
						RMLogger.getInstance().log(this.getClass(), "Unspecified Excpetion\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
				}

				return false;
				
			}
			else
			{
				button.setEnabled(true);
				return true;
			}
			
		}

		
	}
	
/**
 * build clears itself and moves the shared manifest list in, gives it focus, restores the saved
 * row, refreshes the list's theme and retries when the add failed.
 */
public class ManifestCentralContainer extends CentralContainer
{
	
	@Override
	public synchronized void build()
	{
		// The list is a single shared component and can sit in only one container, so it is
		// detached from any earlier parent before being added here.
		removeAll();
		setScrollableY(false);
			ManifestTable manifestTable = ManifestTable.getInstance();
			
				try
				{
					manifestTable.getManifestList().removeFromParent();
				}
				catch(Exception e)
				{
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
						RMLogger.getInstance().log(this, "createCentralPanel - excption in removing manifestList from ctr: " + e.toString() + "\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_WARN);
				}
				
				try 
				{

					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW)!= 0)
						RMLogger.getInstance().log(this, "createCentralPanel - adding manifestList to manifestScr(ctr). ", RMLogger.DEBUG_CAT_FLOW);
					addComponent(manifestTable.getManifestList());
				} 
				catch (Exception e) 
				{
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
						RMLogger.getInstance().log(this, "createCentralPanel - exception in adding manifestList from ctr: " + e.toString() + "\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_WARN);
					// The exception is logged and the retry flag is set, and the rest of build
					// still runs before the retry at its end.
					retryBuild = true;
				}
			
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW)!= 0)
				RMLogger.getInstance().log(this, "createCentralPanel - request focus to manifestScr(ctr). ", RMLogger.DEBUG_CAT_FLOW);
			
			ManifestTable.getInstance().getManifestList().setFocus(true);
			
			if (!ManifestUpdateTask.isUpdating() && 
					(manifestTable.getManifestList().size() > 0))
			{
				// The saved row is restored only when the list is non-empty and no manifest update
				// is running. Otherwise the selection is left as it is.
				manifestTable.getManifestList().setSelectedIndex(m_savedIndex);
				RMLogger.getInstance().f(getClass(), "index is " + m_savedIndex);
			}
	
			ManifestTable.getInstance().getManifestList().refreshTheme();
			
			if(retryBuild)
			{
				RMLogger.getInstance().w(this, "Manifest refresh failed due to exception; rebuilding...");
				retryBuild = false;
				// The recursive call re-enters this synchronized method on the same thread, which
				// Java's reentrant monitors allow. The flag is cleared first, so only a new
				// failure leads to another retry.
				build();
			}
		}
	}


}
