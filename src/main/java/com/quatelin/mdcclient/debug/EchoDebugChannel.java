/*
 * Turns each log call into a DebugEchoMessage and places it on an outbound message queue instead
 * of writing it anywhere locally. The calls pass down a chain: an object is reduced to its class,
 * the class to its simple name, and the name-based log hands the level, time and text to writeLog.
 * Callers from classes that implement EchoDebugIgnore are filtered out by interestedInLogging.
 * close only clears isOpen, and from then on writeLog builds nothing.
 */
package com.quatelin.mdcclient.debug;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.framework.listener.OutboundMessageManager;
import com.quatelin.mdcclient.protocol.messages.DebugEchoMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.DebugInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

public class EchoDebugChannel extends AbstractDebugChannel
{
	private String deviceID;
	/**
	 * Passed into every echo header, so no echo message asks for an acknowledgement.
	 */
	private static final boolean ACK_REQUIRED = false;
	private OutboundMessageManager outbound;

	public EchoDebugChannel(long echoDebugLevel, String deviceID, boolean isRMwAgent, OutboundMessageManager outbound)
	{
		super(echoDebugLevel);
		this.deviceID = deviceID;
		this.outbound = outbound;

		this.isOpen = true;
		MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties();

		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
			RMLogger.getInstance().logForAllChannelsButMe(this, "Echo Debug Channel created with debug setting " + echoDebugLevel, -9223372036854775552L);
	}

	@Override
	protected boolean interestedInLogging(Object obj, long debugLevel)
	{
		// A caller is echoed only when the base level check and the ignore check both pass.
		boolean superInterested = super.interestedInLogging(obj, debugLevel);
		boolean imInterested = isNotIgnoredClass(obj.getClass());
		if (obj.getClass().isAssignableFrom(EchoDebugIgnore.class)) System.out.println((superInterested && imInterested) + " should be false");
		return superInterested && imInterested;
	}

	@Override
	protected boolean interestedInLogging(Class c, long debugLevel)
	{
		boolean superInterested = super.interestedInLogging(c, debugLevel);
		boolean imInterested = isNotIgnoredClass(c);
		if (c.isAssignableFrom(EchoDebugIgnore.class)) System.out.println((superInterested && imInterested) + " should be false");
		return superInterested && imInterested;
	}

	@Override
	protected void log(Object c, String message, long debugLevel, long time)
	{
		// Only the caller's class is kept, and then only its simple name, so the message never
		// carries the instance itself.
		log(c.getClass(), message, debugLevel, time);
	}

	@Override
	protected void log(Class c, String message, long debugLevel, long time)
	{
		log(c.getSimpleName(), message, debugLevel, time);
	}

	private boolean isNotIgnoredClass(Class c)
	{
		// Rejects EchoDebugIgnore itself and any class that implements or extends it.
		if (EchoDebugIgnore.class.isAssignableFrom(c)) return false;
		return true;
	}

	private void writeLog(long debugBit, long timestamp, String msg)
	{
		if (this.isOpen)
		{
			// Each message takes a fresh tag from MessageFormatter.getNextMessageTag.
			HeaderInfo echoHeader = new HeaderInfo(deviceID, MessageFormatter.DEBUGECHO, MessageFormatter.getNextMessageTag(), ACK_REQUIRED);
			// The debug bit and the timestamp are sent as decimal strings.
			DebugInfo debugInfo = new DebugInfo(String.valueOf(debugBit), String.valueOf(timestamp), msg);
			DebugEchoMessage debugMessage = new DebugEchoMessage(MainAnchorPoint.getAnchor(), echoHeader, debugInfo);
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
				RMLogger.getInstance().logForAllChannelsButMe(this, "Sending echo message " + debugMessage.toString(), RMLogger.DEBUG_CAT_FLOW);
			// Only queues the message; sending happens wherever the outbound queue is drained.
			outbound.enqueueOutboundMsg(debugMessage);
		}
	}

	@Override
	protected void log(String c, String message, long debugLevel, long time)
	{
		writeLog(debugLevel, time, message);
	}

	@Override
	protected void flush()
	{
		// nothing to do
	}

	@Override
	protected void close()
	{
		this.flush();

		// Once this is false, writeLog silently drops every later message.
		this.isOpen = false;
	}
}
