package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public abstract class AbstractSystemNodeStructureInfo extends BaseInfo
{
	protected AbstractSystemNodeStructure m_Structure = null;
	protected int m_StructureType = 0;

	public String formatProtocolSection()
	{
		StringBuffer buf = new StringBuffer();
		if (this.m_Structure.getFields() == null || this.m_Structure.getFields().length < 1)
		{
			//structure should include functional info of some kind, but if not structure was null or empty, just report empty string
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) 
			{
				RMLogger.getInstance().log(this, "structure has no fields or was null!  using empty string for structure.", RMLogger.DEBUG_CAT_WARN);
			}
		}
		else
		{
			buf.append(this.m_Structure.getFields()[0]);
			for (int i = 1 ; i < this.m_Structure.getFields().length ; i++)
			{
				buf.append(MessageFormatter.SSP_InfoSubSecSep);
				buf.append(this.m_Structure.getFields()[i]);
			}
			
		}
		return buf.toString();
	}
	
	public AbstractSystemNodeStructure getStructure()
	{
		return this.m_Structure;
	}
	
	public int getStructureType()
	{
		return this.m_StructureType;
	}

	public void setStructureType(int structureType)
	{
		this.m_StructureType = structureType;
	}

	//***************************************************************************
	//note, the following are set to public so that other packages can see them
	//***************************************************************************
	public abstract class AbstractSystemNodeStructure
	{
		public abstract String[] getFields();
	}
}
