/*
 * Lets the user turn individual logging categories on or off and saves the result as the
 * configuration's debug bits. A static table gives each category a pick-buttons prompt, a label, a
 * description and the bit value it controls, and the inherited settings containers hold one row
 * per entry. load ticks each row whose bits are all set in the stored value. save ORs together the
 * bits of every ticked row and writes the total back. Save and Cancel both return to ConfigPane,
 * and only Save writes first.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.enumerations.PromptsListItemEnum;
import com.quatelin.mdcclient.lib.objects.SettingData;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.sun.lwuit.events.ActionEvent;

public class DebugSettingsPane extends SettingsPane 
{
	/**
	 * Shared by all instances. save and load pair entry i with setting container i by index, so
	 * the containers must follow this array's order; each entry's bit value is what both methods
	 * test.
	 */
	private static final SettingData[] m_Settings = 
		{		
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingInfo(),
				            "Information about where the execution is within the code (now entering, now leaving, etc.).", RMLogger.DEBUG_CAT_INFO), 
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingWarn(),
				            "General warning for possible and handled exceptions (usually in try/catch blocks).", RMLogger.DEBUG_CAT_WARN),					
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingError(),
				            "Blocking/halting errors that cause a crash/reboot.", RMLogger.DEBUG_CAT_ERROR),
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingFlow(),
        	   	       		"General flow in the code and dev output.", RMLogger.DEBUG_CAT_FLOW),
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.logFlushToFile(),
        	   	       		"Flush the log fileWriter to file after every message", RMLogger.DEBUG_CAT_LOG_FLUSH), 	
        	   	       		
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingGPS(),
        	   	       		"Related to GPS gathering/sending/etc.", RMLogger.DEBUG_CAT_GPS),        	   	       		
        	   	       		
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.toastGPS(),
        	   	       		"Toasts on progress of registering for GPS both internal and external sources", RMLogger.DEBUG_CAT_TOAST_GPS),        	   	       		
			
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingIncoming(),
        	   	       		"Related to incoming(outbound from RMGate) messages to the device.", RMLogger.DEBUG_CAT_MSG_INCOMING),
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingOutgoing(),
        	   	       		"Related to outgoing(inbound to RMGate) messages from the device.", RMLogger.DEBUG_CAT_MSG_OUTGOING),
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingUI(),
        	   	       		"User interface related interactions (button pressed, processing selection, etc.).", RMLogger.DEBUG_CAT_UI),
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingMUWTree(),
        	   	       		"Related to tree DS holding MUWs.", RMLogger.DEBUG_CAT_MUW_TREE),
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingDev(),
        	   	       		"Logging for developers.  Only enable if directed to do so.", RMLogger.DEBUG_CAT_DEV_ONLY),
        	   	       		
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingACK(),
        	   	       		"Outbound message which is an ACK to an inbound msg.", RMLogger.DEBUG_CAT_ACK), 
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingTargetAnalysis(),
        	   	       		"All the gps etc. related stuff related to target analysis.", RMLogger.DEBUG_CAT_TARGET_ANALYSIS), 
        	   	       		
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingGPSAnalysis(),
        	   	       		"All the gps related analysis(speed, distance/odometer etc.)", RMLogger.DEBUG_CAT_GPS_ANALYSIS), 
        	   	       		
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingAPC(),
        	   	       		"Automatic passenger counter related debug.", RMLogger.DEBUG_CAT_APC), 
        	   	       		
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingPeripherals(),
        	   	       		"Anything related to generic peripherals.", RMLogger.DEBUG_CAT_PERIPHERALS), 

			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingLocation(),
        	   	       		"Location only, without the extra noise...", RMLogger.DEBUG_CAT_LOCATION), 

			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingNMEAParser(),
							"Include raw NMEA sentences in RMMobile logs.", RMLogger.DEBUG_CAT_NMEA_PARSER),
							
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingJ17(),
        	   	            "J17 only related debug.", RMLogger.DEBUG_CAT_J17), 					

			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingJ17Out(),
        	   	            "All the J17 stuff that's going OUT on the wire.", RMLogger.DEBUG_CAT_J17_OUT), 					

			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingJ17In(),
        	   	            "All the J17 stuff that's coming IN on the wire.", RMLogger.DEBUG_CAT_J17_IN), 					

        	new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingThreadTiming(),
            	   	        "Thread timing and queue sizes.", RMLogger.DEBUG_CAT_THREAD_TIMING),					
	
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingTargetDetail(),
      	   	       		    "Detailed target analysis; per target distance on every gps hit, etc.", RMLogger.DEBUG_CAT_TARGET_DETAIL), 			
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingJ17Detail(),
            	   	        "Detailed J17 info, how every J17 msg is constructed, parsed.", RMLogger.DEBUG_CAT_J17_DETAIL), 					

			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingADB(),
            	   	        "Capture adb log - BE VERY MINDFUL WHEN TURNING THIS ON AS IT RESULTS IN HUGE LOG FILE SIZE AND WILL INCUR " +
            	   	        "SIGNIFICANT OVERHEAD.  After the desired log has been captured, MAKE SURE to turn OFF this bit and reboot the device.", 
                       			RMLogger.DEBUG_CAT_ADB), 	
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingSystem(),
            	   	        "Dump to (system) console...  This setting must be exclusive of DEBUG_CAT_ADB..", RMLogger.DEBUG_CAT_SYSTEM), 	
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingNoBufferedLog(),
            	   	        "Do NOT buffer log messages before notifying (writeToFile or 'print to console').  i.e. if this bit is on, the log message will be written to file and " +
            	   	        "printed to console verbatim.", RMLogger.DEBUG_CAT_NO_BUFFERED_LOG), 	
			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingMemory(),
            	   	       		"Current memory/heap usage vs total allocated.", RMLogger.DEBUG_CAT_MEMORY), 

			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingPTT(),
	   	  	                "Related to PTT messages.", RMLogger.DEBUG_CAT_PTT), 

			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingBinary(),
	   	  	                "Related to binary messages.", 549755813888L), 

			new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.loggingCallFlow(),
  	  	                    "Related to the flow of our functions", RMLogger.DEBUG_CAT_CALL_FLOW), 

};

	public DebugSettingsPane()
	{
		// Installs the generic settings containers from SettingsPane rather than inner classes of
		// its own.
		super(true);
		
		setCentralContainer(new SettingsCentralContainer());
		setLeftContainer(new SettingsLeftContainer());
	}



	@Override
	public void actionPerformed(ActionEvent evt) 
	{		if (evt.getSource().equals(getLeftContainer().getButton0()))
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
				{	RMLogger.getInstance().log(this, "Save Pressed", RMLogger.DEBUG_CAT_UI); }
				// The debug bits are written before the next screen is chosen and the pane
				// dismissed, so the new flags are already in the configuration when ConfigPane
				// appears.
				save();
				m_NextScreen = new ConfigPane();
				dismiss();
			}
			else if( evt.getSource().equals( getLeftContainer().getButton1() ))
			{
				//Show Descriptions
				m_isDescriptionEnabled = !m_isDescriptionEnabled;
				// Both containers are rebuilt under the flipped description flag, then revalidate
				// and repaint refresh the layout on screen.
				getLeftContainer().build();
				getCentralContainer().build();
				this.revalidate();
				this.repaint();
			}
			else if( evt.getSource().equals( getLeftContainer().getButton4() ))
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
				{	RMLogger.getInstance().log(this, "Cancel Pressed", RMLogger.DEBUG_CAT_UI); }
				// Cancel leaves without calling save, so row changes are dropped and the stored
				// debug bits stay as they were.
				m_NextScreen = new ConfigPane();
				dismiss();
			}
	}





	/**
	 * Returns whatever Save or Cancel last assigned, which is a new ConfigPane in both cases.
	 */
	@Override
	public DisplayContainer onDismiss() 
	{ return m_NextScreen; }




	@Override
	public String getTitle() 
	{ return "Debug Settings"; }




	/**
	 * The inherited settings code reads its rows through this, so it always gets the shared static
	 * table.
	 */
	@Override
	protected SettingData[] getSettingData() 
	{ return m_Settings; }




	@Override
	protected void save() 
	{
		// Starts from zero, so the result holds only bits of ticked rows; any bit no row covers is
		// cleared by saving.
		long properties = 0;
		
		for( int i = 0; i < m_Settings.length; i++ )
		{
			boolean currentNewSettingValue = getSettingContainers()[i].getSettingAnswerValue();
			// Example: with only the first two rows ticked, the loop yields DEBUG_CAT_INFO |
			// DEBUG_CAT_WARN and every other row contributes 0.
			long updatedProperty = (currentNewSettingValue ? m_Settings[i].getBit() : 0);
			properties |= updatedProperty;
		}

		// Replaces the debug bits as a whole instead of merging them with the old value.
		MainAnchorPoint.getAnchor().getConfigData().setDebugBits(properties);
		
		// The logged value is the configuration's device properties, printed in hexadecimal.
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
		{	RMLogger.getInstance().log(this, "New device properties: " + 
                  Long.toString(MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties(), 16), RMLogger.DEBUG_CAT_FLOW); }
	}




	@Override
	protected void load() 
	{
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
		{	RMLogger.getInstance().log(this, "Config Settings : " + Long.toString(MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties(), 16),
                        RMLogger.DEBUG_CAT_FLOW); }
		// Reads the stored debug bits, the same value save writes.
		long properties = MainAnchorPoint.getAnchor().getConfigData().getDebugBits();
		
		// Flow through and check each bit
		for( int i = 0; i < getSettingContainers().length; i++ )
		{
			// A row counts as on only when every bit of its value is set. Comparing with the row's
			// own value rather than with zero means a value with several bits needs all of them.
			if( (m_Settings[i].getBit() & properties) == m_Settings[i].getBit() )
			{
				// Only true is pushed; rows whose bits are not all set keep whatever value their
				// container already held.
				getSettingContainers()[i].setSettingAnswerValue(true);
			}
		}
		
	}
}
