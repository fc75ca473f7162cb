/*
 * Implements a configuration screen for the device ID, server address and port, acknowledgement
 * TTL, retry limit, the hex device-property and debug masks, and optional PTT activation, WVA IP
 * and NMEA address fields, all backed by the shared config data that the main anchor holds. When
 * the central container builds, it lays out the rows and shows the optional ones according to bits
 * in the properties text. It then refills the fields from the config data, falling back to
 * loadConfig or to restore from the SD card when nothing is stored. Save runs saveState and
 * storeValues, validates completeness, writes a backup and, on success, picks the login screen and
 * starts time sync and connectivity checks. Every button event records the chosen screen in
 * m_NextScreen and then calls dismiss, and onDismiss hands that screen back.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import android.os.Environment;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.external.ptt.eschat.ESChatBridge;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.tasks.PTTActivationTask;
import com.quatelin.mdcclient.lib.utils.BaseConversion;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.permanentstorage.device.ConfigStoreHelper;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.buttons.SingleCharButton;
import com.quatelin.mdcclient.ui.components.containers.CentralContainer;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.quatelin.mdcclient.ui.components.containers.LeftContainer;
import com.quatelin.mdcclient.ui.components.labels.MediumLabel;
import com.quatelin.mdcclient.ui.components.textareas.MediumTextField;
import com.sun.lwuit.Component;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.table.TableLayout;

/**
 * Pane used for entering configuration data for the MDC
 * 
 * It is via forking from this screen that a transition to the login screen
 * occurs once it is appropriate to do so.
 */
public class ConfigPane extends LeftButtonPane
{
	/**
	 * Shared logger; its flags also seed the debug field below, which is why it is declared before
	 * that field.
	 */
	private RMLogger              logger              = RMLogger.getInstance();

	// Supplied fields
	private MediumTextField       m_DeviceIDField          = new MediumTextField ("ID", "", 12, TextArea.NUMERIC);
	/**
	 * Free-text server address; saveState treats the text "..." the same as an empty field and
	 * stores "".
	 */
	private MediumTextField       m_ServerIPField          = new MediumTextField ("Server", "", 12, 9);
	private MediumTextField       m_ServerPortField        = new MediumTextField ("Port", "", 12, TextArea.NUMERIC);
	private MediumTextField       m_AckTTLField            = new MediumTextField ("TTL", "", 12, TextArea.NUMERIC);
	private MediumTextField       m_RetryLimitField        = new MediumTextField ("Retry", "", 12, TextArea.NUMERIC);
	/**
	 * Starts as the stored device properties in upper-case hex, so the bit checks in build can
	 * read a value before the fields are refilled from the config data.
	 */
	private MediumTextField       m_DevicePropertiesTxtField 
										= new MediumTextField ("Properties", Long.toHexString(MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties()).toUpperCase(),
																9, 7, 16, "0");
	/**
	 * Field initializers run in declaration order, so logger is already set here; the field starts
	 * with the current log flags in upper-case hex.
	 */
	private MediumTextField       m_DebugBitsTxtField
		                                 = new MediumTextField ("Debug"     , Long.toHexString(logger.getLogFlags()).toUpperCase(),
				                                            9, 7, 16, "0");
	/**
	 * Shown only while the properties text has the PTT bit set; its row is added and removed by
	 * build and by the data-change listener on the properties field.
	 */
	private MediumTextField       m_PTTActivationField
	                                 = new MediumTextField ("PTT", "", 9, 0, 16, "");
	private MediumLabel           m_PTTActivationLabel  = new MediumLabel(LabelsText.pttActivationCode());
	private MediumTextField		  m_WVAIPField
									 = new MediumTextField ("WVA", "", 12, 9);
	private MediumTextField			 m_NmeaIPField
									 = new MediumTextField ("NmeaIP", "", 12, 9);
	private MediumTextField			 m_NmeaPortField
	                                 = new MediumTextField ("NmeaPort", "", 12, TextArea.NUMERIC);
	/**
	 * Label for the WVA row, reused across builds and added or removed together with m_WVAIPField.
	 */
	private MediumLabel			  m_WVAIPLabel
	                                 = new MediumLabel (LabelsText.wvaIP());
	
	/**
	 * This button and m_DebugButton show the same character, so actionPerformed tells them apart
	 * by identity rather than by text.
	 */
	private SingleCharButton	  m_SettingsButton
									 = new SingleCharButton("=");
	private SingleCharButton	  m_DebugButton
		                             = new SingleCharButton("=");
	/**
	 * Starts PTT activation with whatever the PTT field currently holds, even when that text is
	 * empty.
	 */
	private SingleCharButton      m_ActivatePTTButton
										= new SingleCharButton("A");
	
	/**
	 * Null until some action picks a screen, and returned by onDismiss; a Save that fails
	 * validation leaves it unchanged, so whatever was chosen before, or null, is returned.
	 */
	private DisplayContainer      m_NextScreen        = null;

	public ConfigPane ()
	{
		super (true);

		// Both containers fill themselves in their build methods, which set up the buttons and
		// fields this class reads.
		setLeftContainer (new ConfigSettingsLeftContainer ());
		setCentralContainer (new ConfigSettingsCentralContainer());
	}

	public DisplayContainer onDismiss()
	{
		return m_NextScreen;
	}

	public String getTitle()
	{
		return "Configuration";
	}

	/**
	 * Detaches the reusable fields and the two "=" buttons from any parent, so build can add the
	 * same instances again after removeAll.
	 */
	private void orphanEverything()
	{
		m_DeviceIDField.removeFromParent();
		m_ServerIPField.removeFromParent();
		m_ServerPortField.removeFromParent();
		m_AckTTLField.removeFromParent();
		m_RetryLimitField.removeFromParent();
		m_DevicePropertiesTxtField.removeFromParent();
		m_DebugBitsTxtField.removeFromParent();
		m_SettingsButton.removeFromParent();
		m_DebugButton.removeFromParent();
		m_PTTActivationField.removeFromParent();
		m_WVAIPField.removeFromParent();
		if (m_NmeaIPField != null) {
			m_NmeaIPField.removeFromParent();
		}
		if (m_NmeaPortField != null) 
		{
			m_NmeaPortField.removeFromParent();
		}
	}

