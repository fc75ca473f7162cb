/*
 * Stores device configuration as delimited fields and keeps the device ID in step with a separate
 * file managed by DeviceIDStoreHelper. Each write overload joins 7, 8, 9, 10 or 12 fields and
 * passes the text through writeConfig, which writes both the config file and the device ID file.
 * read returns the config fields with field 0 replaced by the ID from the device ID file. It
 * creates that file from the config's own ID when the file can't be read, and rewrites the config
 * when the two IDs differ.
 */
package com.quatelin.mdcclient.permanentstorage.device;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.enumerations.RMSerializeEnum;

public class ConfigStoreHelper extends SDCardHelper
{

	public final static int NUM_OF_ELEMENTS = 11; 	
	
	/**
	 * Uses the global anchor and the config file location.
	 */
	public ConfigStoreHelper()
	{
		this(MainAnchorPoint.getAnchor(),MainAnchorPoint.getExternalSerialConfig(),MainAnchorPoint.getSerializedFileNameConfig());
	}
	
	public ConfigStoreHelper(final MainAnchorPoint anchor)
	{
		this(anchor,MainAnchorPoint.getExternalSerialConfig(),MainAnchorPoint.getSerializedFileNameConfig());
	}

	public ConfigStoreHelper(final MainAnchorPoint anchor,final String filePath, final String fileName)
	{
		super(anchor,filePath, fileName, RMSerializeEnum.TYPE_CONFIG, ',', NUM_OF_ELEMENTS);
	}
	
