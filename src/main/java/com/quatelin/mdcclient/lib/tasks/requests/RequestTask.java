package com.quatelin.mdcclient.lib.tasks.requests;

import android.util.Log;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.MessageContextException;
import com.quatelin.mdcclient.lib.objects.TTLException;
import com.quatelin.mdcclient.lib.tasks.AndroidTaskImpl;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.AbstractMessage;
import com.quatelin.mdcclient.protocol.messages.DriverActionMessage;
import com.quatelin.mdcclient.protocol.messages.ManifestActionMessage;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;

import java.util.Vector;

/**
 * Sends a request message, waits for its ACK and then for the matching
 * response, which is handed to the handler. Registered response listeners
 * are notified whenever a response was found, regardless of its success
 * value. getRequestID() returns the unique request id for the message.
 */
public class RequestTask  extends AndroidTaskImpl 
    {
        
    /**
     * All three arguments are required. The message is changed in place: it is flagged for
     * immediate send and as not requiring a response, because execute() does its own ACK and
     * response waiting.
     */
    public RequestTask(AbstractMessage _msg, com.quatelin.mdcclient.lib.interfaces.ResponseHandler _handler, EventTimeInfo _event, boolean _blocking)
        {
            super(_blocking);
            
            if(_msg == null) throw new IllegalArgumentException(this.getClass().getSimpleName() + "#message cannot be NULL");
            if(_handler == null) throw new IllegalArgumentException(this.getClass().getSimpleName() + "#handler cannot be NULL");
            if(_event == null) throw new IllegalArgumentException(this.getClass().getSimpleName() + "#event cannot be NULL");
                        
            m_Msg = _msg;
            m_Handler = _handler;
            m_Event = _event;
            
            // these two are assumptions due to the nature of the logic that occurs downstream
            m_Msg.setRequiresImmediateSend(true);
            m_Msg.setRequiresResponse(false);
            
        }
    
    /**
     * Same as the four-argument form with _blocking set to true.
     */
    public RequestTask(AbstractMessage _msg, com.quatelin.mdcclient.lib.interfaces.ResponseHandler _handler, EventTimeInfo _event)
    {
        this(_msg, _handler, _event, true);        
    }
    
    public void addResponseListener(com.quatelin.mdcclient.lib.interfaces.ResponseListener _listener)
        {
            m_ResponseListeners.add(_listener);
        }
    
    /**
     * Listeners are called in registration order, on the thread running execute(), after the
     * handler has been given the response.
     */
    public void notifyResponseListeners()
        {
            for(com.quatelin.mdcclient.lib.interfaces.ResponseListener li : m_ResponseListeners)
                {
                    li.onResponseReceived();
                }
        }

    /**
     * Only the response wait in execute() checks this flag. Waiting for the queue to empty,
     * getting the context and waiting for the ACK are not cut short by it. A kill before the
     * response arrives returns without calling the handler.
     */
    public void kill()
        {
            m_Kill = true;
        }
    
    /**
     * Returns -1 for any message that is not a ManifestActionMessage.
     */
    public int getMUWKey()
        {
            if(m_Msg instanceof ManifestActionMessage)
                {
                    ManifestActionMessage o = (ManifestActionMessage)m_Msg;
                    return o.getMUWKey();
                }

            return -1;
        }
    
    /**
     * Driver actions carry their own id. Any other message falls back to the MUW key as text, so a
     * message of neither type yields "-1". ResponseList matches responses against this key.
     */
    public String getRequestID()
        {
            if(m_Msg instanceof DriverActionMessage)
                {
                    DriverActionMessage o = (DriverActionMessage)m_Msg;
                    return o.getRequestID();
                }

            return String.valueOf(getMUWKey());
        }
    
    public AbstractMessage getMessage() { return m_Msg; }
    
    @Override
    public void execute() throws Exception
        {
            // First waits, polling every 100 ms with no timeout, until the outbound queue is
            // empty, and only then claims the message context. Any exception from here on is
            // logged and re-thrown unchanged.
            try
                {
                    // to be a nice neighbor, let's first insure the outbound queue is empty
                    while(!MainAnchorPoint.getAnchor().getOutboundMsgMgr().isOutboundMsgQueueEmpty())
                        {
                            // trying to hog the message context is WRONG
                            Thread.sleep(100);
                        }
                    
                    // try to acquire the message context
                    m_isContextOwned = MainAnchorPoint.getAnchor().m_MsgCntxt.takeOwnership(this.getClass().getSimpleName());

                    // 0x100L and 256L are the same flag bit. The log text is only built when that
                    // bit is set.
                    if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
                        {
                            RMLogger.getInstance().log(this, "ready: " + m_isContextOwned, RMLogger.DEBUG_CAT_FLOW);
                        }

                    // if we didn't get our hands on the message context yet...
                    if(!m_isContextOwned)
                        {
                            if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
                                {
                                    RMLogger.getInstance().log(this, "not ready", RMLogger.DEBUG_CAT_FLOW);
                                }

                            // sleep a while and try again
                            Thread.sleep(100);

                            // but if it fails this time...
                            if(!(m_isContextOwned = MainAnchorPoint.getAnchor().m_MsgCntxt.takeOwnership(this.getClass().getSimpleName())))
                                {
                                    // Only two attempts are made, about 100 ms apart. The context
                                    // was never obtained, so there is nothing to release before
                                    // throwing.
                                    throw new MessageContextException("Failed to get message context.  Please try again.");
                                }
                        }

                    // push the msg straight to the outbound mgr queue
                    MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(m_Msg, false);
                    
                    // loop until the ttl expires or until the ack is received
                    while(!MainAnchorPoint.getAnchor().m_MsgCntxt.validACK(m_Msg.getMessageTag()) && !MainAnchorPoint.getAnchor().m_MsgCntxt.ttlExpired())
                        {
                             // Polls every 250 ms while holding the context. It leaves on a valid
                             // ACK for this message's tag or when the TTL expires.
                             Thread.sleep(250);
                        }
                    
                    // if the ack was received
                    if(MainAnchorPoint.getAnchor().m_MsgCntxt.validACK(m_Msg.getMessageTag()))
                        {
                            // we have an ack, release the context
                            MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();          
                            
                            // The context was already released just above, so other requests can
                            // use it while this task waits for the response.
                            if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
                                {
                                    RMLogger.getInstance().log(this, "Ack received for request: " + this.getRequestID() + "... awaiting response...", RMLogger.DEBUG_CAT_FLOW);
                                }
                        }
                    // else the ttl expired...
                    else
                        {               
                            // The handler is told of the failure before the exception is thrown,
                            // so it sees the failure even if the caller ignores the TTLException.
                            if(MainAnchorPoint.getAnchor().m_MsgCntxt.ttlExpired())
                                {
                                    // notify the handler of the failure
                                    m_Handler.handleMessage(false, null, MainAnchorPoint.getAnchor().m_MsgCntxt.popResponseMessage(this.getRequestID()), m_Event, this);
                                    
                                    // and throw our ttl exception
                                    throw new TTLException("Could not send request.\nNo connection.");
                                }
                               
                            // houston... we have a problem
                            if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
                                {
                                    RMLogger.getInstance().log(this, "ERROR: left the TTL loop, but TTL hasn't expired and ACK wasn't received.  What???", RMLogger.DEBUG_CAT_FLOW);
                                }

                            // release the context and move on
                            if(m_isContextOwned)
                                {
                                    MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();
                                }
                        }
                    
                    // if we have to wait for a response, do so... obviously, at this 
                    //  point, we don't have message context ownership
                    if(m_Handler != null)
                        {
                            // loop until a response is received
                            while(!MainAnchorPoint.getAnchor().m_MsgCntxt.dispatchResponseReceived(this.getRequestID()) && !m_Kill)
                                {
                                    // Polls every 100 ms with no timeout. Only a response for this
                                    // request ID or kill() ends the wait.
                                    Thread.sleep(100);
                                }

                            // to break out the while loop, we're either canceled by user or we got what we came for
                            if(m_Kill)
                                {
                                    // just cancel out of here
                                    return;
                                }
                            else 
                                {
                                    // If the response is flagged as received but no message is
                                    // stored for this ID, neither the handler nor the listeners
                                    // are called, and execute() returns normally.
                                    if(MainAnchorPoint.getAnchor().m_MsgCntxt.getResponseMessage(this.getRequestID()) != null)
                                        {
                                            if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
                                                {
                                                    RMLogger.getInstance().log(this, "Response found for requestID: " + this.getRequestID() + "... calling back to handler...", RMLogger.DEBUG_CAT_FLOW);
                                                }

                                            // pass this bad boy in for future decoding by the callee
                                            m_Handler.handleMessage(true, null, MainAnchorPoint.getAnchor().m_MsgCntxt.popResponseMessage(this.getRequestID()), m_Event, this);

                                            // now, be sure to notify our response listeners
                                            notifyResponseListeners();
                                        }
                                }
                        }
                    else
                        {
                            if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0L)
                                {
                                    RMLogger.getInstance().log(this, "Handler was null.  nothing to callback to!  failing...", RMLogger.DEBUG_CAT_WARN);
                                }
                        }
                }
            catch(Exception e2)
                {
                    if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0L)
                        {
                            RMLogger.getInstance().log(this, "Caught Exception while processing request:\n" + UsefulTools.getExceptionStackTrace(e2), RMLogger.DEBUG_CAT_WARN);
                        }

                    // Also written to logcat, whatever the logger flags are.
                    Log.e(this.getClass().getSimpleName(), UsefulTools.getExceptionStackTrace(e2));

                    // re-throw to the caller...
                    throw e2;
                }
        }

    /**
     * Set from takeOwnership(). It decides whether the fallback path releases the context.
     */
    private boolean m_isContextOwned = false;
    private volatile boolean m_Kill = false;
    private AbstractMessage m_Msg;
    private EventTimeInfo m_Event;
    private com.quatelin.mdcclient.lib.interfaces.ResponseHandler m_Handler;
    /**
     * Listeners stay for the life of the task; none is ever removed.
     */
    private Vector<com.quatelin.mdcclient.lib.interfaces.ResponseListener> m_ResponseListeners = new Vector<com.quatelin.mdcclient.lib.interfaces.ResponseListener>();
}
