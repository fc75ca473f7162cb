package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.platform.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Buffers debug messages, forwards them to an observer and writes them to a
 * rotating set of debug files.
 */
public class Debugger extends Debug {

	private static final String TAG = "Debugger";

	/** Used as the prefix of the debug file names. */
	private static final String DEBUG_FILENAME_PREFIX = "debug-";
	/** Initial capacity of each message StringBuffer. */
	private static final int BUFFER_LENGTH = 256;
	/** Number of buffered messages to write to the file after. */
	private static final int BUFFER_FLUSH_SIZE = 10;
	/** Format of the date/time prepended to each log message. */
	private static final String TIMESTAMP_FORMAT = "MM-dd HH:mm:ss.SSS z";

	public static final int DEFAULT_maxDebugFiles = 6; // Max number of debug files

	/**
	 * Rotation threshold in bytes: 1,000,000, not 1,048,576.
	 */
	private static final long DEFAULT_maxFileSize = 1 * 1000 * 1000;

	private String directory = null; // The directory where files are written.
	private int nextDebugFileNum = 0; // The current file number
	private PrintStream fout = null; // The current output stream of messages
	private File currentDebugFile = null;
	private Observer observer;

	/**
	 * Must be above zero, because slot numbers are taken modulo this value.
	 */
	private int maxDebugFiles;
	private long maxFileSize;

	private long lastLogTime = 0L;

	/** Length of time before rotating logs to a new file. */
	private static final long LOG_ROTATION_DURATION = 24 * 60 * 60 * 1000;

	/**
	 * Static, so messages still buffered when create() replaces the instance are written to the
	 * new instance's file.
	 */
	private static List<StringBuffer> buffers = new LinkedList<StringBuffer>();

