/*
 * Accepts one TCP connection at a time from a peripheral, reads CRLF-terminated messages that
 * start with a three-letter code, and reacts by switching audio routing, driving the push-to-talk
 * button state machine or raising a covert alarm. A background ALCThread accepts the socket, reads
 * one character per pass and drains an outbound queue. It posts each complete line, connect and
 * disconnect to the main looper through the shared Handler, so parsing and audio routing run on
 * the main thread. Heartbeat messages start a second thread that counts missed beats and clears
 * m_IsAlive after 50 checks, which makes the socket thread drop the connection. stop dereferences
 * m_ALCThread, so start must run first.
 */
package com.quatelin.mdcclient.peripherals.alc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.external.ptt.eschat.ESChatBridge;
import com.quatelin.mdcclient.lib.objects.CannedMessage;
import com.quatelin.mdcclient.lib.tasks.CannedMessageTask;
import com.quatelin.mdcclient.lib.tasks.PTTCovertAlarmAndDelayTask;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.milalia.eptt.android.service.PTTButtonStateMachine;
import com.sun.lwuit.impl.android.LWUITActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ALCController { 

	// Static fields
	public static final int ALC = 0;
	/**
	 * These three values are the devices routeAudio accepts; ALC is 0, the same as
	 * m_currRouteAudio's default.
	 */
	public static final int CDL = 1;
	public static final int TAB = 2;

	/**
	 * Each code is exactly MSG_TYPE_LENGTH characters long, because onMessageReceived splits a
	 * message at that fixed offset.
	 */
	public static final String MSG_COVERT_ALARM = "COV";
	public static final String MSG_CRADLE_SWITCH = "CDL";
	public static final String MSG_HEARTBEAT = "HBT";
	public static final String MSG_OVERRIDE_SPEAKER = "OVR";
	public static final String MSG_PANIC_BUTTON = "PNC";
	public static final String MSG_PUSH_TO_TALK_BUTTON = "PTT";
	public static final String MSG_SONALERT = "SON";

	private static final int ALC_PORT = 10001;
	/**
	 * Number of consecutive 750 ms heartbeat checks with no beat before the peer is declared dead,
	 * about 37.5 seconds in all.
	 */
	private static final int DEAD_PULSE_COUNT = 50;
	/**
	 * Three code characters plus CR and LF, so "HBT\r\n" is the shortest accepted message.
	 */
	private static final int MSG_MIN_LENGTH = 5;
	private static final int MSG_TYPE_LENGTH = 3;

	/**
	 * Payloads that follow the code, as in "PTTON" or "PTTOFF".
	 */
	public static final String STATE_OFF = "OFF";
	public static final String STATE_ON = "ON";

	private static ALCController m_Instance;

	/**
	 * The constructor assigns this static field, so an instance must exist before routeAudio runs;
	 * the TAB case does not call getInstance first.
	 */
	private static AudioManager m_AudioManager;

	/**
	 * Holds the last device routeAudio accepted and stays 0 (ALC) until the first call.
	 */
	private static int m_currRouteAudio;

	// Instance fields
	private ALCHeartbeatThread m_ALCHeartbeatThread;
	private ALCThread m_ALCThread;
	/**
	 * Set true on each new connection and by checkHeartbeat; when it is false, the socket thread's
	 * work loop disconnects.
	 */
	private volatile boolean m_IsAlive;
	private volatile boolean m_IsConnected;
	private boolean m_IsCradled = true; // default to true until we know whether the ALC is cradled
	private final Handler m_Handler;
	/**
	 * Set by every heartbeat message and cleared by every check, so each check asks whether a beat
	 * arrived since the previous one.
	 */
	private volatile boolean m_IsHeartBeating;
	private RMLogger m_RMLogger;
	/**
	 * Counts consecutive checks without a beat; a heartbeat message or a new connection resets it.
	 */
	private volatile int m_pulseCount = 0;

	public ALCController() {
		super();
		// Requires LWUITActivity.currentActivity to be set before the first getInstance call.
		m_AudioManager = (AudioManager) LWUITActivity.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		m_RMLogger = RMLogger.getInstance();
		// Runnables posted here run on the main thread, which orders them with the rest of the UI
		// work.
		m_Handler = new Handler(Looper.getMainLooper());
	}

	public static ALCController getInstance() {
		if (m_Instance == null) {
			m_Instance = new ALCController();
		}
		return m_Instance;
	}

	/**
	 * ON means cradled, which routes audio through the ALC; OFF routes it to CDL. m_IsCradled
	 * decides the route that notifyConnected picks on the next connection. During a broadcast call
	 * the whole message is dropped, so m_IsCradled is not updated either.
	 */
	private void handleCradleMessage(final String message, final String data) {
		if (ESChatBridge.getInstance().isInBroadcastCall()) {
			// No need to switch routing during a Broadcast.
			return;
		}

		if (STATE_ON.equals(data)) {
			routeAudio(ALC);
			handleMessageReceived(message);
			m_IsCradled = true;
		}
		else if (STATE_OFF.equals(data)) {
			routeAudio(CDL);
			handleMessageReceived(message);
			m_IsCradled = false;
		}
		else {
			handleMalformedMessage(message);
		}
	}

	/**
	 * Synchronized with checkHeartbeat so the counter reset and the flag cannot interleave with a
	 * check. Only one heartbeat thread is created; stop shuts it down, and the next heartbeat
	 * starts a fresh one.
	 */
	private synchronized void handleHeartbeatMessage(final String message) {
		
		// start a heartbeat thread if it doesn't exist already
		if(m_ALCHeartbeatThread == null)
		{
			RMLogger.getInstance().f(getClass(), "starting new ALC hearbeat thread");
			m_ALCHeartbeatThread = new ALCHeartbeatThread();
			m_ALCHeartbeatThread.start();
		}
		m_pulseCount = 0;
		m_IsHeartBeating = true;
	}

	private void handleMalformedMessage(final String message) {
		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
			m_RMLogger.log(this, "Received unknown message type: " + message, RMLogger.DEBUG_CAT_ERROR);
		}
	}

	private void handleMessageReceived(final String message) {
		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
			m_RMLogger.log(this, "Received message: " + message, RMLogger.DEBUG_CAT_INFO);
		}
	}
	
	/**
	 * On ON the outcome depends on call state. In a covert call only a status message is shown. In
	 * any other call a status message is shown and the covert alarm is flagged for later. With no
	 * call, the alarm task runs at once. OFF is only logged.
	 */
	private void handlePanicMessage(final String message, final String data) {
		if (STATE_ON.equals(data)) {
			if (ESChatBridge.getInstance().isInCovertCall()) {
				// Update the status field on the GUI
				new CannedMessageTask(new CannedMessage(
						 MainAnchorPoint.getAnchor(),
						 MainAnchorPoint.getAnchor().getEventTimeInfo(), -1,
						"Covert alarm button was pressed while in a covert alarm call")).execute();
			} else if (ESChatBridge.getInstance().getInCall()) {
				if (ESChatBridge.getInstance().isInBroadcastCall()) {
					// Update the status field on the GUI
					new CannedMessageTask(new CannedMessage(
							 MainAnchorPoint.getAnchor(),
							 MainAnchorPoint.getAnchor().getEventTimeInfo(), -1,
							"Covert alarm button was pressed while in a broadcast call")).execute();
				} else {
					// Update the status field on the GUI
					new CannedMessageTask(new CannedMessage(
							 MainAnchorPoint.getAnchor(),
							 MainAnchorPoint.getAnchor().getEventTimeInfo(), -1,
							"Covert alarm button was pressed while in a PTT call")).execute();
				}
				ESChatBridge.getInstance().setShouldActivateCovertAlarm(true);
			} else {
				new PTTCovertAlarmAndDelayTask().execute();
			}
			handleMessageReceived(message);
		}
		else if (STATE_OFF.equals(data)) {
			handleMessageReceived(message);
		}
		else {
			handleMalformedMessage(message);
		}
	}

	private void handlePTTMessage(final String message, final String data) {
		// During a broadcast or covert call every PTT message is ignored, and malformed ones are
		// not logged either.
		if (ESChatBridge.getInstance().isInBroadcastCall() || ESChatBridge.getInstance().isInCovertCall()) {
			// Do nothing
		}
		else {
			final PTTButtonStateMachine pttBSM = ESChatBridge.getInstance().getPTTButtonStateMachine();
			
			if (STATE_ON.equals(data)) {
				pttBSM.pressed();
				handleMessageReceived(message);
			}
			else if (STATE_OFF.equals(data)) {
				pttBSM.released();
				handleMessageReceived(message);
			}
			else {
				handleMalformedMessage(message);
			}
		}
	}

	public boolean isConnected()
	{
		return m_IsConnected;
	}

	public boolean isCradled() {
		return m_IsCradled;
	}

	/**
	 * Concatenates the parts, for example "OVR" + "ON" gives "OVRON"; writeMessage adds the CRLF.
	 * The message is silently dropped when not connected.
	 */
	public void issueRequest(final String subsystem, final String action) {
		if (isConnected()) {
			m_ALCThread.enqueueOutboundMessage(subsystem + action);
		}
	}

	/**
	 * Example: "CDLON\r\n" has length 7 and ends in CRLF, so msg is "CDLON", the type is "CDL" and
	 * the data is "ON". "HBT\r\n" gives empty data. Handlers receive the original string, CRLF
	 * included, for logging.
	 */
	private void onMessageReceived(final String message) {
		if (message == null) {
			return;
		}

		final int length = message.length();

		// A 128-character chunk flushed by readMessage without a newline fails this check and is
		// logged as malformed.
		if (length < MSG_MIN_LENGTH || message.charAt(length - 2) != '\r' || message.charAt(length - 1) != '\n') {
			handleMalformedMessage(message);
			return;
		}

		// Trim the end-of-transmission characters CRLF
		final String msg = message.substring(0, length - 2);
		final String msgType = msg.substring(0, MSG_TYPE_LENGTH);
		final String msgData = msg.substring(MSG_TYPE_LENGTH);

		switch (msgType) {
			case MSG_HEARTBEAT:
				handleHeartbeatMessage(message);
				break;
			case MSG_CRADLE_SWITCH:
				handleCradleMessage(message, msgData);
				break;
			case MSG_OVERRIDE_SPEAKER:
				// Nothing special happens when this message is received
				handleMessageReceived(message);
				break;
			case MSG_PUSH_TO_TALK_BUTTON:
				handlePTTMessage(message, msgData);
				break;
			case MSG_PANIC_BUTTON:
				handlePanicMessage(message, msgData);
				break;
			case MSG_SONALERT:
				// Nothing special happens when this message is received
				handleMessageReceived(message);
				break;
			// Codes that are not listed are logged as received, not as malformed.
			default:
				handleMessageReceived(message);
		}
	}

	public int getCurrAudioSrc() {
		return m_currRouteAudio;
	}

	/**
	 * ALC and CDL turn the speakerphone off and send OVRON or OVROFF to the peer. TAB turns the
	 * speakerphone on and sends nothing. Any other value changes nothing and logs "Route audio to
	 * null".
	 */
	public static void routeAudio(final int deviceParam) {
		String device = null;
		switch (deviceParam)
		{
			case ALC:
				m_AudioManager.setSpeakerphoneOn(false);
				getInstance().issueRequest(MSG_OVERRIDE_SPEAKER, STATE_ON);
				device = "ALC";
				m_currRouteAudio = deviceParam;
				break;
			case CDL:
				m_AudioManager.setSpeakerphoneOn(false);
				getInstance().issueRequest(MSG_OVERRIDE_SPEAKER, STATE_OFF);
				device = "CDL";
				m_currRouteAudio = deviceParam;
				break;
			case TAB:
				m_AudioManager.setSpeakerphoneOn(true);
				device = "TAB";
				m_currRouteAudio = deviceParam;
				break;
		}

		RMLogger.getInstance().i(ALCController.class, "Route audio to " + device);
	}

	public void setConnected(boolean isConnected) {
		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
			m_RMLogger.log(this, "ALC connected - " + isConnected, RMLogger.DEBUG_CAT_INFO);
		}
		m_IsConnected = isConnected;
	}

	/**
	 * m_IsConnected becomes true before any peer has connected. Requests issued in that window are
	 * queued but then discarded by clearQueue at the next connect attempt.
	 */
	public void start() {
		
		m_ALCThread = new ALCThread();
		m_ALCThread.start();
		m_IsConnected = true;
	}

	/**
	 * Only flags the thread; its loops see m_ShouldStop within a few hundred milliseconds, then it
	 * closes the sockets itself.
	 */
	public void stop() {
		
		m_ALCThread.shutdown();
		m_ALCThread = null;
		m_IsConnected = false;
		
		if(m_ALCHeartbeatThread != null)
		{
			shutdownHeartbeat();
		}
	}
	
	private class ALCThread extends Thread {
		/**
		 * Longest message held before it is flushed even without a newline.
		 */
		private static final int BUFFER_SIZE = 128;

		private BufferedReader m_Reader;
		private ServerSocket m_ServerSocket;
		private volatile boolean m_ShouldStop;
		private Socket m_Socket;
		private boolean m_SocketIsConnected;
		private PrintWriter m_Writer;

		private int m_Position = 0;
		private final char[] m_Buffer = new char[BUFFER_SIZE];
		/**
		 * Filled from any thread through enqueueOutboundMessage and drained one entry per
		 * work-loop pass.
		 */
		private final BlockingQueue<String> m_OutboundMessages = new LinkedBlockingQueue<String>();

		@Override
		public void run() {
			while (!m_ShouldStop) {
				// Retries once a second, and the pause also follows a successful connect. connect
				// blocks in its accept loop until a peer arrives or stop is requested.
				while (!m_ShouldStop && !m_SocketIsConnected) {
					// Reset
					resetBuffer();
					clearQueue();
					connect();

					try {
						Thread.sleep(1000); // Pause for 1 second
					}
					catch (InterruptedException e) {
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
								RMLogger.getInstance().log(this, UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
						}
					}
				}
				
				// Each pass waits at most 100 ms to read one character, then sends at most one
				// queued message, so writes are delayed by reads only up to that timeout.
				while (!m_ShouldStop && m_SocketIsConnected) {
					// Do work while socket is connected
					readMessage();
					writeMessage();
					
					// The heart monitor will set IsAlive to false if the thread dies
					if(m_Socket.isClosed() || m_Socket.isInputShutdown() || m_Socket.isOutputShutdown() ||
							!m_IsAlive)
					{
						
						// Reached when the socket is closed or shut down, or when the heartbeat
						// monitor declared the peer dead; the outer loop then returns to
						// accepting.
						RMLogger.getInstance().f(getClass(), "ALC stauts -- socket closed: " + m_Socket.isClosed() + 
								", socket input shutdown: " + m_Socket.isInputShutdown() + 
								", socket output shutdown: " + m_Socket.isOutputShutdown() + 
								", is thread dead?: " + !m_IsAlive +
								", stop thread?: " + m_ShouldStop);
						RMLogger.getInstance().f(getClass(), "Disconnecting ALC...");
						
						// Reset
						closeClient();
						m_SocketIsConnected = false;
						notifyDisconnected();
						
						break;
					}
				}
			}

			// Removes every pending post on m_Handler, so no queued message or connect
			// notification runs after shutdown.
			cancelAllNotifications();
			closeServer();
			closeClient();
		}
		
		private void cancelAllNotifications() {
			m_Handler.removeCallbacksAndMessages(null);
		}

		private void clearQueue() {
			m_OutboundMessages.clear();
		}

		/**
		 * Each resource is closed in its own try so that one failure does not skip the others.
		 * Nulling m_Socket matters because connect's accept loop only runs while m_Socket is null.
		 */
		private void closeClient() {
			try {
				if (m_Socket != null && !m_Socket.isClosed()) {
					m_Socket.close();
				}
			}
			catch (IOException e) {
				if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
					m_RMLogger.log(this, UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
				}
			}
			finally {
				m_Socket = null;
			}

			try {
				if (m_Reader != null) {
					m_Reader.close();
				}
			}
			catch (IOException e) {
				if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
					m_RMLogger.log(this, UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
				}
			}
			finally {
				m_Reader = null;
			}

			try {
				if (m_Writer != null) {
					m_Writer.close();
				}
			}
			catch (Exception e) {
				if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
					m_RMLogger.log(this, UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
				}
			}
			finally {
				m_Writer = null;
			}
		}

		private void closeServer() {
			try {
				if (m_ServerSocket != null && !m_ServerSocket.isClosed()) {
					m_ServerSocket.close();
				}
			}
			catch (IOException e) {
				if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
					m_RMLogger.log(this, UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
				}
			}
			finally {
				m_ServerSocket = null;
			}
		}

		/**
		 * The server socket is created once and reused; its 500 ms accept timeout lets the loop
		 * recheck m_ShouldStop. On a BindException it returns, and run retries a second later.
		 */
		private void connect() {
			closeClient();
			try {
				try {
					if (m_ServerSocket == null) {
						m_ServerSocket = new ServerSocket(ALC_PORT);
						m_ServerSocket.setSoTimeout(500);
					}
				}
				catch (BindException e) {
					if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
						m_RMLogger.log(this, "No need to connect; already connected\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
					}
					return;
				}
				
				// Accept a new connection if SoTimeout has not been reached 
				// and a new connection has not been created			
				while (!m_ShouldStop && m_Socket == null) {
					try {
						if(m_ServerSocket != null)
						{
							m_Socket = m_ServerSocket.accept();	
						}
					}
					catch (SocketTimeoutException e) {
						// Intentionally empty
					}
				}
				
				// Create reader objects if connection was successful
				if (!m_ShouldStop) {
					// The 100 ms read timeout keeps readMessage from blocking writeMessage
					// indefinitely.
					m_Socket.setSoTimeout(100);
					m_Reader = new BufferedReader(new InputStreamReader(m_Socket.getInputStream(), "US-ASCII"));
					m_Writer = new PrintWriter(new OutputStreamWriter(m_Socket.getOutputStream()));
					m_SocketIsConnected = true;
					// Resetting these stops an earlier "dead" verdict from dropping the new
					// connection straight away.
					m_IsAlive = true;
					m_pulseCount = 0;
					RMLogger.getInstance().f(getClass(), "Connecting to ALC...");
					notifyConnected();
				}

			}
			catch (IOException e) {
				if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
					m_RMLogger.log(this, UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
				}
				// Closing both lets the next attempt bind and accept from scratch.
				closeServer();
				closeClient();
			}
		}

		public void enqueueOutboundMessage(String message) {
			m_OutboundMessages.offer(message);
		}

		/**
		 * Nothing is posted once shutdown is requested, which pairs with cancelAllNotifications on
		 * exit.
		 */
		private void notify(final Runnable runnable) {
			if (!m_ShouldStop) {
				m_Handler.post(runnable);
			}
		}

		/**
		 * Restores the route for the last known cradle state, then sends "SON1" to the peer.
		 */
		private void notifyConnected() {
			notify(new Runnable() {
				public void run() {
					setConnected(true);
					if (isCradled()) {
						routeAudio(ALC);
					}
					else {
						routeAudio(CDL);
					}
					issueRequest(MSG_SONALERT, "1");
				}
			});
		}

		private void notifyDisconnected() {
			notify(new Runnable() {
				public void run()
				{
					setConnected(false);
					// With the peripheral gone, audio falls back to the tablet speakerphone.
					routeAudio(TAB);
				}
			});
		}

		private void notifyMessageReceived(final String message) {
			notify(new Runnable() {
				public void run() {
					onMessageReceived(message);
				}
			});
		}

		private void readMessage() {
			if (m_ShouldStop || !m_SocketIsConnected){
				return;
			}
			
			try {
				// A SocketTimeoutException after 100 ms with no data leaves the partial message in
				// the buffer for the next pass.
				final int value = m_Reader.read();

				if (value != -1) { 
					m_Buffer[m_Position++] = (char) value;
					// Flushes on LF or when all 128 slots are full, then starts again at position
					// 0.
					if (value == '\n' || m_Position == m_Buffer.length) {
						final String message = String.valueOf(m_Buffer, 0, m_Position);
						notifyMessageReceived(message);
						resetBuffer();
					}
				}
				else {
					// End of stream, stream is broken, likely disconnected
					m_SocketIsConnected = false;
					notifyDisconnected();
				}
			}
			catch (SocketTimeoutException e) {
				// Intentionally empty
			}
			catch (IOException e) {
				if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
					m_RMLogger.log(this, UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
				}
				m_SocketIsConnected = false;
				notifyDisconnected();
			}
		}

		private void resetBuffer() {
			Arrays.fill(m_Buffer, (char) 0);
			m_Position = 0;
		}

		public void shutdown() {
			m_ShouldStop = true;
		}

		/**
		 * PrintWriter does not throw on write failures, so checkError is the only sign of a broken
		 * socket here.
		 */
		private void writeMessage() {
			if (m_ShouldStop || !m_SocketIsConnected) {
				return;
			}
			
			String message = m_OutboundMessages.poll();
			if (message != null)
			{
				m_Writer.append(message);
				m_Writer.append("\r\n");
				m_Writer.flush();
				
				if(m_Writer.checkError())
				{
					m_SocketIsConnected = false;
					notifyDisconnected();
				}
				else
				{
					if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
						m_RMLogger.log(this, "Send message: " + message, RMLogger.DEBUG_CAT_INFO);
					}
				}
			}
		}
	}
	
	private class ALCHeartbeatThread extends Thread
	{
		/**
		 * Milliseconds slept between checks; with DEAD_PULSE_COUNT it sets the roughly 37.5 second
		 * timeout.
		 */
		private static final int HEARTBEAT_INTERVAL = 750;
		private volatile boolean m_ShouldStop;
		
		@Override
		public void run()
		{	
			while(!m_ShouldStop)
			{
				try
				{
					Thread.sleep(HEARTBEAT_INTERVAL);
					checkHeartbeat();
				}
				catch(InterruptedException e)
				{
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
					{
						RMLogger.getInstance().log(this, UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
					}
				}
			}
		}
		
		public void shutdown()
		{
			m_ShouldStop = true;
		}
	}
	
	/**
	 * Traced: a beat since the last check marks the peer alive. Otherwise the counter rises while
	 * the peer is still alive, and on the 50th missed check m_IsAlive goes false. Once dead, only
	 * a new beat or a new connection restores m_IsAlive.
	 */
	private synchronized void checkHeartbeat()
	{	
		if(m_IsHeartBeating)
		{
			if(!m_IsAlive)
			{
				RMLogger.getInstance().f(getClass(), "Heart beat detected; ALC is alive");
			}
			
			m_IsAlive = true;
		}
		else
		{
			// Counting stops at 50 and does not run while already dead, so the counter cannot grow
			// without bound.
			if(m_IsAlive && m_pulseCount < DEAD_PULSE_COUNT)
			{
				m_pulseCount++;
			}
			
			if(m_pulseCount >= DEAD_PULSE_COUNT)
			{
				RMLogger.getInstance().f(getClass(), "Heart beat NOT detected; ALC is dead");
				m_IsAlive = false;
			}
		}
		
		// The next check needs a fresh heartbeat message to count as alive.
		m_IsHeartBeating = false;
	}
	
	/**
	 * Flags the thread to end after its current sleep; nulling the field lets
	 * handleHeartbeatMessage create a new thread.
	 */
	private void shutdownHeartbeat()
	{
		m_ALCHeartbeatThread.shutdown();
		m_ALCHeartbeatThread = null;
	}
}
