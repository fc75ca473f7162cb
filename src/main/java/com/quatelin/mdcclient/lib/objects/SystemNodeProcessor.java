/*
 * Routes incoming system node messages by node type and tracks the agent's logon state. process
 * passes only node type 2048 on to processRMwAgentNodeMessage and ignores every other type. That
 * handler acts only on state structures that carry a logon state. It writes the new value into the
 * shared RMwAgentStateProcessor, which stores it under its lock and calls each registered
 * RMwAgentStateListener. Listeners then query the isLogonState methods for the current value.
 */
package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.SystemNodeMessage;
import com.quatelin.mdcclient.protocol.sections.RMwAgentSystemNodeStructureInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SystemNodeProcessor {
  private static SystemNodeProcessor m_Instance = null;
  
  /**
   * Package-private, and processRMwAgentNodeMessage also reads it directly through the singleton
   * rather than through the getter.
   */
  RMwAgentStateProcessor m_AgentStateProcessor;
  
  private SystemNodeProcessor() {
    m_AgentStateProcessor = new RMwAgentStateProcessor();
  }
  
  /**
   * Lazy creation with no locking; the private constructor makes this the only way to get an
   * instance.
   */
  public static SystemNodeProcessor getInstance() {
    if (m_Instance == null) {
      m_Instance = new SystemNodeProcessor();
    }
    
    return m_Instance;
  }
  
  public RMwAgentStateProcessor getAgentProcessor() {
    return m_AgentStateProcessor;
  }

  public void process(SystemNodeMessage message) {
    // log flag 0x100: system node messages
    if(((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)){
      RMLogger.getInstance().log(this, "processing system node message...", RMLogger.DEBUG_CAT_FLOW);
    }
    
    // The message's system node info is dereferenced here, so it must not be null.
    switch(message.getSystemNodeInfo().getNodeType()){
      case 2048: // RMwAgent node type
        if(((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)){
          RMLogger.getInstance().log(this, "processing RMwAgent system node message...", RMLogger.DEBUG_CAT_FLOW);
        }
        // The cast requires node type 2048 to carry an RMwAgent structure; any other payload type
        // would throw ClassCastException here.
        RMwAgentSystemNodeStructureInfo nodePayloadInfo = (RMwAgentSystemNodeStructureInfo) message.getNodeStructureInfo();
        
        processRMwAgentNodeMessage(nodePayloadInfo);
        
        break;
      default:
        // do nothing with payload
    }
  }

  /**
   * Returns without changing state when the payload or its state structure is null, when the
   * structure is not the state type, and when the state is not a logon state.
   */
  private void processRMwAgentNodeMessage(RMwAgentSystemNodeStructureInfo agentPayloadInfo) {
    // log flag 8: errors
    if(agentPayloadInfo == null){
      if(((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)){
        RMLogger.getInstance().log(this, "agent payload was null!  ignoring message...", RMLogger.DEBUG_CAT_ERROR);
      }
      return; //can't do anything
    }
    
    // structure type 1: state structure
    if(agentPayloadInfo.getStructureType() == RMwAgentSystemNodeStructureInfo.TYPE_STATE){
      if(((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)){
        RMLogger.getInstance().log(this, "RMwAgent system node message contains state change information...", RMLogger.DEBUG_CAT_FLOW);
      }
      
      // For the state type, the structure must be a StateStructure, or this cast throws.
      RMwAgentSystemNodeStructureInfo.StateStructure agentState = (RMwAgentSystemNodeStructureInfo.StateStructure) agentPayloadInfo.getStructure();
      
      if(agentState == null)
      {
        if(((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)){
          RMLogger.getInstance().log(this, "agent state payload was null!  ignoring...", RMLogger.DEBUG_CAT_ERROR);
        }
        return; 
      }
      
      if(((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)){
        RMLogger.getInstance().log(this, "RMwAgent system node message is logon state change type...", RMLogger.DEBUG_CAT_FLOW);
      }
      
      if(agentState.isLogonStateType()){
        try {
          // Since the constructor is private, the singleton here is the same object as this, so
          // this updates m_AgentStateProcessor.
          SystemNodeProcessor.getInstance().m_AgentStateProcessor.setState(agentState.getState());
        }catch(Exception e){
          if(((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)){
            RMLogger.getInstance().log(this, e.getMessage() + "\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
          }
        }
      }
    } 
  }

  public interface RMwAgentStateListener {
    public void onStateChanged();
  }

  public class RMwAgentStateProcessor {
    // logon states: 1 logged out, 2 logging in, 3 logged in
    private int m_LogonState = RMwAgentSystemNodeStructureInfo.StateStructure.LOGON_STATE_LOGGED_OUT;
    
    /**
     * Copy-on-write iteration works on a snapshot, so a listener may register or deregister during
     * notification without breaking the loop.
     */
    private List<RMwAgentStateListener> m_Listeners = new CopyOnWriteArrayList<RMwAgentStateListener>();
    
    /**
     * Listeners run while this object's lock is held. Their calls back into the isLogonState
     * methods on the same thread re-enter the lock, but other threads' queries wait until every
     * listener returns.
     */
    public synchronized void setState(int logonState) {
      m_LogonState = logonState;
      
      for (RMwAgentStateListener listener : m_Listeners) {
        listener.onStateChanged();
      }
    }
    
    public synchronized boolean isLogonStateLoggedIn() {
      return m_LogonState == RMwAgentSystemNodeStructureInfo.StateStructure.LOGON_STATE_LOGGED_IN;
    }
    
    public synchronized boolean isLogonStateLoggingIn() {
      return m_LogonState == RMwAgentSystemNodeStructureInfo.StateStructure.LOGON_STATE_LOGGING_IN;
    }

    public synchronized boolean isLogonStateLoggedOut() {
      return m_LogonState == RMwAgentSystemNodeStructureInfo.StateStructure.LOGON_STATE_LOGGED_OUT;
    }

    public void registerStateListener(RMwAgentStateListener listener) {
      m_Listeners.add(listener);
    }
    
    public void deregisterStateListener(RMwAgentStateListener listener) {
      m_Listeners.remove(listener);
    }
  }
}
