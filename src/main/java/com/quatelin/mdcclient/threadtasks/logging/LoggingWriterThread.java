package com.quatelin.mdcclient.threadtasks.logging;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.UsefulTools;

import java.io.FileWriter;
import java.io.IOException;

public class LoggingWriterThread extends Thread {
	
	private final static int MAX_WRITE = 8 * 1024; // 8 KB
	
	private LoggingManager m_Manager;
	private volatile boolean m_isRunning;
    private Object bufferedWriterLock = new Object();

	
	public LoggingWriterThread(MainAnchorPoint anchor, LoggingManager manager) {
		
		m_Manager = manager;
		setName(this.getClass().getSimpleName());
	}

	@Override
	public void run() {
		
		m_isRunning = true;
		
		while(m_isRunning) {
			
			//wait() until something is written to the log thread and then have it start this method
			if(m_Manager.isWriteQueueEmpty() || !m_Manager.isWriteQueueFull()) {
				synchronized(this) {
					try {
						wait();
						// Also runs after an interrupt or a spurious wake, so the manager's
						// counter restarts from zero either way.
						m_Manager.resetQueueSize();
					} catch(IllegalMonitorStateException e) {
						if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_MSG_OUTGOING) != 0)
								RMLogger.getInstance().log(this, "got IllegalMonitorStateException on wait:\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_MSG_OUTGOING);
					} catch(InterruptedException e) {
						if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_MSG_OUTGOING) != 0)
								RMLogger.getInstance().log(this, "got InterruptedException on wait:\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_MSG_OUTGOING);
					}
				}
			}
			
			// Held for both drain and write so deleteLogFile cannot remove the file between them.
			synchronized (bufferedWriterLock) {

				StringBuilder toWrite = new StringBuilder();

				//build up string to write instead of constantly overwriting the buffered writer
				while(	!m_Manager.isWriteQueueEmpty()
						&& toWrite.length() < MAX_WRITE) {

					toWrite.append(m_Manager.getNextElement().getFormattedMessage());
					toWrite.append('\n');
				}

				if(toWrite.length() > 0)
					writeToFile(toWrite);
			}
			
			yield();
		}
	}
	
	/**
	 * A thread parked in wait() sees this only after its next notify.
	 */
	public void terminate() {
		m_isRunning = false;
	}

	private boolean writeToFile(StringBuilder toWrite) { 
		
		FileWriter fileWriter = null;
		boolean success = true;

		try {
			//if the log doesn't already exist then create one
			if(m_Manager.getLogFile() == null) {
				m_Manager.createLog();
			}

			//opens FileWriter in append mode and writes the string to the referenced log file
			fileWriter = new FileWriter(m_Manager.getLogFile(), true);
			fileWriter.append(toWrite.toString());

		} catch (IOException ioe){
			ioe.printStackTrace();
			success = false;
		} finally {
			if(fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					success = false;
					if( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
							RMLogger.getInstance().log(this, "Exception thrown while closing fileWriter\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
				}
			}
		}

		return success;

	}

	/*
	* Used to get the lock from this object to make sure that if the thread is running in the old log
	*  and it is deleted than it doesn't create and write an empty file into the app. The main thread
	*  will be blocked using this lock while it deletes the old log file and it will not be written to.
	 */
	Object getBufferedWriterLock() {
		return bufferedWriterLock;
	}

}