	public void actionPerformed (ActionEvent evt)
	{
		// Save: the screen only moves on when storeValues returns true. A failed save still
		// reaches dismiss with m_NextScreen unchanged.
		if (evt.getSource().equals(getLeftContainer().getButton0()))
		{
			logger.u (this, "Save Pressed");
			// The true argument makes storeValues copy debug bits into the write-to-file bits when
			// the property bit for that is set.
			boolean dismiss = storeValues(true);
			if (dismiss) 
			{
				m_NextScreen = new LoginPane ();
				// Activation runs only when the saved properties text has the PTT bit set and the
				// bridge reports that it is not yet activated.
				if (isPTTBitOn(m_DevicePropertiesTxtField.getText())
							&&
					!ESChatBridge.getInstance().isActivated()) {
					activatePTT();
				}
				// Reached only after a successful save, so the checks start with values that have
				// already passed the completeness test.
				MainAnchorPoint.getAnchor().startTimeSyncAndConnectivityChecks();
			}
		}
		// Cancel goes to login without writing the fields into the config data.
		if (evt.getSource().equals(getLeftContainer().getButton4()))
		{
			m_NextScreen = new LoginPane ();
		}
		if (evt.getSource().equals(m_DebugButton)) {
			// Field text is pushed into the config data before opening the sub-pane, so edits made
			// here are not lost when the sub-pane is shown.
			this.saveState();
			m_NextScreen = new DebugSettingsPane();
		}
		if (evt.getSource().equals(m_SettingsButton)) {
			this.saveState();
			m_NextScreen = new DeviceSettingsPane();
		}
		// System info is opened without saving, so any edits stay only in the fields.
		if (evt.getSource().equals(getLeftContainer().getButton2())) {
			m_NextScreen = new SystemInfoPane();
		}
		if (evt.getSource().equals(m_ActivatePTTButton)) {
			activatePTT();
		}
		// Called for every event this pane receives, including a failed Save and the activate
		// button.
		dismiss();
	}

	/**
	 * Runs saveState first, then re-parses the numeric fields with stricter setters. It returns
	 * false, after showing an alert, when the config data is incomplete; otherwise it writes the
	 * backup and returns true, even if the backup shows its own error.
	 */
	private boolean storeValues(boolean onConfigScreen)
	{
		// Save whatever they have done for later
        logger.f(this, "Processing Save command");
		
		// saveState stores 0 for properties or debug text that parseLong can't read as hex.
		saveState();
        logger.f(this, "After saving state");
		
		
		try 
		{
			// Any parse failure in this block ends the block early and is only logged, so later
			// setters here are skipped. For example, an empty TTL field throws at parseInt and the
			// retry, properties and debug values keep what saveState stored.
			MainAnchorPoint.getAnchor().getConfigData().setDeviceID(m_DeviceIDField.getText());
			MainAnchorPoint.getAnchor().getConfigData().setServerIP(m_ServerIPField.getText().trim());
			MainAnchorPoint.getAnchor().getConfigData().setServerPort(m_ServerPortField.getText());
			MainAnchorPoint.getAnchor().getConfigData().setTTL(Integer.parseInt(m_AckTTLField.getText()));
			MainAnchorPoint.getAnchor().getConfigData().setRetryLimit(Integer.parseInt(m_RetryLimitField.getText()));
			// parseLong in radix 16 throws on text above the largest positive long, such as
			// "8000000000000000", which lands in the catch below.
			MainAnchorPoint.getAnchor().getConfigData().setDeviceProperties
					(Long.parseLong(m_DevicePropertiesTxtField.getText(), 16));
			MainAnchorPoint.getAnchor().getConfigData().setDebugBits
					(Long.parseLong(m_DebugBitsTxtField.getText(), 16));
		} catch (Exception exc) {
			logger.e(this, "Error saving default config settings: " + UsefulTools.getExceptionStackTrace(exc));
		}
		try {
			if ((m_PTTActivationField!=null) 
					&& 
				(m_PTTActivationField.getText()!=null)) {
				logger.f(this,"set ESChat activation: " + m_PTTActivationField.getText());
				MainAnchorPoint.getAnchor().getConfigData().setESChatActivation(m_PTTActivationField.getText());
			}
			else {
				logger.f(this, "ESChat activation field is null.");
			}
		} catch (Exception exc) {
			logger.e(this, "Error setting ESChat activation: " + UsefulTools.getExceptionStackTrace(exc));
		}
		
		try {
			if ((m_WVAIPField!=null)
					&&
				(m_WVAIPField.getText()!=null)) {
				logger.f(this, "set WVA IP: " + m_WVAIPField.getText());
				MainAnchorPoint.getAnchor().getConfigData().setWVAIP(m_WVAIPField.getText());
			}
			else {
				logger.f(this, "WVA IP field is null.");
			}
		} catch (Exception exc) {
			logger.f(this, "Error setting WVA IP: " + UsefulTools.getExceptionStackTrace(exc));
		}
		// Debug bits are parsed again on their own so that a failure stores 0; the block above
		// would leave the earlier value in place.
		try {
			MainAnchorPoint.getAnchor().getConfigData().setDebugBits
			(Long.parseLong(m_DebugBitsTxtField.getText(), 16));
		} catch (Exception e)
		{
			logger.w(this, "Could not save debug bits; setting them to 0");
			MainAnchorPoint.getAnchor().getConfigData().setDebugBits
			(0L);
		}
		
		try {
			if ((m_NmeaIPField!=null)
				&&
				(m_NmeaIPField.getText()!=null)) {
				// Each NMEA message is built and logged only when the flow category flag is set in
				// the logger.
				if ((RMLogger.getInstance().getLogFlags()&RMLogger.DEBUG_CAT_FLOW)!=0) RMLogger.getInstance().log(this, "set Ext NMEA IP: " + m_NmeaIPField.getText(), RMLogger.DEBUG_CAT_FLOW);
				MainAnchorPoint.getAnchor().getConfigData().setNmeaIP(m_NmeaIPField.getText());
			}
			else {
				if ((RMLogger.getInstance().getLogFlags()&RMLogger.DEBUG_CAT_FLOW)!=0) RMLogger.getInstance().log(this, "NMEA IP field is null.", RMLogger.DEBUG_CAT_FLOW);
			}
	    } catch (Exception exc) {
	    	if ((RMLogger.getInstance().getLogFlags()&RMLogger.DEBUG_CAT_ERROR)!=0) RMLogger.getInstance().log(this, "Error setting NMEA IP: " + UsefulTools.getExceptionStackTrace(exc),RMLogger.DEBUG_CAT_ERROR);
	    }
		
		try { 
			if ((m_NmeaPortField!=null)
				&&
				(m_NmeaPortField.getText()!=null)) {
				if ((RMLogger.getInstance().getLogFlags()&RMLogger.DEBUG_CAT_FLOW)!=0) RMLogger.getInstance().log(this, "set Ext NMEA Port: " + m_NmeaPortField.getText(), RMLogger.DEBUG_CAT_FLOW);
				MainAnchorPoint.getAnchor().getConfigData().setNmeaPort(m_NmeaPortField.getText());
			}
			else {
				if ((RMLogger.getInstance().getLogFlags()&RMLogger.DEBUG_CAT_FLOW)!=0) RMLogger.getInstance().log(this, "NMEA Port field is null.", RMLogger.DEBUG_CAT_FLOW);
			}
		} catch (Exception exc) {
	    	if ((RMLogger.getInstance().getLogFlags()&RMLogger.DEBUG_CAT_ERROR)!=0) RMLogger.getInstance().log(this, "Error setting NMEA Port: " + UsefulTools.getExceptionStackTrace(exc),RMLogger.DEBUG_CAT_ERROR);
	    }

		// if write to file property is set, copy bits to DdbgWrite2FileBits
		if (onConfigScreen) {
			// The mask and the compared value are the same number (0x80000 is 524288), so this
			// tests that single bit: properties 0x80400 pass and 0x400 fail. When the bit is set,
			// the write-to-file bits mirror the debug bits; otherwise they are cleared to 0.
			if ((MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties()
					       &
					0x80000L)
					==
					524288L) {
				logger.f(this,"Local device property to debug to log file is on.");
				MainAnchorPoint.getAnchor().getConfigData().setDdbgWrite2FileBits
				       (MainAnchorPoint.getAnchor().getConfigData().getDebugBits());
			}
			else {
				MainAnchorPoint.getAnchor().getConfigData().setDdbgWrite2FileBits
						(0L);
			}
		}
		
		// Used only for logging, to compare the raw text with the hex form of the value now
		// stored.
		String devicePropertiesHexString = m_DevicePropertiesTxtField.getText();
        logger.f(this, "Save - devicePropertiesHexString: " + BaseConversion.stringToHex(devicePropertiesHexString));
        logger.f(this, "Save - devicePropertiesHexString - Long.toHexString: " + 
        		Long.toHexString(MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties()));
		
		// Completeness is judged by the config data on the values just stored, so no backup is
		// written for an incomplete configuration.
		if (!MainAnchorPoint.getAnchor().getConfigData().isConfigurationComplete())
		{
			UIController.getInstance().showException
			(AlertsText.error(),
			 StringsText.completeConfig());
			return false;
		}

		backup();
		
		return true;
	}
	