	public boolean write(final String deviceID, final String serverIP, final String serverPort, 
			final String ttl, final String retry, final String prop, final String debugBits)
	{
		final String msg = String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s",
				deviceID, m_Delimeter,serverIP, m_Delimeter,serverPort, m_Delimeter,ttl,
				m_Delimeter,retry, m_Delimeter,prop, m_Delimeter,debugBits);
		return writeConfig(msg, deviceID);
	}
	
	public boolean write(final String deviceID, final String serverIP, final String serverPort, 
			final String ttl, final String retry, final String prop, final String debugBits, final String localStopRadius)
	{
		final String msg = String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s",
				deviceID, m_Delimeter,serverIP, m_Delimeter,serverPort, m_Delimeter,ttl,
				m_Delimeter,retry, m_Delimeter,prop, m_Delimeter,debugBits, m_Delimeter,localStopRadius);
		return writeConfig(msg, deviceID);
	}

	public boolean write(final String deviceID, final String serverIP, final String serverPort, 
			final String ttl, final String retry, final String prop, final String debugBits, 
			final String localStopRadius, final String eschatActivation)
	{
		final String msg = String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s",
				deviceID, m_Delimeter,serverIP, m_Delimeter,serverPort, m_Delimeter,ttl,
				m_Delimeter,retry, m_Delimeter,prop, m_Delimeter,debugBits, m_Delimeter,localStopRadius,
				m_Delimeter, eschatActivation);
		return writeConfig(msg, deviceID);
	}

	public boolean write(final String deviceID, final String serverIP, final String serverPort, 
			final String ttl, final String retry, final String prop, final String debugBits, 
			final String localStopRadius, final String eschatActivation, final String wvaIP)
	{
		final String msg = String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s",
				deviceID, m_Delimeter,serverIP, m_Delimeter,serverPort, m_Delimeter,ttl,
				m_Delimeter,retry, m_Delimeter,prop, m_Delimeter,debugBits, m_Delimeter,localStopRadius,
				m_Delimeter, eschatActivation, m_Delimeter, wvaIP);
		return writeConfig(msg, deviceID);
	}

	public boolean write(final String deviceID, final String serverIP, final String serverPort, 
			final String ttl, final String retry, final String prop, final String debugBits, 
			final String localStopRadius, final String eschatActivation, final String wvaIP, 
			final String nmeaIP, final String nmeaPort)
	{
		final String msg = String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s",
				deviceID, m_Delimeter, serverIP, m_Delimeter, serverPort, m_Delimeter, ttl,
				m_Delimeter, retry, m_Delimeter, prop, m_Delimeter, debugBits, m_Delimeter, localStopRadius,
				m_Delimeter, eschatActivation, m_Delimeter, wvaIP, m_Delimeter, nmeaIP, m_Delimeter, nmeaPort);
		return writeConfig(msg, deviceID);
	}
		
	public boolean writeConfig(final String writeMe, final String deviceID)
	{
		// Both writes run even when the first fails, so the device ID file is updated regardless.
		// The result is true only when both succeed.
		final boolean mainReturnCode = super.write(writeMe);
		final boolean returnCode = new DeviceIDStoreHelper().write(deviceID);
		return mainReturnCode && returnCode;
	}
	
	@Override
	public String[] read()
	{
		// retrieve the config data, then the deviceID from its separate file
		final String[] configData = super.read();
		// A null result means the config could not be read; it is returned as is, and the device
		// ID file is not touched.
		if (configData != null) {
			String[] deviceID = new DeviceIDStoreHelper().read();
			if (deviceID == null) {
				// A missing device ID file is seeded from the config's own ID. On success, a
				// two-slot array takes the place of what a read would have returned, with slot 0
				// holding the ID.
				final boolean success = new DeviceIDStoreHelper().write(configData[0]);
				if (success == true) {
					RMLogger.getInstance().i(this, "New device ID configuration file created with device ID = " + configData[0]);					
					deviceID = new String[2];
					deviceID[0] = configData[0];	
				} else {
					RMLogger.getInstance().e(this, "Creation of DeviceID file FAILED");
					// If seeding fails, the config is returned unchanged and keeps its own ID in
					// slot 0.
					return configData;
				}
			}
			
			// Compare the results and take action
			final String configID = configData[0];

			// Force the deviceId in the config to match the deviceID from the separate file
			configData[0] = deviceID[0];

			// By this point configData[0] already holds the ID from the device ID file, and
			// configID keeps the config's original value for the comparison below.
			final int numbOfElements = configData.length;
			
			// Only the lengths 7, 8, 9, 10 and 12 match a write overload. Any other length, 11
			// included, is logged and returned with the ID already replaced, but nothing is
			// rewritten.
			if (numbOfElements < 7 || numbOfElements == 11 || numbOfElements > 12) {
				RMLogger.getInstance().e(this, "Wrong number of elements in Config file. File has " + String.valueOf(numbOfElements) + " elements.");
				return configData; // Don't attempt to write it if there are not the right amount of elements (since there would then be not enough to write)
			}
			// For example, config ID "A" and device ID file "B": the caller gets an array starting
			// with "B", and the config file is rewritten with "B".
			if (configID.equals(deviceID[0]) == false) {
				RMLogger.getInstance().i(this, "Device ID in config file (" + configID + ") overwritten by Device ID in separate deviceID file (" + deviceID[0] +")");
				// Each case passes the first n fields to the overload that takes n, so the stored
				// config gets the new ID in slot 0. writeConfig also rewrites the device ID file
				// with that same ID. Return values are ignored here.
				switch (numbOfElements) {
					case 7:
						write(configData[0],configData[1],configData[2],configData[3],configData[4],configData[5],configData[6]);
						break;
					case 8:
						write(configData[0],configData[1],configData[2],configData[3],configData[4],configData[5],configData[6],configData[7]);
						break;
					case 9:
						write(configData[0],configData[1],configData[2],configData[3],configData[4],configData[5],configData[6],configData[7],configData[8]);
						break;
					case 10:
						write(configData[0],configData[1],configData[2],configData[3],configData[4],configData[5],configData[6],configData[7],configData[8],configData[9]);
						break;					
					case 12:
						write(configData[0],configData[1],configData[2],configData[3],configData[4],configData[5],configData[6],configData[7],configData[8],configData[9],configData[10],configData[11]);
						break;
				}
			}
		}
		// Whenever the ID file was read or seeded, slot 0 holds its ID, even if the rewrite above
		// failed.
		return configData;
	}

}
