package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

/**
 * RMwAgentSystemNodeStructureInfo
 * 
 * <p>
 * Purpose: This class provides information about the RMwAgent Node type system node.
 * <p>
 * This class is used to pull information out of the detailed structure portion of the system node message.
 * 
 */
public class RMwAgentSystemNodeStructureInfo extends AbstractSystemNodeStructureInfo {
		
	/**
	 * The type that signifies that the RMwAgent Node has provided an internal state.
	 */
	public static final int TYPE_STATE = 1;
	
	/**
	 * The main constructor for RMwAgentSystemNodeStructureInfo.  This takes all of the data that comes directly from the parse of the system node message
	 * and sets the attributes of this entity equal to those fields.
	 * @param structureType The structure type to use for this instances structure.  Should equal {@link com.quatelin.mdcclient.protocol.sections.RMwAgentSystemNodeStructureInfo#TYPE_STATE}.
	 * @param structureData The raw structure data which is then further parsed into a subclass of AbstractSystemNodeStructureInfo and stored in the m_Structure attribute.
	 */
	public RMwAgentSystemNodeStructureInfo(final int structureType, final String structureData) {
		super();
		try {
		m_StructureType = structureType;
		
		if (m_StructureType != TYPE_STATE) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "invalid structure type: " + structureType + " - using '0' for structure type...", RMLogger.DEBUG_CAT_ERROR);
			}
			m_StructureType = 0;
		} else {
			m_Structure = new StateStructure(structureData);
		}
		} catch (Exception e) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "caught exception while parsing RMwAgent structure info section: \n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
			}
		}
	}
	
	/**
	 * StateStructure - Defines a subclass of AbstractSystemNodeStructure that handles a state style structure.
	 * 
	 * Note that this record basically models whatever is in the data portion of the system node message for an RMwAgent message.  This includes any additional internal state such as logon state.  This basically means that the RMwAgent provides additional information above what the Info section provides for the Node type.
	 * 
	 * Note that other aspects of the RMwAgent application are contained in this record (such as logged in state of the agent).
	 * 
	 *
	 */	public class StateStructure extends AbstractSystemNodeStructure {
		
		/**
		 * This type indicates that this message describes the agent's logged in state.
		 */
		public static final int STATE_TYPE_LOGON = 1;
		/**
		 * This state is used to signify that the agent is currently logged out of the RMDP network connection.
		 */
		public static final int LOGON_STATE_LOGGED_OUT = 1;
		/**
		 * This state is used to signify that the agent has recently established a connection with the RMDP server.  This state is only temporary.
		 */
		public static final int LOGON_STATE_LOGGING_IN = 2;
		/**
		 * This state is used to signify that the agent has been successfully authenticated by the RMDP server.
		 */
		public static final int LOGON_STATE_LOGGED_IN = 3;
		
		/**
		 * This is a reference to the exact type of state provided by this instance of the StateStructure class.
		 */
		protected int m_StateType = 0;
		/**
		 * This is a reference to the exact state provided by this instance of the StateStructure class.
		 */
		protected int m_State = 0;
		
		/**
		 * Constructor, which takes both the type and the state as explicit parameters.
		 * @param stateType The state type to use.  Should be {@link com.quatelin.mdcclient.protocol.sections.RMwAgentSystemNodeStructureInfo.StateStructure#STATE_TYPE_LOGON}
		 * @param state The state to use.  Should be {@link com.quatelin.mdcclient.protocol.sections.RMwAgentSystemNodeStructureInfo.StateStructure#LOGON_STATE_LOGGED_OUT} or {@link com.quatelin.mdcclient.protocol.sections.RMwAgentSystemNodeStructureInfo.StateStructure#LOGON_STATE_LOGGING_IN} or {@link com.quatelin.mdcclient.protocol.sections.RMwAgentSystemNodeStructureInfo.StateStructure#LOGON_STATE_LOGGED_IN}
		 */	public StateStructure(final int stateType, final int state) {
			super();
			m_StateType = stateType;
			m_State = state;
		}
		
		/**
		 * Constructor, which takes the raw data portion of the system node message as the single parameter and parses that data out into the relevant fields.
		 * @param structureData The data portion of the system node message.
		 */
		public StateStructure(final String structureData) {
			// Split the incoming state information into the appropriate fields:
			final String[] subSections = StringHelpers.split(structureData, MessageFormatter.SSP_InfoSubSecSep, false);
			try {
				m_StateType = Integer.parseInt(subSections[0]);
				m_State = Integer.parseInt(subSections[1]);
			} catch (Exception e) {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
					RMLogger.getInstance().log(this, "caught exception while parsing state structure: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
				}
			}
		}
		/**
		 * Used to determine if this object represents a logon style state object.
		 * @return boolean  True if this object is a state object that represents the agent's logon state.
		 */	public boolean isLogonStateType() {
			return m_StateType == STATE_TYPE_LOGON ? true : false;
		}
		/**
		 * Accesses the internal state represented by this object.
		 * @return int  The internal state this object represents.
		 */	public int getState() {
			return m_State;
		}
		/**
		 * Used to determine if this object represents a logon style state object, and if so, did the agent report he/she was logged in.
		 * @return boolean True if this state describes a STATE_TYPE_LOGON type message and the logged in state was sent in the message, and false otherwise.
		 * @throws IllegalAccessException if this structure does not represent a logon style state. 
		 */	public boolean isLogonStateLoggedIn() throws IllegalAccessException {
			if (!isLogonStateType()) {
					throw new IllegalAccessException("attempted to access logon state from structure which does not contain a logon state!");
				}	return m_State == LOGON_STATE_LOGGED_IN ? true : false;
		}
		/**
		 * Used to determine if this object represents a logon style state object, and if so, did the agent report he/she was in the middle of logging in.
		 * @return boolean True if this state describes a STATE_TYPE_LOGON type message and the logging in state was sent in the message, and false otherwise.
		 * @throws IllegalAccessException if this structure does not represent a logon style state. 
		 */	public boolean isLogonStateLoggingIn() throws IllegalAccessException {
			if (!isLogonStateType()) {
				throw new IllegalAccessException("attempted to access logon state from structure which does not contain a logon state!");
			}	return m_State == LOGON_STATE_LOGGING_IN ? true : false;
		}
	 	/**
	 	 * Used to determine if this object represents a logon style state object, and if so, did the agent report he/she was logged out.
	 	 * @return boolean  True if this state describes a STATE_TYPE_LOGON type message and the logged out state was sent in the message, and false otherwise.
	 	 * @throws IllegalAccessException if this structure does not represent a logon style state.
	 	 */	public boolean isLogonStateLoggedOut() throws IllegalAccessException {
			if (!isLogonStateType()) {
				throw new IllegalAccessException("attempted to access logon state from structure which does not contain a logon state!");
			}	return m_State == LOGON_STATE_LOGGED_OUT ? true : false;
		}
		
		/**
		 * Used to get the fields which can be inserted into a System Node message as the detailed structure portion of the message.
		 * Returns the state type and the state, as strings, which would fall in the System Node message's detailed structure data field.
		 */
		@Override
		public String[] getFields() {
			return new String[]{String.valueOf(m_StateType), String.valueOf(m_State)};
		}
	}
}