	/**
	 * Used to update the config afterwards and to be able to present or 
	 * persist it from a 'save' button.
	 * @return always true
	 */
	public boolean saveState()
	{
		// Copies field text into the config data with the text-taking setters, so nothing is
		// validated here and it can run before leaving for a sub-pane. A null text becomes "" for
		// string values and 0 for the masks.
		logger.f(this,"Saving state. ");
		if ( (m_ServerPortField.getText()) != null)
			MainAnchorPoint.getAnchor().getConfigData().setServerPort(m_ServerPortField.getText());
		else
			MainAnchorPoint.getAnchor().getConfigData().setServerPort("");
		if ( (m_RetryLimitField.getText()) != null)
			MainAnchorPoint.getAnchor().getConfigData().setRetryLimit(m_RetryLimitField.getText());
		else 
			MainAnchorPoint.getAnchor().getConfigData().setRetryLimit("");

		if ( (m_AckTTLField.getText()) != null)
			MainAnchorPoint.getAnchor().getConfigData().setTTL(m_AckTTLField.getText());
		else
			MainAnchorPoint.getAnchor().getConfigData().setTTL("");

		if ( (m_DeviceIDField.getText()) != null)
			MainAnchorPoint.getAnchor().getConfigData().setDeviceID(m_DeviceIDField.getText());
		else
			MainAnchorPoint.getAnchor().getConfigData().setDeviceID("");
		// A null text, or text that parseLong can't read as hex, stores 0.
		if ( (m_DevicePropertiesTxtField.getText()) != null)
			MainAnchorPoint.getAnchor().getConfigData().setDeviceProperties
				(hexOrZero(m_DevicePropertiesTxtField.getText()));
		else
			MainAnchorPoint.getAnchor().getConfigData().setDeviceProperties
				(0L);
		// The NMEA values are stored whether or not the NMEA bit is set, so text in a hidden row
		// is still kept.
		if ((  (m_NmeaIPField!=null)
				&&
				(m_NmeaIPField.getText()!=null) 
		     )
			)  {
			MainAnchorPoint.getAnchor().getConfigData().setNmeaIP(m_NmeaIPField.getText());
		}
		else {
			MainAnchorPoint.getAnchor().getConfigData().setNmeaIP("");
		}
		if ( (m_NmeaPortField!=null)
			 &&
			 (m_NmeaPortField.getText()!=null) 
		) {
			MainAnchorPoint.getAnchor().getConfigData().setNmeaPort(m_NmeaPortField.getText());
		}
		else {
			MainAnchorPoint.getAnchor().getConfigData().setNmeaPort("");
		}
		
		// A failure while storing the PTT code or the WVA IP is logged, and the remaining values
		// are still stored.
		try {
			if ((m_PTTActivationField!=null) 
					&& 
				(m_PTTActivationField.getText()!=null)) {
				logger.f(this,"set ESChat activation: " + m_PTTActivationField.getText());
				MainAnchorPoint.getAnchor().getConfigData().setESChatActivation(m_PTTActivationField.getText());
			}
			else {
				logger.f(this,"ESChat activation is null.");
			}
		} catch (Exception exc) {
			logger.e(this, "Error setting ESChat activation: " + UsefulTools.getExceptionStackTrace(exc));
		}
		try {
			if ((m_WVAIPField!=null)
				&&
				(m_WVAIPField.getText()!=null)) {
				logger.f(this, "set WVA IP: " + m_WVAIPField.getText());
				MainAnchorPoint.getAnchor().getConfigData().setWVAIP(m_WVAIPField.getText());
			}
			else {
				logger.f(this, "WVA IP field is null.");
			}
		} catch (Exception exc) {
			logger.f(this, "Error setting WVA IP: " + UsefulTools.getExceptionStackTrace(exc));
		}
		if ( (m_DebugBitsTxtField.getText()) != null)
		{
			String value = m_DebugBitsTxtField.getText();
			// Long.toHexString(Long.MIN_VALUE) is "8000000000000000", which is one past the
			// largest positive long, so parseLong with radix 16 would throw on it; that exact text,
			// and any other text parseLong can't read, stores 0 instead.
			if (!value.equals(Long.toHexString(Long.MIN_VALUE))) {
				MainAnchorPoint.getAnchor().getConfigData().setDebugBits
				(hexOrZero(m_DebugBitsTxtField.getText()));
			}
			else {
				MainAnchorPoint.getAnchor().getConfigData().setDebugBits
				(0);
			}
		}
		else
		{
			MainAnchorPoint.getAnchor().getConfigData().setDebugBits
			(0);
		}

		// Null, empty and "..." all store an empty server IP; any other text is stored unchanged,
		// without trimming, unlike storeValues.
		if ( (m_ServerIPField.getText()) != null)
		{
			if (!(m_ServerIPField.getText().equals(""))) {
				String value = m_ServerIPField.getText();
				if (value.equals("...")) {
					MainAnchorPoint.getAnchor().getConfigData().setServerIP("");
				}
				else {
					MainAnchorPoint.getAnchor().getConfigData().setServerIP(m_ServerIPField.getText());
				}
			} else { 
				MainAnchorPoint.getAnchor().getConfigData().setServerIP("");
			}
		}
		else
		{
			MainAnchorPoint.getAnchor().getConfigData().setServerIP("");
		}
		return true;
	}

