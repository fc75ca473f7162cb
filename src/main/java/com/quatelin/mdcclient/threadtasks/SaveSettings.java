/*
 * Writes the properties, locale and odometer text to device settings on its own thread, joined
 * into one comma-separated string.
 */
package com.quatelin.mdcclient.threadtasks;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.permanentstorage.device.SettingsHelper;

/**
 * Thread that writes the app's settings through SettingsHelper as a single
 * comma-separated string.
 * 
 */
public class SaveSettings extends Thread {
	private MainAnchorPoint m_AnchorPt;
	private String m_Properties, m_Locale, m_Odometer;

	public SaveSettings(MainAnchorPoint mainAnchorPoint, String sProperties, 
			String sLocale, String sOD) {
		m_AnchorPt = mainAnchorPoint;
		m_Properties = sProperties;
		m_Locale = sLocale;
		m_Odometer = sOD;
		
		setName("SaveSettings");
	}

	public void run() {
		SettingsHelper oSettingsHelper = new SettingsHelper(m_AnchorPt);
		// Example: "p", "en_US" and "1200" give "p,en_US,1200". A null field becomes the text
		// "null", and commas inside a value are written as they are.
		String sSettings = String.format("%s,%s,%s", m_Properties, m_Locale, m_Odometer);
		oSettingsHelper.write(sSettings);
	}
}
