/*
 * Builds the status bar shown across the screen: two horizontal boxes of small labels, placed west
 * and east in a border layout, show the manifest position, fleet stop and work order counts, mail,
 * schedule adherence, odometer, push-to-talk, connection icons and the clock. Which labels appear
 * is decided by a bitmask read from the logon response when the container is constructed. The
 * constructor registers listeners on the mail, schedule adherence, odometer and PTT models, on the
 * manifest list selection and on the MUW record store, so each label's text or icon is refreshed
 * as those sources change. Labels are created once and reattached on every build(), which must run
 * before any of them is visible.
 */
package com.quatelin.mdcclient.ui.components.containers;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.external.ptt.eschat.ESChatBridge;
import com.quatelin.mdcclient.lib.interfaces.ClockListener;
import com.quatelin.mdcclient.lib.interfaces.MUWChangeListener;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.ClockManager;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.MailListModel;
import com.quatelin.mdcclient.lib.objects.OdometerModel;
import com.quatelin.mdcclient.lib.objects.SAModel;
import com.quatelin.mdcclient.lib.objects.SystemNodeProcessor;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.labels.SmallClockLabel;
import com.quatelin.mdcclient.ui.components.labels.SmallLabel;
import com.quatelin.mdcclient.ui.util.Color;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Label;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;

import java.util.Date;
import java.util.Vector;

/**
 * StatusBar container which lists
 * the Manifest Position, the Clock Time, the Connection Status, and the Odometer Reading
 */
