/*
 * Writes GPS trip logs as CSV files in the GPS log directory, in the layout that
 * GPSRecordReadHelper reads back. writeHeader writes the driver and device IDs, the active
 * manifest rendered row by row from the list renderer's layout, and the column header row. Each
 * append call then adds one GPSInfo row. Every append opens the named file in append mode while
 * holding the RMSerialize instance's lock, then asks the file refresher to refresh it. Instances
 * come only from getInstance.
 */
package com.quatelin.mdcclient.permanentstorage.device;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.interfaces.AbstractFileRefresher;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.AndroidFileRefresher;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.utils.RMSerialize;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.quatelin.mdcclient.ui.components.renderers.listcell.ManifestListItemRenderer;
import com.quatelin.mdcclient.lib.enumerations.RMSerializeEnum;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GPSRecordStoreHelper extends SDCardHelper 
{
	
	public final static int NUM_OF_ELEMENTS = 0;
	
	private static GPSRecordStoreHelper m_Instance;
	
	private AbstractFileRefresher m_FileRefresher;
		
	/**
	 * Created on the first call, with an AndroidFileRefresher.
	 */
	public static GPSRecordStoreHelper getInstance()
	{
		if(m_Instance == null)			
		{
			m_Instance = new GPSRecordStoreHelper(new AndroidFileRefresher());
		}
		return m_Instance;
	}
	
	public void writeHeader(String fileName)
	{
		StringBuffer buf = new StringBuffer();
		// The "Label:,value" form puts each value in its own CSV column.
		buf.append("DriverID:," + MainAnchorPoint.getAnchor().getAuthUID() + "\n");
		buf.append("DeviceID:," + MainAnchorPoint.getAnchor().getConfigData().getDeviceID() + "\n");
		buf.append("Manifest:" + "\n");
		buf.append(getManifestItemsCSVFormatted());
		// The reader stops skipping at the first field "Timestamp", so this row must remain the
		// last header line and keep that first field.
		buf.append("Timestamp,");
		buf.append("Latitude,");
		buf.append("Longitude,");
		buf.append("Speed,");
		buf.append("Direction\n");	
		append(buf.toString(), fileName);
	}
	
	public String getManifestItemsCSVFormatted()
	{
		StringBuffer buf = new StringBuffer();
		
		String[] layout = ManifestTable.getInstance().getManifestListItemRenderer().getManifestItemLayout();
		
		List<Integer> keys = new ArrayList<Integer>();
		
		for (String layoutLine : layout) {
			int key = 0;
			// Digits build up the key, and any non-digit closes it. For example, "12 3" yields
			// keys 12 and 3, while "1,,2" yields 1, 0 and 2, because the empty run between two
			// separators is added as 0. The last key on every line is added after the loop, so an
			// empty line adds 0.
			for (int j = 0; j < layoutLine.length(); j++) {
				try {
					int next = Integer.parseInt(layoutLine.substring(j, j + 1));
					key = (key * 10) + next;
				} catch (NumberFormatException e) {
					//start a new key...the one being built is complete
					keys.add(key);
					key = 0;
				}
			}
			keys.add(key);
		}
		
		Vector<Object> addresses = MUW_RecordManager.getInstance().getOrderedActiveEndPoints();
		
		// Entries that are not AddressDO fail the cast, stay null and are skipped.
		for(Object object : addresses)
		{																						
			AddressDO addressDO = null;
			try {
				addressDO = (AddressDO)object;
			} catch(ClassCastException e) { }
			if(addressDO != null)
			{									
				ManifestUnitOfWorkDO muwDO = MUW_RecordManager.getInstance().getMUW(addressDO.getMUWkey());
				
				int index = 0;
				// Writes one CSV row per address, with values in key order, commas between them
				// and a newline after the last.
				for(int keyVal : keys) {
					String value = ManifestListItemRenderer.getValue(true, addressDO, muwDO, keyVal);
					buf.append(value);
					if(index == keys.size() - 1 )
					{
						buf.append("\n");
					}
					else
					{
						buf.append(",");
					}
					index++;
				}
			}
		}
		// This extra newline leaves a blank line between the manifest rows and the column header.
		buf.append("\n");
		
		return buf.toString();
	}
	
	public void append(com.quatelin.mdcclient.protocol.sections.GPSInfo gpsInfo, String fileName)
	{
		if(gpsInfo == null)
		{
			return;
		}
		// A null fix writes nothing.
		append(gpsInfo.formatProtocolSectionCSV(), fileName);
	}
	
	public void append(String writeMe, String fileName)
	{
		// Locking on the RMSerialize singleton serialises these appends with any other code that
		// locks the same object.
		synchronized(RMSerialize.getInstance())
		{

			File csvFile = new File(MainAnchorPoint.EXTERNAL_LOG_GPS, fileName);

			FileOutputStream fos = null;
			OutputStreamWriter osw = null;
			try {
				// The true flag appends to the file and creates it if absent. Failures are printed
				// and swallowed, and the refresh below still runs.
				fos = new FileOutputStream(csvFile, true);
				osw = new OutputStreamWriter(fos);
				osw.write(writeMe);
				osw.flush();
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
				if (osw != null) {
					try {
						osw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			if(m_FileRefresher != null)
			{
				// The refresher is given the file even when the write failed.
				m_FileRefresher.refresh(csvFile);
			}
		}
	}
	
	private GPSRecordStoreHelper(AbstractFileRefresher refresher)
	{
		// append does not use these file settings; it writes to EXTERNAL_LOG_GPS under the
		// caller's file name.
		super(MainAnchorPoint.getAnchor(), MainAnchorPoint.EXTERNAL_CONFIG + "/" + "rm.gps", "rm.gps", RMSerializeEnum.TYPE_GPS_RECORD, '\n', NUM_OF_ELEMENTS);
		m_FileRefresher = refresher;
	}
}
