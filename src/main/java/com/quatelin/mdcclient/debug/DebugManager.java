package com.quatelin.mdcclient.debug;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class DebugManager
{
	public static FilenameFilter filter = new RMLogFilter();
	/**
	 * 259200 * 1000 is 259,200,000 ms, which is 72 hours. It still fits in int arithmetic before
	 * being widened to long.
	 */
	public static long threeDays = 259200 * 1000; // milliseconds

	/*
	 * Removes the logs numbered more than numToKeep below the highest number
	 * found in each log folder.
	 */
	public static void purgeLogFiles(long numToKeep)
	{
		// Each log call is guarded by the 0x100 flag, so the message string is only built when
		// that bit is set.
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
			RMLogger.getInstance().log(DebugManager.class, "Purging Logs, keeping " + numToKeep + " logs", RMLogger.DEBUG_CAT_FLOW);
		ArrayList<String> logFilesPaths = RMLogger.getInstance().getLogFilePaths();
		for (String path : logFilesPaths)
		{
			long largestLong = getLargestLongFromFilesInDirectory(path);
			// With logs numbered 1 to 10 and numToKeep 3, the threshold is 7, so 1 to 6 are
			// deleted and 7 to 10 stay. A folder with no numbered logs gives a negative threshold
			// and nothing is removed.
			removeFilesNumberedLessThan(path, largestLong - numToKeep);
		}

		// Also purge the log files of other program from the logs manager
		ArrayList<String> logFilesPathsFromOtherLibs = RMLogger.getInstance().getLogFilePathsOfOtherProgms();
		for (String path : logFilesPathsFromOtherLibs)
		{
			long largestLong = getLargestLongFromFilesInDirectory(path);
			removeFilesNumberedLessThan(path, largestLong - numToKeep);
		}

	}

	/*
	 * Removes the logs last modified more than the given number of
	 * milliseconds before the current time.
	 */
	public static void purgeLogFilesBefore(long time)
	{
		// Turns the age into an absolute cutoff on the logger's clock. For example, passing
		// threeDays keeps files touched in the last 259,200,000 ms.
		time = RMLogger.getInstance().getTime() - time;

		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
			RMLogger.getInstance().log(DebugManager.class, "Purging Logs, keeping logs modified after " + time, RMLogger.DEBUG_CAT_FLOW);
		ArrayList<String> logFilesPaths = RMLogger.getInstance().getLogFilePaths();
		for (String path : logFilesPaths)
		{
			removeFilesModifiedBefore(path, time);
		}

		// Also purge the log files of other program from the logs manager
		ArrayList<String> logFilesPathsFromOtherLibs = RMLogger.getInstance().getLogFilePathsOfOtherProgms();
		for (String path : logFilesPathsFromOtherLibs)
		{
			removeFilesModifiedBefore(path, time);
		}

	}

	/**
	 * Deletes all files numbered less than number in a directory
	 * 
	 * @param path
	 *            the path to the directory
	 * @param number
	 *            the number to which to compare. Files with numbers less than
	 *            this will be removed.
	 */
	private static void removeFilesNumberedLessThan(String path, long number)
	{
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
			RMLogger.getInstance().log(DebugManager.class, "Purging logs ealier than " + number + " in path " + path, RMLogger.DEBUG_CAT_FLOW);

		File file = new File(path);
		if (file.isDirectory())
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
				RMLogger.getInstance().log(DebugManager.class, "Purging Path " + path + " is a directory.", RMLogger.DEBUG_CAT_FLOW);
			// Only names holding both '[' and ']' are listed, so files without a log number are
			// never touched.
			String[] files = file.list(filter);
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
				RMLogger.getInstance().log(DebugManager.class, "Purging, found " + files.length + " files.", RMLogger.DEBUG_CAT_FLOW);
			for (int i = 0; i < files.length; i++)
			{
				// A name whose bracketed part does not parse yields -1. That is below any
				// threshold of 0 or more, so such a file is deleted too.
				long longValue = extractLongFromFilename(files[i]);
				if (longValue < number)
				{
					File f = new File(file.getAbsolutePath() + System.getProperty("file.separator") + files[i]);
					if (f.exists())
					{
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
							RMLogger.getInstance().log(DebugManager.class, "Purging " + f.getName(), RMLogger.DEBUG_CAT_FLOW);
						deleteFile(f);
					}
					else
					{
						RMLogger.getInstance().w(DebugManager.class, "File " + f.getName() + " does not exist, can not purge.");
					}
				}
			}
		}
	}

	/**
	 * Deletes all files modified before the given time in a directory
	 * 
	 * @param path
	 *            the path to the directory
	 * @param time
	 *            the time in milliseconds before which files will be removed.
	 */
	private static void removeFilesModifiedBefore(String path, long time)
	{
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
			RMLogger.getInstance().log(DebugManager.class, "Purging logs ealier than " + time + " in path " + path, RMLogger.DEBUG_CAT_FLOW);

		File file = new File(path);
		if (file.isDirectory())
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
				RMLogger.getInstance().log(DebugManager.class, "Purging Path " + path + " is a directory.", RMLogger.DEBUG_CAT_FLOW);
			String[] files = file.list(filter);
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
				RMLogger.getInstance().log(DebugManager.class, "Purging, found " + files.length + " files.", RMLogger.DEBUG_CAT_FLOW);
			for (int i = 0; i < files.length; i++)
			{
				File f = new File(file.getAbsolutePath() + System.getProperty("file.separator") + files[i]);
				// File.lastModified returns 0 for a file that has gone away, so the exists check
				// below catches that case rather than deleting.
				if (f.lastModified() < time)
				{
					if (f.exists())
					{
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
							RMLogger.getInstance().log(DebugManager.class, "Purging " + f.getName(), RMLogger.DEBUG_CAT_FLOW);
						deleteFile(f);
					}
					else
						RMLogger.getInstance().w(DebugManager.class, "File " + f.getName() + " does not exist, can not purge.");
				}
			}
		}
	}

	private static void deleteFile(File f)
	{
		// Tries to make the file writable before deleting. A failed delete is only logged, and the
		// loop carries on.
		if (f.canWrite() || f.setWritable(true))
		{
			if (f.delete())
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
					RMLogger.getInstance().log(DebugManager.class, "Purged " + f.getName(), RMLogger.DEBUG_CAT_FLOW);
			}
			else
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
					RMLogger.getInstance().log(DebugManager.class, "Failed to purge " + f.getName(), RMLogger.DEBUG_CAT_FLOW);
			}
		}
		else
		{// we dont have write access so delete will probably fail
			RMLogger.getInstance().w(DebugManager.class, "We have no write access to " + f.getName() + ", so we can't delete it.");
		}
	}

	/**
	 * For an empty or missing folder this is -1 + 1 = 0, so the first log is numbered [0].
	 */
	protected static long getNextLongInPath(String fileBasePath)
	{
		return getLargestLongFromFilesInDirectory(fileBasePath) + 1;
	}

	/**
	 * Looks through the log files in a directory and finds the largest number
	 * 
	 * @param debugpath
	 *            the path to the log file directory
	 * @return the largest number found, or -1 if there is none
	 */
	private static long getLargestLongFromFilesInDirectory(String debugpath)
	{
		File file = new File(debugpath);
		// Stays -1 when the path is not a directory or holds no numbered files.
		long largestLong = -1;
		if (file.isDirectory())
		{
			String[] files = file.list(filter);
			for (int i = 0; i < files.length; i++)
			{
				long longValue = extractLongFromFilename(files[i]);
				if (longValue > largestLong) largestLong = longValue;
			}
		}
		return largestLong;
	}

	private static long extractLongFromFilename(String fileName)
	{
		long parsedValue = -1;
		// Takes the text between the first '[' and the next ']'. For example, "x_[12]_a.txt" gives
		// 12.
		int startPosition = fileName.indexOf('[');
		int endPosition = fileName.indexOf(']', startPosition + 1);
		String extractedLongString = fileName.substring(startPosition + 1, endPosition);
		try
		{
			parsedValue = Long.valueOf(extractedLongString);
		}
		catch (NumberFormatException e)
		{
			RMLogger.getInstance().e(DebugManager.class, "Tried to parse " + extractedLongString + " as a long while pasing the longs in filesnames");
		}

		return parsedValue;
	}
}
