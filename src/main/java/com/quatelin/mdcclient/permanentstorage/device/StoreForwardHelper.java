/*
 * Keeps undelivered outbound messages in one file so they can be sent later. store replaces the
 * file's content with the queue's messages, each ended by '\0', and holds back any log-off message
 * so it is written last. retrieve reads the entries back and parses each one's header to find
 * where its payload starts. It rebuilds each entry as a PermanentlyStoredMessage and, unless asked
 * only to read, hands it to the outbound message manager and then deletes the file. File access
 * goes through the inherited read, write and delete, with the path and file name taken from
 * MainAnchorPoint unless given.
 */
package com.quatelin.mdcclient.permanentstorage.device;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.utils.RMPFormattedMsgLog;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.AbstractMessage;
import com.quatelin.mdcclient.protocol.messages.PermanentlyStoredMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.lib.enumerations.RMSerializeEnum;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Store & Forward repository.
 * 
 */
public class StoreForwardHelper extends SDCardHelper
{
	/**
	 * Passed to the base class as the element count, together with a (char)0 delimiter, which is
	 * the same character store() appends after each message.
	 */
	public static final int NUM_OF_ELEMENTS = 0;

	/**
	 * Create the Store & Forward repository.
	 * 
	 * @param mainAnchor the main anchor
	 */
	public StoreForwardHelper(MainAnchorPoint mainAnchor)
	{
		// Uses the store-and-forward path and file name supplied by MainAnchorPoint.
		this(mainAnchor, MainAnchorPoint.getExternalSerialSFQ(), MainAnchorPoint.getSerializedFileNameSFQ());
	}
	
	public StoreForwardHelper(MainAnchorPoint mainAnchor, String path, String fileName)
	{
		super(mainAnchor, path, fileName, RMSerializeEnum.TYPE_STORE, (char)0, NUM_OF_ELEMENTS);
	}
	
