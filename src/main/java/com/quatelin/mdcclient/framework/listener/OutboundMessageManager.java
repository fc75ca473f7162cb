package com.quatelin.mdcclient.framework.listener;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.EchoDebugIgnore;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.device.StoreForwardHelper;
import com.quatelin.mdcclient.permanentstorage.mailmessages.DispatchMessageDO;
import com.quatelin.mdcclient.protocol.messages.AbstractMessage;
import com.quatelin.mdcclient.protocol.messages.DriverResponseMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.messages.PTTMessage;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

import java.net.DatagramPacket;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Owns the outbound queue and the OutboundMessageSender thread that empties it. Messages whose
 * ACK never came, and the messages still queued at shutdown, are kept by the store-and-forward
 * helper and queued again at the next start.
 */
public class OutboundMessageManager implements EchoDebugIgnore
{
	/**
	 * Message codes kept by purgeNonPertinentOutboundMessageQueue: log-off, manifest action,
	 * manifest response and prompt answers.
	 */
	private static final int[] PERTINENT_MSG_CODES = { MessageFormatter.LOGOFFMSG, MessageFormatter.MANIFESTACTIONMSG,
			MessageFormatter.MANIFESTRESPONSEMSG, MessageFormatter.CMD_SAPRES_MSGCODE };

	/**
	 * Message codes the store-and-forward helper can load again: status, log-off, manifest action,
	 * manifest response, driver action, driver response, debug echo and prompt answers.
	 */
	private static final int[] FORWARDABLE_MSG_CODES = { MessageFormatter.INBOUNDSTATUSMSG, MessageFormatter.LOGOFFMSG,
			MessageFormatter.MANIFESTACTIONMSG, MessageFormatter.MANIFESTRESPONSEMSG, MessageFormatter.DRIVERACTIONMSG,
			MessageFormatter.DRIVERRESPONSEMSG, MessageFormatter.DEBUGECHO, MessageFormatter.CMD_SAPRES_MSGCODE };

	private final MainAnchorPoint m_AnchorPt;
	private final RMLogger m_Logger;
	private final LinkedBlockingDeque<AbstractMessage> m_OutboundQueue;
	private final LinkedBlockingQueue<AbstractMessage> m_UndeliveredQueue;
	private OutboundMessageSender m_Sender = null;
	private volatile boolean m_Stopped = false;

	public OutboundMessageManager(MainAnchorPoint anchor)
	{
		m_AnchorPt = anchor;
		m_Logger = RMLogger.getInstance();
		m_OutboundQueue = new LinkedBlockingDeque<AbstractMessage>();
		m_UndeliveredQueue = new LinkedBlockingQueue<AbstractMessage>();
		m_Logger.f(this, "New instance of OutboundMessageManager.");
	}

	/**
	 * Starts the sender thread unless it is already running.
	 */
	public synchronized OutboundMessageSender startOutboundMessageSenderThread()
	{
		m_Stopped = false;
		return ensureSender();
	}

	private synchronized OutboundMessageSender ensureSender()
	{
		if (m_Sender == null || !m_Sender.isAlive())
		{
			m_Sender = new OutboundMessageSender(m_AnchorPt, this);
			m_Sender.start();
			m_Logger.f(this, "started outbound sender thread.");
		}
		return m_Sender;
	}

	/**
	 * Stops the sender thread; queued messages stay in the queue.
	 */
	public synchronized void stopOutboundMessageSenderThread()
	{
		m_Stopped = true;
		if (m_Sender != null)
		{
			m_Sender.terminate();
			m_Logger.f(this, "stopped outbound sender thread.");
		}
	}

	/**
	 * Queues a message for the sender, at the head of the queue when atFront is set.
	 *
	 * @return false when the manager is stopped and takes no more messages.
	 * @throws WirelessClientException when there is no message to queue.
	 */
	public boolean enqueueOutboundMsg(AbstractMessage msg, boolean atFront) throws WirelessClientException
	{
		if (msg == null || msg.getHeaderInfo() == null)
		{
			throw new WirelessClientException("Cannot queue an empty outbound message.");
		}
		if (m_Stopped)
		{
			m_Logger.f(this, "Outbound manager is stopped; message with tag " + msg.getMessageTag() + " not queued.");
			return false;
		}
		if (msg.ACKRequired() || msg.getHeaderInfo().AckRequired())
		{
			m_AnchorPt.m_MsgCntxt.noteRequestTag(msg.getMessageTag());
		}
		boolean queued = atFront ? m_OutboundQueue.offerFirst(msg) : m_OutboundQueue.offerLast(msg);
		if ((m_Logger.getLogFlags() & RMLogger.DEBUG_CAT_MSG_OUTGOING) != 0)
		{
			m_Logger.log(this, "Queued outbound message with tag " + msg.getMessageTag() + " and code "
					+ Integer.toHexString(msg.getMessageCode()) + "; queue size " + m_OutboundQueue.size(), RMLogger.DEBUG_CAT_MSG_OUTGOING);
		}
		ensureSender();
		return queued;
	}

