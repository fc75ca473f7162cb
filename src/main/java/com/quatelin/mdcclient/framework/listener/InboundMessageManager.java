package com.quatelin.mdcclient.framework.listener;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.EchoDebugIgnore;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.extensions.msginterceptor.ReceiveFromRMGateInterface2;
import com.quatelin.mdcclient.lib.objects.Deque;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.AbstractMessage;

import java.io.UnsupportedEncodingException;

// SERVICES: Responsible for starting, stoping, and creating InboundMessageListener
//			 and InboundMessageHandler threads. In addition the IBMessageManager maintains
//			 the inbound message queue. 

public class InboundMessageManager implements EchoDebugIgnore, ReceiveFromRMGateInterface2 {

	/**
	 * Static, so listener status is shared by every manager instance and is set through the static
	 * setter.
	 */
	private static boolean m_InboundMessageListenerStatus = false;
	private static String m_InboundMessageListenerStatusMsg = "";
	private long m_TimeLastMsgHandler;
	private long m_TimeLastMsgListener;
	private InboundMessageListener m_InboundMessageListener = null;
	private InboundMessageHandler m_InboundMessageHandler = null;
	private MainAnchorPoint m_AnchorPt = null;
	private Deque<String> m_InboundQueue;
	private RMLogger logger = null;
	/**
	 * A separate monitor from this. enqueueInboundMsg holds this while it notifies on m_Lock, and
	 * receive waits only on m_Lock.
	 */
	private Object m_Lock;

	public InboundMessageManager(MainAnchorPoint ap) {
		m_AnchorPt = ap; // store off the anchor point for later
		m_InboundQueue = new Deque<String>();
		logger = RMLogger.getInstance();
		m_Lock = new Object();
		logger.f(this, "New instance of InboundMessageManager.");
	}

	/********************************************************************************
	 * getInboundMessageHandler - returns a reference to the message handler thread
	 */
	public InboundMessageHandler getInboundMessageHandler() {
		// Creates and starts the handler on first use. If creation fails, the field stays null and
		// null is returned.
		if (m_InboundMessageHandler == null) {
			try {
				m_InboundMessageHandler = this.startInboundMessageHandlerThread();
			}
			catch (Exception except) {
				logger.e(this, "Unspecified exception occured constructing the inbound message handler thread");
			}
		}
		return m_InboundMessageHandler;

	}

	/********************************************************************************
	 * startInboundMessageListenerThread - starts the background thread responsible for gathering inbound
	 * messages
	 * 
	 */
	public void startInboundMessageListenerThread() throws Exception {
		// Exceptions are logged here and not rethrown, despite the throws clause.
		try {
			logger.f(this, "starting inbound listener thread...");
			if (m_InboundMessageListener == null) {
				m_InboundMessageListener = new InboundMessageListener(m_AnchorPt, this);
			}
			// An instance that is already running is left alone, so repeated calls do not start a
			// second thread.
			if (!m_InboundMessageListener.isAlive())
				m_InboundMessageListener.start();
			logger.f(this, "started inbound listener thread.");
		}
		catch (Exception except) {
			logger.e(this, "caught exception trying to start inbound listener:\n"
					+ UsefulTools.getExceptionStackTrace(except));
		}
	}

	/********************************************************************************
	 * stopInboundMessageListenerThread - stops the background thread responsible for gathering inbound
	 * messages
	 * 
	 */
	public void stopInboundMessageListenerThread() {
		if (m_InboundMessageListener != null) {
			logger.f(this, "stopping inbound listener thread...");
			m_InboundMessageListener.terminate();
			// Dropping the reference makes the next start build a new listener, because a
			// terminated Java Thread cannot be started again.
			m_InboundMessageListener = null;
			logger.f(this, "stopped inbound listener thread.");
		} // end of if
		else {
			logger.e(this, "tried to stop inbound listener thread, but thread was null!");
		}
	}

	/********************************************************************************
	 * startInboundMessageHandlerThread - starts the background thread responsible for processing inbound messages
	 * 
	 */
	public InboundMessageHandler startInboundMessageHandlerThread() throws Exception {
		try {
			logger.f(this, "starting inbound handler thread...");
			if (m_InboundMessageHandler == null) {
				m_InboundMessageHandler = new InboundMessageHandler(m_AnchorPt, this);
			}
			if (!m_InboundMessageHandler.isAlive())
				m_InboundMessageHandler.start();
			logger.f(this, "started inbound handler thread.");
		}
		catch (Exception except) {
			logger.e(this, "caught exception trying to start inbound handler:\n"
					+ UsefulTools.getExceptionStackTrace(except));
		}
		return m_InboundMessageHandler;
	}