	/**
	 * Store the provided queue to storage immediately. 
	 * 
	 * @param messages the messages to store.
	 * @return true if successful, false otherwise.
	 */
	public boolean store(BlockingQueue<AbstractMessage> messages)
	{
		// Delete the old file and write the new updated file below
		RMLogger logger = RMLogger.getInstance();
		logger.f(this, "Delete old Store and Forward Config File");
		// Deleting first means the file ends up holding only the messages in this queue, even when
		// the queue is empty and the string written is empty.
		delete();
		
		logger.f(this, "Storing: " + messages.size() + " undelivered messages permenantly to be sent later!");
		String toWrite = "";
		AbstractMessage signOff = null;
		// Iterating a BlockingQueue removes nothing, so the caller's queue is left as it was.
		for(AbstractMessage msg : messages)
		{
			// The per-message dump runs only when the flow debug flag is set, since it logs each
			// message's full text.
			if ((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
			{
				logger.f(this, "Storing the following message permenantly: " + msg.getOriginalFormattedMessage());
				RMPFormattedMsgLog.logOutboundMsgFormatted(msg.getOriginalFormattedMessage());				
			}
			
			// Sign Off messages are written last so when they get loaded again they are the last item.
			switch(msg.getMessageCode())
			{
				case MessageFormatter.LOGOFFMSG: // log off
				{
					// Only one log-off is kept: if the queue holds two, the later one replaces the
					// earlier one and only that one is written.
					signOff = msg; // Store for later
					break;
				}
				default:
				{
					// Each message is ended with '\0', so messages A, B and C give "A\0B\0C\0";
					// retrieve() drops one trailing character from each entry it reads back.
					toWrite += msg.getOriginalFormattedMessage() + '\0';
					break;
				}
			}
		}
		
		if(signOff != null)
			toWrite += signOff.getOriginalFormattedMessage() + '\0'; 
		
		return write(toWrite);
	}
	
	/**
	 * Retrieves all messages from storage, queues them for sending and removes them from storage.
	 * 
	 * @return a BlockingQueue of the messages.
	 */
	public BlockingQueue<AbstractMessage> retrieve()
	{
		// Same as retrieve(false): the entries are enqueued for sending and the file is deleted.
		return retrieve(false);
	}
	
	/**
	 * Retrieves messages from storage.
	 * 
	 * @param read when true the messages will be retained in storage, when false the messages are 
	 *             queued for sending and removed from storage.
	 * @return a BlockingQueue of the messages.
	 */
	public BlockingQueue<AbstractMessage> retrieve(boolean read)
	{
		RMLogger.getInstance().f(this, "Retrieving Store and Forward messages");
		String[] msgs = read();
		BlockingQueue<AbstractMessage> messages = new LinkedBlockingQueue<AbstractMessage>();
		// An absent or empty read returns an empty queue and leaves the file in place, because the
		// delete at the end is not reached.
		if(msgs == null || msgs.length <= 0)
		{
			RMLogger.getInstance().f(this, "No messages to retrieve");
			return messages;
		}
		
		AbstractMessage toAdd = null;
		for(String msg : msgs)
		{
			// Empty entries must not reach the substring below, which would throw on a string of
			// length zero.
			if (null == msg || msg.length() <= 0)
			{
				continue;
			}
			
			// Do not carry over a message from a previous iteration
			toAdd = null;
			
			String oMsg = msg;
			String logMessage = "*** oMsg: " + oMsg + " oMsg.length: " + oMsg.length();
			System.out.println(logMessage);
			RMLogger.getInstance().f(this, logMessage);
			// Drops the last character before the header is parsed; oMsg keeps the full entry and
			// is what the payload is cut from.
			msg = msg.substring(0, msg.length()-1); //remove trailing '\0'
			HeaderInfo header = AbstractMessage.getMsgHeader(msg);
			String sHeader = header.formatProtocolSection();
			logMessage = "*** header: " + sHeader;
			System.out.println(logMessage);
			RMLogger.getInstance().f(this, logMessage);
			
			//Final format is:  <len>|<header>|<payload>
			//so strip off the length, | and header and leaving the payload.
			int payLoadStart = (Integer.toString(oMsg.length())).length() + 1 + sHeader.length() + 1;
			String payLoad = oMsg.substring(payLoadStart, oMsg.length()); //remove length|header|
			logMessage = "***payLoad: " + payLoad;
			System.out.println(logMessage);
			RMLogger.getInstance().f(this, logMessage);

			// Each recognized code builds the same PermanentlyStoredMessage from header and
			// payload, and the cases differ only in what they log. A failed construction is logged
			// and leaves toAdd null, so that entry is dropped.
			switch(header.getMsgCode())
			{
				case MessageFormatter.INBOUNDSTATUSMSG: // inbound status
					try
					{
						toAdd = new PermanentlyStoredMessage(header, payLoad);
					}
					catch (Exception e)
					{
						RMLogger.getInstance().e(this, "Unable to construct permanently stored InboundStatusMessage to be forwarded: " + oMsg + "\n" + UsefulTools.getExceptionStackTrace(e));
					}
					if (toAdd != null)
						RMLogger.getInstance().f(this, "Loaded the following InboundStatusMessage to forward: " + toAdd.formatMessage());
					break;
				case MessageFormatter.MANIFESTACTIONMSG: // manifest action
					try
					{
						// This inner catch covers only the debug logging, so a logging failure
						// does not stop the message from being built.
						try
						{
							if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
							{
								RMLogger.getInstance().f(this, "loaded the ManifestActionMessage to forward: " + msg);
			                    RMPFormattedMsgLog.logOutboundMsgFormatted(oMsg);
							}
						}
						catch (Exception e)
						{
							RMLogger.getInstance().e(this, "Unable to format RMP message out of stored msg: " + oMsg + "\n" + UsefulTools.getExceptionStackTrace(e));
						}
						toAdd = new PermanentlyStoredMessage(header, payLoad);
					}
					catch (Exception e)
					{
						RMLogger.getInstance().e(this, "Unable to construct permanently stored MANIFESTACTIONMSG to be forwarded: " + oMsg + "\n" + UsefulTools.getExceptionStackTrace(e));
					}
					break;
				case MessageFormatter.LOGOFFMSG: // log off
					try
					{
						toAdd = new PermanentlyStoredMessage(header, payLoad);
						RMLogger.getInstance().f(this, "loaded the following LogoffMessage to forward: " + toAdd.formatMessage()); 
					}
					catch (Exception e)
					{
						RMLogger.getInstance().e(this, "Unable to construct permanently stored LogoffMessage to be forwarded: " + oMsg + "\n" + UsefulTools.getExceptionStackTrace(e));
					}
					break;
				case MessageFormatter.MANIFESTRESPONSEMSG: // manifest response
					try
					{
						toAdd = new PermanentlyStoredMessage(header, payLoad);
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
						{
							RMLogger.getInstance().log(this, "Loaded the following ManifestResponseMessage to forward: " + msg, RMLogger.DEBUG_CAT_FLOW);
						}
					}
					catch (Exception e)
					{
						RMLogger.getInstance().e(this, "Unable to construct permanently stored MANIFESTRESPONSEMSG to be forwarded: " + oMsg + "\n" + UsefulTools.getExceptionStackTrace(e));
					}
					break;
				case MessageFormatter.DEBUGECHO: // debug echo
					try
					{
						toAdd = new PermanentlyStoredMessage(header, payLoad);
						RMLogger.getInstance().f(this, "Loaded the following DEBUGECHO to forward: " + msg);
					}
					catch (Exception e)
					{
						RMLogger.getInstance().e(this, "Unable to construct permanently stored DEBUGECHO to be forwarded: " + oMsg + "\n" + UsefulTools.getExceptionStackTrace(e));
					}
					break;
				case MessageFormatter.DRIVERRESPONSEMSG: // driver response
					try
					{
						toAdd = new PermanentlyStoredMessage(header, payLoad);
						RMLogger.getInstance().f(this, "Loaded the following DRIVERRESPONSEMSG to forward: " + msg);
					}
					catch (Exception e)
					{
						RMLogger.getInstance().e(this, "Unable to construct permanently stored DRIVERRESPONSEMSG to be forwarded: " + oMsg + "\n" + UsefulTools.getExceptionStackTrace(e));
					}
					break;
				case MessageFormatter.DRIVERACTIONMSG: // driver action
					try
					{
						toAdd = new PermanentlyStoredMessage(header, payLoad);
						RMLogger.getInstance().f(this, "Loaded the following DRIVERACTIONMSG to forward: " + msg);
					}
					catch (Exception e)
					{
						RMLogger.getInstance().e(this, "Unable to construct permanently stored DRIVERACTIONMSG to be forwarded: " + oMsg + "\n" + UsefulTools.getExceptionStackTrace(e));
					}
					break;
				case MessageFormatter.CMD_SAPRES_MSGCODE: // SAP response
					try
					{
						toAdd = new PermanentlyStoredMessage(header, payLoad);
						RMLogger.getInstance().f(this, "Loaded the following CMD_SAPRES_MSGCODE to forward: " + msg);
					}
					catch (Exception e)
					{
						RMLogger.getInstance().e(this, "Unable to construct permanently stored CMD_SAPRES_MSGCODE to be forwarded: " + oMsg + "\n" + UsefulTools.getExceptionStackTrace(e));
					}
					break;
					
				default:
					RMLogger.getInstance().e(this, "loaded the following message type that is unrecognized - header: " + header.getMsgCode() + "\nmsg: " + msg);
					// continue skips the add and enqueue below, so an entry with an unknown code
					// is logged but not returned.
					continue;
			}
			if(toAdd != null)
			{
				// The message joins the returned queue before it is enqueued, so it is returned
				// even when enqueueOutboundMsg throws.
				messages.add(toAdd);
				if(!read)
				{
					RMLogger.getInstance().i(this, "Queued the message with tag#: " + toAdd.getMessageTag() + " --- " + msg + "\n" + toAdd.formatMessage());
					try
					{
						// An enqueue failure is logged and the loop goes on with the next entry.
						m_AnchorPt.getOutboundMsgMgr().enqueueOutboundMsg(toAdd, false);
					}
					catch (WirelessClientException e)
					{
						RMLogger.getInstance().e(this, "Unable to send message. \n" + UsefulTools.getExceptionStackTrace(e));
					}
				}	
			}
		}
		
		// The file is deleted after the loop whether or not each entry was parsed and enqueued, so
		// dropped entries are not kept.
		if(!read)
			delete();
		RMLogger.getInstance().i(this, "Total number of undelivered messages recovered to be sent to rmgate are: " + messages.size());
		return messages;
	}
}