	/**
	 * Queues a message at the end of the queue.
	 */
	public boolean enqueueOutboundMsg(AbstractMessage msg)
	{
		try
		{
			return enqueueOutboundMsg(msg, false);
		}
		catch (WirelessClientException e)
		{
			m_Logger.e(this, "Could not queue outbound message: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Answers a dispatch message: 0 no answer needed, 1 yes, 2 no.
	 */
	public boolean enqueueDriverResponseMessage(int responseType, DispatchMessageDO msg)
	{
		try
		{
			HeaderInfo header = new HeaderInfo(m_AnchorPt.getConfigData().getDeviceID(), MessageFormatter.DRIVERRESPONSEMSG,
					MessageFormatter.getNextMessageTag(), true);
			DriverResponseMessage response = new DriverResponseMessage(header, m_AnchorPt.getEventTimeInfo(),
					msg.getMessageInstanceID(), responseType, GPSManager.getLatestGPS(m_AnchorPt));
			return enqueueOutboundMsg(response, false);
		}
		catch (Exception e)
		{
			m_Logger.e(this, "Could not queue driver response:\n" + UsefulTools.getExceptionStackTrace(e));
			return false;
		}
	}

	/**
	 * Sends a datagram that is already addressed and encoded (ACKs), ahead of the queue.
	 */
	public void addDatagramToSend(DatagramPacket packet)
	{
		if (!ensureSender().sendDatagram(packet))
		{
			m_Logger.mo(this, "Datagram to " + packet.getAddress() + " could not be sent.");
		}
	}

	/**
	 * Sends one PTT audio packet at once, as a binary message that takes no ACK.
	 */
	public boolean sendPTTMessage(byte[] audio, int streamState, int streamID, int sequenceNumber,
			int streamKind, int streamFlags, int sampleRate, int sampleSizeInBits, int numberOfChannels,
			String signDesignator, String endianDesignator)
	{
		try
		{
			HeaderInfo header = new HeaderInfo(m_AnchorPt.getConfigData().getDeviceID(), MessageFormatter.CMD_STREAM_MSGCODE,
					MessageFormatter.getNextMessageTag(), false);
			header.setBinaryFlag(true);
			PTTMessage msg = new PTTMessage(header, audio, streamState, streamID, sequenceNumber, streamKind,
					streamFlags, sampleRate, sampleSizeInBits, numberOfChannels, signDesignator, endianDesignator);
			msg.getHeaderInfo().setAckFlag(false);
			byte[] data = msg.formatMessage().getBytes(MainAnchorPoint.getCharset());
			m_Logger.ptt(this, "Sending PTT packet " + sequenceNumber + " of stream " + Integer.toHexString(streamID)
					+ " state " + streamState + " (" + audio.length + " audio bytes)");
			return ensureSender().transmit(data, msg.getHeaderInfo());
		}
		catch (Exception e)
		{
			m_Logger.e(this, "Could not send PTT message:\n" + UsefulTools.getExceptionStackTrace(e));
			return false;
		}
	}

	public boolean isOutboundMsgQueueEmpty()
	{
		return m_OutboundQueue.isEmpty();
	}

	public int getOutboundQueueSize()
	{
		return m_OutboundQueue.size();
	}

	/**
	 * Makes the sender stop waiting for its ACK and free the message context.
	 */
	public void makeOBSenderReleaseOwnership()
	{
		OutboundMessageSender sender = m_Sender;
		if (sender != null)
		{
			sender.releaseOwnership();
		}
		else if (m_AnchorPt.m_MsgCntxt.getMsgContextOwner().equals(OutboundMessageSender.class.getSimpleName()))
		{
			m_AnchorPt.m_MsgCntxt.releaseOwnership();
		}
	}

	/**
	 * Queues again the messages that store-and-forward kept from an earlier run.
	 */
	public void loadUnsentMessages()
	{
		BlockingQueue<AbstractMessage> loaded = new StoreForwardHelper(m_AnchorPt).retrieve();
		m_Logger.f(this, "Loaded " + loaded.size() + " unsent message(s) from store-and-forward.");
	}

	/**
	 * Drops queued messages that mean nothing to a new session, before a new login. Log-offs,
	 * manifest actions, manifest responses and prompt answers stay.
	 */
	public void purgeNonPertinentOutboundMessageQueue()
	{
		int purged = purge(m_OutboundQueue.iterator()) + purge(m_UndeliveredQueue.iterator());
		m_Logger.f(this, "Purged " + purged + " non-pertinent outbound message(s); " + m_OutboundQueue.size() + " left in the queue.");
	}

	private int purge(Iterator<AbstractMessage> it)
	{
		int purged = 0;
		while (it.hasNext())
		{
			if (!isPertinent(it.next()))
			{
				it.remove();
				purged++;
			}
		}
		return purged;
	}

	private boolean isPertinent(AbstractMessage msg)
	{
		return hasCode(msg, PERTINENT_MSG_CODES);
	}

	private boolean isForwardable(AbstractMessage msg)
	{
		return hasCode(msg, FORWARDABLE_MSG_CODES);
	}

	private static boolean hasCode(AbstractMessage msg, int[] codes)
	{
		for (int code : codes)
		{
			if (msg.getMessageCode() == code)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the undelivered and still queued messages, and the one the sender is waiting on, to
	 * the store-and-forward file. Only the kinds of message it can load again are kept.
	 */
	public boolean storeUnsentMessages()
	{
		LinkedBlockingQueue<AbstractMessage> toStore = new LinkedBlockingQueue<AbstractMessage>();
		addStorable(toStore, m_UndeliveredQueue);
		OutboundMessageSender sender = m_Sender;
		if (sender != null && sender.getInFlightMessage() != null)
		{
			AbstractMessage inFlight = sender.getInFlightMessage();
			if (!m_AnchorPt.m_MsgCntxt.validACK(inFlight.getMessageTag()) && !toStore.contains(inFlight))
			{
				addStorable(toStore, java.util.Collections.singletonList(inFlight));
			}
		}
		addStorable(toStore, m_OutboundQueue);
		m_Logger.f(this, "Storing " + toStore.size() + " unsent message(s) for the next start.");
		return new StoreForwardHelper(m_AnchorPt).store(toStore);
	}

	private void addStorable(BlockingQueue<AbstractMessage> toStore, Iterable<AbstractMessage> from)
	{
		for (AbstractMessage msg : from)
		{
			if (isForwardable(msg) && !toStore.contains(msg))
			{
				msg.formatMessage();
				toStore.add(msg);
			}
		}
	}

	/**
	 * Next message for the sender, or null when none arrived within the timeout.
	 */
	AbstractMessage takeNextMessage(long timeoutMillis) throws InterruptedException
	{
		return m_OutboundQueue.pollFirst(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Puts back a message the sender gave up waiting on.
	 */
	void requeue(AbstractMessage msg)
	{
		m_OutboundQueue.offerLast(msg);
	}

	/**
	 * Keeps a message whose retries ran out and writes the kept ones to store-and-forward at once.
	 * Kinds of message store-and-forward cannot load again (requests, time syncs) are dropped.
	 */
	void storeUndeliverable(AbstractMessage msg)
	{
		if (!isForwardable(msg))
		{
			m_Logger.f(this, "Dropping undelivered message with tag " + msg.getMessageTag() + " and code " + Integer.toHexString(msg.getMessageCode()));
			return;
		}
		m_UndeliveredQueue.offer(msg);
		LinkedBlockingQueue<AbstractMessage> toStore = new LinkedBlockingQueue<AbstractMessage>();
		addStorable(toStore, m_UndeliveredQueue);
		new StoreForwardHelper(m_AnchorPt).store(toStore);
		m_Logger.f(this, "Kept undelivered message with tag " + msg.getMessageTag() + " for store-and-forward; " + m_UndeliveredQueue.size() + " kept.");
	}
}
