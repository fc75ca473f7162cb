package com.quatelin.mdcclient.framework.listener;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.EchoDebugIgnore;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.OutboundSenderInterface;
import com.quatelin.mdcclient.lib.objects.MessageContext;
import com.quatelin.mdcclient.lib.utils.RSAEncryptionUtil;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.protocol.messages.AbstractMessage;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * The outbound worker. It takes the messages queued by the OutboundMessageManager one at a time
 * and sends each as a UDP datagram to the configured server address, RSA-encrypted when device
 * property 0x100 is set. A message that requires an ACK is sent again until its ACK arrives or its
 * TTL is used up: the TTL is shared out over the first send and the configured number of retries.
 * While such a message waits, the sender holds the message context when it was free, under the
 * name of this class.
 */
public class OutboundMessageSender extends Thread implements OutboundSenderInterface, EchoDebugIgnore
{
	private static final long WAIT_STEP_MILLIS = 100;
	private static final long MIN_RESEND_INTERVAL_MILLIS = 1000;

	private final MainAnchorPoint m_AnchorPt;
	private final OutboundMessageManager m_OutboundMsgMgr;
	private final RMLogger m_Logger;
	private DatagramSocket m_DatagramSocket = null;
	private volatile boolean m_Kill = false;
	private volatile boolean m_ReleaseRequested = false;
	private volatile AbstractMessage m_InFlightMsg = null;

	public OutboundMessageSender(MainAnchorPoint anchor, OutboundMessageManager manager)
	{
		super();
		m_AnchorPt = anchor;
		m_OutboundMsgMgr = manager;
		m_Logger = RMLogger.getInstance();
		setName(getClass().getSimpleName());
	}

	@Override
	public void run()
	{
		m_Logger.f(this, "Outbound message sender started.");
		while (!m_Kill)
		{
			try
			{
				AbstractMessage msg = m_OutboundMsgMgr.takeNextMessage(1000);
				if (msg == null)
				{
					continue;
				}
				m_InFlightMsg = msg;
				processMessage(msg);
			}
			catch (InterruptedException ie)
			{
				if (!m_Kill)
				{
					m_Logger.w(this, "Outbound sender interrupted while waiting for a message.");
				}
			}
			catch (Exception e)
			{
				m_Logger.e(this, "Error sending outbound message:\n" + UsefulTools.getExceptionStackTrace(e));
			}
			finally
			{
				m_InFlightMsg = null;
			}
		}
		closeSocket();
		m_Logger.f(this, "Outbound message sender stopped.");
	}

	/**
	 * Ends the loop; a message that waits for its ACK is left to the manager's store-and-forward.
	 */
	public void terminate()
	{
		m_Kill = true;
		interrupt();
	}

	/**
	 * Stops the wait for an ACK and frees the message context if this sender holds it. The message
	 * that was waiting goes back into the queue.
	 */
	public void releaseOwnership()
	{
		m_ReleaseRequested = true;
		MessageContext context = m_AnchorPt.m_MsgCntxt;
		if (context.getMsgContextOwner().equals(getClass().getSimpleName()))
		{
			context.releaseOwnership();
		}
	}

	/**
	 * The message being sent or waiting for its ACK, or null.
	 */
	public AbstractMessage getInFlightMessage()
	{
		return m_InFlightMsg;
	}

	/**
	 * Sends the bytes of a formatted message, encrypted when device property 0x100 is set.
	 */
	@Override
	public void sendMessage(byte[] data, HeaderInfo header)
	{
		transmit(data, header);
	}

	/**
	 * Sends the bytes of a formatted message; false when it could not go out.
	 */
	public boolean transmit(byte[] data, HeaderInfo header)
	{
		try
		{
			ConfigData config = m_AnchorPt.getConfigData();
			byte[] toSend = data;
			if ((config.getDeviceProperties() & 0x100L) == 0x100L)
			{
				toSend = RSAEncryptionUtil.getInstance().encryptBlocksWithPadding(data, config.getPublicKey());
			}
			InetAddress serverIP = InetAddress.getByName(config.getServerIP());
			int serverPort = Integer.parseInt(config.getServerPort());
			return sendDatagram(new DatagramPacket(toSend, toSend.length, serverIP, serverPort));
		}
		catch (Exception e)
		{
			m_Logger.mo(this, "Could not send message " + (header == null ? "" : "with tag " + header.getMsgTag()) + ": " + e.toString());
			return false;
		}
	}

