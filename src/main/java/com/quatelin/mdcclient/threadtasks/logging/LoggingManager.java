/*
 * Routes debug messages by their type bits: a message whose bits all lie in the echo mask is sent
 * to the outbound message manager as a debug echo, and one whose bits all lie in the write-to-file
 * mask is queued for the log file. Queued messages wait in a pending queue until their byte total
 * reaches BUFFER_CAP, TIME_THRESHOLD has passed since the last flush, or flush was requested. They
 * are then moved to a write queue and the writer thread is woken to drain it through
 * getNextElement into the timestamped log file. Both Vectors are shared with the writer thread and
 * guarded by synchronizing on them.
 */
package com.quatelin.mdcclient.threadtasks.logging;

import android.os.Environment;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.anchor.RMMobile;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.TimeSensitiveMessage;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.DebugEchoMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

public class LoggingManager {

	/**
	 * Byte total, summed from getSize, that triggers a flush; the writer thread also treats a
	 * write queue at or above this total as full and skips waiting.
	 */
	private static final int BUFFER_CAP = 2048;
	/**
	 * With m_LastNotify starting at 0, the first message queued for the file flushes at once,
	 * since the current time minus 0 far exceeds 10000 ms.
	 */
	private static final long TIME_THRESHOLD = 10000;

	private File m_LogFile;
	private Vector<TimeSensitiveMessage> m_LogQueue;
	private Vector<TimeSensitiveMessage> m_WriteQueue;
	private LoggingWriterThread m_LoggingThread;
	/**
	 * Only resetQueueSize, called by the writer after each wake, and deleteLogFile zero this;
	 * flushLogs does not. Until the writer resets it, every enqueue after the total reaches
	 * BUFFER_CAP flushes again.
	 */
	private int m_QueueSize;
	private long m_LastNotify;
	/**
	 * Set by flush and never cleared, so after flush every message written to file is flushed as
	 * soon as it is queued.
	 */
	private boolean m_FlushLogs;
	private Process m_AdbExecutor;

	private MainAnchorPoint m_AnchorPt;

	public LoggingManager (MainAnchorPoint anchor) {

		m_LogQueue = new Vector<>();
		m_WriteQueue = new Vector<>();

		m_QueueSize = 0;
		m_LastNotify = 0;

		m_FlushLogs = false;

		m_AdbExecutor = null;

		m_AnchorPt = anchor;
		// The writer creates a log itself if it finds none, as happens after deleteLogFile clears
		// the file.
		createLog();
		startLoggingWriterThread();
	}

	public LoggingWriterThread startLoggingWriterThread() {
		m_LoggingThread = new LoggingWriterThread(m_AnchorPt, this);
		m_LoggingThread.start();

		return m_LoggingThread;
	}

	/**
	 * terminate only clears the running flag, so a writer blocked in wait() stays there until the
	 * next notify.
	 */
	public void stopLoggingWriterThread() {
		if(m_LoggingThread != null)
			m_LoggingThread.terminate();
	}

	public void enqueueMessageToLog(TimeSensitiveMessage msg) {
        // The field is not cleared when the writer is stopped, so a stopped writer is not
        // restarted here.
        if(m_LoggingThread == null) {
            startLoggingWriterThread();
        }

		// Echo only when every bit of the type is set in the echo mask; types MSG_INCOMING,
		// MSG_OUTGOING and FLOW are never echoed.
		if( ( (msg.getType() & m_AnchorPt.getConfigData().getDbgEchoBits() ) == msg.getType()) //check to see if we need to echo the message
				&& msg.getType() != RMLogger.DEBUG_CAT_MSG_INCOMING
				&& msg.getType() != RMLogger.DEBUG_CAT_MSG_OUTGOING
				&& msg.getType() != RMLogger.DEBUG_CAT_FLOW) {

			echoRMGate(msg);
		}

		// Same all-bits test: a type of 0x5 is written with a mask of 0x7 but dropped with a mask
		// of 0x4.
		if( (msg.getType() & m_AnchorPt.getConfigData().getDbgWrite2FileBits() ) != msg.getType()) { //check to see if we need to write this to the file
			return;
		}

		synchronized (m_LogQueue) {
			m_LogQueue.add(msg);
		}
		// Three 700-byte messages give 2100 after the third, which reaches 2048 and flushes.
		m_QueueSize += msg.getSize();

		if(m_QueueSize >= BUFFER_CAP
				|| ( System.currentTimeMillis() - m_LastNotify > TIME_THRESHOLD 
				&& (m_LogQueue.size() > 0 || m_WriteQueue.size() > 0) )
				|| m_FlushLogs) {

			flushLogs();
		}
	}