public class StatusBarContainer extends BaseContainer implements 
		SelectionListener, ClockListener, SystemNodeProcessor.RMwAgentStateListener, MUWChangeListener
{
	/**
	 * Display mask taken from the logon response in the constructor and never changed afterwards;
	 * build() and onMUWStoreChanged test it against the flags below. For example, 0x121 (0x100 |
	 * 0x20 | 0x01) shows the PTT icon, the odometer and the MUW position, while the clock is added
	 * whatever the mask holds.
	 */
	private int m_StatusBarBits;
	private static final int STBAR_DISP_NUM_MUW =             0x01;
	private static final int STBAR_DISP_RM_CONN = 		      0x02;
	private static final int STBAR_DISP_VLU_CONN = 		      0x04;
	private static final int STBAR_DISP_MAIL = 		          0x08;
	private static final int STBAR_DISP_SA_VAL = 		      0x10;
	private static final int STBAR_DISP_ODOMETER = 		      0x20;
	private static final int STBAR_DISP_FL_STOPS =            0x40;
	private static final int STBAR_DISP_WO =                  0x80;
	/**
	 * Unlike the other flags, this one sits above the low byte, so a mask read as a single byte
	 * could never enable the PTT icon.
	 */
	private static final int STBAR_DISP_PTT =  		       0x0100;

    /**
     * Left group, filled by build() in the order MUW position, fleet stops, work orders, mail,
     * schedule adherence, then docked WEST.
     */
    private Container m_StatusBarLeft=new Container(new BoxLayout(BoxLayout.X_AXIS));
    /**
     * Right group, filled by build() in the order odometer, PTT, RM connection, clock, VLU, then
     * docked EAST.
     */
    private Container m_StatusBarRight=new Container(new BoxLayout(BoxLayout.X_AXIS));
    /**
     * Last value fetched by m_SAListener; when the model returns null the label keeps its previous
     * text and colour.
     */
    private SAModel.ScheduleAdherenceDO m_SADO;
    /**
     * Counts of manifest rows whose MUW kind is 13 (fleet stops) or 14 (work orders), rebuilt from
     * zero on every recount.
     */
    private int m_NumFS;
    private int m_NumWO;
    /**
     * Last odometer string pulled from OdometerModel; a null value skips the label update.
     */
    private String m_Odometer;
	
	/*
	 * Mail Listeners
	 */
	private DataChangedListener m_MailStoreChangedListener = new DataChangedListener() 
	{
		// The change type and index are ignored; any change to the mail store recomputes the whole
		// mail text.
		public void dataChanged(int dataChangeType, int index) 
		{
			// Update the Mail Count
			refreshMailCountLabel();
		}
	};
	
	/*
	 * SA Listeners
	 */
	private DataChangedListener m_SAListener = new DataChangedListener() 
	{
		public void dataChanged(int dataChangeType, int index) 
		{
			// Update the Schedule Adherence
			m_SADO = SAModel.getInstance().getScheduleAdherence();
			
			if (m_SADO != null) {
				// Status picks the colour, while adherence and time make up the text.
				setScheduleAdherenceDisplay(m_SADO.getStatus(), m_SADO.getTimeOf(), m_SADO.getAdherence());
			}
		}
	};
	
	/*
	 * Odometer Listener
	 */
	private DataChangedListener m_OdometerListener = new DataChangedListener() 
	{
		public void dataChanged(int dataChangeType, int index) 
		{
			// Update the Odometer
			m_Odometer = OdometerModel.getInstance().getOdometer();
			
			if (m_Odometer != null) {
				setOdometerDisplay(m_Odometer);
			}
		}
	};
	
	/*
	 * PTT Status Listener
	 */
	private DataChangedListener m_PTTStatusListener = new DataChangedListener() 
	{
		// The status string is read fresh from the bridge rather than from the event, and is
		// compared against "ptt" and "broadcast" in setPTTStatusIcon.
		public void dataChanged(int dataChangeType, int index) 
		{
			// Update the PTT Icon
			setPTTStatusIcon(ESChatBridge.getInstance().getPTTStatusIcon());
		}
	};

    /*
     * Screen setup
     */

    // Clock
    private SmallClockLabel m_Clock;

    /**
     * Each label is created once in the constructor and reattached by build(), so text and icons
     * set on them survive a rebuild.
     */
    private SmallLabel m_ScheduleAdherenceLabel;
    private SmallLabel m_SelectedByTotalMUWLabel;
    private SmallLabel m_OdometerLabel;
    private SmallLabel m_RMConnectionStatusLabel;
    private SmallLabel m_VLUConnectionIcon;
    private SmallLabel m_PTTConnectionIcon;
    private SmallLabel m_MailNotificationLabel;
    private SmallLabel m_RemainingFleetStopsLabel;
    private SmallLabel m_RemainingWorkOrdersLabel;
	
	/**
	 * Public Constructor
	 */
    public StatusBarContainer()
    {
		
		/*
		 * Register listeners
		 */
		MailListModel.getInstance().addDataChangedListener(m_MailStoreChangedListener);
		// These registrations happen only here, once per instance, before the labels below exist.
		SAModel.getInstance().addDataChangedListener(m_SAListener);
		OdometerModel.getInstance().addDataChangedListener(m_OdometerListener);
		ESChatBridge.getInstance().addDataChangedListener(m_PTTStatusListener);
		// Manifest selection changes arrive in selectionChanged and update the "selected/total"
		// text.
		ManifestTable.getInstance().getManifestList().addSelectionListener(this);
		// Store changes arrive in onMUWStoreChanged and trigger the fleet stop and work order
		// recounts.
		MUW_RecordManager.getInstance().registerChangeListener(this);
        // Main Container Setup
        this.setLayout(new BorderLayout());
        
        // Label Setup
        m_Clock = new SmallClockLabel();
        
        // Status Clock
        ClockManager.registerStatusBarClock(m_Clock);

        m_ScheduleAdherenceLabel = new SmallLabel("", Label.LEFT, Color.WHITE);
        
        // Starts with the localized MUW caption until the first selection change replaces it.
        m_SelectedByTotalMUWLabel = new SmallLabel(LabelsText.muws(), Label.LEFT, Color.WHITE);
        
        m_OdometerLabel = new SmallLabel("", Label.LEFT, Color.WHITE);
        
        m_RMConnectionStatusLabel = new SmallLabel("", Label.LEFT, Color.WHITE);
        m_VLUConnectionIcon = new SmallLabel("", Label.LEFT, Color.WHITE);
        m_PTTConnectionIcon = new SmallLabel("", Label.LEFT, Color.WHITE); // PTT

        // Placeholder text matters: build() freezes the label's preferred size while this text is
        // still in place, before writing the real mail count.
        m_MailNotificationLabel = new SmallLabel(" Mail: (xxx Unread/ xxx Messages) ", Label.LEFT, Color.WHITE);
        // The ": xxxxx" placeholder, or the "FS:" / "WO:" fallback text, fixes the width in
        // build() before the real count is written.
        m_RemainingFleetStopsLabel = new SmallLabel(": xxxxx", Label.LEFT, Color.WHITE);
        m_RemainingWorkOrdersLabel = new SmallLabel(": xxxxx", Label.LEFT, Color.WHITE);
               
        // The same background image is given to the default, selected, disabled and unselected
        // styles so the bar looks identical in every focus state.
        getStyle().setBgImage(UIController.getLabelImage("softbuttonbar"));
        getSelectedStyle().setBgImage(UIController.getLabelImage("softbuttonbar"));
        getDisabledStyle().setBgImage(UIController.getLabelImage("softbuttonbar"));
        getUnselectedStyle().setBgImage(UIController.getLabelImage("softbuttonbar"));
        // Read once; a later logon response does not change which labels this instance shows.
        m_StatusBarBits=MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().GetStatusBarBits();
    }

    /**
     * ONTIME or EARLY paints the text green (0xFF00FF00), and any other status paints it red. The
     * text is the adherence and the time joined by " at ", so "+3" and "10:15" give "+3 at 10:15".
     */
    public void setScheduleAdherenceDisplay(final int OnTime, final String TimeOf, final String Adherence)
            {
        // Set the text of the status string label and make it green if the user
        // is on time or early and red otherwise
        if (OnTime == SAModel.ONTIME || OnTime == SAModel.EARLY) {
            m_ScheduleAdherenceLabel.getStyle().setFgColor(0xFF00FF00);
        }
        else {
            m_ScheduleAdherenceLabel.getStyle().setFgColor(0xFFFF0000);
        }

        final String SAText = Adherence + " at " + TimeOf;

        m_ScheduleAdherenceLabel.setText(SAText);
        
        // The flag test keeps the log string from being built when INFO logging is off.
        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
        {
        	RMLogger.getInstance().log(this, "SA Label set to: " + SAText, RMLogger.DEBUG_CAT_INFO);
        }
        
        this.repaint();
    }
    
    
    public void setOdometerDisplay(final String odometer)
    {
        // The unit is picked on every call from the PROP_METRIC bit of the device properties, so
        // "12345" shows as "ODM: 12345 km" when the bit is set and "ODM: 12345 mi" otherwise.
        final String ODO_STATUS = "ODM: %s " + (((MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties() & ConfigData.PROP_METRIC) == ConfigData.PROP_METRIC) ? "km" : "mi");
        // Set odometer
        m_OdometerLabel.setText(String.format(ODO_STATUS, odometer));
        
        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
        {
        	RMLogger.getInstance().log(this, "Odometer Label set to: " + odometer, RMLogger.DEBUG_CAT_INFO);
        }
        
        this.repaint();
    }
    
    /**
     * refreshMailCountLabel()
     * 
     * Refreshes the label that displays num unread and msgs..
     */
	public void refreshMailCountLabel()
	{
    	String notificationString = new String();
    	
    	// With 3 unread of 10 the label reads "Mail: (3 Unread/10 Total)", and with none unread it
    	// reads "Mail: (10 Messages)". The model is queried again for each count.
    	if (MailListModel.getInstance().getNumMessagesUnread() > 0)
    	{
    		// Display num unread to users
    		notificationString = "Mail: (" + MailListModel.getInstance().getNumMessagesUnread() + " Unread/" + MailListModel.getInstance().getNumMessages() + " Total)";
    	}
    	else
    	{
    		notificationString = "Mail: (" + MailListModel.getInstance().getNumMessages() + " Messages)";
    	}

        m_MailNotificationLabel.setText(notificationString);
        // Only the label is repainted here, not the whole bar.
        m_MailNotificationLabel.repaint(); // Force the paint of the background
        
	}
	
    /**
     * setRMConnectionStatusIcon
     */
	private void setRMConnectionStatusIcon()
	{
        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
        {
        	RMLogger.getInstance().log(this, "setRMConnectionStatusIcon -> isRMConnected: " + MainAnchorPoint.getAnchor().isRMConnected(), RMLogger.DEBUG_CAT_INFO);	
        }
    	// The icon follows the anchor's current RM connection flag. If the matching image is
    	// missing from the resource, the label keeps whatever icon it had before.
    	if (MainAnchorPoint.getAnchor().isRMConnected())
    	{
            if (UIController.getInstance().getRMConnectionStatusImageResource().getImage("RMConnected.png") != null)
            {
            	m_RMConnectionStatusLabel.setIcon(UIController.getInstance().getRMConnectionStatusImageResource().getImage("RMConnected.png"));
            }
    	}
    	else
    	{
            if (UIController.getInstance().getRMConnectionStatusImageResource().getImage("RMDisconnected.png") != null)
            {
            	m_RMConnectionStatusLabel.setIcon(UIController.getInstance().getRMConnectionStatusImageResource().getImage("RMDisconnected.png"));
            }
    	}
    	this.repaint();

	}
	
	/**
	 * setVLUStateIcon()
	 * 
	 * Set the VLU icon depending on the agent logon state.
	 */
	private void setVLUStateIcon()
	{
        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
        {
        	RMLogger.getInstance().log(this, "setVLUicon: " + MainAnchorPoint.getAnchor().isRMConnected(), RMLogger.DEBUG_CAT_INFO);	
        }
        
    	// Nothing changes when no VLU is present. Among the logon states the first match wins, and
    	// a state matching none of the three leaves the previous icon in place.
    	if (MainAnchorPoint.getAnchor().isVLUPresent()) {
    		if (SystemNodeProcessor.getInstance().getAgentProcessor().isLogonStateLoggedIn())
    		{
                if (UIController.getInstance().getVLUConnectedImage() != null) {
                	m_VLUConnectionIcon.setIcon(UIController.getInstance().getVLUConnectedImage());
                }
    		}
    		else if (SystemNodeProcessor.getInstance().getAgentProcessor().isLogonStateLoggingIn())
    		{
                if (UIController.getInstance().getVLUConnectingImage() != null) {
                	m_VLUConnectionIcon.setIcon(UIController.getInstance().getVLUConnectingImage());
                }
    		}
    		else if (SystemNodeProcessor.getInstance().getAgentProcessor().isLogonStateLoggedOut())
    		{
                if (UIController.getInstance().getVLUDisconnectedImage() != null) {
                	m_VLUConnectionIcon.setIcon(UIController.getInstance().getVLUDisconnectedImage());
                }
    		}
    	}

    	this.repaint();
	}
	
	/** 
	 * setPTTStatusIcon()
	 * 
	 * Set the status of the PTT Icon (i.e. Connected, Disconnected, Call in progress...)
	 * 
	 * @param pttStatusIcon New icon string (i.e. ptt, broadcast, or empty)
	 */
	private void setPTTStatusIcon(final String pttStatusIcon)
	{
        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
        {
        	RMLogger.getInstance().log(this, "setPTTStatusIcon(" + pttStatusIcon + "): " + ESChatBridge.getInstance().isActivated(), RMLogger.DEBUG_CAT_INFO);	
        }
        
        // "ptt" and "broadcast" select the call-in-progress images. Any other string, including
        // the "" that build() passes, falls through to the connected or disconnected image chosen
        // by isActivated().
        if (pttStatusIcon.equals("ptt"))
        {
        	// Set Call In Progress Icon
        	m_PTTConnectionIcon.setIcon(UIController.getInstance().getPTTCallInProgressImage());
        }
        else if (pttStatusIcon.equals("broadcast"))
        {
        	// Set Broadcast In Progress Icon
        	m_PTTConnectionIcon.setIcon(UIController.getInstance().getBroadcastCallInProgressImage());
        }
        else // == no call in progress
        {
        	// Set Icon depending on if we're connected or not.
        	if (ESChatBridge.getInstance().isActivated())
        	{
            	// Set Connected Icon
            	m_PTTConnectionIcon.setIcon(UIController.getInstance().getPTTConnectedImage());
            	}
            else
            {
            	// Set Disconnected Icon
            	m_PTTConnectionIcon.setIcon(UIController.getInstance().getPTTDisconnectedImage());
            }
        }
        
    	this.repaint();
	}

	/**
	 * orphanAllMembers
	 * 
	 * Used to orphan all member labels in case we need to 
	 * redraw them.
	 */
	private void orphanAllMembers()
	{
		// LWUIT rejects adding a component that already has a parent, so each label is detached
		// before build() adds it again to the left or right group.
		m_Clock.removeFromParent();
		// This detaches the status bar itself from whatever holds it; after build() it is in no
		// container until its owner adds it again.
		this.removeFromParent();
		m_ScheduleAdherenceLabel.removeFromParent();
		m_SelectedByTotalMUWLabel.removeFromParent();
		m_OdometerLabel.removeFromParent();
		m_RMConnectionStatusLabel.removeFromParent();
		m_MailNotificationLabel.removeFromParent();
		m_VLUConnectionIcon.removeFromParent();
		m_PTTConnectionIcon.removeFromParent();
		m_RemainingFleetStopsLabel.removeFromParent();
		m_RemainingWorkOrdersLabel.removeFromParent();
	}
	
	/**
	 * build()
	 * 
     * This function will build the Status Bar.
     */
    @Override
    public void build()
    {
    	// 0. Orphan all components
    	this.removeAll();

		// removeAll above has taken both groups out of this container; orphanAllMembers then
		// empties the groups by detaching every label from them.
		orphanAllMembers();

		// 1. Install status bar
        if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
        {
        	RMLogger.getInstance().log(this, "Adding status bar", RMLogger.DEBUG_CAT_INFO);
        }
        
        // Full display width, with the height taken from the shared screen-size settings.
        this.setPreferredW(Display.getInstance().getDisplayWidth());
        this.setPreferredH(UIController.ScreenSize.getStatusBarHeight());
   
        // Set the max width of the MUW Label, to prevent it from expanding and pushing
        // label elements off the screen.
        SmallLabel maxWidth = new SmallLabel(LabelsText.max());
        
        // Keeps the MUW label's own height but takes the width of a throwaway label holding
        // LabelsText.max(), so a long "n/m" text cannot grow and push other labels off screen. The
        // same dimension is then given to the RM and PTT icons.
        Dimension d = m_SelectedByTotalMUWLabel.getPreferredSize();
        d.setWidth(maxWidth.getPreferredW());
        m_SelectedByTotalMUWLabel.setPreferredSize(d);  

        /*
         * Set the following label sizes equal to the above size to prevent the UI
         * from shifting around.
         */
        m_RMConnectionStatusLabel.setPreferredSize(d);  
        m_PTTConnectionIcon.setPreferredSize(d); 
        // Seeds the odometer text from the anchor's last known value, since no listener event may
        // have arrived yet.
        setOdometerDisplay(MainAnchorPoint.getAnchor().getLastOdometerString());

        // Set fleet and stop icon
        if (UIController.getInstance().getManifestItemIcon(13) != null)
 	    {
 	       // Icon 13 matches the MUW kind counted by setFleetStopText; if it is missing, the label
 	       // falls back to "FS:" text.
 	       m_RemainingFleetStopsLabel.setIcon(UIController.getInstance().getManifestItemIcon(13));
 	    }
 	    else
 	    {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
            {
            	RMLogger.getInstance().log(this, "Fleet stop icon couldn't be found", RMLogger.DEBUG_CAT_WARN);
            }
 	    	// Set text instead
 	    	m_RemainingFleetStopsLabel.setText("FS:");
 	    }
        
        if (UIController.getInstance().getManifestItemIcon(14) != null)
  	    {
        	// Icon 14 matches the kind counted by setWorkOrderText, with "WO:" as the fallback.
        	m_RemainingWorkOrdersLabel.setIcon(UIController.getInstance().getManifestItemIcon(14));
  	    }
  	    else
  	    {
            if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
            {
            	RMLogger.getInstance().log(this, "Work order icon couldn't be found", RMLogger.DEBUG_CAT_WARN);
            }
  	    	// Set text instead
  	    	m_RemainingWorkOrdersLabel.setText("WO:");
  	    }
        // Freezes the size as it stands now, icon plus placeholder or fallback text, before the
        // count is written, so changing counts do not resize the label.
        m_RemainingFleetStopsLabel.setPreferredSize(m_RemainingFleetStopsLabel.getPreferredSize());
        setFleetStopText();
        m_RemainingWorkOrdersLabel.setPreferredSize(m_RemainingWorkOrdersLabel.getPreferredSize());
        setWorkOrderText();

        // Set the label reserved size so that the clock won't ever move
        SmallLabel labelReservedContainerSize = new SmallLabel(LabelsText.time());

        // The clock is sized from a LabelsText.time() template so ticking digits never shift the
        // labels beside it.
        m_Clock.setPreferredSize(labelReservedContainerSize.getPreferredSize());
        
        
        // Locks the width of the mail placeholder text before refreshMailCountLabel writes the
        // real counts.
        m_MailNotificationLabel.setPreferredSize(m_MailNotificationLabel.getPreferredSize());
        refreshMailCountLabel();

        // Left group order is fixed by the order of these checks, and each label is added only
        // when its bit is set.
        if ((m_StatusBarBits & STBAR_DISP_NUM_MUW) != 0)
        {
            m_StatusBarLeft.addComponent(m_SelectedByTotalMUWLabel);
        }
        if ((m_StatusBarBits & STBAR_DISP_FL_STOPS) != 0)
        {
            m_StatusBarLeft.addComponent(m_RemainingFleetStopsLabel);
        }
        if ((m_StatusBarBits & STBAR_DISP_WO) != 0)
        {
            m_StatusBarLeft.addComponent(m_RemainingWorkOrdersLabel);
        }
        if ((m_StatusBarBits & STBAR_DISP_MAIL) != 0)
        {
            m_StatusBarLeft.addComponent(m_MailNotificationLabel);
        }
        if ((m_StatusBarBits & STBAR_DISP_SA_VAL) != 0)
        {
            m_StatusBarLeft.addComponent(m_ScheduleAdherenceLabel);
        }
        if ((m_StatusBarBits & STBAR_DISP_ODOMETER) != 0)
        {
            m_StatusBarRight.addComponent(m_OdometerLabel);
        }
        if ((m_StatusBarBits & STBAR_DISP_PTT) != 0)
        {
            m_StatusBarRight.addComponent(m_PTTConnectionIcon);
        }
        if ((m_StatusBarBits & STBAR_DISP_RM_CONN) != 0)
        {
            m_StatusBarRight.addComponent(m_RMConnectionStatusLabel);
        }

        // The clock is added without a bit test, between the RM and VLU icons.
        m_StatusBarRight.addComponent(m_Clock);
        if ((m_StatusBarBits & STBAR_DISP_VLU_CONN) != 0)
        {
            m_StatusBarRight.addComponent(m_VLUConnectionIcon);
        }
        addComponent(BorderLayout.WEST, m_StatusBarLeft);
        addComponent(BorderLayout.EAST, m_StatusBarRight);

        // Icons are set after placement. PTT starts from "" so it shows connected or disconnected
        // until the bridge reports a call.
        setRMConnectionStatusIcon();
        setVLUStateIcon();
        setPTTStatusIcon("");
    }
    
    /**
     * setMUWSelectionText
     * 
     * @param selection
     */
    private void setMUWSelectionText(final int selection)
    {
        // An empty manifest leaves the text unchanged. The selection is zero-based, so index 0 of
        // 5 rows shows "1/5".
        if (ManifestTable.getInstance().getManifestList().size() > 0) {
            m_SelectedByTotalMUWLabel.setText(((selection + 1) + "/" + ManifestTable.getInstance().getManifestList().size()));
        }
    }
    
    
    private void setFleetStopText()
    {
    	this.m_NumFS=0;
    	// Counts every row whose MUW has kind 13 and skips rows with no MUW. For example, rows of
    	// kinds 13, 14 and 13 give ": 2".
    	for (int i=0;i<ManifestTable.getInstance().getManifestList().size();i++)
    	{
    		if ((ManifestTable.getInstance().getMUWFromSelectedIndex(i)!=null) &&
    			(ManifestTable.getInstance().getMUWFromSelectedIndex(i).getMUWKindInt()==13))
    		{
    			this.m_NumFS++;
    		}
    	}
        m_RemainingFleetStopsLabel.setText(": " + this.m_NumFS);
    }
    
    
    private void setWorkOrderText()
    {
    	// Same scan as setFleetStopText, counting kind 14 instead. The same three rows give ": 1".
    	this.m_NumWO=0;
    	for (int i=0;i<ManifestTable.getInstance().getManifestList().size();i++)
    	{
    		if ((ManifestTable.getInstance().getMUWFromSelectedIndex(i)!=null) &&
        		(ManifestTable.getInstance().getMUWFromSelectedIndex(i).getMUWKindInt()==14))
    		{
    			this.m_NumWO++;
    		}
    	}
        m_RemainingWorkOrdersLabel.setText(": " + this.m_NumWO);
    }
    

    @Override
    public void selectionChanged(final int oldSelected, final int newSelected)
    {
        // Only the new index matters; the old one is ignored.
        setMUWSelectionText(newSelected);
    }

    /*
     * ClockListener Listeners
     */
    @Override public void onClockUpdate(Date newTime)
    {
        // Not used.
    }

	// Not used.
    @Override public void onStateChanged() {}
	/**
	 * The active and history vectors are ignored; counts are recomputed from the manifest table,
	 * and only for labels the mask enables.
	 */
	@Override public void onMUWStoreChanged(Vector<AddressDO>active, Vector<AddressDO>history)
	{
		if ((m_StatusBarBits & STBAR_DISP_FL_STOPS) != 0)
		{
			setFleetStopText();
		}
		if ((m_StatusBarBits & STBAR_DISP_WO) != 0)
		{
			setWorkOrderText();
		}
	}

}