	/** The formatter used for converting timestamps into strings. */
	private static final SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT,
			Locale.US);

	private Debugger(final String directory, final Observer obs,
			final int maxDebugFiles, final long maxFileSize) {

		// The observer is used without a null check from here on, so obs must not be null.
		this.observer = obs;
		this.directory = directory;
		this.maxDebugFiles = maxDebugFiles;
		this.maxFileSize = maxFileSize;

		// Returns before any file is opened, leaving fout null until flush() calls openNewFile().
		if (directory == null) {
			w(TAG, "Fail directory null");
			return;
		}

		// make sure the directory for the logs exists.
		final File dir = new File(directory);
		dir.mkdirs();
		if (!dir.exists())
			w(TAG, "Fail invalid directory");

		// Determine the next file number to use.
		final boolean append = determineStartingFileNum();
		openNewFile(append);
	}

	public static void create(String directory, final Observer obs) {
		create(directory, obs, DEFAULT_maxDebugFiles,
				DEFAULT_maxFileSize);
	}

	public static void create(String directory, final Observer obs,
			final int _maxDebugFiles, final long _maxFileSize) {
		// Close the file of the previous instance, if any
		Debugger d = getInstance();
		// Closing first means only the newest instance holds an open debug file.
		if (d != null)
			d.closeFile();

		out = new Debugger(directory, obs, _maxDebugFiles, _maxFileSize);

		// enable all debug levels
		setFilter(0xff);
	}

	public static Debugger getInstance() {
		return (Debugger) out;
	}

	// ----------------------------------------------------------------------------
	// PRIVATE DEBUG FILE METHODS
	// ----------------------------------------------------------------------------
	private boolean determineStartingFileNum() {
		long newestTimestamp = Long.MIN_VALUE;
		int newestFileNum = -1;
		long sizeOfNewest = 0L;
		// Missing files report lastModified 0 and length 0. With no existing files, slot 0 wins
		// because the strict > keeps the lowest index on ties, and it is appended to.
		for (int i = 0; i < maxDebugFiles; i++) {
			final File debugFile = getDebugFile(i);
			if (debugFile != null) {
				final long curTimestamp = debugFile.lastModified();
				if (curTimestamp > newestTimestamp) {
					newestTimestamp = curTimestamp;
					newestFileNum = i;
					sizeOfNewest = debugFile.length();
				}
			}
		}
		if (newestFileNum != -1)
			nextDebugFileNum = newestFileNum;

		// determine file size and set flag (caller picks if need new file)
		final boolean needNewFile = sizeOfNewest > maxFileSize;
		// For example, with 6 files, if slot 3 is newest at 1,200,000 bytes, writing starts at
		// slot 4 and overwrites it.
		if (needNewFile)
			nextDebugFileNum = (nextDebugFileNum + 1) % maxDebugFiles;

		// caller to indicate to append (versus overwrite)
		final boolean append = !needNewFile;
		return append;
	}

	/** Returns the directory where the debug files live. */
	public String getDebugDirectory() {
		return directory;
	}

	/**
	 * Returns the full file path for a given file number.
	 *
	 * @param fileNumber
	 *            the file number.
	 */
	public String getDebugFileName(final int fileNumber) {
		// For example, directory "/logs" and number 3 give "/logs/debug-3".
		return directory + "/" + DEBUG_FILENAME_PREFIX + Integer.toString(fileNumber);
	}

	/**
	 * Returns the file for a given file number.
	 *
	 * @param fileNumber
	 *            the file number
	 */
	public File getDebugFile(final int fileNumber) {
		return new File(getDebugFileName(fileNumber));
	}

	/** Returns the maximum number of debug files that are maintained. */
	public int getMaxDebugFiles() {
		return maxDebugFiles;
	}

	/**
	 * Creates the next file to write debug statements to.
	 */
	private synchronized void openNewFile(final boolean append) {
		observer.i(TAG, "openNewFile: " + nextDebugFileNum
				+ ", append: " + append);

		currentDebugFile = getDebugFile(nextDebugFileNum);
		try {
			if (fout != null)
				fout.close();
			fout = null;
			fout = new PrintStream(new FileOutputStream(currentDebugFile, append));
			// Rotation age is measured from when the file was opened, not from the last write.
			lastLogTime = System.currentTimeMillis();
			// Advanced only after a successful open, so this names the slot for the next rotation.
			// A failed open retries the same slot.
			nextDebugFileNum = (nextDebugFileNum + 1) % maxDebugFiles;
		} catch (final FileNotFoundException ex) {
			observer.e("DEBUGGER", "FAILURE OPENING NEW FILE: "
					+ currentDebugFile);
		}
	}

	/** Closes the open file. */
	private synchronized void closeFile() {
		if (fout != null) {
			fout.close();
			fout = null;
		}
	}

	// ----------------------------------------------------------------------------
	// OVERRIDES
	// ----------------------------------------------------------------------------
	@Override
	protected synchronized void output(final int level, StringBuffer x) {
		try {
			x.insert(0, getTime() + ": ");
		} catch (final StringIndexOutOfBoundsException ex) {
			observer.w(TAG, "Failed to insert time into message: "
					+ BUFFER_LENGTH + ": " + x.length() + ": " + x);
		}

		// Levels ERROR, STATE and EXCEPTION map to error, WARN to warning and DEBUG to info. Any
		// other level is written only to the file.
		switch (level) {
		case ERROR:
		case STATE:
			observer.e("ESCHAT", x.toString());
			break;
		case WARN:
			observer.w("ESCHAT", x.toString());
			break;
		case DEBUG:
			observer.i("ESCHAT", x.toString());
			break;
		case EXCEPTION:
			observer.e("ESCHAT", x.toString());
			break;
		}

		// Add the message to our StringBuffer before checking for a flush.
		buffers.add(x);
		// Write to the debug file if we've reached the limit on buffered
		// messages.
		if (buffers.size() >= BUFFER_FLUSH_SIZE)
			flush();
	}

	@Override
	protected synchronized void exception(final int level,
			StringBuffer x, Throwable t) {
		// Exceptions go only to the observer. They are not buffered or written to the debug file.
		observer.exception(
				"ESCHAT",
				x != null ? x.toString() : null,
				t);
	}

	public synchronized void flush() {

		// A new file overwrites the oldest slot in the ring. Size is checked before writing, so a
		// file can exceed maxFileSize by one batch.
		if (fout == null || currentDebugFile == null
				|| System.currentTimeMillis() - lastLogTime > LOG_ROTATION_DURATION
				|| currentDebugFile.length() > maxFileSize) {

			openNewFile(false); // overwrite contents
		}

		// Write all of the buffered messages to the current file, then
		// flush it. Then clear the old StringBuffers from the list.
		if (fout != null) {
			for (int i = 0, size = buffers.size(); i < size; i++) {
				try {
					fout.append(buffers.get(i).toString());
					fout.append("\n");
				} catch (final Exception e) {
				}
			}
			fout.flush();

		} else
			observer.e("DEBUGGER", "FLUSH FAILURE. CLEARING BUFFERS");
		// Cleared even when no file could be written, so those messages are dropped rather than
		// kept growing.
		buffers.clear();
	}

	@Override
	protected synchronized StringBuffer allocateStringBuffer() {
		return new StringBuffer(BUFFER_LENGTH);
	}

	// -----------------------------------------------------------------
	// UTILITY METHODS.
	// -----------------------------------------------------------------
	public static String getTime() {
		return sdf.format(Calendar.getInstance().getTime());
	}

	public static void i(final String caller, final String param) {
		debug7(DEBUG, caller, " ", param, null, null, null, null, null);
	}

	public static void e(final String caller, final String param) {
		debug7(ERROR, caller, " ", param, null, null, null, null, null);
	}

	public static void e(final String caller, final String param,
			final Exception exp) {
		debug7(ERROR, caller, " ", param, " ", exp, null, null, null);
		// Only the error variant also prints the stack trace to standard error.
		exp.printStackTrace();
	}

	public static void w(final String caller, final String param) {
		debug7(WARN, caller, " ", param, null, null, null, null, null);
	}

	public static void w(final String caller, final String param,
			final Exception exp) {
		debug7(WARN, caller, " ", param, " ", exp, null, null, null);
	}

	/**
	 * A client implementation of this interface is responsible for writing lower
	 * level debug messages.
	 *
	 */
	public interface Observer {

		void i(String tag, String msg);

		void e(String tag, String msg);

		void exception(String tag, String msg, Throwable t);

		void w(final String tag, final String msg);
	}
}
