package com.quatelin.mdcclient.threadtasks;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * deletes .png files and logs older than three days from the log directory
 *
 */
public class LogFilePurger extends Thread {
	private MainAnchorPoint m_AnchorPt;

	public LogFilePurger(MainAnchorPoint anchorPt)
	{
		m_AnchorPt = anchorPt;
		setName(getClass().getSimpleName());
	}
	/**
	 * Deletes every .png file in the log directory. Deletes other files only when the timestamp in
	 * their name is more than three days old.
	 */
	public void run()
	{

		// list() returns null when the directory is missing or unreadable.
		String[] logs = new File(m_AnchorPt.getLogDir()).list();

		if (logs == null || logs.length <= 0) {
			return;
		}

		if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
			RMLogger.getInstance().log(this, "There are log files previously saved for RMMobile. Check to see if there are any logs that need to be purged.", RMLogger.DEBUG_CAT_INFO);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		long timePresent = (new java.util.Date()).getTime();
		long timeDifference = 0;

		// these lines define three days' worth of millis.
		final int threeDaysInHours = 72;
		final long msInAnHour = 60 * 60 * 1000;
		// 72 × 3,600,000 = 259,200,000 ms.
		final long logPurgeThreshold = threeDaysInHours * msInAnHour;

		// if a log is more than three days old by its timestamp, delete it.
		// there shouldn't be an corrupt file, but if there is,
		// catch the exception and log it.
		for (int i = 0; i < logs.length; ++i) {
			String sLog = logs[i];
			// .png files are removed regardless of age, before any name parsing.
			if(sLog.endsWith(".png"))
			{
				//png files should be cleaned up
				File oToDelete = new File(m_AnchorPt.getLogDir(), sLog);
				oToDelete.delete();
				continue;
			}

			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
				RMLogger.getInstance().log(this, "Saved logs: " + i + " " + sLog, RMLogger.DEBUG_CAT_FLOW);

			try {
				// The timestamp has its own '_', so the name needs another '_' after it, as in
				// <yyyy-MM-dd_HH-mm-ss>_suffix.
				if (sLog.lastIndexOf('_') < 0) {
					continue;
				}
				Date msgDate = sdf.parse(sLog.substring(0,sLog.lastIndexOf('_')));
				long logTime = msgDate.getTime();
				timeDifference = timePresent - logTime;
			}
			catch(ParseException parsex)
			{
				if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
					RMLogger.getInstance().log(this, "Failed to parse log " + "\"" 
							+ sLog + "\"" + " into milliseconds during log purge. Skipping this log.", RMLogger.DEBUG_CAT_WARN);
				parsex.printStackTrace();
				continue;
			}

			// The check is strict, and names stamped in the future give a negative difference, so
			// both are kept.
			if(timeDifference > logPurgeThreshold)
			{
				if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
					RMLogger.getInstance().log(this, "Log file " + sLog + " is being deleted: " + "time difference is " + timeDifference +  " > " + logPurgeThreshold + "(three days)", RMLogger.DEBUG_CAT_INFO);
				File oLogFile = new File(m_AnchorPt.getLogDir(), sLog);
				oLogFile.delete();
			}
		}

	}
}