	/**
	 * Sends a datagram that is already addressed and encoded.
	 */
	public boolean sendDatagram(DatagramPacket packet)
	{
		try
		{
			openSocket().send(packet);
			return true;
		}
		catch (IOException e)
		{
			m_Logger.mo(this, "Could not send datagram to " + packet.getAddress() + ":" + packet.getPort() + " - " + e.toString());
			return false;
		}
	}

	private synchronized DatagramSocket openSocket() throws SocketException
	{
		if (m_DatagramSocket == null || m_DatagramSocket.isClosed())
		{
			m_DatagramSocket = new DatagramSocket();
		}
		return m_DatagramSocket;
	}

	private synchronized void closeSocket()
	{
		if (m_DatagramSocket != null)
		{
			m_DatagramSocket.close();
			m_DatagramSocket = null;
		}
	}

	private void processMessage(AbstractMessage msg) throws Exception
	{
		m_ReleaseRequested = false;
		String formatted = msg.formatMessage();
		byte[] data = formatted.getBytes(MainAnchorPoint.getCharset());
		int tag = msg.getMessageTag();
		boolean ackRequired = msg.ACKRequired() || msg.getHeaderInfo().AckRequired();
		MessageContext context = m_AnchorPt.m_MsgCntxt;
		if (ackRequired && msg.synchronousResponseRequired() && !context.isCurrentRequest(tag))
		{
			// A request nobody waits on through the context (the fallback time sync) is answered
			// by a response the context does not hold; its sender repeats it itself.
			ackRequired = false;
		}

		if (!ackRequired)
		{
			m_Logger.mo(this, "Sending message with tag " + tag + " (no ACK): " + formatted);
			if (transmit(data, msg.getHeaderInfo()))
			{
				msg.setLastSentMiliseconds(System.currentTimeMillis());
			}
			return;
		}

		String myName = getClass().getSimpleName();
		boolean owned = false;
		String owner = context.getMsgContextOwner();
		if (owner.equals(MessageContext.NO_OWNER) || owner.equals(myName))
		{
			owned = context.takeOwnership(myName);
			if (owned)
			{
				context.noteRequestTag(tag);
			}
		}

		ConfigData config = m_AnchorPt.getConfigData();
		int retries = Math.max(0, config.getRetryLimit());
		int attempts = retries + 1;
		long interval = Math.max(MIN_RESEND_INTERVAL_MILLIS, (config.getTTL() * 1000L) / attempts);

		boolean delivered = false;
		boolean released = false;
		for (int attempt = 0; attempt < attempts && !delivered && !released && !m_Kill; attempt++)
		{
			m_Logger.mo(this, "Sending message with tag " + tag + " (attempt " + (attempt + 1) + " of " + attempts + "): " + formatted);
			if (transmit(data, msg.getHeaderInfo()))
			{
				msg.setLastSentMiliseconds(System.currentTimeMillis());
			}
			long deadline = System.currentTimeMillis() + interval;
			while (System.currentTimeMillis() < deadline && !m_Kill)
			{
				if (context.validACK(tag) || context.responseReceivedFor(tag))
				{
					delivered = true;
					break;
				}
				if (m_ReleaseRequested && owned)
				{
					released = true;
					break;
				}
				try
				{
					Thread.sleep(WAIT_STEP_MILLIS);
				}
				catch (InterruptedException ie)
				{
					// terminate() interrupts; the loop ends on m_Kill.
				}
			}
		}
		if (!delivered && (context.validACK(tag) || context.responseReceivedFor(tag)))
		{
			delivered = true;
		}

		if (delivered)
		{
			m_Logger.mo(this, "Message with tag " + tag + " delivered.");
		}
		else if (released)
		{
			m_Logger.f(this, "Released the message context while waiting for the ACK of tag " + tag + "; the message is queued again.");
			m_OutboundMsgMgr.requeue(msg);
		}
		else if (!m_Kill)
		{
			m_Logger.mo(this, "No ACK for message with tag " + tag + " after " + attempts + " attempts.");
			m_OutboundMsgMgr.storeUndeliverable(msg);
		}
		else
		{
			m_OutboundMsgMgr.requeue(msg);
		}

		if (owned && context.getMsgContextOwner().equals(myName))
		{
			context.releaseOwnership();
		}
		m_ReleaseRequested = false;
	}
}
