package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.tasks.requests.ResponseList;
import com.quatelin.mdcclient.permanentstorage.mailmessages.DispatchResponseMessageDO;
import com.quatelin.mdcclient.protocol.messages.ACKMessage;
import com.quatelin.mdcclient.protocol.messages.AbstractMessage;
import com.quatelin.mdcclient.protocol.messages.DispatchResponseMessage;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * The shared request/response slot. One logical request is in flight at a time and the slot is
 * identified by the name of its owner. The owner's TTL clock starts when ownership is taken; an
 * ACK for the owner's request restarts it, so the owner then gets a whole TTL for the response.
 * ACKs are remembered by the tag they acknowledge, and asynchronous dispatch responses are kept in
 * a list keyed by MUW key or request id.
 */
public class MessageContext
{
	/**
	 * Owner name while the slot is free. Callers compare owners with equals, so it is never null.
	 */
	public static final String NO_OWNER = "";

	/**
	 * How many acknowledged tags are remembered.
	 */
	private static final int MAX_ACKED_TAGS = 128;

	private final MainAnchorPoint m_AnchorPt;
	private final RMLogger m_Logger;

	private String m_Owner = NO_OWNER;
	private Thread m_OwnerThread = null;
	private long m_TTLStart = 0;
	private int m_RequestTag = -1;
	private boolean m_ACKForRequest = false;
	private AbstractMessage m_Response = null;
	private boolean m_IsLoginMsg = false;
	private final LinkedHashSet<Integer> m_AckedTags = new LinkedHashSet<Integer>();
	private final LinkedHashSet<Integer> m_AnsweredTags = new LinkedHashSet<Integer>();
	private final ResponseList<DispatchResponseMessage> m_DispatchResponses = new ResponseList<DispatchResponseMessage>();

	public MessageContext(MainAnchorPoint anchor)
	{
		m_AnchorPt = anchor;
		m_Logger = RMLogger.getInstance();
	}

	/**
	 * Takes the slot when it is free or already held by the same owner. On success the response
	 * and ACK state of the previous request are cleared and the TTL clock starts.
	 */
	public synchronized boolean takeOwnership(String owner)
	{
		if (!NO_OWNER.equals(m_Owner) && !m_Owner.equals(owner))
		{
			m_Logger.f(this, owner + " could not take the message context; it is owned by " + m_Owner);
			return false;
		}
		m_Owner = (owner == null) ? NO_OWNER : owner;
		m_OwnerThread = Thread.currentThread();
		m_Response = null;
		m_RequestTag = -1;
		m_ACKForRequest = false;
		m_TTLStart = System.currentTimeMillis();
		m_Logger.f(this, "Message context taken by " + m_Owner);
		return true;
	}

	/**
	 * Frees the slot; harmless when it is already free. The remembered ACK tags stay, so a sender
	 * that gave up the slot can still see the ACK of its message.
	 */
	public synchronized void releaseOwnership()
	{
		if (!NO_OWNER.equals(m_Owner))
		{
			m_Logger.f(this, "Message context released by " + m_Owner);
		}
		m_Owner = NO_OWNER;
		m_OwnerThread = null;
		m_IsLoginMsg = false;
	}

	public synchronized String getMsgContextOwner()
	{
		return m_Owner;
	}

	/**
	 * Records the tag of an ACK-required message queued by the owner's own thread, so that the
	 * tag-less validACK() knows which ACK belongs to the owner's request. Messages queued by other
	 * threads while the slot is held do not change it.
	 */
	public synchronized void noteRequestTag(int tag)
	{
		if (!NO_OWNER.equals(m_Owner) && m_OwnerThread == Thread.currentThread())
		{
			m_RequestTag = tag;
			m_ACKForRequest = m_AckedTags.contains(Integer.valueOf(tag));
		}
	}

	public synchronized boolean ttlExpired()
	{
		long ttlMillis = m_AnchorPt.getConfigData().getTTL() * 1000L;
		return (System.currentTimeMillis() - m_TTLStart) > ttlMillis;
	}

	public synchronized boolean responseReceived()
	{
		return m_Response != null;
	}