	public void grabAdbLog(){
		System.out.println("DEBUG_ADB bit is on! ");
		try {
			if(m_LogFile == null)
				createLog();

			// logcat is started once; later calls do nothing while the process reference is held,
			// and flush destroys it without clearing the reference.
			if(m_AdbExecutor == null) {
				System.out.println("starting process to capture logcat -d");
				m_AdbExecutor = Runtime.getRuntime().exec("logcat -f " + m_LogFile.getAbsolutePath());
			}

		} catch (IOException e) {
			if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
					RMLogger.getInstance().log(this, "IOException grabbing ADB log: \n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_WARN);
		}
	}

	public boolean isWriteQueueEmpty() { return m_WriteQueue.isEmpty(); }

	public File getLogFile() { return m_LogFile; }

	//creates log in external directory if it is mounted, otherwise in the local files directory
	public void createLog() {

		if(m_LogFile != null) {
			System.out.println("Log file is already created.");
			return;
		}

		String logFileName, logDir;

		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so the +1 yields 01 to 12; Locale.US keeps the digits
		// ASCII.
		logFileName = String.format(Locale.US, "%04d-%02d-%02d_%02d-%02d-%02d_rmmobile-log.txt",
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));

        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            System.out.println("log files are stored in the external storage");
			// Yes external storage is available!!, create log dir
			logDir = MainAnchorPoint.getExternalLogDir();
            if(!(new File(logDir).exists())) {
                System.out.println("creating directory as it doesn't exist");
                // mkdir creates only the last directory level, and its result is ignored.
                new File(logDir).mkdir();
            }
        } else {
            // external storage not available, log files go to local files directory
            System.out.println("log files are stored in the local files directory");
            logDir = "" + RMMobile.getInstance().getAndroidActivity().getApplicationContext().getFilesDir();
        }

		// Stores complete file path of current log dir so it can be accessed throughout the program
		m_AnchorPt.setLogDir(logDir);
		m_LogFile = new File(logDir, logFileName);

		//if the logFileName has already been created for some reason, then don't do anything to it and disregard
		boolean created = false;
		try {
			// createNewFile returns false when the file exists, so an existing file is kept and
			// later writes append to it.
			created = m_LogFile.createNewFile();
		} catch (IOException ioe){
			ioe.printStackTrace();
		}
		System.out.println("logFile named: " + logFileName + " created in the dir: " + logDir + "; created=" + created);
	}


	/**
	 * Failures to queue the echo are caught here, so echoing never throws to the caller of
	 * enqueueMessageToLog.
	 */
	private void echoRMGate(TimeSensitiveMessage msg) {
		try {

            System.out.println("need to echo - ");
			DebugEchoMessage echoDebugMsg = new DebugEchoMessage(
					m_AnchorPt,
					new HeaderInfo(m_AnchorPt.getConfigData().getDeviceID(),
                            MessageFormatter.DEBUGECHO,
							MessageFormatter.getNextMessageTag(),
                            false),
                    msg.getDebugInfo());

            System.out.println("debugmsg created, about to enqueue it in outbound queue.");
			// Before the outbound manager exists, echoes are dropped.
			if (m_AnchorPt.getOutboundMsgMgr() != null) {
				if (!m_AnchorPt.getOutboundMsgMgr().enqueueOutboundMsg(echoDebugMsg, false)) {
					throw new WirelessClientException("Unable to queue outbound message.");
				}
			} else{
				if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
					RMLogger.getInstance().log(this, "OBMgrInstance is not set; can't echo", RMLogger.DEBUG_CAT_FLOW);
			}
		} catch (WirelessClientException e) {
		    System.out.println("echoRMGate - WirelessClientException:\n" + UsefulTools.getExceptionStackTrace(e) + e.toString());
		}
	}

	private void flushLogs() {
		// The copy and the clear happen under one lock, so no message can be added between them
		// and lost. Locks are taken in the order m_LogQueue then m_WriteQueue.
		synchronized(m_LogQueue) {
			if(m_LogQueue.size() > 0) {
				synchronized(m_WriteQueue) {

					m_WriteQueue.addAll(m_LogQueue);
				}
			}
			if(m_WriteQueue.size() > 0) {
				// notifyAll requires holding the thread's monitor, the same object the writer
				// waits on.
				synchronized(m_LoggingThread) {
					m_LoggingThread.notifyAll();
				}
			}
			m_LastNotify = System.currentTimeMillis();
			m_LogQueue.removeAllElements();
		}
	}

	public boolean isWriteQueueFull() {
		synchronized(m_WriteQueue) {
			int size = 0;
			for(TimeSensitiveMessage tsm : m_WriteQueue) {
				size += tsm.getSize();
			}

			return size >= BUFFER_CAP;
		}
	}

	public void resetQueueSize() {
		m_QueueSize = 0;
	}

	public TimeSensitiveMessage getNextElement() {
		synchronized(m_WriteQueue) {
			// Throws on an empty queue; the writer checks isWriteQueueEmpty before each call.
			return m_WriteQueue.remove(0);
		}
	}

    public void flush() {

		m_FlushLogs = true;
		flushLogs();

		if(m_AdbExecutor != null)
			m_AdbExecutor.destroy();
    }

    public void deleteLogFile() {

		// A null file means it was already deleted.
		if(m_LogFile == null) {
			System.out.println("Log file is null. Nothing to delete.");
			return;
		}

        System.out.println("Deleting log file: " + m_LogFile.getAbsolutePath());

        synchronized(m_LogQueue) {
			m_LogQueue.removeAllElements();
			m_QueueSize = 0;
		}

		synchronized(m_WriteQueue) {
			m_WriteQueue.removeAllElements();
		}

        boolean successfullyDeleted;

        //get writer lock out of Logging Thread if logging thread exists.
        Object lock = new Object();
        // With no writer thread, a fresh local object is locked, so the delete just runs.
        if(m_LoggingThread != null) {
            lock = m_LoggingThread.getBufferedWriterLock();
        }

        //if thread is running, synch on that object so the writing thread won't delete it
        synchronized (lock) {

            successfullyDeleted = m_LogFile.delete();
        }

        if(!successfullyDeleted) {
            System.out.println("Failed to delete the log file");
        } else {
            System.out.println("Deleted the log file.");
            // Clearing the field lets createLog, or the writer through writeToFile, make a new
            // timestamped file.
            m_LogFile = null;
        }
    }
}
