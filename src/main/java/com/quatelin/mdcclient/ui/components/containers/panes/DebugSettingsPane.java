package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.SettingData;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.sun.lwuit.events.ActionEvent;

public class DebugSettingsPane extends SettingsPane 
{
	/**
	 * Each entry ties a label and description to one log flag bit. save and load index this array
	 * by the same position as the setting containers, so order and length must match them. Bits
	 * must be distinct powers of two, since save ORs them together. Values from 2147483648L (2^31)
	 * upward need the L suffix to exceed int range.
	 */
	private static final SettingData[] m_Settings = 
		{		
			new SettingData(6, LabelsText.loggingInfo(),
				            "Information about where the execution is within the code (now entering, now leaving, etc.).", 2L), 
			new SettingData(6, LabelsText.loggingWarn(),
				            "General warning for possible and handled exceptions (usually in try/catch blocks).", 4L),					
			new SettingData(6, LabelsText.loggingError(),
				            "Blocking/halting errors that cause a crash/reboot.", 8L),
			new SettingData(6, LabelsText.loggingFlow(),
        	   	       		"General flow in the code and dev output.", 256L),
			new SettingData(6, LabelsText.logFlushToFile(),
        	   	       		"Flush the log fileWriter to file after every message", 16384L), 	
        	   	       		
			new SettingData(6, LabelsText.loggingGPS(),
        	   	       		"Related to GPS gathering/sending/etc.", 512L),        	   	       		
        	   	       		
			new SettingData(6, LabelsText.toastGPS(),
        	   	       		"Toasts on progress of registering for GPS both internal and external sources", 2147483648L),        	   	       		
			
			new SettingData(6, LabelsText.loggingIncoming(),
        	   	       		"Related to incoming(outbound from RMGate) messages to the device.", 1024L),
			new SettingData(6, LabelsText.loggingOutgoing(),
        	   	       		"Related to outgoing(inbound to RMGate) messages from the device.", 2048L),
			new SettingData(6, LabelsText.loggingUI(),
        	   	       		"User interface related interactions (button pressed, processing selection, etc.).", 4096L),
			new SettingData(6, LabelsText.loggingMUWTree(),
        	   	       		"Related to tree DS holding MUWs.", 8192L),
			new SettingData(6, LabelsText.loggingDev(),
        	   	       		"Logging for developers.  Only enable if directed to do so.", 32768L),
        	   	       		
			new SettingData(6, LabelsText.loggingACK(),
        	   	       		"Outbound message which is an ACK to an inbound msg.", 65536L), 
			new SettingData(6, LabelsText.loggingTargetAnalysis(),
        	   	       		"All the gps etc. related stuff related to target analysis.", 131072L), 
        	   	       		
			new SettingData(6, LabelsText.loggingGPSAnalysis(),
        	   	       		"All the gps related analysis(speed, distance/odometer etc.)", 262144L), 
        	   	       		
			new SettingData(6, LabelsText.loggingAPC(),
        	   	       		"Automatic passenger counter related debug.", 524288L), 
        	   	       		
			new SettingData(6, LabelsText.loggingPeripherals(),
        	   	       		"Anything related to generic peripherals.", 2097152L), 

			new SettingData(6, LabelsText.loggingLocation(),
        	   	       		"Location only, without the extra noise...", 4194304L), 

			new SettingData(6, LabelsText.loggingNMEAParser(),
							"Include raw NMEA sentences in RMMobile logs.", 8388608L),
							
			new SettingData(6, LabelsText.loggingJ17(),
        	   	            "J17 only related debug.", 16777216L), 					

			new SettingData(6, LabelsText.loggingJ17Out(),
        	   	            "All the J17 stuff that's going OUT on the wire.", 33554432L), 					

			new SettingData(6, LabelsText.loggingJ17In(),
        	   	            "All the J17 stuff that's coming IN on the wire.", 67108864L), 					

        	new SettingData(6, LabelsText.loggingThreadTiming(),
            	   	        "Thread timing and queue sizes.", 134217728L),					
	
			new SettingData(6, LabelsText.loggingTargetDetail(),
      	   	       		    "Detailed target analysis; per target distance on every gps hit, etc.", 268435456L), 			
			new SettingData(6, LabelsText.loggingJ17Detail(),
            	   	        "Detailed J17 info, how every J17 msg is constructed, parsed.", 536870912L), 					

			new SettingData(6, LabelsText.loggingADB(),
            	   	        "Capture adb log - BE VERY MINDFUL WHEN TURNING THIS ON AS IT RESULTS IN HUGE LOG FILE SIZE AND WILL INCUR " +
            	   	        "SIGNIFICANT OVERHEAD.  After the desired log has been captured, MAKE SURE to turn OFF this bit and reboot the device.", 
                       			4294967296L), 	
			new SettingData(6, LabelsText.loggingSystem(),
            	   	        "Dump to (system) console...  This setting must be exclusive of DEBUG_CAT_ADB..", 8589934592L), 	
			new SettingData(6, LabelsText.loggingNoBufferedLog(),
            	   	        "Do NOT buffer log messages before notifying (writeToFile or 'print to console').  i.e. if this bit is on, the log message will be written to file and " +
            	   	        "printed to console verbatim.", 17179869184L), 	
			new SettingData(6, LabelsText.loggingMemory(),
            	   	       		"Current memory/heap usage vs total allocated.", 34359738368L), 

			new SettingData(6, LabelsText.loggingPTT(),
	   	  	                "Related to PTT messages.", 274877906944L), 

			new SettingData(6, LabelsText.loggingBinary(),
	   	  	                "Related to binary messages.", 549755813888L), 

			new SettingData(6, LabelsText.loggingCallFlow(),
  	  	                    "Related to the flow of our functions", 1L), 

};

