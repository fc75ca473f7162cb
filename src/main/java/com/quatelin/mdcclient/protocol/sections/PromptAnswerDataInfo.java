/*
 * Holds prompt answers with a hex flag word. They are built from prompt list items or strings for
 * sending, or parsed from a received section. Flag 0x100 marks a single answer tied to a prompt
 * index, which is kept zero-based here and written one-based, so parsing and formatting mirror
 * each other.
 */
package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public class PromptAnswerDataInfo extends BaseInfo
{
	private Integer m_PromptIndex = null;
	
	private int	m_Flags;
	
	private String[] m_Answers;
	
	public PromptAnswerDataInfo(int flags, PromptsListItem oAnswers, int nPromptIndex)
	{
		m_Flags = flags;
		m_Answers = new String[ 1 ];
		m_Answers[ 0 ] = oAnswers.getValue();
		// Callers pass a one-based index, so 3 is stored as 2. It is written out only when the
		// flags include 0x100.
		m_PromptIndex = nPromptIndex - 1;  // offset index to start at 0
	}
	
	
	public PromptAnswerDataInfo(int flags, PromptsListItem[] oAnswers)
	{
		m_Flags = flags;
		
		m_Answers = new String[ oAnswers.length ];
		for ( int i = 0; i < oAnswers.length; i ++ )
		{
			m_Answers[ i ] = oAnswers[ i ].getValue();
		}
	}
	
	
	public PromptAnswerDataInfo(int flags, String[] answers)
	{
		m_Flags = flags;
		m_Answers = answers;
	}


	// constructor to be used for messages received
	public PromptAnswerDataInfo(String sMsg)
	{
		try
		{
			String[] sTemp = StringHelpers.split(sMsg, MessageFormatter.FSP_InfoSecFieldSep, false);
			// Flags arrive in hex; for example, "100" parses to 256, which has the single-answer
			// bit set.
			m_Flags = Integer.parseInt(sTemp[0], 16);
			
			// flag 0x100 marks a single indexed answer
			if (( m_Flags & 0x100 ) != 0 )
			{
				
				// In the single-answer form, the second field holds the one-based index followed
				// by the answer; for example, index "2" is stored as 1.
				String[] sSubField = StringHelpers.split(sTemp[1], MessageFormatter.SSP_InfoSubSecSep, false);
				m_PromptIndex = Integer.valueOf( sSubField[0] ).intValue() - 1;  // offset index to start at 0
				
				m_Answers = new String[ 1 ];
				m_Answers[ 0 ] = sSubField[1];}
			else
			{
				// Otherwise each sub-field of the second field is one answer, and the index stays
				// null.
				m_Answers = StringHelpers.split(sTemp[1], MessageFormatter.SSP_InfoSubSecSep, false);
			}
		}
		catch (Exception e)
		{
		    // Any failure, such as a missing field or a bad number, is only logged, and the object
		    // keeps whatever was parsed before it.
		    if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
			RMLogger.getInstance().log(this, "Parsing prompt answer data section message - " + sMsg + "\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
		    
		}
	}


	public boolean isSingleAnswer()
	{
		return ( m_Flags & 0x100 ) != 0;
	}
	
	public int getFlags()
	{
		return m_Flags;
	}
	
	public String[] getAnswers()
	{
		return m_Answers;
	}
	
	public Integer getPromptIndex()
	{
		return m_PromptIndex;
	}

	/**
	 * @see com.quatelin.mdcclient.protocol.sections.BaseInfo#formatProtocolSection()
	 */
	public String formatProtocolSection()
	{	
		StringBuffer sb = new StringBuffer();
		
		sb.append(Integer.toHexString(m_Flags));
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		
		// The index is written only when it is present and the single-answer bit is set, converted
		// back to one-based.
		if ( m_PromptIndex != null && (( m_Flags & 0x100 ) != 0 ))
		{
			sb.append( m_PromptIndex.intValue() + 1 );
			sb.append( MessageFormatter.SSP_InfoSubSecSep );
		}
		
		if ( m_Answers != null )
		{
			// Every answer except the last gets a trailing separator, and the last is appended
			// afterwards, so N answers yield N-1 separators. With a null array, an empty value and
			// one separator are written instead.
			for ( int i = 0; i < m_Answers.length - 1; i ++ )
			{
				sb.append( m_Answers[ i ] );
				sb.append( MessageFormatter.SSP_InfoSubSecSep );
			}
		}
		else
		{
			sb.append("");
			sb.append(MessageFormatter.SSP_InfoSubSecSep);
		}
		if ( m_Answers != null && m_Answers.length > 0 )
			sb.append( m_Answers[ m_Answers.length - 1 ] );
		
		return sb.toString();
	}
}