	/********************************************************************************
	 * stopInboundMessageHandlerThread - clears the inbound queue and stops the background thread responsible for
	 * processing inbound messages
	 * 
	 */
	public void stopInboundMessageHandlerThread() {
		// The queue is cleared before the handler stops, so messages still pending are dropped.
		m_InboundQueue.clear();
		if (m_InboundMessageHandler != null) {
			logger.f(this, "stopping inbound handler thread...");
			m_InboundMessageHandler.terminate();
			// Dropping the reference makes the next start build a new handler, because a
			// terminated Java Thread cannot be started again.
			m_InboundMessageHandler = null;
			logger.f(this, "stopped inbound handler thread.");
		} // end of if
		else {
			logger.e(this, "tried to stop inbound handler thread, but thread was null!");
		}
	}

	/********************************************************************************
	 * restartInboundMessageListenerThread - restarts the Listener thread
	 * 
	 */
	public void restartInboundMessageListenerThread() throws Exception {
		if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_MSG_INCOMING) != 0) {
			logger.log(this, "resetIBMsgListener->about to stopIBListenerThrd", RMLogger.DEBUG_CAT_MSG_INCOMING);
		}
		stopInboundMessageListenerThread();
		logger.f(this, "About to sleep for 10 sec");
		// This blocks the calling thread for 10 seconds between stop and start.
		Thread.sleep(10000); // 10 seconds
		if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_MSG_INCOMING) != 0) {
			logger.log(this, "resetIBMsgListener->about to startIBListenerThrd", RMLogger.DEBUG_CAT_MSG_INCOMING);
		}
		startInboundMessageListenerThread();
	}

	public void restartInboundMessageHandlerThread() throws Exception {
		logger.f(this, "resetIBMsgHandler->about to stopIBHandlerThrd");
		if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_MSG_INCOMING) != 0) {
			logger.log(this, "resetIBMsgHandler->about to stopIBHandlerThrd", RMLogger.DEBUG_CAT_MSG_INCOMING);
		}
		stopInboundMessageHandlerThread();
		logger.f(this, "About to sleep for 5 sec");
		// Together with the sleep below, this blocks the caller for 6 seconds before the handler
		// restarts.
		Thread.sleep(5000); // 5 seconds
		if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_MSG_INCOMING) != 0) {
			logger.log(this, "resetIBMsgHandler->about to startIBHandlerThrd", RMLogger.DEBUG_CAT_MSG_INCOMING);
		}
		Thread.sleep(1000); // 1 second
		startInboundMessageHandlerThread();
	}

	/********************************************************************************
	 * enqueueInboundMsg - adds an inbound msg to the inbound message queue
	 * 
	 */
	public synchronized int enqueueInboundMsg(String msg) {
		// synchronized serializes producers that append to the shared queue.
		logger.f(this, "Queueing message " + AbstractMessage.getMsgHeader(msg).getMsgTag());
		if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			logger.log(this, "Queueing inbound msg: " + msg, RMLogger.DEBUG_CAT_FLOW);
		}

		m_InboundQueue.append(msg);

		// wake receiver if needed
		synchronized (m_Lock) {
			m_Lock.notifyAll();
		}
		// Always returns 0.
		return 0;
	}

	/********************************************************************************
	 * setTimeLastMsgListener - sets the last time recorded for the inbound message listener
	 * 
	 */
	public void setTimeLastMsgListener(long time) {
		m_TimeLastMsgListener = time;
	}

	/********************************************************************************
	 * getTimeLastMsgListener - gets the last time recorded for the inbound message listener
	 * 
	 */
	public long getTimeLastMsgListener() {
		return m_TimeLastMsgListener;
	}

	/********************************************************************************
	 * setTimeLastMsgHandler - sets the last time recorded for the inbound message handler
	 * 
	 */
	public void setTimeLastMsgHandler(long time) {
		m_TimeLastMsgHandler = time;
	}

	/********************************************************************************
	 * getTimeLastMsgHandler - gets the last time recorded for the inbound message handler
	 * 
	 */
	public long getTimeLastMsgHandler() {
		return m_TimeLastMsgHandler;
	}

	/**
	 * This shows only that a handler object exists, not that its thread is alive.
	 */
	public boolean isHandlerRunning() {
		return (m_InboundMessageHandler != null);
	}

	/********************************************************************************
	 * setInboundmessageListenerStatus - reflects thd availability of the inbound message listener
	 * 
	 */
	public static void setInboundmessageListenerStatus(boolean newStatus, String msg) {
		m_InboundMessageListenerStatus = newStatus;
		m_InboundMessageListenerStatusMsg = msg;
	}

	/********************************************************************************
	 * isListenerRunning - returns availability of the inbound message listener
	 * 
	 */
	public static boolean isListenerRunning() {
		return m_InboundMessageListenerStatus;
	}

	public static String getListenerStatusMessage() {
		return m_InboundMessageListenerStatusMsg;
	}

	/********************************************************************************
	 * isInboundMsgQueueEmpty - returns whether the inbound message queue is empty
	 * 
	 */
	public boolean isInboundMsgQueueEmpty() {
		return m_InboundQueue.isEmpty();
	}

	public int getNumInboundMsgs() {
		return m_InboundQueue.size();
	}

	/**
	 * Starts the listener on first use. It may still return null if creation failed, since that
	 * failure is only logged.
	 */
	public InboundMessageListener getIBListener() throws Exception {
		if (m_InboundMessageListener == null)
			startInboundMessageListenerThread();
		return m_InboundMessageListener;
	}

	/********************************************************************************
	 * receive - waits up to 5 seconds for inbound data and returns the next queued message; never throws, returns
	 * null when nothing was received or an error occurred.
	 * 
	 */
	@Override
	public byte[] receive() {
		try {
			try {
				synchronized (m_Lock) {
					// The wait returns after a notify or after 5000 ms, and the queue is checked
					// in both cases. Messages queued while the last one was handled are taken
					// without waiting.
					if (m_InboundQueue.isEmpty())
						m_Lock.wait(5000);
				} // end of synchronized
			}
			catch (InterruptedException ex) {
				// An interrupt is only logged. Execution falls through to the queue check.
				if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
					logger.log(this, "InterruptedException receive: " + UsefulTools.getExceptionStackTrace(ex),
							RMLogger.DEBUG_CAT_ERROR);
			}
			if (m_InboundQueue.size() > 0) {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					RMLogger.getInstance().log(this,
							"Received " + m_InboundQueue.size() + " inbound data message(s).",
							RMLogger.DEBUG_CAT_FLOW);
				}
				// Bytes use the anchor point charset. The empty string queued by unblockReceive
				// becomes a zero-length array, which callers can tell apart from the null returned
				// on timeout.
				return m_InboundQueue.pop().getBytes(MainAnchorPoint.getCharset());
			}
		}
		catch (UnsupportedEncodingException ex) {
			if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				logger.log(this, " UnsupportedEncodingException: " + UsefulTools.getExceptionStackTrace(ex),
						RMLogger.DEBUG_CAT_ERROR);
			}
		}
		catch (IllegalMonitorStateException ex) {
			if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				logger.log(this, " IllegalMonitorStateException: " + UsefulTools.getExceptionStackTrace(ex),
						RMLogger.DEBUG_CAT_ERROR);
			}
		}
		catch (Exception e) {
			if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
				logger.log(this, UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
		}
		// Reached on timeout, on an empty queue, and after any caught exception.
		return null;
	}

	public void restartReceiveThreadsWithInterceptorsInPlace() {
		stopInboundMessageHandlerThread();

		// use a fresh queue for the restarted handler thread
		m_InboundQueue = new Deque<String>();

		try {
			startInboundMessageHandlerThread();
		}
		catch (Exception except) {
			if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				logger.log(this, " ***Exception in starting sender thread and setting interceptor: "
						+ UsefulTools.getExceptionStackTrace(except), RMLogger.DEBUG_CAT_ERROR);
			}
		}

		// Installs the interceptor supplied by the downloaded service manager on the handler after
		// it restarts.
		m_InboundMessageHandler.setInboundMessageInterceptor(m_AnchorPt.getDownloadedSvcManager()
				.getInterceptorToBeInstalledAtA());
	}

	/**
	 * Place an empty blob into inbound queue and wake receivers.
	 */
	@Override
	public int unblockReceive() {

		if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
			logger.log(this, "Unblock Receive called - queuing empty string.", RMLogger.DEBUG_CAT_FLOW);
		// Queues one empty entry. Of the waiters woken by notifyAll, one gets it, and any that
		// then find the queue empty return null.
		enqueueInboundMsg("");

		return 0;
	}

	public void clearInboundMessageQueue() {
		this.m_InboundQueue.clear();
	}
}