	/**
	 * backup writes all the information to a file on the SD Card
	 */
	private void backup()
	{
		
		// Ensure that there is storage
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// When external storage isn't mounted, nothing is written and the user only sees this
			// alert.
			UIController.getInstance().showException
				(AlertsText.error(),
				StringsText.sdcardUnallowed());
			return;
		}
		
		// Get all the data
		String deviceID 		= m_DeviceIDField.getText();
		String serverIP 		= m_ServerIPField.getText();
		String serverPort 		= m_ServerPortField.getText();
		String ttl 				= m_AckTTLField.getText();
		String retryLimit 		= m_RetryLimitField.getText(); 
		String props 			= m_DevicePropertiesTxtField.getText();
		String debugBits		= m_DebugBitsTxtField.getText();
		// Each optional value stays null unless its field has non-empty text, and null values are
		// passed to the longer write as they are.
		String pttString        = null;
		String wvaString        = null;
		String nmeaIPString     = null;
		String nmeaPortString   = null;
		String isBeingStoredMsg = " value stored is: ";
		String isNullMsg        = " is null,  ";
		String endOfLineMsg     = "\n";
		String pptMsg           = "ESChat Activation ";
		String wvaMsg           = "WVA IP ";
		String nmeaIPMsg        = "NMEA IP ";
		String nmeaPortMsg      = "NMEA Port ";
		String storageMsg       = "";
		
