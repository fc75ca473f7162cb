/*
 * Replays GPS fixes from the most recently modified file in the GPS log directory, one CSV row at
 * a time. The constructor opens that file. read must be called next: it skips lines up to and
 * including the "Timestamp" header row and sets hasNextLine. Each readNextLine call then turns the
 * following row into a GPSInfo. At end of file it clears hasNextLine and closes the reader.
 * didReadFile reports whether any row was parsed.
 */
package com.quatelin.mdcclient.permanentstorage.device;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class GPSRecordReadHelper {
	
	private static GPSRecordReadHelper m_Instance;
	
	private BufferedReader m_Reader;
	
	private boolean m_HasNextLine;
	
	private boolean m_DidReadFile;
	
	/**
	 * The instance is created on the first call; later calls share it, including the reader's
	 * position in the file.
	 */
	public static GPSRecordReadHelper getInstance()
	{
		if(m_Instance == null)			
		{
			m_Instance = new GPSRecordReadHelper();
		}
		return m_Instance;
	}

	public GPSRecordReadHelper() {
		super();
		try {
			// Find the most recently modified file
			if(getLatestFile() != null)
			{
				// If no file exists, m_Reader stays null. read then does nothing and never sets
				// hasNextLine. readNextLine does not check the reader, so call it only while
				// hasNextLine is true.
				m_Reader = new BufferedReader(new FileReader(getLatestFile())); 
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void read()
	{
		// Advance past the header
		if(m_Reader != null)
		{
			try {
				String line = "";
				while ((line = m_Reader.readLine()) != null) {
					
					String[] row = line.split(",");
					
					if(row == null)
					{
						continue;
					}
										
					try
					{
						// writeHeader in GPSRecordStoreHelper ends its header with a row whose
						// first field is "Timestamp", so stopping here leaves the reader at the
						// first data row. If no such row is found, the whole file is consumed.
						if(row[0].equals("Timestamp") == true)
						{
							break;
						}
					}catch(Exception e)
					{
						if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) 
						{
							RMLogger.getInstance().log(this, "The gps line read in CSV file returned null...skipping line", RMLogger.DEBUG_CAT_ERROR);
						}
					}
				}
				// This is set even when no header was found. The first readNextLine then hits end
				// of file and clears it again.
				m_HasNextLine = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public com.quatelin.mdcclient.protocol.sections.GPSInfo readNextLine()
	{
		com.quatelin.mdcclient.protocol.sections.GPSInfo gpsInfo = null;
		try {
			String line;
			if((line = m_Reader.readLine()) != null)
			{
				String[] row = line.split(",");
				
				// Columns 1 to 4 follow the header order Latitude, Longitude, Speed, Direction;
				// the timestamp in column 0 is not used.
				String latitude = row[1];
				String longitude = row[2];
				String speed = row[3];
				String direction = row[4];
				
				gpsInfo = new com.quatelin.mdcclient.protocol.sections.GPSInfo(latitude, longitude, speed, direction);
				
				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0) 
				{
					RMLogger.getInstance().log(this, "Read from GPS file - " + "Latitude: " + latitude + " " + "Longitude: " + longitude + " " + "Speed: " + speed + " " + 
							"Direction: " + direction, RMLogger.DEBUG_CAT_GPS);
				}
				
				m_DidReadFile = true;
			}
			else
			{				
				// At end of file the method returns null, and the reader is closed, so later rows
				// can't be read without a new instance.
				m_HasNextLine = false;
				m_Reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return gpsInfo;
	}
	
	public boolean didReadFile()
	{
		return m_DidReadFile;
	}
	
	public boolean hasNextLine()
	{
		return m_HasNextLine;
	}
	
	private File getLatestFile()
	{
		File directory = new File(MainAnchorPoint.EXTERNAL_LOG_GPS);
		File[] files = directory.listFiles();
		if(files == null || files.length == 0)
		{
			return null;
		}
		// Keeps the entry with the greatest lastModified; on a tie the earlier listed entry stays.
		File lastModifiedFile = files[0];
	    for(int i = 1; i < files.length; i++)
	    {
	       if(lastModifiedFile.lastModified() < files[i].lastModified())
	       {
	           lastModifiedFile = files[i];
	       }
	    }
	    return lastModifiedFile;
	}
}
