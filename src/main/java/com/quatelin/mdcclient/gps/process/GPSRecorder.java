/*
 * Runs as a thread that writes a CSV header, then once a second fetches the latest GPS fix from
 * GPSManager and appends it to the same file until the thread is interrupted.
 */
package com.quatelin.mdcclient.gps.process;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.permanentstorage.device.GPSRecordStoreHelper;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;

import java.util.Date;

/**
 * 
 * GPSRecorder can dump out GPS for later charting
 */
public class GPSRecorder extends Thread {
	
	private boolean m_Kill = false;
	/**
	 * Built once when the object is created, so the header and every appended row go to one file.
	 */
	private final String m_FileName = "GPS_["+ new Date().toString() +"].csv";
	
	/*
	 * Start the logger
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		
		GPSRecordStoreHelper.getInstance().writeHeader(m_FileName);
		
		GPSInfo curInfo;
		while (m_Kill == false) {
			try {
				sleep(1000);
			} catch (InterruptedException ie) {
				m_Kill = true;
				break;
			}
			curInfo = GPSManager.getLatestGPS(MainAnchorPoint.getAnchor());
			GPSRecordStoreHelper.getInstance().append(curInfo, m_FileName);
		}
	}
}
