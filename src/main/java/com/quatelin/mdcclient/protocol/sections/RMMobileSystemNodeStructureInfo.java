package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

/**
 * Represents a structure of state information carried in
 * a system node of a RouteMatch Mobile message.
 * 
 *  Structure Type 0 - no operation (used for invalid types)
 *  Structure Type 1 - state request (see AgentStateRequest)
 */
public class RMMobileSystemNodeStructureInfo extends AbstractSystemNodeStructureInfo
{


	// Request for setting the state of the agent.
	public static final int TYPE_STATE_REQUEST = 1;


	/**
	 * Construct a system node structure object for incoming RM Mobile structures.
	 * @param structureType
	 * @param structureString
	 */
	public RMMobileSystemNodeStructureInfo(int structureType, String structureString)
	{
		try
		{
			m_StructureType = structureType;
			if (m_StructureType != TYPE_STATE_REQUEST)
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
					RMLogger.getInstance().log(this, "invalid structure type: " + structureType + " - using '0' for structure type...", RMLogger.DEBUG_CAT_ERROR);
				m_StructureType = 0;
			}
			else
			{
				m_Structure = new AgentStateRequest(structureString);
			}
		}
		catch (Exception e)
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
				RMLogger.getInstance().log(this, "caught exception while parsing RMwAgent structure info section: \n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
		}
	}


	/**
	 * Construct a request state structure. 
	 */
	public class AgentStateRequest extends AbstractSystemNodeStructureInfo.AbstractSystemNodeStructure
	{
		

		protected int m_StateType = 0;


		/**
		 * Constructor.
		 * 
		 * @param stateRequested The state requested via this structure.
		 */
		public AgentStateRequest(int stateRequested)
		{
			super();
			
			m_StateType = stateRequested;
		}


		/**
		 * Constructor.
		 * 
		 * @param structureString The structure string holding the requested state.
		 */
		public AgentStateRequest(String structureString)
		{
			super();
		
			String[] temp = StringHelpers.split(structureString, MessageFormatter.SSP_InfoSubSecSep, false);
			try
			{
				m_StateType = Integer.parseInt(temp[0]);
			}
			catch (Exception e)
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
					RMLogger.getInstance().log(this, "caught exception while parsing state structure: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
			}
		}

		/**
		 * @see com.quatelin.mdcclient.protocol.sections.AbstractSystemNodeStructureInfo.AbstractSystemNodeStructure#getFields()
		 */
		public String[] getFields()
		{
			return new String[]{String.valueOf(m_StateType)}; 
		}
		
	}
	
}
