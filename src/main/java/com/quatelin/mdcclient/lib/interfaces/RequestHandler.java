/*
 * Callback for the outcome of a dispatch request, delivering together whether a connection was
 * made, any exception, the DispatchResponseMessage, its EventTimeInfo and the originating
 * RequestTask.
 */
package com.quatelin.mdcclient.lib.interfaces;

import com.quatelin.mdcclient.lib.tasks.requests.RequestTask;
import com.quatelin.mdcclient.protocol.messages.DispatchResponseMessage;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;

public interface RequestHandler
{
	void handleMessage(boolean             couldConnect,
	                   Exception           exception,
	                   DispatchResponseMessage message,
	                   EventTimeInfo       eventTime,
	                   RequestTask         requestTask);
}