	public DebugSettingsPane()
	{
		super(true);
		
		setCentralContainer(new SettingsCentralContainer());
		setLeftContainer(new SettingsLeftContainer());
	}



	@Override
	public void actionPerformed(ActionEvent evt) 
	{		if (evt.getSource().equals(getLeftContainer().getButton0()))
			{
				// 0x1000 is 4096, the UI logging bit in the table above.
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
				{	RMLogger.getInstance().log(this, "Save Pressed", RMLogger.DEBUG_CAT_UI); }
				save();
				// Set before dismiss because onDismiss returns m_NextScreen.
				m_NextScreen = new ConfigPane();
				dismiss();
			}
			else if( evt.getSource().equals( getLeftContainer().getButton1() ))
			{
				//Show Descriptions
				m_isDescriptionEnabled = !m_isDescriptionEnabled;
				// Both containers are rebuilt so that the description toggle takes effect, then
				// the pane is relaid out.
				getLeftContainer().build();
				getCentralContainer().build();
				this.revalidate();
				this.repaint();
			}
			else if( evt.getSource().equals( getLeftContainer().getButton4() ))
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0)
				{	RMLogger.getInstance().log(this, "Cancel Pressed", RMLogger.DEBUG_CAT_UI); }
				m_NextScreen = new ConfigPane();
				dismiss();
			}
	}





	@Override
	public DisplayContainer onDismiss() 
	{ return m_NextScreen; }




	@Override
	public String getTitle() 
	{ return "Debug Settings"; }




	@Override
	protected SettingData[] getSettingData() 
	{ return m_Settings; }




	@Override
	protected void save() 
	{
		// Builds the mask from zero, so every bit not checked, and any bit absent from the table,
		// is cleared on save. For example, checking only Warn (4) and Flow (256) stores 260.
		long properties = 0;
		
		for( int i = 0; i < m_Settings.length; i++ )
		{
			boolean currentNewSettingValue = getSettingContainers()[i].getSettingAnswerValue();
			long updatedProperty = (currentNewSettingValue ? m_Settings[i].getBit() : 0);
			properties |= updatedProperty;
		}

		MainAnchorPoint.getAnchor().getConfigData().setDebugBits(properties);
		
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
		// Loading only turns boxes on; a bit that is clear leaves its container as it was. The
		// loop runs over the containers and indexes m_Settings, so both lengths must agree.
		long properties = MainAnchorPoint.getAnchor().getConfigData().getDebugBits();
		
		// Flow through and check each bit
		for( int i = 0; i < getSettingContainers().length; i++ )
		{
			if( (m_Settings[i].getBit() & properties) == m_Settings[i].getBit() )
			{
				getSettingContainers()[i].setSettingAnswerValue(true);
			}
		}
		
	}
}
