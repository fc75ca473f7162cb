package com.quatelin.mdcclient.gps.device;

/**
 * Called from NmeaTcpClient.run(), once per RMC line read.
 */
public interface OnNmeaMessageTcpListener {

	/** 
	 * Triggered each time an NMEA sentence of interest is received.
	 * The Callback function
	 * @param sentence
	 * The message from the server
	 */
	public void nmeaMessageReceived(String sentence);

}
