package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

/**
 * Represents a payload of system node information
 * from the RMwAgent.
 */
public class RMwAgentSystemNodePayloadInfo extends AbstractSystemNodePayloadInfo
{
	
	// Payload carrying state information.
	public static final int TYPE_STATE = 1;
	
	
	/**
	 * Construct a system node payload object.
	 * @param payloadType
	 * @param payload
	 */
	public RMwAgentSystemNodePayloadInfo(int payloadType, String payload)
	{
		try
		{
			m_PayloadType = payloadType;
			if (m_PayloadType != TYPE_STATE)
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
					RMLogger.getInstance().log(this, "invalid payload type: " + payloadType + " - using '0' for payload type...", RMLogger.DEBUG_CAT_ERROR);
				m_PayloadType = 0;
			}
			else
			{
				m_Payload = new StatePayload(payload);
			}
		}
		catch (Exception e)
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
				RMLogger.getInstance().log(this, "caught exception while parsing RMwAgent payload info section: \n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
		}
	}	
	
	
	
	/**
	 * A payload of state information: a state type and the state value.
	 */
	public class StatePayload extends AbstractNodePayload
	{
		
		// state types
		public static final int STATE_TYPE_LOGON = 1;
		
		// provide states for logon type
		public static final int LOGON_STATE_LOGGED_OUT = 1;		
		public static final int LOGON_STATE_LOGGING_IN = 2;
		public static final int LOGON_STATE_LOGGED_IN = 3;

		protected int m_StateType = 0;
		protected int m_State = 0;


		public StatePayload(int stateType, int state)
		{
			super();
			m_StateType = stateType;
			m_State = state;
		}


		/**
		 * Constructor.
		 * 
		 * @param payload String representing the payload data from the structure.
		 */
		public StatePayload(String payload)
		{
			super();
			
			String[] temp = StringHelpers.split(payload, MessageFormatter.SSP_InfoSubSecSep, false);
			try
			{
				m_StateType = Integer.parseInt(temp[0]);
				m_State = Integer.parseInt(temp[1]);
			}
			catch (Exception e)
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
					RMLogger.getInstance().log(this, "caught exception while parsing state change payload: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
			}
		}


		public boolean isLogonStateType()
		{
			return (m_StateType == STATE_TYPE_LOGON);
		}
		
		
		public int getState()
		{
			return m_State;
		}
		
		
		/**
		 * Returns true if the state from this payload is logged in.
		 * It is an error to use this method if the payload does not
		 * contain a logon state.
		 * 
		 * @throws IllegalAccessException
		 */
		public boolean isLogonStateLoggedIn() throws IllegalAccessException
		{
			if (!isLogonStateType())
				throw new IllegalAccessException("attempted to access logon state from payload which does not contain a logon state!");
			else
				return (m_State == LOGON_STATE_LOGGED_IN);
		}
		
		
		/**
		 * Returns true if the state from this payload is logging in.
		 * It is an error to use this method if the payload does not
		 * contain a logon state.
		 * 
		 * @throws IllegalAccessException
		 */
		public boolean isLogonStateLoggingIn() throws IllegalAccessException
		{
			if (!isLogonStateType())
				throw new IllegalAccessException("attempted to access logon state from payload which does not contain a logon state!");
			else
				return (m_State == LOGON_STATE_LOGGING_IN);
		}
		
		
		/**
		 * Returns true if the state from this payload is logged out.
		 * It is an error to use this method if the payload does not
		 * contain a logon state.
		 * 
		 * @throws IllegalAccessException
		 */
		public boolean isLogonStateLoggedOut() throws IllegalAccessException
		{
			if (!isLogonStateType())
				throw new IllegalAccessException("attempted to access logon state from payload which does not contain a logon state!");
			else
				return (m_State == LOGON_STATE_LOGGED_OUT);
		}
		
										
		/**
		 * @see com.quatelin.mdcclient.protocol.sections.AbstractSystemNodePayloadInfo.AbstractNodePayload#getFields()
		 */
		public String[] getFields()
		{
			return new String[]{String.valueOf(m_StateType), String.valueOf(m_State)}; 
		}
	}
}
