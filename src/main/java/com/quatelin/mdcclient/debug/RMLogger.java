package com.quatelin.mdcclient.debug;

import android.app.Activity;
import android.widget.Toast;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.anchor.RMMobile;
import com.quatelin.mdcclient.framework.extensions.ExtensionLoggerInterface;
import com.quatelin.mdcclient.lib.objects.TimeSensitiveMessage;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.threadtasks.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The application logger. A message is logged when its category is on in the log flags (the
 * config debug bits). It goes to every registered debug channel that accepts its level, and to
 * the buffered log file / server echo of the LoggingManager once one is set.
 */
public class RMLogger implements ExtensionLoggerInterface
{
	/** Category of the "call flow" shorthand cf(). */
	public static final long DEBUG_CAT_CALL_FLOW = 0x1L;
	public static final long DEBUG_CAT_PTT = 0x4000000000L;

	private static final long DEFAULT_LOG_FLAGS = DEBUG_CAT_INFO | DEBUG_CAT_WARN | DEBUG_CAT_ERROR;

	private static RMLogger m_Instance;

	private volatile long m_LogFlags = DEFAULT_LOG_FLAGS;
	private final Map<String, AbstractDebugChannel> m_Channels = new LinkedHashMap<String, AbstractDebugChannel>();
	private volatile LoggingManager m_LoggingManager;
	private final ThreadLocal<Boolean> m_InLoggingManager = new ThreadLocal<Boolean>();

	private RMLogger()
	{
	}

	public static synchronized RMLogger getInstance()
	{
		if (m_Instance == null)
		{
			m_Instance = new RMLogger();
		}
		return m_Instance;
	}

	/**
	 * The enabled categories: the config debug bits.
	 */
	@Override
	public long getLogFlags()
	{
		return m_LogFlags;
	}

	/**
	 * Set by ConfigData whenever its debug bits change.
	 */
	public void setLogFlags(long flags)
	{
		m_LogFlags = flags;
	}

	/**
	 * Gives the message to every channel that accepts the level, and to the LoggingManager.
	 */
	@Override
	public void log(Object caller, String msg, long level)
	{
		logToChannels(caller, msg, level, null);
		logToManager(caller, msg, level);
	}

	/**
	 * As log, but skips the channel that calls (it would log its own message again).
	 */
	public void logForAllChannelsButMe(Object channel, String msg, long level)
	{
		logToChannels(channel, msg, level, channel);
		logToManager(channel, msg, level);
	}