	public synchronized void setResponseMessage(AbstractMessage response)
	{
		m_Response = response;
		// the sender may look for the answer after the owner has taken it and let the slot go
		if (m_RequestTag >= 0)
		{
			remember(m_AnsweredTags, m_RequestTag);
		}
		if ((m_Logger.getLogFlags() & RMLogger.DEBUG_CAT_MSG_INCOMING) != 0)
		{
			m_Logger.log(this, "Response stored for owner " + m_Owner + ": " + (response == null ? "null" : response.getClass().getSimpleName()), RMLogger.DEBUG_CAT_MSG_INCOMING);
		}
	}

	public synchronized AbstractMessage getResponseMessage()
	{
		return m_Response;
	}

	/**
	 * True when the message with this tag is the request the current owner waits on.
	 */
	public synchronized boolean isCurrentRequest(int tag)
	{
		return !NO_OWNER.equals(m_Owner) && tag == m_RequestTag;
	}

	/**
	 * True when the owner's request is the message with this tag and its response has arrived;
	 * a request answered by its response needs no ACK.
	 */
	public synchronized boolean responseReceivedFor(int tag)
	{
		return (m_Response != null && tag == m_RequestTag) || m_AnsweredTags.contains(Integer.valueOf(tag));
	}

	/**
	 * Records an ACK by the tag it acknowledges. An ACK of the owner's request restarts the TTL
	 * clock for the wait on the response.
	 */
	public synchronized void setACK(ACKMessage ack)
	{
		Integer tag = Integer.valueOf(ack.getMessageEchoTag());
		remember(m_AckedTags, tag.intValue());
		if (tag.intValue() == m_RequestTag)
		{
			m_ACKForRequest = true;
			m_TTLStart = System.currentTimeMillis();
		}
		m_Logger.mi(this, "ACK recorded for message tag " + tag + " (owner " + m_Owner + ")");
	}

	private static void remember(LinkedHashSet<Integer> tags, int tag)
	{
		tags.add(Integer.valueOf(tag));
		if (tags.size() > MAX_ACKED_TAGS)
		{
			Iterator<Integer> it = tags.iterator();
			it.next();
			it.remove();
		}
	}

	/**
	 * An ACK arrived for the owner's current request.
	 */
	public synchronized boolean validACK()
	{
		return m_ACKForRequest;
	}

	/**
	 * An ACK arrived for the message with this tag.
	 */
	public synchronized boolean validACK(int tag)
	{
		return m_AckedTags.contains(Integer.valueOf(tag));
	}

	/**
	 * True once the owner's request was acknowledged and its response is still awaited.
	 */
	public synchronized boolean awaitingACK()
	{
		return m_ACKForRequest && m_Response == null;
	}

	public synchronized void setMessageAsLogInMsg(boolean isLogin)
	{
		m_IsLoginMsg = isLogin;
	}

	public synchronized boolean isMessageLogingMsg()
	{
		return m_IsLoginMsg;
	}

	public synchronized void setDispatchResponseMessage(DispatchResponseMessage response)
	{
		m_DispatchResponses.add(response);
	}

	public synchronized boolean dispatchResponseReceived(String id)
	{
		return findDispatchResponse(id) != null;
	}

	public synchronized DispatchResponseMessage getResponseMessage(String id)
	{
		return findDispatchResponse(id);
	}

	/**
	 * Removes and returns the response kept under this id, or null when there is none.
	 */
	public synchronized DispatchResponseMessage popResponseMessage(String id)
	{
		if (findDispatchResponse(id) == null)
		{
			return null;
		}
		return m_DispatchResponses.removeByContext(id);
	}

	/**
	 * Responses of type 1 are keyed by MUW key, those of type 0 by request id.
	 */
	private DispatchResponseMessage findDispatchResponse(String id)
	{
		if (id == null)
		{
			return null;
		}
		for (DispatchResponseMessage response : m_DispatchResponses)
		{
			DispatchResponseMessageDO data = response.getDispRespMsgDO();
			if (data.getResponseType() == DispatchResponseMessageDO.NO_SHOW_RESP_TYPE && id.equals(data.getMUWKeyString()))
			{
				return response;
			}
			if (data.getResponseType() == DispatchResponseMessageDO.BREAK_RESP_TYPE && id.equals(data.getRequestID()))
			{
				return response;
			}
		}
		return null;
	}
}
