/*
 * Same five-argument callback shape as RequestHandler: connection flag, exception,
 * DispatchResponseMessage, EventTimeInfo and RequestTask, so one class can implement both with a
 * single method.
 */
package com.quatelin.mdcclient.lib.interfaces;

import com.quatelin.mdcclient.lib.tasks.requests.RequestTask;
import com.quatelin.mdcclient.protocol.messages.DispatchResponseMessage;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;

public interface ResponseHandler
{
	public void handleMessage(boolean             couldConnect,
	                          Exception           exception,
	                          DispatchResponseMessage message,
	                          EventTimeInfo       eventTime,
	                          RequestTask         requestTask);
}
