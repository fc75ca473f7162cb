/*
 * Declares the callback that receives a request's outcome: a success flag, an exception, the
 * dispatch response, its event and the task.
 */
package com.quatelin.mdcclient.lib.tasks.requests;

import com.quatelin.mdcclient.protocol.messages.DispatchResponseMessage;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;

public interface ResponseHandler 
    {
        public void handleMessage(boolean _success, Exception _e, DispatchResponseMessage _response, EventTimeInfo _event, RequestTask _task);
    }
