/*
 * Presents a fixed table of device options as pick-button rows and maps them to and from one
 * 64-bit device-properties word kept in the configuration data. load reads that word and sets each
 * row's answer from its bit mask or bit pair. save ORs the chosen bits into a new word and stores
 * it, unless the GPS file-record and file-read bits are both chosen. actionPerformed drives Save,
 * the description toggle and Cancel. Row i of getSettingContainers() is paired with entry i of the
 * table, so load and save depend on both arrays having the same order.
 */
package com.quatelin.mdcclient.ui.components.containers.panes;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.enumerations.PromptsListItemEnum;
import com.quatelin.mdcclient.lib.objects.SettingData;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.ui.LockController;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.DisplayContainer;
import com.sun.lwuit.events.ActionEvent;

public class DeviceSettingsPane extends SettingsPane 
{

	/**
	 * Order matters: save and load pair entry i with setting container i, so inserting or moving
	 * an entry changes which row writes which bit. save writes a combined mask such as the HHV
	 * entry's in full. load shows a row as on only when every bit of its mask is present, so a
	 * word holding only the demand-notify bit leaves the HHV row off.
	 */
	private static final SettingData[] m_Settings = {
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.encrypt(), 
				"Encrypt all outbound messages and decrypt all inbound messages with RSA.", 0x100L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.units(), 
				"Units (speed, distance etc.) are in SI (metric) instead of Imperial (US).  This results in msg flag x40 to be \"ON\" when sending messages to RMGate to indicate that SI (metric) units are used.", 
				ConfigData.PROP_METRIC),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.deviceTest(), 
				"Navigates straight to the login screen with the ID as 1111, PIN as 2222 and Odometer as 3333 pre-populated.  Also allows for the vehicle in motion screen blocker to be disabled for 60 seconds.", 
				ConfigData.PROP_TESTING_MODE),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.enableExtGPS(), 
			  	"Enable GPS source external to Android Tablet, for example from a roof antenna.\n" +
			  	"If set, no other GPS source(s) may be set.\n" +
			  	"If no GPS source is set here, RMMobile will use the internal Android Location for GPS.\n" +
			  	"Will not take effect until RMMobile is restarted.\n",
				0x400L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.enableIntGPS(), 
			  	"Enable GPS NMEA source internal to Android Tablet.\n" +
			  	"If set, no other GPS source(s) may be set.\n" +
			  	"If no GPS source is set here, RMMobile will use the internal Android Location for GPS.\n" +
			  	"Will not take effect until RMMobile is restarted.\n",
				0x800L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.emulateGPS(), 
			  	"Emulate GPS so that 1 minute the speed is more than 5mph and the next minute it is less than 5mph.\n" +
			  	"If set, no other GPS source(s) may be set.\n" +
			  	"If no GPS source is set here, RMMobile will use the internal Android Location for GPS.\n" +
			  	"Will not take effect until RMMobile is restarted.\n",
				0x20000L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.bypassGPS(), 
			  	"In case satellite GPS is not available, nor is any previous GPS (stop arrival), turning this bit on will pass the City and Zip of the destination as the starting address for navigation.", 
				0x40000L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.gpsReading(), 
			  	"Read GPS hits from file.\n" +
			  	" If set, no other GPS source(s) may be set.\n" +
			  	"If no GPS source is set here, RMMobile will use the internal Android Location for GPS.\n" +
			  	"Will not take effect until RMMobile is restarted.\n",
			  	0x2000000000L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.gpsRecording(), 
			  	"Record GPS hits to file.", 
			  	0x800000000L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.debugToFile(), 
			  	"Allows debugging to file before a login response has been received.", 
			  	0x80000L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.vehicleNamePrompt(), 
			  	"This bit is used for the driver login option, leaving it as zero uses legacy assignment to the vehicle, while setting it to one will assign it to driver.", 
			  	0x100000L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.timeDisp(), 
			  	"This bit is used for switching between standard and military time in the left panel and status bar clocks.", 
			  	0x200000L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.odoTrunc(), 
			  	"This bit is used for displaying the odometer to include the tenths place.", 
			  	0x400000L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.navigationDefault(), 
			  	"Select the default navigation tool to use on Maps tab. The map pane must be enabled.", 
			  	new long[] {ConfigData.PROP_WAZE, 0x1000000L}, 
			  	new String[] {"WAZE", "Sygic", "Maps"}),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.mapDisable(), 
			  	"This bit is to disable the use of the \"Map\" tab in order to prevent excess data from being used.", 
			  	0x2000000L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.previousOdo(), 
			  	"This bit is to store the previous day's odometer to be displayed as a suggestion at the next login." +
			  	"  Note that this bit is tied to 0x0000000000100000 where if the device is assigned" +
			  	" to driver then this bit will function as though it were off. The device must be assigned to vehicle" +
			  	" for this bit to make sense/have use.", 
			  	0x4000000L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.syviViaBTDemo(), 
			  	"Diplay SyviviaBullet swipe card reader Demo.", 
			  	0x8000000L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.cubic(), 
			  	"Display the cubic mockup tab.", 
			  	0x10000000L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.odometerOverride(), 
				"Enabling this bit causes the odometer entry field to never be displayed.", 
			  	0x40000000L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.automaticPayment(),
				"Allow automatic payment demo mode.", ConfigData.PROP_AUTOMATIC_PAYMENT_DEMO),

		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.externalNFCReader(),
				"External ACS ACR1222L NFC Reader connected.", ConfigData.PROP_EXTERNAL_ACS_READER),
		
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.ptt(), 
				"PTT (Push-to-talk)", // TODO Need a good description here?
				0x200000000L),
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.lockScreen(), 
				"Lock Screen.", 
				LockController.PROP_LOCK_SCREEN),
		
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.notifyOthers(), 
				"Enables communication with other apps on the device (like RMPay) via RMMobile", 
				new long[] {ConfigData.PROP_NOTIFY_RMPAY_DEMAND, ConfigData.PROP_NOTIFY_RMPAY_FIXED},
				new String[] {"Demand", "Fixed", "Off"}),
		
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.enableWVA(), 
				"Enables new WVA API for data from AVM (ie. odometer, engine speed, etc.)", 
				ConfigData.PROP_WVA),
		
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.enableEditExpectedPayment(), 
				"Allows user to change the fare manually on multifare v3", 
				ConfigData.PROP_EDIT_EXPECTED_FARE),

		// HHV bit combined with the "Demand" notify bit
		new SettingData(PromptsListItemEnum.PRMTYPE_ANSWERFORMAT_PICKBTNS, LabelsText.enableHHV(),
				"Enable handheld validator (HHV) mode on RMPay; this will also enable RMPay Integ.",
				ConfigData.PROP_HHV | ConfigData.PROP_NOTIFY_RMPAY_DEMAND),
	};

	/**
	 * Set in the constructor, and set again in load when it is still null.
	 */
	RMLogger logger;

	

	public DeviceSettingsPane()
	{
		super(true);
	
		// The generic SettingsPane containers are used; this subclass supplies the table and the
		// load and save logic.
		this.setCentralContainer(new SettingsPane.SettingsCentralContainer());
		this.setLeftContainer(new SettingsPane.SettingsLeftContainer());
		logger = RMLogger.getInstance();
	}
	
	/**
	 * Button0 is Save, Button1 toggles the descriptions and Button4 is Cancel; any other source is
	 * ignored.
	 */
	public void actionPerformed(ActionEvent evt) 
	{
		if(evt.getSource().equals(this.getLeftContainer().getButton0())) 
		{
			logger.u(this, "Save Pressed");
			// save sets m_isGPSConflicted, which is read on the next line, so save must run before
			// that check.
			save();
			if (!m_isGPSConflicted)
			{
				this.m_NextScreen = new ConfigPane();
				this.dismiss();
			}
			else
			{
				// The pane stays open with the unsaved choices, so the user can clear one of the
				// two GPS file options and press Save again.
				UIController.getInstance().showDialog("GPS Options", "Both \"Record GPS hits to file\" and \"Read GPS hits from file\" cannot be selected at the same time.");
			}
		}
		else if (evt.getSource().equals(this.getLeftContainer().getButton1())) 
		{
			// The flag is flipped first, then both containers are rebuilt so the rows match the
			// new state; revalidate and repaint lay out and redraw the rebuilt components.
			m_isDescriptionEnabled = !m_isDescriptionEnabled; 
			this.getLeftContainer().build();
			this.getCentralContainer().build();
			this.revalidate();
			this.repaint();
		}

		else if(evt.getSource().equals(this.getLeftContainer().getButton4())) 
		{
			logger.u(this, "Cancel Pressed");
			// Cancel never calls save, so the stored device properties stay as they were.
			this.m_NextScreen = new ConfigPane();
			this.dismiss();
		}
	}

	
	/**
	 * Returns the static table itself, so every instance shares the same entries.
	 */
	protected SettingData[] getSettingData()
	{
		return m_Settings;
	}

	
	/**
	 * Starts from 0 rather than from the stored word, so any bit not covered by a row is cleared
	 * when the new word is stored.
	 */
	protected void save()
	{
		long properties = 0;
		long value = 0;
		SettingData currSetting;
		for (int i = 0; i < getSettingData().length; ++i)
		{
			// Reset on each pass so that an unchecked two-way row adds nothing.
			value = 0;
			
			currSetting = getSettingData()[i];
			
			if (getSettingContainers()[i].getSettingAnswerValue() == true)
			{
				value = currSetting.getBit();
			}
			// For three-answer rows the tri value replaces whatever the boolean step chose. For
			// example, tri answer 1 on the navigation row adds 0x1000000L, and any answer other
			// than 0 or 1 adds nothing.
			if (currSetting.isThreeAnswers())
			{
				if (getSettingContainers()[i].getSettingAnswerValueTri() == 0)
				{
					value = currSetting.getFirstBitProperty();
				}
				else if (getSettingContainers()[i].getSettingAnswerValueTri() == 1)
				{
					value = currSetting.getSecondBitProperty();
				}
				else
				{
					value = 0;
				}
			}
			
			// Rows whose masks overlap, such as HHV and demand notify, simply merge in the OR.
			properties |= value;
		}

		// GPS recording and GPS reading cannot both be enabled
		if ((properties & 0x800000000L) != 0 && (properties & 0x2000000000L) != 0)
		{
			m_isGPSConflicted = true;
		}
		else
		{
			m_isGPSConflicted = false;
			MainAnchorPoint.getAnchor().getConfigData().setDeviceProperties(properties);
			
			// The stored value is read back and logged in hex, for example "800000100" for the
			// record and encrypt bits.
			logger.f(this, "New device properties: " + Long.toString(MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties(), 16));
		}
	}
	
	protected void load()
	{ 
		if (logger == null)
		{	logger = RMLogger.getInstance();}
	
		// The current word is logged in hex before the rows are set from it.
		logger.f(this, "Config Settings : " + Long.toString(MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties(), 16));
		
		long properties = MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties();
		SettingData currSetting;
		
		// The loop count comes from the containers, and the table is indexed with the same i, so
		// the two lengths must agree.
		for(int i = 0; i < getSettingContainers().length; ++i)
		{
			currSetting = getSettingData()[i];
			// This step only ever sets a row to true; it never sets one to false.
			if((currSetting.getBit() & properties) == (currSetting.getBit()))
			{
				getSettingContainers()[i].setSettingAnswerValue(true);
			}
			if (currSetting.isThreeAnswers())
			{
				// The first bit is checked first, so when both bits of the pair are stored the row
				// gets tri answer "0". When neither bit is stored it gets "2".
				if ((currSetting.getFirstBitProperty() & properties) != 0)
				{ getSettingContainers()[i].setSettingAnswerValueTri("0"); }
				else if ((currSetting.getSecondBitProperty() & properties) != 0)
				{ getSettingContainers()[i].setSettingAnswerValueTri("1"); }
				else
				{ getSettingContainers()[i].setSettingAnswerValueTri("2"); }
			}
		}
	}
	
	@Override
	public DisplayContainer onDismiss() {
		// Returns a fresh ConfigPane, matching the m_NextScreen that Save and Cancel assign before
		// dismissing.
		return new ConfigPane();
	}
	
	public String getTitle()
	{
		return "Device Settings";
	}
}