		// storageMsg is only logged; it gets one line per optional value, saying either what is
		// stored or that the value is null.
		if (isPTTInfoAvailable()) {
			pttString = m_PTTActivationField.getText();
			storageMsg = storageMsg + pptMsg + isBeingStoredMsg + pttString;
		}
		else {
			storageMsg = storageMsg + pptMsg + isNullMsg;
		}
		storageMsg = storageMsg + endOfLineMsg + wvaMsg;
		if (isWVAInfoPopulated()) {
			wvaString = m_WVAIPField.getText();
			storageMsg = storageMsg + isBeingStoredMsg + wvaString;
		}
		else {
			storageMsg = storageMsg + isNullMsg;
		}
		storageMsg = storageMsg + endOfLineMsg + nmeaIPMsg;
		if (isNmeaIPInfoPopulated()) {
			nmeaIPString = m_NmeaIPField.getText();
			storageMsg = storageMsg + isBeingStoredMsg + nmeaIPString;
		}
		else {
			storageMsg = storageMsg + isNullMsg;
		}
		storageMsg = storageMsg + endOfLineMsg + nmeaPortMsg;
		if (isNmeaPortInfoPopulated()) 
		{
			nmeaPortString = m_NmeaPortField.getText();
			storageMsg = storageMsg + isBeingStoredMsg + nmeaPortString;
		}
		else {
			storageMsg = storageMsg + isNullMsg;
		}
		if ((RMLogger.getInstance().getLogFlags()&RMLogger.DEBUG_CAT_FLOW)!=0) RMLogger.getInstance().log(this,storageMsg,RMLogger.DEBUG_CAT_FLOW);
	    try {
	    	// With no optional value present, the shorter write is used. Otherwise the longer one
	    	// takes null in the eighth position, and restore() reads index 8 for the PTT code, 9 for the
	    	// WVA IP and 10 and 11 for the NMEA IP and port, matching these argument positions.
	    	if (!isPTTInfoAvailable() && !isWVAInfoPopulated() && !isNmeaIPInfoPopulated() && !isNmeaPortInfoPopulated())
	    	{
		    	// The helper reports a failed write by returning false, which shows the SD card
		    	// alert instead of throwing.
		    	boolean returnCode = new ConfigStoreHelper().write 
					(deviceID,serverIP,serverPort,
					 ttl,retryLimit,props,debugBits);
			
				if (!returnCode) {
		    		UIController.getInstance().showException
		    			(AlertsText.error(),	
						StringsText.sdcardFailedWrite());
				}
	    	}
	    	else {
	    		boolean returnCode = new ConfigStoreHelper().write
				(deviceID,serverIP,serverPort,
				 ttl,retryLimit,props,debugBits, 
				 null, pttString, wvaString, nmeaIPString, nmeaPortString);
				if (!returnCode) {
		    		UIController.getInstance().showException
		    			(AlertsText.error(),	
		    			StringsText.sdcardFailedWrite());
				}
	    	}
		}
		catch (Exception e)
		{
			// Any exception from the helper is shown with its message and logged, and the method
			// then returns normally.
			UIController.getInstance().showException 
				("Error", e.getMessage());
			logger.e(this, "Unhandled Exception\n" + UsefulTools.getExceptionStackTrace(e));
		}
	}
	private void debugUIFields() {
		String deviceID 		= m_DeviceIDField.getText();
		String serverID 		= m_ServerIPField.getText();
		String serverPort 		= m_ServerPortField.getText();
		String retryLimit 		= m_RetryLimitField.getText(); 
		String ttl 				= m_AckTTLField.getText();
		String props 			= m_DevicePropertiesTxtField.getText();
		String debugBits		= m_DebugBitsTxtField.getText();
		String pttString        = m_PTTActivationField.getText();
		String wvaIPString      = m_WVAIPField.getText();
		String nmeaIPString     = m_NmeaIPField.getText();
		String nmeaPortString   = m_NmeaPortField.getText();
		String summary 			= deviceID + "\n" + serverID + "\n" + serverPort + "\n" + retryLimit + "\n" + ttl + "\n" + props + "\n" +
		                          debugBits + "\n" + pttString + "\n" + wvaIPString + "\n" + nmeaIPString + "\n" + nmeaPortString;
	}
	private boolean loadConfig()
	{
		// Returns false without touching any field when the config data is incomplete. An
		// exception part way through is logged as a warning and also returns false, which can
		// leave some fields set.
		boolean populated = false;
		
		if (!MainAnchorPoint.getAnchor().getConfigData().isConfigurationComplete()) return populated;
        
		try {
		logger.f(this, "constructor - ConfigData.getDeviceProperties: " + MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties());
		
		m_DeviceIDField.setText(MainAnchorPoint.getAnchor().getConfigData().getDeviceID());
		m_ServerIPField.setText(MainAnchorPoint.getAnchor().getConfigData().getServerIP());
		m_ServerPortField.setText(MainAnchorPoint.getAnchor().getConfigData().getServerPort());
		// A stored 0 counts as unset, so the field is left blank instead of showing "0".
		if (MainAnchorPoint.getAnchor().getConfigData().getTTL()==0)
			m_AckTTLField.setText("");
		else
			m_AckTTLField.setText(Integer.toString(MainAnchorPoint.getAnchor().getConfigData().getTTL()));
		if (MainAnchorPoint.getAnchor().getConfigData().getRetryLimit()==0) 
			m_RetryLimitField.setText("");
		else
			m_RetryLimitField.setText(Integer.toString(MainAnchorPoint.getAnchor().getConfigData().getRetryLimit()));
		// Shown as upper-case hex: a stored 1050 becomes "41A".
		m_DevicePropertiesTxtField.setText(Long.toString
				(MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties(),16).toUpperCase());
		m_DebugBitsTxtField.setText(Long.toString
				(MainAnchorPoint.getAnchor().getConfigData().getDebugBits(),16).toUpperCase());
		try {
			// The PTT code is loaded only when the properties text just written has the PTT bit;
			// the WVA IP follows the same rule with its own bit.
			if (isPTTBitOn(m_DevicePropertiesTxtField.getText())
				&&
				(m_PTTActivationField!=null)) {
				m_PTTActivationField.setText(MainAnchorPoint.getAnchor().getConfigData().getESChatActivation());
			}
		} catch (Exception exc) {
			logger.e(this, "Error setting ESChat activation: " + UsefulTools.getExceptionStackTrace(exc));
		}
		try {
			if (isWVABitOn(m_DevicePropertiesTxtField.getText())
				&& 
				(m_WVAIPField!=null)) {
				m_WVAIPField.setText(MainAnchorPoint.getAnchor().getConfigData().getWVAIP());
			}
		} catch (Exception exc) {
			logger.log(this, "Error setting ESChat activation: " + UsefulTools.getExceptionStackTrace(exc), RMLogger.DEBUG_CAT_ERROR);
		}
		// NMEA values are loaded whatever the NMEA bit is, unlike the PTT and WVA values.
		if (m_NmeaIPField!=null) {
			m_NmeaIPField.setText(MainAnchorPoint.getAnchor().getConfigData().getNmeaIP());
		}
		if (m_NmeaPortField!=null) {
			m_NmeaPortField.setText(MainAnchorPoint.getAnchor().getConfigData().getNmeaPort());
		}
		
		return true;
	} catch (Exception e) {
		logger.log(this, "Caught Exception trying to load config values, ignoring since they will be updated from this form."
						, RMLogger.DEBUG_CAT_WARN);
		return populated;
	}
		

	}


	/**
	 * Fills the fields from the SD card copy but does not write to the config data; the values
	 * reach it only when the user saves. Entries 0 to 5 are read outside the try, so they must be
	 * present; 7 is never read.
	 */
	private void restore()
	{
		logger.log(this, "Performing restore", RMLogger.DEBUG_CAT_UI);
		
		// Ensure that there is storage
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			UIController.getInstance().showException
				(AlertsText.error(),
				 StringsText.sdcardUnallowed());
			return;
		}
		
		String[] data = null;
		
		// Get the data
		try {
			data = new ConfigStoreHelper ().read();
			
		} catch (Exception e)
		{
			logger.e(this, "Error, not sure from what, nothing thows it\n"
					+ UsefulTools.getExceptionStackTrace(e));
		}
		
		// With no data read, the fields keep their current text.
		if (data==null)
		{
			logger.w(this, "Could not create/access config file on SD Card"); 
		}
		else
		{
			// Store it
			m_DeviceIDField.setText(data[0]);
			m_ServerIPField.setText(data[1]);
			m_ServerPortField.setText(data[2]);
			m_AckTTLField.setText(data[3]);
			m_RetryLimitField.setText(data[4]);
			m_DevicePropertiesTxtField.setText(data[5]);
			// With fewer than seven entries, or with the PTT bit on and fewer than nine, the index
			// error lands here and the debug field is set to "0", even if entry 6 was already
			// applied.
			try
			{
				m_DebugBitsTxtField.setText(data[6]);
				if (isPTTBitOn(m_DevicePropertiesTxtField.getText())
					&&
					(m_PTTActivationField!=null)) {
					m_PTTActivationField.setText(data[8]);
				}
			} catch (Exception e)
			{
				logger.w(this, "Could not restore debugBits; defaulting them to 0");
				
				// data wasn't fully populated, e.g. it is from an older version
				
				m_DebugBitsTxtField.setText("0");
			}
			// The length checks let shorter files skip the WVA and NMEA entries instead of
			// throwing.
			if (isWVABitOn(m_DevicePropertiesTxtField.getText())
				&&
				(m_WVAIPField!=null)
				&&
				(data.length>9)) {
				m_WVAIPField.setText(data[9]);
			}
			if (isNmeaBitOn(m_DevicePropertiesTxtField.getText())) {
				if ((m_NmeaIPField!=null)
					 &&
					 (data.length>10)) {
					m_NmeaIPField.setText(data[10]);
				}
				if ((m_NmeaPortField!=null)
					 &&
					 (data.length>11)) {
					m_NmeaPortField.setText(data[11]);
				}
			}		
		}
	}
	
	/**
	 * The hex text as a long, or 0 when parseLong can't read it (empty, not hex, or past a long).
	 */
	private static long hexOrZero(String text) {
		try {
			return Long.parseLong(text, 16);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/**
	 * Null or empty text, or text that parseLong can't read as hex, counts as off; the same holds
	 * for the two checks below.
	 */
	private boolean isPTTBitOn(String devicePropertiesHexString) {
		if ((devicePropertiesHexString != null) && (devicePropertiesHexString.length()>0)) {
			logger.f(this, "Current local device properties: " + devicePropertiesHexString) ;
			// The mask is above 32 bits, so the text must be parsed as a long: "200000000" gives
			// true and "FFFFFFFF" gives false.
			Long currentDeviceProperties = hexOrZero(devicePropertiesHexString);
			// ESChat PTT interface bit
			if ((currentDeviceProperties & 0x200000000L)!=0) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	private boolean isWVABitOn(String devicePropertiesHexString) {
		if ((devicePropertiesHexString != null) && (devicePropertiesHexString.length()>0)) {
			logger.f(this, "Current local device properties: " + devicePropertiesHexString) ;
			Long currentDeviceProperties = hexOrZero(devicePropertiesHexString);
			// WVA bit
			if ((currentDeviceProperties & ConfigData.PROP_WVA)!=0) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	private boolean isNmeaBitOn(String devicePropertiesHexString) {
		if ((devicePropertiesHexString != null) && (devicePropertiesHexString.length()>0)) {
			RMLogger.getInstance().f(this.getClass(), "Current local device properties: " + devicePropertiesHexString) ;
			// "400" gives true and "3FF" gives false, since only that bit is tested.
			Long currentDeviceProperties = hexOrZero(devicePropertiesHexString);
			// NMEA host and port bit
			if ((currentDeviceProperties & 0x400L)!=0) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	/**
	 * This check and the three below need non-null, non-empty text; backup uses them to choose the
	 * short or long write and to build its log message.
	 */
	private boolean isPTTInfoAvailable() {
		if ((m_PTTActivationField!=null)
				&&
			(m_PTTActivationField.getText()!=null)
				&&
			(!m_PTTActivationField.getText().equals(""))) {
				return true;
		}
		else {
			return false;
		}
	}
	private boolean isWVAInfoPopulated() {
		if ((m_WVAIPField!=null)
			&&
			(m_WVAIPField.getText()!=null)
			&&
			(!m_WVAIPField.getText().equals(""))) {
			return true;
		}
		else {
			return false;
		}
	}
	private boolean isNmeaIPInfoPopulated() {
		if ((m_NmeaIPField!=null)
			 &&
			 (m_NmeaIPField.getText()!=null)
			 &&
			 (!this.m_NmeaIPField.getText().equals(""))) {
			return true;
		}
		else {
			return false;
		}
	}
	private boolean isNmeaPortInfoPopulated() {
		if ((m_NmeaPortField!=null)
			&&
			(m_NmeaPortField.getText()!=null)
			&&
			(!this.m_NmeaPortField.getText().equals(""))) {
			return true;
		}
		else {
			return false;
		}

	}
	private void activatePTT() {
		// Passes the current field text straight to the task, so activation uses what is on screen
		// rather than the stored value.
		PTTActivationTask pttActivationTask = new PTTActivationTask(m_PTTActivationField.getText());
		pttActivationTask.execute();
	}
	public class ConfigSettingsCentralContainer extends CentralContainer
	{
		/**
		 * Seven rows of three columns: most rows are a label plus a field that spans two columns,
		 * while the properties, debug and PTT rows use label, button and field.
		 */
		TableLayout m_Layout = new TableLayout(7,3);
		
		public ConfigSettingsCentralContainer ()
		{
			super ();

			setLayout (m_Layout);
		}

		/**
		 * Construct / re-set the interface.
		 */
		public void build()
		{
			// removeAll and orphanEverything together free every reusable component, so the same
			// instances can be added again on each build.
			removeAll ();
			orphanEverything();
			// dark grey
			getStyle().setBgColor(0x444444);
					
			MediumLabel labelHD = new MediumLabel (LabelsText.deviceID());
			// The two-column, right-aligned constraint lets each field fill the cells after its
			// label; a fresh constraint is made for each row.
			TableLayout.Constraint localConstraint = m_Layout.createConstraint();
			localConstraint.setHorizontalSpan(2);
			localConstraint.setHorizontalAlign(Component.RIGHT);
			addComponent(labelHD);
			addComponent(localConstraint, m_DeviceIDField);
			localConstraint = m_Layout.createConstraint();
			localConstraint.setHorizontalSpan(2);
			localConstraint.setHorizontalAlign(Component.RIGHT);
			addComponent(new MediumLabel (LabelsText.ip()));
			addComponent(localConstraint,m_ServerIPField);
			localConstraint = m_Layout.createConstraint();
			localConstraint.setHorizontalSpan(2);
			localConstraint.setHorizontalAlign(Component.RIGHT);
			addComponent(new MediumLabel (LabelsText.port()));
			addComponent(localConstraint,m_ServerPortField);
			// The visibility checks here and below read the properties text as it is before the
			// fields are refreshed from the config data later in this method, so they see the
			// value from construction or from the previous edit.
			if (isNmeaBitOn(m_DevicePropertiesTxtField.getText()))
			{
				localConstraint = m_Layout.createConstraint();
				localConstraint.setHorizontalSpan(2);
				localConstraint.setHorizontalAlign(Component.RIGHT);
				addComponent(new MediumLabel (LabelsText.nmeaIP()));
				addComponent(localConstraint,m_NmeaIPField);
				localConstraint = m_Layout.createConstraint();
				localConstraint.setHorizontalSpan(2);
				localConstraint.setHorizontalAlign(Component.RIGHT);
				addComponent(new MediumLabel (LabelsText.nmeaPort()));
				addComponent(localConstraint,m_NmeaPortField);
			}
			localConstraint = m_Layout.createConstraint();
			localConstraint.setHorizontalSpan(2);
			localConstraint.setHorizontalAlign(Component.RIGHT);
			addComponent(new MediumLabel (LabelsText.ttl()));
			addComponent(localConstraint,m_AckTTLField);
			localConstraint = m_Layout.createConstraint();
			localConstraint.setHorizontalSpan(2);
			localConstraint.setHorizontalAlign(Component.RIGHT);
			addComponent(new MediumLabel (LabelsText.retry()));
			addComponent(localConstraint,m_RetryLimitField);
			m_SettingsButton.addActionListener(ConfigPane.this);
			MediumLabel labelDP = new MediumLabel (LabelsText.deviceProp());
			addComponent (labelDP);
			addComponent (m_SettingsButton);
			addComponent (m_DevicePropertiesTxtField);
			// On each text change, the PTT and WVA rows are added or removed to match the bits;
			// the contains checks stop a row from being added twice, and new rows are appended
			// after the existing ones.
			m_DevicePropertiesTxtField.addDataChangeListener(new DataChangedListener() {

				public void dataChanged(int type, int index) {
					if (isPTTBitOn(m_DevicePropertiesTxtField.getText())) {
						if (!ConfigSettingsCentralContainer.this.contains(m_PTTActivationField)) {
							TableLayout.Constraint localConstraint = m_Layout.createConstraint();
							localConstraint.setHorizontalSpan(2);
							localConstraint.setHorizontalAlign(Component.RIGHT);
							addComponent(m_PTTActivationLabel);
							addComponent(m_ActivatePTTButton);
							addComponent(m_PTTActivationField);
						}
					}
					else {
						if (ConfigSettingsCentralContainer.this.contains(m_PTTActivationField)) {
							removeComponent(m_PTTActivationLabel);
							removeComponent(m_ActivatePTTButton);
							removeComponent(m_PTTActivationField);
						}
					}
					if (isWVABitOn(m_DevicePropertiesTxtField.getText())) {
						if (!ConfigSettingsCentralContainer.this.contains(m_WVAIPField)) {
							TableLayout.Constraint localConstraint = m_Layout.createConstraint();
							localConstraint.setHorizontalSpan(2);
							localConstraint.setHorizontalAlign(Component.RIGHT);
							addComponent(m_WVAIPLabel);
							addComponent(localConstraint,m_WVAIPField);
						}
					}
					else {
						if (ConfigSettingsCentralContainer.this.contains(m_WVAIPField)) {
							removeComponent(m_WVAIPLabel);
							removeComponent(m_WVAIPField);
						}
					}
				}
			});
			m_DebugButton.addActionListener(ConfigPane.this);
			MediumLabel labelDP2 = new MediumLabel (LabelsText.debugProp());
			m_ActivatePTTButton.addActionListener(ConfigPane.this);
			
			// The debug label is widened by the gap between the container width and the ID row
			// width. For example, width 480 and ID row 400 give a gap of 80, so a 100-wide label
			// becomes 180; abs also turns a 20 overflow into 20 extra.
			int standardWidth = labelHD.getPreferredW()+m_DeviceIDField.getPreferredW();
			int columnWidth = UIController.ScreenSize.getCentralContainerWidth(); 
			int difference = Math.abs(columnWidth - standardWidth); 
			int preferredWidth = labelDP2.getPreferredW();
			labelDP2.setWidth(preferredWidth+difference);
			labelDP2.setPreferredW(preferredWidth+difference);
			addComponent (labelDP2);
			addComponent (m_DebugButton);
			addComponent (m_DebugBitsTxtField);
			// The PTT row gets the same widened label as the debug row, so its field lines up with
			// the one above it.
			if (isPTTBitOn(m_DevicePropertiesTxtField.getText())) {
				localConstraint = m_Layout.createConstraint();
				localConstraint.setHorizontalSpan(2);
				localConstraint.setHorizontalAlign(Component.RIGHT);
				m_PTTActivationLabel.setWidth(preferredWidth+difference);
				m_PTTActivationLabel.setPreferredW(preferredWidth+difference);
				addComponent(m_PTTActivationLabel);
				addComponent(m_ActivatePTTButton);
				addComponent(m_PTTActivationField);
			}
			if (isPTTBitOn(m_DevicePropertiesTxtField.getText())) {
				if (!ConfigSettingsCentralContainer.this.contains(m_PTTActivationField)) {
					localConstraint = m_Layout.createConstraint();
					localConstraint.setHorizontalSpan(2);
					localConstraint.setHorizontalAlign(Component.RIGHT);
					addComponent(m_PTTActivationLabel);
					addComponent(m_PTTActivationField);
				}
			}
			if (isWVABitOn(m_DevicePropertiesTxtField.getText())) {
				localConstraint = m_Layout.createConstraint();
				localConstraint.setHorizontalSpan(2);
				localConstraint.setHorizontalAlign(Component.RIGHT);
				m_WVAIPLabel.setWidth(preferredWidth+difference);
				m_WVAIPLabel.setPreferredW(preferredWidth+difference);
				addComponent(m_WVAIPLabel);
				addComponent(localConstraint,m_WVAIPField);
			}
			if (isWVABitOn(m_DevicePropertiesTxtField.getText())) { 
				if (!ConfigSettingsCentralContainer.this.contains(m_WVAIPField)) {
					localConstraint = m_Layout.createConstraint();
					localConstraint.setHorizontalSpan(2);
					localConstraint.setHorizontalAlign(Component.RIGHT);
					addComponent(m_WVAIPLabel);
					addComponent(m_WVAIPField);
				}
			}
			// Read before the fields are refilled, and used below to choose between loadConfig and
			// restore.
			boolean populated = MainAnchorPoint.getAnchor().getConfigData().isConfigurationComplete();
			logger.log(this, "isConfigurationComplete=" + populated, RMLogger.DEBUG_CAT_FLOW);
			// Stored values overwrite the field text only when they are non-null or non-zero;
			// otherwise the current text is kept.
			if (MainAnchorPoint.getAnchor().getConfigData().getServerPort()!=null) {
				m_ServerPortField.setText(MainAnchorPoint.getAnchor().getConfigData().getServerPort());
			}
			if (MainAnchorPoint.getAnchor().getConfigData().getRetryLimit()!=0) { 
				m_RetryLimitField.setText(String.valueOf(MainAnchorPoint.getAnchor().getConfigData().getRetryLimit()));
			}
			if (MainAnchorPoint.getAnchor().getConfigData().getTTL()!=0) { 
				m_AckTTLField.setText(String.valueOf(MainAnchorPoint.getAnchor().getConfigData().getTTL()));
			}
			if (MainAnchorPoint.getAnchor().getConfigData().getDeviceID()!=null) {
				m_DeviceIDField.setText(MainAnchorPoint.getAnchor().getConfigData().getDeviceID());
			}
			m_DevicePropertiesTxtField.setText(Long.toString(
					   MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties(),16).toUpperCase());
			m_DebugBitsTxtField.setText (Long.toString(
	 					   MainAnchorPoint.getAnchor().getConfigData().getDebugBits(),16).toUpperCase()); 

			if (MainAnchorPoint.getAnchor().getConfigData().getServerIP()!=null) {
				m_ServerIPField.setText(MainAnchorPoint.getAnchor().getConfigData().getServerIP());
			}
			try {
				if (m_PTTActivationField!=null) {
					m_PTTActivationField.setText(MainAnchorPoint.getAnchor().getConfigData().getESChatActivation());
				}
			} catch (Exception exc) {
				logger.log(this, "Error setting ESChat activation: " + UsefulTools.getExceptionStackTrace(exc), RMLogger.DEBUG_CAT_ERROR);
			}
			try {
				if (m_WVAIPField!=null) {
					m_WVAIPField.setText(MainAnchorPoint.getAnchor().getConfigData().getWVAIP());
				}							
			} catch (Exception exc) {
				logger.e(this, "Error setting WVA IP: " + UsefulTools.getExceptionStackTrace(exc));
			}
			if ( (m_NmeaIPField!=null)
				 &&
				 (MainAnchorPoint.getAnchor().getConfigData().getNmeaIP()!=null)) {
				m_NmeaIPField.setText(MainAnchorPoint.getAnchor().getConfigData().getNmeaIP());
			}
			if ( (m_NmeaIPField!=null)
				 &&
				 (MainAnchorPoint.getAnchor().getConfigData().getNmeaPort()!=null)) {
				m_NmeaPortField.setText(MainAnchorPoint.getAnchor().getConfigData().getNmeaPort());
			}

			// If nothing is configured yet, load the stored config or
			// restore it from the SD card
			boolean loadedConfig = false;
			boolean optionalsPopulated = false;
			// Set when any optional value whose bit is set in the properties text already has a
			// stored value.
			if ((isPTTBitOn(m_DevicePropertiesTxtField.getText()))
					&& 
				(MainAnchorPoint.getAnchor().getConfigData().getESChatActivation()!=null)) { 
				optionalsPopulated = true;
			}
			if ((isWVABitOn(m_DevicePropertiesTxtField.getText())) 
					&&
				((MainAnchorPoint.getAnchor().getConfigData().getWVAIP()!=null))) {
				optionalsPopulated = true;
			}
			if ((isNmeaBitOn(m_DevicePropertiesTxtField.getText()))
					&& 
				(MainAnchorPoint.getAnchor().getConfigData().getNmeaIP()!=null)) { 
				optionalsPopulated = true;
			}
			if ((isNmeaBitOn(m_DevicePropertiesTxtField.getText())) 
				&&
			((MainAnchorPoint.getAnchor().getConfigData().getNmeaPort()!=null))) {
				optionalsPopulated = true;
			}
			// Loading happens only when no server IP, port or device ID is stored, retry and TTL
			// are 0, and no enabled optional is stored. Then loadConfig runs if the config reports
			// complete, and restore from the SD card runs if loadConfig was skipped or returned
			// false.
			if ((MainAnchorPoint.getAnchor().getConfigData().getServerIP()!=null)
				||
				(MainAnchorPoint.getAnchor().getConfigData().getServerPort()!=null)
				||
				(MainAnchorPoint.getAnchor().getConfigData().getRetryLimit()!=0)
				||
				(MainAnchorPoint.getAnchor().getConfigData().getDeviceID()!=null)
				||
				(MainAnchorPoint.getAnchor().getConfigData().getTTL()!=0)
				|| optionalsPopulated 
				){
				// values are already present in the config
			}
			else {
				if (populated) loadedConfig = loadConfig();
				if (!loadedConfig) {
					restore();			
				}
			}
			// Layout widths are printed to standard output on every build, including the padding
			// computed above.
			System.out.println("PreferredW: " + this.getPreferredW());
			System.out.println("LeftCwidth: " + UIController.ScreenSize.getLeftContainerWidth());
			System.out.println("TotalWidth: " + UIController.ScreenSize.getDisplayWidth());
			System.out.println("CentralCW : " + (UIController.ScreenSize.getDisplayWidth()-UIController.ScreenSize.getLeftContainerWidth()));
			System.out.println("Actual W  : " + (m_DebugBitsTxtField.getPreferredW()+labelDP2.getPreferredW() + m_DebugButton.getPreferredW()));
			System.out.println("Padding   : " + difference);
		}
	}

	public class ConfigSettingsLeftContainer extends LeftContainer
	{
		public ConfigSettingsLeftContainer ()
		{
			super ();
		}

		/**
		 * Constructs / re-sets the interface.
		 */
		public void build()
		{
			// Button 0 saves, button 4 cancels and button 2 opens system info; actionPerformed
			// matches these same three buttons.
			ConfigPane.this.getLeftContainer().resetButtons();
			ConfigPane.this.getLeftContainer().setButton0Text(ButtonText.save());
			ConfigPane.this.getLeftContainer().getButton0().setDefaultAttributes();

			ConfigPane.this.getLeftContainer().setButton4Text(ButtonText.cancel());
			ConfigPane.this.getLeftContainer().getButton4().setDefaultAttributes();
			ConfigPane.this.getLeftContainer().setButton2Text(ButtonText.systemInfo());
			ConfigPane.this.getLeftContainer().getButton2().setDefaultAttributes();
		}
	}

	/**
	 * Leaving this screen goes only through actionPerformed, since every button event there ends
	 * in dismiss.
	 */
	public void backPressed() {
		/* Back is ignored on the configuration screen. */
		
	}
}
