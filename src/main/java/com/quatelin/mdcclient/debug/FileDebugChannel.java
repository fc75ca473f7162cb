/*
 * Writes formatted log lines to a file and moves on to a numbered sibling file once the current
 * one reaches its size limit. The constructor builds the file name and calls init, which opens an
 * appending FileWriter and sets ready and isOpen. If opening fails, reinit calls init again from a
 * new thread after five seconds, up to twelve times. Each log call formats one line and hands it
 * to a new FileWriterThread: its background step appends under the channel's lock, and its
 * post-execute step checks the size and swaps in a new file. flush and close run their work
 * through AsyncTask's static execute rather than on the caller's thread.
 */
package com.quatelin.mdcclient.debug;

import android.os.AsyncTask;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.interfaces.AbstractFileRefresher;
import com.quatelin.mdcclient.lib.utils.UsefulTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class FileDebugChannel extends AbstractDebugChannel
{
	private static final String NEW_LINE = System.getProperty("line.separator");

	/**
	 * Replaced at each rollover; closeLogFile sets it to null until a new file is assigned.
	 */
	private File m_logFile;
	/**
	 * Gates all writing: it is false before init succeeds and after close or a failed flush, and
	 * anything logged while it is false is dropped.
	 */
	private boolean ready = false;
	private FileWriter m_logWriter;
	private int reinitAttempts = 0;
	/**
	 * Together with the five-second sleep, the retries span about a minute. The counter is only
	 * ever incremented, so the twelve attempts are shared across the channel's whole life,
	 * including retries after a rollover.
	 */
	private final int MAX_REINIT_ATTEMPTS = 12;
	private boolean isFlushable;
	
	// max log size before splitting off into additional file
	private long MAX_LOG_SIZE = 10 * (1024 * 1000); // ten megabytes

	/**
	 * Starts at 1 and rises with each rollover, so the first split file ends in "{1}.txt", the
	 * next in "{2}.txt".
	 */
	private long m_lCurrentSubLogNum = 1;
	private String m_LogFilePath;
	private ArrayList<String> m_OtherPgmsLogFilesPaths;
	private AbstractFileRefresher m_FileRefresher;

	public FileDebugChannel(String path, String filename, long debugLevels, boolean autoFormatName, AbstractFileRefresher refresher)
	{
		super(debugLevels);
		RMLogger.getInstance().cf(this, "Calling FileDebugChannel constructor");
		m_LogFilePath = path;
		String formatedFileName;

		if (autoFormatName)
		{
			// getNextLongInPath returns the largest bracketed number in the folder plus one, or 0
			// for a folder with none. With files numbered [4] and [7] this gives
			// "<path>/<datetime>_[8]_<filename>". The brackets are what RMLogFilter and
			// DebugManager read back when purging.
			formatedFileName = path + System.getProperty("file.separator") + RMLogger.getInstance().getFormattedDateTime() + "_[" + DebugManager.getNextLongInPath(path) + "]_" + filename;
		}
		else
		{
			formatedFileName = filename;
		}
		m_logFile = new File(formatedFileName);
		m_FileRefresher = refresher;
		init();
	}

	public File getFile()
	{
		return m_logFile;
	}

	private void init()
	{
		RMLogger logger = RMLogger.getInstance();
		logger.cf(this, "Calling FileDebugChannel.init");
		try
		{
			if (!m_logFile.exists())
			{
				// A file that already exists is kept and appended to rather than replaced.
				m_logFile.createNewFile(); // may throw IOException
			}
			logger.cf(this, "new log file created: " + m_logFile.getName());
			System.out.println("new log file created: " + m_logFile.getName());
			m_logWriter = new FileWriter(m_logFile, true); // may throw
			// FileNotFoundException
			isFlushable = false;
			// This is true exactly when that debug bit is set. The writer is
			// then flushed after every line.
			if ((MainAnchorPoint.getAnchor().getConfigData().getDebugBits() & RMLogger.DEBUG_CAT_LOG_FLUSH) == RMLogger.DEBUG_CAT_LOG_FLUSH)
				isFlushable = true;
			// Both flags are set only after the writer has opened.
			ready = true;
			isOpen = true;
		}
		catch (FileNotFoundException e)
		{
			ready = false;
			isOpen = false;
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) RMLogger.getInstance().logForAllChannelsButMe(this, "The file " + this.m_logFile.getName() + " could not be found when initializing the log. Making another attempt.", RMLogger.DEBUG_CAT_WARN);
			// reinit returns at once, so the constructor finishes with ready still false, and
			// messages logged before a retry succeeds are lost.
			reinit();
		}
		catch (IOException e)
		{
			ready = false;
			isOpen = false;
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) RMLogger.getInstance().logForAllChannelsButMe(this, "The file " + this.m_logFile.getName() + " could not be created when initializing the log. Making another attempt.", RMLogger.DEBUG_CAT_WARN);
			reinit();
		}
		logger.cf(this, "Ending FileDebugChannel.init");
	}

	private void closeLogFile()
	{
		try
		{
			// close sits in the finally block, so it runs even when flush throws; an IOException
			// from either step is caught below.
			try
			{
				m_logWriter.flush();
			}
			finally
			{
				m_logWriter.close();
			}
		}
		catch (IOException e)
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) RMLogger.getInstance().logForAllChannelsButMe(this, "Unable to close FileWriter for log: " + m_logFile.getName() + " \n" + UsefulTools.getExceptionStackTrace(e), Long.MIN_VALUE);
		}

		m_logFile = null;
		ready = false;
		isOpen = false;
	}

	private void reinit()
	{
		RMLogger logger = RMLogger.getInstance();
		logger.cf(this, "Calling FileDebugChannel.reinit");
		// After twelve scheduled attempts nothing more is tried, and the channel stays not ready.
		if (reinitAttempts < MAX_REINIT_ATTEMPTS)
		{
			Runnable reinit = () ->
			{
				try
				{
					Thread.sleep(5000);
					init();
				}
				catch (InterruptedException e)
				{
					RMLogger.getInstance().log(this, "Failed to initialize the log, then interrupted while waiting for a second attempt.", -9223372036854775804L);
				}
			};
			Thread reinitThread = new Thread(reinit);
			reinitThread.setName(getClass().getSimpleName());
			reinitThread.start();
			// An attempt counts as soon as it is scheduled, not when it finishes.
			reinitAttempts++;
		}
		logger.cf(this, "Ending FileDebugChannel.reinit");
	}

	@Override
	protected void log(Object o, String message, long debugLevel, long time)
	{
		log(o.getClass(), message, debugLevel, time);
	}

	@Override
	protected void log(Class c, String message, long debugLevel, long time)
	{
		if (ready)
		{
			// Layout: time, a space, the level text, the simple class name in brackets, then the
			// message with no separator.
			String formattedLogMessage = getFormattedTime(time) + " " + getFormattedDebugLevel(debugLevel) + "[" + c.getSimpleName() + "]" + message;
			writeLog(formattedLogMessage);
		}
	}

	@Deprecated
	@Override
	protected void log(String c, String message, long debugLevel, long time)
	{
		if (ready)
		{
			String formattedLogMessage = getFormattedTime(time) + " " + getFormattedDebugLevel(debugLevel) + "[" + c + "]" + message;
			writeLog(formattedLogMessage);
		}
	}

	/*
	 * Processes the log messages on a separate thread
	 */
	private synchronized void writeLog(String msg)
	{
		// Every message gets its own AsyncTask. AsyncTask's default executor runs these tasks one
		// at a time in the order they were submitted.
		new FileWriterThread().execute(msg);
	}

	private class FileWriterThread extends AsyncTask<String, Void, Long>
	{
		@Override
		protected Long doInBackground(String... msgs)
		{
			long logFileSize = 0;

			// This is the same lock as writeLog and onPostExecute, so a write cannot interleave
			// with a file swap.
			synchronized (FileDebugChannel.this)
			{
				try
				{
					// write to the log file
					if (ready)
					{
						m_logWriter.write(msgs[0] + NEW_LINE);
						if (isFlushable) m_logWriter.flush();
						// The size is read right after the write; it stays 0 when the channel was
						// not ready.
						logFileSize = m_logFile.length();
					}
				}
				catch (IOException e)
				{
					System.out.println("Unable to write to log: " + UsefulTools.getExceptionStackTrace(e));
				}
			}

			return logFileSize;
		}

		@Override
		protected void onPostExecute(Long logFileSizeResult)
		{
			super.onPostExecute(logFileSizeResult);

			// Once the log reaches its size limit, continue in a new spawned log.
			synchronized (FileDebugChannel.this)
			{
				// Both the size seen by the write and the file's current length must reach
				// MAX_LOG_SIZE (10,240,000 bytes). A task that reported 10,240,100 after the file
				// was already swapped sees the new, small file and does not roll over again.
				if (logFileSizeResult >= MAX_LOG_SIZE && m_logFile.length() >= MAX_LOG_SIZE)
				{
					String spawnedLogFileName = m_LogFilePath + "/" + getSpawnedLogName();
					System.out.println("Current log: " + m_logFile.getName() + "'s size is now: " + m_logFile.length() + " so spawning a new log: " + spawnedLogFileName);
					// The old writer is flushed and closed before init opens the new file.
					closeLogFile();
					m_logFile = new File(spawnedLogFileName);
					init();
				}
			}
		}
	} // end file writer thread

	/*
	 * The new log file spawned name retains the original name fb,
	 * and just adds a number to the count: fb{#}.txt since the log
	 * getting spawned is a "child" of the original name.
	 */
	private String getSpawnedLogName()
	{
		String spawnedName;
		String currentLogName = m_logFile.getName();

		// if the current name doesn't include "{"
		if (!currentLogName.contains("{"))
		// return the "fb" as the master log name
		{
			// Example: "fb.txt" becomes "fb", and the spawned name is "fb{1}.txt".
			spawnedName = currentLogName.substring(0, currentLogName.indexOf("."));
		}
		// else return the name that's just up to the spawned log naming part
		else
		{
			if (currentLogName.contains("{"))
			{
				// Example: "fb{1}.txt" is cut back to "fb" and becomes "fb{2}.txt", so braces
				// never pile up.
				spawnedName = currentLogName.substring(0, currentLogName.indexOf("{"));
			}
			else
				spawnedName = currentLogName;
		}

		// A spawn-log's name always ends with "{#}.txt"
		spawnedName += "{" + m_lCurrentSubLogNum++ + "}.txt";

		return spawnedName;
	}

	@Override
	protected void flush()
	{

		// The Runnable goes through AsyncTask's static execute, so this method returns before the
		// writer is flushed.
		runThis.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Object lockObject = new Object();
				if (ready && isOpen)
				{
					synchronized (lockObject)
					{
						try
						{
							m_logWriter.flush();
						}
						catch (IOException e)
						{
							// A failed flush stops all further writing through this channel.
							isOpen = false;
							ready = false;
							if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
								RMLogger.getInstance().logForAllChannelsButMe(this, "IO Exception while writing to the log file " + m_logFile.getAbsolutePath() + " with the message : " + e.getMessage(), RMLogger.DEBUG_CAT_WARN);
						}

					}
				}
			}
		});
	}

	@Override
	protected void close()
	{

		runThis.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Only the first close does the work; any later call finds isOpen already false.
				if (isOpen)
				{
					try
					{
						flush();

						m_logWriter.close();
						isOpen = false;
						ready = false;

						// The refresher is optional and is given the file that was just closed.
						if (m_FileRefresher != null)
						{
							m_FileRefresher.refresh(m_logFile);
						}
					}
					catch (IOException e)
					{
						isOpen = false;
						ready = false;
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
							RMLogger.getInstance().logForAllChannelsButMe(this, "IO Exception while closing the log file with the message : " + e.getMessage(), RMLogger.DEBUG_CAT_WARN);
					}
				}	
			}
		});
	}

	private class runThis extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... voids)
		{
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
		}
	}

	@Override
	protected String getPathToLogFolder()
	{
		// Reads the parent folder of the current file, which is null between closeLogFile and the
		// assignment of the next file.
		return this.m_logFile.getParent();
	}

	@Override
	protected ArrayList<String> getPathsToLogFoldersFromOtherPgms()
	{
		return this.m_OtherPgmsLogFilesPaths;
	}
}