	/**
	 * Logs, and when DEBUG_CAT_TOAST_GPS is on also shows the text as an Android toast.
	 */
	public void logDebugToast(Object caller, final String msg, long level)
	{
		if ((m_LogFlags & level) != 0)
		{
			log(caller, msg, level);
		}
		if ((m_LogFlags & DEBUG_CAT_TOAST_GPS) != 0 && RMMobile.getInstance() != null)
		{
			final Activity activity = RMMobile.getInstance().getAndroidActivity();
			if (activity != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	public void cf(Object caller, String msg)
	{
		logIfOn(caller, msg, DEBUG_CAT_CALL_FLOW);
	}

	public void i(Object caller, String msg)
	{
		logIfOn(caller, msg, DEBUG_CAT_INFO);
	}

	public void w(Object caller, String msg)
	{
		logIfOn(caller, msg, DEBUG_CAT_WARN);
	}

	public void e(Object caller, String msg)
	{
		logIfOn(caller, msg, DEBUG_CAT_ERROR);
	}

	public void f(Object caller, String msg)
	{
		logIfOn(caller, msg, DEBUG_CAT_FLOW);
	}

	public void g(Object caller, String msg)
	{
		logIfOn(caller, msg, DEBUG_CAT_GPS);
	}

	public void mi(Object caller, String msg)
	{
		logIfOn(caller, msg, DEBUG_CAT_MSG_INCOMING);
	}

	public void mo(Object caller, String msg)
	{
		logIfOn(caller, msg, DEBUG_CAT_MSG_OUTGOING);
	}

	public void u(Object caller, String msg)
	{
		logIfOn(caller, msg, DEBUG_CAT_UI);
	}

	public void ta(Object caller, String msg)
	{
		logIfOn(caller, msg, DEBUG_CAT_TARGET_ANALYSIS);
	}

	public void ptt(Object caller, String msg)
	{
		logIfOn(caller, msg, DEBUG_CAT_PTT);
	}

	/**
	 * Catastrophic messages are always logged.
	 */
	public void c(Object caller, String msg)
	{
		log(caller, msg, DEBUG_CAT_CATASTROPHIC);
	}

	/**
	 * Adds the channel under the name, closing a different channel registered under it before.
	 */
	public void registerChannel(String name, AbstractDebugChannel channel)
	{
		AbstractDebugChannel old;
		synchronized (m_Channels)
		{
			old = m_Channels.put(name, channel);
		}
		if (old != null && old != channel)
		{
			old.close();
		}
	}

	/**
	 * The LoggingManager that writes the buffered log file and echoes to the server.
	 */
	public void setLoggingManager(LoggingManager manager)
	{
		m_LoggingManager = manager;
	}

	/**
	 * Pushes everything still buffered to the channels' outputs and the log file.
	 */
	public void flush()
	{
		for (AbstractDebugChannel channel : getChannels())
		{
			channel.flush();
		}
		LoggingManager manager = m_LoggingManager;
		if (manager != null)
		{
			manager.flush();
		}
	}

	/**
	 * The logger clock: the server-synchronized time once the time is synchronized (until then
	 * AppClock has no offset and gives the device time).
	 */
	public long getTime()
	{
		return AppClock.getCurrentMiliseconds();
	}

	/**
	 * Date and time usable in a file name, e.g. 2026-12-15_21-05-54.
	 */
	public String getFormattedDateTime()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
		return format.format(new Date(getTime()));
	}

	/**
	 * The time zone the channels stamp their lines in: the device's zone.
	 */
	public String getLogTimeStampZoneStringID()
	{
		return TimeZone.getDefault().getID();
	}

	/**
	 * The log folders of the registered channels.
	 */
	public ArrayList<String> getLogFilePaths()
	{
		ArrayList<String> paths = new ArrayList<String>();
		for (AbstractDebugChannel channel : getChannels())
		{
			String path = channel.getPathToLogFolder();
			if (path != null && !paths.contains(path))
			{
				paths.add(path);
			}
		}
		return paths;
	}

	/**
	 * The log folders of other programs that the registered channels know about.
	 */
	public ArrayList<String> getLogFilePathsOfOtherProgms()
	{
		ArrayList<String> paths = new ArrayList<String>();
		for (AbstractDebugChannel channel : getChannels())
		{
			ArrayList<String> others = channel.getPathsToLogFoldersFromOtherPgms();
			if (others == null)
			{
				continue;
			}
			for (String path : others)
			{
				if (path != null && !paths.contains(path))
				{
					paths.add(path);
				}
			}
		}
		return paths;
	}

	/**
	 * Runs "top -n 1" and records its output in a file in the log folder. Returns the file's path,
	 * or the output itself when there is no log folder to write to.
	 */
	public static String captureTOPoutput()
	{
		StringBuilder output = new StringBuilder();
		try
		{
			Process process = Runtime.getRuntime().exec(new String[] { "top", "-n", "1" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					output.append(line).append('\n');
				}
				process.waitFor();
			}
			finally
			{
				process.destroy();
				reader.close();
				process.getErrorStream().close();
				process.getOutputStream().close();
			}
		}
		catch (IOException e)
		{
			return "top could not be run: " + e.getMessage();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return "interrupted while running top: " + output;
		}

		String logDir = MainAnchorPoint.getAnchor().getLogDir();
		if (logDir == null)
		{
			return output.toString();
		}
		File file = new File(logDir, getInstance().getFormattedDateTime() + "_top.txt");
		try
		{
			FileWriter writer = new FileWriter(file);
			try
			{
				writer.write(output.toString());
			}
			finally
			{
				writer.close();
			}
		}
		catch (IOException e)
		{
			return output.toString();
		}
		return file.getAbsolutePath();
	}

	private void logIfOn(Object caller, String msg, long level)
	{
		if ((m_LogFlags & level) != 0)
		{
			log(caller, msg, level);
		}
	}

	private AbstractDebugChannel[] getChannels()
	{
		synchronized (m_Channels)
		{
			return m_Channels.values().toArray(new AbstractDebugChannel[0]);
		}
	}

	private void logToChannels(Object caller, String msg, long level, Object skip)
	{
		long time = getTime();
		for (AbstractDebugChannel channel : getChannels())
		{
			if (channel == skip)
			{
				continue;
			}
			if (caller instanceof Class)
			{
				if (channel.interestedInLogging((Class) caller, level))
				{
					channel.log((Class) caller, msg, level, time);
				}
			}
			else if (caller instanceof String)
			{
				if (channel.interestedInLogging((String) caller, level))
				{
					channel.log((String) caller, msg, level, time);
				}
			}
			else if (caller != null)
			{
				if (channel.interestedInLogging(caller, level))
				{
					channel.log(caller, msg, level, time);
				}
			}
		}
	}

	/**
	 * Queues the message for the log file and the server echo. A message logged while this thread
	 * is already inside the LoggingManager (e.g. by the echo's outbound queue) is not queued again.
	 */
	private void logToManager(Object caller, String msg, long level)
	{
		LoggingManager manager = m_LoggingManager;
		if (manager == null || Boolean.TRUE.equals(m_InLoggingManager.get()))
		{
			return;
		}
		m_InLoggingManager.set(Boolean.TRUE);
		try
		{
			manager.enqueueMessageToLog(new TimeSensitiveMessage(level, getSourceName(caller), msg == null ? "null" : msg));
		}
		finally
		{
			m_InLoggingManager.set(Boolean.FALSE);
		}
	}

	private static String getSourceName(Object caller)
	{
		if (caller instanceof Class)
		{
			return ((Class) caller).getSimpleName();
		}
		if (caller instanceof String)
		{
			return (String) caller;
		}
		if (caller == null)
		{
			return "null";
		}
		return caller.getClass().getSimpleName();
	}
}
